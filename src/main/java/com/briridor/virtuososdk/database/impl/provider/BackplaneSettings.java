/*
 * Holds the Backplane settings row for one package as a provider-backed settings object. Setters
 * stage values in pendingValues, and getters read only cachedValues; both fields are inherited
 * from ProviderSettingsBase. save() runs computeChangedFlags, which drops staged entries equal to
 * the cached ones and builds a FLAGS bitmask. broadcastUpdate then writes whatever is left through
 * saveToProvider and sends a BACKPLANE_UPDATED broadcast carrying that mask. refresh() reloads
 * through loadFromProvider, while reset() only stages defaults, so a save() must follow for them
 * to be stored.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IPersistable;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A class that can store, persist, load, update, and broadcast changes to the settings of the Backplane.
 *
 */
public class BackplaneSettings extends ProviderSettingsBase implements IInternalBackplaneSettings {

    /**
     * Columns from the backplane settings table.
     */
    public static final class Columns {
        private Columns() {}

        public final static String _ID = "_id";
        /**
         * The maximum permitted downloads
         */
        public final static String MPD = "backplaneMpd";
        /**
         * Specific to the Backplane, the maximum devices allowed for download
         */
        public final static String MDD = "backplaneMdd";
        /**
         * Specific to the Backplane, the amount of time in seconds allowed offline
         */
        public final static String MOFF = "backplaneMoff";
        /**
         * Specific to the Backplane, the expiry after play
         */
        public final static String EAP = "backplaneEap";
        /**
         * Specific to the Backplane, the expiry after download
         */
        public final static String EAD = "backplaneEad";
        /**
         * Specific to the Backplane, when this device is allowed to download or not
         */
        public final static String DEVICE_IS_DOWNLOAD_ENABLED = "download_enabled";
        /**
         * Specific to the Backplane, the used download enabled device quota
         */
        public final static String USED_DOWNLOAD_ENABLED_DEVICE_QUOTA = "backplaneUsedMdd";
        /**
         * Specific to the Backplane, a unique device identifier
         */
        public final static String DEVICE_ID = "backplaneDevice";
        /**
         * Specific to the Backplane, an external device identifier
         */
        public final static String DEVICE_ID_EXTERNAL = "backplaneExternalDevice";
        /**
         * Specific to the Backplane, the user identifier
         */
        public final static String DEVICE_USER_ID = "backplaneUser";
        /**
         * The device nickname to associate with this device
         */
        public final static String DEVICE_NICKAME = "backplaneNickname";
        /**
         * Unique to Backplane, the provisioning PubKey
         */
        public final static String PUBLIC_KEY = "publicKey";
        /**
         * Unique to Backplane, the provisioning PrivKey
         */
        public final static String PRIVATE_KEY = "privateKey";
        /**
         * The backplane base url
         */
        public final static String BASE_URL = "backplaneUrl";
        /**
         * Has the Backplane feature been disabled?
         */
        public final static String BACKPLANE_DISABLED = "disabled";
        /**
         * The Application version
         */
        public final static String APPLICATION_VERSION = "propertyAppVersion";
        /**
         * The device push token
         */
        public final static String DEVICE_NOTIFICATION_TOKEN = "propertyRegId";
        /**
         * The GCM Sender Id
         */
        public final static String GCM_SENDER_ID = "propertySenderId";
        /**
         * The authentication time
         */
        public final static String LAST_AUTHENTICATION = "last_authentication";
        /**
         * The authentication status for the Backplane
         */
        public final static String AUTHENTICATION_STATUS = "registration_status";

