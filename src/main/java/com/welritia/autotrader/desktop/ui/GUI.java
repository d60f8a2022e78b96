/*
 * Builds and runs the desktop client's Swing window with three tabs: Dashboard starts and stops
 * the input file monitor and portfolio sync, Settings shows values read from PropertiesCache and
 * writes user changes back, and Logs shows a table whose model is handed to LogsTable so other
 * code can add rows. Spring constructs the class, and then init must be called once with a frame.
 * It builds the shared edit actions, then the window, then the tabs, and only then shows the
 * frame. Clicks from most buttons reach actionPerformed, which tells them apart by source and uses
 * button text as the state of each two-way toggle.
 */
package com.welritia.autotrader.desktop.ui;

import ch.qos.logback.classic.Level;

import com.welritia.autotrader.api.IAutoTrader;
import com.welritia.autotrader.desktop.amibroker.AmiLibraryInstaller;
import com.welritia.autotrader.desktop.metatrader.MTLibraryInstaller;
import com.welritia.autotrader.desktop.monitor.InputFileMonitor;
import com.welritia.autotrader.desktop.props.PropertiesCache;
import com.welritia.autotrader.desktop.tools.Versioning;
import com.welritia.autotrader.desktop.trading.PortfolioSync;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.TextAction;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * The generated log field writes to the logging backend, while the injected logs field adds rows
 * to the Logs tab; some messages go to both.
 */
@Slf4j
@Component
public class GUI implements ActionListener {

    /**
     * Label text of the radio buttons; createRadioButton also uses it as each button's action
     * command.
     */
    public static final String ON = "ON";
    public static final String OFF = "OFF";

    /**
     * The action button's text doubles as its state: actionPerformed calls start while the text is
     * Start and stop otherwise.
     */
    public static final String START = "Start";
    public static final String STOP = "Stop";

    public static final String MONITORING = "Monitoring";
    public static final String STOPPED = "Stopped";

    /**
     * Same pattern for the API key button: Change makes the field editable, and Save writes it
     * back and locks it.
     */
    public static final String CHANGE = "Change";
    public static final String SAVE = "Save";

    public static final String INSTALL = "Install";

    private static final String SYNC_INTERVAL_MSG = "Please enter number between than 15 and 300";

    /**
     * Point sizes passed to applyFont; text fields in Settings use SETTINGS_FONT_SIZE / 1.5, about
     * 14.7.
     */
    private static final float DASHBOARD_FONT_SIZE = 50;
    private static final float SETTINGS_FONT_SIZE = 22;
    private static final float LOGS_FONT_SIZE = 16;

    /**
     * One instance is shared by every Settings row and by the install rows: centered, 25 px
     * between components and 30 px above and below them.
     */
    private static final FlowLayout ROW_LAYOUT = new FlowLayout(FlowLayout.CENTER, 25, 30);

    /**
     * Target of the hyperlink in the dashboard's update notice, shown only when a newer version
     * exists.
     */
    private static final String DOWNLOAD_LINK = "https://autotrader-docs.example/documentation/client-setup/desktop-client/";

    /**
     * All Swing fields stay null until init builds the tabs, which is why actionPerformed checks
     * each one for null before comparing it with the event source.
     */
    private JButton actionButton;
    private JButton changeIpcButton;
    private JButton changeApiKeyButton;

    private JLabel statusLabel;

    private JTextField ipcPath;
    private JTextField apiKey;

    private JFrame mainFrame;

    private JTabbedPane tab;

    private JRadioButton syncOn;
    private JRadioButton syncOff;

    private JRadioButton beepOn;
    private JRadioButton beepOff;

    private JRadioButton opeOn;
    private JRadioButton opeOff;

    /**
     * Both are filled by addAction in init before any tab is built, so the popup already holds
     * Cut, Copy and Paste when addApiKey attaches it to the key field.
     */
    private final JPopupMenu textFieldPopup = new JPopupMenu();
    private final JMenu editMenu = new JMenu("Edit");

