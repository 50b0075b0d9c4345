/*
 * Drives one real MyApp window through its own menus, buttons and fields, and checks the feedback
 * text, the list count and the files written to each test's temporary folder. Every Swing call
 * goes through onEdt, which runs it on the event thread and rethrows its exception. Loads and
 * generation are awaited by polling for the default cursor, and writes by joining their thread.
 * Dialogs are answered by press, which finds them by title and clicks a button by its text. Some
 * tests move the mouse with a Robot and read the system clipboard, so a real display is needed.
 */
package prlg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.random.RandomGenerator;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tasks of the main window, run as the menus and buttons run them.
 */
class MyAppTest {

    /**
     * Built once and shared by every test, so each test loads its own stimulus file first;
     * anything a load does not reset carries over to whichever test runs next.
     */
    static MyApp app;

    /**
     * A fresh folder for each test; the lists are written beside the stimulus file and fillers.txt
     * is read from there, so each test sees only its own files.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        PRLG.java_random_generator = RandomGenerator.of("L64X128MixRandom");
        // Created, built and shown on the event thread, as Swing components must be.
        app = onEdt(() -> {
            MyApp a = new MyApp();
            a.initComponents();
            a.setVisible(true);
            return a;
        });
    }

    static <T> T onEdt(Callable<T> action) throws Exception {
        // One-element arrays carry the result and the exception out of the lambda, which cannot
        // assign the caller's locals; invokeAndWait blocks until the action ends, so both are set
        // when it returns. It must be called off the event thread, where invokeAndWait throws.
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = action.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        // Rethrown on the calling thread, so a failure inside Swing code fails the test instead of
        // being lost on the event thread.
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    static void run(Runnable action) throws Exception {
        onEdt(() -> {
            action.run();
            return null;
        });
    }

    /** Gives the component the keyboard focus by a click, as a user would. */
    static void focus(javax.swing.JComponent c) throws Exception {
        // The top-left corner of the visible part in screen coordinates; clicking 5 pixels inside
        // it lands on the component even when it is scrolled.
        java.awt.Point p = onEdt(() -> {
            java.awt.Point visible = c.getVisibleRect().getLocation();
            SwingUtilities.convertPointToScreen(visible, c);
            return visible;
        });
        java.awt.Robot robot = new java.awt.Robot();
        robot.mouseMove(p.x + 5, p.y + 5);
        robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        // The Edit menu acts on the focused component, and focus arrives only some time after the
        // click, hence the wait.
        waitFor(() -> c.isFocusOwner());
    }

    static <T> T waitFor(Callable<T> found) throws Exception {
        // Up to 600 polls 50 ms apart, about 30 seconds; a result counts as found when it is
        // neither null nor false, so the same helper waits for a condition or for an object.
        for (int i = 0; i < 600; i++) {
            T value = onEdt(found);
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }

    /** Waits until the background work is over: the wait cursor is gone. */
    static void waitIdle() throws Exception {
        // The callers set the wait cursor on the event thread before they start the work, so this
        // cannot return before the work has begun.
        waitFor(() -> app.getCursor().getType() == Cursor.DEFAULT_CURSOR);
    }

    /** Waits for the visible dialog with this title and presses its button with this text. */
    static String press(String title, String button) throws Exception {
        // Polled, because the dialog appears only once the event thread gets to show it; the first
        // visible JDialog with exactly this title is taken.
        JDialog dialog = waitFor(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog d && d.isVisible() && d.getTitle().equals(title))
                .map(w -> (JDialog) w).findFirst().orElse(null));
        // The labels are read before the click, while the dialog still shows its message, and are
        // returned so the caller can check it.
        String text = onEdt(() -> texts(dialog.getContentPane()));
        run(() -> find(dialog.getContentPane(), button).doClick());
        return text;
    }

