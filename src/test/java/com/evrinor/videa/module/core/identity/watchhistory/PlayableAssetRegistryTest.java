/*
 * Checks the singleton registry of recently played assets in two ways. The first test adds one
 * asset and checks that a listener receives exactly one change notice. The second test adds assets
 * close together and one after shifting network time by 30 days, and checks that ids come back in
 * insertion order either way. Both tests start from ConfigTestSupport.initialize with a JSON CMS
 * whose uid comes from the model's id.
 */
package com.evrinor.videa.module.core.identity.watchhistory;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.evrinor.videa.module.core.identity.IdentityTestSupport.await;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.config;
import static com.evrinor.videa.module.core.identity.watchhistory.LocalWatchHistoryProviderTest.asset;
import static org.junit.Assert.assertEquals;

/**
 * The recently played registry: one change notice per asset added, every asset kept in the order
 * it was added.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayableAssetRegistryTest
{
    @Test
    public void anAddedAssetIsNotifiedOnce() throws Exception
    {
        ConfigTestSupport.initialize(config("{\"cms\": [{\"type\": \"JSON\", \"uid\": \"{model.id}\"}]}"));
        // getInstance returns a shared registry, so state and listeners persist beyond this test
        // unless they are cleared or removed.
        final PlayableAssetRegistry registry = PlayableAssetRegistry.getInstance();
        final AtomicInteger changes = new AtomicInteger();
        // AssetListener is used as a lambda here, so each change notice simply increments the
        // counter.
        final PlayableAssetRegistry.AssetListener listener = changes::incrementAndGet;
        registry.addListener(listener);

        registry.addAsset(asset("{\"id\": \"m1\"}"));
        await("the notice", () -> changes.get() > 0);
        // After the first notice, this pause followed by idling the main looper lets any delayed
        // duplicate notice arrive before the count is asserted.
        Thread.sleep(200L);
        ShadowLooper.idleMainLooper();
        assertEquals(1, changes.get());
        assertEquals(Arrays.asList("m1"), registry.getAllAssetIds());
        // The listener is removed so the shared registry does not keep counting for code that runs
        // later.
        registry.removeListener(listener);
    }

    @Test
    public void assetsAddedInTheSameMillisecondOrMonthsApartAreAllKeptInOrder() throws Exception
    {
        ConfigTestSupport.initialize(config("{\"cms\": [{\"type\": \"JSON\", \"uid\": \"{model.id}\"}]}"));
        final PlayableAssetRegistry registry = PlayableAssetRegistry.getInstance();
        // Cleared first so assets left over from other tests do not appear in the id list compared
        // below.
        registry.clear();

        // Ten assets added at once: several share a millisecond.
        final List<String> expected = new ArrayList<>();
        // Adding in a tight loop gives several assets the same timestamp, so order must not depend
        // on distinct times.
        for(int i = 0; i < 10; i++)
        {
            expected.add("a" + i);
            registry.addAsset(asset("{\"id\": \"a" + i + "\"}"));
        }
        // The network time moves 30 days on (a time server's offset).
        ReflectionHelpers.setField(NetworkTimeHelper.getInstance(), "timeOffset", -TimeUnit.DAYS.toMillis(30));
        // The finally block resets the offset to 0 even if addAsset throws, so the shifted clock
        // cannot leak into other code.
        try
        {
            registry.addAsset(asset("{\"id\": \"later\"}"));
        }
        finally
        {
            ReflectionHelpers.setField(NetworkTimeHelper.getInstance(), "timeOffset", 0L);
        }
        expected.add("later");

        // "later" must come last even though it was added under a clock 30 days away, which shows
        // the registry keeps insertion order.
        assertEquals(expected, registry.getAllAssetIds());
    }
}
