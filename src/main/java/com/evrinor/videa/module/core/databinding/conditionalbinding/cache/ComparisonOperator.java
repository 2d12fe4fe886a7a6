/*
 * Base for operators that compare the string values of their two operands.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;

abstract class ComparisonOperator extends BinaryOperator
{
    @Override
    protected final boolean apply(final DataBinder pDataBinder, final ExpressionNode pLeft, final ExpressionNode pRight) throws ConditionalBindingParserException
    {
        // Both sides are resolved through the binder. An operator child throws from getValue, so a
        // comparison needs value leaves on both sides.
        return compare(pLeft.resolveValue(pDataBinder), pRight.resolveValue(pDataBinder));
    }

    protected abstract boolean compare(final String pLeft, final String pRight) throws ConditionalBindingParserException;
}
