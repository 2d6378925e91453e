/*
 * A modal settings dialog loads connection, proxy, authentication, download-store and trace
 * options from a CAppSettings object into four tabs. It keeps the OK button enabled only while the
 * required inputs are filled, and on OK writes every value back and persists it. The constructor
 * builds the widgets in jbInit, fills them in presetData, and only then attaches the document,
 * focus, directory and file-selection listeners. The document, directory and file-selection
 * listeners set mbChanged, and all but the directory one rerun checkEnabledState. Callers show the
 * dialog and afterwards read getOKPressed and getChanged to learn whether the settings were saved
 * or edited.
 */
package com.sap.fcms.dlmanager;

import com.sap.fcms.dlclient.Tracer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The widgets are fields created at construction so that jbInit, presetData and SaveData can all
 * reach them. The layout mixes BorderLayout and BoxLayout panels with null-layout panels whose
 * children are placed by setBounds.
 */
public class MainFrame_Configuration extends JDialog {
    private static final long serialVersionUID = 1L;

    private boolean mbOKPressed  = false; // If the OK button is pressed, this flag is set to true
    private boolean mbChanged    = false; // If a change was made in the configuration, this flag is set to true

    private Tracer         moTracer       = null; // Object used to trace the application
    /**
     * The reference passed to the constructor is kept. presetData reads the shown values from it
     * and SaveData writes them back to it.
     */
    private CAppSettings   moAppSettings  = null; // Object used to store the application settings

    // BEGIN VISUAL DATA
    JPanel            jpDialog             = new JPanel();
    BorderLayout      bl_jpDialog          = new BorderLayout();
    JTabbedPane       jTabbedPane          = new JTabbedPane();
    JPanel            jpButtons            = new JPanel();
    JSeparator        jSeparator           = new JSeparator();
    JButton           jbCancel             = new JButton();
    JButton           jbOK                 = new JButton();
    JPanel            jpSAP                = new JPanel();
    JPanel            jpConnection         = new JPanel();
    JPanel            jpProxy              = new JPanel();
    JPanel            jpSeparator          = new JPanel();
    JPanel            jpOptions            = new JPanel();
    JPanel            jpTrace              = new JPanel();
    JPanel            jpDirectory          = new JPanel();
    JPanel            jpStore              = new JPanel();
    JPanel            jpDescription        = new JPanel();
    BorderLayout      bl_jpAdvanced        = new BorderLayout();
    BorderLayout      bl_jpConnection      = new BorderLayout();
    BorderLayout      bl_jpOptions         = new BorderLayout();
    /**
     * Drives both the enabled state of the proxy fields and whether checkEnabledState validates
     * them.
     */
    JCheckBox         chkProxyUse        = new JCheckBox();
    JLabel            lblSAPURL            = new JLabel();
    JTextField        txtSAPURL            = new JTextField();
    JTextField        txtProxyURL          = new JTextField();
    JLabel            lblProxyPassword   = new JLabel();
    JPasswordField    txtProxyPassword   = new JPasswordField();
    JLabel            lblProxyPort       = new JLabel();
    JTextField        txtProxyPort       = new JTextField();
    JLabel            lblProxyServer     = new JLabel();
    JLabel            lblProxyUserName   = new JLabel();
    JTextField        txtProxyUserName   = new JTextField();
    /**
     * Uses a null layout. checkAuthenticationRadioButtonState swaps its content between the
     * basic-auth fields and the certificate chooser with its key password.
     */
    JPanel            jpAuthType              = new JPanel();
    JRadioButton      jrbUseBasic             = new JRadioButton();
    JRadioButton      jrbUseCert              = new JRadioButton();
    JLabel            lblSAPUserName          = new JLabel();
    JTextField        txtSAPUserName          = new JTextField();
    JLabel            lblPassword             = new JLabel();
    JPasswordField    txtSAPPassword          = new JPasswordField();
    JLabel            lblPrvtKeyPassword      = new JLabel();
    JPasswordField    txtPrvtKeyPassword      = new JPasswordField();
    /**
     * Embedded as a panel rather than opened as a dialog. Its own buttons are stripped in
     * initCertAuthenticationElements, so its selected file is read directly and changes arrive
     * through a property listener.
     */
    JFileChooser      jCertFileChooser        = new JFileChooser();
    JDirChooser       jDirChooser             = new JDirChooser();
    
    /**
     * Shows the chosen download-store path. It is filled from the settings in presetData and from
     * each DirectorySelected event.
     */
    JStaticTextArea jtaDirectory       = new JStaticTextArea();
    JPanel            jpAdvanced           = new JPanel();
    /**
     * These two radio buttons share a ButtonGroup; selecting jOptSaveInSubdir stores
     * CREATE_SUBDIRECTORY as true.
     */
    JRadioButton      jOptSaveInStore    = new JRadioButton();
    JRadioButton      jOptSaveInSubdir   = new JRadioButton();
    JCheckBox         jchkTrace          = new JCheckBox();
    JCheckBox         jchkSaveDescription  = new JCheckBox();
    // END VISUAL DATA
    
