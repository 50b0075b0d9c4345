/*
 * Builds and runs the main window of a Swing tool that loads a table of stimuli, takes ordering
 * constraints from the user, generates pseudo-random orders of the rows and saves them as text or
 * Excel files. Buttons and menu items all report to MyActionListener, which calls the cmd* methods
 * on the event thread. Most of those methods disable the controls, show a wait cursor and start a
 * LoadThread, GenerateThread or WriteThread for the slow work. Methods written to run off the
 * event thread, such as openStimulusFile, generate and saveOrders, reach Swing only through
 * onEventThread, feedback and the other helpers that hand work to the event thread. State shared
 * across these paths is theStimuli, theRandomOrderLists, the filler settings and the
 * lastStimulusFolder preference, which serves as both input and output folder. The constructor
 * must run before initComponents, which builds the menus and the window content.
 */
package prlg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.security.CodeSource;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * The only window of the tool: it owns every widget, the loaded stimuli, the generated orders and
 * the current background thread of each kind. It is not thread-confined, so each method either
 * expects the event thread or forwards itself there.
 */
public final class MyApp extends JFrame {

    static final long serialVersionUID = 1;

    /**
     * Stays null until a stimulus file has loaded. The controls whose handlers dereference it
     * start disabled in createContent and are enabled by enableGUIafterFinishing only once it is
     * set.
     */
    private Stimuli theStimuli = null;
    /**
     * Replaced by firstRun for every newly loaded stimulus file, so loading a file drops all
     * constraints and generated orders of the previous one.
     */
    private RandomOrderLists theRandomOrderLists = null;
    /**
     * Filler rows and block size as last prepared by prepareFillers: an empty list and 0 when Read
     * Fillers is off. saveAsWorkbook uses whatever the most recent prepareFillers call left here.
     */
    private List<List<String>> fillers;
    private int blockSize;
    /**
     * Most recent GenerateThread. generate polls it through doIhaveToStop, generate and
     * reverseLists pass it to RandomOrderLists, and stopGenerate signals it to end.
     */
    private GenerateThread theGenerateThread = null;
    private LoadThread theLoadThread = null;
    private WriteThread theWriteThread = null;

    JPanel content;
    JPanel feedbackPanel;
    JTextArea feedbackTextArea;

    JScrollPane scrollPaneR;
    JScrollPane scrollPane;
    JScrollPane sPane;

    JPanel selectPanel;
    JPanel leftPanel;
    JPanel constraintEditPanel;
    JPanel constraintsViewPanel;

    JPanel constraintsPanel;
    JScrollPane scrollPaneL;

    JButton bSelectStimulusFile;
    /**
     * Its selected label is passed as a plain string to OrderFiles.TextFormat.fromSelection and
     * readExcelStimuli, so renaming an item changes the value those receive.
     */
    JComboBox<String> cbSeparator;
    JCheckBox cHeader;
    JButton bShowStimuli;
    JLabel lStimulusFN;

    JButton bRandomize;
    JButton bSaveAllGenerated;
    JButton bShowAllGeneratedLists;
    JButton bReverseAllLists;
    JButton bResetGeneratedLists;
    /**
     * Parsed with Integer.parseInt by generate, so text that is not a whole number throws
     * NumberFormatException there.
     */
    JTextField fNrOfLists;
    JLabel tfLists;
    JTextField fBlockSize;

    JButton bAddC;
    JButton bRemoveAllC;
    JButton bShowC;
    JButton bAdd_SD_C;
    JButton bRemoveC;

    /**
     * These combo boxes are created by updateConstraintEditPanel and stay null until the first
     * stimulus file loads. That is why disableGUIwhileBusy tests them for null, while
     * enableGUIafterFinishing touches them only when stimuli exist.
     */
    JComboBox<String> cbStimulusColumn = null;
    JComboBox<String> cbNback = null;
    JComboBox<String> cbColumn = null;
    JComboBox<String> cbSame = null;
    JComboBox<String> cb_SD_Nback = null;
    JComboBox<String> cb_SD_Column = null;
    JCheckBox cRf;

    /**
     * Folder of the running JAR, or empty when the classes run from a directory. The constructor
     * sets it and the program only logs it.
     */
    private String gJarPath = "";

    /**
     * Appended by feedback after every message and used by cmdShowStimuli between its sections.
     */
    final String NEWLINE = System.getProperty("line.separator");
    final String PATH_SEPARATOR = System.getProperty("path.separator");
    final int NEWLINE_LENGTH = NEWLINE.length();

    /**
     * Pattern with exactly three decimals, so 1.5 formats as 1.500 and 0.12345 as 0.123.
     */
    static final DecimalFormat DF = new DecimalFormat("0.000");

    public AboutDialog dlgAbout = null;

    /**
     * Modifier mask for every menu accelerator. It must be set before addMenus runs, because each
     * KeyStroke takes the mask value when it is created.
     */
    int keyMask;

    /**
     * The menus are static, so every MyApp instance shares them. Each call of the add*MenuItems
     * methods appends another set of items, so they run once per process, through initComponents.
     */
    static final JMenuBar mainMenuBar = new JMenuBar();
    // FILE
    static final JMenu fileMenu = new JMenu("File");
    protected JMenuItem mOpenStimulusFile;
    protected JMenuItem mOpenRandomList;
    protected JMenuItem mSaveEachGeneratedList;
    protected JMenuItem mSaveGeneratedLists;
    protected JMenuItem mExit;
    // EDIT
    static final JMenu editMenu = new JMenu("Edit");
    protected JMenuItem mUndo;
    protected JMenuItem mRedo;
    protected JMenuItem mCut;
    protected JMenuItem mCopy;
    protected JMenuItem mPaste;
    protected JMenuItem mDelete;
    // GENERATE
    static final JMenu generateMenu = new JMenu("Generate");
    protected JMenuItem mRandomize;
    protected JMenuItem mShowStimuli;
    protected JMenuItem mShowList;
    protected JMenuItem mShowRandomness;
    protected JMenuItem mWriteRandomness;
    protected JMenuItem mExportToExcel;
    protected JMenuItem mOutputFolder;
    protected JMenuItem mClearInfo;
    // HELP
    static final JMenu helpMenu = new JMenu("Help");
    protected JMenuItem mHelp;
    protected JMenuItem mAbout;
    protected JMenuItem mNewVersion;

    /**
     * Gets the FileHandler of PRLG.LOGGER in the constructor, so records from this class go to the
     * same log file.
     */
    static final Logger LOGGER = Logger.getLogger(MyApp.class.getName());

    /**
     * Single dispatcher for every button and menu item, invoked on the event thread. A new
     * instance is registered per component, but the class holds no state, so any instance behaves
     * the same.
     */
    class MyActionListener implements ActionListener {

        @Override
        public void actionPerformed
        (ActionEvent e) {

            // Buttons are matched by object identity, so a rebuilt button only works if the field
            // points to the new instance. updateConstraintEditPanel keeps the fields current.
            if (e.getSource() instanceof JButton) {
                if (e.getSource() == bSelectStimulusFile) {
                    cmdOpenStimulusFile();
                }
                else if (e.getSource() == bShowStimuli) {
                    cmdShowStimuli();
                }
                else if (e.getSource() == bRandomize) {
                    cmdGenerate();
                }
                else if (e.getSource() == bSaveAllGenerated) {
                    cmdSaveEachList(); // bSaveAllGenerated
                }
                else if (e.getSource() == bShowAllGeneratedLists) {
                    cmdShowAllLists();
                }
                else if (e.getSource() == bResetGeneratedLists) {
                    cmdRemoveAllLists();
                }
                else if (e.getSource() == bReverseAllLists) {
                    cmdGenerateReverseLists();
                }
                else if (e.getSource() == bAddC) {
                    cmdAddConstraint();
                }
                else if (e.getSource() == bRemoveAllC) {
                    cmdRemoveAllConstraints();
                }
                else if (e.getSource() == bShowC) {
                    cmdShowColumnLevels();
                }
                else if (e.getSource() == bRemoveC) {
                    cmdRemoveConstraint();
                }
                else if (e.getSource() == bAdd_SD_C) {
                    cmdAddEqualSDConstraint();
                }
            }
            // Menu items are matched by action command. With no command set, Swing uses the item's
            // text, so two items with the same label would trigger the same branch.
            if (e.getSource() instanceof JMenuItem) {
                // FILE
                if (e.getActionCommand().equals(mOpenStimulusFile.getActionCommand())) {
                    cmdOpenStimulusFile();
                }
                else if (e.getActionCommand().equals(mOpenRandomList.getActionCommand())) {
                    cmdSelectFileToOpenRandomOrderList();
                }
                else if (e.getActionCommand().equals(mSaveEachGeneratedList.getActionCommand())) {
                    cmdSaveEachList();
                }
                else if (e.getActionCommand().equals(mSaveGeneratedLists.getActionCommand())) {
                    cmdSaveAllLists();
                }
                // EDIT
                else if (e.getActionCommand().equals(mCut.getActionCommand())) {
                    handleCutMenu();
                }
                else if (e.getActionCommand().equals(mCopy.getActionCommand())) {
                    handleCopyMenu();
                }
                else if (e.getActionCommand().equals(mPaste.getActionCommand())) {
                    handlePasteMenu();
                }
                else if (e.getActionCommand().equals(mDelete.getActionCommand())) {
                    handleDeleteMenu();
                }
                // GENERATE
                else if (e.getActionCommand().equals(mShowStimuli.getActionCommand())) {
                    handleShowStimuliMenu();
                }
                else if (e.getActionCommand().equals(mShowList.getActionCommand())) {
                    handleShowListMenu();
                }
                else if (e.getActionCommand().equals(mRandomize.getActionCommand())) {
                    // The menu item calls startGenerate directly, while the button goes through
                    // cmdGenerate so it can also act as Stop. The item is disabled during
                    // generation, so it cannot start a second run.
                    startGenerate();
                }
                else if (e.getActionCommand().equals(mShowRandomness.getActionCommand())) {
                    cmdShowRandomness();
                }
                else if (e.getActionCommand().equals(mWriteRandomness.getActionCommand())) {
                    cmdWriteRandomnessInfo();
                }
                else if (e.getActionCommand().equals(mExportToExcel.getActionCommand())) {
                    cmdExportToExcel();
                }
                else if (e.getActionCommand().equals(mOutputFolder.getActionCommand())) {
                    cmdOpenOutputFolder();
                }
                else if (e.getActionCommand().equals(mClearInfo.getActionCommand())) {
                    cmdClearInfoWindow();
                }
                // HELP
                else if (!PRLG.runningOnMac() && (e.getActionCommand().equals(mAbout.getActionCommand()))) {
                    handleAboutMenu();
                }
                else if (e.getActionCommand().equals(mNewVersion.getActionCommand())) {
                    handleNewVersionMenu();
                }
                // FILE
                else if (!PRLG.runningOnMac() && e.getActionCommand().equals(mExit.getActionCommand())) {
                    handleExitMenu();
                }
            }
        }
    }

