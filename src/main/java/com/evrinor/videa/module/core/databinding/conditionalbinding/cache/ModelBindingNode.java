/*
 * Leaf whose value is its literal text resolved through the DataBinder. Braced bindings and plain
 * tokens both become this node.
 */
package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.videa.module.core.databinding.DataBinder;

final class ModelBindingNode extends ValueNode
{
    ModelBindingNode(final String pLiteral)
    {
        super(pLiteral);
    }

    @Override
    protected final String getValue(final DataBinder pDataBinder)
    {
        return pDataBinder.resolve(literal);
    }
}
