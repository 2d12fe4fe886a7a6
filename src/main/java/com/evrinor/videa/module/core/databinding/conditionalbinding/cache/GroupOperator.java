/*
 * Marker for an opening parenthesis, pushed onto the operator stack to bound how far operators are
 * unwound.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;

final class GroupOperator extends OperatorNode
{
    static final GroupOperator INSTANCE = new GroupOperator();

    private GroupOperator()
    {
    }

    @Override
    protected final boolean evaluate(final DataBinder pDataBinder, final ExpressionNode pLeft, final ExpressionNode pRight) throws ConditionalBindingParserException
    {
        // Evaluating a node that holds this marker always fails with a parser exception.
        throw new ConditionalBindingParserException("Cannot evaluate a parenthesis");
    }

    @Override
    protected final String getSymbol()
    {
        return "(";
    }

    @Override
    protected final int getPrecedence()
    {
        // This value is never compared in the shown parser. pushOperator stops at this marker
        // before comparing, and '(' is pushed directly rather than through pushOperator.
        return Integer.MAX_VALUE;
    }

    @Override
    protected final boolean isPrefix()
    {
        // Flagged as prefix, like NOT.
        return true;
    }
}
