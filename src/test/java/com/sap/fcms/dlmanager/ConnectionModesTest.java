/*
 * Covers the two other ways to reach the portal: logon with a client certificate and going through
 * an HTTP proxy that asks for Basic authentication. Each test first lists the basket successfully,
 * then repeats with a wrong credential and checks the text of the "Logon failed" dialog. The proxy
 * is a tinyproxy process started on a free port during the test and destroyed after it.
 */
package com.sap.fcms.dlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class ConnectionModesTest extends PortalTestBase {

  /**
   * Handle of the proxy process; it stays null in tests that start no proxy.
   */
  private Process moProxy;

  @After
  public void stopProxy() {
    if (moProxy != null)
      moProxy.destroy();
  }

  private CAppSettings certificateSettings(String sKeyPassword) {
    // The portal password is left empty so the logon has to succeed through the certificate.
    CAppSettings oSettings = settings(url(), "");
    oSettings.setValue(CAppSettings.USE_CERTIFICATE_AUTH, true);
    // The client certificate file under stubs, with its private key protected by the password
    // given.
    oSettings.setValue(CAppSettings.SAP_CERTIFICATE_PATH, new File("stubs/client.pfx").getAbsolutePath());
    oSettings.setValue(CAppSettings.SAP_PRVT_KEY_PASSWORD, new StringWrapper(sKeyPassword));
    return oSettings;
  }

  /** Starts Debian's tinyproxy with Basic authentication on a free port. */
  private int startProxy() throws Exception {
    final int iPort;
    // A port is reserved briefly to learn a free number, then released for tinyproxy to bind.
    try (ServerSocket oSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      iPort = oSocket.getLocalPort();
    }
    File oConfig = tmp.newFile("tinyproxy.conf");
    // The proxy listens and accepts only on loopback, and every request must carry the Basic
    // credentials puser/ppass.
    Files.write(oConfig.toPath(), ("Port " + iPort + "\nListen 127.0.0.1\nTimeout 60\nAllow 127.0.0.1\nBasicAuth puser ppass\n")
        .getBytes(StandardCharsets.UTF_8));
    // -d keeps tinyproxy in the foreground as a child process, so destroy() in stopProxy can end
    // it. Its output goes to a log file in the temporary folder.
    moProxy = new ProcessBuilder("tinyproxy", "-d", "-c", oConfig.getPath()).redirectErrorStream(true)
        .redirectOutput(tmp.newFile("tinyproxy.log")).start();
    // The proxy is ready once its port accepts a connection.
    waitFor("tinyproxy", () -> {
      try (Socket oSocket = new Socket(InetAddress.getLoopbackAddress(), iPort)) {
        return true;
      } catch (IOException ex) {
        return false;
      }
    });
    return iPort;
  }

  private CAppSettings proxySettings(int iPort, String sUser, String sPassword) {
    CAppSettings oSettings = settings(url(), "secret");
    oSettings.setValue(CAppSettings.USE_PROXY, true);
    oSettings.setValue(CAppSettings.PROXY_HOST, "localhost");
    oSettings.setValue(CAppSettings.PROXY_PORT, iPort);
    oSettings.setValue(CAppSettings.PROXY_USERNAME, sUser);
    oSettings.setValue(CAppSettings.PROXY_PASSWORD, new StringWrapper(sPassword));
    return oSettings;
  }

  @Test
  public void certificateLogonListsTheBasketAndAWrongKeyPasswordIsShown() throws Exception {
    addObject("readme.txt", 10);
    startStub();
    MainFrame oFrame = frame(certificateSettings("certpass"));
    list(oFrame);
    assertEquals(1, oFrame.jtblBasket.getRowCount());

    final MainFrame oWrong = frame(certificateSettings("wrong"));
    onEdt(() -> {
      oWrong.checkConnection();
      return null;
    });
    String sText = answerDialog("Logon failed", "OK");
    assertTrue(sText, sText.contains("password was incorrect"));
  }

  @Test
  public void basketListsThroughTheProxyAndItsRefusalIsShown() throws Exception {
    addObject("readme.txt", 10);
    startStub();
    int iPort = startProxy();
    MainFrame oFrame = frame(proxySettings(iPort, "puser", "ppass"));
    list(oFrame);
    assertEquals(1, oFrame.jtblBasket.getRowCount());

    // Empty proxy credentials must be refused by the proxy before any request reaches the portal.
    final MainFrame oRefused = frame(proxySettings(iPort, "", ""));
    onEdt(() -> {
      oRefused.checkConnection();
      return null;
    });
    String sText = answerDialog("Logon failed", "OK");
    // The portal stub answers with an HTTP/1.1 status line, so "HTTP/1.0 401" identifies the proxy
    // as the source of the refusal.
    assertTrue("the proxy's answer, not the portal's: " + sText, sText.contains("HTTP/1.0 401"));
  }
}
