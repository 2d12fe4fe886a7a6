package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;

final class LessThanOperator extends ComparisonOperator
{
    static final LessThanOperator INSTANCE = new LessThanOperator();

    private LessThanOperator()
    {
    }

    @Override
    protected final boolean compare(final String pLeft, final String pRight) throws ConditionalBindingParserException
    {
        try
        {
            // Compared as doubles, so "10" < "9" is false, unlike a string comparison.
            return Double.parseDouble(pLeft) < Double.parseDouble(pRight);
        }
        catch (final NumberFormatException e)
        {
            throw new ConditionalBindingParserException(e);
        }
    }

    @Override
    protected final String getSymbol()
    {
        return "<";
    }

    @Override
    protected final int getPrecedence()
    {
        return 2;
    }
}
