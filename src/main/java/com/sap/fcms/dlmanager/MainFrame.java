/*
 * Shows the download basket in a read-only table, downloads selected objects one at a time and
 * offers the basket, history and configuration actions. The client reports operations and
 * downloads through listener callbacks that may come on other threads, so each callback posts its
 * Swing work to the event dispatch thread. A check of the basket ends in BusyStateChanged, which
 * rebuilds the table. A download runs as a queue: downloadNext takes the next object,
 * DownloadTerminated calls downloadNext again, and an empty queue relists the basket.
 * moDownloadHandler being non-null marks a running download; updateActions, stop and exit all test
 * it.
 */
package com.sap.fcms.dlmanager;

import com.sap.fcms.dlclient.BasketItem;
import com.sap.fcms.dlclient.BasketItems;
import com.sap.fcms.dlclient.DownloadClient;
import com.sap.fcms.dlclient.DownloadClientBusyException;
import com.sap.fcms.dlclient.DownloadClientEvent;
import com.sap.fcms.dlclient.DownloadClientEventListener;
import com.sap.fcms.dlclient.DownloadHandler;
import com.sap.fcms.dlclient.DownloadHistoryEntry;
import com.sap.fcms.dlclient.LocalStatusItem;
import com.sap.fcms.dlclient.ObjectDownloaderEvent;
import com.sap.fcms.dlclient.ObjectDownloaderEventListener;
import com.sap.fcms.dlclient.ProtocolEntry;
import com.sap.fcms.dlclient.Tracer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Main window: lists the download basket, downloads the selected objects one after another and
 * offers the basket and configuration actions. Client and download events arrive on worker
 * threads, so every Swing update is handed to the event dispatch thread.
 */
public class MainFrame extends JFrame implements DownloadClientEventListener, ObjectDownloaderEventListener {

  private static final long serialVersionUID = 1L;

  private CAppSettings   moAppSettings = null;
  /**
   * Used throughout, including by updateActions from the constructor, so it must not be null.
   */
  private DownloadClient moDLClient    = null;
  private Tracer         moTracer      = null;

  // Objects of the current basket, in the order of the table rows
  private Vector<BasketItem> moTableItems = new Vector<BasketItem>();
  // Objects still waiting for their download, and the running one
  private Vector<BasketItem> moDownloadQueue = new Vector<BasketItem>();
  /**
   * Non-null exactly while a queued download is in progress; downloadNext clears it once the queue
   * is empty, which makes updateActions treat the window as idle again.
   */
  private DownloadHandler moDownloadHandler = null;
  // Status items of the objects downloaded in this session, for their protocol
  private Hashtable<String, LocalStatusItem> moProtocolItems = new Hashtable<String, LocalStatusItem>();
  // Counted down when the automatic download has processed its last object
  private CountDownLatch moAutoDownloadDone = null;
  /**
   * Set by jMnuExit_actionPerformed so that the last DownloadTerminated after closing does not
   * start a new basket check on a disposed window.
   */
  private boolean mbClosed = false;

  // BEGIN VISUAL DATA
  JMenuBar     jMenuBar           = new JMenuBar();
  JMenu        jMenuFile          = new JMenu();
  JMenu        jMenuBasket        = new JMenu();
  JMenu        jMenuHelp          = new JMenu();
  JMenuItem    jMnuConfig         = new JMenuItem();
  JMenuItem    jMnuExit           = new JMenuItem();
  JMenuItem    jMnuRefresh        = new JMenuItem();
  JMenuItem    jMnuDownload       = new JMenuItem();
  JMenuItem    jMnuStop           = new JMenuItem();
  JMenuItem    jMnuDeleteLocal    = new JMenuItem();
  JMenuItem    jMnuRemove         = new JMenuItem();
  JMenuItem    jMnuProtocol       = new JMenuItem();
  JMenuItem    jMnuHistory        = new JMenuItem();
  JMenuItem    jMnuAbout          = new JMenuItem();
  JToolBar     jToolBar           = new JToolBar();
  JButton      jbRefresh          = new JButton();
  JButton      jbDownload         = new JButton();
  JButton      jbStop             = new JButton();
  JPanel       jpMain             = new JPanel();
  JPanel       jpStatus           = new JPanel();
  JTable       jtblBasket         = new JTable();
  JScrollPane  jScrollBasket      = new JScrollPane();
  JLabel       jlblStatus         = new JLabel();
  JLabel       jlblUser           = new JLabel();
  JProgressBar jProgressBar       = new JProgressBar(0, 100);
  /**
   * Rows are added in the order of moTableItems, and no row sorter is installed, so a table row
   * index is also an index into moTableItems.
   */
  BasketTableModel moTableModel   = new BasketTableModel();
  // END VISUAL DATA

