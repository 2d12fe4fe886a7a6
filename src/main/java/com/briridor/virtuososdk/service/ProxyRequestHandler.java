/*
 * Runs a local HTTP handler that serves downloaded segmented streams to a media player. It answers
 * only GET requests. From database rows it builds HLS root and variant playlists, DASH MPD
 * documents and Smooth manifests, and it streams stored segment files with byte-range support.
 * Each playlist request fills the static segmentsByPath map and segmentIds list and sets
 * currentFile. Later segment and key requests read that shared state, so a segment not yet on disk
 * can be fetched, or a key decrypted, only after a playlist request for its asset. A missing
 * segment is downloaded from its remote URL, stored, recorded on its segment row and announced by
 * broadcast. HLS keys are kept AES-encrypted on disk through the nested KeyCrypto. Paths under
 * /ext/ give debug HTML pages, but only for the reference authority.
 */
package com.briridor.virtuososdk.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.RangeHeader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileLock;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * The request handler for handling requests to the Proxy server.
 * @exclude 
 */
class ProxyRequestHandler implements HttpRequestHandler {
	
	/**
	 * Set through setContext. processRequest uses it for the authority lookup, Assets,
	 * PermissionManager and key material, so setContext must run before the first request is
	 * handled.
	 */
	Context context;
	private int port = 0;
	/**
	 * Stays null until setContext runs. The Smooth manifest, MPD and variant playlist branches
	 * answer 500 and throw HttpException while it is null.
	 */
	ContentResolver contentResolver = null;
	
	private boolean useLocalhost = false;
	
	/**
	 * This map is static, so every handler instance shares it. Its keys are set per branch. The
	 * Smooth manifest branch keys segments by bare file name. The HLS variant branch and the MPD
	 * builder key them by full internal file path, which is also the request path of the URLs they
	 * write.
	 */
	private static Map<String,ISegment> segmentsByPath = new HashMap<String,ISegment>();
	/**
	 * Holds the asset whose playlist or manifest was served last. The download branch and the .key
	 * branch read clientProviderAuth from it to load key material, and the segment branch reads
	 * its segmentedFileType to choose the lookup key.
	 */
	private static IEngVSegmentedFile currentFile;
	/**
	 * Collects the ids of segments whose type is 2 while playlists are built. It is cleared
	 * together with segmentsByPath, and this class only writes to it.
	 */
	private static List<Integer> segmentIds = new LinkedList<Integer>();
	

	/**
	 * Caches the ContentResolver together with the context. The manifest branches check the
	 * resolver for null and not the context itself.
	 */
	public void setContext(Context context) {
		this.context = context;
		contentResolver = context.getContentResolver();
	}
	
	
	/**
	 * Sets the port written into absolute URLs of generated pages and playlists. It stays at 0
	 * until this is called.
	 */
	public void setPort(int value) {
		port = value;
	}
	
	static final String TAG = ProxyRequestHandler.class.getName();
	
