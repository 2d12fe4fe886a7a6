/*
 * Checked exception for conditional expressions that fail to parse or to evaluate, built from
 * either a message or a cause.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding;

public class ConditionalBindingParserException extends Exception
{
    public ConditionalBindingParserException(final String pMessage)
    {
        super(pMessage);
    }

    public ConditionalBindingParserException(final Throwable pCause)
    {
        super(pCause);
    }
}
