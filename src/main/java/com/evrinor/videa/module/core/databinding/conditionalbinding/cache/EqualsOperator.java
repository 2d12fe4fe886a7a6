/*
 * Equality test that compares numerically when both sides parse as numbers and as strings
 * otherwise.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.support.Utils;

final class EqualsOperator extends ComparisonOperator
{
    static final EqualsOperator INSTANCE = new EqualsOperator();

    private EqualsOperator()
    {
    }

    @Override
    protected final boolean compare(final String pLeft, final String pRight)
    {
        final Number leftInt = Utils.parseNumber(pLeft);
        // The right side is parsed only when the left parsed.
        final Number rightInt = leftInt != null ? Utils.parseNumber(pRight) : null;

        // With "5" and "abc" the right side does not parse, so the strings are compared, giving
        // false.
        return leftInt != null && rightInt != null ? leftInt.equals(rightInt) : pLeft.equals(pRight);
    }

    @Override
    protected final String getSymbol()
    {
        return "==";
    }

    @Override
    protected final int getPrecedence()
    {
        return 3;
    }
}
