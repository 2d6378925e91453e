/*
 * Starts the download manager: parses command-line switches, loads saved settings, and sets up
 * tracing and the look and feel. It then shows the optional welcome screen and the main window,
 * and finally either starts a download run or checks the connection. All of this runs inside the
 * Application constructor, which main calls once after setting the system look and feel. The
 * settings object, the tracer and the download client are created here and handed to the frames,
 * which share them. CenterForm and DisplayForm only size, place and show windows.
 */
package com.sap.fcms.dlmanager;

import com.sap.fcms.dlclient.DownloadClient;
import com.sap.fcms.dlclient.Tracer;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.Calendar;

import javax.swing.UIManager;

public class Application {
  public final static String APP_VERSION = "3.2.1";
  public final static String APP_COPYRIGHT = "Copyright \u00A9 2001-2025 SAP SE. All rights reserved.";
  public final static int year = Calendar.getInstance().get(Calendar.YEAR);
  
  final String mcsCONFIGURATION_FILE = ".dlclient";

  // Construct the application
  public Application(String args[]) {
	  
    // The switches are /p-<password>, /r-<proxy password>, /x, /a and /c; each flag is OR-ed, so
    // repeating a switch never clears it. For example, {"/p-abc", "/a"} yields bPassword true,
    // sPassword "abc" and bStartAutomatic true.
    boolean bPassword = false, bProxyPassword = false, bStartOnline = false, bStartAutomatic=false, bShowConfigScreen=false;
    String sPassword = "", sProxyPassword = "";
    for (int i = 0; i < args.length; i++) {
    	if (args[i].startsWith("/r")) {
    		// An argument like "/r" with no dash has no value and leaves the password as it is; the
    		// same holds for "/p".
    		String[] aProxy = args[i].split("-", 2);
    		bProxyPassword |= aProxy[0].equalsIgnoreCase("/r");
    		if (aProxy.length > 1) sProxyPassword = aProxy[1];
    	}
    	if (args[i].startsWith("/p")) {
    		// Splitting with limit 2 keeps any further dashes in the value, so "/p-a-b" gives the
    		// password "a-b".
    		String[] aPassword = args[i].split("-", 2);
    		bPassword |= aPassword[0].equalsIgnoreCase("/p");
    		if (aPassword.length > 1) sPassword = aPassword[1];
    	}
        bStartOnline       |= args[i].equalsIgnoreCase("/x");
        bStartAutomatic    |= args[i].equalsIgnoreCase("/a");
        bShowConfigScreen  |= args[i].equalsIgnoreCase("/c");
    }
    // Every other switch counts only alongside /p; without it, /r, /x, /a and /c are all ignored.
    if (!bPassword) {
      bProxyPassword = false;
      bStartOnline = false;
      bStartAutomatic = false;
      bShowConfigScreen = false;
    }

    // Read user settings
    CAppSettings oAppSettings = new CAppSettings();
    // A password from the command line replaces the saved one in memory only. It is stored as a
    // StringWrapper, so it must be read through the StringWrapper overload of getValue.
    if (bPassword)
      oAppSettings.setValue(CAppSettings.SAP_PASSWORD, new StringWrapper(sPassword));
    if (bProxyPassword)
      oAppSettings.setValue(CAppSettings.PROXY_PASSWORD, new StringWrapper(sProxyPassword));
    
    // Create tracer
    Tracer oTracer = new Tracer();
    oTracer.setActive(oAppSettings.getValue(CAppSettings.APPLICATION_TRACE, false));
    
    // Set whether the default look&feel or the platformspecific look&feel should be used
    String sLookAndFeelClassName = oAppSettings.getValue(CAppSettings.LOOKANDFEEL_CLASS, UIManager.getSystemLookAndFeelClassName());
    // A failure to apply the saved look and feel is only logged, and the look and feel already in
    // place stays.
    try {
      UIManager.setLookAndFeel(sLookAndFeelClassName);
    } catch (Exception ex) {
      System.err.println("Unable to set look&feel: Exception: " + ex.getClass().toString() + "; Message: " + ex.getMessage());
    }
    
    // Display the Welcome Screen if the configuration is incomplete or was requested
    if (!oAppSettings.isConfigurationComplete() || bShowConfigScreen) {
    	// Showing the welcome screen cancels an automatic or online start requested by /a or /x.
    	bStartOnline=false;
    	bStartAutomatic=false;
        WelcomeFrame welcomFrame = new WelcomeFrame("Welcome to the SAP Download Manager", true, oAppSettings, oTracer);
        DisplayForm(welcomFrame, true);
    }
    
    // Create a download client
    DownloadClient objDownloadClient = new DownloadClient(oTracer);
    
    // Display main window
    MainFrame frame = new MainFrame(oAppSettings, objDownloadClient, oTracer);
    DisplayForm(frame, false);
    
    if (bStartAutomatic || bStartOnline) 
    	frame.syncStartAutomaticDownload();
    else {
      // Check connection
      boolean isUseCertAuth = oAppSettings.getValue(CAppSettings.USE_CERTIFICATE_AUTH, false);
      // Without an automatic start, the connection is checked only if the secret for the chosen
      // login method is set: the private key password under certificate login, otherwise the user
      // password. If it is not set, the configuration dialog opens instead.
      if ( (isUseCertAuth && oAppSettings.getValue(CAppSettings.SAP_PRVT_KEY_PASSWORD, new StringWrapper("") ).length() > 0) ||
           (!isUseCertAuth && oAppSettings.getValue(CAppSettings.SAP_PASSWORD, new StringWrapper("")).length() > 0) )
        frame.checkConnection();
      else
        frame.jMnuConfig_actionPerformed();
    }
  }

  // Main method
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    new Application(args);
  }
  
  // Centers a form on the desktop
  private static void CenterForm(Window objFrame) {
    // Packing first makes getSize return the laid-out size. Clamping only affects the computed
    // position, and the window itself is never resized. For example, an 800x600 frame on a
    // 1920x1080 screen goes to (560, 240), while a frame wider than the screen is placed at x = 0.
    objFrame.pack();
    objFrame.validate();

    // Center the window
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
  
  // Display the frame
  private static void DisplayForm(Window objFrame, boolean blnCenter) {
    // The main window is shown uncentered, so its placement is left to MainFrame.
    if (blnCenter)
      CenterForm(objFrame);
    objFrame.setVisible(true);
    return;
  }
}
