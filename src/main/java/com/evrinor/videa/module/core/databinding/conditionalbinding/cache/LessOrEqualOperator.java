package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;

final class LessOrEqualOperator extends ComparisonOperator
{
    static final LessOrEqualOperator INSTANCE = new LessOrEqualOperator();

    private LessOrEqualOperator()
    {
    }

    @Override
    protected final boolean compare(final String pLeft, final String pRight) throws ConditionalBindingParserException
    {
        try
        {
            // "NaN" parses as a double, and any comparison against NaN gives false.
            return Double.parseDouble(pLeft) <= Double.parseDouble(pRight);
        }
        catch (final NumberFormatException e)
        {
            throw new ConditionalBindingParserException(e);
        }
    }

    @Override
    protected final String getSymbol()
    {
        return "<=";
    }

    @Override
    protected final int getPrecedence()
    {
        return 2;
    }
}
