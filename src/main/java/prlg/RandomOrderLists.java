/*
 * Keeps a pool of generated row orders for one Stimuli table, plus the constraints those orders
 * must meet, and produces new orders by shuffling row indices and repairing violations with swaps.
 * generate first checks that the constraints are feasible. It then draws random permutations,
 * wraps each one in a RandomOrder and refreshes its same/different columns. It swaps rows until
 * every constraint check passes or the swap budget runs out, and finally requires the order to
 * differ from every stored one. reverseAllLists adds reversed copies that still pass, and the
 * report methods read the pool to build range summaries and transition-count tables. The pool, the
 * constraint list and the Stimuli table are shared mutable state that every method reads or
 * changes.
 */
package prlg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A container for random orders.
 *
 * Note: No checks are made to see if multiple instances of the class are used
 * in parallel.
 *
 */
public class RandomOrderLists {

    MyApp myApp;
    /**
     * The table that row indices and column numbers refer to. resetConstraints and the
     * same/different code add or remove columns in it, so column positions can shift while
     * constraints are active.
     */
    Stimuli theStimuli;

    static final Logger LOGGER = Logger.getLogger(RandomOrderLists.class.getName());

    /**
     * One list of levels per column, taken from the first stored order by findRange(); it stays
     * null after init until findRange runs.
     */
    List<List<String>> columnRange;

    /**
     * The pool of accepted orders. addRandomOrder screens duplicates with contains, which uses
     * equals, while generate and reverseAllLists screen them with isSame against a critical
     * column.
     */
    List<RandomOrder> allRandomOrders;
    /**
     * Constraints are checked in list order, and the first violated one decides the next repair
     * step in generate.
     */
    List<Constraint> constraintsList;

    // Constructor
    public RandomOrderLists(MyApp app, Stimuli stim) {
        // Reuses the first FileHandler on PRLG's logger so this class logs to the same file; if
        // there is none, only a message on standard error is printed.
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
        } else {
            System.err.println("Error: No filehandler");
        }

