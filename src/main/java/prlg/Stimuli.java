/*
 * Stores a table of stimulus rows as string lists plus an optional header of column labels, and
 * answers lookups by row, column index or label. Rows are added one at a time; whole columns can
 * be appended or removed across all rows. This is how addSameDifferent attaches a column of
 * Same/Different labels derived from a Constraint, and how it is dropped later. The findRange
 * methods collect a column's distinct values in first-seen order, and the string methods render
 * the header or the whole table. Header and rows are stored separately, so label-based methods
 * need header positions that match row positions.
 */
package prlg;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A container of stimuli, with an optional header.
 *
 * Note: No checks are made to see if multiple instances of the class are used
 * in parallel.
 *
 */
public class Stimuli {

    /**
     * Read only for its NEWLINE value when building text output.
     */
    MyApp myApp;

    private String stimulusFileName = "";
    /**
     * Stays null until the first add; nrOfColumns treats null as zero columns.
     */
    private List<List<String>> theStimuli; // the stimuli table without header

    private List<String> theHeader;
    /**
     * Rebuilt by findRange(), one list of levels per column of the first row.
     */
    private List<List<String>> columnRange;

    /**
     * Its delimiter separates labels in getHeaderStr; setSeparator changes it, and the default is
     * TAB.
     */
    OrderFiles.TextFormat textFormat = OrderFiles.TextFormat.TAB;

    static final Logger LOGGER = Logger.getLogger(Stimuli.class.getName());

    public Stimuli(MyApp app) {

        // Attaches the first FileHandler found on PRLG's logger, so this class writes to the same
        // log file; otherwise only a message on standard error is printed.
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
            // removeHandler first, so a later instance does not attach the handler a second time
            LOGGER.removeHandler(f);
            LOGGER.addHandler(f);
            LOGGER.log(Level.INFO, "Init");
        } else {
            System.err.println("Error: No filehandler");
        }

