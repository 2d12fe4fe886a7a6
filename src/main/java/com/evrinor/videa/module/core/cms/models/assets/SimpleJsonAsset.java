/*
 * Base for CMS assets backed by a JSON object. Name and description templates come from getRawName
 * and getRawDescription, which by default read the provider's uid and group. They are resolved
 * once through a lazily built DataBinder whose context is this asset, and the results are cached.
 * Playable info comes from the subclass through createPlayableInfo and is cached by
 * getPlayableInfo, while authenticate passes access checks to the configured
 * AuthenticationProvider.
 */
package com.evrinor.videa.module.core.cms.models.assets;

import android.os.Parcel;

import com.evrinor.async.AuthorizationProvider;
import com.evrinor.holder.ValueHolder;
import com.evrinor.videa.module.core.cms.models.BindableJson;
import com.evrinor.videa.module.core.cms.models.contents.NotPlayableException;
import com.evrinor.videa.module.core.cms.models.parsers.Parser;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Future;

/**
 * Simple asset backed by a JSON object. Name and description are bound from the
 * templates given by the asset's provider.
 */
@SuppressWarnings("unused")
public abstract class SimpleJsonAsset<T extends AbstractCmsSource> extends BindableJson implements CMSAsset<T> {

    private boolean playbackFailed = false;
    /**
     * A null holder means not yet computed. Once created, the holder is kept even when it holds no
     * value, so a missing template is not looked up again. Neither cache is cleared here, so later
     * changes to the JSON are not reflected.
     */
    private ValueHolder<String> nameCache;
    private ValueHolder<String> descriptionCache;
    private VideoDataFetchFactory.PlayableAssetInfo playableInfo;
    /**
     * Created on first use by getName or getDescription and then shared by both.
     */
    private DataBinder binder;

    @SuppressWarnings("WeakerAccess")
    protected SimpleJsonAsset(Parcel from) throws Parser.ParserException {

        super(from);
    }

    public SimpleJsonAsset(JsonObject jsonObject) {

        super(jsonObject);
    }

    public SimpleJsonAsset(InputStream is) throws IOException {

        super(is);
    }

    /**
     * Synchronized so that the cache check-and-fill and the lazy binder creation cannot interleave
     * between threads.
     */
    @Override
    public final synchronized String getName() {

        if (this.nameCache != null) {

            return this.nameCache.get();

        } else {

            this.nameCache = new ValueHolder<>();
            final String raw = this.getRawName();

            if (raw != null) {

                if (this.binder == null) {

                    this.binder = new DataBinder.Builder().withContext(SimpleJsonAsset.this).build();
                }

                this.nameCache.set(this.binder.resolve(raw));
            }

            return this.nameCache.get();
        }
    }

    @Override
    public final synchronized String getDescription() {

        if (this.descriptionCache != null) {

            return this.descriptionCache.get();

        } else {

            this.descriptionCache = new ValueHolder<>();
            final String raw = this.getRawDescription();

            if (raw != null) {

                if (this.binder == null) {

                    this.binder = new DataBinder.Builder().withContext(SimpleJsonAsset.this).build();
                }

                this.descriptionCache.set(this.binder.resolve(raw));
            }

            return this.descriptionCache.get();
        }
    }

    /**
     * With no provider the template is null and the cached name stays empty; overriding this
     * changes the template that getName resolves.
     */
    protected String getRawName() {

        final T provider = this.getProvider();
        final String result;

        if (provider != null) {

            result = provider.getUid();

        } else {

            result = null;
        }

        return result;
    }

    protected String getRawDescription() {

        final T provider = this.getProvider();
        final String result;

        if (provider != null) {

            result = provider.getGroup();

        } else {

            result = null;
        }

        return result;
    }

    @Override
    public Future<Boolean> authenticate(boolean invalidated) {

        final Future<Boolean> result;
        // Without a configured AuthenticationProvider, the result is an AuthorizationProvider
        // built with true, whatever invalidated is.
        final AuthenticationProvider authenticationProvider = ConfigManager.getInstance().getAuthenticationProvider();

        if (authenticationProvider != null) {

            result = authenticationProvider.requestAssetAccess(this, invalidated);

        } else {

            result = new AuthorizationProvider<>(true);
        }

        return result;
    }

    /**
     * Retrieves the information needed for a video player to show the content of this asset.
     * Once creating it has failed, later calls throw without retrying.
     *
     * @return The PlayableAssetInfo object.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public final synchronized VideoDataFetchFactory.PlayableAssetInfo getPlayableInfo() throws NotPlayableException {

        // A non-null result is cached and returned on every later call; only the null path sets
        // the failure flag.
        if (this.playableInfo == null) {

            if (!this.playbackFailed) {

                this.playableInfo = this.createPlayableInfo();
            }

            if (this.playableInfo == null) {

                this.playbackFailed = true;
                throw new NotPlayableException();
            }
        }

        return this.playableInfo;
    }

    /**
     * Retrieves the information needed for an video player to display the content of this asset.
     *
     * @return The PlayableAssetInfo object, or null if one cannot be found.
     */
    protected abstract VideoDataFetchFactory.PlayableAssetInfo createPlayableInfo();
}
