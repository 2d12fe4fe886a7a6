/*
 * Lists the five connection states, from idle through connecting and connected to error.
 */
package com.evrinor.videa.module.core.offlinedownloads.state;

public enum ConnectionState {
    IDLE,
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
