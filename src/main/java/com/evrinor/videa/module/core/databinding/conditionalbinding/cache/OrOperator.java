/*
 * Logical OR node of a parsed condition, held as one shared stateless instance.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;

final class OrOperator extends BinaryOperator
{
    static final OrOperator INSTANCE = new OrOperator();

    private OrOperator()
    {
    }

    @Override
    protected boolean apply(final DataBinder pDataBinder, final ExpressionNode pLeft, final ExpressionNode pRight) throws ConditionalBindingParserException
    {
        // Short-circuits, so the right subtree is skipped when the left is true.
        return pLeft.evaluate(pDataBinder) || pRight.evaluate(pDataBinder);
    }

    @Override
    protected final String getSymbol()
    {
        return "||";
    }

    @Override
    protected final int getPrecedence()
    {
        // 5 is the loosest precedence, so || applies after every other operator in its group.
        return 5;
    }
}
