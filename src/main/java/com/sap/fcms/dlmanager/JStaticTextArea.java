package com.sap.fcms.dlmanager;

import javax.swing.JTextArea;

/**
 * A read-only, non-focusable text area used as a label whose text wraps.
 */
public class JStaticTextArea extends JTextArea {

  private static final long serialVersionUID = 1L;

  public JStaticTextArea() {
    super();
    setEditable(false);
    // Not focusable, so keyboard focus skips it the way it skips a label.
    setFocusable(false);
  }
}
