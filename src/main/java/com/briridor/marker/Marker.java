package com.briridor.marker;

/**
 * Marker interface.
 */

public interface Marker {
}
