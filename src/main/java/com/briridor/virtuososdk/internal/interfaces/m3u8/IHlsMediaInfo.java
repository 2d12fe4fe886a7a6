package com.briridor.virtuososdk.internal.interfaces.m3u8;

import java.net.URI;

/**
 * An alternative rendition (#EXT-X-MEDIA) of an HLS master playlist.
 */
public interface IHlsMediaInfo {

	URI getURI();

	String getType();

	String getGroupID();

	String getName();

	String getAutoselect();

	String getDefault();

	String getLanguage();

	/**
	 * @return the fragment type of the rendition: 2 video, 3 audio, 4 subtitles, 5 closed captions
	 */
	int getManifestType();

	String getLineWithUriTag();

	/**
	 * @return the folder the rendition's playlist is served from
	 */
	String getSubFolder();
}
