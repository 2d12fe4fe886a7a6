/*
 * Base for leaf elements that hold literal text. Used as a condition, a leaf is true only when its
 * resolved value reads as true.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;

abstract class ValueNode extends ExpressionElement
{
    protected final String literal;

    ValueNode(final String pLiteral)
    {
        this.literal = pLiteral;
    }

    @Override
    protected final boolean evaluate(final DataBinder pDataBinder, final ExpressionNode pLeft, final ExpressionNode pRight) throws ConditionalBindingParserException
    {
        // Child nodes are rejected only while CoreConfig.analyticsEnabled is set; otherwise they
        // are ignored.
        if (CoreConfig.analyticsEnabled && (pLeft != null || pRight != null))
        {
            throw new ConditionalBindingParserException("Cannot evaluate a value with child nodes.");
        }

        // Boolean.parseBoolean ignores case and returns false for anything else, null included:
        // "TRUE" gives true, while "1" or "yes" gives false.
        return Boolean.parseBoolean(getValue(pDataBinder));
    }
}
