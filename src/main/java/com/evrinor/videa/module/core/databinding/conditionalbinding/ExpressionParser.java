package com.evrinor.videa.module.core.databinding.conditionalbinding;

/**
 * Turns a condition string into an evaluable ConditionalExpression, throwing on bad syntax.
 */
public interface ExpressionParser
{
    /**
     * Parse an input string.
     *
     * @return the parsed conditional expression
     */
    ConditionalExpression parse(final String pInput) throws ConditionalBindingParserException;
}
