package com.briridor.virtuososdk.internal.interfaces.hss;

/**
 * Holder of the observer of Smooth Streaming manifest parsing.
 */
public final class HssManifestParser {

	private HssManifestParser() {
	}

	public interface HSSManifestParserObserver {
		void onError(int errorCode, String errorText);

		void onManifestParseComplete(IHssManifest manifest);
	}
}