    //--------------------------------------------------------------------
    
    public boolean getOKPressed() {
        // Returns the mbOKPressed flag to the caller
        return mbOKPressed;
    }

    /**
     * True once any tracked text field, the proxy checkbox, an authentication radio button, the
     * directory or the certificate file has changed since construction. It stays true even if the
     * user then cancels.
     */
    public boolean getChanged() {
       return mbChanged;
    }

    /**
     * Any exception during setup is printed, and the dialog is still returned to the caller in
     * whatever state it reached.
     */
    public MainFrame_Configuration( Frame frame, String title, boolean modal, CAppSettings oAppSettings, Tracer oTracer ) {
        // Creates the Configuration Dialog, presets its values, adds the listeners and checks the enabled state
        super( frame, title, modal );

        this.moTracer = oTracer;

        try {
            this.moAppSettings = oAppSettings;

            // jbInit must run before pack so that the preferred sizes it sets are the ones pack
            // measures.
            jbInit();
            pack();

            // Values are loaded before any listener exists, so filling the fields neither marks
            // the dialog as changed nor triggers validation for each field.
            this.presetData();
      
            this.addDocumentListener(); // Listener used to track changes and re-check the mandatory inputs
            this.addFocusListeners();
            
            // Besides the first validation, this call gives the OK button its bounds, which are
            // set only inside checkEnabledState.
            this.checkEnabledState();
            // Resets the flag so the dialog starts unmodified whatever the setup steps did.
            this.mbChanged = false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the Authentication tab for the selected radio button. Container.add moves a
     * component that is already present instead of duplicating it, and removing an absent one does
     * nothing, so repeated calls are harmless. The widgets keep the bounds from the init methods
     * because the panel has no layout manager. updateUI then refreshes the panel so the swap shows
     * at once.
     */
    private void checkAuthenticationRadioButtonState() {
        if(jrbUseBasic.isSelected()) {
            jpAuthType.add(lblSAPUserName);
            jpAuthType.add(txtSAPUserName);
            jpAuthType.add(lblPassword);
            jpAuthType.add(txtSAPPassword);
            jpAuthType.remove(jCertFileChooser);
            jpAuthType.remove(lblPrvtKeyPassword);
            jpAuthType.remove(txtPrvtKeyPassword);
        } else {
            jpAuthType.add(jCertFileChooser);
            jpAuthType.add(lblPrvtKeyPassword);
            jpAuthType.add(txtPrvtKeyPassword);
            jpAuthType.remove(lblSAPUserName);
            jpAuthType.remove(txtSAPUserName);
            jpAuthType.remove(lblPassword);
            jpAuthType.remove(txtSAPPassword);
        }
        jpAuthType.updateUI();
    }
    
    /**
     * The four proxy text fields receive their bounds only here, because jbInit adds them to a
     * null-layout panel without sizing them. This must therefore run before the Connection tab is
     * shown, which presetData ensures.
     */
    private void checkProxyEnabledState () {
        // Enables or disables the proxy input fields according to the checkbox
        // If the checkbox is not selected, the input fields get the panel background, otherwise the normal field background
        this.txtProxyPassword.setBounds(120, 100, 230, 23);
        this.txtProxyPassword.setEnabled( this.chkProxyUse.isSelected() );
        this.txtProxyURL.setBounds(120, 50, 120, 23);
        this.txtProxyURL.setEnabled( this.chkProxyUse.isSelected() );
        this.txtProxyUserName.setBounds(120, 75, 230, 23);
        this.txtProxyUserName.setEnabled( this.chkProxyUse.isSelected() );
        this.txtProxyPort.setBounds(300, 50, 50, 23);
        this.txtProxyPort.setEnabled( this.chkProxyUse.isSelected() );

        // The enabled colour is taken from txtSAPUserName and the disabled colour from the button
        // panel, so both follow whatever the current look and feel gives those components.
        if ( this.chkProxyUse.isSelected() ) {
            this.txtProxyPassword.setBackground( this.txtSAPUserName.getBackground() );
            this.txtProxyURL.setBackground( this.txtSAPUserName.getBackground() );
            this.txtProxyUserName.setBackground( this.txtSAPUserName.getBackground() );
            this.txtProxyPort.setBackground( this.txtSAPUserName.getBackground() );
        }
        else {
            this.txtProxyUserName.setBackground( this.jpButtons.getBackground() );
            this.txtProxyPassword.setBackground( this.jpButtons.getBackground() );
            this.txtProxyURL.setBackground( this.jpButtons.getBackground() );
            this.txtProxyPort.setBackground( this.jpButtons.getBackground() );
        }
    }

    private void checkEnabledState () {
        // Checks the Enabled state of the controls. This method is called if a new value is entered in one of the input fields.
    
        boolean bEnabled = true;
        File selectedFile;
        
        // OK needs a non-blank address plus complete credentials for the selected mode. Example:
        // Basic selected, user "abc" and a password of only spaces trims to an empty password, so
        // OK stays disabled.
        bEnabled = bEnabled && this.txtSAPURL.getText().trim().length() > 0;

        // getPassword returns a char array; it becomes a String here only so it can be trimmed and
        // measured.
        String sPassword = new String(this.txtSAPPassword.getPassword());
        String sPrvtKeyPassword = new String(this.txtPrvtKeyPassword.getPassword());
        selectedFile = jCertFileChooser.getSelectedFile();
    
        // In certificate mode the file must be non-null with a non-empty path. presetData selects
        // new File("") when no path is stored, and its path is empty, so OK stays disabled until a
        // .pfx file is picked.
        bEnabled = bEnabled && (
          (this.jrbUseBasic.isSelected()
            && this.txtSAPUserName.getText().trim().length() > 0
            && sPassword.trim().length() > 0 )
          || (this.jrbUseCert.isSelected() 
              && selectedFile != null
              && ( ! selectedFile.getPath().isEmpty() )
              && selectedFile.getAbsolutePath().trim().length() > 0
              && sPrvtKeyPassword.trim().length() > 0)
         );

        // With the proxy off, the proxy fields are not checked at all. With it on, host and a
        // numeric port are required, and a user name is required only when a proxy password is
        // given.
        if ( this.chkProxyUse.isSelected() ) {
            // sPassword is reused for the proxy password, since the SAP password is no longer
            // needed at this point.
            sPassword = new String(this.txtProxyPassword.getPassword());

            bEnabled = bEnabled && this.txtProxyURL.getText().trim().length() > 0;
            // The port must be one to five digits. "8080" passes, while "80a", "123456" and an
            // empty field fail.
            bEnabled = bEnabled && this.txtProxyPort.getText().trim().matches("\\d{1,5}");

            // Example: proxy password "x" with a blank proxy user name disables OK. A blank
            // password allows a blank user name.
            if ( sPassword.trim().length() > 0 ) {
                bEnabled = bEnabled && this.txtProxyUserName.getText().trim().length() > 0;
            }
        }

        // jbOK gets its bounds only here, left of Cancel at x 300, because the button panel has a
        // null layout.
        this.jbOK.setBounds(197, 10, 100, 30);
        this.jbOK.setEnabled( bEnabled );
    }

    //----------------------------------------------
    // UI code
    //----------------------------------------------
    
    void closeWindow() {
        // Method just calls the dispose method
        this.dispose();
    }
    
    /**
     * Builds the four tabs (Connection, Authentication, Download store, Advanced) and the button
     * bar below them. It loads no values from the settings; presetData does that afterwards.
     */
    void jbInit() throws Exception {
        // Create the UI
        this.jpDialog.setLayout( this.bl_jpDialog );
        
        this.setResizable( false );
        // Forces modality even if the constructor's modal argument was false. Showing the dialog
        // then blocks the caller until it closes, after which the flags can be read.
        this.setModal( true );

        // Null layout: the separator and the buttons are positioned by setBounds, and the fixed
        // 425x45 size reserves room for them.
        this.jpButtons.setLayout( null );
        this.jpButtons.setPreferredSize( new Dimension( 425, 45 ) );
        this.jpButtons.setMaximumSize( new Dimension( 425, 45 ) );
        this.jpButtons.setMinimumSize( new Dimension( 425, 45 ) );

        this.jSeparator.setBounds( 0, 0, 500, 1 );

        this.jbCancel.setBounds( 300, 10, 100, 30 );
        this.jbCancel.setMaximumSize( new Dimension( 73, 32 ) );
        this.jbCancel.setMinimumSize( new Dimension( 73, 32 ) );
        this.jbCancel.setPreferredSize( new Dimension( 73, 32 ) );
        this.jbCancel.setActionCommand("cmdCancel");
        this.jbCancel.setText("Cancel");
        this.jbCancel.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jbCancel_actionPerformed(e);
            }
        } );
        
