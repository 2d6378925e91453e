package com.sap.fcms.dlmanager;

import java.io.Serializable;

/**
 * Holds a password text in the settings table. The settings file never holds passwords
 * (saveSettings drops them), so the value is kept as it is.
 */
public class StringWrapper implements Serializable {

  private static final long serialVersionUID = 1L;
  private String msValue = "";

  /**
   * The text is kept as given. A null text makes length throw.
   */
  public StringWrapper(String sValue) {
    msValue = sValue;
  }

  public String getValue() {
    return msValue;
  }

  public int length() {
    return msValue.length();
  }
}
