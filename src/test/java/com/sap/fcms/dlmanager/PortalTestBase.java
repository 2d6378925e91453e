/*
 * Shared fixture for the window tests. Before each test it points user.home at a fresh temporary
 * folder, so the settings, history and trace the tests read all live there. After each test it
 * waits for busy windows, disposes every window and stops the stub. Helpers seed basket files,
 * start the stub, save settings, build a MainFrame with a new DownloadClient kept in the client
 * field, and drive the table and buttons. All Swing access goes through onEdt, all waiting through
 * waitFor, and dialogs are read and closed by answerDialog.
 */
package com.sap.fcms.dlmanager;

import static org.junit.Assert.fail;

import com.sap.fcms.dlclient.BasketItem;
import com.sap.fcms.dlclient.DownloadClient;
import com.sap.fcms.dlclient.Tracer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import portal.PortalStub;

/**
 * Runs each test with its own home folder (settings, local state, history, trace), basket folder
 * and portal stand-in.
 */
public abstract class PortalTestBase {

  /**
   * JUnit creates the folder before each test and deletes it with everything in it afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  protected File home;
  protected File basket;
  protected File store;
  protected PortalStub stub;
  protected Tracer tracer;
  /**
   * Replaced on each call to frame(), so item(), list() and the busy checks always act on the
   * client of the last frame built.
   */
  protected DownloadClient client;

  @Before
  public void setUpHome() throws Exception {
    home = tmp.newFolder("home");
    basket = tmp.newFolder("basket");
    store = new File(home, "store");
    store.mkdirs();
    // Set before any CAppSettings is created in the test, so settings files are read from and
    // written to this folder.
    System.setProperty("user.home", home.getPath());
    tracer = new Tracer();
  }

  @After
  public void tearDownWindows() throws Exception {
    // Each open main window must show Refresh enabled before disposal, so background jobs end
    // before the stub stops under them.
    for (final Frame oFrame : Frame.getFrames())
      if (oFrame instanceof MainFrame && oFrame.isDisplayable())
        waitFor("the window to become idle", () -> onEdt(() -> ((MainFrame) oFrame).jbRefresh.isEnabled()));
    onEdt(() -> {
      for (Window oWindow : Window.getWindows())
        oWindow.dispose();
      return null;
    });
    if (stub != null)
      stub.stop();
  }

  protected byte[] addObject(String sName, int iSize) throws Exception {
    byte[] aData = new byte[iSize];
    // The seed depends only on the name, so the same name always yields the same bytes. Two sizes
    // of one name share a prefix, for example the first 300000 bytes of both "big.SAR" versions.
    new Random(sName.hashCode()).nextBytes(aData);
    Files.write(new File(basket, sName).toPath(), aData);
    return aData;
  }

  protected void startStub(String... aExtra) throws Exception {
    // Port 0 gives the stub a free port that url() reads back. The user and password match what
    // settings() and the tests use, and --basket points at the folder filled by addObject.
    String[] aArgs = { "--port", "0", "--user", "alice", "--password", "secret", "--basket", basket.getPath(), "--name", "Ada Lovelace" };
    // Extra arguments such as --rate are appended after the fixed ones.
    String[] aAll = Arrays.copyOf(aArgs, aArgs.length + aExtra.length);
    System.arraycopy(aExtra, 0, aAll, aArgs.length, aExtra.length);
    stub = new PortalStub(aAll);
  }

  protected String url() {
    return "https://localhost:" + stub.getPort();
  }

  /** Saved settings as the assistant leaves them, with the password in memory only. */
  protected CAppSettings settings(String sUrl, String sPassword) {
    CAppSettings oSettings = new CAppSettings();
    oSettings.setValue(CAppSettings.SAP_URL, sUrl);
    oSettings.setValue(CAppSettings.SAP_USERNAME, "alice");
    oSettings.setValue(CAppSettings.DOWNLOAD_STORE, store.getPath());
    // Saving happens before the password is set, so the file never holds it and the password lives
    // only in this object.
    oSettings.saveSettings();
    oSettings.setValue(CAppSettings.SAP_PASSWORD, new StringWrapper(sPassword));
    return oSettings;
  }

  protected MainFrame frame(final CAppSettings oSettings) throws Exception {
    // A fresh client per frame keeps state from an earlier frame in the same test out of the new
    // one.
    client = new DownloadClient(tracer);
    return onEdt(() -> new MainFrame(oSettings, client, tracer));
  }

  /** Lists the basket as the Refresh button does and waits for the table. */
  protected void list(final MainFrame oFrame) throws Exception {
    onEdt(() -> {
      // Calls the Refresh handler directly on the event thread instead of clicking.
      oFrame.jMnuRefresh_actionPerformed();
      return null;
    });
    // getBasketItems is checked for null first because it has no map before the first listing. The
    // row count must also equal the item count so that the table has caught up with the client.
    waitFor("the basket listing", () -> client.getBasketItems() != null && !client.getBusy()
        && onEdt(() -> oFrame.jbRefresh.isEnabled() && oFrame.jtblBasket.getRowCount() == client.getBasketItems().size()));
  }

  protected void select(final MainFrame oFrame, final String... aTexts) throws Exception {
    onEdt(() -> {
      oFrame.jtblBasket.clearSelection();
      for (String sText : aTexts) {
        int iRow = row(oFrame, sText);
        oFrame.jtblBasket.addRowSelectionInterval(iRow, iRow);
      }
      return null;
    });
  }

