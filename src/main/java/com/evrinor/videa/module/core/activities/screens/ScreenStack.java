/*
 * Lets callers read the current screens as an array of entries that each report a screen id.
 */
package com.evrinor.videa.module.core.activities.screens;

public interface ScreenStack
{
    ScreenInfo[] getScreenInfos();

    interface ScreenInfo
    {
        String getScreenId();
    }
}
