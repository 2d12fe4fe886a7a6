package com.evrinor.videa.module.core.databinding;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.identity.sync.AbstractDataChannelSync;

import java.io.OutputStream;

/**
 * {@link Bindable} implementation used to retrieve information from custom data received from the user profile, so that it
 * can be bound using standard field bindings.
 */
public final class UserProfileBindable implements Bindable {

    // Constants
    //================================================================================
    /**
     * This {@link String} represents the tag used for logging and debugging purposes.
     */
    private static final String TAG = Logger.getTag(UserProfileBindable.class);

    // Class Methods
    //================================================================================
    /**
     * This method returns the shared {@link UserProfileBindable} instance that is to be used for all objects that require access user profile information.
     */
    public static UserProfileBindable getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    // Instance Methods
    //================================================================================
    /**
     * Use {@link #getInstance()} to obtain the shared instance.
     */
    private UserProfileBindable()
    {
        //no-op
    }

    // Intercepts
    //================================================================================
    @Override
    public String bindValue(String token)
    {
        String value = null;

        // The provider is looked up on every call, so a provider set in ConfigManager later is
        // picked up without a new instance.
        final AbstractDataChannelSync userProfileProvider = ConfigManager.getInstance().getUserProfileProvider();
        if(userProfileProvider != null)
        {
            // The first element of splitPath for "app.session.user" is the profile field name
            // passed to the provider. The result is null, with a log, when no provider is
            // configured.
            value = userProfileProvider.getProfileField(DataBinder.splitPath("app.session.user", token).first);
        }
        else
        {
            Logger.error(TAG, "No user profile provider defined; cannot resolve field: " + token);
        }

        return value;
    }

    // Bindable Implementation
    //================================================================================
    @Override
    public void dump(final OutputStream writer)
    {
        //nothing to serialize
    }

    @Override
    public BindableType getType()
    {
        return BindableType.USER_PROFILE;
    }

    // Parcelable Implementation
    //================================================================================
    /**
     * A static field representing an implementation of a {@link android.os.Parcelable.Creator} for use by the Android system.
     */
    public static final Parcelable.Creator<UserProfileBindable> CREATOR = new BindableParcelCreator() {
        @Override
        protected UserProfileBindable createBindable(final BindableType boundType, final Parcel in)
        {
            // No state is parceled, so unparceling always yields the shared instance.
            return UserProfileBindable.getInstance();
        }

        @Override
        public UserProfileBindable[] newArray(final int size)
        {
            return new UserProfileBindable[size];
        }
    };

    @Override
    public int describeContents()
    {
        return this.getType().getMarker();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        //only the type marker is written; the shared instance is returned in createBindable
        dest.writeInt(this.describeContents());
    }

    // Utility Methods
    //================================================================================
    public static boolean isUserProfileToken(final String field)
    {
        // This uses contains, so the prefix may appear anywhere in the field.
        return (field.contains("app.session.user")) ? true : false;
    }

    // Singleton Holder
    //================================================================================
    /**
     * This class holds the shared instance so that it is created lazily on first access.
     */
    private static final class SingletonHolder
    {
        private static final UserProfileBindable INSTANCE = new UserProfileBindable();
    }
}
