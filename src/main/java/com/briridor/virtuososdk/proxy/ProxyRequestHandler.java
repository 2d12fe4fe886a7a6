/*
 * Serves GET requests for a local HTTP proxy by decoding the request path into a file under the
 * media root and answering with that file or with a generated HLS playlist. Names ending in
 * ".m3u8" other than "playlist.m3u8" are built from the segments of the asset named by the parent
 * directory, after a permission check. Other playlists are streamed as stored. Any other file is
 * read through a VirtuosoFileInputStream and copied by the stream writer inside a
 * ProxyStreamEntity. handle depends on the context and content resolver given through setContext
 * or setContentResolver.
 */
package com.briridor.virtuososdk.proxy;

import android.content.ContentResolver;
import android.content.Context;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * The Proxy Request Handler for the http proxy server
 *
 */
public class ProxyRequestHandler implements HttpRequestHandler {
	
	static final String logTag = ProxyRequestHandler.class.getName();
	ContentResolver contentResolver = null;
	/**
	 * One writer serves every request; StreamCopier allocates its buffer inside each write call,
	 * so concurrent responses share no buffer.
	 */
	IProxyStreamWriter streamWriter = new StreamCopier();
	Context context;
	
	/**
	 * Set the content resolver
	 * 
	 * @param cr The content resolver
	 */
	public void setContentResolver(ContentResolver cr)
	{
		contentResolver = cr;
	}

	/**
	 * Set the context 
	 * 
	 * @param aContext The context
	 */
	public void setContext(Context aContext) {
		context = aContext;
		// Overwrites any resolver passed earlier to setContentResolver, so whichever setter runs
		// last decides the resolver.
		contentResolver= context.getContentResolver();
	}

