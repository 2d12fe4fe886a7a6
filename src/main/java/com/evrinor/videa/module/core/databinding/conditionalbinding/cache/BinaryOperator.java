/*
 * Base for two-operand operators: evaluate checks that both children exist, then hands them to
 * apply.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;

abstract class BinaryOperator extends OperatorNode
{
    @Override
    protected final boolean evaluate(final DataBinder pDataBinder, final ExpressionNode pLeft, final ExpressionNode pRight) throws ConditionalBindingParserException
    {
        // Both children are required; a node missing either side fails here instead of inside
        // apply.
        if (pLeft == null || pRight == null)
        {
            throw new ConditionalBindingParserException("A binary operator must have two child node");
        }

        return apply(pDataBinder, pLeft, pRight);
    }

    @Override
    protected final boolean isPrefix()
    {
        // Not being prefix lets pushOperator apply an equal-precedence stacked operator first,
        // which makes chains left-associative.
        return false;
    }

    protected abstract boolean apply(final DataBinder pDataBinder, final ExpressionNode pLeft, final ExpressionNode pRight) throws ConditionalBindingParserException;
}
