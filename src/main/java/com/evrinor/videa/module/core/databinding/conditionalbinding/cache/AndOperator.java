/*
 * Logical AND node of a parsed condition, held as one shared stateless instance.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;

final class AndOperator extends BinaryOperator
{
    static final AndOperator INSTANCE = new AndOperator();

    private AndOperator()
    {
    }

    @Override
    protected final boolean apply(final DataBinder pDataBinder, final ExpressionNode pLeft, final ExpressionNode pRight) throws ConditionalBindingParserException
    {
        // Short-circuits, so the right subtree is not evaluated, and cannot throw, when the left
        // is false.
        return pLeft.evaluate(pDataBinder) && pRight.evaluate(pDataBinder);
    }

    @Override
    protected final String getSymbol()
    {
        return "&&";
    }

    @Override
    protected final int getPrecedence()
    {
        // Lower numbers bind tighter: 4 puts && below the comparisons (2, 3) and above || (5).
        return 4;
    }
}
