/*
 * Callback that receives a DirChooserEvent holding the selected directory.
 */
package com.sap.fcms.dlmanager;

public interface DirChooserEventListener  {
  public void DirectorySelected(DirChooserEvent oEvent);
}
