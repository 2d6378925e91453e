/*
 * Builds and runs a modal setup dialog with three steps: a welcome card, a connection card and a
 * download-store card. At the end it writes the entered values back into a CAppSettings object.
 * The current step is held in msCurrLayout. setNextPanel and setPreviousPanel change it, switch
 * the CardLayout in jpCards and call updateButtons, which rewrites the header and button texts and
 * ends in checkEnabledState. checkEnabledState alone enables or disables the Next/Finish button,
 * and it is run again from document, radio-button, checkbox and certificate-selection listeners.
 * The public constructor fills every field from the settings through presetData once the widgets
 * exist, and the Finish step stores them through SaveData before disposing the dialog.
 */
package com.sap.fcms.dlmanager;

import com.sap.fcms.dlclient.Tracer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Configuration wizard dialog. It is shown in a modal fashion.
 */

public class WelcomeFrame extends javax.swing.JDialog
{
  private static final long serialVersionUID = 1L;
  // Internally used layouts for the different wizard steps
  final static String PANEL_STORE = "STORE";
  /**
   * Card names for jpCards. setNextPanel and setPreviousPanel compare msCurrLayout against these
   * and pass them to CardLayout.show, so each must match the name used when its card was added in
   * jbInit.
   */
  final static String PANEL_WELCOME = "WELCOME";
  final static String PANEL_CONNECTION = "CONNECTION";

  // Current layout
  String msCurrLayout = "";

  /**
   * Held only so getTracer and setTracer can store and return it; no other method in this class
   * reads it.
   */
  Tracer moTracer = null;

  // Application settings
  CAppSettings moAppSettings = null;

  /**
   * Every widget and layout field is created with the dialog and wired together in jbInit. Each
   * bl_ or cl_ field is the layout manager set on the panel whose name follows the prefix.
   */
  JPanel jpContainer = new JPanel();
  /**
   * Holds the Connection and Authentication tabs and is itself the card registered under
   * PANEL_CONNECTION.
   */
  JTabbedPane jTabbedPane = new JTabbedPane();
  JPanel jpSepLineTop = new JPanel();
  /**
   * Serves as both Next and Finish. updateButtons changes its text and mnemonic, and
   * checkEnabledState is the only method here that enables or disables it.
   */
  JButton jbNextWelcome = new JButton();
  JPanel jpButtons = new JPanel();
  JButton jbCancel = new JButton();
  /**
   * updateButtons disables it on the welcome step and enables it on the other two.
   */
  JButton jbBackWelcome = new JButton();
  JPanel jpContent = new JPanel();
  BorderLayout bl_jpContent = new BorderLayout();
  JPanel jpTop = new JPanel();
  BorderLayout bl_jpTop = new BorderLayout();
  BorderLayout bl_jpContainer = new BorderLayout();
  JPanel jpTopLeft = new JPanel();
  JPanel jpTopCenter = new JPanel();
  JPanel jpTopRight = new JPanel();
  JPanel jpHeader = new JPanel();
  BorderLayout bl_jpTopCenter = new BorderLayout();
  JPanel jpMinorInfo = new JPanel();
  BorderLayout bl_jpHeader = new BorderLayout();
  JLabel lblIcon = new JLabel();
  BorderLayout bl_jpTopRight = new BorderLayout();
  BorderLayout bl_jpMinorInfo = new BorderLayout();
  JPanel jpMinorInfoPanel = new JPanel();
  BorderLayout bl_jpMinorInfoPanel = new BorderLayout();
  JPanel jpContentInnerLeft = new JPanel();
  JPanel jp_jpContentInnerLeft = new JPanel();
  BorderLayout bl_jpContentInnerLeft = new BorderLayout();
  /**
   * Card container switched by setNextPanel and setPreviousPanel; it holds jpStore, jTabbedPane
   * and jpWelcome under the three PANEL_ names.
   */
  JPanel jpCards = new JPanel();
  CardLayout cl_jpCards = new CardLayout();
  JPanel jpWelcome = new JPanel();
  JPanel jpConnection = new JPanel();
  JPanel jpStore = new JPanel();
  JSeparator js_jpButtons = new JSeparator();
  JPanel jpProxy = new JPanel();
  JTextField txtSAPURL = new JTextField();
  JLabel lblSAPURL = new JLabel();
  /**
   * Authentication tab with absolute positioning. checkAuthenticationRadioButtonState swaps the
   * user-name/password widgets or the certificate widgets in and out of it.
   */
  JPanel jpAuthType = new JPanel();
  /**
   * Both radio buttons join one ButtonGroup in jbInit, so selecting one clears the other. Neither
   * is selected until presetData runs.
   */
  JRadioButton jrbUseBasic = new JRadioButton();
  JRadioButton jrbUseCert = new JRadioButton();
  JLabel lblSAPUserName = new JLabel();
  JTextField txtSAPUserName = new JTextField();
  JLabel lblPassword = new JLabel();
  JPasswordField txtSAPPassword = new JPasswordField();
  JLabel lblPrvtKeyPassword = new JLabel();
  JPasswordField txtPrvtKeyPassword = new JPasswordField();
  /**
   * Embedded as a plain component on the Authentication tab rather than opened as a dialog.
   * checkEnabledState tests its selected file and SaveData stores it.
   */
  JFileChooser jCertFileChooser = new JFileChooser();
  JPanel jpSAP = new JPanel();
  JCheckBox chkProxyUse = new JCheckBox();
  JLabel lblProxyServer = new JLabel();
  JTextField txtProxyURL = new JTextField();
  JLabel lblProxyUserName = new JLabel();
  JTextField txtProxyUserName = new JTextField();
  JPasswordField txtProxyPassword = new JPasswordField();
  JLabel lblProxyPassword = new JLabel();
  /**
   * The path chosen here is what SaveData stores as DOWNLOAD_STORE.
   */
  JDirChooser jDirChooser = new JDirChooser();
  /**
   * Only shows the chosen path; it is refreshed by the DirectorySelected listener and by
   * updateButtons on the store step.
   */
  JStaticTextArea jtaDirectory = new JStaticTextArea();
  JLabel lblProxyPort = new JLabel();
  JTextField txtProxyPort = new JTextField();
  /**
   * lblHeader and lblMinorInfo carry the per-step title and subtitle; the texts set in jbInit are
   * overwritten by updateButtons on every step change.
   */
  JStaticTextArea lblHeader = new JStaticTextArea();
  JStaticTextArea lblMinorInfo = new JStaticTextArea();
  JStaticTextArea jStaticTextAreaHeader = new JStaticTextArea();
  JStaticTextArea jStaticTextAreaBack = new JStaticTextArea();
  JStaticTextArea jStaticTextAreaNext = new JStaticTextArea();
  JStaticTextArea jStaticTextAreaDetail = new JStaticTextArea();
  JPanel jpContentInnerRight = new JPanel();
  JPanel jp_jpContentInnerRight = new JPanel();

