/*
 * Action with no settings of its own beyond those the base class reads from JSON; executing it
 * only dispatches to the visitor's NoOpAction overload.
 */
package com.evrinor.videa.module.core.components.actions;

import android.content.Context;
import android.webkit.ValueCallback;

import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

/**
 * No Op Action representation.
 */

public final class NoOpAction extends Action
{
	public NoOpAction(JsonObject pJSON) throws InvalidConfigurationException
	{
		super(pJSON);
	}

    @Override
    public final void execute(ActionVisitor pVisitor, Context pContext, BaseComponent pSource, ValueCallback<Boolean> pCallback)
    {
        // Whether the callback is ever invoked depends on that visitor overload.
        pVisitor.visit(pContext, pSource, this, pCallback);
    }
}
