package com.briridor.virtuososdk.internal.interfaces.mpd;

/**
 * Holder of the observer of DASH manifest parsing.
 */
public final class MpdManifestParser {

	private MpdManifestParser() {
	}

	public interface MPDManifestParserObserver {
		void onError(int errorCode, String errorText);

		void onManifestParseComplete(IMpdManifest manifest);
	}
}