  // *********************************************************************************
  // setNextPanel

  /**
   * Handles automatic panel advancement
   */
  private void setNextPanel()
  {
    // An empty msCurrLayout means no step has been shown yet, and jbInit relies on this to reach
    // the welcome card. Transitions: "" to WELCOME, WELCOME to CONNECTION, CONNECTION to STORE.
    if (msCurrLayout.equals(""))
    {
      msCurrLayout = WelcomeFrame.PANEL_WELCOME;
    }
    else if (msCurrLayout.equals(WelcomeFrame.PANEL_WELCOME))
    {
      msCurrLayout = WelcomeFrame.PANEL_CONNECTION;
    }
    else if (msCurrLayout.equals(WelcomeFrame.PANEL_CONNECTION))
    {
      msCurrLayout = WelcomeFrame.PANEL_STORE;
    }
    else if (msCurrLayout.equals(WelcomeFrame.PANEL_STORE))
    {
      // On the last step, Finish saves before disposing. msCurrLayout stays PANEL_STORE, so the
      // card switch below keeps the store card.
      SaveData();
      dispose();
    }

    // Reads the layout back from jpCards; it is the same object as cl_jpCards because jbInit sets
    // that one on jpCards.
    CardLayout oCL = (CardLayout) jpCards.getLayout();
    oCL.show(jpCards, msCurrLayout);
    // Must follow the card change because updateButtons picks labels, focus and validation from
    // the new msCurrLayout.
    updateButtons();
  } // setNextPanel

  // *********************************************************************************
  // setPreviousPanel
  /**
   * Handles automatic panel recession
   */
  private void setPreviousPanel()
  {
    // PANEL_WELCOME has no predecessor and any other value is left unchanged, so this re-shows the
    // same card there. updateButtons also keeps Back disabled on that step.
    if (msCurrLayout.equals(PANEL_STORE))
      msCurrLayout = WelcomeFrame.PANEL_CONNECTION;
    else if (msCurrLayout.equals(PANEL_CONNECTION))
      msCurrLayout = WelcomeFrame.PANEL_WELCOME;
    CardLayout oCL = (CardLayout) jpCards.getLayout();
    oCL.show(jpCards, msCurrLayout);
    updateButtons();
  } // setPreviousPanel

  // *********************************************************************************
  // checkAuthenticationRadioButtonState

  /**
   * Shows the controls for the selected authentication type and hides the others
   */
  private void checkAuthenticationRadioButtonState()
  {
    // Container.add moves a component that is already a child, and removing a non-child does
    // nothing, so repeated calls never duplicate widgets. Both widget sets start at y 68, which is
    // why only one set may be present at a time.
    if (this.jrbUseBasic.isSelected())
    {
      jpAuthType.add(this.lblSAPUserName);
      jpAuthType.add(this.txtSAPUserName);
      jpAuthType.add(this.lblPassword);
      jpAuthType.add(this.txtSAPPassword);

      jpAuthType.remove(this.jCertFileChooser);
      jpAuthType.remove(this.lblPrvtKeyPassword);
      jpAuthType.remove(this.txtPrvtKeyPassword);
    }
    else
    {
      // Reached whenever Basic is not selected, including before presetData, when neither radio
      // button is on.
      jpAuthType.add(this.jCertFileChooser);
      jpAuthType.add(this.lblPrvtKeyPassword);
      jpAuthType.add(this.txtPrvtKeyPassword);

      jpAuthType.remove(this.lblSAPUserName);
      jpAuthType.remove(this.txtSAPUserName);
      jpAuthType.remove(this.lblPassword);
      jpAuthType.remove(this.txtSAPPassword);
    }
    // Called after the child list changes so the swapped widgets show. Under the panel's null
    // layout the added children keep the bounds from initBasicAuthenticationElements and
    // initCertAuthenticationElements.
    this.jpAuthType.updateUI();
  } // checkAuthenticationRadioButtonState

  // *********************************************************************************
  // checkProxyEnabledState

  /**
   * Enables/disables controls according to the state of the checkbox
   */
  private void checkProxyEnabledState()
  {
    // jpProxy has a null layout and jbInit gives these four fields no bounds, so this method
    // places them; that is why the constructor calls it after pack. Host sits at x 120 width 120,
    // port at x 300 width 50, user name and password below at y 75 and 100.
    this.txtProxyPassword.setBounds(120, 100, 230, 23);
    this.txtProxyPassword.setEnabled(this.chkProxyUse.isSelected());
    this.txtProxyURL.setBounds(120, 50, 120, 23);
    this.txtProxyURL.setEnabled(this.chkProxyUse.isSelected());
    this.txtProxyUserName.setBounds(120, 75, 230, 23);
    this.txtProxyUserName.setEnabled(this.chkProxyUse.isSelected());
    this.txtProxyPort.setBounds(300, 50, 50, 23);
    this.txtProxyPort.setEnabled(this.chkProxyUse.isSelected());

    // Enabled fields copy the normal text-field background from txtSAPUserName; disabled ones copy
    // the jpButtons panel background so they look greyed out.
    if (this.chkProxyUse.isSelected())
    {
      this.txtProxyPassword.setBackground(this.txtSAPUserName.getBackground());
      this.txtProxyURL.setBackground(this.txtSAPUserName.getBackground());
      this.txtProxyUserName.setBackground(this.txtSAPUserName.getBackground());
      this.txtProxyPort.setBackground(this.txtSAPUserName.getBackground());
    }
    else
    {
      this.txtProxyUserName.setBackground(this.jpButtons.getBackground());
      this.txtProxyPassword.setBackground(this.jpButtons.getBackground());
      this.txtProxyURL.setBackground(this.jpButtons.getBackground());
      this.txtProxyPort.setBackground(this.jpButtons.getBackground());
    }
  } // checkProxyEnabledState

