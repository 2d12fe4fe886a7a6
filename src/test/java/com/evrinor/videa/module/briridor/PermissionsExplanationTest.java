/*
 * Starts the app with no permissions granted and checks the explanation that comes before the
 * permission request. Clicking the dialog's positive button must request exactly storage and
 * phone-state access. Once both are granted and the result is reported to the activity, the start
 * goes on to its licence check, which shows a licence message.
 */
package com.evrinor.videa.module.briridor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.evrinor.videa.module.core.AppLauncher;
import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

import static com.evrinor.videa.module.briridor.BriridorTestSupport.await;
import static com.evrinor.videa.module.briridor.BriridorTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsExplanationTest
{
    @Test
    public void atStartTheAppExplainsWhyItNeedsStorageAndPhoneStateBeforeAskingForThem() throws Exception
    {
        // Unlike AppLauncher.launch, nothing grants the manifest permissions first, so the app has
        // to ask for them.
        final Activity splash = ConfigTestSupport.startNext(Robolectric.buildActivity(StartActivity.class).setup().get());
        await("the explanation", () -> AppLauncher.describe(splash).contains("\"Videa needs your permission\""));
        assertTrue(AppLauncher.describe(splash).contains("\"To save videos on this device for watching offline, the app needs access to its storage and to the phone state.\""));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric records the request instead of showing a system prompt; this reads the last
        // one.
        final ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Both sides are compared as sets, so the order of the requested permissions does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)),
                new HashSet<>(Arrays.asList(request.requestedPermissions)));

        // granted, the start goes on to its licence check
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Robolectric does not deliver the result itself, so the test calls it with a grant for
        // each requested permission, in the requested order.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The licence check runs afterwards, so its message is awaited rather than read at once.
        await("the licence check", () -> AppLauncher.describe(splash).contains("\"This app's licence is not valid.\""));
    }
}
