/*
 * Modal dialog that reports an exception with two texts, what happened and what the user can do,
 * above a read-only table of exception details and JVM and OS properties. The constructor first
 * builds the layout in jbInit, then sets both texts, then calls intInitForm to fill the table,
 * pack and center the dialog and size the details panel. Any exception during these steps is only
 * printed, which leaves a partly filled dialog. The OK button disposes the dialog.
 */
package com.sap.fcms.dlmanager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class ExceptionMessageBox extends JDialog {
  
	private static final long serialVersionUID = 1L;
	JPanel        jpMain      = new JPanel();
  BorderLayout  bl_jpMain   = new BorderLayout();
  JPanel        jpIcon      = new JPanel();
  JLabel        jlblIcon    = new JLabel();
  JPanel        jpButton    = new JPanel();
  JButton       jbtnOK      = new JButton();
  JPanel        jpContent   = new JPanel();

  JStaticTextArea       jtxtMessage       = new JStaticTextArea();
  JStaticTextArea       jtxtWhatCanYouDo  = new JStaticTextArea();
  JPanel                jpDetails         = new JPanel();
  JTable                jTableSysProps    = new JTable();
  JScrollPane           jScrollSysProps   = new JScrollPane();
  BorderLayout          bl_jpDetails      = new BorderLayout();

  /**
   * Every cell reports itself as not editable, so the details table is read-only.
   */
  private class PropsTableModel extends DefaultTableModel {
    private static final long serialVersionUID = 1L;
    @Override
	public boolean isCellEditable(int row, int col) {
      return false;
    }
  }
  
  /**
   * Builds a two-column Name/Value table: the exception's class and localized message first, then
   * eight JVM and OS system properties. The model is set on the table before its columns are
   * added, so getColumn("Name") finds the column that it narrows to 80 pixels.
   */
  private void intPresetErrorInfo(Exception ex) {
    PropsTableModel oTableModel = new PropsTableModel();
    jTableSysProps.setModel(oTableModel);
    oTableModel.addColumn("Name");
    oTableModel.addColumn("Value");
    oTableModel.addRow(new Object[]{"Exception", ex.getClass().getName()});
    oTableModel.addRow(new Object[]{"Exception message", ex.getLocalizedMessage()});
    oTableModel.addRow(new Object[]{"Java version", getProperty("java.version")});
    oTableModel.addRow(new Object[]{"Java vendor", getProperty("java.vendor")});
    oTableModel.addRow(new Object[]{"Operating system", getProperty("os.name")});
    oTableModel.addRow(new Object[]{"Operating system version", getProperty("os.version")});
    oTableModel.addRow(new Object[]{"Operating system architecture", getProperty("os.arch")});
    oTableModel.addRow(new Object[]{"Virtual machine name", getProperty("java.vm.name")});
    oTableModel.addRow(new Object[]{"Virtual machine version", getProperty("java.vm.version")});
    oTableModel.addRow(new Object[]{"Virtual machine vendor", getProperty("java.vm.vendor")});
    TableColumn oCol = jTableSysProps.getColumn("Name");
    oCol.setPreferredWidth(80);
  }

  /**
   * The fallback text appears only if System.getProperty throws. A property that is merely missing
   * yields null, because the assignment replaces the fallback.
   */
  private String getProperty(String sProperty) {
    String sAnswer = "Value not found.";
    try {
      sAnswer = System.getProperty(sProperty);
    } catch ( Exception e ) { }
    return sAnswer;
  }
  
  public ExceptionMessageBox(Frame frame, boolean modal, Exception exception,
      String sDescription, String sWhatCanYouDo, String sTitle) {
    super(frame, sTitle, modal);
    try {
      // jbInit writes placeholder texts, so the real texts must be set after it and before
      // intInitForm, which packs the dialog to fit them.
      jbInit();
      jtxtMessage.setText(sDescription);
      jtxtWhatCanYouDo.setText(sWhatCanYouDo);
      intInitForm(exception);
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }
  
  private void intInitForm(Exception ex) {
    intPresetErrorInfo(ex);
    CenterForm(this);
    // This runs after pack, so real component heights are known. The details panel gets the
    // content height left after both texts and an 80-pixel allowance; for example, content 300
    // with a message of 60 and advice of 80 leaves 80. A result of 0 or less keeps the 358x126
    // size set in jbInit.
    int iHeight = jpContent.getHeight()-jtxtMessage.getHeight()-jtxtWhatCanYouDo.getHeight()-80;
    if (iHeight>0)
      jpDetails.setPreferredSize(new Dimension(jtxtMessage.getWidth(), iHeight));
  }

  private void CenterForm(Window objFrame) {
    // Works like Application's centering: the size is clamped only to compute the position and is
    // never applied to the dialog.
    objFrame.pack();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize  = objFrame.getSize();
    if (frameSize.height > screenSize.height)
      frameSize.height = screenSize.height;
    if (frameSize.width > screenSize.width)
      frameSize.width = screenSize.width;
    objFrame.setLocation( (screenSize.width - frameSize.width) / 2,
                          (screenSize.height - frameSize.height) / 2);
    return;
  }
  
  /**
   * Places the icon on the left, the two texts and the details table stacked in the middle, and
   * the OK button at the bottom.
   */
  void jbInit() throws Exception {
    jpMain.setLayout(bl_jpMain);
    jbtnOK.setText("OK");
    jbtnOK.setActionCommand("cmdOK");
    jbtnOK.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        jbtnOK_actionPerformed(e);
      }
    });
    jpButton.add(jbtnOK, null);               // Button OK
    jpIcon.add(jlblIcon, null);
    // The icon path is resolved relative to MainFrame's package. If the file is not found, the
    // resulting exception ends jbInit, and the constructor's catch skips the rest of the setup.
    jlblIcon.setIcon(new ImageIcon(MainFrame.class.getResource("etc/iconExclamation.gif")));
    jtxtMessage.setLineWrap(true);
    jtxtMessage.setWrapStyleWord(true);
    jtxtMessage.setText("<errormessage>");
    // Painting the text areas with the "control" color makes them blend with the dialog
    // background.
    jtxtMessage.setBackground(UIManager.getColor("control"));
    jtxtMessage.setBorder(new TitledBorder("What happened?"));
    jtxtWhatCanYouDo.setLineWrap(true);
    jtxtWhatCanYouDo.setWrapStyleWord(true);
    jtxtWhatCanYouDo.setText("<whatcanyoudo>");
    jtxtWhatCanYouDo.setBackground(UIManager.getColor("control"));
    jtxtWhatCanYouDo.setBorder(new TitledBorder("What can you do?"));
    jScrollSysProps.getViewport().add(jTableSysProps, null);
    jScrollSysProps.setMinimumSize(new Dimension(22, 100));
    jScrollSysProps.setPreferredSize(new Dimension(-1, -1));
    jpDetails.setLayout(bl_jpDetails);
    jpDetails.setPreferredSize(new Dimension(358, 126));
    jpDetails.setBorder(new TitledBorder("Additional information"));
    jpDetails.add(jScrollSysProps, BorderLayout.CENTER); // Scrolling sys info table
    jpContent.setLayout(new GridBagLayout());
    jpContent.setMinimumSize(new Dimension(450,300));
    // The content column is fixed at 450 pixels wide but may grow in height.
    jpContent.setMaximumSize(new Dimension(450,Short.MAX_VALUE));
    jpContent.setPreferredSize(new Dimension(450,300));
    // The grid has rows 0, 1 and 2. Both texts stretch only horizontally, while the details panel
    // fills in both directions.
    addComp(jpContent, jtxtMessage, 0, 0, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    addComp(jpContent, jtxtWhatCanYouDo, 0, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    addComp(jpContent, jpDetails, 0, 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
    jpMain.add(jpIcon, BorderLayout.WEST);
    jpMain.add(jpContent, BorderLayout.CENTER);
    jpMain.add(jpButton, BorderLayout.SOUTH);
    
    // This makes the dialog modal whatever modal argument the constructor received.
    setModal(true);
    setResizable(false);
    getContentPane().add(jpMain);
  }
  void jbtnOK_actionPerformed(ActionEvent e) {
    // Disposing closes the dialog, and for a modal dialog this also returns control from the
    // caller's setVisible(true).
    dispose();
  }
  
  private void addComp(JPanel thePanel, JComponent comp, int xPos, int yPos,
      int compWidth, int compHeight, int place, int stretch) {
    GridBagConstraints gridConstraints = new GridBagConstraints();
    gridConstraints.gridx = xPos;
    gridConstraints.gridy = yPos;
    gridConstraints.gridwidth = compWidth;
    gridConstraints.gridheight = compHeight;
    // Every component gets the same weight of 100, so spare space is shared evenly; the insets add
    // 5 pixels on each side.
    gridConstraints.weightx = 100;
    gridConstraints.weighty = 100;
    gridConstraints.insets = new Insets(5, 5, 5, 5);
    gridConstraints.anchor = place;
    gridConstraints.fill = stretch;
    thePanel.add(comp, gridConstraints);
  }
}
