/*
 * Holds one candidate order as a table: each row is a copy of a stimulus row from Stimuli, placed
 * in the order given by a list of item indices. Generation code can then rearrange rows with swap
 * and reverseOrder, test them with checkConstraint (runs of repeated values) and checkConstraintSD
 * (balance of Same and Different, after updateSameDifferentColumn has filled that column), compare
 * orders, and print them. Columns are always found by label through Stimuli.getColumnNumber, so
 * rows keep the stimulus column layout.
 */
package prlg;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains the random order and all methods that have something to do with this
 * order.
 *
 */
public class RandomOrder {

    MyApp myApp;
    Stimuli theStimuli;
    /**
     * One mutable list per row, so reordering or editing one order does not touch another order
     * built from the same Stimuli.
     */
    List<List<String>> theRandomOrder;
    static final Logger LOGGER = Logger.getLogger(RandomOrder.class.getName());

    /**
     * creates a new instance of RandomOrder
     *
     * @param app the instance of MyApp
     * @param stim the instance of Stimuli
     * @param order the order as a list of strings
     */
    public RandomOrder(MyApp app, Stimuli stim, List<String> order) {

        // need to add filehandler to LOGGER
        int fileHandlerNr = -1;
        // Finds the first FileHandler on PRLG's logger and adds that same handler to this class's
        // logger, so its messages go to the same log file; if main could not create one, only a
        // note is printed to stderr.
        Handler[] handlers = PRLG.LOGGER.getHandlers();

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
        } else {
            System.err.println("Error: No filehandler");
        }