  /** Downloads the objects through the Download button and waits for the listing that follows. */
  protected void download(final MainFrame oFrame, final String... aTexts) throws Exception {
    select(oFrame, aTexts);
    onEdt(() -> {
      oFrame.jbDownload.doClick();
      return null;
    });
    // Every named object must have a finished basket status. item() may return null while the
    // listing after the download is being rebuilt, so that case counts as not yet done.
    waitFor("the download to finish", () -> {
      for (String sText : aTexts)
        if (item(sText) == null || item(sText).getBasketStatus() != BasketItem.BASKETSTATUS_DL_FINISHED)
          return false;
      return !client.getBusy() && onEdt(() -> oFrame.jbRefresh.isEnabled());
    });
  }

  /**
   * Linear search by item text over the client's basket map; it returns null when no item has that
   * text and needs a listing to have run first.
   */
  protected BasketItem item(String sText) {
    for (Object oItem : client.getBasketItems().values())
      if (((BasketItem) oItem).getText().equals(sText))
        return (BasketItem) oItem;
    return null;
  }

  /**
   * Exact match on the text in column 0; -1 when no row has it.
   */
  protected static int row(MainFrame oFrame, String sText) {
    for (int i = 0; i < oFrame.jtblBasket.getRowCount(); i++)
      if (sText.equals(oFrame.jtblBasket.getValueAt(i, 0)))
        return i;
    return -1;
  }

  /**
   * Runs the call on the event thread and returns its result to the caller. Exceptions from the
   * call are carried back and rethrown as IllegalStateException so the test fails on its own
   * thread. Errors such as failed assertions skip the inner catch; invokeAndWait wraps them in
   * InvocationTargetException, which is rethrown the same way.
   */
  protected static <T> T onEdt(Callable<T> oCall) {
    final AtomicReference<T> oResult = new AtomicReference<T>();
    final AtomicReference<Exception> oError = new AtomicReference<Exception>();
    Runnable oRun = () -> {
      try {
        oResult.set(oCall.call());
      } catch (Exception ex) {
        oError.set(ex);
      }
    };
    try {
      // invokeAndWait may not be called from the event thread itself, so nested use runs the call
      // inline.
      if (SwingUtilities.isEventDispatchThread())
        oRun.run();
      else
        SwingUtilities.invokeAndWait(oRun);
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
    if (oError.get() != null)
      throw new IllegalStateException(oError.get());
    return oResult.get();
  }

  protected static void waitFor(String sWhat, BooleanSupplier oCondition) {
    // Polls every 50 ms for up to 60 seconds. The condition is tested before the first sleep, so
    // one that is already true returns at once, and a timeout fails the test with the awaited
    // step's name.
    long lEnd = System.currentTimeMillis() + 60000;
    while (!oCondition.getAsBoolean()) {
      if (System.currentTimeMillis() > lEnd)
        fail("Timed out waiting for " + sWhat);
      try {
        Thread.sleep(50);
      } catch (InterruptedException ex) {
        throw new IllegalStateException(ex);
      }
    }
  }

  /**
   * Waits for the dialog with this title, returns all its text and closes it with the button.
   */
  protected static String answerDialog(final String sTitle, final String sButton) {
    // Keeps the last showing dialog whose title matches exactly; windows with other titles are
    // ignored.
    final AtomicReference<Dialog> oDialog = new AtomicReference<Dialog>();
    waitFor("the dialog '" + sTitle + "'", () -> onEdt(() -> {
      for (Window oWindow : Window.getWindows())
        if (oWindow instanceof Dialog && oWindow.isShowing() && sTitle.equals(((Dialog) oWindow).getTitle()))
          oDialog.set((Dialog) oWindow);
      return oDialog.get() != null;
    }));
    // The text is collected and the button clicked in one event-thread call, so the dialog cannot
    // change in between.
    return onEdt(() -> {
      StringBuilder oText = new StringBuilder();
      AbstractButton oButton = collect(oDialog.get(), sButton, oText);
      oButton.doClick();
      return oText.toString();
    });
  }

  /**
   * Walks the component tree depth first. Text fields and labels each add their text and a
   * newline; each table row adds its cells joined by " | " and ends with a newline, so cells a and
   * b give "a | b\n". A button with the wanted text directly in a container wins over one found
   * deeper inside it.
   */
  private static AbstractButton collect(Container oContainer, String sButton, StringBuilder oText) {
    AbstractButton oFound = null;
    for (Component oComponent : oContainer.getComponents()) {
      if (oComponent instanceof JTextComponent)
        oText.append(((JTextComponent) oComponent).getText()).append('\n');
      if (oComponent instanceof JLabel)
        oText.append(((JLabel) oComponent).getText()).append('\n');
      if (oComponent instanceof JTable)
        for (int iRow = 0; iRow < ((JTable) oComponent).getRowCount(); iRow++)
          for (int iCol = 0; iCol < ((JTable) oComponent).getColumnCount(); iCol++)
            oText.append(((JTable) oComponent).getValueAt(iRow, iCol)).append(iCol + 1 < ((JTable) oComponent).getColumnCount() ? " | " : "\n");
      if (oComponent instanceof AbstractButton && sButton.equals(((AbstractButton) oComponent).getText()))
        oFound = (AbstractButton) oComponent;
      // Swing components are themselves containers, so this recursion reaches every nested
      // component, including panes inside option dialogs.
      if (oComponent instanceof Container) {
        AbstractButton oInner = collect((Container) oComponent, sButton, oText);
        oFound = oFound != null ? oFound : oInner;
      }
    }
    return oFound;
  }
}