	/*
	 * Main processing of requests 
	 */
	private void processRequest(HttpRequest req, HttpResponse response, HttpContext cxt) throws HttpException, IOException {
		
		String hostname = "http://"+((HttpInetConnection)cxt.getAttribute(ExecutionContext.HTTP_CONNECTION)).getLocalAddress().getHostAddress()+":"+port;
		
		if (useLocalhost) {
			hostname = "http://127.0.0.1:5000";
		}
		
		if (CommonUtil.Log.iLogLevel > 2) {
			CommonUtil.Log.d(TAG, "Handling Request");
		}
		
        RequestLine reqLine = req.getRequestLine();
        String method = reqLine.getMethod().toUpperCase(Locale.ENGLISH);
        
        // Any method other than GET, compared case-insensitively after upper-casing, gets 501 with
        // no body.
        if (!method.equals("GET")) {
        	response.setStatusCode(HttpStatus.SC_NOT_IMPLEMENTED);
        	return;
        }
        
        String reqUri = reqLine.getUri();
        // The whole request URI is URL-decoded before parsing. This turns the encoded relative URI
        // written into EXT-X-MEDIA lines back into real path and query parts, so getQueryParameter
        // can see type and sub.
        Uri uri = Uri.parse(URLDecoder.decode(reqUri));
        String path = uri.getPath();
        String queryString = uri.getQuery();
        if (queryString == null) {
        }
        
        CommonUtil.Log.d("THEPROXYREQUEST INT", "received request: " + reqUri);
        
        //get and log request headers
        Header[] headers = req.getAllHeaders();
        CommonUtil.Log.d("THEPROXYREQUEST INT", "HEADERS:");
        for (Header h : headers) {
        	CommonUtil.Log.d("THEPROXYREQUEST INT", h.getName()+" : "+h.getValue());
        }
                
        // The decoded request path is treated as a file system path. The File object is used to
        // split off the name and the parents and to check existence.
        File f = new File(path);      
        String fileName = f.getName();
        String fileNameLC = fileName.toLowerCase();                
        // The lower-cased absolute path is used only for the Smooth fragment check below.
        String absPath = f.getAbsolutePath().toLowerCase();

        // A leading /ext/ selects the debug pages. Those are handled here and the method returns
        // before any media handling.
        boolean browser = path.startsWith("/ext/");
        String proxy = CommonUtil.getAuthority(context);
       
        //debug pages for an external browser
        if (browser) {

        	//only the reference app answers browser requests
        	if (proxy.equals("com.briridor.virtuososdk.provider.reference")) {
        		StringBuilder html = new StringBuilder();
        		html.append("<!DOCTYPE html>");
        		html.append("<html><body>");
        		if (fileName.equalsIgnoreCase("list")) {
        			//generate list of video playlists
        			Assets assets = new Assets(context, proxy);
        			Cursor cursor = null;
        			String cols[] = {
        					"uuid",
        					"playlist",
        					"description",
        					"assetId"
        			};
        			// Lists downloaded assets whose contentType equals 4, reading only the four
        			// columns named in cols.
        			String selection = "contentType=?";
        			String args[] = {
        					"4"
        			};
    				try {
    					// A failure while reading the cursor is swallowed, and the page is sent
    					// with whatever links were built before it.
    					cursor = assets.getDownloaded().getCursor(cols, selection, args);
    					if (cursor != null) {
    						int playlist_col = cursor.getColumnIndex("playlist");
    						int desc_col = cursor.getColumnIndex("description");
    						int uuid_col = cursor.getColumnIndex("uuid");
    						int asset_col = cursor.getColumnIndex("assetId");
    						
    						//add hyperlinks to the playlists. The presence of .m3u8 URI identifies them as HLS, else try this against smooth player
    						while (cursor.moveToNext()) {
    							String plurl = cursor.getString(playlist_col);
    							// A playlist URL containing .m3u8 gets a link to /ext/<uuid>,
    							// which this handler answers with an HTML5 video page. Any other
    							// URL gets a link to an external Smooth Streaming player page with
    							// this server's URL as a parameter.
    							if (plurl.contains(".m3u8")) {
	   								html.append("<a href=\"").append(hostname).append("/ext/")
	   									.append(cursor.getString(uuid_col)).append("\">");
	   								html.append(cursor.getString(desc_col)+" - "+cursor.getString(asset_col));
	   								html.append("</a>");
	   								html.append("<br />");
    							} else {
    								html.append("<a href=\"http://amsplayer.azurewebsites.net/?player=silverlight&format=smooth&url=")
	    								.append(hostname);
				
				    				// Removes the prefix returned by CommonUtil.getProxy from the
				    				// stored playlist URL and makes sure the rest starts with a
				    				// slash, so it can be appended directly after hostname.
				    				String testpath = plurl.replace(CommonUtil.getProxy(), "");
				    				if (!testpath.startsWith("/")) {
				    					html.append("/");
				    				}
				    				
				    				html.append(testpath).append("\">");
				    				html.append(cursor.getString(desc_col)+" - "+cursor.getString(asset_col));
				    				html.append("</a>");
				    				html.append("<br />");
    							}
    	                    }
    					}
    				} catch (Exception e) {
    					
    				} finally {
    					if (cursor != null && !cursor.isClosed()) {
    						cursor.close();
    					}
    				}
        			      			
        		} else if (fileName.equalsIgnoreCase("toggle_emulator")) {
        			// This flag is an instance field and is not static, so the toggle affects only
        			// this handler instance. It stays in effect for all later requests, not only
        			// debug pages.
        			useLocalhost = !useLocalhost;
        			html.append("Proxy Server using localhost urls = "+useLocalhost);
        		} else if (fileName.equalsIgnoreCase("db_file")) {
        			// The db_file, db_root and db_frag pages dump the file, root manifest and
        			// segment tables of the current authority. Query parameters of the request URI
        			// select the columns and filter the rows.
        			html = appendDatabaseTable(html, com.briridor.virtuososdk.database.impl.provider.File.FileColumns.CONTENT_URI(proxy), uri);
        		} else if (fileName.equalsIgnoreCase("db_root")) {
        			html = appendDatabaseTable(html, RootManifest.RootManifestColumns.CONTENT_URI(proxy), uri);
        		} else if (fileName.equalsIgnoreCase("db_frag")) {
        			html = appendDatabaseTable(html, FileSegment.SegmentColumns.CONTENT_URI(proxy), uri);
        		} else {
        			int width = 640;
        			int height = 480;
        			// Any other /ext/ name is taken as an asset id. The page embeds that asset's
        			// playlist path in a video element and falls back to 640x480 when getWidth
        			// returns -1.
        			IEngVSegmentedFile pfile = (IEngVSegmentedFile) (new Assets(context, proxy)).get(fileName);
        			width = pfile.getWidth();
        			height = pfile.getHeight();
        			if (width == -1) {
        				width = 640;
        				height = 480;
        			}
        			html.append("<video id=\"video\" width=\""+width+"\" height=\""+height+"\" autoplay controls>");
        			html.append("<source src=\"");
        			html.append(hostname);
        			html.append(pfile.getPlaylist().getPath());	    			
    				html.append("\" ");
    				html.append("type=\"application/x-mpegURL\" />");
    				html.append("</video>");
        		}
        		
        		html.append("</body></html>");
        		
                response.setStatusCode(HttpStatus.SC_OK);   
                // Encodes with the platform default charset, and the entity length is the byte
                // count and not the character count.
                byte[] b = html.toString().getBytes();
                InputStreamEntity body = new InputStreamEntity(new ByteArrayInputStream(b), b.length);
                body.setContentType("text/html");
            	response.setEntity(body);
        	} else {
        		// Authorities other than the reference one get 404 for every /ext/ path.
        		response.setStatusCode(HttpStatus.SC_NOT_FOUND);   
                
        		if (CommonUtil.Log.iLogLevel > 0){
        			CommonUtil.Log.e(TAG, "Cannot use external browser unless through reference app.");
        		}
        	}
        	return;
        }
        
        // The .m3u8 and .mpd checks are case-sensitive. The Smooth manifest name "manifest" and
        // crossdomain.xml are matched in lower case. Only a file named playlist.m3u8, in any case,
        // counts as the HLS root playlist.
        boolean m3u8 = fileName.endsWith(".m3u8");
        boolean mpd = fileName.endsWith(".mpd");
        boolean hlsM = fileNameLC.equals("manifest");
        boolean xml = fileNameLC.equals("crossdomain.xml");
        boolean playlist = false;
        if (m3u8) {
        	playlist = fileName.equalsIgnoreCase("playlist.m3u8");
        }
        
        // if it's a smooth stream request for a segment....
        if (absPath.contains("/qualitylevels(") && absPath.contains("/fragments(") && absPath.contains(".ism")) {
        	//drop the quality level and fragment folders from the path
	        absPath = f.getParentFile().getParentFile().getParentFile().getParent();
	        // Rebuilds the path of a Smooth fragment request. The three folders above the file are
	        // dropped, and the file name is joined to the fourth ancestor, so /a/b/c/d/name
	        // becomes /a/name. The rebuilt path keeps its original case.
	        absPath = absPath + "/" + fileName;		        
	        f = new File(absPath);
        }
        
        if (CommonUtil.Log.iLogLevel > 2) {
        	CommonUtil.Log.d(TAG, "requesting file "+f.getName());
        }
        
        // The cross-domain policy is answered before the media root check, so it is served for a
        // request in any folder.
        if (xml) {
        	response.setStatusCode(HttpStatus.SC_OK);   
            byte[] b = "<?xml version=\"1.0\" ?><cross-domain-policy><site-control permitted-cross-domain-policies=\"master-only\"/><allow-access-from domain=\"*\"/><allow-http-request-headers-from domain=\"*\" headers=\"*\"/></cross-domain-policy>".getBytes();
            InputStreamEntity body = new InputStreamEntity(new ByteArrayInputStream(b), b.length);
            body.setContentType("text/xml");
        	response.setEntity(body);
        } else if (!CommonUtil.Directory.isInMediaRoot(context, f)) {
        	//only files under the download folder are served
        	response.setStatusCode(HttpStatus.SC_NOT_FOUND);
        } else if (hlsM) {

        	// This branch handles a Smooth "manifest" request. It expects the layout
        	// .../<authority>/<id>.ism.../manifest. The parent folder name, cut at its last
        	// ".ism", gives the asset id, and the grandparent name gives the authority.
        	if (contentResolver == null) {
        		response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            	throw new HttpException("Internal Server error, ContentResolver has not been set");
        	}
        
        	File parent = f.getParentFile();
        	if (parent == null) {
        		response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            	if (CommonUtil.Log.iLogLevel > 0){
                	CommonUtil.Log.e(TAG, "Parent for File "+f.getPath()+" not found");
                }
        	} else {
        		
        		String uuid = parent.getName();
        		// A parent folder name without ".ism" makes the substring on the next statement
        		// throw.
        		String auth = parent.getParentFile().getName();
        		
        		//resolve the UUID from the path.
        		uuid = uuid.substring(0, uuid.lastIndexOf(".ism"));
        		
        		// Only a canPlay result of 1 lets the request continue. Any other value gets 403.
        		int perm = new PermissionManager().canPlay(context, auth, uuid);
        		if (perm == 1) {
        			
        			//check that it is a segmented asset
					Assets assets = new Assets(context, auth);
					ISegmentedAsset asset = null;
					IIdentifier iden = assets.get(uuid);
					
					// Only an identifier whose getType is 4 is cast to a segmented asset. A
					// missing asset or any other type gets 404 and the method returns.
					if ((iden != null) && (iden.getType() == 4)) {
						asset = (ISegmentedAsset) iden;
					} else {
						response.setStatusCode(HttpStatus.SC_NOT_FOUND);
		            	if (CommonUtil.Log.iLogLevel > 0){
		                	CommonUtil.Log.e(TAG, "Parent HLS for File "+f.getPath()+" not found");
		                }
		            	return;
					}
					
        			//video segment ids are stored in a list, segments are mapped by file name
	        		currentFile = (IEngVSegmentedFile) asset;
	        		// Replaces the shared segment state with this asset's segments. Keys here are
	        		// bare file names such as "seg1.ismv" and not full paths. The segment branch
	        		// looks these up by the last part of the request URI when the current file's
	        		// segmentedFileType is 7.
	        		segmentsByPath.clear();
	        		segmentIds.clear();
	        		List<ISegment> list = currentFile.getAllSegments(context);
	        		for (ISegment seg : list) {
	        			IEngVirtuosoFileSegment segment = (IEngVirtuosoFileSegment) seg;
	        			// generateFilePath is called before internalFilePath here and at every
	        			// other use in this class.
	        			segment.generateFilePath();
	        			String segmentPath = segment.internalFilePath();
	        			String name = segmentPath.substring(segmentPath.lastIndexOf("/")+1);
	        			segmentsByPath.put(name, segment);
	        			
	        			if (segment.getType() == 2) {
	        				segmentIds.add(seg.getId());
	        			}
	        		}

	        		// The stored playback manifest is sent as is with no content type set, and its
	        		// length is counted in default-charset bytes.
	        		String ismMan = currentFile.getPlaybackManifest();
	        		response.setStatusCode(HttpStatus.SC_OK);
                    byte[] ismBytes = ismMan.getBytes();
                	InputStreamEntity ismBody = new InputStreamEntity(new ByteArrayInputStream(ismBytes), ismBytes.length);
                	response.setEntity(ismBody);	        		
        		} else {
        			response.setStatusCode(HttpStatus.SC_FORBIDDEN);
        		}
        	}
        	
        } else if (!f.exists() && ((!mpd && !m3u8) || playlist)) {
        	// This branch runs when the file is missing and is either playlist.m3u8 or not a
        	// manifest at all. A missing variant .m3u8 or .mpd skips it and falls through to the
        	// generated-playlist branches further down.
        	if (playlist) {
        		//no cached root manifest, build one from the database
        		File parent = f.getParentFile();
        		// For playlist.m3u8 the layout is .../<asset id>/<authority>/playlist.m3u8. The
        		// parent name is used as the authority and the grandparent name as the asset id.
        		if (parent == null) {
        			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
        			if (CommonUtil.Log.iLogLevel > 0) {
        				CommonUtil.Log.e(TAG, "Parent auth for File "+f.getPath()+" not found");
        			}
        		} else {
        			String auth = parent.getName();
        			File assetFolder = parent.getParentFile();
        			if (assetFolder == null) {
        				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
        				if (CommonUtil.Log.iLogLevel > 0) {
        					CommonUtil.Log.e(TAG, "Parent for File auth "+f.getPath()+" not found");
        				}
        			} else {
        				String uuid = assetFolder.getName();
        				// Permission is checked with the authority first and the asset id second.
        				// Any result other than 1 gets 403 and no manifest is built.
        				if (new PermissionManager().canPlay(context, auth, uuid) != 1) {
        					response.setStatusCode(HttpStatus.SC_FORBIDDEN);
        				} else {
        					//bitrate and codecs of the asset for the single variant fallback
        					long bandwidth = Long.MAX_VALUE;
        					// bitrate and hlsCodecs are used only by the single-variant fallback
        					// below. Bandwidth stays at Long.MAX_VALUE when the row is missing or
        					// its bitrate is 0 or negative.
        					String codecs = null;
        					Assets assets = new Assets(context, auth);
        					Cursor cursor = null;
        					try {
        						cursor = assets.getCursor(new String[] {"bitrate", "hlsCodecs"}, "uuid=?", new String[] {uuid});
        						if (cursor != null) {
        							if (cursor.moveToFirst()) {
        								long bitrate = cursor.getLong(0);
        								if (bitrate > 0) {
        									bandwidth = bitrate;
        								}
        								codecs = cursor.getString(1);
        							}
        							cursor.close();
        						}
        					} catch (Exception e) {
        						if (CommonUtil.Log.iLogLevel > 0) {
        							CommonUtil.Log.e(TAG, "problem retrieving asset", e);
        						}
        					} finally {
        						if (cursor != null && !cursor.isClosed()) {
        							cursor.close();
        						}
        					}
        					
        					String folder = assetFolder.getPath();
        					if (!folder.startsWith("/")) {
        						hostname = hostname + "/";
        					}
        					if (!folder.endsWith("/")) {
        						folder = folder + "/";
        					}
        					
        					StringBuilder rootManifest = new StringBuilder();
        					Cursor rootCursor = null;
        					try {
        						// Reads the stored root manifest lines for this asset in
        						// descending type order. Each row holds one line plus its
        						// language, type and sub folder.
        						rootCursor = context.getContentResolver().query(RootManifest.RootManifestColumns.CONTENT_URI(auth),
        								new String[] {"line", "lang", "type", "sub_folder"}, "uuid=?", new String[] {uuid}, "type DESC");
        						if (rootCursor != null && rootCursor.getCount() > 0) {
        							rootManifest.append("#EXTM3U");
        							rootManifest.append("\r\n");
        							while (rootCursor.moveToNext()) {
        								String line = rootCursor.getString(0);
        								// In an EXT-X-MEDIA line, URI_TAG is replaced with a
        								// URL-encoded relative URI. For example, sub folder
        								// "audio", authority AU, type 3 and language "en" give the
        								// encoded form of audio/AU.m3u8?type=3&lang=en&sub=audio.
        								// The decode at the top of processRequest turns it back
        								// into a path and query.
        								if (line.startsWith("#EXT-X-MEDIA:")) {
        									//point the media uri at the proxy
        									String lang = rootCursor.getString(1);
        									if (lang == null) {
        										lang = "";
        									}
        									String subFolder = rootCursor.getString(3);
        									if (subFolder == null) {
        										subFolder = "";
        									}
        									line = line.replace("URI_TAG", URLEncoder.encode((!subFolder.endsWith("/") ? subFolder + "/" : subFolder)
        											+ auth + ".m3u8?type=" + rootCursor.getInt(2) + "&lang=" + lang + "&sub=" + subFolder));
        								}
        								rootManifest.append(line);
        								rootManifest.append("\r\n");
        								// Each EXT-X-STREAM-INF line is followed by the absolute
        								// URL of its variant playlist. The URL carries the row's
        								// type, which the variant branch reads back from the
        								// query.
        								if (line.startsWith("#EXT-X-STREAM-INF:")) {
        									rootManifest.append(hostname);
        									rootManifest.append(folder);
        									rootManifest.append(auth+".m3u8?type="+rootCursor.getInt(2));
        									rootManifest.append("\r\n");
        								}
        							}
        						}
        					} catch (Exception e) {
        						if (CommonUtil.Log.iLogLevel > 0) {
        							CommonUtil.Log.e(TAG, "problem retrieving root cursor", e);
        						}
        					} finally {
        						if (rootCursor != null && !rootCursor.isClosed()) {
        							rootCursor.close();
        						}
        					}
        					
        					// When there are no stored rows, or the query failed, a single variant
        					// is written. An example is
        					// #EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=1500000 followed by the URL
        					// of <authority>.m3u8 with no type parameter, so the variant branch
        					// uses its default type 2.
        					if (rootManifest.length() == 0) {
        						//no root manifest rows, point to a single variant playlist
        						rootManifest.append("#EXTM3U");
        						rootManifest.append("\r\n");
        						rootManifest.append("#EXT-X-STREAM-INF:");
        						rootManifest.append("PROGRAM-ID=1");
        						rootManifest.append(",");
        						rootManifest.append("BANDWIDTH=");
        						rootManifest.append(bandwidth);
        						if (!TextUtils.isEmpty(codecs)) {
        							rootManifest.append(",");
        							rootManifest.append("CODECS=");
        							rootManifest.append(codecs);
        						}
        						rootManifest.append("\r\n");
        						rootManifest.append(hostname);
        						rootManifest.append(folder);
        						rootManifest.append(auth+".m3u8");
        					}
        					// The closing CRLF is appended in both cases, after the last URL or
        					// the last stored line.
        					rootManifest.append("\r\n");
        					
        					response.setStatusCode(HttpStatus.SC_OK);
        					if (CommonUtil.Log.iLogLevel > 2) {
        						CommonUtil.Log.d(TAG, "HLS Root Manifest:\n "+rootManifest.toString());
        					}
        					byte[] bytes = rootManifest.toString().getBytes();
        					InputStreamEntity body = new InputStreamEntity(new ByteArrayInputStream(bytes), bytes.length);
        					body.setContentType("application/x-mpegURL");
        					response.setEntity(body);
        				}
        			}
        		}
        	} else if (!segmentsByPath.containsKey(path)) {
	            // A missing file that no playlist has registered under this exact request path
	            // gets 404. Only segments listed by an earlier playlist request can be downloaded
	            // on demand.
	            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
	            if (CommonUtil.Log.iLogLevel > 0){
	            	CommonUtil.Log.e(TAG, "File "+f.getPath()+" not found");
	            }
        	} else {
        		//the segment is not on disk yet, fetch it from the remote server, store it and serve it
        		FileOutputStream fileOut = null;
        		// The file is created first and locked through its channel while the remote data
        		// is written. Closing the stream also releases the lock, which is why lock is set
        		// to null after every close.
        		FileLock lock = null;
        		InputStream remoteIn = null;
        		BufferedInputStream bodyStream = null;
        		try {
        			fileOut = new FileOutputStream(f);
        			if (fileOut != null) {
        				lock = fileOut.getChannel().lock();
        			}
        			ISegment seg = segmentsByPath.get(path);
        			URLConnection connection = new URL(seg.getRemotePath()).openConnection();
        			if (CommonUtil.Log.iLogLevel > 2) {
        				CommonUtil.Log.d(TAG, "Returning remote data with length "+connection.getContentLength()+" from URL "+seg.getRemotePath()+".");
        			}
        			// A remote length of -1, meaning the server sent no Content-Length, is
        			// answered with 404. The empty file just created is deleted.
        			if (connection.getContentLength() == -1) {
        				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
        				if (CommonUtil.Log.iLogLevel > 0) {
        					CommonUtil.Log.e(TAG, "File "+f.getPath()+" not found");
        				}
        				f.delete();
        				return;
        			}
        			response.setStatusCode(HttpStatus.SC_OK);
        			remoteIn = connection.getInputStream();
        			int totalRead = 0;
        			int contentLength = connection.getContentLength();
        			boolean complete;
        			int bodyLength;
        			int expectedLength;
        			// A key file keeps only what the first read returns, at most 4096 bytes. Those
        			// clear bytes are encrypted for disk and also sent to the client.
        			if (fileName.endsWith(".key")) {
        				//keys are stored encrypted, the clear key is sent to the client
        				byte[] buffer = new byte[4096];
        				int read = remoteIn.read(buffer);
        				byte[] keyBytes = new byte[read];
        				System.arraycopy(buffer, 0, keyBytes, 0, read);
        				try {
        					// Encrypts with key material of the current file's client provider
        					// authority. When that fails, complete becomes false, and the
        					// HttpException thrown further down makes the outer catch delete the
        					// file and serve the key from the remote URL.
        					fileOut.write(KeyCrypto.encrypt(KeyCrypto.loadKeyMaterial(context, currentFile.clientProviderAuth()), keyBytes));
        					if (CommonUtil.Log.iLogLevel > 2) {
        						CommonUtil.Log.d(TAG, "Stored encrypted key to disk file: "+fileName);
        					}
        					fileOut.flush();
        					complete = true;
        				} catch (Exception e) {
        					if (CommonUtil.Log.iLogLevel > 0) {
        						CommonUtil.Log.e(TAG, "Error encrypting HLS encryption key in HTTP Server: "+e.toString(), e);
        					}
        					complete = false;
        				}
        				bodyStream = new BufferedInputStream(new ByteArrayInputStream(keyBytes));
        				bodyLength = expectedLength = keyBytes.length;
        			} else {
        				try {
        					// Copies the whole remote body to disk in chunks of up to 1 MiB,
        					// counting the bytes written. Any read or write failure only sets
        					// complete to false here.
        					byte[] buffer = new byte[1048576];
        					int read = remoteIn.read(buffer);
        					for (; read != -1; read = remoteIn.read(buffer)) {
        						totalRead += read;
        						fileOut.write(buffer, 0, read);
        					}
        					complete = true;
        				} catch (Exception e) {
        					complete = false;
        				} finally {
        					//close the file and the remote stream before the file is read back
        					if (fileOut != null) {
        						// The file and the remote stream are closed in this finally block
        						// before the file is reopened for reading. That way the response
        						// reads the fully flushed data and the lock is released.
        						fileOut.flush();
        						try {
        							fileOut.close();
        							lock = null;
        						} catch (Exception e) {
        							e.printStackTrace();
        							if (CommonUtil.Log.iLogLevel > 0) {
        								CommonUtil.Log.w(TAG, "problem closing fos");
        							}
        						}
        						fileOut = null;
        					}
        					if (lock != null) {
        						try {
        							lock.release();
        						} catch (Exception e) {
        							e.printStackTrace();
        							if (CommonUtil.Log.iLogLevel > 0) {
        								CommonUtil.Log.w(TAG, "problem releasing lock");
        							}
        						}
        						lock = null;
        					}
        					if (remoteIn != null) {
        						try {
        							remoteIn.close();
        						} catch (Exception e) {
        							e.printStackTrace();
        							if (CommonUtil.Log.iLogLevel > 0) {
        								CommonUtil.Log.w(TAG, "problem closing istream");
        							}
        						}
        					}
        				}
        				if (CommonUtil.Log.iLogLevel > 2) {
        					CommonUtil.Log.d(TAG, "Stored a total of "+Integer.toString(totalRead)+" bytes from HLS segment to disk.");
        				}
        				bodyStream = new BufferedInputStream(new FileInputStream(f));
        				// bodyLength is the byte count actually stored. expectedLength is the
        				// remote Content-Length, so the two differ when the copy stopped early.
        				bodyLength = totalRead;
        				expectedLength = contentLength;
        			}
        			
        			//record the download on the segment and tell the client about it
        			IEngVirtuosoFileSegment fileSegment = (IEngVirtuosoFileSegment) seg;
        			// An encryption segment is recorded only when it is complete, with its key
        			// byte count as both content length and current size. Any other segment always
        			// records its expected and received sizes, and it is marked complete only when
        			// the copy finished.
        			if (seg.isEncryptionSegment()) {
        				if (complete) {
        					fileSegment.setContentLength(expectedLength);
        					fileSegment.setCurrentSize(expectedLength);
        					fileSegment.markComplete();
        				}
        			} else {
        				fileSegment.setExpectedSize(expectedLength);
        				fileSegment.setContentLength(expectedLength);
        				fileSegment.setCurrentSize(bodyLength);
        				if (complete) {
        					fileSegment.markComplete();
        				}
        			}
        			// Persists the segment, then broadcasts an action prefixed with the current
        			// file's client provider authority. The broadcast carries the received byte
        			// count and the current file as extras.
        			fileSegment.update(CommonUtil.getApplicationContext(), false);
        			Intent intent = new Intent();
        			intent.setAction(currentFile.clientProviderAuth()+".INTENT_HTTP_SERVER_DOWNLOADED_FILE");
        			intent.putExtra("virtuoso_file_segment_size", bodyLength);
        			intent.putExtra("virtuoso_file_group", currentFile);
        			CommonUtil.getApplicationContext().sendBroadcast(intent);
        			
        			if (!complete) {
        				// This exception is caught by the catch below, like any other failure in
        				// this try. The partial file is deleted and the segment is served directly
        				// from its remote URL.
        				throw new HttpException("failed to retrieve file");
        			}
        			
        			InputStreamEntity body = new InputStreamEntity(bodyStream, bodyLength);
        			// The content type is taken from the remote response header first, then
        			// guessed from the remote path name, and otherwise set to
        			// application/octet-stream.
        			if (connection.getContentType() != null) {
        				body.setContentType(connection.getContentType());
        			} else if (URLConnection.guessContentTypeFromName(seg.getRemotePath()) != null) {
        				body.setContentType(URLConnection.guessContentTypeFromName(seg.getRemotePath()));
        			} else {
        				body.setContentType("application/octet-stream");
        			}
        			response.setEntity(body);
        		} catch (Exception e) {
        			//do not leave an incomplete file behind
        			f.delete();
        			// Any failure in the download path, including an incomplete copy, ends up
        			// here. The stored file is deleted and the remote URL is opened again.
        			if (bodyStream != null) {
        				try {
        					bodyStream.close();
        				} catch (Exception e2) {
        					e2.printStackTrace();
        					if (CommonUtil.Log.iLogLevel > 0) {
        						CommonUtil.Log.w(TAG, "problem closing bodyStream", e2);
        					}
        				}
        			}
        			if (CommonUtil.Log.iLogLevel > 0) {
        				CommonUtil.Log.e(TAG, "Error writing file segment to disk! - "+e.toString(), e);
        			}
        			
        			//serve the segment straight from the remote server
        			ISegment seg = segmentsByPath.get(path);
        			// The fallback streams the remote body straight to the client without storing
        			// it. A remote length of -1 again gets 404.
        			URLConnection connection = new URL(seg.getRemotePath()).openConnection();
        			if (connection.getContentLength() == -1) {
        				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
        				if (CommonUtil.Log.iLogLevel > 0) {
        					CommonUtil.Log.e(TAG, "File "+f.getPath()+" not found");
        				}
        			} else {
        				response.setStatusCode(HttpStatus.SC_OK);
        				int contentLength = connection.getContentLength();
        				InputStreamEntity body = new InputStreamEntity(new BufferedInputStream(connection.getInputStream()), contentLength);
        				if (connection.getContentType() != null) {
        					body.setContentType(connection.getContentType());
        				} else if (URLConnection.guessContentTypeFromName(seg.getRemotePath()) != null) {
        					body.setContentType(URLConnection.guessContentTypeFromName(seg.getRemotePath()));
        				} else {
        					body.setContentType("application/octet-stream");
        				}
        				response.setEntity(body);
        			}
        		} finally {
        			// fileOut is still open at this point only on the key path or after a failure
        			// before the inner finally. Closing it releases the lock as well.
        			if (fileOut != null) {
        				try {
        					fileOut.close();
        					lock = null;
        				} catch (Exception e) {
        					if (CommonUtil.Log.iLogLevel > 0) {
        						CommonUtil.Log.w(TAG, "problem closing fos", e);
        					}
        				}
        			}
        			if (lock != null) {
        				try {
        					lock.release();
        				} catch (Exception e) {
        					if (CommonUtil.Log.iLogLevel > 0) {
        						CommonUtil.Log.w(TAG, "problem releasing lock", e);
        					}
        				}
        			}
        			if (remoteIn != null) {
        				try {
        					remoteIn.close();
        				} catch (Exception e) {
        					if (CommonUtil.Log.iLogLevel > 0) {
        						CommonUtil.Log.w(TAG, "problem closing istream", e);
        					}
        				}
        			}
        		}
        	}
        } else if (((!mpd && !m3u8) && !f.canRead()) || f.isDirectory()) {
            // Unreadable files that are not manifests, and any directory, get 403. Missing .m3u8
            // and .mpd files skip the canRead test because their content is generated.
            response.setStatusCode(HttpStatus.SC_FORBIDDEN);
            if (CommonUtil.Log.iLogLevel > 0){
            	CommonUtil.Log.e(TAG, "Cannot read file "+f.getPath());
            }
        } else if (playlist) {
        	//this is loading the locally cached manifest from local storage
        	response.setStatusCode(HttpStatus.SC_OK);    
        	// An existing playlist.m3u8 on disk is streamed unchanged with the HLS content type.
        	InputStreamEntity body = new InputStreamEntity(new BufferedInputStream(new FileInputStream(f)), f.length());
        	body.setContentType("application/x-mpegURL");
        	response.setEntity(body);
        } else if (m3u8 || mpd) {
        
        	// An MPD request uses the layout .../<grandparent>/<parent>/file.mpd. Here uuid holds
        	// the parent folder name and auth the grandparent name. canPlay, Assets and get
        	// receive them in the same positions as the root-manifest branch passes its parent and
        	// grandparent names.
        	if (mpd) {
        		
                if (contentResolver == null) {
                	response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                	throw new HttpException("Internal Server error, ContentResolver has not been set");
                }
                
                File parent = f.getParentFile();
                String uuid = parent.getName();
                String auth = parent.getParentFile().getName();
                
                int perm = new PermissionManager().canPlay(context, uuid, auth);
                
                // Any canPlay result other than 1 gets 403 before any asset lookup.
                if (perm != 1) {
                	response.setStatusCode(HttpStatus.SC_FORBIDDEN);
                	return;
                }
                
                Assets assets = new Assets(context, uuid);
                ISegmentedAsset asset = null;
                IIdentifier iden = assets.get(auth);
                if ((iden != null) && (iden.getType() == 4)) {
					asset = (ISegmentedAsset) iden;
				} else {
					response.setStatusCode(HttpStatus.SC_NOT_FOUND);
	            	if (CommonUtil.Log.iLogLevel > 0){
	                	CommonUtil.Log.e(TAG, "Parent HLS for File "+f.getPath()+" not found");
	                }
	            	return;
				}
                                
        		currentFile = (IEngVSegmentedFile) asset;
        		// Clears the shared segment state. appendMpdXml then registers only the media
        		// children of SegmentBase elements. Segments under other elements are written as
        		// URLs but are not added to segmentsByPath.
        		segmentsByPath.clear();
        		segmentIds.clear();
        		List<ISegment> list = currentFile.getAllSegments(context);
        		
        		StringBuilder mpdPlayList = new StringBuilder().append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("\r\n");	
        		mpdPlayList = appendMpdXml(mpdPlayList, (IEngVSegmentedFile) iden, list, hostname);
                	
        		if (CommonUtil.Log.iLogLevel > 2) {
        			// At the most verbose log level the MPD is logged one line at a time.
        			// StringTokenizer drops empty lines.
        			StringTokenizer st = new StringTokenizer(mpdPlayList.toString(), "\r\n");
        			while (st.hasMoreTokens()) {
        				CommonUtil.Log.d("Proxy.mpd.content", st.nextToken());
        			}
        		}
        		
        		response.setStatusCode(HttpStatus.SC_OK);
                byte[] mpdBytes = mpdPlayList.toString().getBytes();
                InputStreamEntity mpdBody = new InputStreamEntity(new ByteArrayInputStream(mpdBytes), mpdBytes.length);
                mpdBody.setContentType("application/dash+xml");
                response.setEntity(mpdBody);
        		
        	} else {
        	
		        // A variant playlist request takes its rendition type from the type parameter,
		        // with 2 as the default. The sub parameter, the sub folder written by the root
		        // manifest, is passed to getSegmentsForTypes as the language filter.
		        String type = uri.getQueryParameter("type");
		        if (TextUtils.isEmpty(type)) {
		        	type = "2";
		        }
		        
		        String lang = uri.getQueryParameter("sub");     
		        
        		if (contentResolver == null) {
	        		response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
	            	throw new HttpException("Internal Server error, ContentResolver has not been set");
	        	}
	        
	        	File parent = f.getParentFile();
	        	// For types other than 2, the folder two levels above the parent is used in place
	        	// of the parent.
	        	if (!type.equals("2")) {
	        		parent = parent.getParentFile().getParentFile();
	        	}
	        	if (parent == null) {
	        		response.setStatusCode(HttpStatus.SC_NOT_FOUND);
	            	if (CommonUtil.Log.iLogLevel > 0){
	                	CommonUtil.Log.e(TAG, "Parent for File "+f.getPath()+" not found");
	                }
	        	} else {
	        		String auth = parent.getName();
	        		// For a variant URL such as /m/ID/AU.m3u8 written by the root manifest branch,
	        		// uuid becomes "AU" and auth becomes "ID". So canPlay(context, "AU", "ID")
	        		// gets the same arguments the root branch passed for /m/ID/AU/playlist.m3u8.
	        		String uuid = fileName.substring(0, fileName.lastIndexOf(".m3u8"));
	        		
	        		int perm = new PermissionManager().canPlay(context, uuid, auth);
	                if (perm != 1) {
	                	response.setStatusCode(HttpStatus.SC_FORBIDDEN);
	                	return;
	                }
	                
	        		Assets assets = new Assets(context, uuid);
	        		ISegmentedAsset asset = null;
					IIdentifier iden = assets.get(auth);
					
					if ((iden != null) && (iden.getType() == 4)) {
						asset = (ISegmentedAsset) iden;
					} else {
						response.setStatusCode(HttpStatus.SC_NOT_FOUND);
		            	if (CommonUtil.Log.iLogLevel > 0){
		                	CommonUtil.Log.e(TAG, "Parent HLS for File "+f.getPath()+" not found");
		                }
		            	return;
					}
					
	        		IEngVSegmentedFile temp = currentFile;
	        		currentFile = (IEngVSegmentedFile) asset;
	        		// The shared segment state is cleared only when the asset changes. Requests
	        		// for several renditions of the same asset therefore add their segments to one
	        		// map.
	        		if ((temp == null) || (!currentFile.getUuid().equals(temp.getUuid()))) {
        				segmentsByPath.clear();
		        		segmentIds.clear();
	        		}
	        		List<ISegment> list = currentFile.getSegmentsForTypes(context, type, lang);
	        		
	        		
	        		if (CommonUtil.Log.iLogLevel > 2) {
	        			CommonUtil.Log.d(TAG, "Getting segments for  "+type + " and " + lang + " retrieved " + Integer.toString(list.size()) + " records");
	        		}
	        		
	        		StringBuilder playList = new StringBuilder();
	        		
	        		StringBuilder streamInfo = null;
	        		StringBuilder key = null;
	        		// Walks the segments in list order and emits each media segment with its
	        		// pending tags. Raw tag lines wait in streamInfo, and the latest key line
	        		// waits in key. Both are written just before the next media segment's URL, so
	        		// each tag precedes the segment it belongs to.
	        		for (ISegment seg : list) {
	        			IEngVirtuosoFileSegment segment = (IEngVirtuosoFileSegment) seg; 
	        			
	        			//keep the raw data until the next media segment is written
	        			if (segment.isRawDataSegment()) {
	        				if (streamInfo == null) {
	        					streamInfo = new StringBuilder();
	        				}
	        				streamInfo.append(segment.getRawTag());
	        				// A raw tag gets ":" plus its data unless the data is empty or the
	        				// literal text "null". For example, tag #EXTINF with data "6.0,"
	        				// becomes #EXTINF:6.0,.
	        				if (!TextUtils.isEmpty(segment.getRawData()) && !"null".equalsIgnoreCase(segment.getRawData())) {
	        					streamInfo.append(":");
	        					streamInfo.append(segment.getRawData());
	        				}
	        				streamInfo.append("\r\n");
	        			} else {
	        				//add the encryption to the list
	        				if (seg.isEncryptionSegment()) {
	        					// A new encryption segment replaces any key line not yet written.
	        					// Only the last key before a media segment reaches the playlist.
	        					key = new StringBuilder();
	        					key.append("#EXT-X-KEY:METHOD=");
	        					key.append(segment.encryptMethod());
	        					key.append(",URI=");
	        					
	        					key.append("\"");
	        					// When keys are downloaded, the key URI points at this server and
	        					// the path is registered in segmentsByPath. The player's key
	        					// request then reaches either the download branch or the .key
	        					// branch. Otherwise the remote key URL is written unchanged.
	        					if (currentFile.downloadEncryptionKeys()) {
				        			//in this case the key is stored locally, all we need to do is rewrite the path
				        			segment.generateFilePath();
				        			String segmentPath = segment.internalFilePath();
				        			key.append(hostname+segmentPath);
				        			segmentsByPath.put(segmentPath, segment);
				        		} else {
        	        				key.append(segment.getRemotePath());
        	        			}
				        		key.append("\"");
	        	        		
	        					String data = segment.encryptData();
	        					if (data != null) {
	        						key.append(",");
	        						
	        	        			//pad the IV with zeros to 0X plus 32 hex digits
	        	        			int ivIndex = data.indexOf("IV=");
	        	        			// The IV value runs from after "IV=" to the next comma or the
	        	        			// end of the data. The check below counts its bytes in the
	        	        			// default charset.
	        	        			if ((ivIndex > -1) && (data.length() > (ivIndex+"IV=".length()))) {
	        	        				String iv = data.substring(ivIndex+"IV=".length());
	        	        				int commaIndex = iv.indexOf(",");
	        	        				if (commaIndex > -1) {
	        	        					iv = iv.substring(0,commaIndex); //parse out the IV string
	        	        				}	        	        				
	        	        				 //check we actually got the IV
	        	        				int size = iv.getBytes().length;
	        	        				if (34!=size) {
	        	        					if (CommonUtil.Log.iLogLevel > 0)  {
	        	        						CommonUtil.Log.w(TAG, "encryption IV size is incorrect: " + size);
	        	        				    }
	        	        				}
	        	        				
	        	        				// A short IV is padded with zeros inserted after "IV=0X"
	        	        				// to reach 34 characters, which is "0X" plus 32 hex
	        	        				// digits. For example, IV=0X1234 has size 6, diff 28, and
	        	        				// becomes IV=0X followed by 28 zeros and 1234. Longer IVs
	        	        				// are only logged.
	        	        				int diff = 34 - size; //"0X" followed by 32 hex digits
	        	        				if (diff > 0) { 
	        	        					//pad 0's into beginning of IV to get it to pass
	        	        					if (CommonUtil.Log.iLogLevel > 0)  {
	        	        						CommonUtil.Log.w(TAG, "encryption IV size = "+size+" less than 34 , diff = " + diff);
	        	        					}
	        	        					if (CommonUtil.Log.iLogLevel > 0)  {
	        	        						CommonUtil.Log.w(TAG, "original encryption data = " + data + " will padd.");
	        	        					}
	        	        					StringBuilder newenc = new StringBuilder();
	        	        					String subdata = data.substring(0, (ivIndex+"IV=0X".length()));
	        	        					newenc.append(subdata);
	        	        					for (int i=0;i<diff;i++) {
	        	        						newenc.append("0");
	        	        					}
	        	        					newenc.append(data.substring(ivIndex+"IV=0X".length()));	        	        						        	        						
	        	        					data = newenc.toString();
	        	        					if (CommonUtil.Log.iLogLevel > 0)  {
	        	        						CommonUtil.Log.w(TAG, "padded encryption data = " + data);
	        	        					}
	        	        				} 
	        	        			}
	        	        			
	        	        			key.append(data);	
	        					}
	        					key.append("\r\n");
	        				} else {
	        					//must be just a segment, write out the rawInfo and encryption before we add this.
	        					if (streamInfo != null) {
	        						playList.append(streamInfo);
	        						streamInfo = null;
	        					}
	        					
	        					if (key != null) {
	        						playList.append(key);
	        						key = null;
	        					}
	        					
	        					//now add a path to the segment
	        					segment.generateFilePath();
	        	        		String segmentPath = segment.internalFilePath();
	        				
			        			// The URL is hostname followed by the internal path, and the same
			        			// internal path is the map key. The player's later segment request
			        			// path therefore matches the key directly.
			        			playList.append(hostname+segmentPath);
			        			segmentsByPath.put(segmentPath, segment);
			        			if (segment.getType() == 2) {
			        				segmentIds.add(seg.getId());
			        			}
				        		playList.append("\r\n");
				        	}
	        			}
	        		}
	        		
	        		
	        		// EXT-X-ENDLIST is always appended, so the player treats the playlist as
	        		// complete and does not reload it.
	        		playList.append("#EXT-X-ENDLIST");
	                playList.append("\r\n");
	                
	                if (CommonUtil.Log.iLogLevel > 2) {
	                	CommonUtil.Log.d(TAG, "New Manifest For Playback: "+playList.toString());
	                }
	                
	                response.setStatusCode(HttpStatus.SC_OK);
	                byte[] bytes = playList.toString().getBytes();
	                InputStreamEntity body = new InputStreamEntity(new ByteArrayInputStream(bytes), bytes.length);
	                body.setContentType("application/x-mpegURL");
	            	response.setEntity(body);
	        	}
        	}
        } else if (fileName.endsWith(".key")) {
        	
        	//keys are stored encrypted on disk: read the file, decrypt it with the
        	//saved key material and send the decrypted bytes to the client
            
        	BufferedInputStream i = null;        	
        	// A .key file on disk holds ciphertext written by the download branch. Only the first
        	// read is used, at most 4096 bytes. The key material comes from currentFile, so a
        	// playlist request must have set it.
        	try {
        		byte[] b = new byte[4096];
        		int bytesRead = 0;
        	
        		//first - read the encrypted file into the buffer
        		i = new BufferedInputStream(new FileInputStream(f));        		
        		bytesRead = i.read(b);
        		i.close();
        		
        		byte[] fbuf = new byte[bytesRead];
        		System.arraycopy(b, 0, fbuf, 0, bytesRead);

        		//second - decrypt the buffer with the key material of the asset's authority
        		KeyCrypto.KeyMaterial keyMaterial = KeyCrypto.loadKeyMaterial(CommonUtil.getApplicationContext(), currentFile.clientProviderAuth());
        		byte[] dbuf = KeyCrypto.decrypt(keyMaterial, fbuf);
        		
        		//third - set output stream for client endpoint
        		if (dbuf == null || dbuf.length == 0) {
	        		response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
	            	// This exception is thrown inside the try, so the catch below logs it and
	            	// rethrows it wrapped in a new HttpException. The status stays 500.
	            	throw new HttpException("encryption key is empty after decryption");
	        	}
        		
        		InputStream inputStream = new ByteArrayInputStream(dbuf);        		
        		InputStreamEntity body = new InputStreamEntity(inputStream, dbuf.length);
        		body.setContentType("application/octet-stream");

        		response.setStatusCode(HttpStatus.SC_OK);
        		response.setEntity(body);
            } catch (Exception e) {
            	if (i != null) {
            		try {
            			i.close();
        			} catch (Exception e1) { /* Ignore */ }
            	}
            	
            	CommonUtil.Log.e(TAG, "Failed on decryption [" + e.getClass().getSimpleName() + "] " + e.getMessage());
            	
            	response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            	throw new HttpException("failed decrypting encrypted encryption key " + fileName, e);
            }            
        } else {
        	//retrieve the requested segment from the list
        	String searchKey = path;
    		// For a current file whose segmentedFileType is 7, the lookup key is the last part of
    		// the raw, undecoded request URI, which matches the bare file names stored by the
    		// Smooth manifest branch. Otherwise the decoded path is used.
    		if (currentFile != null && currentFile.segmentedFileType() == 7) {
    			searchKey = reqUri.substring(reqUri.lastIndexOf("/")+1);
    		}
        	ISegment seg = segmentsByPath.get(searchKey);
        	
        	BufferedInputStream instream = null;
            try {
            	
            	// A missing Range header is passed as an empty string. RangeHeader works out the
            	// range against the file length and sets the status and range headers, and a body
            	// is attached only when the range is satisfiable.
            	Header rangeHeader = req.getFirstHeader("Range");
				String field = "";
				if(rangeHeader != null) { field = rangeHeader.getValue(); }
				RangeHeader rh = new RangeHeader(field, f.length() );
				RangeHeader.Range range = rh.parse();
				InputStreamEntity body = null;
				if (rh.isSatisfiable()) {
					instream = new BufferedInputStream(new FileInputStream(f));
					// Skips to the start of the range and sends range.contentLength() bytes from
					// there.
					instream.skip(range.start);
					body = new InputStreamEntity(instream, range.contentLength());
				
					// A content type is set only when the current file's type is not 7. A segment
					// not found in the map, or one with an empty mime type, gets video/MP2T.
					if (currentFile == null || currentFile.segmentedFileType() != 7) {
						String mimeType = "video/MP2T";
						if (seg instanceof IEngVirtuosoFileSegment) {
							if (!TextUtils.isEmpty(((IEngVirtuosoFileSegment)seg).getMimeType())) {
								mimeType = ((IEngVirtuosoFileSegment)seg).getMimeType();
							}
						}						
						body.setContentType(mimeType);
					}
				}

				rh.setResponseStatus(response);
				rh.apply_range_related_headers(response);
				
				if (body != null) {
					response.setEntity(body);
				}
    		
            } catch (Exception e) {
            	if (instream != null) {
            		try {
						instream.close();
					} catch (Exception e1) {
						// ignore
					}
            	}
            	
            	// Any failure while opening or positioning the file closes the stream and answers
            	// 500 with an HttpException.
            	response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            	throw new HttpException("failed sending file " + fileName, e);
            }
        }
    }

