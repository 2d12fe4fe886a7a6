/*
 * Checks Preferences' typed getters and setters against the application's shared preferences file,
 * and replaceBoolean's exchange of an old value for a new one.
 */
package com.evrinor.support;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void valuesPersistInTheApplicationFile() {
        final Context context = RuntimeEnvironment.getApplication();

        Preferences.putString(context, "s", "v");
        Preferences.putInt(context, "i", 3);
        // 1L << 40 lies beyond the int range, so a round trip that narrowed the value to int would
        // fail.
        Preferences.putLong(context, "l", 1L << 40);
        assertEquals("v", Preferences.getString(context, "s", null));
        assertEquals(3, Preferences.getInt(context, "i", 0));
        assertEquals(1L << 40, Preferences.getLong(context, "l", 0L));
        // A key that was never written returns the supplied default.
        assertEquals("d", Preferences.getString(context, "absent", "d"));
        // the file is named after the package
        assertEquals(3, context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getInt("i", 0));

        // replaceBoolean answers the old value (the default when absent) and stores the new one
        assertTrue(Preferences.replaceBoolean(context, "b", false, true));
        assertFalse(Preferences.getBoolean(context, "b", true));
        assertFalse(Preferences.replaceBoolean(context, "b", true, true));
        assertTrue(Preferences.getBoolean(context, "b", false));
    }
}