    /**
     * Registered on the constraint combo boxes, but the only branch is empty. Combo box choices
     * take effect when other methods read them, for example cmdAddConstraint and openStimulusFile.
     */
    class MyItemListener implements ItemListener {

        @Override
        public void itemStateChanged
        (ItemEvent e) {

            if (e.getSource() instanceof JComboBox) {
                if (e.getSource() == cbSeparator) {
                }
            }
        }
    }

    /**
     * Sets up logging and the frame title and finds the JAR folder. Widgets are built later by
     * initComponents, so none of the widget fields are usable yet.
     */
    public MyApp() {
        super();

        // also log info messages to file
        Handler[] handlers = PRLG.LOGGER.getHandlers();
        int fileHandlerNr = -1;
        for (int h = 0; h < handlers.length; h++) {
            if (handlers[h] instanceof FileHandler) {
                fileHandlerNr = h;
                break;
            }
        }
        if (fileHandlerNr != -1) {
            FileHandler f = (FileHandler) handlers[fileHandlerNr];
            LOGGER.addHandler(f);
            LOGGER.log(Level.INFO, "Init");
        }
        else {
            System.err.println("Error: No filehandler");
        }

        setTitle("PseudoRandom List Generator (PRLG)");
        // Closing the window does nothing until initComponents has built the content and switches
        // to EXIT_ON_CLOSE.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        CodeSource codeSource = PRLG.class.getProtectionDomain().getCodeSource();
        File jarFile = null;
        try {
            // codeSource.getLocation is the JAR file when run from a JAR, and the class output
            // directory otherwise. A malformed URI is logged and leaves jarFile null.
            jarFile = new File(codeSource.getLocation().toURI().getPath());
        }
        catch (URISyntaxException ex) {
            Logger.getLogger(MyApp.class.getName()).log(Level.SEVERE, null, ex);
        }

        // From a class directory, isDirectory is true and gJarPath stays empty. Only a JAR
        // location yields its parent folder.
        if (jarFile != null && !jarFile.isDirectory()) { // Run with JAR file
            String jarDir = jarFile.getParentFile().getPath();
            gJarPath = jarDir;
        }

        // log
        final String lastFolder = PRLG.prefs.get("lastStimulusFolder", System.getProperty("user.home"));
        LOGGER.log(Level.INFO, "gJarPath: {0}", gJarPath);
        LOGGER.log(Level.INFO, "Current lastFolder: {0}", lastFolder);
    }

    /**
     * Must follow the constructor. It sets the icons and keyMask, then builds the menus, then the
     * content, and only then allows the close button to exit the program and sizes the frame with
     * pack.
     */
    public void initComponents() {

        Image icon = PRLG.APP_ICON.getImage();
        setIconImage(icon);
        // The taskbar or dock icon is set only where the platform reports ICON_IMAGE support;
        // setIconImage above covers the window itself.
        if (Taskbar.isTaskbarSupported()) {
            Taskbar taskbar = Taskbar.getTaskbar();
            if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                taskbar.setIconImage(icon);
            }
        }

        // keyMask is chosen here, before addMenus, because addMenus reads it for every
        // accelerator. macOS and systems other than Windows get META_MASK, Windows gets CTRL_MASK.
        if (PRLG.runningOnMac()) {
            keyMask = InputEvent.META_MASK;
        }
        else if (System.getProperty("os.name").startsWith("Windows")) {
            keyMask = InputEvent.CTRL_MASK;
        }
        else { // Linux ???
            keyMask = InputEvent.META_MASK;
        }

        addMenus();