	/**
	 * Writes one MPD element for a raw-data segment and recurses into its raw-data children.
	 * Children are the segments whose getRawParent equals this segment's getRawId. Non-raw
	 * children are the media segments that the BaseURL, sourceURL and media attributes point at.
	 */
	private StringBuilder appendSegmentXml(StringBuilder xml, IEngVSegmentedFile file, IEngVirtuosoFileSegment parent, IEngVirtuosoFileSegment raw, List<ISegment> list, String hostname) {
		String rawTag = raw.getRawTag();
		String localdir = file.getLocalBaseDir();
				
		boolean writeData = true;
		//try rewriting all of the base URL attributes for segment base here
		if ("SegmentBase".equals(rawTag) || "SegmentTemplate".equals(rawTag)) {
			// SegmentBase and SegmentTemplate elements gather their media children first. Their
			// BaseURL lines are written before the element's own opening tag.
			List<IEngVirtuosoFileSegment> children = new ArrayList<IEngVirtuosoFileSegment>();
			for (int i=0;i<list.size();i++) {
        		IEngVirtuosoFileSegment child = (IEngVirtuosoFileSegment)list.get(i);
        		if ((child.getRawParent() == raw.getRawId()) && (!child.isRawDataSegment()) ) {
        			children.add(child);
        		}
        	}
			
			if ("SegmentBase".equals(rawTag)) {
				// SegmentBase gets one BaseURL per media child, with the local base dir removed
				// from the internal path. Each child is also registered in segmentsByPath and
				// segmentIds.
				for (IEngVirtuosoFileSegment child: children) {
					xml.append("<BaseURL>");
	        		child.generateFilePath();
	        		String path = child.internalFilePath();
	    			xml.append(path.replace(localdir, ""));
	    			xml.append("</BaseURL>");
	            	xml.append("\r\n");
	    			segmentsByPath.put(path, child);
	    			segmentIds.add(child.getId());
				}			
			} else if ("SegmentTemplate".equals(rawTag)) {
				// SegmentTemplate takes its BaseURL from the subtype of the first media child plus
				// a trailing slash, so at least one media child must exist.
				String path = children.get(0).getSubtype(); //in this case the subtype contains the path to the local folder
				xml.append("<BaseURL>");
				xml.append(path);
				xml.append("/");
				xml.append("</BaseURL>");
            	xml.append("\r\n");				
			}
		}
		
		xml.append("<");
        xml.append(rawTag);
        
        // Raw attributes are appended directly after the tag name, so the stored text must begin
        // with its own leading space.
        String rawAttrib = raw.getRawAttribs();					
        if (!TextUtils.isEmpty(rawAttrib)) {
        	xml.append(rawAttrib);
        }

        //these go on the same line,but are separate items 
        if (rawTag.equals("Initialization")) {
        	// An Initialization element gets one sourceURL attribute for each media child, each an
        	// absolute URL on this server.
        	for (int i=0;i<list.size();i++) {
        		IEngVirtuosoFileSegment seg1 = (IEngVirtuosoFileSegment)list.get(i);
        		if ((seg1.getRawParent() == raw.getRawId()) && (!seg1.isRawDataSegment()) ) {
        			xml.append(" sourceURL=\"");
		        	seg1.generateFilePath();
	        		xml.append(hostname+seg1.internalFilePath());
	        		xml.append("\"");
        		} 
        	}           	
		} 
        
        String rawData = raw.getRawData();
        
        //if segment list, we need to pass in "media" attribute that references the object we want to request
        if ((parent != null) && ("SegmentList".equals(parent.getRawTag())) && ("SegmentURL".equals(rawTag))) {
        	// A SegmentURL inside a SegmentList looks for a media sibling whose remote path equals
        	// this element's raw data. The first match becomes the media attribute. The raw data
        	// is not written as text even when nothing matches.
        	for (int i=0;i<list.size();i++) {
        		IEngVirtuosoFileSegment seg1 = (IEngVirtuosoFileSegment)list.get(i);
        		if ((seg1.getRawParent() == parent.getRawId()) && (!seg1.isRawDataSegment()) ) {
        			if (rawData.equals(seg1.getRemotePath())) {
        				xml.append(" media=\"");
			        	seg1.generateFilePath();
		        		xml.append(hostname+seg1.internalFilePath());
		        		xml.append("\"");
		        		break;
        			}
        		}
        	}
        	writeData = false;
		}
        
        xml.append(">");
        xml.append("\r\n");	
        
        if (writeData) {
	        if (!TextUtils.isEmpty(rawData)) {
	        	// Element text is HTML-encoded before it is written, while encryptData on the
	        	// following lines is appended verbatim.
	        	xml.append(TextUtils.htmlEncode(rawData));
	        	xml.append("\r\n");
	        }
        }
        
        String enc = raw.encryptData();
        if (!TextUtils.isEmpty(enc)) {
        	xml.append(enc);
        	xml.append("\r\n");
        }
        
        // The root MPD element gets a BaseURL of hostname plus the local base dir right after its
        // opening tag.
        if (rawTag.equals("MPD")) {
        	xml.append("<BaseURL>");
        	xml.append(hostname+localdir);
			xml.append("</BaseURL>");
	    	xml.append("\r\n");
		}
        
        StringBuilder str = xml;
        for (int i=0;i<list.size();i++) {        		
    		IEngVirtuosoFileSegment seg = (IEngVirtuosoFileSegment)list.get(i);
    		// The element itself is skipped by id. Children are visited in list order, so the XML
    		// follows the order of the segment rows.
    		if ((seg.getId() != raw.getId()) && (seg.getRawParent() == raw.getRawId()) && (seg.isRawDataSegment())) {
    			//recursively append the sub elements
				str = appendSegmentXml(str,file,raw,seg,list,hostname);
    		}
    	}
        
        str.append("</").append(rawTag).append(">");
        str.append("\r\n");
		return str;
	}
	
