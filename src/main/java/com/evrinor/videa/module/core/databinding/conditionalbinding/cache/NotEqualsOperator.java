/*
 * Inequality test, the negation of the equality rule: numeric when both sides parse as numbers,
 * textual otherwise.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.support.Utils;

final class NotEqualsOperator extends ComparisonOperator
{
    static final NotEqualsOperator INSTANCE = new NotEqualsOperator();

    private NotEqualsOperator()
    {
    }

    @Override
    protected final boolean compare(final String pLeft, final String pRight)
    {
        // Starts true and is cleared only when the chosen comparison finds the two sides equal.
        boolean result = true;

        final Number leftInt = Utils.parseNumber(pLeft);
        final Number rightInt = leftInt != null ? Utils.parseNumber(pRight) : null;

        // With "3" and "x" the right side fails to parse, so the strings are compared and the
        // result stays true.
        if (leftInt != null && rightInt != null)
        {
            if (leftInt.equals(rightInt))
            {
                result = false;
            }
        }
        else if (pLeft.equals(pRight))
        {
            result = false;
        }

        return result;
    }

    @Override
    protected final String getSymbol()
    {
        return "!=";
    }

    @Override
    protected final int getPrecedence()
    {
        return 3;
    }
}