  // *********************************************************************************
  // checkEnabledState
  /**
   * Enables/disables buttons according to the state of the input data
   * 
   */
  private void checkEnabledState()
  {
    // Starts true, so Next stays enabled on the welcome and store steps. Only the connection step
    // ANDs in conditions, and any single failed condition disables the button.
    boolean bEnabled = true;

    if (msCurrLayout.equals(WelcomeFrame.PANEL_CONNECTION))
    {
      // SAP elements
      bEnabled = bEnabled && (this.txtSAPURL.getText().trim().length() > 0);
      // Password fields return char arrays; they become Strings here only so they can be trimmed
      // and measured.
      String sPassword = new String(this.txtSAPPassword.getPassword());
      String sPrvtKeyPassword = new String(this.txtPrvtKeyPassword.getPassword());
      // Null when no certificate was chosen; the null test in the expression below comes before
      // any path call on it.
      File selectedFile = this.jCertFileChooser.getSelectedFile();

      // enabled when
      // - basic authentication is selected, username is > 0, and
      // password > 0
      // or
      // - cert. authentication is selected, a cert. chosen and private
      // key password > 0
      bEnabled = bEnabled
          && ((jrbUseBasic.isSelected() && this.txtSAPUserName.getText().trim().length() > 0 && sPassword
              .trim().length() > 0)
          || (jrbUseCert.isSelected() && selectedFile != null
              && !selectedFile.getPath().isEmpty()
              && selectedFile.getAbsolutePath().trim().length() > 0 && sPrvtKeyPassword
              .trim().length() > 0));

      // With the proxy on, host must be non-blank and the port a number. A proxy user name is
      // demanded only when a proxy password was typed, so an anonymous proxy with neither field
      // filled passes. Example: password "x" with an empty user name disables Next.
      if (this.chkProxyUse.isSelected())
      {
        // sPassword is reused for the proxy password because the SAP password check above is
        // already finished.
        sPassword = new String(this.txtProxyPassword.getPassword());

        bEnabled = bEnabled && (this.txtProxyURL.getText().trim().length() > 0);
        // The pattern requires one to five digits and nothing else after trimming. " 8080 "
        // passes, while "" and "80a" fail; only the digit count is tested, so "99999" also passes.
        bEnabled = bEnabled && this.txtProxyPort.getText().trim().matches("\\d{1,5}");

        if (sPassword.trim().length() > 0)
        {
          bEnabled = bEnabled && (this.txtProxyUserName.getText().trim().length() > 0);
        }
      }
    }

    if (msCurrLayout.equals(WelcomeFrame.PANEL_STORE))
    {
    }

    // Set on every call, so the button always reflects the most recent evaluation for the current
    // step.
    this.jbNextWelcome.setEnabled(bEnabled);
  } // checkEnabledState

  // *********************************************************************************
  // closeWindow
  /**
   * Regular closing/cancelation of the wizard
   */
  void closeWindow()
  {
    // Cancel reaches this without calling SaveData, so no edits are written to the settings.
    dispose();
  } // closeWindow

  // *********************************************************************************
  // updateButtons
  /**
   * Updates Buttons and headers according to the current wizard step
   */
  private void updateButtons()
  {
    // Each branch sets the Next label and mnemonic, the Back state, the header texts and the
    // focused widget. PANEL_STORE, or any value not matched above, falls into the last branch,
    // which turns Next into Finish.
    if (msCurrLayout.equals(WelcomeFrame.PANEL_WELCOME))
    {
      this.jbNextWelcome.setText("Next >");
      this.jbNextWelcome.setMnemonic('N');
      jbBackWelcome.setEnabled(false);
      lblHeader.setText("Configuration Assistant");
      // The version text is not read from the settings.
      lblMinorInfo.setText("SAP Download Manager version " + Application.APP_VERSION);
      jbNextWelcome.requestFocus();
    }
    else if (msCurrLayout.equals(WelcomeFrame.PANEL_CONNECTION))
    {
      this.jbNextWelcome.setText("Next >");
      this.jbNextWelcome.setMnemonic('N');
      jbBackWelcome.setEnabled(true);
      lblHeader.setText("Connection Information");
      lblMinorInfo.setText("Enter parameters to connect to the SAP Support Portal");
      // Focus goes to the address field, and the shared focus listener from addFocusListeners then
      // selects its whole text.
      this.txtSAPURL.requestFocus();
    }
    else
    {
      this.jbNextWelcome.setText("Finish");
      this.jbNextWelcome.setMnemonic('F');
      jbBackWelcome.setEnabled(true);
      lblHeader.setText("Download Store");
      lblMinorInfo.setText("Enter the location of your local download directory");
      // Refreshes the path display from the chooser each time the store step is entered, not only
      // when a DirectorySelected event arrives.
      jtaDirectory.setText(this.jDirChooser.getPath());
      this.jDirChooser.requestFocus();
    }
    // Makes Enter press the Next/Finish button on every step.
    SwingUtilities.getRootPane(this).setDefaultButton(this.jbNextWelcome);

    // Runs last so the newly shown step's own rules decide whether Next is enabled.
    checkEnabledState();
  } // updateButtons

  // *********************************************************************************
  // WelcomeFrame
  /**
   * Private welcome frame constructor. Initializes internal GUI widgets by calling
   * intialization methods.
   * 
   * @param frame
   *          -- GUI frame, to or from which the wizard is called.
   * @param title
   *          -- Wizard frame title
   * @param modal
   *          -- Modality of the wizard.
   */
  private WelcomeFrame(Frame frame, String title, boolean modal)
  {
    super(frame, title, modal);
    try
    {
      // jbInit builds the widgets and already moves to the welcome step through setNextPanel. The
      // listeners are added only afterwards, so the setText calls made while building do not
      // trigger validation.
      jbInit();
      addFocusListeners();
      addDocumentListener();
      // pack sizes the dialog from the preferred sizes set in jbInit. checkProxyEnabledState runs
      // after it to give the proxy fields their bounds.
      pack();
      checkProxyEnabledState();
      // Shows the welcome card again explicitly; msCurrLayout was already set to it inside jbInit.
      CardLayout oCL = (CardLayout) jpCards.getLayout();
      oCL.show(jpCards, WelcomeFrame.PANEL_WELCOME);

      // Adds a 25-pixel spacer on the right of the content area, matching the 25-pixel spacer
      // jbInit puts on the left.
      jpContent.add(jpContentInnerRight, BorderLayout.EAST);
      jpContentInnerRight.setLayout(new BorderLayout(0, 0));
      jp_jpContentInnerRight.setPreferredSize(new Dimension(25, 10));
      jp_jpContentInnerRight.setMinimumSize(new Dimension(25, 10));
      jp_jpContentInnerRight.setMaximumSize(new Dimension(25, Short.MAX_VALUE));
      jpContentInnerRight.add(jp_jpContentInnerRight, BorderLayout.NORTH);

      // Refreshes labels, default button and Next state once more after the extra layout
      // additions.
      updateButtons();
    }
    catch (Exception ex)
    {
      // Any exception from the setup steps is only printed. The constructor still returns, leaving
      // the dialog as far as it had been built.
      ex.printStackTrace();
    }
  } // WelcomeFrame

