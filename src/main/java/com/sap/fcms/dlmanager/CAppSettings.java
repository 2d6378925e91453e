/*
 * Keeps the application's settings in one Hashtable keyed by the string constants below. The table
 * is loaded by Java object serialization from a file in the user's home directory when the object
 * is built, and saveSettings writes it back. The typed getValue overloads cast the stored object
 * and return the caller's default when a key is absent, while the setValue overloads store boxed
 * values; a key must therefore be read with the same type it was written with. Application calls
 * isConfigurationComplete to decide whether the welcome screen must be shown.
 */
package com.sap.fcms.dlmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Hashtable;

public class CAppSettings  {
  // settings keys
  public static final String WND_LEFT = "WND_LEFT";
  public static final String WND_TOP = "WND_TOP";
  public static final String WND_HEIGHT = "WND_HEIGHT";
  public static final String WND_WIDTH = "WND_WIDTH";
  public static final String WND_STATE = "WND_STATE";
  public static final String SAP_URL = "SAP_URL";
  public static final String USE_CERTIFICATE_AUTH = "USE_CERTIFICATE_AUTH";
  public static final String SAP_USERNAME = "SAP_USERNAME";
  public static final String SAP_PASSWORD = "SAP_PASSWORD";
  public static final String SAP_CERTIFICATE_PATH = "SAP_CERTIFICATE_PATH";
  public static final String SAP_PRVT_KEY_PASSWORD = "SAP_PRVT_KEY_PASSWORD"; // SAP Logon User Certificate Password
  public static final String PROXY_HOST = "PROXY_HOST";
  public static final String PROXY_USERNAME = "PROXY_USERNAME";
  public static final String PROXY_PASSWORD = "PROXY_PASSWORD";
  public static final String USE_PROXY = "USE_PROXY";
  public static final String PROXY_PORT = "PROXY_PORT";
  public static final String DOWNLOAD_STORE = "DOWNLOAD_STORE";
  public static final String LOOKANDFEEL_CLASS = "LOOKANDFEEL_CLASS";
  public static final String CREATE_SUBDIRECTORY = "CREATE_SUBDIRECTORY";
  public static final String SAVE_DESCRIPTION = "SAVE_DESCRIPTION";
  public static final String SCHEDULE_STARTTIME_HOURS = "SCHEDULE_STARTTIME_HOURS";
  public static final String SCHEDULE_STARTTIME_MINUTES = "SCHEDULE_STARTTIME_MINUTES";
  public static final String SCHEDULE_OPTION = "SCHEDULE_OPTION";
  public static final String SCHEDULE_DATE = "SCHEDULE_DATE";
  public static final String SCHEDULE_TIMEOPTION = "SCHEDULE_TIMEOPTION";
  public static final String SCHEDULE_DONT_REMIND = "SCHEDULE_DONT_REMIND";
  /**
   * This constant is stored under "APP_TRACE", not under its own name. The saved file is keyed by
   * these string values, so changing any of them makes previously saved values unreachable.
   */
  public static final String APPLICATION_TRACE = "APP_TRACE";

  public static final String SAP_SUPPORT_URL = "https://tech.support.sap.com";
  private static final String CONFIG_FILE_NAME = "dlgmanager.config";

  /**
   * Decides whether saveSettings keeps the password entries and whether isConfigurationComplete
   * checks the password. Nothing in this class sets it to true, so as shown, passwords live only
   * in memory.
   */
  private boolean mbPassword=false;
  // Maintain hashtable to contain settings
  private Hashtable<String, Object> moHashtable = new Hashtable<String, Object>();
  
  /**
   * Any failure to read the file is swallowed and leaves the empty table, so a first start simply
   * has no settings. This covers a missing file, an unreadable one, or one holding something other
   * than a Hashtable.
   */
  public CAppSettings() {
    File oFile = new File(System.getProperty("user.home"), CONFIG_FILE_NAME);
    FileInputStream  oFileStream = null;
    ObjectInputStream oStream = null;
    try {
      oFileStream = new FileInputStream (oFile);
      oStream = new ObjectInputStream(oFileStream);
      moHashtable  = (Hashtable<String, Object>) oStream.readObject();
      oStream.close();
      // Each stream is nulled after a successful close, so the finally block does not close it a
      // second time.
      oStream = null;
      oFileStream.close();
      oFileStream = null; 
    } catch ( Exception e ) {
    } finally {
      try {
        if(oStream != null) oStream.close();
        if(oFileStream != null) oFileStream.close();
      } catch (Exception e2) { }
    }
    // Set default values
    if (getValue(DOWNLOAD_STORE, "").length()==0) 
    	setValue(DOWNLOAD_STORE, System.getProperty("user.home"));
  }
  
