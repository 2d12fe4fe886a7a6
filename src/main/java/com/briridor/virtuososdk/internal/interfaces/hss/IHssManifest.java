package com.briridor.virtuososdk.internal.interfaces.hss;

/**
 * A parsed Smooth Streaming manifest.
 */
public interface IHssManifest {
}