        myApp = app;
        theStimuli = stim;
        // Creates the empty pool and constraint list; all other methods assume these lists are
        // non-null.
        init();
    }

    /**
     * Clears orders and constraints without touching the same/different columns already added to
     * theStimuli; resetConstraints is the method that removes those.
     */
    public final void init() {

        allRandomOrders = new ArrayList<>();
        constraintsList = new ArrayList<>();
        columnRange = null;
    }

    /**
     * Adds a RandomOrder to the list unless it exists already.
     *
     * @param ro a {@link prlg.RandomOrder}.
     * @return {@code true} if added.
     */
    public final boolean addRandomOrder(RandomOrder ro) {
        // contains relies on RandomOrder.equals, so what counts as a duplicate here depends on
        // that class.
        if (!allRandomOrders.contains(ro)) {
            allRandomOrders.add(ro);
            return true;
        }
        return false;
    }

    /**
     * Removes all orders.
     */
    public final void removeAllOrders() {
        // Replaces the list rather than clearing it, so a list obtained earlier from
        // getAllRandomOrders keeps the old orders; constraints are left in place.
        allRandomOrders = new ArrayList<>();
    }

    /**
     * Get the number of lists.
     *
     * @return the number of lists.
     */
    public final int getNumberOfLists() {
        return allRandomOrders.size();
    }

    /**
     * Returns all random orders.
     *
     * @return the list of Random orders.
     */
    public final List<RandomOrder> getAllRandomOrders() {
        // Returns the live pool, so changes made by the caller alter the stored orders.
        return allRandomOrders;
    }

    /**
     * Get the current constraints.
     *
     * @return the current constraints.
     */
    public List<Constraint> getConstraints() {
        return constraintsList;
    }

    /**
     * Add a constraint to the list of constraints.
     *
     * @param c constraint
     * @return true if added.
     */
    public boolean addConstraint(Constraint c) {
        // Duplicates are judged by Constraint.equals; a second equal constraint is rejected and
        // false is returned.
        if (!constraintsList.contains(c)) {
            constraintsList.add(c);
            return true;
        }
        return false;
    }

    /**
     * Remove a constraint.
     *
     * @param c constraint
     */
    public void removeConstraint(Constraint c) {
        constraintsList.remove(c);
    }

    /**
     * List all constraints.
     *
     * @return a description of all constraints.
     */
    public String showConstraints() {
        StringBuilder sb = new StringBuilder();
        // The heading appears only when there is at least one constraint, so an empty list yields
        // an empty string.
        if (constraintsList.size() > 0) {
            sb.append("Constraints:").append(PRLG.NEWLINE);
        }
        for (Constraint c : constraintsList) {
            sb.append("nBack: ").append(c.nBack);
            // Shows the header label of the column, or its 1-based number when the stimuli have no
            // header.
            sb.append(", column: ").append(theStimuli.getColumnName(c.column));
            sb.append(", nSame: ").append(c.nSame);
            sb.append(PRLG.NEWLINE);
        }
        return sb.toString();
    }

    /**
     * Reset constraints.
     */
    public void resetConstraints() {
        // Each EQUAL_LEVELS constraint owns a derived same/different column in theStimuli. Its
        // cell data must be removed before its header label, because removeColumn finds the
        // position through the header and would find nothing once the label is gone.
        for (Constraint c : constraintsList) {
            if (c.theType == Constraint.Type.EQUAL_LEVELS) {
                // remove column
                String label = c.getLabelSameDifferent();
                theStimuli.removeColumn(label);
                // remove header
                List<String> h = theStimuli.getHeader();
                // getHeader returns the live list, so this remove already edits the header;
                // setHeader then stores the same list again.
                int i = h.indexOf(label);
                if (i != -1) {
                    h.remove(i);
                }
                theStimuli.setHeader(h);
            }
        }
        constraintsList.clear();
    }

    /**
     * Retrieves the range of the list.
     *
     * @return the range of the list
     */
    public final List<List<String>> getColumnRange() {
        return columnRange;
    }

    /**
     * Compute the range of the whole list.
     *
     * @return a description of the list.
     */
    public final String findRange() {
        // Levels are read from the first stored order only, so the pool must be non-empty, and
        // columns are named by index through theStimuli, so both must have matching column
        // positions. Each call rebuilds columnRange.
        StringBuilder sb = new StringBuilder();
        columnRange = new ArrayList<>();
        // get first item
        RandomOrder ro = allRandomOrders.get(0);
        int nColumns = ro.getNrOfColumns();

        sb.append("Column levels: ").append(PRLG.NEWLINE);
        for (int c = 0; c < nColumns; c++) {
            sb.append(theStimuli.getColumnName(c)).append(": ");
            List<String> rangeList = ro.findRange(c);
            columnRange.add(rangeList);
            String range = rangeList.toString();
            sb.append(range);
            sb.append(", levels: ").append(rangeList.size());
            sb.append(PRLG.NEWLINE);
        }
        sb.append("Number of rows: ").append(ro.numberOfItems());
        sb.append(PRLG.NEWLINE);
        return sb.toString();
    }

    /**
     * Recursive product that returns 1 for any n of 1 or less, including negatives; for example
     * factorial(4) = 4·3·2·1 = 24.
     */
    public final long factorial(long n) {
        if (n <= 1) {
            return 1;
        } else {
            return n * factorial(n - 1);
        }
    }

    /**
     * Generate a new order.
     * <p>
     * This process is divided into 3 parts:
     * <ol>
     * <li>Get a random permutation of the rows.</li>
     * <li>Perform swaps on the rows to optimize constraints.</li>
     * <li>Check if the permutations are unique.</li>
     * </ol>
     *
     * @param thread a {@link GenerateThread}.
     * @return {@code true} if a new order was added.
     */
    public final boolean generate(GenerateThread thread) {

        boolean orderOk = false;
        List<String> order = null;
        int p = -1;
        int orderCnt = 0;
        int swapCnt = 0;
        // Caps the repair swaps spent on one candidate order; when the cap is reached the swap
        // loop ends with orderOk false and a fresh permutation is drawn.
        int maxPermutations = 40320; // 8!
        // After more than this many candidate permutations the outer loop sets stop, and generate
        // returns false, so a constraint set that passes the feasibility check but cannot be met
        // still ends.
        int maxOrderCnt = 1000;

        RandomOrder ro = null;

        int sdCheck = 0;
        // An empty critical column is used when there is no app; it is passed to isSame for the
        // uniqueness check.
        String stimulusColumn = myApp == null ? "" : myApp.getStimulusColumn();

        // perform initial checks
        if (!constraintsAreFeasible()) {
            return false;
        }

        boolean stop = false;
        // continue loop until an acceptable ordering is made
        while (!orderOk && !thread.doIhaveToStop() && !stop) {

            orderOk = false;
            boolean updateSD = true;

            // 1. Start with a random order.
            order = randomOrderList();

            // 2. Perform swaps to optimize within constraints.
            ro = new RandomOrder(myApp, theStimuli, order);

            // Every drawn permutation counts toward maxOrderCnt, including ones rejected at once
            // as duplicates.
            orderCnt++;

            // If SameDifferent columns are present, update them.
            ro = updateSameDifferentColumns(ro);

            // Check if the order is unique
            if (!allRandomOrders.contains(ro)) {

                swapCnt = 0;
                // Try while constraints not yet met and we didn't reach the maximum for swapping
                swapLoop:
                while (!orderOk && !thread.doIhaveToStop() && swapCnt < maxPermutations) {

                    Constraint theConstraint = null;
                    p = -1;
                    // Labels are refreshed only after a swap has changed the order, which keeps
                    // the checks below reading current values.
                    if (updateSD) {
                        updateSameDifferentColumns(ro);
                        updateSD = false;
                    }
                    // A MAX_SAME check returns a row position to move, or -1 when satisfied. An
                    // EQUAL_LEVELS check returns -1 when more sames are needed, 1 when more
                    // differents are needed and 0 when balanced; p = -2 marks that a
                    // same/different repair is due.
                    for (Constraint c : constraintsList) {
                        if (c.theType == Constraint.Type.MAX_SAME) {
                            p = ro.checkConstraint(c, thread);
                            if (p != -1) {
                                break;
                            }
                        } else // Special case for the SameDifferent column
                         if (c.theType == Constraint.Type.EQUAL_LEVELS) {
                                if (updateSD) {
                                    ro = updateSameDifferentColumns(ro);
                                    updateSD = false;
                                }
                                sdCheck = ro.checkConstraintSD(c, thread);
                                if (sdCheck != 0) {
                                    theConstraint = c;
                                    p = -2;
                                    break;
                                }
                            }
                    }
                    // Swap with another item in the list.
                    if (p > -1) {
                        // Swaps the offending row with a random other row and marks the labels
                        // stale; the next pass re-checks all constraints from the start.
                        swapCnt++;
                        orderOk = false;
                        ro = swap(ro, p);
                        updateSD = true;
                    }

                    // Handle constraints on the SameDifferent column.
                    if (p == -2) {
                        swapCnt++;
                        orderOk = false;
                        // The direction comes from the check result: -1 asks swapSameDifferent for
                        // more Same labels, 1 for more Different labels.
                        switch (sdCheck) {
                            case -1:
                                // perform a swap to increase number of sames
                                if (!swapSameDifferent(ro, theConstraint, true, thread)) {
                                    // When no useful swap exists, the labelled break leaves the
                                    // swap loop with orderOk false, so this permutation is
                                    // abandoned.
                                    break swapLoop; // we failed, give up on this order
                                }
                                updateSD = true;
                                break;
                            case 1:
                                // perform a swap to increase number of differences
                                if (!swapSameDifferent(ro, theConstraint, false, thread)) {
                                    break swapLoop; // we failed, give up on this order
                                }
                                updateSD = true;
                                break;
                            default:
                                LOGGER.log(Level.INFO, "Unknown sdCheck");
                                break;
                        }
                    }
                    // 3. we have either passed all constraints or we have run out of combinations.
                    if (p == -1) {
                        orderOk = checkOrderIsUnique(ro, stimulusColumn);
                        break;
                    }
                }
            }
            // Unlikely we will come here, but just in case we need to stop
            // computing an impossible situation.
            if (orderCnt > maxOrderCnt) {
                stop = true;
            }
        }

        // The repaired order is added directly, without the contains check used by addRandomOrder.
        if (!thread.doIhaveToStop() && orderOk && !stop) {
            allRandomOrders.add(ro);
            return true;
        }
        return false;
    }

    /**
     * Update the SameDifferency columns of the order.
     *
     * @param ro a {@link RandomOrder}.
     * @return the {@link RandomOrder}.
     */
    public RandomOrder updateSameDifferentColumns(RandomOrder ro) {
        // Mutates the given order in place and returns the same object, so callers may ignore the
        // return value.
        for (Constraint c : constraintsList) {
            if (c.theType == Constraint.Type.EQUAL_LEVELS) {
                ro.updateSameDifferentColumn(c);
            }
        }
        return ro;
    }

    /**
     * Check that the order of the random list does not exist yet.
     *
     * @param ro to be tested
     * @param criticalColumnName an optional columnName
     * @return {@code true} if the order is unique.
     */
    private boolean checkOrderIsUnique(RandomOrder ro, String criticalColumnName) {
        // Linear scan of the pool; the order is rejected as soon as isSame matches any stored
        // order on the critical column.
        for (RandomOrder r : allRandomOrders) {
            if (r.isSame(ro, criticalColumnName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Try to create reverse lists from all originals in the pool.
     *
     * @param thread a {@link GenerateThread}.
     * @param stimulusColumn the name of the column with stimulus labels (optional).
     */
    public final void reverseAllLists(GenerateThread thread, String stimulusColumn) {
        // The count is taken before the loop, so copies appended during the loop are never
        // reversed again; only orders present at the start are used.
        int total = getNumberOfLists();
        for (int i = 0; i < total && !thread.doIhaveToStop(); i++) {
            RandomOrder copy = new RandomOrder(allRandomOrders.get(i));
            copy.reverseOrder();
            updateSameDifferentColumns(copy);
            if (checkOrderIsUnique(copy, stimulusColumn)) {
                // A reversed copy is kept only if it passes every constraint by the same criteria
                // generate uses: -1 for MAX_SAME and 0 for EQUAL_LEVELS. allMatch stops at the
                // first failing constraint.
                boolean satisfiesConstraints = constraintsList.stream().allMatch(c -> switch (c.theType) {
                    case MAX_SAME -> copy.checkConstraint(c, thread) == -1;
                    case EQUAL_LEVELS -> copy.checkConstraintSD(c, thread) == 0;
                });
                if (satisfiesConstraints && !thread.doIhaveToStop()) {
                    allRandomOrders.add(copy);
                }
            }
        }
    }

    /**
     * Generate a random number between 0 inclusive an max exclusive.
     *
     * @param maxN the exclusive upper bound
     * @return an offset
     */
    private int getRandomNumber(int maxN) {
        // Draws from the shared PRLG generator; callers here pass only the sizes of non-empty
        // lists.
        return PRLG.java_random_generator.nextInt(maxN);
    }

    /**
     * Perform a swap to change the number of sames.
     *
     * @param ro the {@link RandomOrder}.
     * @param c {@link Constraint}.
     * @param increaseSameCount specifies the direction
     * @return the {@link RandomOrder}.
     */
    public final RandomOrder swap_SD(RandomOrder ro, Constraint c, boolean increaseSameCount) {
        // With a null thread only interruption of the current thread can cancel the repair.
        // Whether a swap happened is not reported; the same order object is returned either way.
        swapSameDifferent(ro, c, increaseSameCount, null);
        return ro;
    }

    /**
     * Tries to swap to the column with same/different labels.
     *
     * @param ro the {@link RandomOrder}.
     * @param c {@link Constraint}.
     * @param increaseSameCount specifies the direction.
     * @param thread a {@link GenerateThread}, may be {@code null}.
     * @return {@code true} if a swap was made, else {@code false}.
     */
    boolean swapSameDifferent(RandomOrder ro, Constraint c, boolean increaseSameCount, GenerateThread thread) {
        // get all the locations where the SD column is different (or same)
        List<Integer> candidates = new ArrayList<>();

        // The label column is found through the header. Rows labelled "Different" are candidates
        // when more sames are wanted, and rows labelled "Same" when more differents are wanted.
        int sdColumn = theStimuli.getColumnNumber(c.getLabelSameDifferent());
        String transition = increaseSameCount ? "Different" : "Same";

        // add all the current locations where we can make a transition from same to different (or vice versa)
        for (int i = c.nBack; i < ro.numberOfItems(); i++) {
            if (cancelled(thread)) {
                return false;
            }
            if (transition.equals(ro.getCell(i, sdColumn))) {
                candidates.add(i);
            }
        }

        // try out all locations and stop if a possible transition could be found
        while (!candidates.isEmpty()) {
            if (cancelled(thread)) {
                return false;
            }
            // pick a random location from the candidates and remove it
            int current = candidates.remove(getRandomNumber(candidates.size()));
            // The label at current compares it with previous, so replacing the row at previous is
            // what can flip that label.
            int previous = current - c.nBack;

            List<Integer> replacements = new ArrayList<>();

            // try to find matches in the elements that have the same column specified
            for (int i = 0; i < ro.numberOfItems(); i++) {
                if (cancelled(thread)) {
                    return false;
                }
                if (i != current && i != previous) {
                    boolean same = ro.getCell(current, c.column).equals(ro.getCell(i, c.column));
                    // When increasing sames, rows whose value in the constraint column equals the
                    // value at current are kept; when decreasing, rows whose value differs are
                    // kept. For example, with nBack 1 and values A B A, current = 2 (A) and
                    // previous = 1; row 0 holds A, so rows 0 and 1 swap to give B A A, and row 2
                    // becomes Same.
                    if (same == increaseSameCount) {
                        replacements.add(i);
                    }
                }
            }
            // make the swap if we've found a match
            if (!replacements.isEmpty()) {
                // The swap can also change labels near both swapped rows, so the caller re-checks
                // the constraint instead of assuming the count moved by one.
                ro.swap(previous, replacements.get(getRandomNumber(replacements.size())));
                ro.updateSameDifferentColumn(c);
                return true;
            }

        }
        return false;
    }

    private boolean cancelled(GenerateThread thread) {
        // Cancels on interruption of the running thread, or on a stop request when a
        // GenerateThread is given; a null thread is allowed.
        return Thread.currentThread().isInterrupted() || thread != null && thread.doIhaveToStop();
    }

    /**
     * Check that the constraint are OK.
     *
     * @return {@code true} if the constraints are acceptable.
     */
    boolean constraintsAreFeasible() {
        // Rejects constraints whose nBack is below 1 or whose column is outside the first row's
        // width.
        int count = theStimuli.getNrOfItems();
        for (Constraint c : constraintsList) {
            if (c.nBack < 1 || c.column < 0 || c.column >= theStimuli.nrOfColumns()) {
                return false;
            }
            if (c.theType == Constraint.Type.EQUAL_LEVELS) {
                // Specific nSame constrains for the Same-Different list

                int transitions = count - c.nBack; // nr of possible transitions
                // The number of labelled transitions must be even and at least 2 so that half can
                // be Same and half Different; for example 10 items with nBack 2 give 8
                // transitions, so 4 sames.
                int nSame = transitions;
                if ((nSame < 2) || (nSame % 2) != 0) {
                    // nSame should be an even number for lists in which the number
                    // of sames should always equal the number of differents
                    return false;
                }
                // check that #items should be larger than the number of levels in the column
                List<String> levels = theStimuli.findRange(c.column);
                // Rejects columns whose distinct levels leave too few repeated items: with 10
                // items, 8 levels and nSame 8, 10 − 8 = 2 < 4 fails. A single-level column skips
                // this test.
                if (levels.size() != 1 && (count - levels.size() < nSame / 2)) {
                    return false;
                }
            }
        }
        // With valid constraints, the only remaining requirement is at least one stimulus row.
        return count > 0;
    }

    /**
     * Compute a random permutation of the order, specified by an itemNr
     * column.
     *
     * @return a random permutation of integers between 0 and nItems - 1,
     * inclusive.
     */
    public final List<String> randomOrderList() {
        int length = theStimuli.getNrOfItems();
        List<String> copy = new ArrayList<>(length);
        List<String> order = new ArrayList<>(length);

        // Row indices are stored as decimal strings, so an order lists row numbers rather than
        // item values.
        for (int n = 0; n < length; n++) {
            copy.add(Integer.toString(n));
        }

        // Each step takes a random remaining index and removes it, drawing without replacement;
        // for length 3, picking position 1 from [0,1,2] gives "1" and leaves [0,2].
        while (length > 0) {
            int p = PRLG.java_random_generator.nextInt(length);
            order.add(copy.get(p));
            copy.remove(p);
            length = copy.size();
        }
        return order;
    }

    /**
     * Swap item at location p1 with a random item from the list.
     *
     * @param ro a {@link RandomOrder}.
     * @param p1 the position of the first item.
     * @return a permutation with {@code i} swapped with another item in the list.
     */
    public final RandomOrder swap(RandomOrder ro, int p1) {
        if (ro.numberOfItems() < 2) {
            // Cannot perform a swap.
            return ro;
        }
        // Draws from n − 1 positions and shifts draws at or after p1 up by one, so every position
        // except p1 is equally likely; for n 5 and p1 2, draws 0..3 map to 0, 1, 3, 4.
        int p2 = PRLG.java_random_generator.nextInt(ro.numberOfItems() - 1);

        if (p2 >= p1) {
            p2++;
        }

        ro.swap(p1, p2);
        return ro;
    }

    /**
     * Writes a readable version of all lists as String.
     *
     * @return the randomisation lists as {@link String}.
     */
    public final String showAllLists() {
        StringBuilder sb = new StringBuilder();
        sb.append("Number of generated lists: ").append(allRandomOrders.size());
        sb.append(PRLG.NEWLINE);
        int t = 1;

        // Lists are numbered from 1, and the full header, including same/different labels,
        // precedes each list.
        for (RandomOrder ro : allRandomOrders) {

            // Write the list name
            sb.append("List: ").append(t);
            sb.append(PRLG.NEWLINE);

            // Write the header of the stimuli file
            sb.append(theStimuli.getHeaderStr(false)).append(PRLG.NEWLINE);

            // Write all the rows of the stimulus column
            sb.append(ro.showList());
            t++;
        }
        return sb.toString();
    }

    /**
     * Write one Random Order as text.
     *
     *
     * @param output the destination for writing the file.
     * @param listNr the index (0-n) of the list to write
     * @param fillers optional a list of filler items
     * @param blockSize the number of stimuli per filler block
     * @param includeHeader true if header is to be used
     * @throws java.io.IOException if writing fails.
     */
    public final void writeOrder(Appendable output, int listNr, List<List<String>> fillers,
            int blockSize, boolean includeHeader) throws IOException {
        // listNr is 0-based for lookup, but the written list number is listNr + 1; formatting is
        // delegated to OrderFiles using the stimuli's text format.
        OrderFiles.writeTextOrder(output, allRandomOrders.get(listNr), listNr + 1, theStimuli.textFormat,
                fillers, blockSize, includeHeader);
    }

    /**
     * Create a report containing tables with transition frequencies for
     * each column.
     *
     * @return a randomness report found in all lists.
     */
    public String randomnessReport() {

        return "Number of lists: " + allRandomOrders.size() + PRLG.NEWLINE
                + PRLG.NEWLINE
                + randomnessTableAllConditions();
    }

    /**
     * Generate contingency tables for all columns.
     *
     * @return an di-graph frequency summary for all columns.
     */
    public String randomnessTableAllConditions() {
        StringBuilder sb = new StringBuilder();

        // This procedure can be speeded up by combining all column pairs in
        // one iteration over all lists.
        // get all columns (excluding itemNr and listNr)
        List<String> header = theStimuli.getHeader();
        // Write first order tables
        for (String label : header) {
            // itemNr and listNr are skipped because their values are identifiers rather than
            // levels whose transitions are of interest.
            if (!label.equals("itemNr") && !label.equals("listNr")) {
                sb.append("1st order transition table: ");
                sb.append(label);
                sb.append(PRLG.NEWLINE);
                sb.append(randomnessTableCondition(label, 1));
                sb.append(PRLG.NEWLINE);
            }
        }

        sb.append(PRLG.NEWLINE);

        // Write second order tables
        for (String label : header) {
            if (!label.equals("itemNr") && !label.equals("listNr")) {
                sb.append("2nd order transition table: ");
                sb.append(label);
                sb.append(PRLG.NEWLINE);
                sb.append(randomnessTableCondition(label, 2));
                sb.append(PRLG.NEWLINE);
            }
        }
        return sb.toString();
    }

    /**
     * Generate a contingency table for the specified column.
     *
     * @param label a {@link java.lang.String}.
     * @param nBack a {@link java.lang.Integer}.
     * @return a {@link java.lang.String}.
     */
    public String randomnessTableCondition(String label, int nBack) {

        ArrayList<Integer> elements = new ArrayList<>();

        StringBuilder sb = new StringBuilder();
        List<String> rangeList;
        int size;
        // Range of SameDifferent columns is Same/Different
        // Range of normal columns is determined using the stimuli
        if (label.startsWith("SameDifferent_")) {
            // Same/different columns get a fixed level list. Their empty labels in the first nBack
            // rows are not in it, so those cells are dropped by the indexOf checks below.
            rangeList = new ArrayList<>();
            rangeList.add("Same");
            rangeList.add("Different");
            size = rangeList.size();
        } else {
            rangeList = theStimuli.findRange(label);
            size = rangeList.size();
        }

        int[][] matrix = new int[size][size];
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                matrix[r][c] = 0;
            }
        }

        // Counts, over all stored orders, how often the level at row n − nBack is followed by the
        // level at row n. For example, column A B A with nBack 1 adds one to A→B and one to B→A.
        for (RandomOrder ro : allRandomOrders) {
            List<String> column = ro.getColumn(label);
            for (int n = nBack; n < column.size(); n++) {
                String element = column.get(n - nBack);
                int previous = rangeList.indexOf(element);
                element = column.get(n);
                // unknown levels (-1) are ignored
                int current = rangeList.indexOf(element);
                if (previous != -1 && current != -1) {
                    try {
                        matrix[previous][current]++;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        LOGGER.log(Level.WARNING,
                                "ArrayIndexOutOfBoundsException: Label: {0}, n: {1}, previous: {2}, current: {3}",
                                new Object[]{label, n, previous, current});
                    }
                }
            }
        }
        // First row contains all levels
        sb.append("\t");
        for (int c = 0; c < rangeList.size(); c++) {
            sb.append(rangeList.get(c));
            sb.append("\t");
        }
        sb.append("\n");

        // Rows are the earlier level and columns the later level; every cell is also collected so
        // that the summary below covers all size × size counts, including zeros.
        for (int r = 0; r < size; r++) {
            sb.append(rangeList.get(r));
            sb.append("\t");
            for (int c = 0; c < size; c++) {
                try {
                    int v = matrix[r][c];
                    if (c == 0) {
                        sb.append(v);
                    } else {
                        sb.append("\t").append(v);
                    }
                    elements.add(v);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    LOGGER.log(Level.WARNING, "ArrayIndexOutOfBoundsException: Label: {0}, r: {1}, c: {2}",
                            new Object[]{label, r, c});
                }
            }
            sb.append("\n");
        }
        sb.append("\n");
        int min = Collections.min(elements);
        int max = Collections.max(elements);

        // Adds the cell counts, starting from 0.
        int sum = elements.stream().reduce(0, Integer::sum);
        // Averages over cells, not over transitions; for example, counts 3, 1, 2, 0 give 6 / 4 =
        // 1.50.
        double mean = (double) sum / elements.size();

        // Report the min, max and mean of the summary again
        sb.append("Min:\t");
        sb.append(min);
        sb.append("\n");

        sb.append("Max:\t");
        sb.append(max);
        sb.append("\n");

        sb.append("Mean:\t");
        sb.append(String.format("%.2f", mean));
        sb.append("\n");

        return sb.toString();
    }
}
