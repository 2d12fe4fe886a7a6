/*
 * Base for operators. They cannot supply a value, and they expose the symbol, precedence and
 * prefix flag the parser relies on.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;

abstract class OperatorNode extends ExpressionElement
{
    @Override
    protected final String getValue(final DataBinder pDataBinder) throws ConditionalBindingParserException
    {
        throw new ConditionalBindingParserException("Cannot bind against an operator");
    }

    final int comparePrecedence(final OperatorNode o)
    {
        // The argument's precedence minus this one's. For a new || (5) against a stacked && (4),
        // this gives 4 - 5 = -1.
        return o.getPrecedence() - this.getPrecedence();
    }

    protected abstract String getSymbol();

    protected abstract int getPrecedence();

    protected abstract boolean isPrefix();
}
