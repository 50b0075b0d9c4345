/*
 * Checks the ordering rules on Stimuli, RandomOrder and RandomOrderLists without a window, passing
 * null wherever an application is asked for. Small one-column stimulus files are parsed from
 * strings, and orders are built in file order, so each expected row index can be traced by hand
 * from the values passed. The generation checks pass a GenerateThread that is never started, so
 * only its stop flag decides whether generate may keep searching.
 */
package prlg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.random.RandomGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The constraint rules that generation rests on.
 */
class GenerationTest {

    /**
     * Never started and never told to stop, so doIhaveToStop stays false and every check and
     * search runs to its end.
     */
    static final GenerateThread RUNNING = new GenerateThread(null);

    @BeforeAll
    static void random() {
        // The algorithm is chosen by name but not seeded, so generated orders differ from run to
        // run; the assertions check properties of the orders, never a particular order.
        PRLG.java_random_generator = RandomGenerator.of("L64X128MixRandom");
    }

    /** One column of values, in file order. */
    static Stimuli stimuli(String... values) throws IOException {
        // A header v and then one value a line; the text has no itemNr column, so reading appends
        // one, and every stimulus has two columns with v at index 0.
        return OrderFiles.readTextStimuli(null, "s.txt", true, OrderFiles.TextFormat.TAB,
                new StringReader("v\n" + String.join("\n", values) + "\n"));
    }

    /**
     * Indexes 0 to n - 1 ascending, so row r of the order holds the r-th value passed.
     */
    static RandomOrder inFileOrder(Stimuli s) {
        List<String> order = new java.util.ArrayList<>();
        for (int i = 0; i < s.getNrOfItems(); i++) {
            order.add(Integer.toString(i));
        }
        return new RandomOrder(null, s, order);
    }

    @Test
    void maxSameAllowsAtMostNSameSuccessiveEqualValuesNBackApart() throws IOException {
        RandomOrder order = inFileOrder(stimuli("A", "A", "B", "A", "B", "B", "B"));
        // The result is the row where a run first grows past nSame, or -1 when none does: with
        // nSame 1, rows 0 and 1 are both A, giving 1; with nSame 2 the first run of three is B at
        // rows 4, 5 and 6, giving 6; with nSame 3 no run is long enough.
        assertEquals(1, order.checkConstraint(new Constraint(1, 0, 1, Constraint.Type.MAX_SAME), RUNNING));
        assertEquals(6, order.checkConstraint(new Constraint(1, 0, 2, Constraint.Type.MAX_SAME), RUNNING));
        assertEquals(-1, order.checkConstraint(new Constraint(1, 0, 3, Constraint.Type.MAX_SAME), RUNNING));
        // rows 2, 4 and 6 are B, B, B two apart
        assertEquals(6, order.checkConstraint(new Constraint(2, 0, 2, Constraint.Type.MAX_SAME), RUNNING));
    }

    @Test
    void equalLevelsCountsTheSameDifferentLabelsOfItsOwnColumn() throws IOException {
        // With nBack 1 the pairs are rows 1-0, 2-1, 3-2 and 4-3; with nBack 2 they are rows 2-0,
        // 3-1 and 4-2, comparing B with A, B with A and A with B.
        Stimuli s = stimuli("A", "A", "B", "B", "A");
        Constraint one = new Constraint(1, 0, 0, Constraint.Type.EQUAL_LEVELS);
        Constraint two = new Constraint(2, 0, 0, Constraint.Type.EQUAL_LEVELS);
        s.addSameDifferent(one);
        s.addSameDifferent(two);
        // Each column takes its label from getLabelSameDifferent and follows the appended itemNr
        // in the order added.
        assertEquals(List.of("v", "itemNr", "SameDifferent_1_0", "SameDifferent_2_0"), s.getHeader());
        RandomOrder order = inFileOrder(s);
        // The labels are filled in for each constraint before it is checked, and checkConstraintSD
        // counts only the column of the constraint it is given.
        order.updateSameDifferentColumn(one);
        order.updateSameDifferentColumn(two);
        // one: Same, Different, Same, Different; two: Different, Different, Different
        assertEquals(0, order.checkConstraintSD(one, RUNNING));
        assertEquals(-1, order.checkConstraintSD(two, RUNNING));
        assertEquals("", new Constraint(1, 0, 1, Constraint.Type.MAX_SAME).getLabelSameDifferent());
    }