    /**
     * The first segment with raw id 0 is taken as the MPD root. With no such segment, only the XML
     * header passed in is returned.
     */
    private StringBuilder appendMpdXml(StringBuilder play, IEngVSegmentedFile file, List<ISegment> list, String hostname) {
    	StringBuilder str = play;
    	if (str == null) {
    		str = new StringBuilder();
    	}
    	
    	for (int i=0;i<list.size();i++) {        		
			IEngVirtuosoFileSegment raw = (IEngVirtuosoFileSegment)list.get(i);
			if (raw.getRawId() == 0) {
				//we've found the root element, now we just want to recursively append the sub elements
				str = appendSegmentXml(str,file,null,raw,list,hostname);
				break;
			}
		}
    	
    	return str;
    }
    
	public void handle(final HttpRequest httpRequest,
            final HttpResponse httpResponse, final HttpContext httpContext) throws HttpException, IOException
            {
		// The server calls handle once per request, and handle passes straight to processRequest.
		// Exceptions from processRequest reach the caller unchanged.
		processRequest(httpRequest, httpResponse, httpContext);            
    }
	
	
	/*
	 * Utility methods for writing out db tables and cursors in th e ref app to help with debugging
	 */
	
	
	
	private StringBuilder appendDatabaseTable(StringBuilder play, Uri uri, Uri uri2) {
		
		// Renders rows of the given content URI as an HTML table. The request URI supplies
		// list_fields, fields and uuid.
		StringBuilder str = play;
        if (str == null) {
            str = new StringBuilder();
        }
        
        Cursor cursor = null;
       
        // The presence of list_fields alone, with any value, switches to header-only mode with
        // LIMIT 0, 1.
        boolean list = uri2.getQueryParameterNames().contains("list_fields");
        
        int limit = 0;
        int stop = 250;
        
        // Pages are fetched 250 rows at a time by appending LIMIT offset, count to the sort order.
        // Successive queries end in _id ASC LIMIT 0, 250, then 250, 250, then 500, 250.
        String returnLimit = ""+limit+", "+stop;
        
        
        String[] fields = null;
        String where = null;
        String[] args = null;
        
        if (list) {
        	returnLimit = "0, 1";
        } else {
        	//try and parse parms
        	String farg = uri2.getQueryParameter("fields");
        	String carg = uri2.getQueryParameter("uuid");
        	
        	if (!TextUtils.isEmpty(farg)) {
        		fields = farg.split(",");
        	}
        	
        	if (!TextUtils.isEmpty(carg)){
        		// The filter column is chosen by the last segment of the content URI: uuid for
        		// manifest and content, parentUuid for fragment. Any other segment leaves where
        		// null while args is still set.
        		if ("manifest".equals(uri.getLastPathSegment())) {
        			where = "uuid=?";
            	} else if ("content".equals(uri.getLastPathSegment())) {
            		where = "uuid=?";
            	} else if ("fragment".equals(uri.getLastPathSegment())) {
            		where = "parentUuid=?";
            	}
            	
            	args = new String[] {carg};
        	}
        }
        
        str.append("<table>");
        
        boolean first = true;

        try {
			cursor = contentResolver.query(uri, fields, where, args, 
					BaseColumns._ID + " ASC LIMIT "+returnLimit);
		
	        // Headers are written once from the first cursor. The loop ends when a page is empty
	        // or null, or immediately after the headers in list mode.
	        while (cursor != null) {  
	            
	        	//if it's our first time appending the results, we need to also append table headers
	            if (first) {
	                str = appendColumnHeaders(str, cursor, list);
	                first = false;
	            }
	            
	            //stop when there are no more results or only the column names were requested
	            if ((cursor.getCount() <= 0) || list) {
	                break;
	            }
	            
	            //append the rows of this page
	            boolean more = false;
	            if (cursor.moveToFirst()) {
	                do {
	                    str = appendCursorRow(str, cursor);
	                    more = cursor.moveToNext();
	                } while (more);
	            }
	            
	            //update our limit
	            limit = limit+stop;
	            returnLimit = ""+limit+", "+stop;
	            
	            cursor.close();
	            
	            //load the next page of results
	            cursor = null;
	            // Each new page is a fresh query. A failure is swallowed, and the table is closed
	            // with the rows already appended.
	            cursor = contentResolver.query(uri, fields, where, args, 
	    					BaseColumns._ID + " ASC LIMIT "+returnLimit);
	        }
        } catch ( Exception e) {
            
        } finally {
            //clean up, release the cursor
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
        
        //complete our HTML formatted result w/ a footer
        str.append("</table>");
        return str;
    }
    
    /**
     * Appends a single row of formatted content from the provided cursor to the output
     * stream
     * @param str the output stream to append the line to or
     *            null if this cursor contains the first line to
     *            go in the stream
     * @param cursor the cursor containing data to write to the stream
     * @return the stream that the content was appended to
     */
    private StringBuilder appendCursorRow(StringBuilder str, Cursor cursor) {
        
        if (str == null) {
            str = new StringBuilder();
        }
        
        str.append("<tr>");

        for (int i = 0; i < cursor.getColumnCount(); ++i) {
            str.append("<td>");
            // A column whose getString throws shows NSV, and a SQL null shows the text null.
            String value = "NSV"; //NSV == not set value
            try {
            	value = cursor.getString(i);
            	if (value == null) {
            		value = "null";
            	}
            } catch (Exception e) {
                // use the default previously supplied
            }
            str.append(value);
            str.append("</td>");
        }

        str.append("</tr>");
        
        return str;
    }
    
    /**
     * Appends a single header line from the provided cursor to the provided StringBuilder.
     * @param str the writer to write to or if null a new writer will be created
     * @param cursor the cursor to obtain the header data from
     * @return the stream that the HTML was appended to
     */
    private StringBuilder appendColumnHeaders(StringBuilder str, Cursor cursor, boolean list){
        
        if (str == null) {
            str = new StringBuilder();
        }
        
        str.append("<tr>");
        
        String[] names = cursor.getColumnNames();
        // Header cells use td and switch to th only in list mode.
        String type = "td";
        
        if (list) {
        	type = "th";
        }
        
        for (int i = 0; i < names.length; ++i) {
        	str.append("<").append(type).append(">");
        	str.append(names[i]);
        	str.append("</").append(type).append(">");
        }
        str.append("</tr>");
        
        return str;
    }
    
    /**
     * Protects downloaded HLS keys at rest. A key is derived with PBKDF2 from a seed and salt
     * stored in the authority's registry, then used for AES on the key bytes. Encrypt and decrypt
     * derive the key again on every call, so decryption works only while the registry still holds
     * the same seed and salt.
     */
    private static class KeyCrypto {
		
		static byte[] encrypt(KeyMaterial keymat, byte[] octets) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
			
		    return aesEncrypt(
		            deriveKey(keymat.seed.toCharArray(), keymat.salt),
		            octets
		            );
		}

		static byte[] decrypt(KeyMaterial keymat, byte[] octets) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
			
			return aesDecrypt(
		            deriveKey(keymat.seed.toCharArray(), keymat.salt),
		            octets
		            );
			
		}
		
