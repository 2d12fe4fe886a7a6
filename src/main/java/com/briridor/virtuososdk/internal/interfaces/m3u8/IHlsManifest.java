package com.briridor.virtuososdk.internal.interfaces.m3u8;

/**
 * A parsed HLS media playlist.
 */
public interface IHlsManifest {
}
