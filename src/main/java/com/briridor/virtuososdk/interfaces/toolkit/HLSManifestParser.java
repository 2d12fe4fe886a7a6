package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.briridor.virtuososdk.hlsm3u8.impl.Element;
import com.briridor.virtuososdk.hlsm3u8.impl.ParseException;
import com.briridor.virtuososdk.hlsm3u8.impl.Playlist;
import com.briridor.virtuososdk.internal.interfaces.m3u8.HlsManifestParser.M3u8ParserObserver;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsMediaInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsPlaylistInfo;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Utilities class to parse HLS m3u8 playlists from URLs.
 * 
 */
public final class HLSManifestParser {

	private static final HLSManifestParser INSTANCE = new HLSManifestParser();

	/*
	 * can't instantiate via constructor
	 */
	private HLSManifestParser() {
	}

	/**
	 * Parses a playlist or manifest from a remote URL and informs the provided observer of the result.
	 * Observer must be non-null or else a {@link java.lang.NullPointerException} will be thrown.
	 * If {@code uri} is {@code null}, {@code mediaInfo} must be non-{@code null} and must not be an HlsMediaInfo of manifest type 4, or else a {@link java.lang.NullPointerException} will be thrown. 
	 * @param uri the url of the parent m3u8 playlist to be parsed.
	 * @param observer A parser observer that will be called with completion or error events of the parsing operation <em>on the UI thread</em>.
	 * @param flags flags for manifest parsing behavior, passed to the resulting manifest.
	 * @param drmHeaders drm headers passed to the resulting manifest.
	 * @param mediaInfo media info object passed to the resulting manifest; used when no url is given.
	 */
	public static void parseTask(URL uri, M3u8ParserObserver observer, int flags, String drmHeaders, Object mediaInfo) {
		if(observer == null) {
			throw new NullPointerException("observer");
		}
		// A null URL is allowed only when mediaInfo is present and is not an HlsMediaInfo of
		// manifest type 4. A mediaInfo of another class passes this check but later ends in error
		// 6.
		if(uri == null && (mediaInfo==null || (mediaInfo instanceof HlsMediaInfo && ((HlsMediaInfo) mediaInfo).getManifestType() == 4))) {
			throw new NullPointerException("url");
		}
		// AsyncTask fetches and parses in the background, then delivers the result on the UI
		// thread.
		INSTANCE.new ParseTask(observer, flags, drmHeaders, mediaInfo).execute(new URL[]{uri});
	}

	private static URI resolveUri(URI uri, String basePath) throws URISyntaxException {
		if (uri != null && !TextUtils.isEmpty(uri.toString()) && !uri.isAbsolute()) {
			String uriStr = uri.toString();
			if (!uriStr.startsWith("/")) {
				if (!basePath.endsWith("/")) {
					uriStr = "/" + uriStr;
				}
			} else {
				URI base = new URI(basePath);
				basePath = base.getScheme() + "://" + base.getRawAuthority();
			}
			uri = new URI(basePath + uriStr);
		}
		return uri;
	}
	
	/**
	 * Task that retrieves and parses the m3u8 playlist or manifest from a url and provides asynchronous feedback
	 * 
	 */
	private class ParseTask extends AsyncTask<URL, Void, Playlist> {
		
		private M3u8ParserObserver obs;
		private URL uriObj;
		/**
		 * Zero means no error. Codes used are 1 cancelled, 2 I/O, 3 parse, 4 no content, 5 bad URI
		 * and 6 nothing retrieved.
		 */
		private int errCode = 0;
		private String errMessage;
		private int parseFlags;
		private Object mediaInfo;
		private String drmHeaders;
	
		/**
		 * Constructs the parse task with the supplied observer to receive callbacks
		 * @param obs the obsrver to be informed of activity.
		 */
		ParseTask(M3u8ParserObserver obs, int parseFlags, String drmHeaders, Object mediaInfo) {
			super();
			this.obs = obs;
			this.drmHeaders = drmHeaders;
			this.parseFlags = parseFlags;
			this.mediaInfo = mediaInfo;
		}