		private static class KeyMaterial {
			byte[] salt;
			String seed;
		}
		
		/**
		 * Reads the seed first and then the salt from the registry of the given authority. An
		 * empty or missing value throws a RuntimeException, which the key branches catch as a
		 * failure.
		 */
		static KeyMaterial loadKeyMaterial(Context context, String assetAuthority) {
																			    
		    KeyMaterial keymat = new KeyMaterial();
		    
		    RegistryInstance ri = new RegistryInstance(context.getContentResolver(),assetAuthority);
		    keymat.seed = readSeed(ri);
		    keymat.salt = readSalt(ri);		    
		    return keymat;
		}
		
		private static byte[] readSalt(RegistryInstance ri){
			// The registry value under simpleWidgetTextLength is used as the salt. It is decoded
			// as Base64 with Base64.NO_PADDING.
			String salt = ri.get("simpleWidgetTextLength");
			if (TextUtils.isEmpty(salt))
				throw new RuntimeException("Invalid Salt");
			else
				return Base64.decode(salt, Base64.NO_PADDING);
		}
		
		private static String readSeed(RegistryInstance ri){
			// The registry value under simpleWidgetLineLength is used as the PBKDF2 password text.
			String seed = ri.get("simpleWidgetLineLength");
			if (TextUtils.isEmpty(seed))
				throw new RuntimeException("Invalid Seed");
			else
				return seed;
		}

