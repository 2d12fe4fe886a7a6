package com.evrinor.videa.module.core.components.actions;

import android.content.Context;
import android.os.Bundle;
import android.webkit.ValueCallback;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

/**
 * Action type which attempts to authenticate or de-authenticate a user.
 */

public final class AuthenticationAction extends Action
{
    public AuthenticationAction( final JsonObject json ) throws InvalidConfigurationException
    {
        super(json);
    }

    @Override
    final public void execute( final ActionVisitor visitor, final Context context, final BaseComponent component, ValueCallback<Boolean> callback )
    {
        Logger.debug(this.tag, "Reacting to authentication action: "+this.toString());
        visitor.visit(context, component, this, callback);
    }

    /**
     * Creates a bundle that encapsulates the username and password required for this account to be logged
     * in.
     *
     * @return A bundle containing the login data for this operation;
     * returns null if the action carries no username or password.
     */

    public final Bundle buildLoginBundle( final Context context, final BaseComponent component )
    {
        Bundle startupBundle = null;
        JsonObject data = this.getData();

        if (data != null)
        {
            Bundle loginBundle = new Bundle();

            //gets the data associated with this action and builds the argument
            String usernameValueObject = JsonUtils.getString(data, "username");
            String passwordValueObject = JsonUtils.getString(data, "password");

            // A bundle is built if either key is present, and the absent one is stored as a null
            // string. With no data, or with neither key, the method returns null.
            if(!(usernameValueObject == null && passwordValueObject == null))
            {
                // Both values pass through data binding against the component and its bindable
                // before they go into the bundle.
                DataBinder.Builder dataBinderBuilder = new DataBinder.Builder()
                        .withComponent(component)
                        .withContext(component != null ? component.getBindable() : null);

                DataBinder binder = dataBinderBuilder.build();

                String username = (usernameValueObject != null) ? binder.resolve(usernameValueObject) : null;
                String password = (passwordValueObject != null) ? binder.resolve(passwordValueObject) : null;

                // Readers must use exactly these literal key strings.
                loginBundle.putString("AuthenticationProvider.LOGIN_BUNDLE_PARAM_USERNAME", username);
                loginBundle.putString("AuthenticationProvider.LOGIN_BUNDLE_PARAM_PASSWORD", password);
                startupBundle = loginBundle;
            }
        }

        return startupBundle;
    }
}
