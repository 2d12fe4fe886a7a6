/*
 * Base for one-operand operators, whose operand is the node's left child.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;

abstract class UnaryOperator extends OperatorNode
{
    @Override
    protected final boolean evaluate(final DataBinder pDataBinder, final ExpressionNode pLeft, final ExpressionNode pRight) throws ConditionalBindingParserException
    {
        // A missing left child always fails. A right child is rejected only while
        // CoreConfig.analyticsEnabled is set and is ignored otherwise.
        if (pLeft == null || (CoreConfig.analyticsEnabled && pRight != null))
        {
            throw new ConditionalBindingParserException("Not operator can only be applied to a single child node");
        }

        return apply(pDataBinder, pLeft);
    }

    protected abstract boolean apply(final DataBinder pDataBinder, final ExpressionNode pOperand) throws ConditionalBindingParserException;
}
