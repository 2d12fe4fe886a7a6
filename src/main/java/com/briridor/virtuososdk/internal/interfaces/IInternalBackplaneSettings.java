/*
 * Declares the internal, writable side of the backplane settings on top of the client
 * IBackplaneSettings. Every setter returns IInternalBackplaneSettings, so calls can be chained and
 * ended with save, which returns the same type. refresh instead returns the client
 * IBackplaneSettings view. Session state, keys, identifiers, authentication state, push sender and
 * token, and the named limits are all held here.
 */
package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IBackplaneSettings;

import java.net.URL;

public interface IInternalBackplaneSettings extends IBackplaneSettings {
    IInternalBackplaneSettings save();
    IBackplaneSettings refresh();
    String getPrivateKey();
    String getPublicKey();
    String getGCMSenderId();

    /**
     * @return True if the settings hold a valid session;
     */
    boolean hasValidSession();
    /**
     * Read counterpart of setBackplaneFeatureDisabled.
     */
    boolean getBackplaneFeatureDisabled();
    IInternalBackplaneSettings setDeviceId(String id);

    IInternalBackplaneSettings setUserId(String userId);

    IInternalBackplaneSettings setDeviceNickname(String setDeviceNickname);

    IInternalBackplaneSettings setPrivateKey(String key);

    IInternalBackplaneSettings setPublicKey(String key);

    IInternalBackplaneSettings setMDD(long mdd);

    IInternalBackplaneSettings setEAD(long ead);

    IInternalBackplaneSettings setEAP(long eap);

    IInternalBackplaneSettings setMOFF(long moff);

    IInternalBackplaneSettings setAuthenticationStatus(int authenticationStatus);

    /**
     * There are two authentication status readers: this one pairs with setAuthenticationStatus,
     * while getBackplaneAuthenticationStatus has no setter declared here.
     */
    int getAuthenticationStatus();
    IInternalBackplaneSettings setURL(URL url);
    IInternalBackplaneSettings setExternalDeviceId(String externalId);
    IInternalBackplaneSettings setGCMSenderId(String senderId);
    IInternalBackplaneSettings setDevicePushToken(String token);
    IInternalBackplaneSettings setBackplaneFeatureDisabled(boolean disabled);

    int getBackplaneAuthenticationStatus();
    IInternalBackplaneSettings setApplicationVersion(int version);
    int getApplicationVersion();
    IInternalBackplaneSettings setMPD(long mpd);
    long getLastAuthentication();
    IInternalBackplaneSettings setLastAuthentication(long lastAuthentication);

    IInternalBackplaneSettings setUsedDownloadQouta(long usedQuota);
    IInternalBackplaneSettings setDownloadEnabled(boolean downloadEnabled);
}
