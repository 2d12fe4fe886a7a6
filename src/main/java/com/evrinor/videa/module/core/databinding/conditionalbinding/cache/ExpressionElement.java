/*
 * Base for node payloads. A value element returns a string from getValue; an operator returns a
 * boolean from evaluate, given its node's children.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;

abstract class ExpressionElement
{
    protected abstract String getValue(final DataBinder pDataBinder) throws ConditionalBindingParserException;

    protected abstract boolean evaluate(final DataBinder pDataBinder, final ExpressionNode pLeft, final ExpressionNode pRight) throws ConditionalBindingParserException;
}