        /**
         * Builds the projection returned by getProjection. Each call makes a new array holding all
         * 21 column constants, with _ID first and MPD last, unlike the declaration order, so any
         * code that reads cursor columns by position must follow this order.
         */
        private static final String[] getColumnNames() {
            return new String[] {
                    _ID,
                    MDD, MOFF, EAP, EAD, DEVICE_IS_DOWNLOAD_ENABLED, USED_DOWNLOAD_ENABLED_DEVICE_QUOTA, DEVICE_ID, DEVICE_ID_EXTERNAL, DEVICE_USER_ID, DEVICE_NICKAME,
                    DEVICE_NOTIFICATION_TOKEN, AUTHENTICATION_STATUS, LAST_AUTHENTICATION, PUBLIC_KEY, PRIVATE_KEY,
                    BASE_URL, BACKPLANE_DISABLED, APPLICATION_VERSION, GCM_SENDER_ID, MPD
            };
        }
    }

    /**
     * Static class to define what fields match what bitmask values in the flags value of a BACKPLANE_UPDATED broadcast.
     */
    public static final class FLAGS {
        private FLAGS() {}
        /**
         * The bits are not contiguous: MOFF=1, MDD=2, EAP=4, EAD=8, DOWNLOAD_ENABLED=2048 and
         * MPD=4194304. A broadcast where only MDD and MPD changed therefore carries flags 2 |
         * 4194304 = 4194306. Only these six fields ever set bits in computeChangedFlags.
         */
        public static final int MOFF = 1;
        public static final int MDD = 1 << 1;
        public static final int EAP = 1 << 2;
        public static final int EAD = 1 << 3;
        public static final int DOWNLOAD_ENABLED = 1 << 11;
        public static final int MPD = 1 << 22;
    }

    /**
     * Uses the runtime class name, so a subclass logs under its own name rather than
     * BackplaneSettings.
     */
    private final String logTag = getClass().getName();

    /**
     * Returns the standard content URI reference for the singleton table.
     * @param packageName The package name of the provider authority.
     * @return The URI
     */
    static final Uri buildBackplaneUri(String packageName) {
        return Uri.parse("content://" + packageName + "/backplane");
    }

    public BackplaneSettings(Context context, String packageName)
    {
        // The base class supplies the context, packageName, pendingValues and cachedValues fields
        // used throughout this class.
        super(context, packageName);
    }

    /**
     * Overrides that give the base class this table's URI and the projection from Columns.
     */
    @Override
    Uri getContentUri(String packageName)
    {
        return buildBackplaneUri(packageName);
    }

    @Override
    String[] getProjection()
    {
        return Columns.getColumnNames();
    }

    @Override
    public IInternalBackplaneSettings save()
    {
        // Goes through computeChangedFlags and then broadcastUpdate. If pruning leaves no staged
        // values, nothing is written and no broadcast is sent.
        persistChanges(context);
        return this;
    }