  /**
   * Keeps the basket table read-only.
   */
  private class BasketTableModel extends DefaultTableModel {
    private static final long serialVersionUID = 1L;
    @Override
    public boolean isCellEditable(int row, int col) {
      return false;
    }
  }

  public MainFrame(CAppSettings oAppSettings, DownloadClient oDLClient, Tracer oTracer) {
    moAppSettings = oAppSettings;
    moDLClient    = oDLClient;
    moTracer      = oTracer;
    try {
      // A failure while building the controls is only printed; the constructor still registers
      // with the client and lays out the window.
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    // Registered after the controls exist, because the callbacks update the table, labels and
    // actions.
    moDLClient.addDownloadClientEventListener(this);
    intSetWindowBounds();
    // Sets the initial enabled state before any basket is listed, so Download and Remove start
    // disabled until a connection is made and rows are selected.
    updateActions();
  }

  void jbInit() throws Exception {
    setTitle("Download Manager");
    setIconImage(new ImageIcon(MainFrame.class.getResource("etc/iconApplication.png")).getImage());
    // Closing the window does nothing by itself; the listener below sends it through the Exit
    // action so a running download is stopped and the window placement is saved.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        jMnuExit_actionPerformed();
      }
    });

    jMenuFile.setText("File");
    jMenuFile.setMnemonic('F');
    intInitAction(jMnuConfig, "Configuration...", 'C', new ActionListener() {
      public void actionPerformed(ActionEvent e) { jMnuConfig_actionPerformed(); }
    });
    intInitAction(jMnuExit, "Exit", 'X', new ActionListener() {
      public void actionPerformed(ActionEvent e) { jMnuExit_actionPerformed(); }
    });
    jMenuFile.add(jMnuConfig);
    jMenuFile.addSeparator();
    jMenuFile.add(jMnuExit);

    jMenuBasket.setText("Download Basket");
    jMenuBasket.setMnemonic('B');
    // The same three listener objects serve the menu items and the toolbar buttons, so both
    // trigger identical actions.
    ActionListener oRefresh = new ActionListener() {
      public void actionPerformed(ActionEvent e) { jMnuRefresh_actionPerformed(); }
    };
    ActionListener oDownload = new ActionListener() {
      public void actionPerformed(ActionEvent e) { jMnuDownload_actionPerformed(); }
    };
    ActionListener oStop = new ActionListener() {
      public void actionPerformed(ActionEvent e) { jMnuStop_actionPerformed(); }
    };
    intInitAction(jMnuRefresh, "Connect / Refresh", 'R', oRefresh);
    intInitAction(jMnuDownload, "Download", 'D', oDownload);
    intInitAction(jMnuStop, "Stop", 'S', oStop);
    intInitAction(jMnuDeleteLocal, "Delete Local Copy", 'L', new ActionListener() {
      public void actionPerformed(ActionEvent e) { jMnuDeleteLocal_actionPerformed(); }
    });
    intInitAction(jMnuRemove, "Remove from Basket...", 'M', new ActionListener() {
      public void actionPerformed(ActionEvent e) { jMnuRemove_actionPerformed(); }
    });
    intInitAction(jMnuProtocol, "Protocol...", 'P', new ActionListener() {
      public void actionPerformed(ActionEvent e) { jMnuProtocol_actionPerformed(); }
    });
    intInitAction(jMnuHistory, "Download History...", 'H', new ActionListener() {
      public void actionPerformed(ActionEvent e) { jMnuHistory_actionPerformed(); }
    });
    jMenuBasket.add(jMnuRefresh);
    jMenuBasket.addSeparator();
    jMenuBasket.add(jMnuDownload);
    jMenuBasket.add(jMnuStop);
    jMenuBasket.addSeparator();
    jMenuBasket.add(jMnuDeleteLocal);
    jMenuBasket.add(jMnuRemove);
    jMenuBasket.addSeparator();
    jMenuBasket.add(jMnuProtocol);
    jMenuBasket.add(jMnuHistory);

    jMenuHelp.setText("Help");
    jMenuHelp.setMnemonic('H');
    intInitAction(jMnuAbout, "About...", 'A', new ActionListener() {
      public void actionPerformed(ActionEvent e) { jMnuAbout_actionPerformed(); }
    });
    jMenuHelp.add(jMnuAbout);

    jMenuBar.add(jMenuFile);
    jMenuBar.add(jMenuBasket);
    jMenuBar.add(jMenuHelp);
    setJMenuBar(jMenuBar);

    // The toolbar buttons get their own mnemonics and enabled state; updateActions sets the menu
    // item and the button for each of these actions separately.
    intInitAction(jbRefresh, "Refresh", 'R', oRefresh);
    intInitAction(jbDownload, "Download", 'D', oDownload);
    intInitAction(jbStop, "Stop", 'S', oStop);
    jToolBar.setFloatable(false);
    jToolBar.add(jbRefresh);
    jToolBar.add(jbDownload);
    jToolBar.add(jbStop);

    moTableModel.addColumn("Object");
    moTableModel.addColumn("Type");
    moTableModel.addColumn("Size");
    moTableModel.addColumn("Date");
    moTableModel.addColumn("Status");
    jtblBasket.setModel(moTableModel);
    // Several separate row ranges can be selected; Download, Delete Local Copy and Remove act on
    // all of them, while Protocol uses only the first.
    jtblBasket.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    jtblBasket.getColumnModel().getColumn(0).setPreferredWidth(300);
    // Each selection change re-evaluates the actions, since most of them need at least one
    // selected row.
    jtblBasket.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        updateActions();
      }
    });
    jScrollBasket.getViewport().add(jtblBasket, null);

    jlblStatus.setText("Not connected");
    jProgressBar.setStringPainted(true);
    jProgressBar.setString("");
    jProgressBar.setPreferredSize(new Dimension(360, 18));
    jpStatus.setLayout(new BorderLayout(8, 0));
    jpStatus.add(jlblUser, BorderLayout.WEST);
    jpStatus.add(jlblStatus, BorderLayout.CENTER);
    jpStatus.add(jProgressBar, BorderLayout.EAST);

    jpMain.setLayout(new BorderLayout());
    jpMain.add(jToolBar, BorderLayout.NORTH);
    jpMain.add(jScrollBasket, BorderLayout.CENTER);
    jpMain.add(jpStatus, BorderLayout.SOUTH);
    getContentPane().add(jpMain);
  }

  /**
   * Shared by menu items and toolbar buttons, both of which are AbstractButtons.
   */
  private void intInitAction(AbstractButton oButton, String sText, char cMnemonic, ActionListener oListener) {
    oButton.setText(sText);
    oButton.setMnemonic(cMnemonic);
    oButton.addActionListener(oListener);
  }

  /**
   * Restores the window from the settings; without stored bounds it is centered on the screen.
   */
  private void intSetWindowBounds() {
    Dimension oScreen = Toolkit.getDefaultToolkit().getScreenSize();
    // Worked example without stored values on a 1920x1080 screen: width 800, height 500, left
    // (1920-800)/2 = 560, top (1080-500)/2 = 290. On a 640x480 screen the window takes the full
    // 640x480 at 0,0.
    int iWidth  = moAppSettings.getValue(CAppSettings.WND_WIDTH, Math.min(800, oScreen.width));
    int iHeight = moAppSettings.getValue(CAppSettings.WND_HEIGHT, Math.min(500, oScreen.height));
    int iLeft   = moAppSettings.getValue(CAppSettings.WND_LEFT, (oScreen.width - iWidth) / 2);
    int iTop    = moAppSettings.getValue(CAppSettings.WND_TOP, (oScreen.height - iHeight) / 2);
    setBounds(iLeft, iTop, iWidth, iHeight);
    // The stored state comes from jMnuExit_actionPerformed, where only the maximized bits are
    // kept, so the window is never restored as iconified.
    setExtendedState(moAppSettings.getValue(CAppSettings.WND_STATE, Frame.NORMAL));
  }

  /**
   * Enables the actions that fit the current state of the client, the download and the selection.
   */
  void updateActions() {
    // Example: connected, no operation running and two rows selected enables Download and Remove;
    // during a download only Stop and Protocol (with a selection) stay usable among these actions,
    // and History, Exit and About are never disabled here.
    boolean bBusy        = moDLClient.getBusy();
    boolean bDownloading = moDownloadHandler != null;
    boolean bIdle        = !bBusy && !bDownloading;
    boolean bConnected   = moDLClient.getConnected();
    boolean bSelected    = jtblBasket.getSelectedRowCount() > 0;

    jMnuConfig.setEnabled(bIdle);
    jMnuRefresh.setEnabled(bIdle);
    jbRefresh.setEnabled(bIdle);
    jMnuDownload.setEnabled(bIdle && bConnected && bSelected);
    jbDownload.setEnabled(bIdle && bConnected && bSelected);
    jMnuStop.setEnabled(!bIdle);
    jbStop.setEnabled(!bIdle);
    jMnuDeleteLocal.setEnabled(bIdle && bSelected);
    jMnuRemove.setEnabled(bIdle && bConnected && bSelected);
    jMnuProtocol.setEnabled(bSelected);
  }

  // *********************************************************************************
  // Basket listing

  /**
   * Hands the settings to the client and starts reading the basket; the table is filled when
   * the client reports the end of the operation.
   */
  public void checkConnection() {
    // The connection data is pushed again on each check, so configuration changes take effect on
    // the next refresh.
    try {
      intSetConnectionData();
      jlblStatus.setText("Connecting ...");
      // Returns before the basket is read; the table is filled later from BusyStateChanged on
      // completion of this operation.
      moDLClient.checkBasketContent();
    }
    catch (DownloadClientBusyException ex) {
      // When the client is busy, the status label keeps its previous text, because the exception
      // skips the rest of the try block.
      showException(ex, "The download manager is still busy with another operation.",
          "Wait until the running operation has finished, or stop it, and try again.", "Busy");
    }
    updateActions();
  }

  /**
   * Password settings are stored as StringWrapper, so each is read with an empty wrapper as
   * fallback and unwrapped; the proxy port falls back to 0.
   */
  private void intSetConnectionData() throws DownloadClientBusyException {
    StringWrapper oEmpty = new StringWrapper("");
    moDLClient.setConnectionData(
        moAppSettings.getValue(CAppSettings.SAP_URL, ""),
        moAppSettings.getValue(CAppSettings.USE_CERTIFICATE_AUTH, false),
        moAppSettings.getValue(CAppSettings.SAP_USERNAME, ""),
        moAppSettings.getValue(CAppSettings.SAP_PASSWORD, oEmpty).getValue(),
        moAppSettings.getValue(CAppSettings.SAP_CERTIFICATE_PATH, ""),
        moAppSettings.getValue(CAppSettings.SAP_PRVT_KEY_PASSWORD, oEmpty).getValue(),
        moAppSettings.getValue(CAppSettings.PROXY_HOST, ""),
        moAppSettings.getValue(CAppSettings.PROXY_PORT, 0),
        moAppSettings.getValue(CAppSettings.PROXY_USERNAME, ""),
        moAppSettings.getValue(CAppSettings.PROXY_PASSWORD, oEmpty).getValue(),
        moAppSettings.getValue(CAppSettings.USE_PROXY, false));
  }

  /**
   * Fills the table with the objects of the basket, sorted by their text.
   */
  void fillTable() {
    // When the client holds no basket, the table is emptied and the user label keeps its previous
    // text.
    BasketItems oItems = moDLClient.getBasketItems();
    moTableItems.clear();
    if (oItems != null) {
      Enumeration<Object> oEnum = oItems.elements();
      while (oEnum.hasMoreElements())
        moTableItems.add((BasketItem) oEnum.nextElement());
      jlblUser.setText(oItems.getFullName());
    }
    // Case-insensitive order, for example "beta" and "Alpha" end up as "Alpha", "beta".
    Collections.sort(moTableItems, new Comparator<BasketItem>() {
      public int compare(BasketItem o1, BasketItem o2) {
        return o1.getText().compareToIgnoreCase(o2.getText());
      }
    });
    // Rebuilding removes all rows, which also drops the row selection, so the updateActions call
    // at the end sees the new state.
    moTableModel.setRowCount(0);
    for (BasketItem oItem : moTableItems) {
      moTableModel.addRow(new Object[] { oItem.getText(), oItem.getDocType(), oItem.getSizeText(),
          oItem.getRegDateTime(), getStatusText(oItem) });
    }
    updateActions();
  }

  /**
   * The status in words, from the basket status and the local status of the object.
   */
  String getStatusText(BasketItem oItem) {
    // The order of the checks sets the priority: a deleted object reads "Deleted" even when its
    // download is complete, and a complete local copy outranks any basket status. Any basket
    // status not listed below shows as "New".
    int iLocal = moDLClient.getLocalStatusItems().resolveLocalStatus(oItem.getDocKey());
    if (oItem.getGlobalStatus() == BasketItem.GLOBALSTATUS_DELETED || oItem.getBasketStatus() == BasketItem.BASKETSTATUS_DELETED)
      return "Deleted";
    if (oItem.getGlobalStatus() == BasketItem.GLOBALSTATUS_NOT_AUTH)
      return "Not authorized";
    if (oItem.getDownloadComplete() || iLocal == LocalStatusItem.LOCALSTATUS_COMPLETE)
      return "Downloaded";
    if (iLocal == LocalStatusItem.LOCALSTATUS_PARTIAL || iLocal == LocalStatusItem.LOCALSTATUS_DOWNLOADED)
      return "Partially downloaded";
    switch (oItem.getBasketStatus()) {
      case BasketItem.BASKETSTATUS_DL_FINISHED: return "Download finished";
      case BasketItem.BASKETSTATUS_DL_STARTED:  return "Download started";
      case BasketItem.BASKETSTATUS_UPDATE:      return "Updated";
      case BasketItem.BASKETSTATUS_ERROR:       return "Error";
      default:                                  return "New";
    }
  }

  /**
   * Relies on the table rows matching moTableItems index for index, as fillTable builds them.
   */
  private Vector<BasketItem> getSelectedItems() {
    Vector<BasketItem> oSelected = new Vector<BasketItem>();
    for (int iRow : jtblBasket.getSelectedRows())
      oSelected.add(moTableItems.elementAt(iRow));
    return oSelected;
  }

  // *********************************************************************************
  // Downloads

  /**
   * Downloads the given objects one after another.
   */
  void startDownloads(Vector<BasketItem> oItems) {
    // Copies the given items and replaces any previous queue, so later changes to the caller's
    // vector do not affect the download.
    moDownloadQueue = new Vector<BasketItem>(oItems);
    downloadNext();
  }

  /**
   * Starts the next object of the queue; after the last one the basket is listed again, unless
   * the window was closed meanwhile.
   */
  private void downloadNext() {
    // Reached after the last object and right away for an empty list, so an automatic download
    // with nothing to fetch still releases its latch.
    if (moDownloadQueue.isEmpty()) {
      moDownloadHandler = null;
      jProgressBar.setValue(0);
      jProgressBar.setString("");
      // Releases syncStartAutomaticDownload, which waits on this latch on its own thread.
      if (moAutoDownloadDone != null)
        moAutoDownloadDone.countDown();
      if (!mbClosed)
        checkConnection();
      return;
    }
    // The object is taken off the queue before it starts, so clearing the queue in Stop or Exit
    // keeps only the running one.
    BasketItem oItem = moDownloadQueue.remove(0);
    jlblStatus.setText("Downloading " + oItem.getText() + " ...");
    moDownloadHandler = moDLClient.getDownloadHandler(oItem, moAppSettings.getValue(CAppSettings.DOWNLOAD_STORE, ""));
    // The frame listens to each handler only until DownloadTerminated removes it again.
    moDownloadHandler.addObjectDownloaderEventListener(this);
    moDownloadHandler.ProcessItem(oItem, moAppSettings.getValue(CAppSettings.CREATE_SUBDIRECTORY, false),
        moAppSettings.getValue(CAppSettings.SAVE_DESCRIPTION, true));
    updateActions();
  }

  /**
   * Called by Application on its own thread for the switches /a and /x: lists the basket, then
   * downloads every object that is neither finished nor deleted and returns after the last one.
   */
  public void syncStartAutomaticDownload() {
    // Runs on the calling thread and blocks; the basket is read synchronously here instead of
    // through BusyStateChanged.
    try {
      intSetConnectionData();
      moDLClient.synchronousCheckBasketContent();
    }
    catch (final Exception ex) {
      // Any failure of the check is shown on the event dispatch thread, and the method returns
      // without creating a latch or starting downloads.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          updateActions();
          showConnectionException(ex);
        }
      });
      return;
    }
    // Objects whose basket status is finished or deleted are skipped; every other status,
    // including error, is downloaded again.
    final Vector<BasketItem> oItems = new Vector<BasketItem>();
    Enumeration<Object> oEnum = moDLClient.getBasketItems().elements();
    while (oEnum.hasMoreElements()) {
      BasketItem oItem = (BasketItem) oEnum.nextElement();
      if (oItem.getBasketStatus() != BasketItem.BASKETSTATUS_DL_FINISHED
          && oItem.getBasketStatus() != BasketItem.BASKETSTATUS_DELETED)
        oItems.add(oItem);
    }
    // Created before the downloads are posted, so downloadNext always finds it when the queue runs
    // empty.
    moAutoDownloadDone = new CountDownLatch(1);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        fillTable();
        startDownloads(oItems);
      }
    });
    try {
      // Wakes when downloadNext counts down after the last object; an interrupt ends the wait
      // early and keeps the thread's interrupt flag set.
      moAutoDownloadDone.await();
    }
    catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }

  // *********************************************************************************
  // Menu and button actions

  public void jMnuConfig_actionPerformed() {
    // A new dialog is built on each call; the basket is checked again only when OK was pressed and
    // a setting changed.
    MainFrame_Configuration oDialog = new MainFrame_Configuration(this, "Configuration", true, moAppSettings, moTracer);
    oDialog.setLocationRelativeTo(this);
    oDialog.setVisible(true);
    if (oDialog.getOKPressed() && oDialog.getChanged())
      checkConnection();
  }

  void jMnuRefresh_actionPerformed() {
    checkConnection();
  }

  void jMnuDownload_actionPerformed() {
    startDownloads(getSelectedItems());
  }

  /**
   * Stops the running download (the objects still waiting are dropped) or the basket check.
   */
  void jMnuStop_actionPerformed() {
    // A running download takes priority over a running basket check.
    if (moDownloadHandler != null) {
      // The queue is cleared first, so the DownloadTerminated that follows the stop finds it
      // empty, ends the download run and relists the basket.
      moDownloadQueue.clear();
      jlblStatus.setText("Stopping the download ...");
      moDownloadHandler.stopDownload();
    }
    else if (moDLClient.getBusy()) {
      moDLClient.interruptGetBasketContent();
      jlblStatus.setText("Stopped");
    }
    updateActions();
  }

  void jMnuDeleteLocal_actionPerformed() {
    // The first failure ends the loop, so the remaining selected objects are not deleted; the
    // table is refreshed either way to show what changed.
    try {
      for (BasketItem oItem : getSelectedItems())
        moDLClient.deleteLocalObjectData(moAppSettings.getValue(CAppSettings.DOWNLOAD_STORE, ""), oItem.getDocKey());
    }
    catch (Exception ex) {
      showException(ex, "The local copy could not be deleted: " + ex.getMessage(),
          "Make sure that no other program uses the files in the download store and try again.", "Delete local copy");
    }
    fillTable();
  }

  void jMnuRemove_actionPerformed() {
    Vector<BasketItem> oItems = getSelectedItems();
    // Declining the confirmation returns without touching the basket or refreshing.
    if (JOptionPane.showConfirmDialog(this, "Remove the " + oItems.size() + " selected object(s) from your download basket?\n"
        + "Their local copies are deleted as well.", "Remove from basket", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
      return;
    try {
      // As with deletion, the loop stops at the first failure; the basket is listed again
      // afterwards in both cases.
      for (BasketItem oItem : oItems)
        moDLClient.removeFromDownloadBasket(moAppSettings.getValue(CAppSettings.DOWNLOAD_STORE, ""), oItem.getDocKey());
    }
    catch (Exception ex) {
      showException(ex, "The object could not be removed from the download basket: " + ex.getMessage(),
          "Refresh the basket and try again. If the problem persists, contact your system administrator.", "Remove from basket");
    }
    checkConnection();
  }

  void jMnuProtocol_actionPerformed() {
    Vector<BasketItem> oItems = getSelectedItems();
    if (oItems.isEmpty())
      return;
    // Only the first selected object is shown, even when several rows are selected.
    String sKey = oItems.firstElement().getDocKey();
    // Status items kept from downloads of this session take precedence over the client's stored
    // local status items; with neither, the dialog shows an empty table.
    LocalStatusItem oStatusItem = moProtocolItems.get(sKey);
    if (oStatusItem == null)
      oStatusItem = moDLClient.getLocalStatusItems().get(sKey);
    Vector<Object[]> oRows = new Vector<Object[]>();
    if (oStatusItem != null) {
      for (Object oEntry : oStatusItem.getProtocol()) {
        ProtocolEntry oProtocolEntry = (ProtocolEntry) oEntry;
        oRows.add(new Object[] { DateFormat.getDateTimeInstance().format(oProtocolEntry.getDate()),
            oProtocolEntry.getType() == ProtocolEntry.ENTRYTYPE_EXCEPTION ? "Error" : "Info", oProtocolEntry.getMessage() });
      }
    }
    showTable("Protocol of " + oItems.firstElement().getText(), new String[] { "Date", "Type", "Message" }, oRows, 2);
  }

  void jMnuHistory_actionPerformed() {
    Vector<Object[]> oRows = new Vector<Object[]>();
    // Every history entry is listed in the order the history returns it, with the object text as
    // the wide column.
    for (DownloadHistoryEntry oEntry : moDLClient.getDownloadHistory().getHistory()) {
      oRows.add(new Object[] { DateFormat.getDateTimeInstance().format(oEntry.getDate()), oEntry.getText(),
          oEntry.getDocType(), oEntry.getKey(), Integer.valueOf(oEntry.getVersion()) });
    }
    showTable("Download history", new String[] { "Date", "Object", "Type", "Key", "Version" }, oRows, 1);
  }

  void jMnuAbout_actionPerformed() {
    JOptionPane.showMessageDialog(this, "Download Manager\nVersion " + Application.APP_VERSION + "\n" + Application.APP_COPYRIGHT,
        "About", JOptionPane.INFORMATION_MESSAGE, new ImageIcon(MainFrame.class.getResource("etc/iconApplication.png")));
  }

  /**
   * Stops a running download, saves the window placement and closes the window.
   */
  void jMnuExit_actionPerformed() {
    // Clearing the queue before stopping makes the final DownloadTerminated end the run instead of
    // starting the next object.
    if (moDownloadHandler != null) {
      moDownloadQueue.clear();
      moDownloadHandler.stopDownload();
    }
    // Only the maximized bits are kept: for example ICONIFIED | MAXIMIZED_BOTH (1 | 6 = 7) is
    // stored as 6.
    moAppSettings.setValue(CAppSettings.WND_STATE, getExtendedState() & Frame.MAXIMIZED_BOTH);
    // Position and size are saved only for a normal window, so a maximized or iconified window
    // does not overwrite the size it is restored to.
    if (getExtendedState() == Frame.NORMAL) {
      moAppSettings.setValue(CAppSettings.WND_LEFT, getX());
      moAppSettings.setValue(CAppSettings.WND_TOP, getY());
      moAppSettings.setValue(CAppSettings.WND_WIDTH, getWidth());
      moAppSettings.setValue(CAppSettings.WND_HEIGHT, getHeight());
    }
    moAppSettings.saveSettings();
    moDLClient.removeDownloadClientEventListener(this);
    // Set after the listener is removed and before dispose, so downloadNext skips the basket check
    // for a download that ends after closing.
    mbClosed = true;
    dispose();
  }

  /**
   * Reuses the read-only model, so the dialog table cannot be edited either; iWideColumn must be a
   * valid index into aColumns.
   */
  private void showTable(String sTitle, String[] aColumns, Vector<Object[]> oRows, int iWideColumn) {
    BasketTableModel oModel = new BasketTableModel();
    for (String sColumn : aColumns)
      oModel.addColumn(sColumn);
    for (Object[] aRow : oRows)
      oModel.addRow(aRow);
    JTable oTable = new JTable(oModel);
    // Gives the text-heavy column 400 pixels inside a 640 pixel wide scroll pane.
    oTable.getColumnModel().getColumn(iWideColumn).setPreferredWidth(400);
    JScrollPane oScroll = new JScrollPane(oTable);
    oScroll.setPreferredSize(new Dimension(640, 300));
    JOptionPane.showMessageDialog(this, oScroll, sTitle, JOptionPane.PLAIN_MESSAGE);
  }

  private void showException(Exception ex, String sWhat, String sWhatToDo, String sTitle) {
    new ExceptionMessageBox(this, true, ex, sWhat, sWhatToDo, sTitle).setVisible(true);
  }

  /**
   * Tells a refused logon (401, or a wrong private key password), a refusing proxy (407) and an
   * unreachable portal apart.
   */
  private void showConnectionException(Exception ex) {
    // String.valueOf turns a missing message into the text "null", so the contains checks below
    // never see null.
    String sMessage = String.valueOf(ex.getMessage());
    // The checks are case-sensitive and run in this order, so a message holding both "407" and
    // "password" is reported as a refused logon, not as a refusing proxy.
    if (sMessage.contains("401") || sMessage.contains("password"))
      showException(ex, "The logon was refused: " + sMessage,
          "Check the user name and password, or the certificate and its private key password, in the configuration and try again. "
          + "When you connect through a proxy server, check the proxy user name and password too.", "Logon failed");
    else if (sMessage.contains("407"))
      showException(ex, "The proxy server refused the connection: " + sMessage,
          "Check the proxy user name and password in the configuration and try again.", "Proxy logon failed");
    else
      showException(ex, "The download basket could not be read: " + sMessage,
          "Check the portal address and the proxy settings in the configuration and your network connection. "
          + "If the problem persists, contact your system administrator.", "Connection failed");
  }

  // *********************************************************************************
  // DownloadClientEventListener

  public void ConnectionStateChanged(DownloadClientEvent oEvent) {
    // The event itself is not read, which is why other callbacks may pass null.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        updateActions();
      }
    });
  }

  public void BusyStateChanged(final DownloadClientEvent oEvent, final int iOperation, final boolean bOperationComplete) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // The table is rebuilt only for a basket check that is no longer busy and reports
        // completion; any other busy change only re-evaluates the actions, leaving the previous
        // rows in place.
        if (iOperation == DownloadClient.OPERATION_CHECK_BASKETCONTENT && !oEvent.getBusy() && bOperationComplete) {
          fillTable();
          jlblStatus.setText("Connected to " + moDLClient.getServerHostName() + ": " + moTableItems.size() + " object(s) in the download basket");
        }
        updateActions();
      }
    });
  }

  public void ExceptionOccured(DownloadClientEvent oEvent) {
    // The exception is fetched on the reporting thread, at the time of the event, before the
    // dialog is posted.
    final Exception ex = moDLClient.getLastException();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        jlblStatus.setText("Not connected");
        showConnectionException(ex);
      }
    });
  }

  public void StatusTextChange(DownloadClientEvent oEvent, final String sLine) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        jlblStatus.setText(sLine);
      }
    });
  }

  // *********************************************************************************
  // ObjectDownloaderEventListener

  public void DownloadTerminated(ObjectDownloaderEvent oEvent, final LocalStatusItem oItem) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Keyed by the object's key, so a later download of the same object replaces its session
        // protocol.
        moProtocolItems.put(oItem.getKey(), oItem);
        // Detaches from the finished handler before downloadNext replaces it.
        if (moDownloadHandler != null)
          moDownloadHandler.removeObjectDownloaderEventListener(MainFrame.this);
        fillTable();
        downloadNext();
      }
    });
  }

  public void ObjectStatusUpdated(final ObjectDownloaderEvent oEvent) {
    // Routed through StatusTextChange, which ignores its event argument and posts the label update
    // to the event dispatch thread.
    StatusTextChange(null, oEvent.getMessage());
  }

  public void ReportObjectException(final ObjectDownloaderEvent oEvent) {
    StatusTextChange(null, "Error: " + oEvent.getMessage());
  }

  public void ComponentStatusUpdated(final ObjectDownloaderEvent oEvent) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // The progress bar changes only for events carrying status info; the status label is
        // updated for every event.
        if (oEvent.getHasStatusInfo()) {
          jProgressBar.setValue(oEvent.getPercentComplete());
          jProgressBar.setString(oEvent.getTranslatedMessage() + "  " + oEvent.getDataRate());
        }
        jlblStatus.setText(oEvent.getMessage());
      }
    });
  }

  public void ActionStateChanged(ObjectDownloaderEvent oEvent) {
    // Only refreshes the enabled actions, via the same path as a connection change.
    ConnectionStateChanged(null);
  }
}