    @Test
    void equalConstraintsAreRefusedAndResetRemovesTheirColumns() throws IOException {
        Stimuli s = stimuli("A", "B", "A");
        RandomOrderLists lists = new RandomOrderLists(null, s);
        // Equality compares all four fields, so an identical MAX_SAME rule is refused while the
        // same rule with nBack 2 counts as new.
        assertTrue(lists.addConstraint(new Constraint(1, 0, 2, Constraint.Type.MAX_SAME)));
        assertFalse(lists.addConstraint(new Constraint(1, 0, 2, Constraint.Type.MAX_SAME)));
        assertTrue(lists.addConstraint(new Constraint(2, 0, 2, Constraint.Type.MAX_SAME)));
        Constraint sd = new Constraint(1, 0, 0, Constraint.Type.EQUAL_LEVELS);
        assertTrue(lists.addConstraint(sd));
        // The column is added to the stimuli apart from registering the constraint; the reset
        // below is expected to remove it as well.
        s.addSameDifferent(sd);

        lists.resetConstraints();
        assertTrue(lists.getConstraints().isEmpty());
        // Only the read column and the appended itemNr remain, and item 0 is back to two cells.
        assertEquals(List.of("v", "itemNr"), s.getHeader());
        assertEquals(List.of("A", "1"), s.getItem(0));
    }

    @Test
    void infeasibleConstraintsAreRejectedBeforeGenerating() throws IOException {
        RandomOrderLists lists = new RandomOrderLists(null, stimuli("A", "B", "A", "B"));
        lists.addConstraint(new Constraint(1, 0, 0, Constraint.Type.EQUAL_LEVELS)); // 3 transitions
        // Three comparisons cannot be split evenly into Same and Different, so the check fails and
        // generate refuses without searching.
        assertFalse(lists.constraintsAreFeasible());
        assertFalse(lists.generate(RUNNING));

        lists.resetConstraints();
        // Column 5 does not exist, since these stimuli hold only v and itemNr; the next rule uses
        // nBack 0, below the distance 1 of the previous row. Both are expected to be infeasible.
        lists.addConstraint(new Constraint(1, 5, 1, Constraint.Type.MAX_SAME));
        assertFalse(lists.constraintsAreFeasible());
        lists.resetConstraints();
        lists.addConstraint(new Constraint(0, 0, 1, Constraint.Type.MAX_SAME));
        assertFalse(lists.constraintsAreFeasible());
    }

    @Test
    void generatedOrdersAreDistinctAndMeetEveryConstraint() throws IOException {
        // Three each of A, B and C, so with nSame 1 no two neighbouring rows may match; each of
        // the 20 calls is expected to add one order.
        Stimuli s = stimuli("A", "A", "A", "B", "B", "B", "C", "C", "C");
        RandomOrderLists lists = new RandomOrderLists(null, s);
        Constraint maxSame = new Constraint(1, 0, 1, Constraint.Type.MAX_SAME);
        lists.addConstraint(maxSame);
        for (int i = 0; i < 20; i++) {
            assertTrue(lists.generate(RUNNING));
        }
        // distinct relies on RandomOrder's equality, so a count of 20 shows that no order was
        // added twice.
        assertEquals(20, lists.getAllRandomOrders().stream().distinct().count());
        for (RandomOrder order : lists.getAllRandomOrders()) {
            assertEquals(-1, order.checkConstraint(maxSame, RUNNING));
        }

        // Told to stop before the call, so generate gives up and adds nothing, and the count stays
        // at 20.
        GenerateThread stopped = new GenerateThread(null);
        stopped.stopScript();
        assertFalse(lists.generate(stopped));
        assertEquals(20, lists.getNumberOfLists());
    }
}
