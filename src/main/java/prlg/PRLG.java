/*
 * Starts the application and holds the constants, logger, preferences node and random generator
 * that other classes read as static state. main first picks a per-platform log folder, attaches a
 * file handler and logs a header with the version and every system property. It then sets the
 * random generator and builds the main window on the Swing event thread. Code that expects the
 * file handler or java_random_generator to be set relies on main having reached those steps first.
 */
package prlg;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;
import java.util.random.RandomGenerator;

import javax.swing.ImageIcon;

/*
    PRLG (PseudoRandom List Generator)

    Goal: generate pseudo random orders for lists with stimuli
    in such a way that the pseudo random order adheres to constraints
    that the user can specify.

 */
public class PRLG {

    static final String APPLICATION_STR = "PseudoRandom List Generator (PRLG)";
    static final String SHORTNAME = "PRLG";
    /**
     * The icon is loaded from a classpath resource when the class is initialised, before main
     * runs.
     */
    static final ImageIcon APP_ICON = new ImageIcon(PRLG.class.getResource("/icons/prlg.png"));
    /**
     * Computed during static initialisation, so a missing or unreadable version resource throws
     * there, the class fails to initialise and the program cannot start.
     */
    static final String VERSION = readVersion();
    static final String DATE = "1 December 2026";
    static final String AUTHOR = "Alex Sample";
    static final String EMAIL = "alex.sample@mail.example";
    static final String URL_VERSION = "https://prlg.example/prlg/PRLGversion2.htm";
    static final String URL_APPLICATION = "https://prlg.example/prlg/";
    static final String LOGFILENAME = "PRLG.log";
    static final String PREFERENCES_FILENAME = "PRLG.preferences";
    static final String NEWLINE = System.getProperty("line.separator");
    static final String FILE_SEPARATOR = System.getProperty("file.separator");
    static final Logger LOGGER = Logger.getLogger(PRLG.class.getName());
    /**
     * Stays null until main assigns it just before the window is created; it is not final because
     * of that late assignment.
     */
    static RandomGenerator java_random_generator;
    /**
     * Preferences are stored per user under a node derived from this class's package;
     * LAST_STIMULUS_FOLDER_KEY is a key used within that node.
     */
    static final Preferences prefs = Preferences.userNodeForPackage(PRLG.class);
    static final String LAST_STIMULUS_FOLDER_KEY = "lastStimulusFolder";

    private static String readVersion() {
        try (InputStream input = PRLG.class.getResourceAsStream("/prlg-version.txt")) {
            if (input == null) {
                throw new IllegalStateException("PRLG version resource is missing");
            }
            // Reads the whole resource, decodes it as US-ASCII and strips surrounding whitespace
            // so a trailing newline in the file does not end up in the version string.
            return new String(input.readAllBytes(), StandardCharsets.US_ASCII).strip();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the PRLG version", e);
        }
    }

    /**
     * true if the program is running on Mac OS X
     *
     * @return returns the true if running on Mac OS X (Apple)
     */
    static public boolean runningOnMac() {
        String osName = System.getProperty("os.name");
        // A plain substring test on os.name: any value containing "OS X" counts as Mac.
        return osName.contains("OS X");
    } // runningOnMac

    /**
     *
     * @param args args
     */
    public static void main(String[] args) {
        String theLogFile;
        String logDir;
        // Chooses the log folder: Application Support on Mac, the APPDATA folder on Windows,
        // otherwise ~/.config, each with a PRLG subfolder.
        if (runningOnMac()) {
            logDir = System.getProperty("user.home") + FILE_SEPARATOR + "Library"
                    + FILE_SEPARATOR + "Application Support" + FILE_SEPARATOR
                    + "PRLG";
        } else if (System.getProperty("os.name").toLowerCase().contains("win")) {
            logDir = System.getenv("APPDATA") + FILE_SEPARATOR + "PRLG";  
        } else {
            logDir = System.getProperty("user.home") + FILE_SEPARATOR + ".config"
                    + FILE_SEPARATOR + "PRLG";
        }

        File logDirFile = new File(logDir);
        // mkdirs also creates missing parent folders; its result is not checked, so a failure only
        // shows when the FileHandler below cannot open its file.
        if (!logDirFile.exists()) {
            logDirFile.mkdirs();
        }
        theLogFile = logDir + FILE_SEPARATOR + "PRLG.log";

        // We set the name of the logfile to LOGFILENAME
        FileHandler f;
        try {
            // SimpleFormatter replaces FileHandler's default XML output with readable text; if
            // opening fails, a message goes to stderr and the program continues with the logger's
            // existing handlers only.
            f = new FileHandler(theLogFile);
            f.setFormatter(new SimpleFormatter());
            LOGGER.addHandler(f);
        } catch (IOException e) {
            System.err.println(e.toString() + "Unable to create log file");
        }

        // This property only takes effect on macOS if it is set before any Swing component is
        // created, hence before the invokeLater below.
        System.setProperty("apple.laf.useScreenMenuBar", "true");

        StringBuilder sb = new StringBuilder();
        sb.append(NEWLINE);
        sb.append("#####################################################").append(NEWLINE);
        sb.append("PseudoRandom List Generator (PRLG)").append(NEWLINE);
        sb.append("Version: ").append(VERSION).append(NEWLINE);
        sb.append("Date: ").append(DATE).append(NEWLINE);
        sb.append("#####################################################").append(NEWLINE);
        // Every system property is written one per line so the log records the environment the
        // program ran in.
        Properties prop = System.getProperties();
        Enumeration<?> en = prop.propertyNames();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            sb.append(key).append(" = ").append(System.getProperty(key)).append(NEWLINE);
        }
        LOGGER.log(Level.INFO, sb.toString());
        // MessageFormat fills the {0} placeholder with the log file path.
        LOGGER.log(Level.INFO, "logFile: {0}", theLogFile);

        // RandomGenerator.of looks up a named algorithm from java.util.random and throws
        // IllegalArgumentException if this runtime does not provide it.
        java_random_generator = RandomGenerator.of("L64X128MixRandom");

        /* Create and display the form */
        EventQueue.invokeLater(() -> {
            // Construction, initComponents, showing the window and the version check run in this
            // order on the event dispatch thread, as Swing requires.
            MyApp mainWindow = new MyApp();
            mainWindow.initComponents();
            mainWindow.setVisible(true);
            mainWindow.checkForNewVersionApp(true);
        });
    } // main
}
