/*
 * Exposes one variant stream from an HLS master playlist through IHlsPlaylistInfo: the constructor
 * takes the already resolved URI and copies bandwidth, audio and subtitle groups, codecs and the
 * raw line out of a parsed PlaylistInfo into final fields, which the getters return unchanged.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.hlsm3u8.impl.PlaylistInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsPlaylistInfo;

import java.net.URI;

/**
 * A variant stream of an HLS master playlist, with its URI resolved.
 */
public class HlsPlaylistInfo implements IHlsPlaylistInfo {
	private final URI mUri;
	private final int mBandWidth;
	private final String mAudio;
	private final String mSubtitles;
	private final String mCodecs;
	private final String mLine;

	public HlsPlaylistInfo(URI uri, PlaylistInfo info) {
		// The URI comes from the caller, not from info.
		mUri = uri;
		mBandWidth = info.getBandWitdh();
		mAudio = info.getAudio();
		mSubtitles = info.getSubtitles();
		mCodecs = info.getCodecs();
		mLine = info.getLine();
	}

	@Override
	public URI getURI() {
		return mUri;
	}

	@Override
	public int getBandWidth() {
		return mBandWidth;
	}

	@Override
	public String getAudioGroup() {
		return mAudio;
	}

	@Override
	public String getSubtitleGroup() {
		return mSubtitles;
	}

	@Override
	public String getCodecs() {
		return mCodecs;
	}

	/**
	 * @return the original #EXT-X-STREAM-INF line
	 */
	public String getLine() {
		return mLine;
	}
}
