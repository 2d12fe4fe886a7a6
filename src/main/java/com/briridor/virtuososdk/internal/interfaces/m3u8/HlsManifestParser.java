package com.briridor.virtuososdk.internal.interfaces.m3u8;

/**
 * Interface to the utility that can perform parsing of HLS manifest files
 * @exclude
 */
public final class HlsManifestParser {

	/**
	 * The class only hosts the nested observer interface, so the private constructor keeps it from
	 * being instantiated.
	 */
	private HlsManifestParser() {
	}

	/**
	 * Interface for callbacks for the observers that are called during parsing of manifests.
	 * 
	 */
	public interface M3u8ParserObserver {

		/**
		 * Called when a complete media playlist has been parsed.
		 * 
		 * @param segments
		 *            Array of the segments found the playlist
		 * @param keys
		 *            Array of keys referenced by the segments in this playlist
		 */
		void onPlaylistParseComplete(IHlsMediaInfo[] segments,
				IHlsPlaylistInfo[] keys);

		/**
		 * Called when a manifest has been parsed.
		 * 
		 * @param manifest
		 *            the parsed manifest
		 */
		void onManifestParseComplete(IHlsManifest manifest);

		/**
		 * Called when an error occurred during the parsing of a manifest or
		 * playlist.
		 * 
		 * @param errorCode
		 *            code of the error
		 * @param errorText
		 *            text description of the error
		 */
		void onError(int errorCode, String errorText);
	}
}