		/*
		 * called on UI thread when cancel() is called
		 */
		@Override
		protected void onCancelled(Playlist res) {
			// Reports cancellation as code 1 even if a playlist was already produced.
			reportCancelled(res);
		}
		
		@Override
		protected void onPostExecute(Playlist res) {
			reportResult(res);
		}
		
		@Override
		protected Playlist doInBackground(URL... uris) {
			return parsePlaylist(uris);
		}

		protected void reportCancelled(Playlist playlist) {
			if (obs != null) {
				obs.onError(1, "parse was cancelled");
			}

		}

		protected void reportResult(Playlist playlist) {
			if (obs != null) {
				// An error recorded in the background takes precedence over any playlist.
				if (this.errCode != 0) {
					obs.onError(errCode, errMessage);
				} else if (playlist != null) {
					List<Element> elementList = playlist.getElements();
					//check to see if there are any playlists
					int qualityLevels = 0;
					// Counts variant playlist entries. Any such entry marks this as a master
					// playlist rather than a media playlist.
					for (Element e : elementList) {
						qualityLevels += (e.isPlayList() ? 1 : 0);
					}
					if ((elementList != null) && !elementList.isEmpty() && (qualityLevels > 0)) {
						List<IHlsPlaylistInfo> retval = new ArrayList<>();
						List<IHlsMediaInfo> mediaInfos = new ArrayList<>();
						final String objUri = uriObj.toString();
						final String basePath = objUri.substring(0, objUri.lastIndexOf("/"));
						for(Element e : playlist.getElements()) {
							if(e.isPlayList()) {
								try {
									URI uri = resolveUri(e.getURI(), basePath);
									retval.add(new HlsPlaylistInfo(uri, e.getPlayListInfo()));
								} catch (URISyntaxException e1) {
									// The first unresolvable URI aborts the whole result, so no
									// partial lists are delivered.
									obs.onError(5, "invalid playlist uri");
									return;
								}
							}
							if(e.isMedia()) {
								try {
									URI uri = resolveUri(e.getURI(), basePath);
									mediaInfos.add(new HlsMediaInfo(uri, e.getMediaInfo()));
								} catch (URISyntaxException e1) {
									obs.onError(5, "invalid media info uri");
									return;
								}
							}
						}
						obs.onPlaylistParseComplete(mediaInfos.toArray(new IHlsMediaInfo[]{}), retval.toArray(new IHlsPlaylistInfo[]{}));
					} else if ((elementList != null) && !elementList.isEmpty()) {
						// A non-empty playlist with no variant entries is treated as a single
						// media manifest.
						HlsManifestAdapter manifest = new HlsManifestAdapter(playlist, uriObj, parseFlags, drmHeaders, mediaInfo);
						obs.onManifestParseComplete(manifest);
					} else {
						obs.onError(4, "no content");
					}
				} else if (uriObj == null && mediaInfo != null && (mediaInfo instanceof HlsMediaInfo) && (((HlsMediaInfo) mediaInfo).getManifestType() != 4 )) {
					// no url was given: build the manifest from the supplied media info
					HlsManifestAdapter manifest = new HlsManifestAdapter(playlist, uriObj, parseFlags, drmHeaders, mediaInfo);
					obs.onManifestParseComplete(manifest);
				} else {
					obs.onError(6, "no playlist retrieved");
				}
			}
		}

		protected Playlist parsePlaylist(URL... uris) {
			Playlist playlist = null;
			// Only the first URL is used. A null URL skips the fetch and returns null, which leads
			// to the media-info branch in reportResult.
			URL uri = uris[0];
			uriObj = uris[0];
			if (uri != null) {
				HttpURLConnection connection = null;
				try {
					connection = CommonUtil.Parser.getConnection(uri);
					playlist = Playlist.parse(connection.getInputStream());
				} catch (IOException e) {
					errCode = 2;
					errMessage = e.getMessage();
				} catch (ParseException e) {
					errCode = 3;
					errMessage = e.getMessage();
				} finally {
					// disconnect also closes the response stream
					if (connection != null) connection.disconnect();
				}
			}
			return playlist;
		}
	}
	

}