        getContentPane().add(createContent());
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        pack();
    }

    /**
     * Builds all four menus into the shared static menu bar and attaches it to this frame. The
     * Desktop handlers are set only on macOS, where About and Exit have no menu items of their
     * own, so the Desktop API is looked up only there.
     */
    public void addMenus() {
        Desktop desktop = PRLG.runningOnMac() ? Desktop.getDesktop() : null;

        addFileMenuItems();
        addEditMenuItems();
        addGenerateMenuItems();
        addHelpMenuItems();

        if (PRLG.runningOnMac()) {
            // HANDLE ABOUT AND QUIT/EXIT
            desktop.setAboutHandler(e -> handleAboutMenu());
            desktop.setQuitHandler((e, r) -> handleExitMenu());
        }

        setJMenuBar(mainMenuBar);
    }

    /**
     * Only Open Stimulus File starts enabled. Opening random order files needs loaded stimuli, so
     * enableGUIafterFinishing enables that item later.
     */
    public void addFileMenuItems() {

        mOpenStimulusFile = new JMenuItem("Open Stimulus File...");
        mOpenStimulusFile.addActionListener(new MyActionListener());
        mOpenStimulusFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, keyMask));
        fileMenu.add(mOpenStimulusFile).setEnabled(true);

        mOpenRandomList = new JMenuItem("Open Random Order File(s)...");
        mOpenRandomList.addActionListener(new MyActionListener());
        fileMenu.add(mOpenRandomList).setEnabled(false);

        if (!PRLG.runningOnMac()) {
            fileMenu.addSeparator();
            mExit = new JMenuItem("Exit");
            fileMenu.add(mExit).setEnabled(true);
            mExit.addActionListener(new MyActionListener());
        }

        mainMenuBar.add(fileMenu);
    }

    public void addEditMenuItems() {

        mUndo = new JMenuItem("Undo");
        mUndo.addActionListener(new MyActionListener());
        mUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UNDO, keyMask));
        editMenu.add(mUndo).setEnabled(false);

        mRedo = new JMenuItem("Redo");
        mRedo.addActionListener(new MyActionListener());
        mRedo.setAccelerator(KeyStroke.getKeyStroke(65499, keyMask));
        editMenu.add(mRedo).setEnabled(false);

        editMenu.addSeparator();

        mCut = new JMenuItem("Cut");
        mCut.addActionListener(new MyActionListener());
        mCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, keyMask));
        editMenu.add(mCut).setEnabled(true);

        mCopy = new JMenuItem("Copy");
        mCopy.addActionListener(new MyActionListener());
        mCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, keyMask));
        editMenu.add(mCopy).setEnabled(true);

        mPaste = new JMenuItem("Paste");
        mPaste.addActionListener(new MyActionListener());
        mPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, keyMask));
        editMenu.add(mPaste).setEnabled(true);

        mDelete = new JMenuItem("Delete");
        mDelete.addActionListener(new MyActionListener());
        mDelete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, keyMask));
        editMenu.add(mDelete).setEnabled(true);

        editMenu.addSeparator();

        mainMenuBar.add(editMenu);
    }

    /**
     * Everything that needs stimuli or generated lists starts disabled. enableGUIafterFinishing
     * and cmdRemoveAllLists later switch the items according to whether stimuli and lists exist.
     * Output Folder and Clear Info Window work without any data and stay enabled.
     */
    public void addGenerateMenuItems() {

        // mShowStimuli
        mShowStimuli = new JMenuItem("Show Stimuli");
        mShowStimuli.addActionListener(new MyActionListener());
        generateMenu.add(mShowStimuli).setEnabled(false);

        generateMenu.addSeparator();

        // mRandomize
        mRandomize = new JMenuItem("Randomize Stimuli");
        mRandomize.addActionListener(new MyActionListener());
        mRandomize.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, keyMask));
        generateMenu.add(mRandomize).setEnabled(false);

        // mSaveEachGeneratedList
        mSaveEachGeneratedList = new JMenuItem("Save Each Generated List...");
        mSaveEachGeneratedList.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, keyMask));
        generateMenu.add(mSaveEachGeneratedList).setEnabled(false);
        mSaveEachGeneratedList.addActionListener(new MyActionListener());

        mExportToExcel = new JMenuItem("Export Each Generated List to Excel...");
        mExportToExcel.addActionListener(new MyActionListener());
        generateMenu.add(mExportToExcel).setEnabled(false);

        // mSaveGeneratedLists
        mSaveGeneratedLists = new JMenuItem("Save All Generated Lists As...");
        generateMenu.add(mSaveGeneratedLists).setEnabled(false);
        mSaveGeneratedLists.addActionListener(new MyActionListener());

        generateMenu.addSeparator();

        // mShowList
        mShowList = new JMenuItem("Show Generated Lists");
        mShowList.addActionListener(new MyActionListener());
        generateMenu.add(mShowList).setEnabled(false);

        generateMenu.addSeparator();

        // mShowRandomness
        mShowRandomness = new JMenuItem("Show Randomness Matrix");
        mShowRandomness.addActionListener(new MyActionListener());
        generateMenu.add(mShowRandomness).setEnabled(false);

        mWriteRandomness = new JMenuItem("Save Randomness Matrix As...");
        mWriteRandomness.addActionListener(new MyActionListener());
        generateMenu.add(mWriteRandomness).setEnabled(false);

        generateMenu.addSeparator();

        // mOutputFolder
        mOutputFolder = new JMenuItem("Open Output Folder");
        mOutputFolder.addActionListener(new MyActionListener());
        generateMenu.add(mOutputFolder).setEnabled(true);

        mClearInfo = new JMenuItem("Clear Info Window");
        mClearInfo.addActionListener(new MyActionListener());
        generateMenu.add(mClearInfo).setEnabled(true);

        mainMenuBar.add(generateMenu);
    }

    /**
     * About is added only off macOS, where addMenus installs the Desktop About handler instead.
     * Help starts disabled and nothing in the program enables it.
     */
    public void addHelpMenuItems() {

        mHelp = new JMenuItem("Help...");
        mHelp.addActionListener(new MyActionListener());
        helpMenu.add(mHelp).setEnabled(false);

        // Add the Menu: About
        if (!PRLG.runningOnMac()) {
            mAbout = new JMenuItem("About PRLG");
            mAbout.addActionListener(new MyActionListener());
            helpMenu.addSeparator();
            helpMenu.add(mAbout).setEnabled(true);
        }

        helpMenu.addSeparator();

        mNewVersion = new JMenuItem("Check for Update...");
        mNewVersion.addActionListener(new MyActionListener());
        helpMenu.add(mNewVersion).setEnabled(true);

        mainMenuBar.add(helpMenu);
    }

    /**
     * Cut, Paste and Delete act on the text component with the keyboard focus. A component that
     * is not editable, such as the info area, refuses the edit by itself.
     */
    public void handleCutMenu
    () {
        if (focusedComponent() instanceof JTextComponent text) {
            text.cut();
        }
    }

    /**
     * Copies from the read-only info area. With a selection only the selected text goes to the
     * clipboard, otherwise the whole text: selecting "Loaded" copies just that word, while
     * selecting nothing copies every line.
     */
    public void handleCopyMenu
    () {
        String selectedText = feedbackTextArea.getSelectedText();
        if (selectedText == null || selectedText.isEmpty()) {
            // Nothing selected, copy entire text area
            selectedText = feedbackTextArea.getText();
        }
        StringSelection stringSelection = new StringSelection(selectedText);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, null);
    }

    public void handlePasteMenu
    () {
        if (focusedComponent() instanceof JTextComponent text) {
            text.paste();
        }
    }

    /**
     * Runs the text component's own delete action, which removes the selection.
     */
    public void handleDeleteMenu
    () {
        if (focusedComponent() instanceof JTextComponent text) {
            text.getActionMap().get(DefaultEditorKit.deleteNextCharAction)
                    .actionPerformed(new ActionEvent(text, ActionEvent.ACTION_PERFORMED, null));
        }
    }

    private Component focusedComponent() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
    }

    public void handleShowStimuliMenu
    () {
        cmdShowStimuli();
    }

    public void handleShowListMenu
    () {
        cmdShowAllLists();
    }

    /**
     * The dialog is created on first use and then reused, so any state it holds survives between
     * openings. It is recentred on the frame each time.
     */
    public void handleAboutMenu
    () {
        if (dlgAbout == null) {
            dlgAbout = new AboutDialog(this);
        }
        dlgAbout.setLocationRelativeTo(this);
        dlgAbout.setVisible(true);
    }

    public void handleNewVersionMenu
    () {
        checkForNewVersionApp(false);
    }

    /**
     * Ends the JVM at once with status 0, without a confirmation dialog.
     */
    public void handleExitMenu
    () {
        System.exit(0);
    }

    /**
     * Builds the left column (stimulus file, randomization, constraint editor, constraint list)
     * and the right info area, and writes the start-up banner. Controls that need data start
     * disabled. It also sets the default button, which firstRun later moves.
     */
    public Container createContent
    () {

        // Preferred, minimum and maximum size are all set to these values, which fixes the content
        // area at 1080 by 640 pixels. The left column is held to 530 of that width, enough for the
        // Randomization row of label, list count, Randomize and Reverse Lists on one line.
        final int width = 1080;
        final int height = 640;
        final int leftWidth = 530;

        content = new JPanel();
        content.setBorder(javax.swing.BorderFactory.createEmptyBorder(15, 15, 15, 15));
        content.setLayout(new BoxLayout(content, BoxLayout.X_AXIS));
        content.setPreferredSize(new Dimension(width, height));
        content.setMinimumSize(new Dimension(width, height));
        content.setMaximumSize(new Dimension(width, height));

        //
        // Left pane
        //
        selectPanel = new JPanel();
        selectPanel.setLayout(new GridBagLayout());
        // The maximum width of leftWidth keeps BoxLayout from giving the left column more than 530
        // pixels, so the info area takes the remaining space.
        selectPanel.setPreferredSize(new Dimension(leftWidth, selectPanel.getPreferredSize().height));
        selectPanel.setMaximumSize(new Dimension(leftWidth, Integer.MAX_VALUE));

        // PANEL1/SELECT PANEL
        JPanel p1 = new JPanel();
        p1.setLayout(new GridLayout(2, 1));
        p1.setBorder(BorderFactory.createTitledBorder("Stimulus File:"));
        p1.setPreferredSize(new Dimension(leftWidth, 100));

        // select panel: row1
        JPanel p11 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel l2 = new JLabel("Column Separator:");
        p11.add(l2);
        // add combobox
        cbSeparator = new JComboBox<>();
        cbSeparator.setToolTipText("Columns are divided by a ...");
        cbSeparator.addItem("Tab");
        cbSeparator.addItem("Space");
        cbSeparator.addItem("Tab or Space");
        cbSeparator.addItem("Comma");
        cbSeparator.addItem("\\");
        cbSeparator.addActionListener(new MyActionListener());
        p11.add(cbSeparator);
        // select
        bSelectStimulusFile = new JButton("Select File");
        bSelectStimulusFile.setToolTipText("<html>Select a stimulus file (*.txt, *.csv, or .tsv) with one or more columns or an Excel file (*.xlsx).</html>");
        bSelectStimulusFile.addActionListener(new MyActionListener());
        p11.add(bSelectStimulusFile);
        // header
        cHeader = new JCheckBox("Header");
        cHeader.setToolTipText("First row of the file contains column descriptions (Header)");
        // Checked by default, so the first row is treated as column names unless the user unticks
        // it before loading.
        cHeader.setSelected(true);
        p11.add(cHeader);

        // select panel: row2
        JPanel p12 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel la1 = new JLabel("Filename:");
        p12.add(la1);
        // The single space gives the label a real preferred height, which is then enlarged by 150
        // by 5 pixels so long file names have room.
        lStimulusFN = new JLabel(" ");
        Dimension d1 = lStimulusFN.getPreferredSize();
        lStimulusFN.setPreferredSize(new Dimension(d1.width + 150, d1.height + 5));
        lStimulusFN.setOpaque(true);
        p12.add(lStimulusFN);
        bShowStimuli = new JButton("Show Stimuli");
        bShowStimuli.setToolTipText("Show the stimuli");
        bShowStimuli.addActionListener(new MyActionListener());
        p12.add(bShowStimuli);
        bShowStimuli.setEnabled(false);

        bShowC = new JButton("Show Levels");
        bShowC.setToolTipText("Show levels of each column of the stimulus file");
        bShowC.addActionListener(new MyActionListener());
        bShowC.setEnabled(false);
        p12.add(bShowC);

        p1.add(p11);
        p1.add(p12);

        //PANEL 3/GENERATE PANEL
        JPanel p3 = new JPanel();
        p3.setBorder(BorderFactory.createTitledBorder("Randomization:"));
        p3.setLayout(new GridLayout(3, 1));
        p3.setPreferredSize(new Dimension(leftWidth, 140));
        // ROW1
        JPanel p31 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel l31 = new JLabel("Generated Lists: ");
        p31.add(l31);
        // Shows the number of generated lists. It is updated only through showListNr and
        // cmdRemoveAllLists.
        tfLists = new JLabel("0");
        Dimension d2 = tfLists.getPreferredSize();
        tfLists.setPreferredSize(new Dimension(d2.width + 60, d2.height + 5));
        tfLists.setOpaque(true);
        p31.add(tfLists);
        bShowAllGeneratedLists = new JButton("Show");
        bShowAllGeneratedLists.setToolTipText("Show all generated lists");
        bShowAllGeneratedLists.addActionListener(new MyActionListener());
        bShowAllGeneratedLists.setEnabled(false);
        p31.add(bShowAllGeneratedLists);
        bSaveAllGenerated = new JButton("Save");
        bSaveAllGenerated.setToolTipText("Save all generated lists. Each random list is saved to a separate file with a listNr column added. To export the lists as Excel files select `Export Each Generated List to Excel...` in the Menu.");
        bSaveAllGenerated.addActionListener(new MyActionListener());
        p31.add(bSaveAllGenerated);
        bSaveAllGenerated.setEnabled(false);
        bResetGeneratedLists = new JButton("Delete All");
        bResetGeneratedLists.addActionListener(new MyActionListener());
        bResetGeneratedLists.setToolTipText("Delete all generated lists");
        bResetGeneratedLists.setEnabled(false);
        p31.add(bResetGeneratedLists);

        // ROW2
        JPanel p32 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel l1 = new JLabel("Number of lists to generate:");
        l1.setToolTipText("Number of lists to generate");
        p32.add(l1);

        // number of lists
        fNrOfLists = new JTextField("1", 4);
        p32.add(fNrOfLists);

        bRandomize = new JButton("Randomize");
        bRandomize.setToolTipText("Randomize the stimuli");
        bRandomize.addActionListener(new MyActionListener());
        bRandomize.setEnabled(false);
        p32.add(bRandomize);

        bReverseAllLists = new JButton("Reverse Lists");
        bReverseAllLists.setToolTipText("Add reverse versions of all generated lists");
        bReverseAllLists.addActionListener(new MyActionListener());
        bReverseAllLists.setEnabled(false);
        p32.add(bReverseAllLists);

        // ROW 3: Fillers
        JPanel p33 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel l32 = new JLabel("Fillers:");
        p33.add(l32);
        // Disabled until stimuli load. When ticked, prepareFillers reads fillers.txt from the last
        // stimulus folder before every save.
        cRf = new JCheckBox("Read Fillers");
        cRf.setToolTipText("Read 'fillers.txt' file (should be in the same directory as the stimulus file)");
        cRf.setEnabled(false);
        p33.add(cRf);
        JLabel l33 = new JLabel("Block Size:");
        p33.add(l33);
        // block size
        fBlockSize = new JTextField("0", 3);
        fBlockSize.setEnabled(false);
        p33.add(fBlockSize);

        p3.add(p31);
        p3.add(p32);
        p3.add(p33);

        // PANEL Edit
        constraintEditPanel = new JPanel(); // put Constraint edit stuff here
        constraintEditPanel.setBorder(BorderFactory.createTitledBorder("Edit Constraints:"));
        constraintEditPanel.setLayout(new GridLayout(1, 1));
        constraintEditPanel.setPreferredSize(new Dimension(leftWidth, 150));

        // PANEL Constraints
        constraintsViewPanel = new JPanel(); // shows the list of constraints
        constraintsViewPanel.setBorder(BorderFactory.createTitledBorder("Constraints:"));
        constraintsViewPanel.setLayout(new GridBagLayout());

        // Holds one row per constraint, rebuilt by updateConstraintsListPanel. The scroll pane
        // around it lets long constraint lists stay reachable inside the fixed window height.
        constraintsPanel = new JPanel(); // rows of added constraints
        constraintsPanel.setMinimumSize(new Dimension(leftWidth, 250));
        constraintsPanel.setLayout(new BoxLayout(constraintsPanel, BoxLayout.Y_AXIS));
        constraintsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        constraintsPanel.setBackground(Color.white);

        sPane = new JScrollPane(constraintsPanel);
        sPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        sPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // layout constraintViewPanel
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(5, 5, 5, 5);
        constraintsViewPanel.add(sPane, c);

        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 2.0;

        // lay out the selectPanel with its four panels
        GridBagConstraints c1 = new GridBagConstraints();
        c1.gridx = 0;
        c1.gridy = 0;
        c1.fill = GridBagConstraints.BOTH;
        c1.weightx = 0;
        c1.weighty = 0;
        selectPanel.add(p1, c1); // select Panel

        GridBagConstraints c2 = new GridBagConstraints();
        c2.gridx = 0;
        c2.gridy = 1;
        c2.fill = GridBagConstraints.BOTH;
        c2.weightx = 0;
        c2.weighty = 0;
        selectPanel.add(p3, c2); // select Panel

        // All four rows share column 0. Only the constraints view below has weighty 1, so any
        // extra vertical space goes to the constraint list and not to the fixed-height panels
        // above it.
        GridBagConstraints c3 = new GridBagConstraints();
        c3.gridx = 0;
        c3.gridy = 2;
        c3.fill = GridBagConstraints.BOTH;
        c3.weightx = 0;
        c3.weighty = 0;
        selectPanel.add(constraintEditPanel, c3); // select Panel

        GridBagConstraints c4 = new GridBagConstraints();
        c4.gridx = 0;
        c4.gridy = 3;
        c4.fill = GridBagConstraints.BOTH;
        c4.weightx = 0;
        c4.weighty = 1;
        selectPanel.add(constraintsViewPanel, c4); // select Panel

        //
        // Right Pane (feedbackArea)
        //
        // PANEL2/FEEDBACK PANE (RIGHT PANE)
        feedbackPanel = new JPanel();
        feedbackPanel.setBorder(BorderFactory.createTitledBorder("Info:"));
        feedbackPanel.setLayout(new GridBagLayout());
        // Not editable by the user. All output reaches it through feedback and
        // feedback_without_newline, which also keep the caret at the end.
        feedbackTextArea = new JTextArea("", 10, 35);
        feedbackTextArea.setEditable(false);
        // make scrollbar
        scrollPane = new JScrollPane(feedbackTextArea);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // layout
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(5, 5, 5, 5);
        feedbackPanel.add(scrollPane, c);

        // PUT IT TOGETHER
        content.add(selectPanel);
        content.add(Box.createRigidArea(new Dimension(10, 0)));
        content.add(feedbackPanel);

        // Set default button
        this.getRootPane().setDefaultButton(bSelectStimulusFile);

        // Finished initializing, show what PRLG does:
        feedback("PseudoRandom List Generator (PRLG)");
        feedback("Version: " + PRLG.VERSION + "\n"
                + "Developed by Alex Example");
        feedback("");

        return content;
    }

    /**
     * Rebuilds the constraint editor from the current stimulus columns. It must run on the event
     * thread after theStimuli is set, because the column lists are read from it. It runs after
     * each load and each time a same/different column is added or all constraints are removed.
     */
    public void updateConstraintEditPanel
    () {

        // Selections are captured before the rebuild and restored afterwards: the stimulus column
        // by value, the two column boxes by index. Without this, every rebuild would reset the
        // user's choices to the first column.
        int c1state = -1;
        int c2state = -1;
        Object stimulusColumn = (cbStimulusColumn == null) ? null : cbStimulusColumn.getSelectedItem();
        if (cbColumn != null) {
            c1state = cbColumn.getSelectedIndex();
        }
        if (cb_SD_Column != null) {
            c2state = cb_SD_Column.getSelectedIndex();
        }

        constraintEditPanel.removeAll();
        constraintEditPanel.repaint();

        // PANEL 2/Constraints making panel
        JPanel panelC = new JPanel(); // put Constraint edit stuff here
        panelC.setLayout(new GridLayout(4, 1));

        // total test for whether two items are the same
        JPanel p0 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel la0 = new JLabel("Stimulus Column: ");
        la0.setToolTipText("Select column relevant to determine whether lists are the same or not");
        p0.add(la0);
        // add combobox
        cbStimulusColumn = new JComboBox<>();
        cbStimulusColumn.setToolTipText("Select column relevant to determine whether lists are the same or not");
        // itemNr is left out of every column list, so it can never be chosen as a stimulus or
        // constraint column.
        for (int j = 0; j < theStimuli.nrOfColumns(); j++) {
            if (!theStimuli.getColumnName(j).equals("itemNr")) {
                cbStimulusColumn.addItem(theStimuli.getColumnName(j)); // add all columns of file
            }
        }
        if (stimulusColumn != null) {
            cbStimulusColumn.setSelectedItem(stimulusColumn);
        }
        cbStimulusColumn.addItemListener(new MyItemListener());
        p0.add(cbStimulusColumn);

        // row 1 nback: combobox
        JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel la1 = new JLabel("nback: ");
        la1.setToolTipText("nBack 1: previous item in list");
        p1.add(la1);

        // The nback and nsame boxes hold fixed values 1 to 6 and do not depend on the file, so
        // they are created once and keep their selection across rebuilds.
        if (cbNback == null) { // only generate on first run!!!!
            cbNback = new JComboBox<>();
            cbNback.setToolTipText("nBack 1: previous item in list");
            for (int j = 1; j < 7; j++) {
                cbNback.addItem(Integer.toString(j));
            }
            cbNback.addItemListener(new MyItemListener());
        }

        p1.add(cbNback);
        p1.add(new JLabel("column: "));
        // The column box is recreated every time, because the column set can grow when
        // cmdAddEqualSDConstraint adds a SameDifferent_ column.
        cbColumn = new JComboBox<>();
        cbColumn.setToolTipText("Select column relevant for the constraint");
        for (int j = 0; j < theStimuli.nrOfColumns(); j++) {
            final String cn = theStimuli.getColumnName(j);
            if (!cn.equals("itemNr")) {
                cbColumn.addItem(cn); // add all columns of file
            }
        }
        // Restores by position only when the old index still exists. If the list got shorter, the
        // new box keeps its default first item.
        if (c1state != -1 && c1state < cbColumn.getItemCount()) {
            cbColumn.setSelectedIndex(c1state);
        }
        cbColumn.addItemListener(new MyItemListener());
        p1.add(cbColumn);

        JLabel la2 = new JLabel("nsame: ");
        la2.setToolTipText("Number of successive similar items. 1: Every row is a different item");
        p1.add(la2);

        if (cbSame == null) { // only generate on first run!!!!
            cbSame = new JComboBox<>();
            cbSame.setToolTipText("Number of successive similar items. 1: Every row is a different item");
            for (int j = 1; j < 7; j++) {
                cbSame.addItem(Integer.toString(j));
            }
            cbSame.addItemListener(new MyItemListener());
        }
        p1.add(cbSame);

        // row 3 buttons
        JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        if (bAddC == null) { // only generate on first run!!!!
            bAddC = new JButton("Add Constraint");
            bAddC.setToolTipText("Add constraint for random list generation");
            bAddC.addActionListener(new MyActionListener());
        }
        p2.add(bAddC);

        if (bRemoveAllC == null) { // only generate on first run!!!!
            bRemoveAllC = new JButton("Remove All Constraints");
            bRemoveAllC.setToolTipText("Remove all constraints");
            bRemoveAllC.addActionListener(new MyActionListener());
        }
        p2.add(bRemoveAllC);

        // row 4
        JPanel p4 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Unlike bAddC and bRemoveAllC, this button is recreated on every rebuild. The field is
        // updated too, so identity matching in MyActionListener still finds it.
        bAdd_SD_C = new JButton("Add Equal SD");
        bAdd_SD_C.setToolTipText("Add n-back number of same/different decisions based on levels in column specified");
        bAdd_SD_C.addActionListener(new MyActionListener());
        p4.add(bAdd_SD_C);

        JLabel p4_2 = new JLabel("nBack:");
        p4.add(p4_2);

        if (cb_SD_Nback == null) { // only generate on first run!!!!
            cb_SD_Nback = new JComboBox<>();
            cb_SD_Nback.setToolTipText("nBack 1: previous item in list");
            for (int j = 1; j < 7; j++) {
                cb_SD_Nback.addItem(Integer.toString(j));
            }
            cb_SD_Nback.addItemListener(new MyItemListener());
        }
        p4.add(cb_SD_Nback);

        JLabel p4_3 = new JLabel("column:"); // Same/Different C
        p4.add(p4_3);
        cb_SD_Column = new JComboBox<>();
        cb_SD_Column.setToolTipText("Select column relevant for the Same-Different calculation");
        for (int j = 0; j < theStimuli.nrOfColumns(); j++) {
            final String cnSD = theStimuli.getColumnName(j);
            // Derived SameDifferent_ columns are excluded here, so an Equal SD constraint is only
            // offered on columns from the file itself. The stimulus and constraint boxes above do
            // list them.
            if ((!cnSD.startsWith("SameDifferent_")) && (!cnSD.equals("itemNr"))) { // skip SD columns
                cb_SD_Column.addItem(cnSD); // add all columns of file
            }
        }
        if (c2state != -1 && c2state < cb_SD_Column.getItemCount()) {
            cb_SD_Column.setSelectedIndex(c2state);
        }
        cb_SD_Column.addItemListener(new MyItemListener());
        p4.add(cb_SD_Column);

        panelC.add(p0);
        panelC.add(p1);
        panelC.add(p2);
        panelC.add(p4);

        constraintEditPanel.add(panelC);

        // repaint
        constraintEditPanel.validate();
        constraintEditPanel.updateUI();

        // Packing the frame lets it take the new preferred sizes of the rebuilt rows.
        this.pack();
    }

    /**
     * Redraws the constraint table from theRandomOrderLists, numbering rows from 1 in list order.
     * It needs theRandomOrderLists to exist, which firstRun guarantees before its first call.
     */
    public void updateConstraintsListPanel
    () {

        constraintsPanel.removeAll();
        constraintsPanel.repaint();

        List<Constraint> constraintsList = theRandomOrderLists.getConstraints();

        // The header row appears only when at least one constraint exists, so an empty list shows
        // a blank white panel.
        if (constraintsList.size() > 0) { // make title
            final JPanel panelH = new JPanel(new FlowLayout(FlowLayout.LEFT));
            panelH.setBackground(Color.LIGHT_GRAY);
            panelH.setLayout(new GridLayout(1, 4, 5, 5));
            panelH.setPreferredSize(new Dimension(400, 30));
            panelH.setMaximumSize(new Dimension(400, 30));
            // title
            JLabel i1 = new JLabel(" Nr:");
            JLabel i2 = new JLabel(" nBack:");
            JLabel i3 = new JLabel(" column:");
            JLabel i4 = new JLabel(" nSame:");
            panelH.add(i1);
            panelH.add(i2);
            panelH.add(i3);
            panelH.add(i4);
            constraintsPanel.add(panelH);
        }

        int cnt = 1;
        ListIterator<Constraint> i = constraintsList.listIterator();
        while (i.hasNext()) {
            final Constraint c = i.next();
            JPanel panelC = new JPanel(new FlowLayout(FlowLayout.LEFT));
            panelC.setBackground(Color.white);
            panelC.setLayout(new GridLayout(1, 4, 5, 5));
            panelC.setPreferredSize(new Dimension(400, 30));
            panelC.setMaximumSize(new Dimension(400, 30));

            // remove button for the row (not added to the panel)
            bRemoveC = new JButton("Remove");
            bRemoveC.addActionListener(new MyActionListener());
            // constraint number
            JLabel j1 = new JLabel(Integer.toString(cnt));
            panelC.add(j1);
            // nBack
            JLabel j2 = new JLabel(Integer.toString(c.nBack));
            panelC.add(j2);
            // column
            JLabel j3 = new JLabel(theStimuli.getColumnName(c.column));
            panelC.add(j3);
            // nSame
            if (c.nSame == 0) {
                JLabel j4 = new JLabel("SD - Equal n");
                panelC.add(j4);
            }
            else {
                JLabel j4 = new JLabel(Integer.toString(c.nSame));
                panelC.add(j4);
            }
            constraintsPanel.add(panelC);

            cnt++;
        }

        constraintsPanel.validate();
        constraintsPanel.updateUI();
    }

    // show number of generated lists
    public void showListNr
    (int n) {
        // Worker threads call this after each generated list, so the label update is forwarded to
        // the event thread, which waits until it has run.
        if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
            onEventThread(() -> showListNr(n));
            return;
        }
        this.tfLists.setText(Integer.toString(n));
    }

    /**
     * Runs on the event thread. It asks for a file, confirms unusual extensions, then starts a
     * LoadThread with OPEN_STIMULUS_FILE and leaves the controls disabled and the cursor busy.
     * Cancelling the dialog gives a null file name, and nothing happens.
     */
    public void cmdOpenStimulusFile
    () {
        FileDialog fileDialog = new FileDialog(this, "Open Stimulus file", FileDialog.LOAD);
        fileDialog.setDirectory(PRLG.prefs.get("lastStimulusFolder", System.getProperty("user.home")));
        fileDialog.setVisible(true);

        String selectedFolder = fileDialog.getDirectory();
        String selectedFile = fileDialog.getFile();

        if (selectedFolder != null && selectedFile != null) {

            String fullPath = selectedFolder + selectedFile;

            // check file extension and warn if unsupported
            String fileName = selectedFile.toLowerCase();
            // The comparison uses the lower-cased name, so DATA.CSV is accepted the same way as
            // data.csv.
            if (!fileName.endsWith(".txt") && !fileName.endsWith(".csv") && !fileName.endsWith(".tsv") && !fileName.endsWith(".xlsx")) {
                int retry = JOptionPane.showConfirmDialog(this,
                        "The selected file type may not be supported.\n"
                        + "Supported formats: .txt, .csv, .tsv, .xlsx\n\n"
                        + "Do you want to try opening it anyway?",
                        "Unsupported File Type",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                // Answering No, or closing the prompt, reopens the file dialog by calling this
                // method again. Each refusal adds one level of recursion until a file is accepted
                // or the dialog is cancelled.
                if (retry != JOptionPane.YES_OPTION) {
                    cmdOpenStimulusFile(); // re-open dialog
                    return;
                }
            }

            File inputFile = new File(fullPath);

            setWaitCursor();
            disableGUIwhileBusy(false);
            theLoadThread = new LoadThread(this);
            theLoadThread.setFunction(LoadThread.Type.OPEN_STIMULUS_FILE);
            theLoadThread.setFile(inputFile);
            theLoadThread.start();
        }
    }

    /**
     * Guesses the character set of a text file with juniversalchardet. When detection returns null
     * or reading fails, it falls back to UTF-8; only the read failure is reported in the info
     * window.
     */
    public String encoding
    (File inputFile) {
        try {
            // Detect the encoding
            final String encoding = UniversalDetector.detectCharset(inputFile);
            if (encoding == null) {
                return "UTF-8";
            }
            else {
                LOGGER.log(Level.INFO, "Detected encoding: " + encoding);
                return encoding;
            }
        }
        catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "IOException in encoding " + ex.toString());

            feedback("Unable to determine file encoding.");
            return "UTF-8";
        }
    }

    // Main File chooser for reading additional randomization orders
    public void cmdSelectFileToOpenRandomOrderList() {

        FileDialog fileDialog = new FileDialog(this, "Select a random order list...", FileDialog.LOAD);
        fileDialog.setDirectory(PRLG.prefs.get("lastStimulusFolder", System.getProperty("user.home")));
        fileDialog.setMultipleMode(true);
        fileDialog.setVisible(true);

        File[] inputFile = fileDialog.getFiles();

        if (inputFile != null && inputFile.length > 0) {
            PRLG.prefs.put("lastStimulusFolder", inputFile[0].getParent());

            setWaitCursor();
            disableGUIwhileBusy(false);

            theLoadThread = new LoadThread(this);
            theLoadThread.setFunction(LoadThread.Type.OPEN_RANDOM_ORDER_FILES);
            theLoadThread.setAllFiles(inputFile);
            theLoadThread.start();
        }
    }

    /**
     * Loads a stimulus file and makes it current. It can run off the event thread, so it reads the
     * Header box and the separator through onEventThread. Excel files skip the encoding check. On
     * success, theStimuli is replaced and firstRun resets everything that depends on it.
     */
    public void openStimulusFile(File inputFile) {
        String fileName = inputFile.getName();
        boolean excel = fileName.toLowerCase(Locale.ROOT).endsWith(".xlsx");
        boolean hasHeader = onEventThread(() -> cHeader.isSelected());
        String separator = onEventThread(() -> (String) cbSeparator.getSelectedItem());
        String charset = excel ? null : encoding(inputFile);

        try {
            Stimuli loaded;
            if (excel) {
                loaded = OrderFiles.readExcelStimuli(this, inputFile, hasHeader, separator);
            }
            else {
                // The try-with-resources closes the reader even when parsing throws. The exception
                // then reaches the catch below, and the previous stimuli stay in place.
                try (InputStreamReader input = new InputStreamReader(new FileInputStream(inputFile), charset)) {
                    loaded = OrderFiles.readTextStimuli(this, fileName, hasHeader,
                            OrderFiles.TextFormat.fromSelection(separator), input);
                }
            }
            // The level summary is computed before switching threads, so the possibly long scan
            // does not block the event thread.
            String summary = loaded.findRange();
            // One event-thread block keeps the steps in order. theStimuli must be assigned before
            // firstRun, which builds a new RandomOrderLists and the column boxes from it.
            onEventThread(() -> {
                PRLG.prefs.put("lastStimulusFolder", inputFile.getAbsoluteFile().getParent());
                theStimuli = loaded;
                firstRun();
                feedback("Loaded ['" + loaded.getFileName() + (excel ? "']" : "', encoding: " + charset + "]"));
                feedback(summary);
            });
            // This runs only after firstRun has finished on the event thread, so
            // theRandomOrderLists already exists when openRandomOrderFiles adds to it. Excel
            // stimulus files never trigger the search.
            if (!excel) {
                checkExistingRandomOrders(inputFile);
            }
        }
        catch (IOException | RuntimeException e) {
            feedback("Error reading " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * Looks beside the stimulus file for earlier saved orders named like createOutputFilename
     * output, and offers to load them. For items.txt, base is items and extension is txt, so
     * items_1.txt up to items_999.txt match, while items_0001.txt or items_1.csv do not.
     */
    public void checkExistingRandomOrders
    (File inputFile) {
        File dir = inputFile.getAbsoluteFile().getParentFile();
        String baseFileName = inputFile.getName().replaceFirst("[.][^.]+$", "");
        String extension = inputFile.getName().replaceFirst("^.*[.]", "");
        File[] files = dir.listFiles((d, name) -> name.matches("^" + Pattern.quote(baseFileName) + "_[0-9]{1,3}\\." + Pattern.quote(extension) + "$"));

        if (files != null && files.length > 0) {
            // The sort is by name, lexicographically, so items_10.txt comes before items_2.txt.
            // The same order is used for the preview and for loading.
            Arrays.sort(files, Comparator.comparing(File::getName));

            StringBuilder sb = new StringBuilder();
            sb.append("Found " + files.length + " random order lists:\n");
            // The message names at most five files and adds an ellipsis line when there are more,
            // which keeps the dialog small.
            for (int i = 0; i < Math.min(files.length, 5); i++) {
                sb.append(" - ").append(files[i].getName()).append("\n");
            }
            if (files.length > 5) {
                sb.append(" - ...\n");
            }
            sb.append("\n");

            // The dialog is shown on the event thread while this thread waits for the answer.
            int result = onEventThread(() -> JOptionPane.showConfirmDialog(this, sb.toString(),
                    "Open Existing Random Order Lists?", JOptionPane.YES_NO_OPTION));

            if (result == JOptionPane.YES_OPTION) {
                openRandomOrderFiles(files);
            }
        }
    }

    /**
     * Loads each file in turn, Excel by extension and text otherwise, and reports how many lists
     * each one added. The count is the difference of getNumberOfLists before and after, so a file
     * whose orders were all duplicates reports nothing. A failure on one file does not stop the
     * rest.
     */
    public void openRandomOrderFiles(File[] inputFiles) {
        if (inputFiles == null || inputFiles.length == 0) {
            return;
        }
        for (File file : inputFiles) {
            int before = theRandomOrderLists.getNumberOfLists();
            try {
                if (file.getName().toLowerCase(Locale.ROOT).endsWith(".xlsx")) {
                    importOrders(OrderFiles.readExcelRows(file));
                }
                else {
                    readRandomOrderFile(file);
                }
            }
            catch (IOException | RuntimeException e) {
                feedback("Error reading " + file.getName() + ": " + e.getMessage());
            }
            int added = theRandomOrderLists.getNumberOfLists() - before;
            if (added > 0) {
                feedback("Loaded " + added + " list(s) from '" + file.getName() + "'.");
            }
        }
        showListNr(theRandomOrderLists.getNumberOfLists());
    }

    /**
     * The text is split with the stimulus file's text format, not one guessed from this file's
     * extension, so order files must use the same separator as the stimuli.
     */
    private void readRandomOrderFile(File file) throws IOException {
        // Detect the encoding
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), encoding(file))) {
            importOrders(OrderFiles.readTextRows(reader, theStimuli.textFormat));
        }
    }

    /**
     * Each parsed order first has its same/different columns updated, then is added.
     * addRandomOrder returns false for an order that already exists, and that order is reported
     * and skipped.
     */
    private void importOrders(List<List<String>> rows) throws IOException {
        for (RandomOrder order : OrderFiles.readOrders(this, theStimuli, rows)) {
            theRandomOrderLists.updateSameDifferentColumns(order);
            if (!theRandomOrderLists.addRandomOrder(order)) {
                feedback("Random order already exists! List not added.");
            }
        }
    }

    /**
     * fillers.txt is always taken from the current lastStimulusFolder and split with the stimulus
     * text format. A read failure is rethrown with the file name added to the message.
     */
    private List<List<String>> readFillers() throws IOException {
        File file = new File(PRLG.prefs.get("lastStimulusFolder", System.getProperty("user.home")), "fillers.txt");
        try (InputStreamReader input = new InputStreamReader(new FileInputStream(file), encoding(file))) {
            return OrderFiles.readTextRows(input, theStimuli.textFormat);
        }
        catch (IOException e) {
            throw new IOException("Unable to read fillers.txt: " + e.getMessage(), e);
        }
    }

    /**
     * Resets the filler state on every call, so turning Read Fillers off takes effect at the next
     * save. With the box ticked, the block size must parse to a positive integer, otherwise
     * IllegalArgumentException is thrown, which the save methods catch and report.
     */
    private void prepareFillers() throws IOException {
        fillers = List.of();
        blockSize = 0;
        if (onEventThread(() -> cRf.isSelected())) {
            String size = onEventThread(() -> fBlockSize.getText().trim());
            try {
                blockSize = Integer.parseInt(size);
            }
            catch (NumberFormatException e) {
                throw new IllegalArgumentException("Filler block size must be a positive integer.");
            }
            if (blockSize <= 0) {
                throw new IllegalArgumentException("Filler block size must be positive.");
            }
            fillers = readFillers();
            // The built rows are discarded. Laying out the first order with the fillers only makes
            // any error from presentationRows surface here, before a file is written.
            if (!theRandomOrderLists.getAllRandomOrders().isEmpty()) {
                OrderFiles.presentationRows(theRandomOrderLists.getAllRandomOrders().get(0), fillers, blockSize);
            }
        }
    }

    // initialize stuff after each file open
    public void firstRun() {

        if (!SwingUtilities.isEventDispatchThread()) {
            onEventThread(this::firstRun);
            return;
        }

        theRandomOrderLists = new RandomOrderLists(this, theStimuli);

        // update labels
        lStimulusFN.setText(theStimuli.getFileName());

        // update panels
        updateConstraintEditPanel();
        updateConstraintsListPanel();

        // update randomize button
        this.getRootPane().setDefaultButton(bRandomize);

        // remove all previously generated lists
        cmdRemoveAllLists();
    }

    /**
     * Replaces the info window text with the file name, the header row when one was read, and all
     * stimulus rows. The text is written without an extra trailing newline.
     */
    public final void cmdShowStimuli() {
        StringBuilder sb = new StringBuilder();

        cmdClearInfoWindow();

        sb.append("Stimulus file: ").append(theStimuli.getFileName()).append(NEWLINE);
        if (theStimuli.hasHeader()) {
            sb.append(theStimuli.getHeaderStr(true));
            sb.append(NEWLINE);
        }
        sb.append(theStimuli.stimuliToString(true));
        feedback_without_newline(sb.toString());
    }

    // cmdOpenOutputFolder
    public final void cmdOpenOutputFolder
    () {
        try {
            // Get the last used folder from preferences
            String lastFolder = PRLG.prefs.get("lastStimulusFolder", System.getProperty("user.home"));

            // Open the folder in the system's file explorer
            Desktop.getDesktop().open(new File(lastFolder));
        }
        catch (IOException e) {
            feedback("Error opening output folder: " + e.getMessage());
            LOGGER.log(Level.SEVERE, "IOException: {0}", e.toString());
        }
        catch (Exception e) {
            feedback("Unexpected error: " + e.getMessage());
            LOGGER.log(Level.SEVERE, "Unexpected error: {0}", e.toString());
        }
    }

    /**
     * Safe to call from any thread. Off the event thread it forwards itself and waits.
     */
    public final void cmdClearInfoWindow() {
        if (!SwingUtilities.isEventDispatchThread()) {
            onEventThread(this::cmdClearInfoWindow);
            return;
        }
        feedbackTextArea.setText("");
    }

    /**
     * The button text is the toggle state: it reads Randomize when idle and the bold Stop label
     * set by disableGUIwhileBusy while generating. So a second click stops the run instead of
     * starting another.
     */
    public final void cmdGenerate() {
        if (bRandomize.getText().equals("Randomize")) {
            startGenerate();
        }
        else {
            stopGenerate();
        }
    }

    /**
     * Passing true to disableGUIwhileBusy keeps the Randomize button enabled as a Stop button
     * during the run.
     */
    public final void startGenerate() {
        setWaitCursor();
        disableGUIwhileBusy(true);
        theGenerateThread = new GenerateThread(this);
        theGenerateThread.setFunction(GenerateThread.Type.GENERATE);
        theGenerateThread.start();
    }

    /**
     * Does nothing when no generation thread is alive. Otherwise it asks the thread to stop and
     * disables the button until enableGUIafterFinishing resets its label.
     */
    public final void stopGenerate() {
        if (theGenerateThread != null && theGenerateThread.isAlive()) {
            theGenerateThread.stopScript();
            bRandomize.setText("Stopping...");
            bRandomize.setEnabled(false);
        }
    }

    /**
     * Disables everything that could start another operation or change the data. It has no thread
     * check, so it must run on the event thread, as the cmd methods calling it do. With generating
     * set, Randomize turns into an enabled Stop button instead of being disabled.
     */
    public void disableGUIwhileBusy(boolean generating) {
        if (cbStimulusColumn != null) {
            cbStimulusColumn.setEnabled(false);
        }

        cRf.setEnabled(false);
        fBlockSize.setEnabled(false);

        bSelectStimulusFile.setEnabled(false);
        cHeader.setEnabled(false);
        cbSeparator.setEnabled(false);

        bShowC.setEnabled(false);
        bShowStimuli.setEnabled(false);

        bShowAllGeneratedLists.setEnabled(false);
        bSaveAllGenerated.setEnabled(false);
        bResetGeneratedLists.setEnabled(false);
        bReverseAllLists.setEnabled(false);

        if (bAddC != null) {
            bAddC.setEnabled(false);
        }
        if (bRemoveAllC != null) {
            bRemoveAllC.setEnabled(false);
        }
        if (bAdd_SD_C != null) {
            bAdd_SD_C.setEnabled(false);
        }

        mOpenStimulusFile.setEnabled(false);
        mOpenRandomList.setEnabled(false);

        mSaveEachGeneratedList.setEnabled(false);
        mExportToExcel.setEnabled(false);
        mSaveGeneratedLists.setEnabled(false);

        mRandomize.setEnabled(false);

        mShowStimuli.setEnabled(false);
        mShowList.setEnabled(false);
        mShowRandomness.setEnabled(false);
        mWriteRandomness.setEnabled(false);

        if (generating) {
            bRandomize.setText("<html><b>Stop</b></html>");
        }
        else {
            bRandomize.setEnabled(false);
        }
    }

    /**
     * Re-enables controls according to what exists. File and separator controls are always
     * enabled; stimulus-dependent controls need theStimuli; list-dependent ones need at least one
     * generated list. It relies on firstRun having created theRandomOrderLists whenever theStimuli
     * is set.
     */
    public void enableGUIafterFinishing(boolean wasGenerating) {
        if (!SwingUtilities.isEventDispatchThread()) {
            onEventThread(() -> enableGUIafterFinishing(wasGenerating));
            return;
        }
        final boolean hasStimuli = theStimuli != null;
        final boolean hasLists = hasStimuli && theRandomOrderLists.getNumberOfLists() > 0;

        bSelectStimulusFile.setEnabled(true);
        cHeader.setEnabled(true);
        cbSeparator.setEnabled(true);

        mOpenStimulusFile.setEnabled(true);
        mOpenRandomList.setEnabled(hasStimuli);
        bShowStimuli.setEnabled(hasStimuli);
        mShowStimuli.setEnabled(hasStimuli);
        bShowC.setEnabled(hasStimuli);
        cRf.setEnabled(hasStimuli);
        fBlockSize.setEnabled(hasStimuli);

        // Add Constraint and Add Equal SD are enabled only when their column box has entries. A
        // file whose only column is itemNr leaves both disabled.
        if (hasStimuli) {
            bAddC.setEnabled(cbColumn.getItemCount() > 0);
            bAdd_SD_C.setEnabled(cb_SD_Column.getItemCount() > 0);
            bRemoveAllC.setEnabled(true);
            cbStimulusColumn.setEnabled(true);
        }

        bShowAllGeneratedLists.setEnabled(hasLists);
        bReverseAllLists.setEnabled(hasLists);
        bResetGeneratedLists.setEnabled(hasLists);
        bSaveAllGenerated.setEnabled(hasLists);
        mSaveEachGeneratedList.setEnabled(hasLists);
        mExportToExcel.setEnabled(hasLists);
        mSaveGeneratedLists.setEnabled(hasLists);

        mShowList.setEnabled(hasLists);
        mShowRandomness.setEnabled(hasLists);
        mWriteRandomness.setEnabled(hasLists);

        mRandomize.setEnabled(hasStimuli);

        // Only a finished generation restores the Randomize label. Other operations never changed
        // it, they only disabled the button.
        if (wasGenerating) {
            bRandomize.setText("Randomize");
        }
        bRandomize.setEnabled(hasStimuli);
    }

    /**
     * Adds up to the requested number of new orders, one per loop pass, updating the counter after
     * each. It ends early on a stop request or when RandomOrderLists cannot find another order.
     * Asking for 5 when only 3 valid distinct orders remain adds 3 and prints the failure message.
     */
    public final void generate() {
        // The count is read on the event thread. Text that is not an integer makes parseInt throw
        // from here, before any list is generated.
        final int numberOfLists = onEventThread(() -> Integer.parseInt(fNrOfLists.getText()));

        for (int i = 0; i < numberOfLists; i++) {
            if (!theGenerateThread.doIhaveToStop()) {

                if (theRandomOrderLists.generate(theGenerateThread)) { // returns true when generated a random order

                    // update number of lists generated
                    showListNr(theRandomOrderLists.getNumberOfLists());
                }
                else { // cannot find new random order

                    // A failed generate call caused by a stop request is not reported as a
                    // failure. The message appears only when no stop was requested.
                    if (!theGenerateThread.doIhaveToStop()) {

                        LOGGER.log(Level.INFO, "Unable to generate new random order.");
                        feedback("Unable to find a new random order. Check the constraints and requested number of lists.");
                    }
                    break;
                }
            }
            else {
                break;
            }
        }
    }

    /**
     * Reversal runs on a GenerateThread like generation, but the Randomize button is disabled and
     * not turned into Stop.
     */
    public void cmdGenerateReverseLists() {
        setWaitCursor();
        disableGUIwhileBusy(false);
        theGenerateThread = new GenerateThread(this);
        theGenerateThread.setFunction(GenerateThread.Type.REVERSE_LISTS);
        theGenerateThread.start();
    }

    /**
     * Reports how many reversed lists were added as the difference of the list count before and
     * after. reverseAllLists gets the current stimulus column, which may skip some reversals, so
     * the count can be smaller than the number of lists.
     */
    public void reverseLists() {
        // get current number of lists
        final int currentNr = theRandomOrderLists.getNumberOfLists();
        theRandomOrderLists.reverseAllLists(theGenerateThread, getStimulusColumn());
        // get new number
        final int newNr = theRandomOrderLists.getNumberOfLists();
        showListNr(newNr);

        feedback("Number of reversed lists added: " + (newNr - currentNr));
    }

    /**
     * Builds the numbered file name for list n of max from the stimulus file name. Everything
     * before the last dot is kept, then an underscore, the zero-padded number and either the
     * original or the given extension. For words.v2.txt with n 3, max 12 and no extension this
     * gives words.v2_03.txt; for a name without a dot it gives words_03 with no extension.
     */
    public String createOutputFilename
    (int n, int max, String file_extension) {
        // get base filename
        String fn = theStimuli.getFileName();
        String[] e = fn.split("[.]");
        StringBuilder sb = new StringBuilder();
        if (e.length > 1) {
            int last = e.length - 1;
            for (int c = 0; c < last; c++) {
                if (c > 0) {
                    sb.append(".");
                }
                sb.append(e[c]);
            }

            sb.append("_").append(prefix_zeros(n, max));
            sb.append(".");
            if (file_extension.equals("")) {
                sb.append(e[last]);
            }
            else {
                sb.append(file_extension);
            }
        }
        else {
            sb.append(fn).append("_").append(prefix_zeros(n, max));
        }
        return sb.toString();
    }

    /**
     * Pads n to the number of digits in max. With max 12 the format becomes %02d, so 3 turns into
     * 03. With max 100 it becomes %03d, so 7 turns into 007. Numbers longer than the width are not
     * cut.
     */
    private String prefix_zeros
    (int n, int max) {
        int d = String.valueOf(max).length();
        String format = String.format("%%0%dd", d);
        return String.format(format, n);
    }

    /**
     * Building the text for all lists can be slow, so it runs on a GenerateThread with the
     * controls disabled.
     */
    public void cmdShowAllLists() {
        setWaitCursor();
        disableGUIwhileBusy(false);
        theGenerateThread = new GenerateThread(this);
        theGenerateThread.setFunction(GenerateThread.Type.SHOW_LISTS);
        theGenerateThread.start();
    }

    /**
     * The info window is cleared first, so it shows only the list dump.
     */
    public void showAllLists() {
        cmdClearInfoWindow();
        feedback_without_newline(theRandomOrderLists.showAllLists());
    }

    public void cmdShowRandomness() {
        setWaitCursor();
        disableGUIwhileBusy(false);
        theGenerateThread = new GenerateThread(this);
        theGenerateThread.setFunction(GenerateThread.Type.RANDOMNESS);
        theGenerateThread.start();
    }

    public void showRandomness() {
        cmdClearInfoWindow();
        feedback_without_newline(theRandomOrderLists.randomnessReport());
    }

    /**
     * Deletes every generated order and disables every control that needs lists. It forwards
     * itself to the event thread when called elsewhere. firstRun and every constraint change call
     * it, so no order made under old constraints remains.
     */
    public final void cmdRemoveAllLists() {

        if (!SwingUtilities.isEventDispatchThread()) {
            onEventThread(this::cmdRemoveAllLists);
            return;
        }

        theRandomOrderLists.removeAllOrders();

        tfLists.setText(Integer.toString(theRandomOrderLists.getNumberOfLists()));

        bSaveAllGenerated.setEnabled(false);
        bShowAllGeneratedLists.setEnabled(false);
        bReverseAllLists.setEnabled(false);
        bResetGeneratedLists.setEnabled(false);
        mSaveEachGeneratedList.setEnabled(false);
        mExportToExcel.setEnabled(false);
        mSaveGeneratedLists.setEnabled(false);
        mShowList.setEnabled(false);
        mShowRandomness.setEnabled(false);
        mWriteRandomness.setEnabled(false);
    }

    /**
     * Asks where to save the randomness report and starts a WriteThread for it. The chosen folder
     * becomes lastStimulusFolder. Cancelling leaves the controls enabled, because they are only
     * disabled after a file has been chosen.
     */
    public void cmdWriteRandomnessInfo() {
        FileDialog fileDialog = new FileDialog(this, "Save file", FileDialog.SAVE);
        fileDialog.setDirectory(PRLG.prefs.get("lastStimulusFolder", System.getProperty("user.home")));
        fileDialog.setFile("randomness_info.txt");
        fileDialog.setVisible(true);

        if (fileDialog.getDirectory() != null && fileDialog.getFile() != null) {
            PRLG.prefs.put("lastStimulusFolder", fileDialog.getDirectory());

            File outFile = new File(fileDialog.getDirectory(), fileDialog.getFile());

            setWaitCursor();
            disableGUIwhileBusy(false);
            theWriteThread = new WriteThread(this);
            theWriteThread.setFunction(WriteThread.Type.WRITE_RANDOMNESS);
            theWriteThread.setFile(outFile);
            theWriteThread.start();
        }
    }

    /**
     * No dialog is shown: the Excel files go to lastStimulusFolder with names from
     * createOutputFilename, and overwrites are confirmed file by file.
     */
    public void cmdExportToExcel() {
        setWaitCursor();
        disableGUIwhileBusy(false);
        theWriteThread = new WriteThread(this);
        theWriteThread.setFunction(WriteThread.Type.EXPORT_TO_EXCEL);
        theWriteThread.start();
    }

    // Get the column index for a given column name
    private int getHeaderColumnIndex
    (final String columnName) {
        final List<String> header = theStimuli.getHeader();
        // Find the index (position) of the specified column name in the header
        return header.indexOf(columnName);
    }

    /**
     * Builds a MAX_SAME constraint from the three combo boxes. The column name becomes a header
     * index. addConstraint reports with false that it did not take the constraint, and then
     * nothing else changes. After a successful add, all generated lists are deleted so none remain
     * that were made without the new constraint.
     */
    public void cmdAddConstraint
    () {
        final int nBack = Integer.parseInt(cbNback.getSelectedItem().toString());
        final int nColumn = getHeaderColumnIndex(cbColumn.getSelectedItem().toString());
        final int nSame = Integer.parseInt(cbSame.getSelectedItem().toString());

        final Constraint c = new Constraint(nBack, nColumn, nSame, Constraint.Type.MAX_SAME);
        final boolean success = theRandomOrderLists.addConstraint(c);

        if (success) { // successfully added
            // remove all generated lists
            cmdRemoveAllLists();
            // add to list
            updateConstraintsListPanel();
        }
    }

    /**
     * Adds an EQUAL_LEVELS constraint with nSame 0, which the constraint table shows as SD - Equal
     * n. On success, a same/different column is added to the stimuli. The editor is then rebuilt,
     * so the new column shows in the stimulus and constraint boxes but not in the SD column box.
     */
    public void cmdAddEqualSDConstraint
    () {
        final int nBack = Integer.parseInt(cb_SD_Nback.getSelectedItem().toString());
        final int nColumn = getHeaderColumnIndex(cb_SD_Column.getSelectedItem().toString());

        final Constraint c = new Constraint(nBack, nColumn, 0, Constraint.Type.EQUAL_LEVELS);
        final boolean success = theRandomOrderLists.addConstraint(c);

        if (success) { // constraint was added

            // add same/different data column to stimuli
            theStimuli.addSameDifferent(c);
            // remove all generated lists
            cmdRemoveAllLists();
            // update combo boxes with same/different columns
            updateConstraintEditPanel();
            updateConstraintsListPanel();
        }
    }

    /**
     * Clears the constraints and the lists generated under them, then rebuilds both panels. The
     * editor rebuild keeps combo box selections where their index still exists.
     */
    public void cmdRemoveAllConstraints
    () {
        theRandomOrderLists.resetConstraints();
        cmdRemoveAllLists();
        updateConstraintEditPanel();
        updateConstraintsListPanel();
    }

    /**
     * Writes the per-column level summary to the info window without clearing it first.
     */
    public void cmdShowColumnLevels
    () {
        feedback(theStimuli.findRange());
    }

    /**
     * Only deletes the generated lists through cmdRemoveAllLists; the constraint list itself is
     * left as it is.
     */
    public void cmdRemoveConstraint
    () {
        // remove generated lists
        cmdRemoveAllLists();
    }

    /**
     * Runs on a WriteThread. Any failure is reported in the info window. The finally block always
     * restores the controls and cursor, whether or not the write worked.
     */
    public final void writeRandomness(File outputFile) {
        try {
            OrderFiles.writeReport(outputFile, theRandomOrderLists.randomnessReport());
            feedback("Saved randomness info file: " + outputFile.getName());
        }
        catch (IOException | RuntimeException e) {
            feedback("Error saving randomness: " + e.getMessage());
        }
        finally {
            finishBackgroundOperation(false);
        }
    }

    public final void exportToExcel() {
        exportEachList(true);
    }

    /**
     * Asks on the event thread whether to overwrite an existing file. The four button positions
     * map to the four Overwrite values. Closing the dialog returns -1, which maps to CANCEL.
     */
    private OrderFiles.Overwrite confirmOverwrite(File file) {
        return onEventThread(() -> {
            String[] options = {"Yes", "No", "Yes to All", "No to All"};
            int choice = JOptionPane.showOptionDialog(this,
                    "File: '" + file.getName() + "' already exists. Overwrite?",
                    "File already exists",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            return switch (choice) {
                case 0 ->
                    OrderFiles.Overwrite.YES;
                case 1 ->
                    OrderFiles.Overwrite.NO;
                case 2 ->
                    OrderFiles.Overwrite.YES_TO_ALL;
                case 3 ->
                    OrderFiles.Overwrite.NO_TO_ALL;
                default ->
                    OrderFiles.Overwrite.CANCEL;
            };
        });
    }

    /**
     * Shared by the text and Excel exports. It prepares the fillers, then lets
     * OrderFiles.exportBatch write one file per list into lastStimulusFolder. Files are numbered
     * from 1 and padded to the width of the list count, so 12 lists give names ending _01 to _12.
     */
    private void exportEachList(boolean excel) {
        try {
            // read fillers if requested
            prepareFillers();
            int count = theRandomOrderLists.getNumberOfLists();
            File folder = new File(PRLG.prefs.get("lastStimulusFolder", System.getProperty("user.home")));
            // Excel always uses xlsx. Text files take the stimulus text format's extension, which
            // is read on the event thread.
            String extension = excel ? "xlsx" : onEventThread(this::determineFileExtension);
            // exportBatch gets a name for each 0-based index, the overwrite prompt and a writer
            // callback. The writer reports each saved file, so skipped files produce no message.
            OrderFiles.exportBatch(folder, count,
                    index -> createOutputFilename(index + 1, count, extension), this::confirmOverwrite,
                    (file, index) -> {
                        if (excel) {
                            OrderFiles.writeWorkbook(theRandomOrderLists.getAllRandomOrders().get(index), file, index + 1, fillers, blockSize);
                        }
                        else {
                            try (BufferedWriter stream = Files.newBufferedWriter(file.toPath())) {
                                theRandomOrderLists.writeOrder(stream, index, fillers, blockSize, true);
                            }
                        }
                        feedback("Saved file: " + file.getName());
                    });
        }
        catch (IOException | IllegalArgumentException e) {
            feedback("Error saving lists: " + e.getMessage());
        }
        finally {
            finishBackgroundOperation(false);
        }
    }

    /**
     * Writes one order as a workbook with the filler state left by the last prepareFillers call.
     * It returns true when writing failed and false when it succeeded.
     */
    public final boolean saveAsWorkbook(RandomOrder order, String outputFile, int listNr) {
        try {
            OrderFiles.writeWorkbook(order, new File(outputFile), listNr, fillers, blockSize);
            return false;
        }
        catch (IOException | IllegalArgumentException e) {
            feedback("Error saving Excel file: " + e.getMessage());
            return true;
        }
    }

    /**
     * Asks for one output file for all lists, proposing all_lists with the stimulus file's
     * extension. The chosen folder becomes lastStimulusFolder, and a WriteThread with WRITE_ORDERS
     * does the writing.
     */
    public final void cmdSaveAllLists() {
        FileDialog fileDialog = new FileDialog(this, "Save file", FileDialog.SAVE);
        fileDialog.setDirectory(PRLG.prefs.get("lastStimulusFolder", System.getProperty("user.home")));

        String fileExtension = determineFileExtension();
        fileDialog.setFile("all_lists." + fileExtension);

        fileDialog.setVisible(true);

        String selectedFolder = fileDialog.getDirectory();
        String selectedFile = fileDialog.getFile();

        if (selectedFolder != null && selectedFile != null) {

            selectedFile = selectedFolder + selectedFile;
            PRLG.prefs.put("lastStimulusFolder", fileDialog.getDirectory());

            File outFile = new File(selectedFile);

            setWaitCursor();
            disableGUIwhileBusy(false);
            theWriteThread = new WriteThread(this);
            theWriteThread.setFunction(WriteThread.Type.WRITE_ORDERS);
            theWriteThread.setFile(outFile);
            theWriteThread.start();
        }
    }

    /**
     * Starts a WriteThread with WRITE_SEPARATE_ORDERS, without a dialog; the destination is
     * lastStimulusFolder.
     */
    public final void cmdSaveEachList() {
        setWaitCursor();
        disableGUIwhileBusy(false);
        theWriteThread = new WriteThread(this);
        theWriteThread.setFunction(WriteThread.Type.WRITE_SEPARATE_ORDERS);
        theWriteThread.start();
    }

    public final void saveEachList() {
        exportEachList(false);
    }

    /**
     * Needs loaded stimuli; the extension comes from the text format chosen when the stimulus file
     * was read.
     */
    public final String determineFileExtension
    () {
        return theStimuli.textFormat.extension;
    }

    /**
     * Writes all orders, one after another, into one file, with the current filler settings. The
     * last argument of writeOrder is true only for the first list, unlike saveList and
     * exportEachList, which pass true for each file. Errors are reported, and the controls are
     * always restored.
     */
    public final void saveOrders(File outputFile) {

        try {
            prepareFillers();
            try (BufferedWriter output = Files.newBufferedWriter(outputFile.toPath())) {
                for (int n = 0; n < theRandomOrderLists.getNumberOfLists(); n++) {
                    theRandomOrderLists.writeOrder(output, n, fillers, blockSize, n == 0);
                }
            }
            feedback("Saved all generated lists as single file: " + outputFile.getName());
        }
        catch (IOException | IllegalArgumentException e) {
            feedback("Error saving order: " + e.getMessage());
        }
        finally {
            finishBackgroundOperation(false);
        }
    }

    /**
     * Writes list n to the given name in lastStimulusFolder, with fillers prepared first. Errors
     * are reported in the info window. This method does not restore the controls itself.
     */
    public final void saveList(String fileName, int n) {
        File file = new File(PRLG.prefs.get("lastStimulusFolder", System.getProperty("user.home")), fileName);

        try {
            prepareFillers();
            try (BufferedWriter output = Files.newBufferedWriter(file.toPath())) {
                theRandomOrderLists.writeOrder(output, n, fillers, blockSize, true);
            }
        }
        catch (IOException | IllegalArgumentException e) {
            feedback("Error saving order: " + e.getMessage());
        }
    }

    /**
     * Ends every write path. Re-enabling the controls and restoring the cursor run as one
     * event-thread task, so the user never sees enabled controls with a busy cursor.
     */
    public void finishBackgroundOperation(boolean generating) {
        onEventThread(() -> {
            enableGUIafterFinishing(generating);
            setNormalCursor();
        });
    }

    /**
     * Adapts a Runnable to the Supplier version. Lambdas that return a value, such as reading a
     * checkbox, resolve to the Supplier overload and give that value back.
     */
    private static void onEventThread(Runnable action) {
        onEventThread(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Runs the action on the event thread and waits for its result. On the event thread it runs
     * directly, because SwingUtilities.invokeAndWait throws an Error when called from that thread.
     * An interrupt keeps the thread's interrupt flag set; every failure is rethrown as
     * IllegalStateException with the original cause.
     */
    private static <T> T onEventThread(Supplier<T> action) {
        if (SwingUtilities.isEventDispatchThread()) {
            return action.get();
        }
        // The FutureTask captures the action's result or exception, so task.get delivers it to the
        // waiting thread, with failures wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<>(() -> action.get());
        try {
            SwingUtilities.invokeAndWait(task);
            return task.get();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while updating the interface", e);
        }
        catch (InvocationTargetException | ExecutionException e) {
            throw new IllegalStateException("Unable to update the interface", e.getCause());
        }
    }

    /**
     * Appends one line to the info window from any thread. Off the event thread, the caller waits
     * until the text has been appended. Moving the caret to the end scrolls the view to the newest
     * line.
     */
    public final void feedback
    (String s) {
        if (!SwingUtilities.isEventDispatchThread()) {
            onEventThread(() -> feedback(s));
            return;
        }
        feedbackTextArea.append(s + NEWLINE);
        feedbackTextArea.setCaretPosition(feedbackTextArea.getDocument().getLength());
    }

    // Appends s to the info window without a trailing newline
    public final void feedback_without_newline
    (String s) {
        if (!SwingUtilities.isEventDispatchThread()) {
            onEventThread(() -> feedback_without_newline(s));
            return;
        }

        feedbackTextArea.append(s);
        feedbackTextArea.setCaretPosition(feedbackTextArea.getDocument().getLength());
    }

    /**
     * Fetches the published version number off the event thread with a SwingWorker, then shows the
     * result from done, which Swing runs on the event thread. startUp controls whether an
     * up-to-date result or an unreachable server leads to a dialog or is handled silently.
     */
    public final void checkForNewVersionApp
    (boolean startUp) {

        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                return checkURLForNewVersion(PRLG.URL_VERSION);
            }

            @Override
            protected void done() {
                try {
                    showVersionCheckResult(startUp, get());
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                catch (ExecutionException e) {
                    LOGGER.log(Level.WARNING, "Update check failed", e.getCause());
                }
            }
        }.execute();
    }

    /**
     * An empty availableVersion means the fetch failed. Otherwise the versions are compared; a
     * negative result means a newer version exists and leads to a dialog offering to open the
     * download page. When the check ran at startup, neither an up-to-date result nor a failure
     * shows a dialog.
     */
    private void showVersionCheckResult(boolean startUp, String availableVersion) {
        int newVersion = -9999;
        StringBuilder sb = new StringBuilder();

        if (!availableVersion.equals("")) {
            // compareVersion(current, available) is negative when the available version is higher.
            // Current 2.3 against available 2.10 gives 3 minus 10, which is -7, so the
            // newer-version dialog appears.
            newVersion = compareVersion(PRLG.VERSION, availableVersion);

            System.out.println("Current version: " + PRLG.VERSION);
            System.out.println("Available version: " + availableVersion);
            System.out.println("New version: " + newVersion);

            // A newer version is available
            if (newVersion < 0) {
                LOGGER.log(Level.INFO, "A new version of {0} is now available, version: {1}.", new Object[]{"PRLG", availableVersion});

                Object[] options = {"Open", "Cancel"};

                sb.append("Current version: ").append(PRLG.VERSION).append(PRLG.NEWLINE);
                sb.append("New version: ").append(availableVersion).append(PRLG.NEWLINE).append(PRLG.NEWLINE);
                sb.append("Click on the 'Open' button to visit the program's website").append(PRLG.NEWLINE);
                sb.append("where you can download version: ").append(availableVersion).append(PRLG.NEWLINE);

                final int selectedOption = JOptionPane.showOptionDialog(null, sb.toString(),
                        "A new version of PRLG is available!", JOptionPane.YES_NO_OPTION,
                        JOptionPane.ERROR_MESSAGE, null, options, options[0]);

                // showOptionDialog returns the index of the button pressed, so 0 is Open. Closing
                // the dialog returns -1 and opens nothing.
                if (selectedOption == 0) {
                    // open the website
                    openTheURL(PRLG.URL_APPLICATION);
                }
            }
            else if (newVersion >= 0) {
                if (!startUp) {
                    Object[] options = {"Continue"};

                    sb.append("You are using the latest version of ").append("PRLG").append(".").append(PRLG.NEWLINE).append(PRLG.NEWLINE);

                    JOptionPane.showOptionDialog(null, sb.toString(), "PRLG - Up to date",
                            JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
                }
                else { // Update check happened at startup and the User is on the latest version
                    LOGGER.log(Level.INFO, "You are using the latest version [{0}].", PRLG.VERSION);
                }
            }
        }
        else { // URL is not available
            if (!startUp) {
                LOGGER.log(Level.WARNING, "Unable to check whether a new version of {0} is available.", "PRLG");

                Object[] options = {"Continue"};

                sb.append("Unable to check what the latest version of ").append("PRLG").append(" is.").append(PRLG.NEWLINE);
                sb.append("Network unavailable or error.").append(PRLG.NEWLINE);

                JOptionPane.showOptionDialog(null, sb.toString(), "Problem accessing URL",
                        JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
            }
        }
    }

    /**
     * Returns the fetched version text, or an empty string after logging any I/O or URI error.
     * showVersionCheckResult treats the empty string as unavailable.
     */
    public final String checkURLForNewVersion
    (String urlString) {
        try {
            return UpdateChecker.fetchVersion(urlString, 5000);
        } catch (IOException | URISyntaxException e) {
            LOGGER.log(Level.WARNING, "Unable to check for updates", e);
            return "";
        }
    }

    /**
     * Compares dot-separated numeric versions part by part and returns the difference of the first
     * unequal parts, or 0. Missing parts count as 0: 1.10 against 1.9 gives 1, and 2.0 against 2
     * gives 0. A part that is not a number makes parseInt throw NumberFormatException.
     */
    public final int compareVersion
    (String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");

        int length = Math.max(parts1.length, parts2.length);

        for (int i = 0; i < length; i++) {
            int num1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int num2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;

            if (num1 != num2) {
                return num1 - num2;
            }
        }
        return 0;
    }

    /**
     * Opens the address in the default browser where the Desktop API is supported. A malformed
     * address and browser errors are only logged, not shown to the user.
     */
    public final void openTheURL
    (String theURLstr) {
        URI uri = null;
        try {
            uri = new URI(theURLstr);
        }
        catch (URISyntaxException ex) {
            LOGGER.log(Level.SEVERE, "Unable to create URL: ", ex.toString());
        }
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(uri);
            }
            catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "IOException: ", ex.toString());
            }
        }
        else {
            LOGGER.log(Level.SEVERE, "Desktop not supported.");
        }
    }

    /**
     * Has no event-thread check, unlike setNormalCursor, so it is called only from the cmd methods
     * that already run on that thread.
     */
    public void setWaitCursor() {
        Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
        this.setCursor(hourglassCursor);
    }

    /**
     * Forwards itself to the event thread when called from a worker, so background code can reset
     * the cursor directly.
     */
    public void setNormalCursor() {
        if (!SwingUtilities.isEventDispatchThread()) {
            onEventThread(this::setNormalCursor);
            return;
        }
        Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        this.setCursor(normalCursor);
    }

    /**
     * Reads the stimulus column choice on the event thread and returns an empty string when
     * nothing is selected. The combo box must exist, which holds once a stimulus file has loaded.
     */
    public String getStimulusColumn() {
        return onEventThread(() -> Objects.toString(cbStimulusColumn.getSelectedItem(), ""));
    }
}
