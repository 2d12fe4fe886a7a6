package com.briridor.virtuososdk.internal.interfaces.m3u8;

import java.net.URI;

/**
 * A variant stream of an HLS master playlist.
 */
public interface IHlsPlaylistInfo {

	URI getURI();

	int getBandWidth();

	String getAudioGroup();

	String getSubtitleGroup();

	String getCodecs();
}
