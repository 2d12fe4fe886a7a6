package com.evrinor.videa.module.core.identity.watchhistory;

import com.evrinor.videa.module.core.ConfigTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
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
        final PlayableAssetRegistry registry = PlayableAssetRegistry.getInstance();
        final AtomicInteger changes = new AtomicInteger();
        final PlayableAssetRegistry.AssetListener listener = changes::incrementAndGet;
        registry.addListener(listener);

        registry.addAsset(asset("{\"id\": \"m1\"}"));
        await("the notice", () -> changes.get() > 0);
        Thread.sleep(200L);
        ShadowLooper.idleMainLooper();
        assertEquals(1, changes.get());
        assertEquals(Arrays.asList("m1"), registry.getAllAssetIds());
        registry.removeListener(listener);
    }

    @Test
    public void assetsAddedInTheSameMillisecondOrMonthsApartAreAllKeptInOrder() throws Exception
    {
        ConfigTestSupport.initialize(config("{\"cms\": [{\"type\": \"JSON\", \"uid\": \"{model.id}\"}]}"));
        final PlayableAssetRegistry registry = PlayableAssetRegistry.getInstance();
        registry.clear();

        // The host's clock stands still until it is moved.
        registry.addAsset(asset("{\"id\": \"m1\"}"));
        registry.addAsset(asset("{\"id\": \"m2\"}"));
        ShadowSystemClock.advanceBy(Duration.ofDays(30));
        registry.addAsset(asset("{\"id\": \"m3\"}"));

        assertEquals(Arrays.asList("m1", "m2", "m3"), registry.getAllAssetIds());
    }
}
