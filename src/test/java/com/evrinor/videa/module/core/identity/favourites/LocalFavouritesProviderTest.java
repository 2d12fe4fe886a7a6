/*
 * Covers the local favourites provider in two tests. The first parses three assets through the
 * JSON source, binds each to a label component and runs AddFavorite on it. It then checks that a
 * duplicate is refused, the total and per-group counts, the group listing and removal, through
 * both data bindings and the provider. The second configures an IdP-based sign-in provider beside
 * favourites, initializes in the background and checks that favourites have finished loading by
 * the time initialization returns.
 */
package com.evrinor.videa.module.core.identity.favourites;

import android.app.Activity;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.AkamaiIdpServer;

import static com.evrinor.videa.module.core.identity.IdentityTestSupport.await;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.bound;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.config;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.initializeInBackground;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.openHome;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.run;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Local favourites through the AddFavorite / RemoveFavorite actions of components bound to assets
 * of the configured CMS source (grouped by its "group"), read back through app.favorites.*.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFavouritesProviderTest
{
    /**
     * The label binds isFavorited, so its text reads "fav: true" or "fav: false" for the asset it
     * is bound to. The last check waits on this text.
     */
    private static final String LABEL = "{\"type\": \"Label\", \"width\": \"matchParent\", \"height\": \"wrapContent\", \"value\": \"fav: {app.favorites.isFavorited}\"}";

    @Test
    public void favouritesAreAddedListedCountedPerGroupAndRemoved() throws Exception
    {
        // group maps each asset's genre, so m1 and m2 fall under Drama and m3 under Comedy.
        // Favourites are kept against the JSON source.
        final Activity activity = openHome(ConfigTestSupport.initialize(config("{"
                + "\"cms\": [{\"type\": \"JSON\", \"uid\": \"{model.id}\", \"group\": \"{model.genre}\"}],"
                + "\"favorites\": {\"type\": \"Local\", \"provider\": \"JSON\", \"link\": \"favorites\"}}")));
        final List<BaseComponent> items = new ArrayList<>();
        for(final String item : new String[]{"{\"id\": \"m1\", \"genre\": \"Drama\"}", "{\"id\": \"m2\", \"genre\": \"Drama\"}", "{\"id\": \"m3\", \"genre\": \"Comedy\"}"})
        {
            final CMSAsset asset = (CMSAsset) ConfigManager.getInstance().getCmsProvider("JSON").getParser().parseItem(new JsonParser().parse(item).getAsJsonObject());
            // Binding gives the action a component whose bindable is the asset, which AddFavorite
            // acts on.
            final BaseComponent component = bound(activity, LABEL, asset);
            final AtomicReference<Boolean> added = run(activity, component, "{\"type\": \"AddFavorite\"}");
            await("the addition", () -> added.get() != null);
            assertTrue(added.get());
            items.add(component);
        }
        // Adding m1 a second time must fail instead of storing a duplicate, so the count below
        // stays at 3.
        final AtomicReference<Boolean> again = run(activity, items.get(0), "{\"type\": \"AddFavorite\"}");
        await("the second addition", () -> again.get() != null);
        assertFalse(again.get());

        final CMSAsset first = (CMSAsset) items.get(0).getBindable();
        // Counts resolve as strings: 3 in all and 2 in Drama (m1 and m2). isFavorited refers to
        // m1, the context asset.
        assertEquals("3", resolve(first, "{app.favorites.count}"));
        assertEquals("2", resolve(first, "{app.favorites.Drama.count}"));
        assertEquals("true", resolve(first, "{app.favorites.isFavorited}"));
        final List<String> drama = new ArrayList<>();
        for(final LocalFavouritesProvider.LocalFavourite favourite : ((LocalFavouritesProvider) ConfigManager.getInstance().getFavouritesProvider()).getGroupFavourites("Drama"))
        {
            drama.add(favourite.getUid());
        }
        // The table lists a group as a set, in no row order.
        assertEquals(new HashSet<>(Arrays.asList("m1", "m2")), new HashSet<>(drama));

        // Removing m1 takes one from both the total (3 to 2) and Drama (2 to 1).
        final AtomicReference<Boolean> removed = run(activity, items.get(0), "{\"type\": \"RemoveFavorite\"}");
        await("the removal", () -> removed.get() != null);
        assertTrue(removed.get());
        assertEquals("2", resolve(first, "{app.favorites.count}"));
        assertEquals("1", resolve(first, "{app.favorites.Drama.count}"));
        // The bound label follows the removal.
        await("the label", () -> texts(items.get(0).getContentView()).contains("fav: false"));
    }

    @Test
    public void favouritesLoadBesideASignInProviderThatTakesItsTime() throws Exception
    {
        // The Akamai client is made on the main thread, so the CMS sources come late.
        try(AkamaiIdpServer idp = AkamaiIdpServer.start(new JsonParser().parse("{\"platformId\": \"videa\", \"ttl\": 60, \"idps\": {}, \"users\": {}}").getAsJsonObject(), 0))
        {
            // isFavorited... no: isLoaded is checked right after initializeInBackground returns,
            // with no await, so loading must already be complete by then.
            initializeInBackground(config("{"
                    + "\"authentication\": {\"type\": \"Akamai\", \"akamaiIDP\": \"" + idp.getIdpUrl() + "\", \"platformID\": {\"android\": \"videa\"},"
                    + " \"redirect\": {\"android\": {\"name\": \"http://videa.invalid/done\", \"target\": \"http://videa.invalid/done\"}}},"
                    + "\"cms\": [{\"type\": \"JSON\", \"uid\": \"{model.id}\"}],"
                    + "\"favorites\": {\"type\": \"Local\", \"provider\": \"JSON\", \"link\": \"favorites\"}}"));
            assertTrue(ConfigManager.getInstance().getFavouritesProvider().isLoaded());
        }
    }

    private static String resolve(final CMSAsset asset, final String binding)
    {
        // The asset is the binding context, so asset-relative values such as isFavorited refer to
        // it.
        return new DataBinder.Builder().withContext(asset).build().resolve(binding);
    }
}
