/*
 * Numeric greater-than comparison on the operands' resolved strings.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;

final class GreaterThanOperator extends ComparisonOperator
{
    static final GreaterThanOperator INSTANCE = new GreaterThanOperator();

    private GreaterThanOperator()
    {
    }

    @Override
    protected final boolean compare(final String pLeft, final String pRight) throws ConditionalBindingParserException
    {
        try
        {
            // Both sides are read as doubles, so "3" > "2.5" is true and "2" > "2.0" is false.
            return Double.parseDouble(pLeft) > Double.parseDouble(pRight);
        }
        catch (final NumberFormatException e)
        {
            // Any side that is not a number, such as "n/a", turns into a parser exception that
            // wraps the original error.
            throw new ConditionalBindingParserException(e);
        }
    }

    @Override
    protected final String getSymbol()
    {
        return ">";
    }

    @Override
    protected final int getPrecedence()
    {
        return 2;
    }
}
