/*
 * Checks the configuration assistant, the configuration dialog and settings persistence against
 * the settings file in the temporary home folder. Each test builds its window on the event thread
 * through onEdt, types into its fields and clicks its buttons. It then reads the result back
 * through a fresh CAppSettings and through the raw file text. The rule checked throughout is that
 * passwords stay in memory and never reach the file.
 */
package com.sap.fcms.dlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ConfigurationTest extends PortalTestBase {

  /**
   * Default for password reads; getValue with a StringWrapper default returns a wrapper, whose
   * getValue gives the text.
   */
  private final StringWrapper oEmpty = new StringWrapper("");

  /**
   * Read as ISO-8859-1 so that every byte maps to one character and the substring checks work
   * whatever encoding the file uses.
   */
  private String settingsFile() throws Exception {
    return new String(Files.readAllBytes(new File(home, "dlgmanager.config").toPath()), StandardCharsets.ISO_8859_1);
  }

  @Test
  public void assistantSavesWhatWasTypedButNoPassword() throws Exception {
    // Built with a fresh, empty settings object, so everything the assistant saves comes from the
    // fields typed below.
    final WelcomeFrame oWizard = onEdt(() -> new WelcomeFrame("Welcome", true, new CAppSettings(), tracer));
    onEdt(() -> {
      oWizard.jbNextWelcome.doClick();
      oWizard.txtSAPURL.setText("https://portal.invalid:8443");
      oWizard.txtSAPUserName.setText("alice");
      // With the address and user name filled in, the password alone still keeps Next disabled.
      assertFalse("Next needs a password", oWizard.jbNextWelcome.isEnabled());
      oWizard.txtSAPPassword.setText("topsecret");
      assertTrue(oWizard.jbNextWelcome.isEnabled());
      oWizard.jbNextWelcome.doClick();
      oWizard.jDirChooser.setPath(store.getPath());
      // Leaving the proxy port empty must not stop the assistant from finishing.
      oWizard.txtProxyPort.setText("");
      oWizard.jbNextWelcome.doClick();
      return null;
    });

    // A new CAppSettings reads the saved file, so these values prove the assistant wrote them.
    CAppSettings oSaved = new CAppSettings();
    assertEquals("https://portal.invalid:8443", oSaved.getValue(CAppSettings.SAP_URL, ""));
    assertEquals("alice", oSaved.getValue(CAppSettings.SAP_USERNAME, ""));
    assertEquals(store.getPath(), oSaved.getValue(CAppSettings.DOWNLOAD_STORE, ""));
    assertTrue(oSaved.isConfigurationComplete());
    // The typed password is not restored from the file, and the raw text check on the next line
    // confirms that it was never written.
    assertEquals("", oSaved.getValue(CAppSettings.SAP_PASSWORD, oEmpty).getValue());
    assertFalse(settingsFile().contains("topsecret"));
  }

  @Test
  public void configurationDialogKeepsOkDisabledWhileRequiredFieldIsEmptyAndSavesOnOk() throws Exception {
    // These settings are already complete, so OK starts out enabled.
    final CAppSettings oSettings = settings("https://portal.invalid:1", "pw");
    final MainFrame_Configuration oDialog = onEdt(() -> new MainFrame_Configuration(null, "Configuration", true, oSettings, tracer));
    onEdt(() -> {
      assertTrue(oDialog.jbOK.isEnabled());
      // A URL of only whitespace counts as empty.
      oDialog.txtSAPURL.setText(" ");
      assertFalse("address required", oDialog.jbOK.isEnabled());
      oDialog.txtSAPURL.setText("https://other.invalid:9");
      oDialog.txtSAPUserName.setText("");
      assertFalse("user name required", oDialog.jbOK.isEnabled());
      oDialog.txtSAPUserName.setText("bob");
      oDialog.chkProxyUse.doClick();
      oDialog.txtProxyURL.setText("");
      assertFalse("proxy host required with the proxy on", oDialog.jbOK.isEnabled());
      oDialog.txtProxyURL.setText("proxy.invalid");
      // "31x8" is not a number, so OK stays off; " 3128 " with surrounding spaces is accepted and
      // saved as 3128.
      oDialog.txtProxyPort.setText("31x8");
      assertFalse("proxy port must be a number", oDialog.jbOK.isEnabled());
      oDialog.txtProxyPort.setText(" 3128 ");
      oDialog.txtProxyPassword.setText("ppw");
      // A proxy password without a proxy user name blocks OK.
      assertFalse("proxy user required with a proxy password", oDialog.jbOK.isEnabled());
      oDialog.txtProxyUserName.setText("puser");
      oDialog.jchkTrace.doClick();
      // With no certificate file chosen, the saved path is the empty string; a missing entry would
      // return the default "none" instead.
      oDialog.jCertFileChooser.setSelectedFile(null);
      assertTrue(oDialog.jbOK.isEnabled());
      oDialog.jbOK.doClick();
      return null;
    });

    assertTrue(oDialog.getOKPressed() && oDialog.getChanged());
    // OK applies the trace switch to the shared tracer at once, not just to the saved settings.
    assertTrue("tracing switched on at once", tracer.getActive());
    CAppSettings oSaved = new CAppSettings();
    assertEquals("https://other.invalid:9", oSaved.getValue(CAppSettings.SAP_URL, ""));
    assertEquals("bob", oSaved.getValue(CAppSettings.SAP_USERNAME, ""));
    assertTrue(oSaved.getValue(CAppSettings.USE_PROXY, false));
    assertEquals("proxy.invalid", oSaved.getValue(CAppSettings.PROXY_HOST, ""));
    assertEquals(3128, oSaved.getValue(CAppSettings.PROXY_PORT, 0));
    assertEquals("", oSaved.getValue(CAppSettings.SAP_CERTIFICATE_PATH, "none"));
    assertTrue(oSaved.getValue(CAppSettings.APPLICATION_TRACE, false));
    assertFalse(settingsFile().contains("ppw"));
  }

  @Test
  public void settingsLeavePasswordsOutOfTheFileAndNeedProxyHostAndPort() throws Exception {
    CAppSettings oSettings = new CAppSettings();
    // A fresh settings object in an empty home folder is not complete.
    assertFalse(oSettings.isConfigurationComplete());
    oSettings.setValue(CAppSettings.SAP_URL, "https://portal.invalid");
    oSettings.setValue(CAppSettings.SAP_USERNAME, "alice");
    // Address and user name alone are enough because the download store falls back to the home
    // folder.
    assertTrue("the store defaults to the home folder", oSettings.isConfigurationComplete());
    oSettings.setValue(CAppSettings.USE_PROXY, true);
    // With the proxy on, completeness needs both a proxy host and a proxy port.
    assertFalse(oSettings.isConfigurationComplete());
    oSettings.setValue(CAppSettings.PROXY_HOST, "proxy.invalid");
    assertFalse(oSettings.isConfigurationComplete());
    oSettings.setValue(CAppSettings.PROXY_PORT, 3128);
    assertTrue(oSettings.isConfigurationComplete());

    oSettings.setValue(CAppSettings.SAP_PASSWORD, new StringWrapper("pw-one"));
    oSettings.setValue(CAppSettings.PROXY_PASSWORD, new StringWrapper("pw-two"));
    oSettings.setValue(CAppSettings.SAP_PRVT_KEY_PASSWORD, new StringWrapper("pw-three"));
    oSettings.saveSettings();

    // Saving leaves the passwords in memory even though it writes none of them to the file.
    assertEquals("kept in memory", "pw-one", oSettings.getValue(CAppSettings.SAP_PASSWORD, oEmpty).getValue());
    CAppSettings oRead = new CAppSettings();
    assertEquals("proxy.invalid", oRead.getValue(CAppSettings.PROXY_HOST, ""));
    assertEquals("", oRead.getValue(CAppSettings.SAP_PASSWORD, oEmpty).getValue());
    String sFile = settingsFile();
    assertFalse(sFile.contains("pw-one") || sFile.contains("pw-two") || sFile.contains("pw-three"));
  }

  @Test
  public void aboutShowsVersionAndCopyright() throws Exception {
    final MainFrame oFrame = frame(settings("https://portal.invalid", "pw"));
    // Queued with invokeLater so that answerDialog can read and close the About dialog.
    SwingUtilities.invokeLater(() -> oFrame.jMnuAbout.doClick());
    String sText = answerDialog("About", "OK");
    assertTrue(sText, sText.contains(Application.APP_VERSION) && sText.contains(Application.APP_COPYRIGHT));
  }
}
