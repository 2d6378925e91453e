/*
 * Drives the main window end to end against a local HTTPS portal. Each test seeds basket files,
 * starts the portal, saves settings and builds a MainFrame. It then clicks buttons and menu items
 * on the Swing event thread and polls until the client is idle. Results are checked in four
 * places: the bytes written to the store folder, the table cells, the dialog text captured by
 * answerDialog, and the trace file and local status kept by the client. The two resume tests share
 * stopAfterCommittedData, which needs a throttled portal so that Stop arrives before the object is
 * complete. One test serves its own minimal HTTPS portal instead of the stub.
 */
package com.sap.fcms.dlmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sap.fcms.dlclient.DownloadClientBusyException;
import com.sap.fcms.dlclient.ItemNotFoundException;
import com.sap.fcms.dlclient.LocalStatusItem;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class BasketJobsTest extends PortalTestBase {

  /**
   * Whole file as bytes, compared byte for byte with what addObject generated in the basket
   * folder.
   */
  private static byte[] read(File oFile) throws Exception {
    return Files.readAllBytes(oFile.toPath());
  }

  /**
   * Decoded as UTF-8 for the description, history and trace checks, which only search for
   * substrings.
   */
  private static String text(File oFile) throws Exception {
    return new String(read(oFile), StandardCharsets.UTF_8);
  }

  /**
   * The row is selected first because the Protocol menu acts on the selection. The click is queued
   * with invokeLater so this thread stays free to wait in answerDialog; a click run through onEdt
   * that opened a modal dialog would not return until that dialog closed.
   */
  private String protocol(final MainFrame oFrame, String sText) throws Exception {
    select(oFrame, sText);
    SwingUtilities.invokeLater(() -> oFrame.jMnuProtocol.doClick());
    return answerDialog("Protocol of " + sText, "OK");
  }

  /**
   * Tests that start through new Application get no MainFrame reference, so the open window is
   * found among all frames; null means none is showing.
   */
  private MainFrame shownMainFrame() {
    for (Frame oFrame : Frame.getFrames())
      if (oFrame instanceof MainFrame && oFrame.isShowing())
        return (MainFrame) oFrame;
    return null;
  }

  /** Starts downloading "big" and presses Stop once some data is committed to the .part file. */
  private void stopAfterCommittedData(final MainFrame oFrame) throws Exception {
    select(oFrame, "big");
    onEdt(() -> {
      oFrame.jbDownload.doClick();
      return null;
    });
    // A non-empty .part file shows that some bytes were written, so the resumed request must start
    // at a nonzero offset. The throttled stub keeps the transfer running long enough for this
    // check to catch it before the end.
    waitFor("committed data", () -> new File(store, "big.SAR.part").length() > 0);
    onEdt(() -> {
      oFrame.jbStop.doClick();
      return null;
    });
    // Both the client's busy flag and the Refresh button must settle before the caller selects or
    // downloads again; otherwise the next job would meet a busy client.
    waitFor("the stop", () -> !client.getBusy() && onEdt(() -> oFrame.jbRefresh.isEnabled()));
  }

  @Test
  public void startWithPasswordAndAutomaticSwitchDownloadsEveryObject() throws Exception {
    byte[] aPatch = addObject("patch-a.SAR", 40000);
    byte[] aTool = addObject("tool b.zip", 3000);
    startStub();
    // settings() sets the password only after saving, so the saved file holds none and the logon
    // relies on the /p switch given below.
    settings(url(), "not saved");

    // The assertions follow with no wait, so this test expects the constructor to return only
    // after both objects have been downloaded into the store.
    new Application(new String[] { "/p-secret", "/a" });

    assertArrayEquals(aPatch, read(new File(store, "patch-a.SAR")));
    assertArrayEquals(aTool, read(new File(store, "tool b.zip")));
    assertTrue("the main window is open", shownMainFrame() != null);
  }

  @Test
  public void mainWindowListsTheBasketInBothAnswerFormats() throws Exception {
    addObject("patch-a.SAR", 40000);
    addObject("readme.txt", 10);
    startStub();
    // Both addresses reach the same stub port under different host names. The test name ties them
    // to the two answer formats the listing must parse.
    for (String sUrl : new String[] { url(), "https://service.portalstub.test:" + stub.getPort() }) {
      final MainFrame oFrame = frame(settings(sUrl, "secret"));
      list(oFrame);
      // Rows are looked up by text because the table order is not fixed.
      int iRow = row(oFrame, "patch-a");
      assertEquals(sUrl, 2, oFrame.jtblBasket.getRowCount());
      assertEquals("SAR", oFrame.jtblBasket.getValueAt(iRow, 1));
      assertEquals("40 KB", oFrame.jtblBasket.getValueAt(iRow, 2));
      // The date column must show the item's own date string unchanged; the check on the next line
      // keeps this equality from passing on two empty strings.
      assertEquals(item("patch-a").getRegDateTime(), oFrame.jtblBasket.getValueAt(iRow, 3));
      assertFalse(item("patch-a").getRegDateTime().isEmpty());
      assertEquals("New", oFrame.jtblBasket.getValueAt(iRow, 4));
      assertEquals("Ada Lovelace", oFrame.jlblUser.getText());
    }
    // These settings leave tracing off, so listing must not create the trace file in the home
    // folder.
    assertFalse("no trace while it is off", new File(home, "dlmanager.trc").exists());
  }

  @Test
  public void refusedLogonAndUnreachablePortalAreShownToTheUser() throws Exception {
    startStub();
    MainFrame oFrame = frame(settings(url(), "wrong"));
    // onEdt waits for checkConnection to return, and the dialog is answered only afterwards, so
    // the call must not block on its own error dialog.
    onEdt(() -> {
      oFrame.checkConnection();
      return null;
    });
    String sText = answerDialog("Logon failed", "OK");
    assertTrue(sText, sText.contains("401"));
    // The client keeps the last exception, and its message carries the HTTP status line of the
    // refusal.
    assertTrue(client.getLastException().getMessage().contains("HTTP/1.1 401"));
    assertFalse(client.getConnected());

    int iClosedPort;
    // Binding port 0 and closing the socket at once leaves a loopback port with no listener, so
    // the connection is refused instead of timing out.
    try (ServerSocket oSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      iClosedPort = oSocket.getLocalPort();
    }
    MainFrame oOther = frame(settings("https://localhost:" + iClosedPort, "secret"));
    onEdt(() -> {
      oOther.checkConnection();
      return null;
    });
    sText = answerDialog("Connection failed", "OK");
    assertTrue(sText, sText.contains("Connection refused"));
  }

  @Test
  public void downloadWritesFilesDescriptionAndHistoryAlsoIntoASubfolder() throws Exception {
    byte[] aPatch = addObject("patch-a.SAR", 70000);
    byte[] aTool = addObject("tool b.zip", 5000);
    startStub();
    CAppSettings oSettings = settings(url(), "secret");
    final MainFrame oFrame = frame(oSettings);
    list(oFrame);

    download(oFrame, "patch-a");
    assertArrayEquals(aPatch, read(new File(store, "patch-a.SAR")));
    assertTrue(text(new File(store, "patch-a")).contains("Object: patch-a"));
    assertEquals("Downloaded", oFrame.jtblBasket.getValueAt(row(oFrame, "patch-a"), 4));

    // The option is changed on the same settings object the frame already holds, so the next
    // download uses it without a new frame; files then go into a folder named after the item's
    // document key.
    oSettings.setValue(CAppSettings.CREATE_SUBDIRECTORY, true);
    download(oFrame, "tool b");
    File oDir = new File(store, item("tool b").getDocKey());
    assertArrayEquals(aTool, read(new File(oDir, "tool b.zip")));
    assertTrue(text(new File(oDir, "tool b")).contains("Object: tool b"));

    // Queued with invokeLater for the same reason as in protocol(), so answerDialog can read and
    // close the history dialog.
    SwingUtilities.invokeLater(() -> oFrame.jMnuHistory.doClick());
    String sHistory = answerDialog("Download history", "OK");
    assertTrue(sHistory, sHistory.contains("patch-a") && sHistory.contains("tool b"));
    // Each history entry must carry today's date in the default locale's date format.
    assertTrue(sHistory, sHistory.contains(DateFormat.getDateInstance().format(new Date())));
  }

  @Test
  public void stoppedDownloadResumesFromTheCommittedByte() throws Exception {
    // 1,500,000 bytes with the stub started with --rate 400000 keep the transfer running long
    // enough to stop it partway.
    byte[] aData = addObject("big.SAR", 1500000);
    startStub("--rate", "400000");
    // Tracing is switched on so that the Range header of the resumed request shows up in the trace
    // file.
    tracer.setActive(true);
    final MainFrame oFrame = frame(settings(url(), "secret"));
    list(oFrame);
    stopAfterCommittedData(oFrame);
    final File oPart = new File(store, "big.SAR.part");
    // The length at the moment of Stop is the offset the resumed request must ask for.
    long lPartial = oPart.length();
    assertTrue(lPartial < aData.length);
    LocalStatusItem oStatus = client.getLocalStatusItems().get(item("big").getDocKey());
    assertEquals(LocalStatusItem.LOCALSTATUS_PARTIAL, oStatus.getLocalStatus());
    assertTrue(protocol(oFrame, "big").contains("The object download was paused."));

    download(oFrame, "big");
    assertArrayEquals(aData, read(new File(store, "big.SAR")));
    assertFalse(oPart.exists());
    // The resumed request must start exactly at the part length. For example, a 400000-byte .part
    // file must produce "Range: bytes=400000-".
    assertTrue(text(new File(home, "dlmanager.trc")).contains("Range: bytes=" + lPartial + "-"));
  }

  @Test
  public void partialDownloadOfAnOlderVersionIsDiscarded() throws Exception {
    addObject("big.SAR", 1500000);
    startStub("--rate", "400000");
    final MainFrame oFrame = frame(settings(url(), "secret"));
    list(oFrame);
    stopAfterCommittedData(oFrame);

    // Rewriting the basket file after the stop changes the object on the portal. The resumed
    // download must throw the old .part away and fetch all 300000 new bytes, and the protocol must
    // name the version mismatch.
    byte[] aNewer = addObject("big.SAR", 300000);
    download(oFrame, "big");
    assertArrayEquals(aNewer, read(new File(store, "big.SAR")));
    assertTrue(protocol(oFrame, "big").contains("The predownloaded file has a wrong version number."));
  }

  /** A portal that lists one object "patch" and answers the start of its download with a web page. */
  private static HttpsServer startPortalWithUnreadableDownloadStart() throws Exception {
    // The server's key pair comes from the PKCS12 file under stubs; only key managers are passed
    // on, since this side just presents its certificate.
    KeyStore oKeys = KeyStore.getInstance("PKCS12");
    try (InputStream oIn = new FileInputStream("stubs/server.p12")) {
      oKeys.load(oIn, "changeit".toCharArray());
    }
    KeyManagerFactory oFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    oFactory.init(oKeys, "changeit".toCharArray());
    SSLContext oSsl = SSLContext.getInstance("TLS");
    oSsl.init(oFactory.getKeyManagers(), null, null);
    // Port 0 lets the system pick a free loopback port, which the test reads back through
    // getAddress().
    HttpsServer oPortal = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
    oPortal.setHttpsConfigurator(new HttpsConfigurator(oSsl));
    // One context handles every path, and the reply is chosen by the query. Basket and version
    // queries get JSON; anything else, including the download start, gets an HTML page with status
    // 200. The client therefore has to notice the bad body itself rather than an HTTP error.
    oPortal.createContext("/", oExchange -> {
      String sQuery = oExchange.getRequestURI().getQuery();
      byte[] aBody = (sQuery.contains("BASKET_CONTENT") ? "{\"d\":{\"results\":[{\"Name\":\"DOCKEY\",\"Value\":\"K1|SAR|patch|1|1|20240131120000|0\"}]}}"
          : sQuery.contains("OBJECT_VERSION") ? "{\"d\":{\"results\":[{\"Name\":\"INFOHDVERSION\",\"Value\":\"1\"}]}}"
          : "<html>Down for maintenance</html>").getBytes(StandardCharsets.UTF_8);
      // The declared length equals the body length, so the exchange ends cleanly after the write.
      oExchange.sendResponseHeaders(200, aBody.length);
      oExchange.getResponseBody().write(aBody);
      oExchange.close();
    });
    oPortal.start();
    return oPortal;
  }

  @Test
  public void downloadStartThatIsNotJsonEndsTheObjectWithAnError() throws Exception {
    HttpsServer oPortal = startPortalWithUnreadableDownloadStart();
    try {
      final MainFrame oFrame = frame(settings("https://localhost:" + oPortal.getAddress().getPort(), "secret"));
      list(oFrame);
      select(oFrame, "patch");
      onEdt(() -> {
        oFrame.jbDownload.doClick();
        return null;
      });
      // The object is expected to end with an error rather than finish, so this waits for the
      // client to become idle instead of for a finished status.
      waitFor("the end of the download", () -> !client.getBusy() && onEdt(() -> oFrame.jbRefresh.isEnabled()));
      assertTrue(protocol(oFrame, "patch").contains("contains an error"));
    } finally {
      oPortal.stop(0);
    }
  }

  @Test
  public void stopEndsARunningBasketCheckAtOnce() throws Exception {
    // The socket listens but never accepts or answers, so a connection lands in its backlog and
    // the basket check hangs until Stop is pressed.
    try (ServerSocket oSilent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      final MainFrame oFrame = frame(settings("https://localhost:" + oSilent.getLocalPort(), "secret"));
      onEdt(() -> {
        oFrame.jbRefresh.doClick();
        return null;
      });
      waitFor("the basket check", () -> client.getBusy() && onEdt(() -> oFrame.jbStop.isEnabled()));
      // A second, synchronous check while one runs is refused with DownloadClientBusyException and
      // must leave the running check busy.
      assertThrows(DownloadClientBusyException.class, () -> client.synchronousCheckBasketContent());
      assertTrue("a refused check leaves the running one busy", client.getBusy());
      onEdt(() -> {
        oFrame.jbStop.doClick();
        return null;
      });
      // This is checked right after the click with no wait, so Stop must end the check before the
      // click returns on the event thread.
      assertFalse(client.getBusy());
      assertTrue(onEdt(() -> oFrame.jbRefresh.isEnabled() && oFrame.jMnuConfig.isEnabled()));
    }
  }

  @Test
  public void deleteLocalCopyRemovesFilesDescriptionAndSubfolder() throws Exception {
    addObject("tool b.zip", 5000);
    startStub();
    CAppSettings oSettings = settings(url(), "secret");
    oSettings.setValue(CAppSettings.CREATE_SUBDIRECTORY, true);
    final MainFrame oFrame = frame(oSettings);
    list(oFrame);
    download(oFrame, "tool b");
    File oDir = new File(store, item("tool b").getDocKey());
    assertTrue(new File(oDir, "tool b").exists());

    // A file the client did not write keeps the subfolder non-empty, so the first delete must fail
    // and say so in its dialog.
    File oForeign = new File(oDir, "notes.txt");
    Files.write(oForeign.toPath(), new byte[1]);
    select(oFrame, "tool b");
    SwingUtilities.invokeLater(() -> oFrame.jMnuDeleteLocal.doClick());
    assertTrue(answerDialog("Delete local copy", "OK").contains("failed"));
    assertFalse("a failed delete leaves the client usable", client.getBusy());
    // Removing the extra file lets the second delete clear the folder completely.
    assertTrue(oForeign.delete());

    select(oFrame, "tool b");
    SwingUtilities.invokeLater(() -> oFrame.jMnuDeleteLocal.doClick());
    waitFor("the local copy to be gone", () -> !oDir.exists() && !client.getBusy());
    // The store ends up with no entries at all: the download file, the description and the
    // subfolder are all gone.
    assertEquals(0, store.list().length);
  }

  @Test
  public void removedObjectIsNotListedAgain() throws Exception {
    addObject("patch-a.SAR", 1000);
    addObject("readme.txt", 10);
    startStub();
    final MainFrame oFrame = frame(settings(url(), "secret"));
    // Removing a key before any listing has filled the basket raises ItemNotFoundException and
    // must not leave the client busy.
    assertThrows(ItemNotFoundException.class, () -> client.removeFromDownloadBasket(store.getPath(), "K1"));
    assertFalse("not busy after an object that is not in the basket", client.getBusy());
    list(oFrame);
    select(oFrame, "patch-a");
    SwingUtilities.invokeLater(() -> oFrame.jMnuRemove.doClick());
    answerDialog("Remove from basket", "Yes");
    // The listing that follows the removal must drop the removed row and keep the other one.
    waitFor("the listing without the object", () -> onEdt(() -> row(oFrame, "patch-a") < 0 && row(oFrame, "readme") >= 0));
    assertEquals(1, client.getBasketItems().size());
  }

  @Test
  public void traceFileGrowsWithTheRequestsWhenSwitchedOn() throws Exception {
    addObject("readme.txt", 10);
    startStub();
    // This password is never saved, and the frame comes from Application, so the /p switch
    // supplies the one actually used.
    CAppSettings oSettings = settings(url(), "unused");
    // Tracing is switched on and saved so that the Application started below begins tracing from
    // its first request.
    oSettings.setValue(CAppSettings.APPLICATION_TRACE, true);
    oSettings.saveSettings();

    new Application(new String[] { "/p-secret" });
    final MainFrame oFrame = shownMainFrame();
    waitFor("the listing", () -> onEdt(() -> oFrame.jtblBasket.getRowCount() == 1 && oFrame.jbRefresh.isEnabled()));
    File oTrace = new File(home, "dlmanager.trc");
    // The trace must record the connection being opened to the OData path under the configured
    // address.
    assertTrue(text(oTrace).contains("Opening URL connection to https resource: " + url() + "/odata/"));
    final long lLength = oTrace.length();
    onEdt(() -> {
      oFrame.jbRefresh.doClick();
      return null;
    });
    // Each refresh appends more requests, so the trace file grows past the length it had after the
    // first listing.
    waitFor("a longer trace", () -> oTrace.length() > lLength);
  }

  @Test
  public void changedConfigurationIsUsedByTheNextConnection() throws Exception {
    addObject("readme.txt", 10);
    startStub();
    // The wrong password makes the first logon fail, so only the password typed into the dialog
    // can produce the listing awaited below.
    final CAppSettings oSettings = settings(url(), "wrong");
    final MainFrame oFrame = frame(oSettings);
    SwingUtilities.invokeLater(() -> oFrame.jMnuConfig.doClick());
    // The dialog opens from a queued click, so it is found by scanning the showing windows until
    // one of the right class appears.
    final AtomicReference<MainFrame_Configuration> oDialog = new AtomicReference<MainFrame_Configuration>();
    waitFor("the configuration dialog", () -> onEdt(() -> {
      for (Window oWindow : Window.getWindows())
        if (oWindow instanceof MainFrame_Configuration && oWindow.isShowing())
          oDialog.set((MainFrame_Configuration) oWindow);
      return oDialog.get() != null;
    }));
    onEdt(() -> {
      oDialog.get().txtSAPPassword.setText("secret");
      oDialog.get().jbOK.doClick();
      return null;
    });
    // The listing appears without any other action, so pressing OK in the configuration dialog
    // starts a new connection with the changed password.
    waitFor("the listing", () -> onEdt(() -> oFrame.jtblBasket.getRowCount() == 1 && oFrame.jbRefresh.isEnabled()));
    assertEquals("secret", oSettings.getValue(CAppSettings.SAP_PASSWORD, new StringWrapper("")).getValue());
  }
}
