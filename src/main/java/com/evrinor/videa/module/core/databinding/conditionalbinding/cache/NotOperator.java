/*
 * Logical negation of the boolean result of one child, which sits on the left.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;

final class NotOperator extends UnaryOperator
{
    static final NotOperator INSTANCE = new NotOperator();

    private NotOperator()
    {
    }

    @Override
    protected final boolean apply(final DataBinder pDataBinder, final ExpressionNode pOperand) throws ConditionalBindingParserException
    {
        // The operand is evaluated as a condition, so a value leaf counts as true only for "true".
        return !pOperand.evaluate(pDataBinder);
    }

    @Override
    protected final String getSymbol()
    {
        return "!";
    }

    @Override
    protected final int getPrecedence()
    {
        // 1 is the tightest precedence here, so "!a == b" negates a before comparing.
        return 1;
    }

    @Override
    protected final boolean isPrefix()
    {
        // Being prefix stops pushOperator from applying an equal-precedence stacked NOT. That lets
        // "!!a" stack both before a is read.
        return true;
    }
}