    /**
     * Starts with zero rows; makeLogs passes this same model to LogsTable, whose rows must follow
     * these five columns in this order.
     */
    private final DefaultTableModel logsModel = new DefaultTableModel(new String[]{"Time", "Command Id", "Category", "Worker", "Message"}, 0);

    private final PropertiesCache props;
    private final InputFileMonitor monitor;
    private final LogsTable logs;
    private final IAutoTrader autotrader;
    private final PortfolioSync portfolioSync;
    private final AmiLibraryInstaller amiLibInstaller;
    private final MTLibraryInstaller mtLibInstaller;
    private final Versioning version;

    /**
     * Spring supplies every collaborator here; nothing Swing-related is created until init.
     */
    public GUI(final IAutoTrader autotrader, final PropertiesCache props, final InputFileMonitor monitor,
               final LogsTable logs, final PortfolioSync portfolioSync, final AmiLibraryInstaller amiLibInstaller,
               final MTLibraryInstaller mtLibInstaller, final Versioning version) {
        this.autotrader = autotrader;
        this.props = props;
        this.monitor = monitor;
        this.logs = logs;
        this.portfolioSync = portfolioSync;
        this.amiLibInstaller = amiLibInstaller;
        this.mtLibInstaller = mtLibInstaller;
        this.version = version;
    }

