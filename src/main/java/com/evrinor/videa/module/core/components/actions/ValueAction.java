/*
 * Challenge action holding one configured string, which it shows through an OK challenge dialog.
 * Its label, description and fallback action are all null.
 */
package com.evrinor.videa.module.core.components.actions;

import com.evrinor.videa.module.core.challenge.ChallengeDialog;
import com.evrinor.videa.module.core.challenge.OkChallengeDialog;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

/**
 * An Action extension that holds a value.
 */

public final class ValueAction extends ChallengeAction
{
	private final String value; // The value held by this action

	public ValueAction(JsonObject pJSON) throws InvalidConfigurationException
	{
		super(pJSON);

		// A missing "value" key makes get return null, and the resulting NullPointerException is
		// rethrown here as InvalidConfigurationException.
		try
		{
			this.value = pJSON.get("value").getAsString();
		}
		catch(RuntimeException e)
		{
			throw new InvalidConfigurationException(e);
		}
	}

	public final OkChallengeDialog toValue()
	{
		// A new dialog instance is built on each call.
		return OkChallengeDialog.newInstance(null, this.value);
	}

	@Override
	public ChallengeDialog getChallengeDialog()
	{
		return toValue();
	}

    @Override
    public final String getLabel()
    {
        return null;
    }

    @Override
    public final String getDescription()
    {
        return null;
    }

	@Override
	public final Action getFallbackAction()
	{
		return null;
	}
}
