package com.evrinor.videa.module.core.identity.sync;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.holder.ValueHolder;
import com.evrinor.videa.module.core.cms.models.BindableJson;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.authentication.basic.MpxAuthenticator;
import com.evrinor.videa.module.core.network.RequestFactory;
import com.evrinor.videa.module.core.network.RequestQueueHolder;
import com.google.gson.JsonObject;

import java.util.concurrent.CountDownLatch;

/**
 * An {@link AbstractDataChannelSync} implementation that reads user profile data from MPX,
 * accessible through {@link #getProfileField(String)}.
 */
public final class MpxUserProfileSync extends AbstractDataChannelSync<MpxAuthenticator> {
	
	/*
	 * Ensures only a single sync occurs at any one time.
	 */
	
	private final Object syncLock = new Object();
	/**
	 * Written only while syncLock is held. getProfileField reads it without the lock. Null means
	 * there is no session, the session is idle, or the last sync failed.
	 */
	private ProfileData profile;
	private Request request = null;
	/**
	 * The user-profile data service, from the "url" setting of the user config.
	 */
	private final String url;
	
	/*
	 * Construction
	 */
	
	/**
	 * Constructs a new instance against the specified {@link JsonObject}
	 * 
	 * @param json the {@link JsonObject} containing the configuration for this
	 * {@link MpxUserProfileSync} instance.
	 */
	public MpxUserProfileSync(JsonObject json) {
		// Passing true makes the base constructor register this instance with the ConfigManager as
		// a data channel. That happens before the subscription to the MpxAuthenticator channel below.
		super(json, true);
		
		this.url = JsonUtils.getStringOrDefault(json, "url", "https://data.userprofile.community.theplatform.com/userprofile/data/UserProfile");
		ConfigManager.getInstance().subscribeChannelListener(this, MpxAuthenticator.class);
	}
	
	/**
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 * <p>
	 * Loads user profile information from MPX through the use of a web service call.
	 * If a {@link com.evrinor.videa.module.core.identity.authentication.basic.MpxAuthenticator.MpxSession}
	 * is available with the provided {@link MpxAuthenticator} session, an MPX API call will be performed
	 * to attempt to acquire user profile information. This is a blocking call until the web request
	 * returns. If there is no session, the user is considered logged out and this operation will
	 * always pass, however the underlying data is set to {@code null} until a valid session is
	 * established.</p>
	 */
	@Override
	protected final boolean syncWithChannel(MpxAuthenticator channel) {
		return this.syncWithSession(channel);
	}
	
	/*
	 * Implementation of data channel access
	 */
	
	@Override
	public final String getProfileField(String key) {
		// The field is copied to a local so a sync that replaces it between the null check and the
		// read cannot cause a NullPointerException.
		final ProfileData localProfile = this.profile;
		return (localProfile != null ? localProfile.getJson().bindValue(key) : null);
	}
	
	/*
	 * Utilities
	 */
	
	/**
	 * Syncs the stored profile data with the session of the specified {@link MpxAuthenticator},
	 * blocking until the profile request completes.
	 */
	protected final boolean syncWithSession(final MpxAuthenticator dataChannel) {
        boolean retVal = false;

		// Taken under syncLock, so a sync still waiting for its answer is not cancelled (a
		// cancelled request calls neither listener and its wait would never end).
		synchronized (syncLock) {
			if ((request != null)) {

	            // cancel any existing request
	            request.cancel();
	            request = null;

			}
		}
		
		if (isDestroyed()) {
			
			return false;
			
        } else {
			
			synchronized (syncLock) {
				
				final ValueHolder<ProfileData> data = new ValueHolder<>(null);
				
				final MpxAuthenticator.MpxSession session = dataChannel.getSession();
				// An idle session is treated like a missing one. The profile is cleared and the
				// sync still reports success.
				final boolean timeout = (session != null && session.isIdle());
				
				if (session != null && !timeout) {
					
					// Exactly one count is used. Every path through both listeners counts it down,
					// including a null response and a parse failure, so the await below returns
					// whatever the outcome.
					final CountDownLatch latch = new CountDownLatch(1);
					
					Logger.debug(tag, "Requesting user data from MPX with sign in response: " + session.toString());


                    request = RequestFactory.createJsonRequest(
                            url + String.format("?account=%1$s&byUserId=%2$s&form=cjson&schema=1.0&token=%3$s", dataChannel.getAccountId(), session.getUserId(), session.getToken()),
                            null,
                            new Response.Listener<JsonObject>() {
                                @Override
                                public void onResponse(JsonObject response) {
                                    if(response == null)  {
                                        Logger.error(tag, "Got null response from MPX user data endpoint");
                                    } else {

                                        Logger.debug(tag, "Got user data response: " + response.toString());

                                        try {

                                            ProfileData profile = new ProfileData(response);

                                            data.set(profile);

                                        } catch (InvalidConfigurationException e) {
                                            Logger.warn(tag, "Failed to parse MPX user data response", e);
                                        }

                                    }
                                    latch.countDown();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Logger.warn(tag, "Error occurred while attempting to sync MPX user data", error);
                                    latch.countDown();
                                }
                            });

                    RequestQueueHolder.enqueue(new Request[]{request});
					
					try {
						// This blocks the calling thread with syncLock held until one of the
						// listeners fires. There is no timeout.
						latch.await();
					} catch (InterruptedException e) {
						Logger.warn(tag, "Interrupted while waiting for user profile response from MPX", e);
					} finally {
						// This runs in finally so an interrupt still stores whatever was parsed.
						// If no response has arrived yet, that is null and the sync is reported as
						// failed.
						this.profile = data.get();
					}
					
					if (this.profile != null) {
						Logger.debug(tag, "Sync successful!");
						retVal = true;
					} else {
						Logger.error(tag, "Sync failed!");
					}
					
				} else {
					
					if (timeout) {
						Logger.warn(tag, "Request to sync user profile with expired MPX login response.");
					}

                    Logger.debug(tag, "User appears to not be authenticated with MPX.");

					this.profile = null;
					
					// Having no usable session counts as a successful sync with an empty profile.
					retVal = true;
					
				}
				
			}
			
		}
		
		return retVal;
		
	}
	
	/*
	 * Profile data container class definition
	 */
	
	/**
	 * Builds the underlying data required to store user profile data from MPX
	 */
	private static final class ProfileData {
		
		private final BindableJson json;
		
		/**
		 * MPX exception payloads are rejected, and so are responses without an object at
		 * "entries"[0]. Any RuntimeException while navigating (missing key, empty array, wrong
		 * type) becomes an InvalidConfigurationException. The response listener logs it and leaves
		 * the data null.
		 */
		private ProfileData(JsonObject json) throws InvalidConfigurationException {
			
			if (MpxAuthenticator.isExceptionResponse(json)) {
				throw new InvalidConfigurationException("Profile data indicates an exception");
			} else {
				try {
					// Only the first entry is kept. Any further entries are ignored.
					this.json = new BindableJson(json.getAsJsonArray("entries").get(0).getAsJsonObject());
				} catch (RuntimeException e) {
					throw new InvalidConfigurationException("Could not navigate to expected entry in response", e);
				}
			}
			
		}
		
		private BindableJson getJson() {
			return json;
		}
		
	}
	
}