        myApp = app;
        theStimuli = stim;
        // Must come after theStimuli is set, because orderToList reads rows from it.
        orderToList(order);
    } // constructor RandomOrder

    /**
     * get the instance of MyApp
     *
     * @return the instance of MyApp
     */
    public MyApp getApp() {
        return myApp;
    } // getApp

    /**
     * get the instance of Stimuli
     *
     * @return the instance of Stimuli
     */
    public Stimuli getStimuli() {
        return theStimuli;
    } // getStimuli

    /**
     * constructor that creates a copy of the rows of the random order of the
     * randomOrder instance
     *
     * @param ro the instance of the original randomOrder instance
     */
    public RandomOrder(RandomOrder ro) {
        myApp = ro.myApp;
        theStimuli = ro.theStimuli;
        // A deep copy of the table: a new outer list and a new list for every row, so swaps or
        // cell edits on the copy leave the original order unchanged.
        theRandomOrder = new ArrayList();
        for (List<String> row : ro.theRandomOrder) {
            theRandomOrder.add(new ArrayList<>(row));
        }
    } // constructor RandomOrder

    /**
     * Return true if the list order of this ro is equal to the list order of
     * the random order in the arguments.
     *
     * @param object the object to compare this with
     * @return true if equals, false if not equals
     */
    @Override
    public boolean equals(Object object) {
        // Equality ignores the itemNr column, so two orders whose rows hold the same other cells
        // in the same positions are equal even if their item numbers differ.
        return object instanceof RandomOrder && isSame((RandomOrder) object, "");
    } // equals

    /**
     * Returns a hash code value for the object.
     *
     * @return a hash code value for this object.
     */
    @Override
    public int hashCode() {
        int hash = 1;

        // Mirrors equals by dropping the itemNr cell from each row before hashing, so equal orders
        // get equal hashes; remove is called with an int, so it removes by position, not by value.
        int itemColumn = theStimuli.getColumnNumber("itemNr");
        for (List<String> row : theRandomOrder) {
            List<String> values = new ArrayList<>(row);
            values.remove(itemColumn);
            hash = 31 * hash + values.hashCode();
        }

        return hash;
    } // hashCode

    /**
     * get the random order
     *
     * @return the random order
     */
    public final List<List<String>> getTheRandomOrder() {
        return theRandomOrder;
    } // getTheRandomOrder

    /**
     * check if RandomOrder is the same as random order ro
     *
     * @param ro the other random order
     * @param criticalColumnName name of critical column, or empty string
     * @return true if same, false if different
     */
    public final boolean isSame(RandomOrder ro, String criticalColumnName) {
        boolean same = true;

        // Orders of different length are never the same.
        List<List<String>> r = ro.getRandomOrder();

        if (theRandomOrder.size() != r.size()) {
            same = false;
        } else {
            // if criticalColumn is not empty, the orders are different if the 
            // values in the critical column are not the same
            if ((criticalColumnName.isEmpty())) {
                // two orders are different if one item is at a different order position
                int criticalColumnIndex = theStimuli.getColumnNumber("itemNr");
                int total = theRandomOrder.size();
                for (int n = 0; n < total; n++) {
                    // Rows are copied before the itemNr cell is removed so the stored rows keep
                    // that cell.
                    List<String> row1 = new ArrayList<>(theRandomOrder.get(n));
                    List<String> row2 = new ArrayList<>(r.get(n));
                    // remove cell from critical column
                    row1.remove(criticalColumnIndex);
                    row2.remove(criticalColumnIndex);
                    if (!row1.equals(row2)) {
                        same = false;
                        break;
                    }
                } // for
            } else { // criticalColumnName != ""
                // Only the named column is compared; for example, two orders whose "condition"
                // cells read A,B,A in both are the same even if every other cell differs.
                int columnToCompare = theStimuli.getColumnNumber(criticalColumnName);
                int total = theRandomOrder.size();
                for (int n = 0; n < total; n++) {
                    List<String> row1 = theRandomOrder.get(n);
                    List<String> row2 = r.get(n);
                    Object element1 = row1.get(columnToCompare);
                    Object element2 = row2.get(columnToCompare);
                    if (!element1.equals(element2)) {
                        same = false;
                        break;
                    }
                } // for
            } // else
        } // else

        return same;
    } // isSame

    /**
     * fill theRandomOrder with the items in the random order
     *
     * @param order the order as a list
     */
    public final void orderToList(List<String> order) {
        theRandomOrder = new ArrayList<>();

        for (String iStr : order) {
            // Each entry must be a decimal item index, otherwise NumberFormatException is thrown;
            // for example, ["2","0"] yields the row of item 2 followed by the row of item 0.
            int n = Integer.parseInt(iStr);
            List<String> theItemRowList = theStimuli.getItem(n);
            // The copy means later edits to this order act on its own list instead of the list
            // getItem returned.
            List<String> copy = new ArrayList<>(theItemRowList);
            theRandomOrder.add(copy);
        } // for
    } // ordertoList

    /**
     * get the order of the items in the randomOrder as item indices
     *
     * @return the order as an arraylist of strings
     */
    public List<String> getItemOrder() {
        List<String> column = new ArrayList();
        int colNumber = theStimuli.getColumnNumber("itemNr");
        for (List<String> row : theRandomOrder) {
            // Works in the opposite direction to orderToList: each row's itemNr value is mapped
            // through getItemIndex back to an index string of the kind orderToList parses.
            String element = row.get(colNumber);
            int n = theStimuli.getItemIndex(element);
            column.add(Integer.toString(n));
        } // for
        return column;
    } // getItemOrder

    /**
     * get the random order
     *
     * @return the random order
     */
    public List<List<String>> getRandomOrder() {
        return theRandomOrder;
    } // getRandomOrder

    /**
     * get the number of items in the random order
     *
     * @return the number of items
     */
    public final int numberOfItems() {
        return theRandomOrder.size();
    } // NumberOfItems

    /**
     * get number of columns of the items order and other things
     *
     * @return number of columns
     */
    public final int getNrOfColumns() {
        int n = 0;
        // The column count is taken from the first row; an empty order reports 0.
        if (theRandomOrder.size() > 0) {
            List<String> row = theRandomOrder.get(0);
            n = row.size();
        }
        return n;
    } // getNrOfColumns

    /**
     * return value of cell (itemNr, colNr)
     *
     * @param itemNr the row number
     * @param colNr the column number
     * @return the value of the cell at (itemNr, colNr)
     */
    public final String getCell(int itemNr, int colNr) {
        String cell;
        try {
            // An out-of-range row or column is logged at SEVERE and yields null instead of an
            // exception.
            cell = theRandomOrder.get(itemNr).get(colNr);
        } catch (IndexOutOfBoundsException e) {
            LOGGER.log(Level.SEVERE, "Error accessing cell at ({0}, {1}): {2}",
                    new Object[]{itemNr, colNr, e.getMessage()});
            cell = null;
        }

        return cell;
    } // getCell

    /**
     * Find all values in the column
     *
     * @param columnNr column number
     * @return list with all individual values in the column (as strings)
     */
    public final List<String> findRange(int columnNr) {
        int n = 0;
        Class itemClass = null;
        List<String> range = new ArrayList<>();
        // Go through the rows, looking at column columnNr
        for (List<String> row : theRandomOrder) {
            Object item = row.get(columnNr);

            // The first row fixes the expected class, and Integer cells are never added; distinct
            // strings are kept in first-seen order, so column values B,A,B give [B,A].
            if (n == 0) {  // first time
                itemClass = item.getClass();
                if (itemClass != Integer.class) {
                    // if string and range does not contain value, then add it
                    if ((itemClass == String.class) && !(range.contains((String) item))) {
                        range.add((String) item);
                    }
                }
            } else {
                // All values within the same column must be the same class
                if ((itemClass == item.getClass()) && (itemClass != Integer.class)) {
                    if (itemClass == String.class) {
                        if (!(range.contains((String) item))) {
                            range.add((String) item);
                        }
                    } else {
                        LOGGER.log(Level.SEVERE, "Error, different classes in column {0} on row {1}",
                                new Object[]{columnNr, n});
                    }
                }
            } // else
            n++;
        } // for
        return range;
    } // findRange

    /**
     * update the SameDifferent Column
     *
     * @param c the constraint
     */
    public final void updateSameDifferentColumn(Constraint c) {
        // update SameDifferent column in theRandomOrder based on constraint same-different
        int length = theRandomOrder.size();
        String colName = c.getLabelSameDifferent();
        if (colName.isEmpty()) {
            // Without a Same-Different label nothing is changed, and only a message is printed to
            // stdout.
            System.out.println("No Same-Different constraint!");
            return;
        }
        int sd = theStimuli.getColumnNumber(colName);

        // The first nBack rows have no row nBack positions earlier, so their cell is cleared;
        // Math.min keeps this loop inside orders shorter than nBack.
        for (int n = 0; n < Math.min(c.nBack, length); n++) {
            theRandomOrder.get(n).set(sd, "");
        }

        // For example, with nBack 1 and column values X,Y,Y, the Same-Different cells become "",
        // Different, Same.
        for (int cnt = c.nBack; cnt < length; cnt++) {
            String previous = theRandomOrder.get(cnt - c.nBack).get(c.column);
            String current = theRandomOrder.get(cnt).get(c.column);
            if (previous.equals(current)) {
                theRandomOrder.get(cnt).set(sd, "Same");
            } else {
                theRandomOrder.get(cnt).set(sd, "Different");
            }
        }//for
    } // updateSameDifferentColumn

    /**
     * Get the values of the column with the name label
     *
     * @param label the column label
     * @return the column
     */
    public final List<String> getColumn(String label) {

        List<String> column = new ArrayList<>();
        int colNumber = theStimuli.getColumnNumber(label);
        for (List<String> row : theRandomOrder) {
            String element = row.get(colNumber);
            column.add(element);
        } //for
        return column;
    } // getColumn

    /**
     * Remove the column with the name label
     *
     * @param label the column label
     */
    public final void removeColumn(String label) {

        int index = theStimuli.getColumnNumber(label);
        // A result of -1 means the label is unknown; the rows are then left unchanged and an error
        // is logged. Each row's remove(int) deletes by position.
        if (index != -1) {
            ListIterator<List<String>> i = theRandomOrder.listIterator();
            while (i.hasNext()) {
                List<String> row = i.next();
                row.remove(index);
            }
        } else {
            LOGGER.log(Level.SEVERE, "Column {0} not found.", label);
        }
    } // removeColumn

    /**
     * Reverse the order of the rows.
     */
    public final void reverseOrder() {
        // Reverses the rows in place; the contents of each row are unchanged.
        Collections.reverse(theRandomOrder);
    } // reverseOrder

    /**
     * Swap r1 and r2, where r1 and r2 are position numbers;
     *
     * @param r1 the row number of the first row
     * @param r2 the row number of the second row
     */
    public final void swap(int r1, int r2) {

        // Only the row references are exchanged; no row is copied or changed.
        List<String> row1 = theRandomOrder.get(r1);
        List<String> row2 = theRandomOrder.get(r2);

        theRandomOrder.set(r1, row2);
        theRandomOrder.set(r2, row1);
    } // swap

    /**
     * get the row at which the repetitions in the column break a specified
     * constraint, return -1 if specified constraint is not broken
     *
     * @param c the specified constraint
     * @param thread the thread in which checkConstraint is called
     * @return the row index where the constraint is broken; or -1
     */
    public final int checkConstraint(Constraint c, GenerateThread thread) {

        int length = theRandomOrder.size();  // number of rows

        // When nBack is at least the number of rows, no pair of rows lies nBack apart, so nothing
        // can break the constraint.
        if (c.nBack >= length) {
            return -1; // do nothing
        }

        // initialise an array with information for each possible remainder
        int runs[] = new int[c.nBack];
        boolean same;

        // If the thread asks to stop, the loop ends early and -1 is returned even though not every
        // row was checked.
        for (int i = c.nBack; i < length && !thread.doIhaveToStop(); i++) {
            int chain = i % c.nBack;
            same = getCell(i - c.nBack, c.column).equals(getCell(i, c.column));
            // either add 1 to run or restart 
            runs[chain] = same ? runs[chain] + 1 : 0;
            if (runs[chain] >= c.nSame) {
                return i;
            }
        } //for 
        return -1;
    } // checkConstraint

    /**
     * check a Same-Different constraint
     *
     * @param c the constraint
     * @param thread the thread in which checkConstraint is called
     * @return 0 if there are as many Same as Different rows; -1 if fewer Same
     * than Different; 1 if more Same than Different
     */
    public final int checkConstraintSD(Constraint c, GenerateThread thread) {

        int sameCnt = 0;
        int diffCnt = 0;
        String element;
        int returnValue = -2; // default return value

        String colName = c.getLabelSameDifferent();
        int sd = theStimuli.getColumnNumber(colName);

        // Counting starts at nBack because updateSameDifferentColumn clears the earlier rows;
        // other cell values are ignored, and a stop request leaves the counts covering only the
        // rows seen so far.
        for (int i = c.nBack; i < theRandomOrder.size() && !thread.doIhaveToStop(); i++) {
            element = theRandomOrder.get(i).get(sd);
            if (element.equals("Same")) {
                sameCnt++;
            } else if (element.equals("Different")) {
                diffCnt++;
            }
        }
        // For example, 3 Same and 2 Different rows give 1.
        if (sameCnt == diffCnt) {
            returnValue = 0;
        } else if (sameCnt < diffCnt) {
            returnValue = -1;
        } else if (sameCnt > diffCnt) {
            returnValue = 1;
        }
        return returnValue;
    } // checkConstraintSD

    /**
     * returns a string with the list
     *
     * @return string with the whole list
     */
    public final String showList() {

        StringBuilder sb = new StringBuilder();

        for (List<String> row : theRandomOrder) {
            int cn = 0;
            for (String e : row) {
                // A tab is placed only between cells, never before the first cell.
                if (cn == 0) {
                    sb.append(e);
                } else {
                    sb.append("\t").append(e);
                }
                cn++;
            }
            sb.append(myApp.NEWLINE);
        } // for
        // The extra NEWLINE leaves a blank line after the table.
        sb.append(myApp.NEWLINE);
        return sb.toString();
    } // showList

    /**
     * write the table to a stream, each row preceded by its row number and
     * followed by the list number n + 1
     */
    public final void writeOrder(PrintStream stream, int n, String write_separator) {
        int cn = 0;

        for (List<String> row : theRandomOrder) {
            // With separator ",", n 0 and rows [a,b] and [c,d], the output lines are "1,a,b,1" and
            // "2,c,d,1"; println ends each line with the system line separator.
            stream.print(cn + 1); // add row number
            for (String e : row) {
                // add the item
                stream.print(write_separator);
                stream.print(e);
            } // for
            stream.print(write_separator);
            stream.println(n + 1);
            cn++;
        } // for
    } // writeOrder

}