		static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
		
		/**
		 * Derive the key from the given seed and salt
		 * @param seed - no obfuscating happening here, this is clear text
		 * @param salt - PBKDF2 salt
		 * @return the derived key bytes
		 * @throws NoSuchAlgorithmException
		 * @throws InvalidKeySpecException
		 */
		private static byte[] deriveKey(char[] seed, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
			// Uses 1000 iterations and a key length of salt.length * 8 bits, so the derived key
			// has as many bytes as the salt. A 16-byte salt gives a 128-bit AES key. A salt length
			// that is not a valid AES key size makes cipher init throw InvalidKeyException.
			KeySpec keySpec = new PBEKeySpec(seed, salt, 1000, salt.length * 8);
			
			SecretKeyFactory secFactory = getSecretKeyFactory();
			try {
				return secFactory.generateSecret(keySpec).getEncoded();
			} catch (InvalidKeySpecException e) {
				CommonUtil.Log.e(TAG, "InvalidKeySpecException: "+e.getMessage());
				throw e;
			}
		}
		
		/**
		 * Tries a chain of algorithm names to obtain a SecretKeyFactory.
		 * @return the first factory that is available
		 * @throws NoSuchAlgorithmException
		 */
		private static SecretKeyFactory getSecretKeyFactory() throws NoSuchAlgorithmException {
			// Tries the three algorithm names in order and returns the first factory the platform
			// provides. The NoSuchAlgorithmException from the last attempt is rethrown.
			try {
				SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
				CommonUtil.Log.d(TAG, "PBKDF2WithHmacSHA1");
				return skf;
			} catch (NoSuchAlgorithmException pbkdf2w) {
				try {
					SecretKeyFactory skf = SecretKeyFactory.getInstance("PBEWITHHMACSHA1");
					CommonUtil.Log.d(TAG, "PBEWITHHMACSHA1");
					return skf;
				} catch (NoSuchAlgorithmException pbe1) {
					try {
						SecretKeyFactory skf = SecretKeyFactory.getInstance("PBEWITHHMACSHA");
						CommonUtil.Log.d(TAG, "PBEWITHHMACSHA");
						return skf;
					} catch (NoSuchAlgorithmException pbe) {
						CommonUtil.Log.e(TAG, "Exhausted algorithm attempts");
						throw pbe;
					}
				}
			}
		}
		
		private static byte[] aesEncrypt(byte[] key, byte[] octets) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		    SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		    
		    // Instantiate the cipher
		    Cipher cipher = Cipher.getInstance("AES");
		    // The bare "AES" transformation uses the provider's default mode and padding and is
		    // given no IV. aesDecrypt uses the same transformation, so the two must stay in step.
		    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		    return cipher.doFinal(octets);
		}

		private static byte[] aesDecrypt(byte[] key, byte[] octets) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		
		    SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		    Cipher cipher = Cipher.getInstance("AES");
		    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		    return cipher.doFinal(octets);
		}
	}
}
