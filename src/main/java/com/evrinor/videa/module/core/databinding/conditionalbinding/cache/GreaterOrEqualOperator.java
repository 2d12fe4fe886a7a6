/*
 * Numeric greater-or-equal comparison on the operands' resolved strings.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;

final class GreaterOrEqualOperator extends ComparisonOperator
{
    static final GreaterOrEqualOperator INSTANCE = new GreaterOrEqualOperator();

    private GreaterOrEqualOperator()
    {
    }

    @Override
    protected final boolean compare(final String pLeft, final String pRight) throws ConditionalBindingParserException
    {
        try
        {
            // Both sides are read as doubles, so "10" >= "9.5" is true, and "9.5" >= "9.50" is
            // also true.
            return Double.parseDouble(pLeft) >= Double.parseDouble(pRight);
        }
        catch (final NumberFormatException e)
        {
            // Text such as "abc" is rethrown as a parser exception, with the NumberFormatException
            // as its cause.
            throw new ConditionalBindingParserException(e);
        }
    }

    @Override
    protected final String getSymbol()
    {
        return ">=";
    }

    @Override
    protected final int getPrecedence()
    {
        return 2;
    }
}