    @Override
    public IBackplaneSettings refresh()
    {
        // Delegates to the base loadFromProvider through loadFromProvider2 and returns this for
        // chaining.
        loadFromProvider2(context);
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setURL(URL url)
    {
        String urlStr = null;
        if(url != null)
        {
            urlStr = url.toString();
            if(TextUtils.isEmpty(urlStr))
            {
                urlStr = null;
            }
        }
        // A null URL and a URL whose toString is empty both stage an explicit null, rather than
        // leaving BASE_URL out of pendingValues.
        if(urlStr != null)
        {
            pendingValues.put(Columns.BASE_URL, urlStr);
        }
        else
        {
            pendingValues.putNull(Columns.BASE_URL);
        }
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setPublicKey(String key)
    {
        // Null and empty keys stage an explicit null for the column; setPrivateKey,
        // setExternalDeviceId, setDevicePushToken and setGCMSenderId follow the same pattern.
        if(! TextUtils.isEmpty(key))
        {
            pendingValues.put(Columns.PUBLIC_KEY, key);
        }
        else
        {
            pendingValues.putNull(Columns.PUBLIC_KEY);
        }
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setPrivateKey(String key)
    {
        if(! TextUtils.isEmpty(key))
        {
            pendingValues.put(Columns.PRIVATE_KEY, key);
        }
        else
        {
            pendingValues.putNull(Columns.PRIVATE_KEY);
        }
        return this;
    }


    @Override
    public synchronized IInternalBackplaneSettings setUserId(String userId)
    {
        // A null or empty user id falls back to the device id in cachedValues. A device id staged
        // by setDeviceId but not yet saved is not used.
        if(! TextUtils.isEmpty(userId))
        {
            pendingValues.put(Columns.DEVICE_USER_ID, userId);
        }
        else
        {
            pendingValues.put(Columns.DEVICE_USER_ID, getDeviceId());
        }
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setExternalDeviceId(String uid)
    {
        if(! TextUtils.isEmpty(uid))
        {
            pendingValues.put(Columns.DEVICE_ID_EXTERNAL, uid);
        }
        else
        {
            pendingValues.putNull(Columns.DEVICE_ID_EXTERNAL);
        }
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setDeviceNickname(String nickname)
    {
        // As with setUserId, an empty nickname falls back to the cached device id, not to null.
        if(! TextUtils.isEmpty(nickname))
        {
            pendingValues.put(Columns.DEVICE_NICKAME, nickname);
        }
        else
        {
            pendingValues.put(Columns.DEVICE_NICKAME, getDeviceId());
        }
        return this;
    }


    @Override
    synchronized void setDefaults()
    {
        // MDD, MOFF, the used quota, the last authentication and the application version start at
        // -1. EAP and EAD start at Long.MAX_VALUE and MPD at 100. With MOFF at -1, hasValidSession
        // never expires a session.
        pendingValues.put(Columns.MDD, Integer.valueOf(-1));
        pendingValues.put(Columns.MOFF, Long.valueOf(-1L));
        pendingValues.put(Columns.EAP, Long.valueOf(Long.MAX_VALUE));
        pendingValues.put(Columns.EAD, Long.valueOf(Long.MAX_VALUE));
        pendingValues.put(Columns.DEVICE_IS_DOWNLOAD_ENABLED, Integer.valueOf(CommonUtil.getBackplaneIsDisabledInManifest(context) ? 1: 0));
        pendingValues.put(Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA, Integer.valueOf(-1));
        // A single uid from getOrSetUid fills the device id, the user id and the nickname, so the
        // three start equal. While the device id is unchanged, setUserId or setDeviceNickname
        // called with empty input restore that same value.
        String uid = CommonUtil.DeviceUidUtils.getOrSetUid(context);
        pendingValues.put(Columns.DEVICE_ID, uid);
        pendingValues.put(Columns.DEVICE_USER_ID, uid);
        pendingValues.put(Columns.DEVICE_NICKAME, uid);
        pendingValues.putNull(Columns.DEVICE_ID_EXTERNAL);
        pendingValues.putNull(Columns.DEVICE_NOTIFICATION_TOKEN);
        // With status 0, hasValidSession returns false until setAuthenticated or
        // setAuthenticationStatus raises the status to 1 or more.
        pendingValues.put(Columns.AUTHENTICATION_STATUS, Integer.valueOf(0));
        pendingValues.put(Columns.LAST_AUTHENTICATION, Long.valueOf(-1));
        pendingValues.putNull(Columns.PUBLIC_KEY);
        pendingValues.putNull(Columns.PRIVATE_KEY);
        pendingValues.putNull(Columns.BASE_URL);
        pendingValues.put(Columns.BACKPLANE_DISABLED, Integer.valueOf(0));
        pendingValues.put(Columns.APPLICATION_VERSION, Integer.valueOf(-1));
        pendingValues.putNull(Columns.GCM_SENDER_ID);
        pendingValues.put(Columns.MPD, Integer.valueOf(100));
    }

    @Override
    public synchronized IInternalBackplaneSettings setMDD(long value)
    {
        // Staged as a Long while setDefaults stages an Integer. computeChangedFlags reads the
        // value with getAsLong, which converts either, so both compare the same way.
        pendingValues.put(Columns.MDD, Long.valueOf(value));
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setDownloadEnabled(boolean isEnabled)
    {
        pendingValues.put(Columns.DEVICE_IS_DOWNLOAD_ENABLED, Integer.valueOf(isEnabled ? 1 : 0));
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setDeviceId(String id)
    {
        // Null or empty ids are rejected before anything is staged. The other string setters
        // instead stage null or a fallback value.
        if(TextUtils.isEmpty(id))
        {
            throw new IllegalArgumentException("device id cannot be empty.");
        }
        pendingValues.put(Columns.DEVICE_ID, id);
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setMOFF(long value)
    {
        pendingValues.put(Columns.MOFF, Long.valueOf(value));
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setEAD(long value)
    {
        pendingValues.put(Columns.EAD, Long.valueOf(value));
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setEAP(long value)
    {
        pendingValues.put(Columns.EAP, Long.valueOf(value));
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setMPD(long value)
    {
        pendingValues.put(Columns.MPD, Long.valueOf(value));
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setUsedDownloadQouta(long value)
    {
        pendingValues.put(Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA, Long.valueOf(value));
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setLastAuthentication(long value)
    {
        // Expected in epoch seconds: hasValidSession compares it with System.currentTimeMillis() /
        // 1000, and setAuthenticated stores the time in that same unit.
        pendingValues.put(Columns.LAST_AUTHENTICATION, Long.valueOf(value));
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setBackplaneFeatureDisabled(boolean value)
    {
        pendingValues.put(Columns.BACKPLANE_DISABLED, Integer.valueOf(value ? 1 : 0 ));
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setAuthenticationStatus(int value)
    {
        // Any int is staged. getAuthenticationStatus later clamps negatives to 0, and
        // hasValidSession treats 1 or more as authenticated and writes 2 once the offline window
        // runs out.
        pendingValues.put(Columns.AUTHENTICATION_STATUS, Integer.valueOf(value));
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings setDevicePushToken(String regId)
    {
        if(TextUtils.isEmpty(regId))
        {
            pendingValues.putNull(Columns.DEVICE_NOTIFICATION_TOKEN);
        }
        else
        {
            pendingValues.put(Columns.DEVICE_NOTIFICATION_TOKEN, regId);
        }
        return this;
    }

    public synchronized void resetDevicePushToken()
    {
        // Stages a null token and saves at once, so no separate save() call is needed. The write
        // and broadcast happen unless pruning drops the null entry.
        setDevicePushToken(null).save();
    }

    @Override
    public synchronized IInternalBackplaneSettings setApplicationVersion(int version)
    {
        pendingValues.put(Columns.APPLICATION_VERSION, Integer.valueOf(version));
        return this;
    }

    @Override
    public synchronized  IInternalBackplaneSettings setGCMSenderId(String senderId)
    {
        if(TextUtils.isEmpty(senderId))
        {
            pendingValues.putNull(Columns.GCM_SENDER_ID);
        }
        else
        {
            pendingValues.put(Columns.GCM_SENDER_ID, senderId);
        }
        return this;
    }

    @Override
    public synchronized String getGCMSenderId()
    {
        // Returns null when the stored value is null, which is what setDefaults and empty input to
        // setGCMSenderId stage.
        return cachedValues.getAsString(Columns.GCM_SENDER_ID);
    }

    @Override
    public synchronized int getApplicationVersion()
    {
        // getAsInteger returns null for a missing or unconvertible value, and unboxing that into
        // int throws NullPointerException. This getter and the other primitive getters therefore
        // need a loaded row.
        return cachedValues.getAsInteger(Columns.APPLICATION_VERSION);
    }

    @Override
    public synchronized String getDevicePushToken()
    {
        return cachedValues.getAsString(Columns.DEVICE_NOTIFICATION_TOKEN);
    }

    @Override
    public synchronized boolean getBackplaneFeatureDisabled()
    {
        // Only the stored value 1 reads as true; 0 or any other number reads as false.
        // getDownloadEnabled uses the same rule.
        return cachedValues.getAsInteger(Columns.BACKPLANE_DISABLED) == 1;
    }

    @Override
    public synchronized URL getURL()
    {
        URL retval = null;
        String urlStr = cachedValues.getAsString(Columns.BASE_URL);
        // A null or empty stored string returns null without parsing. A string that is not a valid
        // URL is logged at debug level and also yields null, so callers cannot tell the two cases
        // apart.
        if(! TextUtils.isEmpty(urlStr))
        {
            try
            {
                retval = new URL(urlStr);
            }
            catch(MalformedURLException e)
            {
                CommonUtil.Log.d(logTag, "This exception has been gracefully handled.  Logging here for tracking purposes.", e);
            }
        }
        return retval;
    }

    @Override
    public synchronized String getUserId()
    {
        return cachedValues.getAsString(Columns.DEVICE_USER_ID);
    }

    @Override
    public synchronized String getExternalDeviceId()
    {
        return cachedValues.getAsString(Columns.DEVICE_ID_EXTERNAL);
    }

    @Override
    public synchronized String getDeviceNickname()
    {
        return cachedValues.getAsString(Columns.DEVICE_NICKAME);
    }

    @Override
    public synchronized  String getPublicKey()
    {
        return cachedValues.getAsString(Columns.PUBLIC_KEY);
    }

    @Override
    public synchronized String getPrivateKey()
    {
        return cachedValues.getAsString(Columns.PRIVATE_KEY);
    }

    @Override
    public synchronized boolean getDownloadEnabled()
    {
        return cachedValues.getAsInteger(Columns.DEVICE_IS_DOWNLOAD_ENABLED) == 1;
    }

    @Override
    public synchronized String getDeviceId()
    {
        return cachedValues.getAsString(Columns.DEVICE_ID);
    }

    @Override
    public synchronized int getUsedDownloadQuota()
    {
        return cachedValues.getAsInteger(Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA);
    }

    @Override
    public synchronized long getLastAuthentication()
    {
        return cachedValues.getAsLong(Columns.LAST_AUTHENTICATION);
    }

    @Override
    public synchronized long getMaxDevicesAllowedForDownload()
    {
        return cachedValues.getAsLong(Columns.MDD);
    }

    @Override
    public synchronized long getMaxOffline()
    {
        return cachedValues.getAsLong(Columns.MOFF);
    }

    @Override
    public synchronized long getExpiryAfterDownload()
    {
        return cachedValues.getAsLong(Columns.EAD);
    }

    @Override
    public synchronized long getExpiryAfterPlay()
    {
        return cachedValues.getAsLong(Columns.EAP);
    }

    @Override
    public synchronized  long getMaxPermittedDownloads()
    {
        return cachedValues.getAsLong(Columns.MPD);
    }

    //Negative stored status values are reported as 0; getBackplaneAuthenticationStatus returns the raw value.
    @Override
    public synchronized int getAuthenticationStatus()
    {
        int retval = cachedValues.getAsInteger(Columns.AUTHENTICATION_STATUS);
        if(retval < 0)
        {
            retval = 0;
        }
        return retval;
    }

    @Override
    public synchronized int getBackplaneAuthenticationStatus() {
        return cachedValues.getAsInteger(Columns.AUTHENTICATION_STATUS);
    }

    @Override
    public synchronized boolean hasValidSession()
    {
        // Returns true only when the status is 1 or more and the offline window, if one is set,
        // has not run out. As a side effect it may save a corrected status.
        boolean wasAuthenticated = false;
        //not if not authenticated
        if(getAuthenticationStatus() >= 1)
        {
            //now we have to see how long has passed, and if we have breached
            //offline availability
            final long epoch = getLastAuthentication();
            final long cachedExpiryTime = getMaxOffline();
            final long epochNow = System.currentTimeMillis() / 1000;
            // Both values are in seconds. With last authentication 1000, MOFF 3600 and now 5000,
            // 5000 > 4600, so the status becomes 2 and false is returned. A MOFF of 0 or below,
            // such as the default -1, never expires the session.
            if(cachedExpiryTime > 0 && epochNow > (epoch + cachedExpiryTime))
            {
                //offline period exceeded: mark the session as expired
                if(2 != getAuthenticationStatus())
                {
                    setAuthenticationStatus(2).save();
                }
            }
            else
            {
                wasAuthenticated = true;
                // A status of 2 that is back within the window, for example after MOFF was raised,
                // is set back to 1 and saved.
                if(1 != getAuthenticationStatus())
                {
                    setAuthenticationStatus(1).save();
                }
            }
        }
        return wasAuthenticated;
    }

    public synchronized void setAuthenticated()
    {
        // Stamps the current time in seconds together with status 1 in one save. hasValidSession
        // measures the offline window from this time.
        setLastAuthentication(System.currentTimeMillis()/1000).setAuthenticationStatus(1).save();
    }

    /**
     * Determine the changed fields as FLAGS bits, dropping pending values that match the cached ones.
     * @return the FLAGS bitmask of changed fields
     */
    private synchronized int computeChangedFlags()
    {
        // Pruning matters because broadcastUpdate saves and broadcasts whenever anything remains
        // staged. Removing unchanged entries keeps a no-op save() from writing or announcing
        // anything.
        int changedFlags = 0;
        // Each flagged field compares its staged value with the cached getter. A difference sets
        // its FLAGS bit and keeps the entry, while equality removes it. For example, with cached
        // MOFF 3600, a staged 3600 removes MOFF, while a staged 7200 keeps it and sets bit 1.
        if(pendingValues.containsKey(Columns.MDD))
        {
            if(pendingValues.getAsLong(Columns.MDD).longValue() != getMaxDevicesAllowedForDownload())
            {
                changedFlags |= FLAGS.MDD;
            }
            else
            {
                pendingValues.remove(Columns.MDD);
            }
        }
        if(pendingValues.containsKey(Columns.MOFF))
        {
            if(pendingValues.getAsLong(Columns.MOFF).longValue() != getMaxOffline())
            {
                changedFlags |= FLAGS.MOFF;
            }
            else
            {
                pendingValues.remove(Columns.MOFF);
            }
        }
        if(pendingValues.containsKey(Columns.EAD))
        {
            if(pendingValues.getAsLong(Columns.EAD).longValue() != getExpiryAfterDownload())
            {
                changedFlags |= FLAGS.EAD;
            }
            else
            {
                pendingValues.remove(Columns.EAD);
            }
        }
        if(pendingValues.containsKey(Columns.EAP))
        {
            if(pendingValues.getAsLong(Columns.EAP).longValue() != getExpiryAfterPlay())
            {
                changedFlags |= FLAGS.EAP;
            }
            else
            {
                pendingValues.remove(Columns.EAP);
            }
        }
        if(pendingValues.containsKey(Columns.MPD))
        {
            if(pendingValues.getAsLong(Columns.MPD).longValue() != getMaxPermittedDownloads())
            {
                changedFlags |= FLAGS.MPD;
            }
            else
            {
                pendingValues.remove(Columns.MPD);
            }
        }
        if(pendingValues.containsKey(Columns.DEVICE_IS_DOWNLOAD_ENABLED))
        {
            // The staged 0 or 1 is compared with the cached boolean mapped back to 0 or 1.
            if(pendingValues.getAsInteger(Columns.DEVICE_IS_DOWNLOAD_ENABLED).intValue() != (getDownloadEnabled() ? 1 : 0))
            {
                changedFlags |= FLAGS.DOWNLOAD_ENABLED;
            }
            else
            {
                pendingValues.remove(Columns.DEVICE_IS_DOWNLOAD_ENABLED);
            }
        }
        // From here on, fields are only pruned and never set a flag. A change to them is still
        // saved and broadcast, but no bit describes it.
        if(pendingValues.containsKey(Columns.AUTHENTICATION_STATUS))
        {
            // The comparison uses getAuthenticationStatus, which clamps negatives to 0. Staging 0
            // over a cached -5 therefore counts as unchanged and is dropped.
            if(pendingValues.getAsInteger(Columns.AUTHENTICATION_STATUS).intValue() == getAuthenticationStatus())
            {
                pendingValues.remove(Columns.AUTHENTICATION_STATUS);
            }
        }
        if(pendingValues.containsKey(Columns.BACKPLANE_DISABLED))
        {
            if(pendingValues.getAsInteger(Columns.BACKPLANE_DISABLED).intValue() == (getBackplaneFeatureDisabled() ? 1: 0))
            {
                pendingValues.remove(Columns.BACKPLANE_DISABLED);
            }
        }
        if(pendingValues.containsKey(Columns.BASE_URL))
        {
            // The entry is dropped only when a parsable cached URL exists and its string matches.
            // When the cached URL is absent or unparsable, the staged entry, even a null one, is
            // kept and saved.
            if(getURL() != null && TextUtils.equals(pendingValues.getAsString(Columns.BASE_URL), getURL().toString()))
            {
                pendingValues.remove(Columns.BASE_URL);
            }
        }
        if(pendingValues.containsKey(Columns.DEVICE_ID))
        {
            // TextUtils.equals treats two nulls as equal, though setDeviceId never stages null.
            if(TextUtils.equals(pendingValues.getAsString(Columns.DEVICE_ID), getDeviceId()))
            {
                pendingValues.remove(Columns.DEVICE_ID);
            }
        }
        if(pendingValues.containsKey(Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA))
        {
            if(pendingValues.getAsInteger(Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA).intValue() == getUsedDownloadQuota())
            {
                pendingValues.remove(Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA);
            }
        }
        if(pendingValues.containsKey(Columns.DEVICE_ID_EXTERNAL))
        {
            if(pendingValues.getAsString(Columns.DEVICE_ID_EXTERNAL) == getExternalDeviceId())
            {
                pendingValues.remove(Columns.DEVICE_ID_EXTERNAL);
            }
        }
        if(pendingValues.containsKey(Columns.DEVICE_USER_ID))
        {
            if(pendingValues.getAsString(Columns.DEVICE_USER_ID) == getUserId())
            {
                pendingValues.remove(Columns.DEVICE_USER_ID);
            }
        }
        if(pendingValues.containsKey(Columns.DEVICE_USER_ID))
        {
            if(pendingValues.getAsString(Columns.DEVICE_USER_ID) == getUserId())
            {
                pendingValues.remove(Columns.DEVICE_USER_ID);
            }
        }
        if(pendingValues.containsKey(Columns.DEVICE_NICKAME))
        {
            if(pendingValues.getAsString(Columns.DEVICE_NICKAME) == getDeviceNickname())
            {
                pendingValues.remove(Columns.DEVICE_NICKAME);
            }
        }
        if(pendingValues.containsKey(Columns.DEVICE_NOTIFICATION_TOKEN))
        {
            if(pendingValues.getAsString(Columns.DEVICE_NOTIFICATION_TOKEN) == getDevicePushToken())
            {
                pendingValues.remove(Columns.DEVICE_NOTIFICATION_TOKEN);
            }
        }
        if(pendingValues.containsKey(Columns.LAST_AUTHENTICATION))
        {
            if(pendingValues.getAsLong(Columns.LAST_AUTHENTICATION).longValue() == getLastAuthentication())
            {
                pendingValues.remove(Columns.LAST_AUTHENTICATION);
            }
        }
        if(pendingValues.containsKey(Columns.PUBLIC_KEY))
        {
            if(pendingValues.getAsString(Columns.PUBLIC_KEY) == getPublicKey())
            {
                pendingValues.remove(Columns.PUBLIC_KEY);
            }
        }
        if(pendingValues.containsKey(Columns.PRIVATE_KEY))
        {
            if(pendingValues.getAsString(Columns.PRIVATE_KEY) == getPrivateKey())
            {
                pendingValues.remove(Columns.PRIVATE_KEY);
            }
        }
        if(pendingValues.containsKey(Columns.APPLICATION_VERSION))
        {
            if(pendingValues.getAsInteger(Columns.APPLICATION_VERSION).intValue() == getApplicationVersion())
            {
                pendingValues.remove(Columns.APPLICATION_VERSION);
            }
        }
        if(pendingValues.containsKey(Columns.GCM_SENDER_ID))
        {
            if(pendingValues.getAsString(Columns.GCM_SENDER_ID) == getGCMSenderId())
            {
                pendingValues.remove(Columns.GCM_SENDER_ID);
            }
        }
        // Flags describe only MDD, MOFF, EAD, EAP, MPD and download-enabled. A save that changes
        // only, say, the push token still broadcasts, with flags 0.
        return changedFlags;
    }

    /**
     * Save any changed settings to permanent storage. A broadcast will be sent with any changed values.
     * @param context
     * @return {@link com.briridor.virtuososdk.client.IBackplaneSettings}
     */
    private synchronized IBackplaneSettings persistChanges(Context context)
    {
        // Pruning must run first, because broadcastUpdate decides whether to write at all from
        // pendingValues.size().
        int changedFlags = computeChangedFlags();
        broadcastUpdate(context, changedFlags);
        return this;
    }

    @Override
    public void persist() {
        // Same as save(); the returned interface is discarded.
        save();
    }

    @Override
    public synchronized IPersistable reset() {
        // Stages every default without saving, so callers must call save() or persist()
        // afterwards. computeChangedFlags then drops the defaults that already match the cache.
        setDefaults();
        return this;
    }

    /**
     * Reload the settings from the provider.
     * @param context
     * @return this settings object
     */
    private IBackplaneSettings loadFromProvider2(Context context)
    {
        // Wraps the base loadFromProvider so that refresh can return this.
        loadFromProvider(context);
        return this;
    }

    /**
     * Helper function that will save pending changes and broadcast an internal update message if there are any.
     * @param context
     * @param flags
     */
    private synchronized void broadcastUpdate(Context context, int flags)
    {
        // An empty pendingValues means nothing remains to write, so neither a provider write nor a
        // broadcast happens.
        if(pendingValues.size() > 0)
        {
            try
            {
                // The broadcast is sent only after saveToProvider returns. If saveToProvider
                // throws, no broadcast is sent.
                saveToProvider(context);
                Bundle data = new Bundle();
                // Receivers get the owning package under the pckg key and the FLAGS mask under
                // flags. The action is the package name followed by
                // .virtuoso.intent.action.BACKPLANE_UPDATED, so the action differs per package.
                data.putString("com.briridor.virtuososdk.client.pckg", packageName);
                data.putInt("flags", flags);
                CommonUtil.Broadcasts.sendBroadcast(packageName + ".virtuoso.intent.action.BACKPLANE_UPDATED", data);
            }
            catch(Exception e)
            {
                // Failures are swallowed here and logged only when iLogLevel is above 0; the
                // caller of save() sees no error.
                if(CommonUtil.Log.iLogLevel > 0)
                {
                    CommonUtil.Log.e(logTag, "persist exception: ", e);
                }
            }
        }
    }


    @Override
    void refresh2() {
        // Package-level override of the base refresh2 that delegates to the public refresh path.
        refresh();
    }
}
