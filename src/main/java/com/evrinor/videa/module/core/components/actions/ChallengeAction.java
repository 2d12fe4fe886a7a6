package com.evrinor.videa.module.core.components.actions;

import android.content.Context;
import android.webkit.ValueCallback;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.challenge.ChallengeDialog;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

/**
 * Action which an {@link ActionVisitor} resolves by showing a {@link ChallengeDialog} that is given the fallback
 * action, the label and the description of this action.
 */
@SuppressWarnings("WeakerAccess")
public abstract class ChallengeAction<T extends ChallengeDialog> extends Action
{
    /**
     * Subclasses must still pass a valid config; any InvalidConfigurationException from the base
     * constructor stops construction.
     */
    protected ChallengeAction(JsonObject config) throws InvalidConfigurationException
    {
        super(config);
    }

    public abstract T getChallengeDialog();

    public abstract String getLabel();

    public abstract String getDescription();

    /**
     * May throw on a misconfigured fallback; DefaultActionHandler then reports false instead of
     * showing the dialog.
     */
    public abstract Action getFallbackAction() throws InvalidConfigurationException;

    /**
     * Final so every challenge goes through visitor.handleChallenge rather than a visit overload;
     * subclasses only supply the dialog, label, description and fallback action.
     */
    @Override
    public final void execute(final ActionVisitor visitor, final Context context, final BaseComponent component, final ValueCallback<Boolean> resultCallback)
    {
        Logger.debug(tag, "Reacting to challenge action: " + this.toString());

        visitor.handleChallenge(context, component, this, resultCallback);
    }
}
