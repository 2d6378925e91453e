package com.sap.fcms.dlmanager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JFileChooser;

/**
 * Embedded directory chooser: a file chooser in directories-only mode without its own buttons.
 * Every change of the chosen directory is reported to the DirChooserEventListeners.
 */
public class JDirChooser extends JFileChooser {

  private static final long serialVersionUID = 1L;
  private Vector<DirChooserEventListener> moListeners = new Vector<DirChooserEventListener>();

  public JDirChooser() {
    super();
    setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    setControlButtonsAreShown(false);
    // Both a click on a directory and a change of the shown directory are reported. Listeners
    // therefore get a path even while nothing is selected, because getPath then falls back to the
    // current directory.
    addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)
            || evt.getPropertyName().equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY))
          fireDirectorySelected();
      }
    });
  }

  public synchronized void addDirChooserEventListener(DirChooserEventListener l) {
    moListeners.add(l);
  }

  /**
   * The chosen directory, or the shown one while none is chosen.
   */
  public String getPath() {
    File oFile = getSelectedFile();
    if (oFile == null)
      oFile = getCurrentDirectory();
    return oFile == null ? "" : oFile.getAbsolutePath();
  }

  public void setPath(String sPath) {
    // An empty path leaves the selection as it is. A null path throws here.
    if (sPath.length() > 0)
      setSelectedFile(new File(sPath).getAbsoluteFile());
  }

  private void fireDirectorySelected() {
    DirChooserEvent oEvent = new DirChooserEvent(this, getPath());
    // The loop runs over a copy, so a listener may add listeners while being notified without
    // breaking the iteration.
    for (DirChooserEventListener oListener : new Vector<DirChooserEventListener>(moListeners))
      oListener.DirectorySelected(oEvent);
  }
}