        this.jbOK.setActionCommand("cmdOK");
        this.jbOK.setMnemonic('B');
        this.jbOK.setText("OK");
        this.jbOK.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jbOK_actionPerformed(e);
            }
        } );
        
        this.jpButtons.add( this.jSeparator );
        this.jpButtons.add( this.jbOK );
        this.jpButtons.add( this.jbCancel );
        // Pressing Enter activates OK as the root pane's default button, the same save path as a
        // click.
        this.getRootPane().setDefaultButton( this.jbOK );

        this.jpConnection.setLayout( this.bl_jpConnection );
        this.jpConnection.setBorder( BorderFactory.createEmptyBorder(10,10,0,10) );
        this.jpConnection.add( this.jpSAP, BorderLayout.NORTH );
        this.jpConnection.add( this.jpProxy, BorderLayout.CENTER );

        this.jpSAP.setBorder( new TitledBorder("SAP Support Portal") );
        this.jpSAP.setLayout( new FlowLayout( FlowLayout.LEFT ) );

        this.lblSAPURL.setBounds( 12, 20, 105, 20 );
        this.lblSAPURL.setText("Address");
        this.lblSAPURL.setDisplayedMnemonic('A');
        this.jpSAP.add( this.lblSAPURL );
        
        this.txtSAPURL.setBounds( 123, 20, 210, 20 );
        this.txtSAPURL.setFocusAccelerator('A');
        this.jpSAP.add( this.txtSAPURL );

        this.jpProxy.setBorder( new TitledBorder("Proxy settings") );
        this.jpProxy.setPreferredSize( new Dimension( 391, 143 ) );
        this.jpProxy.setMinimumSize( new Dimension( 10, 100 ) );

        this.txtProxyURL.setFocusAccelerator('P');
        // Selects the whole host text on focus so that typing replaces it.
        this.txtProxyURL.addFocusListener( new FocusListener () {
            public void focusGained(FocusEvent e) {
                int iLength = txtProxyURL.getDocument().getLength();
                txtProxyURL.select(0, iLength);
            }
            public void focusLost(FocusEvent e) {
            }            
        });

        this.chkProxyUse.setBounds( 12, 20, 300, 23 );
        this.chkProxyUse.setText("Use a proxy server to connect to the Internet");
        this.chkProxyUse.setMnemonic('U');
        this.chkProxyUse.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chkProxyUse_actionPerformed(e);
            }
        } );

        // With the null layout every child of jpProxy needs explicit bounds. The labels and
        // checkbox get them here; the text fields get them in checkProxyEnabledState.
        this.jpProxy.setLayout( null );
        this.jpProxy.add( this.chkProxyUse );
        this.lblProxyServer.setBounds( 12, 50, 105, 20 );
        this.lblProxyServer.setText("Proxy host");
        this.lblProxyServer.setDisplayedMnemonic('H');
        this.jpProxy.add( this.lblProxyServer );
        this.jpProxy.add( this.txtProxyURL );
        this.lblProxyPort.setBounds( 250, 50, 50, 20 );
        this.lblProxyPort.setText("Port");
        this.lblProxyPort.setDisplayedMnemonic('T');
        this.jpProxy.add( this.lblProxyPort );

        // This value is shown only until presetData overwrites it with the stored PROXY_PORT.
        this.txtProxyPort.setText("80");
        this.txtProxyPort.setFocusAccelerator('P');
        this.txtProxyPort.addFocusListener( new FocusListener() {
            public void focusGained(FocusEvent e) {
                int iLength = txtProxyPort.getDocument().getLength();
                txtProxyPort.select(0, iLength);
            }
            public void focusLost(FocusEvent e) {
            }
        });

        this.jpProxy.add( this.txtProxyPort );
        this.lblProxyUserName.setBounds( 12, 75, 105, 20 );
        this.lblProxyUserName.setText("Proxy user name");
        this.lblProxyUserName.setDisplayedMnemonic('R');
        this.jpProxy.add( this.lblProxyUserName );
        this.txtProxyUserName.setToolTipText("");
        this.txtProxyUserName.setFocusAccelerator('R');
        this.jpProxy.add( this.txtProxyUserName );
        this.lblProxyPassword.setBounds( 12, 100, 105, 20 );
        this.lblProxyPassword.setText("Proxy password");
        this.lblProxyPassword.setDisplayedMnemonic('O');
        this.jpProxy.add( this.lblProxyPassword );
        this.txtProxyPassword.setFocusAccelerator('O');
        this.jpProxy.add( this.txtProxyPassword );
        
        jpAuthType.setBorder(BorderFactory.createEmptyBorder(8,10,0,10));
        // Null layout, so the radio buttons and the credential widgets are placed by the bounds
        // set here and in the two init methods.
        jpAuthType.setLayout(null);
        
        jrbUseBasic.setText("Basic");
        jrbUseBasic.setMnemonic('F');
        jrbUseBasic.setBounds(12, 12, 100, 20);
        jrbUseBasic.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chkAuthentication_actionPerformed(e);
            }
        } );
        
        jrbUseCert.setText("SAP Passport / SSO G2 certificate");
        jrbUseCert.setMnemonic('C');
        jrbUseCert.setBounds(12, 35, 240, 20);
        jrbUseCert.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chkAuthentication_actionPerformed(e);
            }
        } );

        // The group keeps at most one of Basic and certificate selected; presetData selects one of
        // them.
        ButtonGroup aGroup = new ButtonGroup();    
        aGroup.add(jrbUseBasic);
        aGroup.add(jrbUseCert);
        
        jpAuthType.add(jrbUseBasic);
        jpAuthType.add(jrbUseCert);
        
        // Both sets of widgets are configured now, but only checkAuthenticationRadioButtonState
        // adds them to the panel.
        this.initBasicAuthenticationElements();
        this.initCertAuthenticationElements();

        jpStore.setBorder(BorderFactory.createEmptyBorder(0,10,0,10));
        // Stacks the directory chooser above the text area that echoes its path.
        jpStore.setLayout(new BoxLayout(this.jpStore, BoxLayout.Y_AXIS));
        
        jpStore.add(jDirChooser);
        jpStore.add(jtaDirectory);
        
        jDirChooser.setPreferredSize(new Dimension(371, 200));
        jDirChooser.setMinimumSize(new Dimension(10, 200));
        
        jtaDirectory.setRows(2);
        jtaDirectory.setLineWrap(true);
        jtaDirectory.setWrapStyleWord(true);
        jtaDirectory.setText("<directory>");
        // The "control" colour from the look and feel makes the text area match the surrounding
        // panels.
        jtaDirectory.setBackground( UIManager.getColor("control") );

        this.jpAdvanced.setBorder(BorderFactory.createEmptyBorder(10,10,0,10));
        this.jpAdvanced.setLayout(this.bl_jpAdvanced);
        this.jpAdvanced.add(this.jpDirectory, BorderLayout.NORTH);
        this.jpAdvanced.add(this.jpSeparator, BorderLayout.SOUTH);
        this.jpAdvanced.add(this.jpOptions, BorderLayout.CENTER);

        this.jOptSaveInStore.setText("Save all downloaded objects in the download store");
        this.jOptSaveInStore.setActionCommand("Save all downloaded objects in the download store");
        this.jOptSaveInStore.setMnemonic('S');
        this.jOptSaveInSubdir.setText("Save all downloaded objects in a separate directory");
        this.jOptSaveInSubdir.setMnemonic('A');
        
        this.jpDirectory.setBorder(new TitledBorder("Directory"));
        this.jpDirectory.setPreferredSize(new Dimension(400, 80));
        this.jpDirectory.setMinimumSize(new Dimension(400, 80));
        this.jpDirectory.setLayout(new BoxLayout(this.jpDirectory, BoxLayout.PAGE_AXIS));
        
        this.jpDirectory.add(this.jOptSaveInStore);
        this.jpDirectory.add(this.jOptSaveInSubdir);
        
        // A group separate from the authentication one, so the two choices stay independent.
        ButtonGroup oGroup = new ButtonGroup();
        oGroup.add(jOptSaveInStore);
        oGroup.add(jOptSaveInSubdir);

        this.jchkTrace.setText("Trace SAP Download Manager Events");
        this.jchkTrace.setActionCommand("cmdTrace");
        this.jchkTrace.setMnemonic('E');
        
        this.jpTrace.setBorder(new TitledBorder("Advanced Settings"));
        this.jpTrace.setToolTipText("");
        this.jpTrace.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        this.jpTrace.setMinimumSize(new Dimension(400, 50));
        this.jpTrace.setPreferredSize(new Dimension(400, 50));
        this.jpTrace.setLayout(new BoxLayout(this.jpTrace, BoxLayout.PAGE_AXIS));

        this.jpTrace.add(jchkTrace);
        
        this.jchkSaveDescription.setText("Save available descriptions along with the object's data");
        this.jchkSaveDescription.setMnemonic('V');

        this.jpDescription.setPreferredSize(new Dimension(391, 60));
        this.jpDescription.setMinimumSize(new Dimension(391, 60));
        this.jpDescription.setToolTipText("");
        this.jpDescription.setBorder(new TitledBorder("Description"));
        this.jpDescription.setLayout(new BoxLayout(this.jpDescription, BoxLayout.PAGE_AXIS));
        this.jpDescription.add(this.jchkSaveDescription);
        
        // Description sits at the top of the options panel and the trace box fills the rest.
        this.jpOptions.setLayout(this.bl_jpOptions);
        this.jpOptions.add(this.jpTrace, BorderLayout.CENTER);
        this.jpOptions.add(this.jpDescription, BorderLayout.NORTH);

        this.jTabbedPane.setBorder( BorderFactory.createEmptyBorder(5,5,5,5) );
        this.jTabbedPane.setPreferredSize( new Dimension( 500, 405 ) );
        this.jTabbedPane.add( this.jpConnection, "Connection" );
        this.jTabbedPane.add( this.jpAuthType, "Authentication");
        this.jTabbedPane.add( this.jpStore, "Download store");
        this.jTabbedPane.add( this.jpAdvanced, "Advanced" );

        this.jpDialog.add( this.jTabbedPane, BorderLayout.CENTER );
        this.jpDialog.add( this.jpButtons, BorderLayout.SOUTH );

        getContentPane().add(jpDialog);
    }
    
    /**
     * Positions the basic-auth label and fields in the null-layout Authentication tab, below the
     * two radio buttons at y 12 and 35.
     */
    private void initBasicAuthenticationElements() {
        lblSAPUserName.setBounds( 12, 68, 105, 20 );
        lblSAPUserName.setText("User name");
        lblSAPUserName.setDisplayedMnemonic('U');

        txtSAPUserName.setBounds( 120, 68, 200, 23 );
        txtSAPUserName.setToolTipText("");
        txtSAPUserName.setFocusAccelerator('U');        
        
        lblPassword.setBounds( 12, 93, 105, 20 );
        lblPassword.setText("Password");
        lblPassword.setDisplayedMnemonic('P');

        txtSAPPassword.setBounds( 120, 93, 200, 23 );
        txtSAPPassword.setFocusAccelerator('P');        
    }

    /**
     * Positions the certificate widgets. The chooser occupies the area from y 100 down and lists
     * only .pfx files, because the all-files filter is switched off.
     */
    private void initCertAuthenticationElements() {
        lblPrvtKeyPassword.setBounds( 18, 68, 130, 20 );
        lblPrvtKeyPassword.setText("Private key password:");
        lblPrvtKeyPassword.setDisplayedMnemonic('K');

        txtPrvtKeyPassword.setBounds( 152, 68, 200, 23 );
        txtPrvtKeyPassword.setFocusAccelerator('K');        

        // Configure the certificate file chooser
        jCertFileChooser.setFileFilter(new FileNameExtensionFilter("Personal Information Exchange (*.pfx)", "pfx"));
        jCertFileChooser.setAcceptAllFileFilterUsed(false);
        jCertFileChooser.setBounds(0, 100, 450, 275);
        
        // Strips the chooser's own buttons because it is embedded in the tab. Its selection is
        // picked up from SELECTED_FILE_CHANGED_PROPERTY rather than from an approve action.
        removeButtons(jCertFileChooser);
    }
    
    /**
     * Walks the chooser's direct children and hands each JPanel to the recursive overload; a
     * button that sits directly in the chooser is not touched.
     */
    public static void removeButtons(JFileChooser fileChooser) {
        Component[] components = fileChooser.getComponents();
        for (Component component : components) {
            if (component instanceof JPanel) {
                removeButtons((JPanel)component);
            }
        }
    }
    
    /**
     * Depth-first: nested panels are searched first, and every JButton found directly in a panel
     * is removed from it. Removing inside the loop works because getComponents returns a copy of
     * the child array.
     */
    private static void removeButtons(JPanel jPanel) {
        Component[] components = jPanel.getComponents();
        for (Component component : components) {
            if (component instanceof JPanel) {
                removeButtons((JPanel)component);
            } else if(component instanceof JButton) {
                JButton button = (JButton)component;                
                jPanel.remove(button);
            }
        }
    }
    
    /**
     * One listener instance serves all eight text fields. Any insert, removal or attribute change
     * marks the dialog as changed and revalidates the OK button.
     */
    private void addDocumentListener () {
        // Adds a Document Listener to the controls
        DocumentListener oDocListener = new DocumentListener() {
            public void changedUpdate(DocumentEvent ev) {
                mbChanged = true;
                checkEnabledState();
            }
            public void removeUpdate(DocumentEvent ev) {
                mbChanged = true;
                checkEnabledState();
            }
            public void insertUpdate(DocumentEvent ev) {
                mbChanged = true;
                checkEnabledState();
            }
        };

        // Only these eight fields are tracked; the checkbox and radio buttons report through their
        // own action listeners.
        this.txtSAPURL.getDocument().addDocumentListener( oDocListener );
        this.txtSAPUserName.getDocument().addDocumentListener( oDocListener );
        this.txtSAPPassword.getDocument().addDocumentListener( oDocListener );
        this.txtPrvtKeyPassword.getDocument().addDocumentListener( oDocListener );

        this.txtProxyPassword.getDocument().addDocumentListener( oDocListener );
        this.txtProxyPort.getDocument().addDocumentListener( oDocListener );
        this.txtProxyURL.getDocument().addDocumentListener( oDocListener );
        this.txtProxyUserName.getDocument().addDocumentListener( oDocListener );
    }

    /**
     * Besides select-all on focus, this also wires the directory chooser and the certificate
     * chooser, both of which report changes through mbChanged.
     */
    private void addFocusListeners() {
        FocusListener oFocusListener = new FocusListener () {
            public void focusGained(FocusEvent ev) {
                int iLength = 0;
                // The exact runtime class is compared, so a subclass of either field type would
                // not get select-all. JPasswordField is itself a JTextField subclass, hence its
                // own check.
                String sClass = ev.getComponent().getClass().toString();

              if ( sClass.equals("class javax.swing.JTextField") ) {
                JTextField oField = (JTextField) ev.getComponent();
                iLength = oField.getDocument().getLength();
                oField.select(0, iLength);
              }
              if ( sClass.equals("class javax.swing.JPasswordField") ) {
                JPasswordField oField = (JPasswordField) ev.getComponent();
                iLength = oField.getDocument().getLength();
                oField.select(0, iLength);
              }
            }
            public void focusLost(FocusEvent ev) {
            }            
        };

      this.txtSAPURL.addFocusListener( oFocusListener );
      this.txtSAPUserName.addFocusListener( oFocusListener );
      this.txtSAPPassword.addFocusListener( oFocusListener );
      this.txtPrvtKeyPassword.addFocusListener( oFocusListener );
      
      this.txtProxyURL.addFocusListener( oFocusListener );
      this.txtProxyPassword.addFocusListener( oFocusListener );
      this.txtProxyUserName.addFocusListener( oFocusListener );
      this.txtProxyPort.addFocusListener( oFocusListener );
      
      // A directory change updates the shown path and the changed flag but does not revalidate OK,
      // because the download store is not a required input.
      DirChooserEventListener oDirEvent = new DirChooserEventListener() {
        @Override
        public void DirectorySelected(DirChooserEvent ev) {
            jtaDirectory.setText( ev.getDirectory() );
            mbChanged = true;
        }
      };
      this.jDirChooser.addDirChooserEventListener(oDirEvent);
      
      PropertyChangeListener propertyChangeListener = 
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent evt) {
            // Only selected-file changes count. The chooser fires other property events, such as
            // when its current directory changes, and these must not mark the dialog as changed.
            if (evt.getPropertyName().equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
              mbChanged = true;
              checkEnabledState();
            }
          }
      };
      this.jCertFileChooser.addPropertyChangeListener(propertyChangeListener);
      
    }

    void presetData () {
        // Preset the fields of the dialog
        StringWrapper oWrapper = new StringWrapper("");
      
        this.txtSAPURL.setText( this.moAppSettings.getValue("SAP_URL", "https://tech.support.sap.com") );
        
        // *************************************************************************
        
        this.txtProxyURL.setText( this.moAppSettings.getValue("PROXY_HOST", "") );
        // The stored port comes back as an int and is turned into text for the field.
        this.txtProxyPort.setText( Integer.toString( this.moAppSettings.getValue("PROXY_PORT", 80) ) );
        this.txtProxyPassword.setText( (this.moAppSettings.getValue("PROXY_PASSWORD", oWrapper)).getValue() );
        this.txtProxyUserName.setText( this.moAppSettings.getValue("PROXY_USERNAME", "") );
        this.chkProxyUse.setSelected( this.moAppSettings.getValue("USE_PROXY", false) );
        // Must follow setSelected so the proxy fields get bounds and an enabled state matching the
        // loaded checkbox.
        this.checkProxyEnabledState ();

        // *************************************************************************
        
        boolean bOptUseCertificateAuth = this.moAppSettings.getValue("USE_CERTIFICATE_AUTH", false);
        // One boolean selects exactly one radio button, before the panel contents are swapped
        // below.
        this.jrbUseBasic.setSelected( ! bOptUseCertificateAuth );
        this.jrbUseCert.setSelected( bOptUseCertificateAuth);

        // *************************************************************************
        
        this.txtSAPUserName.setText( this.moAppSettings.getValue("SAP_USERNAME", "") );
        this.txtSAPPassword.setText( (this.moAppSettings.getValue("SAP_PASSWORD", oWrapper)).getValue() );
        this.txtPrvtKeyPassword.setText( (this.moAppSettings.getValue("SAP_PRVT_KEY_PASSWORD", oWrapper)).getValue() );

        // With no stored path this selects new File(""), whose empty path keeps checkEnabledState
        // from accepting certificate mode.
        this.jCertFileChooser.setSelectedFile( new File( this.moAppSettings.getValue("SAP_CERTIFICATE_PATH", "") ) );
        this.checkAuthenticationRadioButtonState();
        
        // *************************************************************************
        
        this.jDirChooser.setPath( this.moAppSettings.getValue("DOWNLOAD_STORE", "") );
        // The text area is filled from the chooser's path after setPath, not from the raw setting.
        this.jtaDirectory.setText( this.jDirChooser.getPath() );
        
        // **********************************************************************

        boolean bOptSubDir = this.moAppSettings.getValue("CREATE_SUBDIRECTORY", false);
        this.jchkSaveDescription.setSelected( this.moAppSettings.getValue("SAVE_DESCRIPTION", true) );
        this.jchkTrace.setSelected( this.moAppSettings.getValue("APP_TRACE", false) );
        // Both store options are set from one boolean, so exactly one is selected.
        this.jOptSaveInStore.setSelected( ! bOptSubDir );
        this.jOptSaveInSubdir.setSelected( bOptSubDir );
    }

    /**
     * Writes every control back under the same keys presetData reads, then persists everything
     * once with saveSettings, which must come after all the setValue calls.
     */
    void SaveData() {
        // Stores the values entered by the user in the ApplicationSettings and saves them
        this.moAppSettings.setValue("SAP_URL", this.txtSAPURL.getText().trim() );

        // Passwords are wrapped in StringWrapper, matching how presetData reads them back.
        this.moAppSettings.setValue("PROXY_PASSWORD", new StringWrapper( (new String(this.txtProxyPassword.getPassword()).trim()) ));
        this.moAppSettings.setValue("PROXY_HOST",  txtProxyURL.getText().trim());
        this.moAppSettings.setValue("PROXY_USERNAME", txtProxyUserName.getText().trim() );
        this.moAppSettings.setValue("USE_PROXY", this.chkProxyUse.isSelected() );
        // A port that is not a number can only be left with the proxy off; the stored port then
        // stays.
        if ( this.txtProxyPort.getText().trim().matches("\\d{1,5}") )
            this.moAppSettings.setValue("PROXY_PORT", Integer.parseInt( this.txtProxyPort.getText().trim() ) );
        
        // Only the certificate choice is stored; false means Basic.
        this.moAppSettings.setValue("USE_CERTIFICATE_AUTH", this.jrbUseCert.isSelected() );

        this.moAppSettings.setValue("SAP_USERNAME", this.txtSAPUserName.getText().trim() );
        this.moAppSettings.setValue("SAP_PASSWORD", new StringWrapper( (new String(this.txtSAPPassword.getPassword())).trim() ) );        
        this.moAppSettings.setValue("SAP_PRVT_KEY_PASSWORD", new StringWrapper( (new String(this.txtPrvtKeyPassword.getPassword())) ) );        
        // Without a chosen certificate (possible in basic mode) the path is stored empty.
        File oCertFile = this.jCertFileChooser.getSelectedFile();
        this.moAppSettings.setValue("SAP_CERTIFICATE_PATH", oCertFile == null ? "" : oCertFile.getAbsolutePath() );
        
        this.moAppSettings.setValue("DOWNLOAD_STORE", this.jDirChooser.getPath() );
        
        this.moAppSettings.setValue("SAVE_DESCRIPTION", this.jchkSaveDescription.isSelected() );
        this.moAppSettings.setValue("APP_TRACE", this.jchkTrace.isSelected() );
        // Applies the trace choice to the running tracer at once, as well as storing it.
        this.moTracer.setActive( this.jchkTrace.isSelected() );
        
        this.moAppSettings.setValue("CREATE_SUBDIRECTORY", this.jOptSaveInSubdir.isSelected() );
        
        this.moAppSettings.saveSettings();
    }

    //-------------------------------------------------
    // User Interface Events
    //-------------------------------------------------
    
    void chkAuthentication_actionPerformed(ActionEvent e) {
      // Marks the dialog as changed and swaps the Authentication tab's widgets. It then rechecks
      // OK, because the required inputs differ per mode.
      this.mbChanged = true;
      this.checkAuthenticationRadioButtonState();
      this.checkEnabledState();
    }
    
    void chkProxyUse_actionPerformed(ActionEvent e) {
        // Enables or disables the controls of the proxy settings
        this.mbChanged = true;
        // Colours and bounds come first, then validation, since turning the proxy on adds host and
        // port to the required inputs.
        this.checkProxyEnabledState();
        this.checkEnabledState();
    }

    void jbCancel_actionPerformed(ActionEvent e) {
        // Closes the Dialog, if the cancel button is pressed.
        this.closeWindow();
    }

    /**
     * SaveData runs before the flag is set and the window is disposed. A caller that sees
     * getOKPressed true therefore finds the settings already saved.
     */
    void jbOK_actionPerformed(ActionEvent e) {
        // Stores the values in ApplicationSettings and closes the dialog
        this.SaveData();
        this.mbOKPressed = true;
        this.closeWindow();
    }
}
