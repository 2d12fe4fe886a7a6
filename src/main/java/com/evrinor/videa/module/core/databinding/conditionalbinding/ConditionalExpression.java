/*
 * Base for a condition built from source text: it keeps that text, returns it from toString, and
 * leaves evaluation against a component and a Bindable to subclasses. Instances come from the
 * static parse method.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding;

import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.conditionalbinding.cache.CachingConditionalBindingFactory;

public abstract class ConditionalExpression
{
    /**
     * One static parser instance serves every parse call.
     */
    private static final ExpressionParser PARSER = new CachingConditionalBindingFactory();

    private final String expression;

    protected ConditionalExpression(final String pExpression)
    {
        this.expression = pExpression;
    }

    public final String getExpression()
    {
        return expression;
    }

    @Override
    public String toString()
    {
        return expression;
    }

    public static ConditionalExpression parse(final String pInput) throws ConditionalBindingParserException
    {
        return PARSER.parse(pInput);
    }

    public abstract boolean evaluate(final BaseComponent pContext, final Bindable pBindable) throws ConditionalBindingParserException;
}