    /**
     * Depth-first through nested containers; the first button with exactly this text wins, and
     * null is returned when there is none.
     */
    static AbstractButton find(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton b && text.equals(b.getText())) {
                return b;
            }
            AbstractButton found = child instanceof Container inner ? find(inner, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Every label's text in depth-first order, one a line; option pane messages are shown in
     * labels, which is how press captures them.
     */
    static String texts(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel l) {
                sb.append(l.getText()).append('\n');
            }
            if (child instanceof Container inner) {
                sb.append(texts(inner));
            }
        }
        return sb.toString();
    }

    static String info() throws Exception {
        return onEdt(() -> app.feedbackTextArea.getText());
    }

    static String lists() throws Exception {
        return onEdt(() -> app.tfLists.getText());
    }

    /** Twelve words, cond alternating B and A, color red on every third row. */
    File stimuli(String name) throws IOException {
        // No itemNr column is written, so reading appends one: the loaded stimuli have word, cond,
        // color and itemNr, with color at index 2.
        StringBuilder sb = new StringBuilder("word\tcond\tcolor\n");
        for (int i = 1; i <= 12; i++) {
            sb.append("w").append(i).append(i % 2 == 0 ? "\tA" : "\tB").append(i % 3 == 0 ? "\tred\n" : "\tblue\n");
        }
        File file = dir.resolve(name).toFile();
        Files.writeString(file.toPath(), sb);
        return file;
    }

    /** Opens a stimulus file the way cmdOpenStimulusFile does once a file is chosen. */
    static void load(File file) throws Exception {
        run(() -> {
            // The same choices every time, with a header row, a tab separator, cRf off and one
            // list, whatever the previous test left.
            app.cHeader.setSelected(true);
            app.cbSeparator.setSelectedItem("Tab");
            app.cRf.setSelected(false);
            app.fNrOfLists.setText("1");
            // Set before the thread starts, which is what waitIdle relies on.
            app.setWaitCursor();
            app.disableGUIwhileBusy(false);
            LoadThread thread = new LoadThread(app);
            thread.setFunction(LoadThread.Type.OPEN_STIMULUS_FILE);
            thread.setFile(file);
            thread.start();
        });
        waitIdle();
        run(() -> {
            // Set after the load has finished, so each test's constraints start from n-back 1, at
            // most 1 same and SD n-back 1 unless the test picks others.
            app.cbNback.setSelectedItem("1");
            app.cbSame.setSelectedItem("1");
            app.cb_SD_Nback.setSelectedItem("1");
        });
    }

    static void randomize(int count) throws Exception {
        run(() -> {
            app.fNrOfLists.setText(Integer.toString(count));
            // The button that starts a run; waitIdle returns once the generation thread has handed
            // the controls back.
            app.bRandomize.doClick();
        });
        waitIdle();
    }

    /** Writes to a file the way the Save ... As menu items do once a file is chosen. */
    static void write(WriteThread.Type type, File file) throws InterruptedException {
        // Run directly instead of through the menu and its file chooser; no wait cursor is
        // involved, so join is the wait.
        WriteThread thread = new WriteThread(app);
        thread.setFunction(type);
        thread.setFile(file);
        thread.start();
        thread.join();
    }

    static List<List<String>> rows(File file) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) {
            // The -1 limit keeps trailing empty cells, so padded filler rows keep their full
            // width.
            rows.add(Arrays.asList(line.split("\t", -1)));
        }
        return rows;
    }

    /**
     * Starts the window in another JVM where java.awt.Desktop is unsupported: there the GTK 3
     * library found first on the library path is not a library.
     */
    @Test
    void theWindowIsBuiltWhereTheDesktopApiIsUnsupported() throws Exception {
        Files.writeString(dir.resolve("libgtk-3.so.0"), "not a library");
        // The child JVM runs main of this class on the same class path and preferences root, its
        // output joins this test's output, and its exit code is the verdict.
        ProcessBuilder java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-cp", System.getProperty("java.class.path"), MyAppTest.class.getName()).inheritIO();
        java.environment().put("LD_LIBRARY_PATH", dir.toString());
        assertEquals(0, java.start().waitFor());
    }

    /** Exits with 0 when Desktop is unsupported and the window gets its four menus. */
    public static void main(String[] args) {
        boolean built = false;
        try {
            // With && the window is built only when Desktop is unsupported, so a supported Desktop
            // also gives exit code 1.
            built = !Desktop.isDesktopSupported() && onEdt(() -> {
                MyApp a = new MyApp();
                a.initComponents();
                return a.getJMenuBar().getMenuCount() == 4;
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally, so an exception while building also ends the JVM with 1, and System.exit
            // also stops the AWT threads the window started.
            System.exit(built ? 0 : 1);
        }
    }

    @Test
    void loadingAFileShowsItsLevelsAndABadFileKeepsThePreviousStimuli() throws Exception {
        load(stimuli("items.txt"));
        // The feedback names the loaded file and lists each column's levels with their count; cond
        // has two.
        assertTrue(info().contains("Loaded ['items.txt'"));
        assertTrue(info().contains("cond:\t[B, A],\tlevels: 2"));
        assertTrue(onEdt(() -> app.bRandomize.isEnabled() && app.bAddC.isEnabled()));

        // The header has two cells but the only data row has one, so reading fails; rows are
        // numbered from the first row after the header.
        Files.writeString(dir.resolve("bad.txt"), "word\tcond\nw1\n");
        load(dir.resolve("bad.txt").toFile());
        assertTrue(info().contains("Error reading bad.txt: Row 1 has 1 cells, expected 2."));
        // The file label and the enabled Randomize button still belong to items.txt, loaded
        // before.
        assertEquals("items.txt", onEdt(() -> app.lStimulusFN.getText()));
        assertTrue(onEdt(() -> app.bRandomize.isEnabled()));
    }

    @Test
    void constraintsAreAddedOnceAndRemovedWithTheirSameDifferentColumns() throws Exception {
        load(stimuli("items.txt"));
        run(() -> {
            app.cbColumn.setSelectedItem("cond");
            // This second click adds an identical constraint, which is refused, so only one
            // MAX_SAME row appears.
            app.bAddC.doClick();
            app.bAddC.doClick();
            app.cb_SD_Column.setSelectedItem("color");
            // color is column 2 and the SD n-back is 1, so the new column is labelled
            // SameDifferent_1_2.
            app.bAdd_SD_C.doClick();
        });
        // the header row and one row a constraint
        assertEquals(3, (int) onEdt(() -> app.constraintsPanel.getComponentCount()));
        // Component 2 is the row of the second constraint, the SD one, and its fourth component
        // names the kind of rule.
        assertEquals("SD - Equal n", onEdt(() -> ((JLabel) ((Container) app.constraintsPanel.getComponent(2)).getComponent(3)).getText()));
        // The new SameDifferent column becomes a choice in the column box.
        assertTrue(onEdt(() -> ((javax.swing.DefaultComboBoxModel<String>) app.cbColumn.getModel()).getIndexOf("SameDifferent_1_2") >= 0));

        run(() -> app.bRemoveAllC.doClick());
        // Remove All empties the panel, header row included, and the column box is left with three
        // entries, without SameDifferent_1_2.
        assertEquals(0, (int) onEdt(() -> app.constraintsPanel.getComponentCount()));
        assertEquals(3, (int) onEdt(() -> app.cbColumn.getItemCount()));
    }

    @Test
    void randomizedListsMeetTheConstraintsAndAreSavedEachToAFile() throws Exception {
        load(stimuli("items.txt"));
        run(() -> {
            app.cbColumn.setSelectedItem("cond");
            // At most two equal cond values in a row; the run counter below checks that no list
            // holds three.
            app.cbSame.setSelectedItem("2");
            app.bAddC.doClick();
            // SD n-back 2 on color gives the column SameDifferent_2_2; of the 12 rows, the 10 that
            // have a row two back must split 5 Same and 5 Different.
            app.cb_SD_Nback.setSelectedItem("2");
            app.cb_SD_Column.setSelectedItem("color");
            app.bAdd_SD_C.doClick();
        });
        randomize(4);
        assertEquals("4", lists());
        assertEquals("Randomize", onEdt(() -> app.bRandomize.getText()));

        // Each list goes to items_n.txt beside the stimulus file, n counting from 1, with the
        // header row and a listNr column.
        run(() -> app.bSaveAllGenerated.doClick());
        waitIdle();
        for (int n = 1; n <= 4; n++) {
            List<List<String>> rows = rows(dir.resolve("items_" + n + ".txt").toFile());
            assertEquals(List.of("word", "cond", "color", "itemNr", "SameDifferent_2_2", "listNr"), rows.get(0));
            int run = 1;
            int same = 0;
            int different = 0;
            // Starts at row 2, the second data row, since row 0 is the header and the first data
            // row has no row before it.
            for (int r = 2; r < rows.size(); r++) {
                run = rows.get(r).get(1).equals(rows.get(r - 1).get(1)) ? run + 1 : 1;
                assertTrue(run <= 2, "three successive equal cond values in list " + n);
            }
            for (List<String> row : rows.subList(1, rows.size())) {
                same += row.get(4).equals("Same") ? 1 : 0;
                different += row.get(4).equals("Different") ? 1 : 0;
                // listNr, the last column, carries the same number as the file name.
                assertEquals(Integer.toString(n), row.get(5));
            }
            assertEquals(5, same);
            assertEquals(5, different);
        }
    }

    @Test
    void constraintsThatCannotBeMetEndInAMessage() throws Exception {
        load(stimuli("items.txt"));
        run(() -> {
            app.cb_SD_Column.setSelectedItem("color");
            app.bAdd_SD_C.doClick(); // 11 transitions cannot be half Same
        });
        randomize(1);
        // No list is added, and the reason appears in the feedback area.
        assertEquals("0", lists());
        assertTrue(info().contains("Unable to find a new random order."));
    }

    @Test
    void stopEndsARunAndGivesTheRandomizeButtonBack() throws Exception {
        load(stimuli("items.txt"));
        run(() -> {
            // Far more lists than can be made in 300 ms, so the run is still going when Stop is
            // clicked.
            app.fNrOfLists.setText("1000000");
            app.bRandomize.doClick();
        });
        // While it generates, the same button reads Stop in bold.
        assertEquals("<html><b>Stop</b></html>", onEdt(() -> app.bRandomize.getText()));
        Thread.sleep(300);
        // This second click, on the button now labelled Stop, asks the generation thread to stop;
        // the checks below show that the run ended early and the controls came back.
        run(() -> app.bRandomize.doClick());
        waitIdle();
        assertEquals("Randomize", onEdt(() -> app.bRandomize.getText()));
        assertTrue(onEdt(() -> app.bRandomize.isEnabled()));
        assertTrue(Integer.parseInt(lists()) < 1000000);
    }

    @Test
    void reverseShowAndRandomnessWorkOnTheGeneratedLists() throws Exception {
        load(stimuli("items.txt"));
        randomize(3);
        // The reverse of each of the three lists is added, doubling the count to 6.
        run(() -> app.bReverseAllLists.doClick());
        waitIdle();
        assertEquals("6", lists());
        assertTrue(info().contains("Number of reversed lists added: 3"));

        run(() -> app.bShowAllGeneratedLists.doClick());
        waitIdle();
        assertTrue(info().startsWith("Number of generated lists: 6"));
        assertTrue(info().contains("List: 6"));

        // The report has transition tables for the columns; color is named in the second-order
        // one.
        run(() -> app.mShowRandomness.doClick());
        waitIdle();
        assertTrue(info().startsWith("Number of lists: 6"));
        assertTrue(info().contains("2nd order transition table: color"));
    }

    @Test
    void savedAndExportedListsWithFillersAreReadBack() throws Exception {
        load(stimuli("items.txt"));
        // Four filler rows of two cells; with 12 stimuli and block size 3, 12 / 3 = 4 fillers are
        // needed, exactly these.
        Files.writeString(dir.resolve("fillers.txt"), "f1\tF\nf2\tF\nf3\tF\nf4\tF\n");
        randomize(2);
        run(() -> {
            app.cRf.setSelected(true);
            app.fBlockSize.setText("3");
            // The export writes one workbook a list, items_n.xlsx, beside the stimulus file.
            app.mExportToExcel.doClick();
        });
        waitIdle();
        List<List<String>> sheet = OrderFiles.readExcelRows(dir.resolve("items_2.xlsx").toFile());
        // The header, 12 stimulus rows and 4 fillers make 17 rows.
        assertEquals(17, sheet.size());
        // Row 4 is the first filler, after stimulus rows 1 to 3: f1 and F padded with two empty
        // cells to the four columns of the order, then listNr 2.
        assertEquals(List.of("f1", "F", "", "", "2"), sheet.get(4));

        File all = dir.resolve("all.txt").toFile();
        write(WriteThread.Type.WRITE_ORDERS, all);
        // One header, then 16 rows for each of the two lists, 12 stimuli plus 4 fillers.
        assertEquals(1 + 2 * 16, rows(all).size());
        assertTrue(info().contains("Saved all generated lists as single file: all.txt"));

        // The generated lists are cleared before they are read back.
        run(() -> app.bResetGeneratedLists.doClick());
        LoadThread read = new LoadThread(app);
        read.setFunction(LoadThread.Type.OPEN_RANDOM_ORDER_FILES);
        // all.txt holds both lists, told apart by listNr, and its filler rows have an empty itemNr
        // and are skipped; items_1.xlsx repeats list 1, so it is refused and the count stays 2.
        read.setAllFiles(new File[]{all, dir.resolve("items_1.xlsx").toFile()});
        read.start();
        read.join();
        assertEquals("2", lists());
        assertTrue(info().contains("Loaded 2 list(s) from 'all.txt'."));
        assertTrue(info().contains("Random order already exists! List not added."));
    }

    @Test
    void tooFewFillersOrABadBlockSizeWriteNoFile() throws Exception {
        load(stimuli("items.txt"));
        // One filler, but block size 6 over 12 stimuli needs 12 / 6 = 2.
        Files.writeString(dir.resolve("fillers.txt"), "f1\tF\n");
        randomize(1);
        run(() -> {
            app.cRf.setSelected(true);
            app.fBlockSize.setText("6");
            app.bSaveAllGenerated.doClick();
        });
        waitIdle();
        assertTrue(info().contains("Error saving lists: Too few fillers: 2 needed, 1 found."));
        run(() -> {
            app.fBlockSize.setText("x");
            app.bSaveAllGenerated.doClick();
        });
        waitIdle();
        assertTrue(info().contains("Error saving lists: Filler block size must be a positive integer."));
        // Neither failed save left items_1.txt in this test's fresh folder.
        assertFalse(dir.resolve("items_1.txt").toFile().exists());
    }

    @Test
    void existingFilesAreOverwrittenOnlyWhenConfirmedAndOfferedWhenTheStimuliAreOpened() throws Exception {
        File items = stimuli("items.txt");
        load(items);
        randomize(2);
        run(() -> app.bSaveAllGenerated.doClick());
        waitIdle();
        Files.writeString(dir.resolve("items_1.txt"), "old");
        Files.writeString(dir.resolve("items_2.txt"), "old");
        // Both list files now exist, so this save asks about each in turn: No keeps items_1.txt
        // and Yes rewrites items_2.txt.
        run(() -> app.bSaveAllGenerated.doClick());
        press("File already exists", "No");
        press("File already exists", "Yes");
        waitIdle();
        assertEquals("old", Files.readString(dir.resolve("items_1.txt")));
        assertTrue(Files.readString(dir.resolve("items_2.txt")).startsWith("word"));

        // items_1.txt now holds the same list as items_2.txt.
        Files.writeString(dir.resolve("items_1.txt"), Files.readString(dir.resolve("items_2.txt")));
        run(() -> {
            // Reopening the stimuli finds the list files in the folder and offers to load them;
            // the dialog text includes items_2.txt.
            app.setWaitCursor();
            LoadThread thread = new LoadThread(app);
            thread.setFunction(LoadThread.Type.OPEN_STIMULUS_FILE);
            thread.setFile(items);
            thread.start();
        });
        assertTrue(press("Open Existing Random Order Lists?", "Yes").contains("items_2.txt"));
        waitIdle();
        // Both files hold the same order, so one list is added and the second is refused.
        assertEquals("1", lists());
        assertTrue(info().contains("Random order already exists! List not added."));
    }

    @Test
    void randomnessReportIsSaved() throws Exception {
        load(stimuli("items.txt"));
        randomize(2);
        File report = dir.resolve("randomness_info.txt").toFile();
        write(WriteThread.Type.WRITE_RANDOMNESS, report);
        assertTrue(Files.readString(report.toPath()).startsWith("Number of lists: 2"));
        assertTrue(info().contains("Saved randomness info file: randomness_info.txt"));
    }

    @Test
    void aboutShowsTheVersionAndOpensAgain() throws Exception {
        for (int i = 0; i < 2; i++) {
            // invokeLater, because the About dialog is modal: the click does not return until OK
            // is pressed, so waiting for it would block this thread before press could answer. The
            // second round shows that a dialog hidden by OK opens again.
            SwingUtilities.invokeLater(() -> app.mAbout.doClick());
            assertTrue(press("About PRLG", "OK").contains("Version: " + PRLG.VERSION));
        }
    }

    @Test
    void editMenuCutsPastesAndDeletesInTheFocusedField() throws Exception {
        run(() -> app.fNrOfLists.setText("25"));
        focus(app.fNrOfLists);
        run(() -> {
            app.fNrOfLists.selectAll();
            // Cut moves the selected 25 out of the field onto the system clipboard.
            app.mCut.doClick();
        });
        assertEquals("", onEdt(() -> app.fNrOfLists.getText()));
        assertEquals("25", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        // Two pastes at the caret give 2525; then indexes 1 to 3 select the middle 52, and Delete
        // leaves 25.
        run(() -> app.mPaste.doClick());
        run(() -> app.mPaste.doClick());
        assertEquals("2525", onEdt(() -> app.fNrOfLists.getText()));
        run(() -> {
            app.fNrOfLists.select(1, 3);
            app.mDelete.doClick();
        });
        assertEquals("25", onEdt(() -> app.fNrOfLists.getText()));

        // With the feedback area focused, Delete is expected to leave its text unchanged, while
        // Copy still puts all of it on the clipboard.
        focus(app.feedbackTextArea);
        String text = info();
        run(() -> {
            app.feedbackTextArea.selectAll();
            app.mDelete.doClick();
            app.mCopy.doClick();
        });
        assertEquals(text, info());
        assertEquals(text, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    void checkForUpdateComparesWithThePublishedVersion() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // An array, so the handler lambda reads whichever version the test sets later.
        String[] version = {"99.1"};
        server.createContext("/", exchange -> {
            // The page's only dotted number is the version, which fetchVersion picks out with its
            // pattern.
            byte[] page = ("<p>Version " + version[0] + "</p>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // prlg.versionUrl makes fetchVersion ask this server instead of the address the program
        // passes; the context / answers any path.
        System.setProperty("prlg.versionUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/prlg/PRLGversion2.htm");
        try {
            run(() -> app.mNewVersion.doClick());
            // 99.1 is reported as a new version, and the dialog text shows it.
            assertTrue(press("A new version of PRLG is available!", "Cancel").contains("99.1"));
            // Serving the running version itself makes the same check report up to date.
            version[0] = PRLG.VERSION;
            run(() -> app.mNewVersion.doClick());
            press("PRLG - Up to date", "Continue");
        } finally {
            server.stop(0);
        }
        // With the server stopped, the request to the same port fails and the problem dialog
        // appears.
        run(() -> app.mNewVersion.doClick());
        press("Problem accessing URL", "Continue");
        // Cleared so that later checks use the address the program passes.
        System.clearProperty("prlg.versionUrl");
    }
}
