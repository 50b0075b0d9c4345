/*
 * One ordering rule that a generated order must meet. A MAX_SAME rule allows at most nSame
 * successive rows nBack apart to share the value in a stimulus column. An EQUAL_LEVELS rule asks
 * for as many Same as Different labels in the derived same/different column that it owns, whose
 * header label getLabelSameDifferent gives. The fields are read directly by the generation code.
 */
package prlg;

import java.util.Objects;

/**
 * A constraint on the order of the stimuli.
 */
public class Constraint {

    enum Type {
        MAX_SAME, EQUAL_LEVELS
    }

    /**
     * Distance between the two rows that are compared, 1 for the previous row.
     */
    final int nBack;
    /**
     * Column index of the stimuli whose values are compared.
     */
    final int column;
    /**
     * Maximum number of successive same values; 0 for EQUAL_LEVELS.
     */
    final int nSame;
    final Type theType;

    public Constraint(int nBack, int column, int nSame, Type type) {
        this.nBack = nBack;
        this.column = column;
        this.nSame = nSame;
        this.theType = type;
    }

    /**
     * The header label of the same/different column of an EQUAL_LEVELS constraint, for example
     * SameDifferent_1_0 for nBack 1 on column 0, so two such constraints never share a column.
     *
     * @return the label, or an empty string for a MAX_SAME constraint.
     */
    public String getLabelSameDifferent() {
        if (theType == Type.EQUAL_LEVELS) {
            return "SameDifferent_" + nBack + "_" + column;
        }
        return "";
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Constraint c && c.nBack == nBack && c.column == column
                && c.nSame == nSame && c.theType == theType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(nBack, column, nSame, theType);
    }
}