  // *********************************************************************************
  // WelcomeFrame
  /**
   * Public constructor for creation from the outside WITH customized AppSettings class.
   * 
   * @param title
   *          -- Wizard frame title
   * 
   * @param modal
   *          -- Modality of the frame
   * 
   * @param oAppSettings
   *          -- Custom Application settings
   * 
   * @param oTracer
   *          -- Tracer
   */
  public WelcomeFrame(String title, boolean modal, CAppSettings oAppSettings, Tracer oTracer)
  {
    // The owner frame is null, so the dialog has no parent. jbInit also forces it modal and
    // replaces the title, so the passed title and modal flag do not survive.
    this(null, title, modal);
    // Must be set before presetData, which reads every field's starting value from it; SaveData
    // later writes to the same object.
    this.moAppSettings = oAppSettings;
    presetData();
    // presetData fires the document listeners while the welcome step is current, so Next is
    // evaluated once more here with all values in place.
    checkEnabledState();
    this.setTracer(oTracer);
  } // WelcomeFrame

  // *********************************************************************************
  // jbInit
  /**
   * Initialize GUI widgets.
   * 
   */
  void jbInit() throws Exception
  {
    /**
     * Start initialization section
     */

    this.setModal(true);
    // The window is fixed in size; the panels below use fixed 520-pixel widths and many absolute
    // bounds.
    this.setResizable(false);
    this.setTitle("Welcome to the SAP Download Manager");
    this.getContentPane().setBackground(UIManager.getColor("control"));

    jpContainer.setBackground(UIManager.getColor("window"));
    jpContainer.setLayout(bl_jpContainer);

    // jpButtons has a null layout, so these bounds place Back, Next and Cancel in one row at x 78,
    // 180 and 290, each 100 wide and 30 high. A 1-pixel separator spans the full 520 width above
    // them.
    jbBackWelcome.setBounds(78, 10, 100, 30);
    jbBackWelcome.setActionCommand("cmdBack");
    jbBackWelcome.setMnemonic('B');
    jbBackWelcome.setText("< Back");
    jbBackWelcome.addActionListener(new java.awt.event.ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        jbBackWelcome_actionPerformed(e);
      }
    });
    jbNextWelcome.setBounds(180, 10, 100, 30);
    jbNextWelcome.setActionCommand("cmdNextWelcome");
    jbNextWelcome.setMnemonic('N');
    jbNextWelcome.setText("Next >");
    jbNextWelcome.addActionListener(new java.awt.event.ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        jbNextWelcome_actionPerformed(e);
      }
    });
    js_jpButtons.setBounds(0, 0, 520, 1);
    jbCancel.setBounds(290, 10, 100, 30);
    jbCancel.setActionCommand("cmdCancel");
    jbCancel.setText("Cancel");
    jbCancel.addActionListener(new java.awt.event.ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        jbCancel_actionPerformed(e);
      }
    });
    jpButtons.setLayout(null);
    jpButtons.setMaximumSize(new Dimension(520, 45));
    jpButtons.setMinimumSize(new Dimension(520, 45));
    jpButtons.setPreferredSize(new Dimension(520, 45));
    jpButtons.add(js_jpButtons, null);
    jpButtons.add(jbNextWelcome, null);
    jpButtons.add(jbBackWelcome, null);
    jpButtons.add(jbCancel, null);

    // All three size hints are 520 by 409, so the content area keeps one size whichever card is
    // shown.
    jpContent.setPreferredSize(new Dimension(520, 409));
    jpContent.setMinimumSize(new Dimension(520, 409));
    jpContent.setMaximumSize(new Dimension(520, 409));
    jpContent.setLayout(bl_jpContent);
    jpTop.setLayout(bl_jpTop);
    jpTop.setPreferredSize(new Dimension(420, 60));
    jpTop.setMinimumSize(new Dimension(420, 60));
    jpTop.setMaximumSize(new Dimension(420, 60));
    jpTop.setBackground(UIManager.getColor("window"));
    // A 6-pixel coloured strip is drawn between the header area and the cards.
    jpSepLineTop.setBackground(new Color(255, 172, 30));
    jpSepLineTop.setMaximumSize(new Dimension(420, 6));
    jpSepLineTop.setMinimumSize(new Dimension(420, 6));
    jpSepLineTop.setPreferredSize(new Dimension(420, 6));
    jpTopLeft.setBackground(UIManager.getColor("window"));
    jpTopLeft.setMaximumSize(new Dimension(25, 60));
    jpTopLeft.setMinimumSize(new Dimension(25, 60));
    jpTopLeft.setPreferredSize(new Dimension(25, 60));
    jpTopRight.setBackground(UIManager.getColor("window"));
    jpTopRight.setMaximumSize(new Dimension(60, 60));
    jpTopRight.setMinimumSize(new Dimension(60, 60));
    jpTopRight.setPreferredSize(new Dimension(60, 60));
    jpTopRight.setLayout(bl_jpTopRight);
    jpTopCenter.setBackground(UIManager.getColor("window"));
    jpTopCenter.setLayout(bl_jpTopCenter);
    jpHeader.setBackground(UIManager.getColor("window"));
    jpHeader.setMaximumSize(new Dimension(10, 30));
    jpHeader.setMinimumSize(new Dimension(10, 30));
    jpHeader.setPreferredSize(new Dimension(10, 30));
    jpHeader.setLayout(bl_jpHeader);
    jpMinorInfo.setBackground(UIManager.getColor("window"));
    jpMinorInfo.setMinimumSize(new Dimension(10, 30));
    jpMinorInfo.setPreferredSize(new Dimension(10, 30));
    jpMinorInfo.setLayout(bl_jpMinorInfo);
    lblIcon.setHorizontalAlignment(SwingConstants.CENTER);
    // The icon is loaded as a resource relative to MainFrame's package and wrapped twice: once
    // from the URL, then again from the resulting Image.
    lblIcon.setIcon(new ImageIcon(new ImageIcon(MainFrame.class
          .getResource("etc/iconApplication.png"))
          .getImage()));
    jpMinorInfoPanel.setBackground(UIManager.getColor("window"));
    jpMinorInfoPanel.setLayout(bl_jpMinorInfoPanel);

    jpContentInnerLeft.setLayout(bl_jpContentInnerLeft);
    jp_jpContentInnerLeft.setMaximumSize(new Dimension(25, Short.MAX_VALUE));
    jp_jpContentInnerLeft.setMinimumSize(new Dimension(25, 10));
    jp_jpContentInnerLeft.setPreferredSize(new Dimension(25, 10));

    // Cards are added in the order store, connection, welcome. CardLayout first shows the first
    // card added, until setNextPanel at the end of this method switches to the welcome card.
    jpCards.setLayout(cl_jpCards);
    lblHeader.setEditable(false);
    lblHeader.setPreferredSize(new Dimension(54, 20));
    lblHeader.setMinimumSize(new Dimension(54, 20));
    lblHeader.setText("lblHeader");
    lblHeader.setFont(new Font("Dialog", Font.BOLD, 12));
    lblMinorInfo.setEditable(false);
    lblMinorInfo.setText("lblMinorInfo");

    // jpWelcome has a null layout, so these rectangles fix the four welcome texts: heading at y
    // 30, detail at 60, the Next hint at 120 and the Back hint at 165.
    jStaticTextAreaHeader.setBounds(new Rectangle(5, 30, 390, 25));
    jStaticTextAreaHeader.setText("Overview");
    jStaticTextAreaHeader.setBackground(UIManager.getColor("control"));
    jStaticTextAreaHeader.setFont(new Font("Dialog", Font.BOLD, 12));

    jStaticTextAreaBack.setBounds(new Rectangle(5, 165, 390, 30));
    jStaticTextAreaBack.setWrapStyleWord(true);
    jStaticTextAreaBack.setLineWrap(true);
    jStaticTextAreaBack.setText("If you wish to change previously made entries, click \"Back\".");
    jStaticTextAreaBack.setToolTipText("");
    jStaticTextAreaBack.setBackground(UIManager.getColor("control"));

    jStaticTextAreaNext.setBounds(new Rectangle(5, 120, 420, 46));
    jStaticTextAreaNext.setWrapStyleWord(true);
    jStaticTextAreaNext.setLineWrap(true);
    jStaticTextAreaNext
        .setText("After you have completed filling out one page, click \"Next\" to proceed to the following page. ");
    jStaticTextAreaNext.setBackground(UIManager.getColor("control"));

    jStaticTextAreaDetail.setBounds(new Rectangle(5, 60, 420, 60));
    jStaticTextAreaDetail.setWrapStyleWord(true);
    jStaticTextAreaDetail.setLineWrap(true);
    jStaticTextAreaDetail
        .setText("This assistant will guide you through the process of providing all required parameters for the SAP Download Manager to connect to the SAP Download Basket.");
    jStaticTextAreaDetail.setBackground(UIManager.getColor("control"));

    // The directory chooser gets 200 pixels of height, and the two-row path display sits below it
    // on the store card.
    jDirChooser.setMinimumSize(new Dimension(10, 200));
    jDirChooser.setPreferredSize(new Dimension(371, 200));

    jtaDirectory.setWrapStyleWord(true);
    jtaDirectory.setRows(2);
    jtaDirectory.setLineWrap(true);
    jtaDirectory.setText("<directory>");
    jtaDirectory.setBackground(UIManager.getColor("control"));

    // The store card stacks the directory chooser above the path display along the vertical axis.
    jpCards.add(jpStore, WelcomeFrame.PANEL_STORE);

    jpStore.setLayout(new BoxLayout(jpStore, BoxLayout.Y_AXIS));
    jpStore.add(jDirChooser, null);
    jpStore.add(jtaDirectory, null);

    // Everything hangs off jpContainer: the header row to the north, the cards in the centre and
    // the button bar added last to the south.
    this.getContentPane().add(jpContainer, BorderLayout.NORTH);
    jpContainer.add(jpTop, BorderLayout.NORTH);
    jpTop.add(jpTopLeft, BorderLayout.WEST);
    jpTop.add(jpTopCenter, BorderLayout.CENTER);
    jpTopCenter.add(jpHeader, BorderLayout.CENTER);
    jpHeader.add(lblHeader, BorderLayout.SOUTH);
    jpTopCenter.add(jpMinorInfo, BorderLayout.SOUTH);
    jpMinorInfo.add(jpMinorInfoPanel, BorderLayout.CENTER);
    jpMinorInfoPanel.add(lblMinorInfo, BorderLayout.NORTH);
    jpTop.add(jpTopRight, BorderLayout.EAST);
    jpTopRight.add(lblIcon, BorderLayout.CENTER);

    jpContainer.add(jpContent, BorderLayout.CENTER);
    jpContent.add(jpSepLineTop, BorderLayout.NORTH);
    jpContent.add(jpContentInnerLeft, BorderLayout.WEST);
    jpContentInnerLeft.add(jp_jpContentInnerLeft, BorderLayout.CENTER);
    jpContent.add(jpCards, BorderLayout.CENTER);

    jpWelcome.setLayout(null);
    jpWelcome.add(jStaticTextAreaHeader, null);
    jpWelcome.add(jStaticTextAreaDetail, null);
    jpWelcome.add(jStaticTextAreaNext, null);
    jpWelcome.add(jStaticTextAreaBack, null);

    // The tabbed pane itself is the connection card, so both tabs belong to one wizard step and
    // share a single validation.
    jpCards.add(jTabbedPane, WelcomeFrame.PANEL_CONNECTION);

    jTabbedPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    jTabbedPane.setPreferredSize(new Dimension(520, 405));
    jTabbedPane.add(jpConnection, "Connection");
    jTabbedPane.add(jpAuthType, "Authentication");
    // FlowLayout ignores the BorderLayout constraints passed below, so the SAP box and the proxy
    // box are simply placed in the order they are added.
    jpConnection.setLayout(new FlowLayout(FlowLayout.LEFT));
    jpConnection.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
    jpConnection.add(jpSAP, BorderLayout.NORTH);
    jpConnection.add(jpProxy, BorderLayout.CENTER);
    jpSAP.setBorder(new TitledBorder("SAP Support Portal"));
    jpSAP.setLayout(new FlowLayout(FlowLayout.LEFT));

    lblSAPURL.setBounds(new Rectangle(12, 20, 105, 20));
    lblSAPURL.setText("Address");
    lblSAPURL.setDisplayedMnemonic('A');
    jpSAP.add(lblSAPURL, null);
    // jpProxy gets a null layout further down, so this fixed preferred size reserves its space
    // within the surrounding FlowLayout.
    jpProxy.setPreferredSize(new Dimension(365, 143));

    txtSAPURL.setBounds(new Rectangle(120, 20, 200, 20));
    txtSAPURL.setFocusAccelerator('A');
    jpSAP.add(txtSAPURL, null);
    jpProxy.setBorder(new TitledBorder("Proxy settings"));
    jpProxy.setMinimumSize(new Dimension(10, 100));
    txtProxyURL.setFocusAccelerator('P');
    // Selects the whole host text on focus. The shared listener from addFocusListeners does the
    // same for this field, so the selection is applied twice.
    txtProxyURL.addFocusListener(new FocusListener()
    {
      @Override
      public void focusLost(FocusEvent e)
      {
      }

      @Override
      public void focusGained(FocusEvent e)
      {
        int iLength;
        iLength = txtProxyURL.getDocument().getLength();
        txtProxyURL.select(0, iLength);
      }
    });
    // Positions inside jpProxy are absolute: the checkbox is at y 20, and the rows below start at
    // y 50.
    chkProxyUse.setBounds(new Rectangle(12, 20, 300, 23));
    chkProxyUse.setText("Use a proxy server to connect to the Internet");
    chkProxyUse.setMnemonic('U');
    chkProxyUse.addActionListener(new java.awt.event.ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        chkProxyUse_actionPerformed(e);
      }
    });
    jpProxy.setLayout(null);
    jpProxy.add(chkProxyUse, null);
    lblProxyServer.setBounds(new Rectangle(12, 50, 105, 20));
    lblProxyServer.setText("Proxy host");
    lblProxyServer.setDisplayedMnemonic('H');
    jpProxy.add(lblProxyServer, null);
    jpProxy.add(txtProxyURL, null);
    lblProxyPort.setBounds(new Rectangle(250, 50, 50, 20));
    lblProxyPort.setText("Port");
    lblProxyPort.setDisplayedMnemonic('T');
    jpProxy.add(lblProxyPort, null);
    // Initial port text before the settings are read; presetData replaces it with the stored
    // PROXY_PORT value.
    txtProxyPort.setText("80");
    txtProxyPort.setFocusAccelerator('P');
    txtProxyPort.addFocusListener(new FocusListener()
    {
      @Override
      public void focusLost(FocusEvent e)
      {
      }

      @Override
      public void focusGained(FocusEvent e)
      {
        int iLength;
        iLength = txtProxyPort.getDocument().getLength();
        txtProxyPort.select(0, iLength);
      }
    });
    jpProxy.add(txtProxyPort, null);
    lblProxyUserName.setBounds(new Rectangle(12, 75, 105, 20));
    lblProxyUserName.setText("Proxy user name");
    lblProxyUserName.setDisplayedMnemonic('R');
    jpProxy.add(lblProxyUserName, null);
    txtProxyUserName.setToolTipText("");
    txtProxyUserName.setFocusAccelerator('R');
    jpProxy.add(txtProxyUserName, null);
    lblProxyPassword.setBounds(new Rectangle(12, 100, 105, 20));
    lblProxyPassword.setText("Proxy password");
    lblProxyPassword.setDisplayedMnemonic('O');
    jpProxy.add(lblProxyPassword, null);
    txtProxyPassword.setFocusAccelerator('O');
    jpProxy.add(txtProxyPassword, null);
    jpAuthType.setBorder(BorderFactory.createEmptyBorder(8, 10, 0, 10));
    // Null layout: the radio buttons sit at y 12 and 35, and the credential widgets added later by
    // checkAuthenticationRadioButtonState start at y 68.
    jpAuthType.setLayout(null);
    jrbUseBasic.setText("Basic");
    jrbUseBasic.setMnemonic('F');
    jrbUseBasic.setBounds(12, 12, 100, 20);
    jrbUseBasic.addActionListener(new java.awt.event.ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        chkAuthentication_actionPerformed(e);
      }
    });
    jrbUseCert.setText("SAP Passport / SSO G2 certificate");
    jrbUseCert.setMnemonic('C');
    jrbUseCert.setBounds(12, 35, 220, 20);
    jrbUseCert.addActionListener(new java.awt.event.ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        chkAuthentication_actionPerformed(e);
      }
    });

    // Putting both buttons in one group makes them exclusive, which checkEnabledState relies on
    // when it tests one type or the other.
    ButtonGroup aGroup = new ButtonGroup();
    aGroup.add(jrbUseBasic);
    aGroup.add(jrbUseCert);

    jpAuthType.add(jrbUseBasic);
    jpAuthType.add(jrbUseCert);

    // These two calls only set bounds and texts; the widgets are added to jpAuthType later by
    // checkAuthenticationRadioButtonState.
    initBasicAuthenticationElements();
    initCertAuthenticationElements();

    // The welcome card is added just before setNextPanel needs to show it.
    this.jpCards.add(jpWelcome, WelcomeFrame.PANEL_WELCOME);
    jpContainer.add(jpButtons, BorderLayout.SOUTH);
    /**
     * End initialization section
     */
    setNextPanel();
  } // jbInit

  // *********************************************************************************
  // initBasicAuthenticationElements
  /**
   * Initialize GUI widgets needed for basic SAP authentication
   * 
   */
  private void initBasicAuthenticationElements()
  {
    // Basic-authentication rows at y 68 and 93, with labels at x 12 and fields at x 120, 200 wide.
    this.lblSAPUserName.setBounds(12, 68, 105, 20);
    this.lblSAPUserName.setText("User name");
    this.lblSAPUserName.setDisplayedMnemonic('U');

    this.txtSAPUserName.setBounds(120, 68, 200, 23);
    this.txtSAPUserName.setToolTipText("");
    this.txtSAPUserName.setFocusAccelerator('U');

    this.lblPassword.setBounds(12, 93, 105, 20);
    this.lblPassword.setText("Password");
    this.lblPassword.setDisplayedMnemonic('P');

    this.txtSAPPassword.setBounds(120, 93, 200, 23);
    this.txtSAPPassword.setFocusAccelerator('P');
  }

  // *********************************************************************************
  // initCertAuthenticationElements
  /**
   * Initialize GUI widgets needed for certificate based authentication
   * 
   */
  private void initCertAuthenticationElements()
  {
    // The certificate password row also uses y 68, sitting slightly further right than the basic
    // rows.
    this.lblPrvtKeyPassword.setBounds(15, 68, 125, 20);
    this.lblPrvtKeyPassword.setText("Private key password:");
    this.lblPrvtKeyPassword.setDisplayedMnemonic('K');

    // increase font size by 1
    Font lblFont = this.lblPrvtKeyPassword.getFont();
    // Rebuilds the label font from its own name and style with the size raised by one point.
    this.lblPrvtKeyPassword.setFont(new Font(
        lblFont.getName(),
        lblFont.getStyle(),
        lblFont.getSize() + 1));

    this.txtPrvtKeyPassword.setBounds(143, 68, 200, 23);
    this.txtPrvtKeyPassword.setFocusAccelerator('K');

    // Only .pfx files are offered; with the accept-all filter turned off, the user cannot switch
    // to showing all files.
    this.jCertFileChooser
        .setFileFilter(new FileNameExtensionFilter("Personal Information Exchange (*.pfx)",
            "pfx"));
    this.jCertFileChooser.setAcceptAllFileFilterUsed(false);
    // Placed under the password row at y 100 and sized 450 by 275, so the chooser fills the rest
    // of the tab.
    this.jCertFileChooser.setBounds(0, 100, 450, 275);

    MainFrame_Configuration.removeButtons(this.jCertFileChooser);
  }

  // *********************************************************************************
  // addDocumentListener
  /**
   * Add listeners to the GUI widgets which will allow automatic checking of mandatory data.
   * 
   */
  private void addDocumentListener()
  {
    // One listener instance serves all eight documents; any insert, removal or attribute change
    // runs validation again.
    DocumentListener oDocListener = new DocumentListener()
    {
      public void changedUpdate(DocumentEvent ev)
      {
        checkEnabledState();
      }

      public void removeUpdate(DocumentEvent ev)
      {
        checkEnabledState();
      }

      public void insertUpdate(DocumentEvent ev)
      {
        checkEnabledState();
      }
    };

    // Because these are document listeners, each setText in presetData also triggers
    // checkEnabledState.
    txtSAPURL.getDocument().addDocumentListener(oDocListener);
    txtSAPUserName.getDocument().addDocumentListener(oDocListener);
    txtSAPPassword.getDocument().addDocumentListener(oDocListener);
    txtPrvtKeyPassword.getDocument().addDocumentListener(oDocListener);

    txtProxyPassword.getDocument().addDocumentListener(oDocListener);
    txtProxyURL.getDocument().addDocumentListener(oDocListener);
    txtProxyPort.getDocument().addDocumentListener(oDocListener);
    txtProxyUserName.getDocument().addDocumentListener(oDocListener);
  }

  // *********************************************************************************
  // addFocusListeners
  /**
   * Add listeners that select the whole text of a field when it gains focus, and listeners
   * for the directory and certificate choosers.
   * 
   */
  private void addFocusListeners()
  {

    // Gives each text field select-all-on-focus behaviour, so typing after tabbing in replaces the
    // old value.
    FocusListener oFocusListener = new FocusListener()
    {
      public void focusLost(FocusEvent ev)
      {
      }

      public void focusGained(FocusEvent ev)
      {
        int iLength = 0;
        Component oComponent;
        String sClass;
        oComponent = ev.getComponent();
        // Compares the exact runtime class name, so a subclass instance matches neither branch.
        // JPasswordField extends JTextField but has its own name, so at most one branch runs.
        sClass = ev.getComponent().getClass().toString();
        if (sClass.equals("class javax.swing.JTextField"))
        {
          JTextField oField = (JTextField) oComponent;
          iLength = oField.getDocument().getLength();
          // Selecting the range 0 to length highlights the whole text.
          oField.select(0, iLength);
        }

        if (sClass.equals("class javax.swing.JPasswordField"))
        {
          JPasswordField oField = (JPasswordField) oComponent;
          iLength = oField.getDocument().getLength();
          oField.select(0, iLength);
        }
      }
    };

    txtSAPURL.addFocusListener(oFocusListener);
    txtSAPUserName.addFocusListener(oFocusListener);
    txtSAPPassword.addFocusListener(oFocusListener);
    txtProxyURL.addFocusListener(oFocusListener);
    txtProxyPassword.addFocusListener(oFocusListener);
    txtProxyUserName.addFocusListener(oFocusListener);
    txtProxyPort.addFocusListener(oFocusListener);

    DirChooserEventListener oDirEvent;
    oDirEvent = new DirChooserEventListener()
    {
      public void DirectorySelected(DirChooserEvent ev)
      {
        // Keeps the path display in step with the directory chosen in the store step.
        jtaDirectory.setText(ev.getDirectory());
      }
    };

    jDirChooser.addDirChooserEventListener(oDirEvent);

    PropertyChangeListener propertyChangeListener = new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent evt)
      {
        // Fires when the certificate selection changes, so Next can be re-enabled without a text
        // edit.
        if (evt.getPropertyName().equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY))
        {
          checkEnabledState();
        }
      }
    };
    this.jCertFileChooser.addPropertyChangeListener(propertyChangeListener);
  }

  // *********************************************************************************
  // jbCancel_actionPerformed
  /**
   * Action for "Cancel" button.
   * 
   */
  void jbCancel_actionPerformed(ActionEvent e)
  {
    // Cancel only closes the dialog; see closeWindow for why nothing is saved.
    closeWindow();
  } // jbCancel_actionPerformed

  // *********************************************************************************
  // jbNextWelcome_actionPerformed
  /**
   * Action for "Next >" button.
   * 
   */
  void jbNextWelcome_actionPerformed(ActionEvent e)
  {
    // Next and Finish share this handler; setNextPanel decides from msCurrLayout whether to
    // advance or to save and close.
    setNextPanel();
  }

  // *********************************************************************************
  // jbBackWelcome_actionPerformed
  /**
   * Action for "< Back" button.
   * 
   */
  void jbBackWelcome_actionPerformed(ActionEvent e)
  {
    // Back only steps from store to connection or from connection to welcome.
    setPreviousPanel();
  }

  // *********************************************************************************
  // chkAuthentication_actionPerformed
  /**
   * Action performed for authentication radio buttons
   * 
   */
  void chkAuthentication_actionPerformed(ActionEvent e)
  {
    // Swaps in the widgets for the chosen type, then validates again because the required fields
    // differ by type.
    checkAuthenticationRadioButtonState();
    checkEnabledState();
  }

  // *********************************************************************************
  // chkProxyUse_actionPerformed
  /**
   * Action performed for proxy usage checkbox
   * 
   */
  void chkProxyUse_actionPerformed(ActionEvent e)
  {
    // Updates the proxy fields' enabled state and look first, then validates again, since the
    // proxy rules apply only while the box is ticked.
    checkProxyEnabledState();
    checkEnabledState();
  } // chkProxyUse_actionPerformed

  // *********************************************************************************
  // presetData
  /**
   * Preset data in all input fields added to the wizard using values from the settings file.
   * 
   */
  void presetData()
  {
    // One empty wrapper serves as the default for every password below.
    StringWrapper oWrapper = new StringWrapper("");

    // The getValue overload is chosen by the type of the second argument: String, int, boolean or
    // StringWrapper. Password settings use the StringWrapper form and are unwrapped with getValue.
    this.txtSAPURL.setText(moAppSettings.getValue(
        "SAP_URL",
        "https://tech.support.sap.com"));
    this.txtProxyURL.setText(moAppSettings.getValue("PROXY_HOST", ""));
    // Integer.toString turns the stored int into field text, for example 80 becomes "80".
    this.txtProxyPort.setText(Integer.toString(moAppSettings.getValue("PROXY_PORT", 80)));
    this.txtProxyPassword.setText(moAppSettings.getValue("PROXY_PASSWORD", oWrapper)
        .getValue());
    this.txtProxyUserName.setText(moAppSettings.getValue("PROXY_USERNAME", ""));
    // setSelected on a checkbox fires no ActionEvent, so chkProxyUse_actionPerformed does not run
    // here; checkProxyEnabledState is called explicitly at the end instead.
    this.chkProxyUse.setSelected(moAppSettings.getValue("USE_PROXY", false));

    this.jDirChooser.setPath(moAppSettings.getValue("DOWNLOAD_STORE", ""));

    boolean bOptUseCertificateAuth = moAppSettings.getValue(
        "USE_CERTIFICATE_AUTH",
        false);
    // Exactly one radio button ends up selected. As with the checkbox, no ActionEvent fires, so
    // checkAuthenticationRadioButtonState at the end performs the widget swap.
    this.jrbUseBasic.setSelected(!bOptUseCertificateAuth);
    this.jrbUseCert.setSelected(bOptUseCertificateAuth);
    this.txtSAPUserName.setText(moAppSettings.getValue("SAP_USERNAME", ""));
    this.txtSAPPassword.setText(moAppSettings.getValue("SAP_PASSWORD", oWrapper)
        .getValue());
    this.txtPrvtKeyPassword.setText(moAppSettings.getValue(
        "SAP_PRVT_KEY_PASSWORD",
        oWrapper).getValue());
    String sPath = moAppSettings.getValue("SAP_CERTIFICATE_PATH", "");
    // The stored path becomes the chooser's initial selection, which checkEnabledState then tests
    // when the certificate type is chosen.
    this.jCertFileChooser.setSelectedFile(new File(sPath));

    // These two calls apply the visible widget state that the setter calls above do not trigger.
    checkAuthenticationRadioButtonState();
    checkProxyEnabledState();
  } // presetData

  // *********************************************************************************
  // SaveData
  /**
   * Save input data into the settings file.
   * 
   */
  void SaveData()
  {
    // Text values are trimmed before storing, so "  host  " is saved as "host".
    moAppSettings.setValue("SAP_URL", this.txtSAPURL.getText().trim());
    moAppSettings.setValue(
        "PROXY_PASSWORD",
        new StringWrapper(new String(this.txtProxyPassword.getPassword()).trim()));
    moAppSettings.setValue("PROXY_HOST", this.txtProxyURL.getText().trim());
    moAppSettings.setValue("PROXY_USERNAME", this.txtProxyUserName.getText().trim());
    // Host, user name and password are stored even when USE_PROXY is off, so a later presetData
    // fills them in again.
    moAppSettings.setValue("USE_PROXY", this.chkProxyUse.isSelected());
    // checkEnabledState demands a numeric port only while the proxy is on; with the proxy off a
    // port that is not a number leaves the stored one.
    if (this.txtProxyPort.getText().trim().matches("\\d{1,5}"))
      moAppSettings.setValue("PROXY_PORT", Integer.parseInt(this.txtProxyPort.getText().trim()));
    // The chooser's path is saved exactly as returned, with no trimming.
    moAppSettings.setValue("DOWNLOAD_STORE", this.jDirChooser.getPath());

    // One flag records the authentication type; presetData derives both radio buttons from it,
    // with false meaning basic.
    moAppSettings.setValue("USE_CERTIFICATE_AUTH", this.jrbUseCert.isSelected());
    moAppSettings.setValue("SAP_USERNAME", this.txtSAPUserName.getText().trim());
    moAppSettings.setValue(
        "SAP_PASSWORD",
        new StringWrapper(new String(this.txtSAPPassword.getPassword()).trim()));
    // Unlike the other two passwords, the private key password is not trimmed, so leading or
    // trailing spaces are kept.
    moAppSettings.setValue(
        "SAP_PRVT_KEY_PASSWORD",
        new StringWrapper(new String(this.txtPrvtKeyPassword.getPassword())));
    // Basic authentication needs no chosen certificate; without one the path is stored empty.
    File oCertFile = this.jCertFileChooser.getSelectedFile();
    moAppSettings.setValue(
        "SAP_CERTIFICATE_PATH",
        oCertFile == null ? "" : oCertFile.getAbsolutePath());
    // saveSettings runs once, after every key has been set.
    moAppSettings.saveSettings();
  } // SaveData

  // *********************************************************************************
  // txtProxyPort_focusGained
  /**
   * Empty focus handler for the proxy port field.
   * 
   */
  void txtProxyPort_focusGained(FocusEvent e)
  {
  }

  // *********************************************************************************
  // txtProxyPort_focusLost
  /**
   * Empty focus handler for the proxy port field.
   * 
   */
  void txtProxyPort_focusLost(FocusEvent e)
  {
  }

  /**
   * @return the moTracer
   */
  public Tracer getTracer()
  {
    return moTracer;
  }

  /**
   * @param moTracer
   *          the moTracer to set
   */
  public void setTracer(Tracer moTracer)
  {
    this.moTracer = moTracer;
  }
}
