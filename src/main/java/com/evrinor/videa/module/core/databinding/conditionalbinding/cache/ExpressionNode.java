/*
 * Tree node of a parsed condition that pairs an element with up to two children.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;

final class ExpressionNode
{
    private final ExpressionNode left;
    private final ExpressionNode right;
    /**
     * Leaves carry a value element with both children null, and unary operators use only left.
     */
    private final ExpressionElement operator;

    ExpressionNode(final ExpressionNode pLeft, final ExpressionNode pRight, final ExpressionElement pOperator)
    {
        this.left = pLeft;
        this.right = pRight;
        this.operator = pOperator;
    }

    final boolean evaluate(final DataBinder pDataBinder) throws ConditionalBindingParserException
    {
        // The children are passed in, so each element decides how to combine them.
        return operator.evaluate(pDataBinder, left, right);
    }

    final String resolveValue(final DataBinder pDataBinder) throws ConditionalBindingParserException
    {
        // The children are ignored here; operator elements throw, so only leaves give a value.
        return operator.getValue(pDataBinder);
    }
}