  public void saveSettings() {
    ObjectOutputStream oStream = null;
    FileOutputStream oFileStream = null;
    File oFile = new File(System.getProperty("user.home"), CONFIG_FILE_NAME);
    // The passwords are removed from a copy, so the live table keeps them for the rest of the
    // session while the file does not.
    Hashtable<String, Object> oHashtable = (Hashtable<String, Object>) moHashtable.clone();
    if (!mbPassword) {
      oHashtable.remove(SAP_PASSWORD);
      oHashtable.remove(PROXY_PASSWORD);
      oHashtable.remove(SAP_PRVT_KEY_PASSWORD);
    }
    try {
      oFileStream = new FileOutputStream (oFile);
      oStream = new ObjectOutputStream(oFileStream);
      oStream.writeObject(oHashtable);
    } catch ( Exception ex ) {
      // A failed save is reported in a modal dialog with no owner rather than thrown, so callers
      // cannot tell that it failed.
      ExceptionMessageBox oBox = new ExceptionMessageBox(null, true, ex, 
          "An error occured while trying to save your local settings.",
          "The local settings file might be unaccessible or locked by another process. "+
          "Try again later. If the problem persists, contact your system administrator.",
          "Error saving settings");
      oBox.setVisible(true);
    }
    finally {
      try {
        if(oStream != null) oStream.close();
        if(oFileStream != null) oFileStream.close();
      } catch (Exception e2) { }
    }
  }
  
  // Define methods that add and retrieve values
  
  public String getValue(String sKey, String sDefault) {
    // The value is cast without a check, so a key holding another type throws ClassCastException
    // to the caller. An absent key returns a copy of sDefault, which therefore must not be null.
    Object oValue = moHashtable.get(sKey);
    if (oValue != null) {
      return (String)oValue;
    }
    else {
      return new String(sDefault);
    }
  }

  public boolean getValue(String sKey, boolean bDefault) {
    Boolean oVal=null;
    Object oValue = moHashtable.get(sKey);
    // As in the Integer and Date getters, an entry of another type throws ClassCastException
    // instead of yielding the default.
    if (oValue != null) {
      oVal =(Boolean)oValue;
      return oVal.booleanValue();
    }
    else {
      return bDefault;
    }
  }

  public int getValue(String sKey, int iDefault) {
    Integer oVal=null;
    Object oValue = moHashtable.get(sKey);
    if (oValue != null) {
      oVal =(Integer)oValue;
      return oVal.intValue();
    }
    else {
      return iDefault;
    }
  }
  
  public Date getValue(String sKey, Date oDefault) {
    Date oVal=null;
    Object oValue = moHashtable.get(sKey);
    if (oValue != null) {
      oVal =(Date)oValue;
      return oVal;
    }
    else {
      return oDefault;
    }
  }

  public StringWrapper getValue(String sKey, StringWrapper oDefault) {
    Object oValue = moHashtable.get(sKey);
    // This is the only getter that catches a type mismatch: a value that is not a StringWrapper
    // yields oDefault. The password entries are read through this overload.
    if (oValue != null) {
      try { return (StringWrapper)oValue; } catch ( Exception ex ) { return oDefault; }
    }
    else {
      return oDefault;
    }
  }

  public void setValue(String sKey, StringWrapper oValue) {
    moHashtable.put(sKey, oValue);
  }
  
  public void setValue(String sKey, String sValue) {
    moHashtable.put(sKey, sValue);
  }

  public void setValue(String sKey, int iValue) {
    // Example: setValue(PROXY_PORT, 8080) followed by getValue(PROXY_PORT, 0) returns 8080, while
    // getValue(PROXY_PORT, "") would throw ClassCastException.
    moHashtable.put(sKey, new Integer(iValue));
  }

  public void setValue(String sKey, boolean bValue) {
    moHashtable.put(sKey, new Boolean(bValue));
  }

  public void setValue(String sKey, Date oValue) {
    moHashtable.put(sKey, oValue);
  }

  /**
   * After removal, every getter returns its default for this key.
   */
  public void removeValue(String sKey) { moHashtable.remove(sKey); }
  
  public boolean isConfigurationComplete() {
    String sEmpty = "";
    StringWrapper oString = new StringWrapper("");
    boolean bComplete=true;
    // Ensure that the required app configuration settings are in place
    bComplete = bComplete && (getValue(SAP_URL, sEmpty).length()>0);
    bComplete = bComplete && (getValue(SAP_USERNAME, sEmpty).length()>0);
    if (mbPassword) {
    	bComplete = bComplete && (getValue(SAP_PASSWORD, oString).length()>0);
    }
    if (bComplete && getValue(USE_PROXY, false)) {
      bComplete = bComplete && (getValue(PROXY_HOST, sEmpty).length()>0);
      bComplete = bComplete && (getValue(PROXY_PORT, 0)>0);
    }
    bComplete = bComplete && (getValue(DOWNLOAD_STORE, sEmpty).length()>0);
    return bComplete;
  }
}
