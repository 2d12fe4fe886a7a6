/*
 * Lists the five download states, including paused, disabled and error.
 */
package com.evrinor.videa.module.core.offlinedownloads.state;

public enum DownloadState {
    IDLE,
    DOWNLOADING,
    PAUSED,
    DISABLED,
    ERROR
}