        myApp = app;
        init();
    }

    /**
     * Leaves an empty header and no rows, so hasHeader is false and nrOfColumns returns 0 until
     * rows are added.
     */
    public final void init() {
        theHeader = new ArrayList<>();
        theStimuli = null;
        columnRange = null;
    }

    /**
     * Set the file name.
     *
     * @param f a file name.
     */
    public void setFileName(String f) {
        stimulusFileName = f;
    }

    /**
     * Get the file name.
     *
     * @return the file name.
     */
    public String getFileName() {
        return stimulusFileName;
    }

    /**
     * Get the number of columns of the first row.
     *
     * @return the number of columns of the first row.
     */
    public final int nrOfColumns() {
        if (theStimuli == null) {
            return 0;
        }
        // Width is taken from the first row only; all rows are assumed to have the same width.
        return theStimuli.get(0).size();
    }

    /**
     * Check if the stimulus list has a header.
     *
     * @return {@code true} if the stimulus list has a header.
     */
    public boolean hasHeader() {
        return theHeader.size() > 0;
    }

    /**
     * @param h set the header.
     */
    public void setHeader(List<String> h) {
        // Stores the given list itself, so later changes to that list change the header.
        theHeader = h;
    }

    /**
     * Retrieves the name of column c (starting with 0).
     *
     * @param c
     * @return the name of column c.
     */
    public String getColumnName(int c) {
        // Without a header, columns are named by 1-based number, so column 0 becomes "1".
        if (theHeader.size() > 0) {
            return theHeader.get(c);
        } else {
            return Integer.toString(c + 1);
        }
    }

    /**
     * Returns the column number corresponding to a given column label. Assumes
     * that the header has been read first.
     *
     * @param label the name of the stimulus.
     * @return the column number corresponding to a given column label.
     */
    public int getColumnNumber(String label) {
        // Returns -1 when the label is absent, and always -1 when there is no header.
        return theHeader.indexOf(label);
    }

    /**
     * Reads the header.
     *
     * @return the header.
     */
    public final List<String> getHeader() {
        // Returns the live header list; callers such as RandomOrderLists edit it in place.
        return theHeader;
    }

    /**
     * @return the number of columns in the header.
     */
    public final int getHeaderColumns() {
        return theHeader.size();
    }

    /**
     * Writes the header of a stimulus file to a {@link java.lang.String} and
     * optionally skips SameDifferent columns.
     *
     * @param skipSameDifferent if true, sameDifferent columns are skipped in
     * the output.
     * @return the header as {@link java.lang.String}.
     */
    public String getHeaderStr(boolean skipSameDifferent) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String column : theHeader) {
            if (skipSameDifferent) {
                if (column.startsWith("SameDifferent_")) {
                    continue;
                }
            }
            // n counts only the labels written, so the delimiter goes between written labels and
            // skipped columns leave no empty field.
            if (n == 0) {
                sb.append(column);
            } else {
                sb.append(textFormat.delimiter).append(column);
            }
            n++;
        }
        return sb.toString();
    }

    /**
     * Test if the header contains a given string.
     *
     * @param label the name of the stimulus.
     * @return {@code true} if the header contains a given string.
     */
    public final boolean headerContains(String label) {
        boolean found = false;
        for (String s : theHeader) {
            // Matching is exact and case-sensitive.
            if (s.equals(label)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Adds a stimulus row (not a column!) to the stimuli list.
     *
     * @param row a {@link java.util.List} of {@link java.lang.String}s.
     */
    public final void add(List<String> row) {
        if (theStimuli == null) {
            theStimuli = new ArrayList<>();  // initialize on first entry
        }
        theStimuli.add(row);
    }

    /**
     * Get a stimulus item.
     *
     * @param n the index of the stimulus.
     * @return a stimulus item.
     */
    public List<String> getItem(int n) {
        return theStimuli.get(n);
    }

    /**
     * Finds and returns the row index of an itemNr value.
     *
     * @param itemId an itemNr value.
     * @return the row index.
     */
    public int getItemIndex(String itemId) {
        // Linear search that returns the first row whose itemNr cell equals itemId; it throws when
        // there is no itemNr column or no row matches.
        int column = getColumnNumber("itemNr");
        if (column < 0) {
            throw new IllegalArgumentException("Stimuli have no itemNr column.");
        }
        for (int i = 0; i < getNrOfItems(); i++) {
            if (theStimuli.get(i).get(column).equals(itemId)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown itemNr: " + itemId);
    }

    /**
     * Adds a column by appending one element of columnData to each row and
     * the label to the header.
     * <p>
     * Recommendation: use this only to add small columns or columns that are
     * not to be used for randomisaion.
     *
     * @param columnLabel a {@link java.lang.String}.
     * @param columnData a {@link java.util.List} of {@link java.lang.String}s.
     */
    public final void addColumn(String columnLabel, List<String> columnData) {

        int n = 0;
        // columnData must supply one value per row, in row order; the label is appended last so it
        // lines up with the new last cell, provided the header was as wide as the rows.
        for (List<String> row : theStimuli) {
            row.add(columnData.get(n));
            n++;
        }
        theHeader.add(columnLabel);
    }

    /**
     * Remove a column with the given name.
     *
     * @param columnLabel a {@link java.lang.String}.
     */
    public final void removeColumn(String columnLabel) {
        // Only the cells are removed and the header label is kept, so callers must remove the
        // label themselves and must call this first, while the label can still be found.
        int index = theHeader.indexOf(columnLabel);
        if (index != -1) {
            theStimuli.forEach((row) -> {
                // index is an int, so List.remove(int) removes by position rather than by value.
                row.remove(index);
            });
        } else {
            LOGGER.log(Level.SEVERE, "Unable to remove column: {0} because it does not exist.", columnLabel);
        }
    }

    /**
     * Adds a same/different column to the stimulus list.
     *
     * @param c {@link Constraint}.
     */
    public final void addSameDifferent(Constraint c) {
        List<String> column = new ArrayList<>();
        // The first nBack rows, or all rows if there are fewer, have no earlier row to compare
        // with and get an empty label.
        for (int n = 0; n < Math.min(c.nBack, theStimuli.size()); n++) {
            column.add("");
        }
        for (int cnt = c.nBack; cnt < theStimuli.size(); cnt++) {

            String previous = theStimuli.get(cnt - c.nBack).get(c.column);
            String current = theStimuli.get(cnt).get(c.column);
            // A row is Same when its value in the constraint column equals that of the row nBack
            // earlier; with nBack 1 and values A A B the labels are "", Same, Different.
            if (previous.equals(current)) {
                column.add("Same");
            } else {
                column.add("Different");
            }
        }
        addColumn(c.getLabelSameDifferent(), column);
    }

    /**
     * Sets the separator used.
     *
     * @param s the selection.
     */
    public final void setSeparator(String s) {
        textFormat = OrderFiles.TextFormat.fromSelection(s);
    }

    /**
     * Retrieves the number of stimulus items, not counting the header or
     * bottom.
     *
     * @return the number of stimulus items.
     */
    public final int getNrOfItems() {
        return theStimuli.size();
    }

    /**
     * Compute the range of the whole list.
     *
     * @return The range of the stimulus list.
     */
    public final String findRange() {
        StringBuilder sb = new StringBuilder();
        columnRange = new ArrayList<>();
        // get first item
        List<String> row;
        // Column count comes from the first row, so at least one row must exist.
        row = theStimuli.get(0);
        sb.append("Levels in each column: ").append(myApp.NEWLINE);

        for (int c = 0; c < row.size(); c++) {
            sb.append(getColumnName(c)).append(":\t");
            List<String> rangeList = findRange(c);
            columnRange.add(rangeList);
            String range = rangeList.toString();
            sb.append(range);
            sb.append(",\tlevels: ").append(rangeList.size());
            sb.append(myApp.NEWLINE);
        }
        sb.append("Number of rows: ").append(getNrOfItems());
        sb.append(myApp.NEWLINE);
        return sb.toString();
    }

    /**
     * Compute the range of the whole list of strings.
     *
     * @param label The label of the column.
     * @return a {@link java.util.List} of {@link java.lang.String}s.
     */
    public final List<String> findRange(String label) {
        Class<?> itemClass = null;
        int n = 0;

        // The column is located through the header, so this overload needs a header containing the
        // label.
        int columnNr = theHeader.indexOf(label);
        List<String> range = new ArrayList<>();
        for (List<String> row : theStimuli) {
            Object item = row.get(columnNr);

            if (n == 0) {
                // can get the type(s) quickly
                itemClass = item.getClass();
                // The first row fixes the expected value class; only String values are collected,
                // and duplicates are skipped, so values B A B C give [B, A, C].
                if ((itemClass != Integer.class) && (itemClass == String.class) && !range.contains((String) item)) {
                    range.add((String) item);
                }
            } else {
                if (itemClass == item.getClass()) {
                    if ((itemClass != Integer.class) && (itemClass == String.class) && !range.contains((String) item)) {
                        range.add((String) item);
                    }
                } else {
                    // A value whose class differs from the first row's is logged and left out of
                    // the range.
                    LOGGER.log(Level.SEVERE, "Error, different classes in column {0} on row {1}", new Object[]{columnNr, n});
                }
            }
            n++;
        }
        return range;
    }

    /**
     * Compute the range of the whole list of strings.
     *
     * @param columnNr a non-negative integer.
     * @return a {@link java.util.List} of {@link java.lang.String}s.
     */
    public final List<String> findRange(int columnNr) {

        Class<?> itemClass = null;
        int n = 0;
        List<String> range = new ArrayList<>();
        // Same collection as the label overload, but addressed by position, so it also works
        // without a header.
        for (List<String> row : theStimuli) {
            Object item = row.get(columnNr);

            if (n == 0) {
                // can get the type(s) quickly
                itemClass = item.getClass();
                if ((itemClass != Integer.class) && (itemClass == String.class) && !range.contains((String) item)) {
                    range.add((String) item);
                }
            } else {
                if (itemClass == item.getClass()) {
                    if ((itemClass != Integer.class) && (itemClass == String.class) && !range.contains((String) item)) {
                        range.add((String) item);
                    }
                } else {
                    LOGGER.log(Level.SEVERE, "Error, different classes in column {0} on row {1}", new Object[]{columnNr, n});
                }
            }
            n++;
        }
        return range;
    }

    /**
     * Writes the entire stimulus file to a {@link java.lang.String}.
     *
     * @param skipSameDifferent leave out any columns with 'SameDifferent_n'
     * labels if true.
     * @return the written file.
     */
    public String stimuliToString(boolean skipSameDifferent) {
        StringBuilder sb = new StringBuilder();
        int headerCol;
        for (List<String> row : theStimuli) {
            headerCol = 0;
            int n = 0;
            for (String e : row) {
                // The header is consulted only when skipping, because of short-circuit evaluation,
                // so a table without a header can still be written in full; cells are separated by
                // tabs.
                if (!skipSameDifferent || !theHeader.get(headerCol).startsWith("SameDifferent_")) {
                    if (n == 0) {
                        sb.append(e);
                    } else {
                        sb.append("\t").append(e);
                    }
                    n++;
                }
                // headerCol advances for every cell, skipped or not, so it stays aligned with the
                // header position of the current cell.
                headerCol++;
            }
            sb.append(myApp.NEWLINE);
        }
        // A blank line follows the last row.
        sb.append(myApp.NEWLINE);
        return sb.toString();
    }
}