    /**
     * The order matters: mainFrame must be set before drawWindow and drawTabs, which read it, and
     * setVisible comes last so the frame is shown only once all tabs exist.
     */
    public void init(final JFrame frame) {
        log.debug("Using desktop client version [{}]", version.getCurrentVersion());
        addAction(textFieldPopup, editMenu, new DefaultEditorKit.CutAction(), KeyEvent.VK_X, "Cut");
        addAction(textFieldPopup, editMenu, new DefaultEditorKit.CopyAction(), KeyEvent.VK_C, "Copy");
        addAction(textFieldPopup, editMenu, new DefaultEditorKit.PasteAction(), KeyEvent.VK_V, "Paste");
        mainFrame = frame;
        frame.setJMenuBar(new JMenuBar());
        frame.getJMenuBar().add(editMenu);
        drawWindow();
        drawTabs();
        // Centers the frame again now that the menu bar and tabs have been added.
        frame.setLocationRelativeTo(null);
        // Only logs the close click; the EXIT_ON_CLOSE set in drawWindow is what ends the
        // application afterwards.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                log.debug("User clicked close button on the application.");
            }
        });
        frame.setVisible(true);
    }

    private void drawWindow() {
        mainFrame.setTitle("AutoTrader Desktop Client [" + version.getCurrentVersion() + "]");
        mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        restore();
        mainFrame.setLocationRelativeTo(null);
    }

    /**
     * Tabs must be added in this order because each draw method sets its mnemonic by a fixed
     * index: Alt+1 Dashboard, Alt+2 Settings, Alt+3 Logs.
     */
    private void drawTabs() {
        tab = new JTabbedPane();
        drawDashboard(tab);
        drawSettings(tab);
        drawLogs(tab);
        // Registered after all three tabs exist, so selecting the first tab while building does
        // not reach onTabChange.
        tab.addChangeListener(this::onTabChange);
        mainFrame.add(tab);
        tab.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
    }

    private void drawDashboard(final JTabbedPane tab) {
        JComponent panel = makeDashboard();
        tab.addTab("Dashboard", null, panel, "System status");
        tab.setMnemonicAt(0, KeyEvent.VK_1);
    }

    private void drawSettings(final JTabbedPane tab) {
        JComponent panel = makeSettings();
        tab.addTab("Settings", null, panel, "Settings");
        tab.setMnemonicAt(1, KeyEvent.VK_2);
    }

    private void drawLogs(final JTabbedPane tab) {
        JComponent panel = makeLogs();
        tab.addTab("Logs", null, panel, "System logs");
        tab.setMnemonicAt(2, KeyEvent.VK_3);
    }

    private JComponent makeLogs() {
        // One row with any number of columns, so the single scroll pane fills the whole tab.
        JPanel panel = new JPanel(new GridLayout(1, 0));
        JTable table = new JTable(logsModel);
        // From here on, LogsTable.log adds its rows to this table; before this call it drops them
        // because its model is still null.
        logs.setModel(logsModel);
        applyFont(table.getTableHeader(), LOGS_FONT_SIZE);
        applyFont(table, LOGS_FONT_SIZE);
        table.setFillsViewportHeight(true);
        // Adds 5 px to the default row height to fit the larger 16-point bold font.
        table.setRowHeight(table.getRowHeight() + 5);
        final TableColumnModel tm = table.getColumnModel();
        // Equal min and max fix the widths of the first four columns (225, 220, 90, 95 px);
        // Message, column 4, takes whatever width is left.
        tm.getColumn(0).setMaxWidth(225);
        tm.getColumn(0).setMinWidth(225);
        tm.getColumn(1).setMaxWidth(220);
        tm.getColumn(1).setMinWidth(220);
        tm.getColumn(2).setMaxWidth(90);
        tm.getColumn(2).setMinWidth(90);
        tm.getColumn(3).setMaxWidth(95);
        tm.getColumn(3).setMinWidth(95);
        JScrollPane scrollPane = new JScrollPane(table);
        panel.add(scrollPane);
        return panel;
    }

    private JComponent makeSettings() {
        JPanel panel = new JPanel();
        // A single column with any number of rows, all of equal height; the add calls below set
        // the top-to-bottom order.
        panel.setLayout(new GridLayout(0, 1));
        addApiKey(panel);
        addCommunicationFilesPath(panel);
        addAflLibraryInstallation(panel);
        addMetaTraderLibraryInstallation(panel);
        addSyncRadioButton(panel);
        addSyncInterval(panel);
        addBeepRadioButton(panel);
        addParallelExecRadioButton(panel);
        return panel;
    }

    private void addMetaTraderLibraryInstallation(final JPanel panel) {
        JLabel mtLabel = new JLabel("MetaTrader Library");
        applyFont(mtLabel, SETTINGS_FONT_SIZE);
        JButton installButton = new JButton(INSTALL);
        applyFont(installButton, SETTINGS_FONT_SIZE);
        // install takes no arguments and returns the text shown to the user; it runs on the event
        // dispatch thread, so the window waits until it returns.
        installButton.addActionListener(e -> {
            final String message = mtLibInstaller.install();
            JOptionPane.showMessageDialog(mainFrame, message);
        });
        final JPanel mtPanel = new JPanel(ROW_LAYOUT);
        mtPanel.add(mtLabel);
        mtPanel.add(installButton);
        panel.add(mtPanel);
    }

    private void addAflLibraryInstallation(final JPanel panel) {
        JLabel amiLabel = new JLabel("Amibroker Library");
        applyFont(amiLabel, SETTINGS_FONT_SIZE);
        JButton installButton = new JButton(INSTALL);
        applyFont(installButton, SETTINGS_FONT_SIZE);
        installButton.addActionListener(e -> {
            // The chooser opens in the user's home directory and allows only folders; on Cancel or
            // close nothing is installed and no message is shown.
            final JFileChooser jfc = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
            jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            jfc.setDialogTitle("Select AmiBroker installation folder");
            jfc.setApproveButtonText("Install Here");
            jfc.setApproveButtonToolTipText("Select AmiBroker installation folder.");
            final int returnValue = jfc.showOpenDialog(null);
            if (returnValue == JFileChooser.APPROVE_OPTION) {
                final File selectedFile = jfc.getSelectedFile();
                // The chosen folder's absolute path is passed to the installer, and its returned
                // text becomes the dialog message.
                final String message = amiLibInstaller.install(selectedFile.getAbsolutePath());
                JOptionPane.showMessageDialog(mainFrame, message);
            }
        });
        final JPanel amiPanel = new JPanel(ROW_LAYOUT);
        amiPanel.add(amiLabel);
        amiPanel.add(installButton);
        panel.add(amiPanel);
    }

    private void addApiKey(final JPanel panel) {
        final JLabel apiLabel = new JLabel("Secret API Key");
        applyFont(apiLabel, SETTINGS_FONT_SIZE);
        // Starts read-only with a yellow background; the Change button in actionPerformed unlocks
        // it, and Save locks it again.
        apiKey = new JTextField(getApiKey());
        applyFont(apiKey, SETTINGS_FONT_SIZE / 1.5f);
        apiKey.setOpaque(true);
        apiKey.setBackground(Color.YELLOW);
        apiKey.setEditable(false);
        apiKey.setColumns(28);
        // Gives this field the right-click Cut, Copy and Paste menu; the folder field below does
        // not get one, since it changes only through the directory chooser.
        apiKey.setComponentPopupMenu(textFieldPopup);
        changeApiKeyButton = new JButton(CHANGE);
        applyFont(changeApiKeyButton, SETTINGS_FONT_SIZE);
        changeApiKeyButton.addActionListener(this);
        final JPanel apiPanel = new JPanel(ROW_LAYOUT);
        apiPanel.add(apiLabel);
        apiPanel.add(apiKey);
        apiPanel.add(changeApiKeyButton);
        panel.add(apiPanel);
    }

    /**
     * The same action object backs both the Edit menu item and the popup item, each with a
     * Ctrl+key accelerator such as Ctrl+X; a TextAction acts on whichever text component has
     * focus.
     */
    private void addAction(final JPopupMenu popup, final JMenu menu, final TextAction action,
                            final int key, final String text) {
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(key, InputEvent.CTRL_DOWN_MASK));
        action.putValue(Action.NAME, text);
        menu.add(new JMenuItem(action));
        popup.add(new JMenuItem(action));
    }

    private void addCommunicationFilesPath(final JPanel panel) {
        JLabel ipcLabel = new JLabel("Communication Folder");
        applyFont(ipcLabel, SETTINGS_FONT_SIZE);
        // Shows the stored path read-only; showIpcDirectoryChooser is the only way to change it.
        ipcPath = new JTextField(getIpcPath());
        applyFont(ipcPath, SETTINGS_FONT_SIZE / 1.5f);
        ipcPath.setOpaque(true);
        ipcPath.setBackground(Color.YELLOW);
        ipcPath.setEditable(false);
        ipcPath.setColumns(28);
        changeIpcButton = new JButton(CHANGE);
        applyFont(changeIpcButton, SETTINGS_FONT_SIZE);
        changeIpcButton.addActionListener(this);
        final JPanel ipcPanel = new JPanel(ROW_LAYOUT);
        ipcPanel.add(ipcLabel);
        ipcPanel.add(ipcPath);
        ipcPanel.add(changeIpcButton);
        panel.add(ipcPanel);
    }

    private void addBeepRadioButton(final JPanel panel) {
        JLabel beepLabel = new JLabel("Beep");
        applyFont(beepLabel, SETTINGS_FONT_SIZE);
        beepOn = createRadioButton(ON);
        beepOff = createRadioButton(OFF);
        // The initial selection comes from the stored setting. setSelected raises no ActionEvent,
        // so this does not save the value again; only a user click reaches actionPerformed.
        beepOn.setSelected(props.isBeep());
        beepOff.setSelected(!props.isBeep());
        // The group keeps exactly one of ON and OFF selected once either is set.
        final ButtonGroup bg = new ButtonGroup();
        bg.add(beepOn);
        bg.add(beepOff);
        final JPanel beepPanel = new JPanel(ROW_LAYOUT);
        beepPanel.add(beepLabel);
        beepPanel.add(beepOn);
        beepPanel.add(beepOff);
        panel.add(beepPanel);
    }

    private void addParallelExecRadioButton(final JPanel panel) {
        JLabel opeLabel = new JLabel("Parallel Order Execution");
        applyFont(opeLabel, SETTINGS_FONT_SIZE);
        opeOn = createRadioButton(ON);
        opeOff = createRadioButton(OFF);
        opeOn.setSelected(props.isOrdersParallelExec());
        opeOff.setSelected(!props.isOrdersParallelExec());
        final ButtonGroup bg = new ButtonGroup();
        bg.add(opeOn);
        bg.add(opeOff);
        final JPanel opePanel = new JPanel(ROW_LAYOUT);
        opePanel.add(opeLabel);
        opePanel.add(opeOn);
        opePanel.add(opeOff);
        panel.add(opePanel);
    }

    private void addSyncRadioButton(final JPanel panel) {
        JLabel syncLabel = new JLabel("Portfolio Read");
        applyFont(syncLabel, SETTINGS_FONT_SIZE);
        syncOn = createRadioButton(ON);
        syncOff = createRadioButton(OFF);
        syncOn.setSelected(props.isSync());
        syncOff.setSelected(!props.isSync());
        final ButtonGroup bg = new ButtonGroup();
        bg.add(syncOn);
        bg.add(syncOff);
        final JPanel syncPanel = new JPanel(ROW_LAYOUT);
        syncPanel.add(syncLabel);
        syncPanel.add(syncOn);
        syncPanel.add(syncOff);
        panel.add(syncPanel);
    }

    private void addSyncInterval(final JPanel panel) {
        final JLabel intervalLabel = new JLabel("Portfolio Read Interval (seconds)");
        applyFont(intervalLabel, SETTINGS_FONT_SIZE);
        // Three columns wide, enough for the largest allowed value of 300.
        JTextField intervalField = new JTextField(Long.toString(getSyncInterval()), 3);
        applyFont(intervalField, SETTINGS_FONT_SIZE);
        // Declared with var so the anonymous type is kept and the focus listener below can call
        // warn(true); typed as DocumentListener, warn would not be reachable.
        final var intervalListener = new DocumentListener() {
            @Override
            public void changedUpdate(final DocumentEvent e) {
                warn(false);
            }
            @Override
            public void removeUpdate(final DocumentEvent e) {
                warn(false);
            }
            @Override
            public void insertUpdate(final DocumentEvent e) {
                warn(false);
            }
            // Called after every document change, so each keystroke or deletion is checked, and
            // with showError when the field loses focus. Only whole numbers from 15 to 300 are
            // saved. For example, typing 120 passes through 1 and 12, which raise no dialog,
            // before 120 is saved. Clearing the field gives an empty string, which fails parsing.
            // Rejected text leaves the stored value untouched, and the error dialog waits until
            // the user leaves the field.
            public void warn(final boolean showError) {
                try {
                    final String intervalText = intervalField.getText();
                    final long value = Long.parseLong(intervalText);
                    if (value < 15 || value > 300) {
                        if (showError) {
                            JOptionPane.showMessageDialog(null, SYNC_INTERVAL_MSG,
                                    "Invalid value", JOptionPane.ERROR_MESSAGE);
                        }
                        return;
                    }
                    // The text is saved as typed, not the parsed number: for example "+60" parses
                    // to 60, passes the range check, and "+60" is what reaches saveSyncInterval.
                    saveSyncInterval(intervalText);
                } catch (final NumberFormatException e) {
                    if (showError) {
                        JOptionPane.showMessageDialog(null, SYNC_INTERVAL_MSG,
                                "Invalid value", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };
        // Attached after the field already holds its initial text, so loading the stored value
        // does not cause a save.
        intervalField.getDocument().addDocumentListener(intervalListener);
        intervalField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(final FocusEvent e) {
                // A switch to another window is not leaving the field.
                if (!e.isTemporary()) {
                    intervalListener.warn(true);
                }
            }
        });
        final JPanel intervalPanel = new JPanel(ROW_LAYOUT);
        intervalPanel.add(intervalLabel);
        intervalPanel.add(intervalField);
        panel.add(intervalPanel);
    }

    private JComponent makeDashboard() {
        JPanel panel = new JPanel();
        BoxLayout boxlayout = new BoxLayout(panel, BoxLayout.X_AXIS);
        panel.setLayout(boxlayout);
        // Glue on both sides centers the button and status label horizontally.
        panel.add(Box.createHorizontalGlue());
        actionButton = new JButton(START);
        actionButton.addActionListener(this);
        applyFont(actionButton, DASHBOARD_FONT_SIZE);
        // Preferred and maximum sizes are equal, so BoxLayout keeps the button at 240 by 70 px
        // instead of stretching it.
        Dimension buttonDimension = new Dimension(240, 70);
        actionButton.setPreferredSize(buttonDimension);
        actionButton.setMaximumSize(buttonDimension);
        panel.add(actionButton);
        panel.add(Box.createVerticalStrut(10));
        statusLabel = new JLabel(STOPPED);
        applyFont(statusLabel, DASHBOARD_FONT_SIZE);
        panel.add(statusLabel);
        panel.add(Box.createHorizontalGlue());
        JPanel mainPanel = new JPanel();
        BorderLayout borderLayout = new BorderLayout();
        mainPanel.setLayout(borderLayout);
        mainPanel.add(panel, BorderLayout.CENTER);
        // When the running version is not the latest, a read-only HTML pane with a download link
        // is added under the dashboard.
        if (!version.isLatestVersion()) {
            JTextPane textPane = new JTextPane();
            textPane.setEditable(false);
            textPane.setContentType("text/html");
            textPane.addHyperlinkListener(e -> {
                // Acts only on a click (ACTIVATED), not on hover, and only where the platform can
                // open a browser. Any exception from opening the link is dropped, so a failed
                // click does nothing.
                if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED || !Desktop.isDesktopSupported())
                    return;
                try {
                    Desktop.getDesktop().browse(e.getURL().toURI());
                } catch (final Exception ignore) {
                }
            });
            // The first placeholder is the latest version and the second is the link target.
            String message = String.format("Newer version [%s] is available. Please <a href='%s'>download</a>.",
                    version.getLatestVersion(), DOWNLOAD_LINK);
            textPane.setText(message);
            mainPanel.add(textPane, BorderLayout.SOUTH);
        }
        return mainPanel;
    }

    private Long getSyncInterval() {
        return props.getSyncInterval();
    }

    private void saveSyncInterval(final String interval) {
        props.saveSyncInterval(interval);
    }

    private String getIpcPath() {
        return props.getIpcPath();
    }

    private void saveIpcPath(final File file) {
        final String path = file.getAbsolutePath();
        // The field and the restart notice change only when the store reports success; on false
        // nothing is shown and the old path stays in the field.
        final boolean result = props.saveIpcPath(path);
        if (result) {
            ipcPath.setText(path);
            JOptionPane.showMessageDialog(null, "Please restart the system for the changes to take effect.",
                    "Action Needed", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private String getApiKey() {
        return props.getApiKey();
    }

    private void saveApiKey(final String key) {
        // The running trader gets the new key only if it was stored. actionPerformed locks the
        // field and logs the change in either case.
        final boolean result = props.saveApiKey(key);
        if (result) {
            autotrader.setApiKey(key);
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Every listener registered with this class lands here, and the source is compared by
        // identity. For example, a click on beepOff matches no earlier branch and stores false for
        // beep.
        if (actionButton != null && e.getSource() == actionButton) {
            if (START.equals(actionButton.getText())) {
                start();
            } else {
                stop();
            }
        } else if (changeIpcButton != null && e.getSource() == changeIpcButton) {
            showIpcDirectoryChooser();
        } else if (changeApiKeyButton != null && e.getSource() == changeApiKeyButton) {
            // The button text is the only state: Change unlocks the field and relabels the button
            // Save, and the next click runs the Save branch.
            if (CHANGE.equals(changeApiKeyButton.getText())) {
                apiKey.setBackground(Color.WHITE);
                apiKey.setEditable(true);
                changeApiKeyButton.setText(SAVE);
            } else if (SAVE.equals(changeApiKeyButton.getText())) {
                apiKey.setBackground(Color.YELLOW);
                apiKey.setEditable(false);
                changeApiKeyButton.setText(CHANGE);
                saveApiKey(apiKey.getText());
                logs.log(Level.INFO, "Secret API key changed.");
            }
        } else if (syncOn != null && e.getSource() == syncOn) {
            props.saveSync(true);
        } else if (syncOff != null && e.getSource() == syncOff) {
            props.saveSync(false);
        } else if (beepOn != null && e.getSource() == beepOn) {
            props.saveBeep(true);
        } else if (beepOff != null && e.getSource() == beepOff) {
            props.saveBeep(false);
        } else if (opeOn != null && e.getSource() == opeOn) {
            props.saveOrdersParallelExec(true);
        } else if (opeOff != null && e.getSource() == opeOff) {
            props.saveOrdersParallelExec(false);
        }
    }

    /**
     * Starts in the working directory and lists only folders, because the accept-all filter is
     * turned off. The log row is written on approval even if saveIpcPath stores nothing.
     */
    private void showIpcDirectoryChooser() {
        final JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(new File("."));
        chooser.setDialogTitle("The path for communication files");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        if (chooser.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
            saveIpcPath(chooser.getSelectedFile());
            logs.log(Level.INFO, "Inter process communication directory changed.");
        }
    }

    private void applyFont(final JComponent c, final float size) {
        // deriveFont(float) changes only the size and deriveFont(int) only the style, so the size
        // must stay a float; an int argument would be read as a style.
        c.setFont(c.getFont().deriveFont(size).deriveFont(Font.BOLD));
    }

    private JRadioButton createRadioButton(final String title) {
        JRadioButton button = new JRadioButton(title);
        // The action command matches the title, but actionPerformed tells the buttons apart by
        // object identity, not by this command.
        button.setActionCommand(title);
        button.addActionListener(this);
        applyFont(button, SETTINGS_FONT_SIZE);
        return button;
    }

    private void maximize() {
        // ORs MAXIMIZED_BOTH into the current state, so other state bits stay as they were.
        mainFrame.setExtendedState(mainFrame.getExtendedState() | JFrame.MAXIMIZED_BOTH);
    }

    private void restore() {
        // Sets a fixed 800 by 600 window; it runs only from drawWindow.
        mainFrame.setSize(800, 600);
    }

    private void onTabChange(final ChangeEvent e) {
        // Index 0 (Dashboard) and -1 (no selection) leave the size alone; choosing Settings or
        // Logs maximizes the window, and going back to Dashboard does not shrink it again.
        if (tab.getSelectedIndex() <= 0) return;
        maximize();
    }

    private final void start() {
        // Below the minimum version, nothing is started: the message is logged to both sinks,
        // shown as a warning, and the button stays at Start.
        if (version.isLowerThanMin()) {
            final String message = String.format("Please upgrade to the latest version [%s]. Current version is [%s].",
                    version.getLatestVersion(), version.getCurrentVersion());
            log.error(message);
            logs.log(Level.ERROR, message);
            JOptionPane.showMessageDialog(mainFrame, message,
                    "Older version", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The monitor starts before portfolio sync; the button and label change only after both
        // calls return, so the next click on the button calls stop.
        monitor.start();
        portfolioSync.start();
        actionButton.setText(STOP);
        statusLabel.setText(MONITORING);
    }

    private final void stop() {
        // Runs with no version check and stops both services in the same order they were started,
        // then resets the button and label to the stopped state.
        monitor.stop();
        portfolioSync.stop();
        actionButton.setText(START);
        statusLabel.setText(STOPPED);
    }
}