	/**
	 * Handle the request
	 */
	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext httpContext) throws HttpException, IOException {
		if(CommonUtil.Log.iLogLevel > 2) 
			CommonUtil.Log.d(logTag, "Handling Request");
		// Check what kind of request was received
		String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
		// The method is upper-cased with an English locale first, so "get" is accepted too; any
		// other method gets 501 and no entity.
		if (!method.equals("GET"))
		{
			response.setStatusCode(HttpStatus.SC_NOT_IMPLEMENTED);
		}
		else
		{
			String target = request.getRequestLine().getUri();

			// The decoded path is used directly as the file system path, so "/a%20b/x.ts" becomes
			// "/a b/x.ts".
			final File file =  new File(URLDecoder.decode(target));

			// "playlist.m3u8" is served from disk; any other m3u8 playlist is
			// generated from the segments of the asset
			String fileName = file.getName();
			boolean isPlaylist = fileName.endsWith(".m3u8");
			boolean generateVirtualPlaylist = false;

			if (isPlaylist) {
				// The name comparison ignores case but endsWith does not: "Playlist.m3u8" is
				// served from disk, while "x.M3U8" is not treated as a playlist at all.
				generateVirtualPlaylist = !fileName.equalsIgnoreCase("playlist.m3u8");
			}
			
			if(CommonUtil.Log.iLogLevel > 2) 
				CommonUtil.Log.d(logTag, "requesting file " + file.getName());
			if (!CommonUtil.Directory.isInMediaRoot(context, file)) {
				// only files under the download folder are served
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			} else if (!file.exists() && !(generateVirtualPlaylist)){
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
				if(CommonUtil.Log.iLogLevel > 0) 
					CommonUtil.Log.e(logTag,"File " + file.getPath() + " not found");
			} else if ( (!isPlaylist && (!file.canRead())) || file.isDirectory())  {
				response.setStatusCode(HttpStatus.SC_FORBIDDEN);
				if(CommonUtil.Log.iLogLevel > 0) 
					CommonUtil.Log.e(logTag,"Cannot read file " + file.getPath());
			} else {
				if (generateVirtualPlaylist) {
					// Generate the playlist
					StringBuffer pl = new StringBuffer();
					pl.append("#EXTM3U");
					pl.append("\r\n");
					pl.append("#EXT-X-TARGETDURATION:");
					long target_duration = 0;		
							
					if (contentResolver == null) {
						response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
						// The 500 status is set before throwing, so the response carries it even
						// though the playlist header was already started in the buffer.
						throw new HttpException(
								"Internal Server error, ContentResolver has not been set");
					}
					
					// The name of the parent directory is the asset identifier
					final File dir = file.getParentFile();

					if (dir == null) {
						response.setStatusCode(HttpStatus.SC_NOT_FOUND);
						if(CommonUtil.Log.iLogLevel > 0) 
							CommonUtil.Log.e(logTag,"Parent for File " + file.getPath() + " not found");
					} else {
						String segmentedId = dir.getName();

						// Strip off the trailing .m3u8
						fileName = fileName.substring(0, fileName.lastIndexOf(".m3u8"));
						PermissionManager pm = new PermissionManager();

						// Only a result of 1 allows playback; any other value gives 403.
						if (pm.canPlay(context, fileName, segmentedId) == 1) {
							// Get the identifier for this asset so we can produce
							// a playlist
							Assets assets = new Assets(context, fileName);
							IIdentifier id = assets.get(segmentedId);
							if (id != null
									&& id.getType() == 4) {
								ISegmentedAsset asset = (ISegmentedAsset) id;
								List<ISegment> segments = asset
										.getSegments(context);

								target_duration = asset.getTargetDuration();
								// A non-positive target duration falls back to 2, so an asset
								// reporting 0 yields "#EXT-X-TARGETDURATION:2"; segment durations
								// use the same fallback.
								if (target_duration <= 0)
									target_duration = 2;
								pl.append(target_duration);
								pl.append("\r\n");
								pl.append("#EXT-X-VERSION:3");
								pl.append("\r\n");
								pl.append("#EXT-X-MEDIA-SEQUENCE:0");
								pl.append("\r\n");
								pl.append("#EXT-X-PLAYLIST-TYPE:VOD");
								pl.append("\r\n");

								// We have to record the encryption separately as
								// the
								// encryption key gets inserted BEFORE the data it
								// applies to
								StringBuffer eLine = null;
								// For segments [key K, media A, media B] the output is EXTINF for
								// A, the K line, A's URI, then EXTINF and URI for B. A key with no
								// later media segment is dropped, and a second key before any
								// media replaces the first.
								for (ISegment seg : segments) {
									IEngVirtuosoFileSegment feg = (IEngVirtuosoFileSegment) seg;
									// An encryption segment is held until the next media segment
									if (seg.isEncryptionSegment()) {
										eLine = new StringBuffer();
										eLine.append("#EXT-X-KEY:METHOD=");
										eLine.append(feg.encryptMethod());
										eLine.append(",").append("URI=\"");
										// A pending segment points at its remote path; a
										// downloaded one is given by file name only, so the player
										// resolves it against the playlist URL and requests it
										// from this proxy.
										if (feg.isPending()) {
											String uri = feg.getRemotePath();
											eLine.append(uri);
										} else {
											String uri = feg.internalFilePath();
											uri = uri.substring(uri
													.lastIndexOf("/") + 1);
											eLine.append(uri);
										}
										eLine.append("\"");
										String iv = feg.encryptData();
										if (iv != null)
											eLine.append(",").append(iv);
										eLine.append("\r\n");
									} else {
										pl.append("#EXTINF:");
										int duration = feg.getDuration();
										if (duration <= 0)
											duration = 2;
										pl.append(duration);
										pl.append("\r\n");
										if (eLine != null) {
											pl.append(eLine);
											eLine = null;
										}
										if (feg.isPending()) {
											String uri = feg.getRemotePath();
											pl.append(uri);
										} else {
											String uri = feg.internalFilePath();
											uri = uri.substring(uri
													.lastIndexOf("/") + 1);
											pl.append(uri);
										}
										pl.append("\r\n");
									}
								}

								pl.append("#EXT-X-ENDLIST").append(
										"\r\n");
								response.setStatusCode(HttpStatus.SC_OK);
								InputStreamEntity body = new InputStreamEntity(
										new ByteArrayInputStream(pl
												.toString().getBytes()), -1);
								body.setContentType("application/x-mpegURL");
								response.setEntity(body);
							} else {
								response.setStatusCode(HttpStatus.SC_NOT_FOUND);
								if (CommonUtil.Log.iLogLevel > 0)
									CommonUtil.Log.e(logTag,
											"Parent HLS for File "
													+ file.getPath()
													+ " not found");
							}
						} else {
							response.setStatusCode(HttpStatus.SC_FORBIDDEN);
						}
					}
				}
				else {
					if (!isPlaylist) {
						response.setStatusCode(HttpStatus.SC_OK);
						InputStream is = new VirtuosoFileInputStream(file);
						ProxyStreamEntity body = new ProxyStreamEntity(streamWriter,is);
						String streamType ="video/MP2T";
						// Only ".key" files are sent as octet-stream; every other non-playlist
						// file is labelled as an MPEG transport stream.
						if (fileName.endsWith(".key"))
							streamType = "application/octet-stream";
						body.setContentType(streamType);
						response.setEntity(body);
					} else {
						response.setStatusCode(HttpStatus.SC_OK);
						FileInputStream is = new FileInputStream(file);
						InputStreamEntity body = new InputStreamEntity(
								new BufferedInputStream(is), -1);
						body.setContentType("application/x-mpegURL");
						response.setEntity(body);
					}
				}
			}
		}
	}
}
