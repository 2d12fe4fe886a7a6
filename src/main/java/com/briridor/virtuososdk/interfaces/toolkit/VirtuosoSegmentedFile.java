/*
 * Keeps a segmented download (an HLS playlist, a Smooth Streaming manifest or a DASH manifest) as
 * one asset row plus many fragment rows in the SDK's content provider. The populate methods walk a
 * parsed manifest and insert media, key, initialization and raw manifest rows, counting totals as
 * they go, then save writes the asset row. The downloader takes pending rows in _id order through
 * getNextDownloadSegment or pendingFragments, and downloaderUpdateSegment recounts finished rows
 * and stores the counts. Nothing reaches the asset row until it has a row id above 0. Parcel,
 * cursor and ContentValues carry the same fields under matching column names.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.text.TextUtils;

import com.briridor.dash.mpd.AdaptationSet;
import com.briridor.dash.mpd.Initialization;
import com.briridor.dash.mpd.Mpd;
import com.briridor.dash.mpd.MpdNode;
import com.briridor.dash.mpd.Period;
import com.briridor.dash.mpd.Representation;
import com.briridor.dash.mpd.SegmentBase;
import com.briridor.dash.mpd.SegmentUrl;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.hlsm3u8.impl.Element;
import com.briridor.virtuososdk.hlsm3u8.impl.EncryptionInfo;
import com.briridor.virtuososdk.hssmanifest.impl.Chunk;
import com.briridor.virtuososdk.hssmanifest.impl.Manifest;
import com.briridor.virtuososdk.hssmanifest.impl.Protection;
import com.briridor.virtuososdk.hssmanifest.impl.QualityLevel;
import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.hss.IHssManifest;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsMediaInfo;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A segmented asset (type 4): an HLS playlist, a Smooth Streaming or a DASH manifest whose
 * segments are kept in the fragment table. The manifest elements needed to serve the asset again
 * through the proxy are kept as raw fragment rows (and, for HLS, the master playlist lines in the
 * root manifest table).
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {
	/**
	 * Log tag used by updateRow when the provider update throws.
	 */
	private static final String TAG = VirtuosoSegmentedFile.class.getName();

	// The local folder of the segments, ending with '/'
	String localBaseDir;
	/**
	 * Set differently per format: HLS takes the playlist target duration, Smooth the manifest
	 * duration divided by its timescale, DASH the presentation duration divided by 1000.
	 */
	long targetDuration = 0;
	/**
	 * HLS stores the variant bandwidth, Smooth the chosen video level's bitrate, DASH the last
	 * video representation's bandwidth; audioBitRate is filled the same way from audio streams.
	 */
	long bitRate = 0;
	long audioBitRate = 0;
	/**
	 * totalSegments counts each non-raw row inserted, HLS key rows included; videoSegments counts
	 * only rows of the video file type.
	 */
	int totalSegments = 0;
	int videoSegments = 0;
	/**
	 * Recomputed from the provider in downloaderUpdateSegment rather than incremented, so they
	 * always match the stored rows.
	 */
	int completedCount = 0;
	int videoCompletedCount = 0;
	/**
	 * When false, pending() adds enc_fragment=0, so key rows are never handed to the downloader.
	 */
	boolean downloadEncryptionKeys = true;
	String version;
	String playlistType;
	String codecs;
	/**
	 * Stay -1 unless a Smooth populate reads them from the chosen video level.
	 */
	int width = -1;
	int height = -1;
	// The Smooth Streaming manifest served for playback
	String playbackManifest;
	// Whether the HLS playlist tags are kept as raw rows
	boolean rawData = true;
	// The next raw id of a DASH manifest element
	private int nextRawId = 0;

	/**
	 * A new segmented asset. Callers name it in two ways: (manifest URL, asset id), or, when the
	 * manifest is parsed first, (asset id, metadata); the URL is then taken from the manifest
	 * when the segments are added.
	 */
	VirtuosoSegmentedFile(String name, String id, int segmentedFileType) {
		// Type 4 is the segmented asset; the base constructor also gives the asset a fresh uuid.
		super(4, segmentedFileType);
		if (isUrl(name)) {
			setAssetUrl(name);
			setAssetId(id);
		} else {
			setAssetId(name);
			metadata = id;
		}
	}

	/**
	 * True only for a string java.net.URL accepts, which needs a known protocol; a bare id such as
	 * "asset1" gives false.
	 */
	private static boolean isUrl(String s) {
		try {
			new URL(s);
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Only fills an empty assetUrl, so a URL given to the constructor or taken by an earlier
	 * populate call is kept; each populate calls this so the id-first constructor form still gets
	 * a URL.
	 */
	private void takeUrl(String url) {
		if (TextUtils.isEmpty(assetUrl) && isUrl(url)) {
			assetUrl = url;
		}
	}

	/**
	 * The type is set to the segmented asset type before the row is read.
	 */
	VirtuosoSegmentedFile(Cursor cursor) {
		super();
		type = 4;
		loadFromCursor(cursor);
	}

	/**
	 * readFromParcel reads fields in exactly the order writeToParcel writes them; both chains must
	 * change together.
	 */
	public VirtuosoSegmentedFile(Parcel in) {
		super();
		readFromParcel(in);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		// The base fields come first because the base writeToParcel wrote them first.
		super.readFromParcel(in);
		localBaseDir = readStringProperty(in);
		targetDuration = in.readLong();
		bitRate = in.readLong();
		audioBitRate = in.readLong();
		totalSegments = in.readInt();
		videoSegments = in.readInt();
		completedCount = in.readInt();
		videoCompletedCount = in.readInt();
		downloadEncryptionKeys = in.readInt() == 1;
		version = readStringProperty(in);
		playlistType = readStringProperty(in);
		codecs = readStringProperty(in);
		width = in.readInt();
		height = in.readInt();
	}

	/**
	 * playbackManifest and rawData are not written, so an object built from a parcel has them at
	 * their defaults.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		writeStringProperty(dest, localBaseDir);
		dest.writeLong(targetDuration);
		dest.writeLong(bitRate);
		dest.writeLong(audioBitRate);
		dest.writeInt(totalSegments);
		dest.writeInt(videoSegments);
		dest.writeInt(completedCount);
		dest.writeInt(videoCompletedCount);
		dest.writeInt(downloadEncryptionKeys ? 1 : 0);
		writeStringProperty(dest, version);
		writeStringProperty(dest, playlistType);
		writeStringProperty(dest, codecs);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	@Override
	void loadFromCursor(Cursor c) {
		// Each getter keeps the current value when the column is missing from the projection or
		// null, so a partial cursor leaves the other fields as they were.
		super.loadFromCursor(c);
		localBaseDir = getString(c, "filePath", localBaseDir);
		targetDuration = getLong(c, "targetDuration", targetDuration);
		bitRate = getLong(c, "bitrate", bitRate);
		audioBitRate = getLong(c, "audio_bitrate", audioBitRate);
		totalSegments = getInt(c, "hlsFragmentCount", totalSegments);
		videoSegments = getInt(c, "hlsVideoFragmentCount", videoSegments);
		completedCount = getInt(c, "hlsFragmentCompletedCount", completedCount);
		videoCompletedCount = getInt(c, "hlsVideoFragmentCompletedCount", videoCompletedCount);
		// The flag is stored as 1 or 0; its current value, turned into 1 or 0, is the default.
		downloadEncryptionKeys = getInt(c, "hlsdownloadEncryptionKeys", downloadEncryptionKeys ? 1 : 0) == 1;
		version = getString(c, "hlsVersion", version);
		playlistType = getString(c, "playlistType", playlistType);
		codecs = getString(c, "hlsCodecs", codecs);
		width = getInt(c, "width", width);
		height = getInt(c, "height", height);
		playbackManifest = getString(c, "manifest_string", playbackManifest);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("filePath", localBaseDir);
		values.put("targetDuration", targetDuration);
		values.put("bitrate", bitRate);
		values.put("audio_bitrate", audioBitRate);
		values.put("hlsFragmentCount", totalSegments);
		values.put("hlsVideoFragmentCount", videoSegments);
		values.put("hlsFragmentCompletedCount", completedCount);
		values.put("hlsVideoFragmentCompletedCount", videoCompletedCount);
		values.put("hlsdownloadEncryptionKeys", downloadEncryptionKeys ? 1 : 0);
		values.put("hlsVersion", version);
		values.put("playlistType", playlistType);
		values.put("hlsCodecs", codecs);
		values.put("width", width);
		values.put("height", height);
		// Left out when null so that updating the row from an object that never loaded the
		// manifest does not clear the stored one.
		if (playbackManifest != null) {
			values.put("manifest_string", playbackManifest);
		}
		return values;
	}

	// ===== ISegmentedAsset

	@Override
	public long getTargetDuration() {
		return targetDuration;
	}

	@Override
	public long getBitRate() {
		return bitRate;
	}

	@Override
	public long getAudioBitRate() {
		return audioBitRate;
	}

	@Override
	public URL getPlaylist() throws MalformedURLException {
		// Builds the local proxy URL from the proxy, the folder, the provider authority, the uuid
		// and the segmented file type; throws when the built string is not a valid URL.
		return new URL(CommonUtil.createPlaylistFile(CommonUtil.getProxy(), localBaseDir, clientProviderAuth, uuid, subType));
	}

	@Override
	public List<ISegment> getSegments() {
		return getSegments(CommonUtil.getApplicationContext());
	}

	@Override
	public int getTotalSegments() {
		return totalSegments;
	}

	@Override
	public int getTotalSegmentsComplete() {
		return completedCount;
	}

	@Override
	public String getLocalBaseDir() {
		return localBaseDir;
	}

	@Override
	public int segmentedFileType() {
		return subType;
	}

	@Override
	public int addSegments(List<String> segmentPlaylistUrls) {
		return addSegments(CommonUtil.getApplicationContext(), segmentPlaylistUrls);
	}

	@Override
	public int addSegments(Context context, List<String> segmentPlaylistUrls) {
		// Each URL becomes a video segment row; only rows that got an id count, and the asset row
		// is saved only when at least one was added. A null list returns 0.
		int added = 0;
		if (segmentPlaylistUrls != null) {
			for (String url : segmentPlaylistUrls) {
				if (newMediaSegment(context, url, FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_VIDEO, null, 0, 0) != null) {
					added++;
				}
			}
			if (added > 0) {
				save(context);
			}
		}
		return added;
	}

	/**
	 * @return the segments that are downloaded (media and keys), in manifest order
	 */
	@Override
	public List<ISegment> getSegments(Context context) {
		// isRaw=0 leaves out the stored manifest elements; sorting by _id gives insertion order,
		// which the populate methods keep equal to manifest order.
		return query(context, "parentUuid=? AND isRaw=0", new String[] { uuid });
	}

	@Override
	public void updateSegment(Context context, ISegment segment) {
		// Segments of any other ISegment type are ignored.
		if (segment instanceof IEngVirtuosoFileSegment) {
			IEngVirtuosoFileSegment s = (IEngVirtuosoFileSegment) segment;
			// Marked complete before storing so downloaderUpdateSegment recounts the completed
			// rows.
			s.markComplete();
			downloaderUpdateSegment(context, s);
		}
	}

	@Override
	public double getExpectedSize() {
		// A known final size wins; otherwise it scales the average size of the finished segments,
		// e.g. 5,000,000 bytes over 10 of 40 segments gives 5,000,000 / 10 * 40 = 20,000,000. With
		// no data it returns the stored value, 0 or less.
		if (expectedSize > 0) {
			return expectedSize;
		}
		if (completedCount > 0 && totalSegments > 0 && currentSize > 0) {
			return currentSize / completedCount * totalSegments;
		}
		return expectedSize;
	}

	// ===== IEngVSegmentedFile

	/**
	 * @return every fragment row of the asset, raw rows included, in manifest order
	 */
	@Override
	public List<ISegment> getAllSegments(Context context) {
		// Unlike getSegments, includes raw manifest rows, so callers can rebuild the manifest.
		return query(context, "parentUuid=?", new String[] { uuid });
	}

	@Override
	public void setValidatedFinalSize(double validatedFinalSize) {
		// Stored as expectedSize, which then overrides the estimate in getExpectedSize when above
		// 0.
		expectedSize = validatedFinalSize;
	}

	@Override
	public void setCompletedCount(int completedCount) {
		this.completedCount = completedCount;
	}

	@Override
	public void setVideoCompletedCount(int videoCompletedCount) {
		this.videoCompletedCount = videoCompletedCount;
	}

	@Override
	public String playlistType() {
		return playlistType;
	}

	@Override
	public String version() {
		return version;
	}

	@Override
	public String codecs() {
		return codecs;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public String getPlaybackManifest() {
		return playbackManifest;
	}

	@Override
	public int getCompletedCount(Context context) {
		// Counts rows that are neither raw nor pending, taking the cursor's row count.
		return count(context, "parentUuid=? AND isRaw=0 AND pending=0", new String[] { uuid });
	}

	@Override
	public int getVideoCompletedCount() {
		return videoCompletedCount;
	}

	@Override
	public void initDownloadSegmentProvider() {
		// segments are read from the provider one at a time: nothing to prepare
	}

	@Override
	public void finalizeDownloadSegmentProvider() {
		// nothing held between segments
	}

	/**
	 * Stores the progress of a segment; a completed one also updates the completed counts.
	 */
	@Override
	public boolean downloaderUpdateSegment(Context context, IEngVirtuosoFileSegment s) {
		// The false argument updates the existing row; insertNamed passes true to insert.
		boolean ok = s.update(context, false);
		// Only a completed segment triggers a recount; both counts come from queries, so storing
		// the same segment twice does not count it twice.
		if (ok && s.isMarkedComplete()) {
			completedCount = getCompletedCount(context);
			videoCompletedCount = count(context, "parentUuid=? AND isRaw=0 AND pending=0 AND fileType=?",
					new String[] { uuid, String.valueOf(FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_VIDEO) });
			ContentValues values = new ContentValues();
			values.put("hlsFragmentCompletedCount", completedCount);
			values.put("hlsVideoFragmentCompletedCount", videoCompletedCount);
			// Only the two count columns are written, so other asset columns keep their stored
			// values.
			updateRow(context, values);
		}
		return ok;
	}

	/**
	 * Works out the folder again from the current root and destination settings; segments
	 * already named move with it. An asset with downloaded data keeps its folder.
	 */
	@Override
	public void regenerateFilePath(ContentResolver cr, String authority, Context context) {
		// An asset that has a folder and already holds data keeps its folder.
		if (!TextUtils.isEmpty(localBaseDir) && getCurrentSize() > 0) {
			return;
		}
		String old = localBaseDir;
		localBaseDir = VirtuosoContentBox.resolveFilePath(this, cr, authority, context);
		// Segment rows are touched only when there was an old folder and the new one differs.
		if (!TextUtils.isEmpty(old) && !old.equals(localBaseDir)) {
			// Only the stored paths change here; no file is moved. Raw rows are not visited
			// because getSegments leaves them out.
			for (ISegment s : getSegments(context)) {
				VirtuosoFileSegment seg = (VirtuosoFileSegment) s;
				seg.localBaseDir = localBaseDir;
				// The old prefix is swapped for the new one, e.g. "/a/x/12.ts" with old "/a/x/"
				// and new "/b/y/" becomes "/b/y/12.ts"; paths outside the old folder keep their
				// row unchanged.
				if (seg.filePath != null && seg.filePath.startsWith(old)) {
					seg.filePath = localBaseDir + seg.filePath.substring(old.length());
					seg.update(context, false);
				}
			}
		}
	}

	@Override
	public List<ISegment> getSegmentsForTypes(Context context, String type, String subtype) {
		int t;
		// A type that is not a number, or null, falls back to the video type, e.g. "audio" selects
		// video rows.
		try {
			t = Integer.parseInt(type);
		} catch (NumberFormatException e) {
			t = FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_VIDEO;
		}
		return getSegmentsForTypes(context, t, subtype);
	}

	@Override
	public List<ISegment> getSegmentsForTypes(Context context, int type, String subtype) {
		// With no subtype every subtype of the type matches; raw rows of that type are included
		// since isRaw is not filtered.
		if (TextUtils.isEmpty(subtype)) {
			return query(context, "parentUuid=? AND fileType=?", new String[] { uuid, String.valueOf(type) });
		}
		return query(context, "parentUuid=? AND fileType=? AND fileSubtype=?", new String[] { uuid, String.valueOf(type), subtype });
	}

	/**
	 * Adds the segments of an HLS media playlist.
	 * @param manifest the parsed playlist ({@link HlsManifestAdapter}); its sequence is the
	 *     fragment type, its label the rendition folder, its context the variant or rendition
	 * @param bandwidth the bandwidth of the variant
	 * @param codecs the codecs of the variant
	 */
	@Override
	public void populate(IHlsManifest manifest, int bandwidth, String codecs) {
		Context context = CommonUtil.getApplicationContext();
		// Only HlsManifestAdapter is handled; any other IHlsManifest fails with
		// ClassCastException.
		HlsManifestAdapter m = (HlsManifestAdapter) manifest;
		if (m.getUrl() != null) {
			takeUrl(m.getUrl().toString());
		}
		// A sequence above 0 is taken as the fragment type, else video; video rows use no subtype
		// folder, other types the playlist's label.
		int fileType = m.getSequence() > 0 ? m.getSequence() : FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_VIDEO;
		String folder = fileType == FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_VIDEO ? null : m.getLabel();
		Object info = m.getContext();
		// A rendition stores its master playlist line with language, type and subfolder, and
		// leaves bitrate, codecs and durations of the asset untouched.
		if (info instanceof IHlsMediaInfo) {
			IHlsMediaInfo media = (IHlsMediaInfo) info;
			insertRootLine(context, media.getLineWithUriTag(), media.getLanguage(), media.getManifestType(), media.getSubFolder());
		} else {
			// A variant stores its line under the fragment type and sets the asset's bitrate,
			// codecs and target duration.
			if (info instanceof HlsPlaylistInfo) {
				insertRootLine(context, ((HlsPlaylistInfo) info).getLine(), null, fileType, null);
			}
			this.bitRate = bandwidth;
			this.codecs = codecs;
			this.targetDuration = m.getTargetDuration();
			// Version and playlist type change only when a playlist is present and the new value
			// is not null.
			if (m.playlist != null) {
				this.version = m.getVersion() != null ? m.getVersion() : version;
				this.playlistType = m.getType() != null ? m.getType() : playlistType;
			}
		}
		// Holds the key in force so a key row is inserted only when the key changes: three
		// segments under key A then two under B give rows A, s1, s2, s3, B, s4, s5. An unencrypted
		// segment clears it, so a key reused after it gets a new row.
		EncryptionInfo lastKey = null;
		for (Element e : m.getElements()) {
			// Only segment elements produce rows here.
			if (e.isPlayList() || e.isMedia()) {
				continue;
			}
			// The raw tags attached to an element are inserted before its key and media rows,
			// keeping them in front in _id order; they are not counted or named.
			if (e.hasRawElements()) {
				for (Element r : e.rawElements()) {
					VirtuosoFileSegment raw = newSegment(fileType, folder);
					raw.raw = true;
					raw.rawTag = r.getTag();
					raw.rawData = r.getData();
					raw.update(context, true);
				}
			}
			if (e.isEncrypted() && (lastKey == null || !lastKey.isEqual(e.getEncryptionInfo()))) {
				lastKey = e.getEncryptionInfo();
				VirtuosoFileSegment key = newSegment(fileType, folder);
				key.encrypted = true;
				key.encMethod = lastKey.getMethod();
				key.encData = lastKey.getExtra();
				// Key URIs are resolved against the playlist URL like segment URIs.
				key.remotePath = resolve(m.getUrl(), lastKey.getURI());
				insertNamed(context, key);
				// Key rows count toward totalSegments but never toward videoSegments.
				totalSegments++;
			} else if (!e.isEncrypted()) {
				lastKey = null;
			}
			VirtuosoFileSegment seg = newSegment(fileType, folder);
			seg.remotePath = resolve(m.getUrl(), e.getURI());
			seg.duration = e.getDuration();
			insertNamed(context, seg);
			totalSegments++;
			if (fileType == FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_VIDEO) {
				videoSegments++;
			}
		}
		// Stores the new counts; does nothing while the asset has no row id.
		save(context);
	}

	/**
	 * Adds the segments of a Smooth Streaming manifest: per stream the quality level with the
	 * highest bitrate not above max (else the lowest), and the manifest reduced to those levels
	 * for playback.
	 */
	@Override
	public void populate(IHssManifest manifest, int min, int max, String dir) {
		Context context = CommonUtil.getApplicationContext();
		// Only HssManifestAdapter is handled; its manifest and URL fields are read directly.
		Manifest source = ((HssManifestAdapter) manifest).manifest;
		if (((HssManifestAdapter) manifest).url != null) {
			takeUrl(((HssManifestAdapter) manifest).url.toString());
		}
		Manifest playback;
		try {
			// The clone becomes the reduced playback manifest; a failed clone becomes an
			// IllegalStateException.
			playback = source.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		for (StreamIndex si : source.streamIndices()) {
			QualityLevel chosen = null;
			QualityLevel lowest = null;
			for (QualityLevel q : si.qualityLevels()) {
				// A level must lie within min and max; the highest such wins. With levels 300k,
				// 800k and 1500k, max 1000k picks 800k; max 200k matches none, so the lowest,
				// 300k, is used.
				if (q.bitrate() <= max && q.bitrate() >= min && (chosen == null || q.bitrate() > chosen.bitrate())) {
					chosen = q;
				}
				if (lowest == null || q.bitrate() < lowest.bitrate()) {
					lowest = q;
				}
			}
			if (chosen == null) {
				chosen = lowest;
			}
			StreamIndex copy;
			try {
				copy = si.clone();
				// A stream with no quality levels has no chosen level and is skipped, adding no
				// rows.
				if (copy == null || chosen == null) {
					continue;
				}
				QualityLevel level = chosen.clone();
				// The chosen level is renumbered 0 and the stream says it has one level, so the
				// playback manifest offers only it.
				level.setIndex(0);
				copy.addQualityLevel(level);
			} catch (CloneNotSupportedException e) {
				// A stream whose clone fails is skipped entirely.
				continue;
			}
			copy.setNumberOfQualityLevels(1);
			// Only a type of "audio", in any case, is audio; every other stream type is stored as
			// video.
			int fileType = "audio".equalsIgnoreCase(si.type()) ? FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_AUDIO
					: FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_VIDEO;
			// With several video streams the last one sets bitRate, width and height.
			if (fileType == FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_VIDEO) {
				bitRate = chosen.bitrate();
				// Width and height fall back to the level's maximum values when 0 or less.
				width = chosen.width() > 0 ? chosen.width() : chosen.maxWidth();
				height = chosen.height() > 0 ? chosen.height() : chosen.maxHeight();
			} else {
				audioBitRate = chosen.bitrate();
			}
			// Each chunk joins the playback copy and becomes one segment row whose URL is built
			// for the chosen bitrate.
			for (Chunk chunk : si.chunks()) {
				copy.addChunk(chunk);
				VirtuosoFileSegment seg = newSegment(fileType, null);
				seg.remotePath = chunk.url(chosen.bitrate());
				// The chunk duration is cast to int.
				seg.duration = (int) chunk.duration();
				insertNamed(context, seg);
				totalSegments++;
				if (fileType == FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_VIDEO) {
					videoSegments++;
				}
			}
			playback.addStreamIndex(copy);
		}
		// Protection entries are copied so the reduced manifest keeps them.
		for (Protection p : source.protection()) {
			playback.addProtection(p);
		}
		playbackManifest = playback.toString();
		// Integer division, e.g. duration 1,200,000,000 over timescale 10,000,000 gives 120; a
		// timescale of 0 or less keeps the duration as it is.
		targetDuration = source.timescale() > 0 ? source.duration() / source.timescale() : source.duration();
		save(context);
	}

	/**
	 * Adds the segments of a DASH manifest (already reduced to the chosen representations). The
	 * manifest elements become raw rows (raw id 0 the MPD itself), the media and initialization
	 * files rows under the element they belong to.
	 */
	public void populateFromMpd(Mpd mpd, int min, int max, String dir) {
		Context context = CommonUtil.getApplicationContext();
		takeUrl(mpd.sourceUrl);
		// Raw ids start again at 0 so the MPD element itself gets raw id 0.
		nextRawId = 0;
		// A negative parent is stored as 0 by rawNode, so the MPD row's parent is 0 too.
		int root = rawNode(context, mpd, -1);
		addChildren(context, mpd, root);
		for (Period period : mpd.periods) {
			int p = rawNode(context, period, root);
			addChildren(context, period, p);
			for (AdaptationSet as : period.adaptationSets) {
				int a = rawNode(context, as, p);
				addChildren(context, as, a);
				// An adaptation set without a content type above 0 is treated as video.
				int fileType = as.contentType > 0 ? as.contentType : FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_VIDEO;
				for (Representation rep : as.representations) {
					if (rep == null) {
						continue;
					}
					int r = rawNode(context, rep, a);
					addChildren(context, rep, r);
					// Each representation overwrites the bitrate of its type, so the last one of
					// each type is kept.
					if (fileType == FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_VIDEO) {
						bitRate = rep.bandwidth;
					} else if (fileType == FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_AUDIO) {
						audioBitRate = rep.bandwidth;
					}
					// The nearest SegmentBase wins: representation, then adaptation set, then
					// period.
					SegmentBase sb = rep.segmentBase != null ? rep.segmentBase : (as.segmentBase != null ? as.segmentBase : period.segmentBase);
					if (sb != null) {
						// A base taken from the set or period is shared between representations,
						// so it is stamped with this representation's id and bandwidth before its
						// URLs are read.
						sb.setRepresentationId(rep.representationId).setBandwidth(rep.bandwidth);
						addSegmentBase(context, sb, rep, r, fileType, period.getDurationUs());
					}
				}
			}
		}
		if (mpd.mediaPresentationDuration > 0) {
			targetDuration = mpd.mediaPresentationDuration / 1000;
		}
		save(context);
	}

	@Override
	public boolean downloadEncryptionKeys() {
		return downloadEncryptionKeys;
	}

	@Override
	public void removeSegments(ContentResolver cr) {
		// Deletes every fragment row of the asset, raw rows included; the asset row and files on
		// disk are not touched here.
		cr.delete(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth), "parentUuid=?", new String[] { uuid });
	}

	/**
	 * @return the first segment still to download, or null when all are done
	 */
	@Override
	public IEngVirtuosoFileSegment getNextDownloadSegment(Context ctx) {
		// pending(ctx, true) reads at most one row.
		List<IEngVirtuosoFileSegment> pending = pending(ctx, true);
		return pending.isEmpty() ? null : pending.get(0);
	}

	@Override
	public List<IEngVirtuosoFileSegment> pendingFragments(Context ctx) {
		return pending(ctx, false);
	}

	@Override
	public void setLocalBaseDir(String localBaseDir) {
		this.localBaseDir = localBaseDir;
	}

	/**
	 * Writes the asset row (counts, sizes, manifest) to the provider.
	 */
	void save(Context context) {
		// No-op while the asset has no row id.
		if (id > 0) {
			updateRow(context, getContentValues());
		}
	}

	@Override
	public String toString() {
		return "VirtuosoSegmentedFile:[ asset: " + assetId + ", dir: " + localBaseDir + ", segments: " + completedCount + "/" + totalSegments
				+ ", curr_size: " + (long) currentSize + "]";
	}

	// ===== helpers

	private void updateRow(Context context, ContentValues values) {
		// Without a row or a context nothing is written; provider errors are logged and not
		// thrown.
		if (id <= 0 || context == null) {
			return;
		}
		try {
			context.getContentResolver().update(ContentUris.withAppendedId(File.FileColumns.CONTENT_URI(clientProviderAuth), id), values, null, null);
		} catch (Exception e) {
			CommonUtil.Log.e(TAG, "cannot store asset " + uuid, e);
		}
	}

	private List<IEngVirtuosoFileSegment> pending(Context ctx, boolean first) {
		// Pending media rows only; key rows are dropped when keys are not to be downloaded.
		String selection = "parentUuid=? AND isRaw=0 AND pending=1" + (downloadEncryptionKeys ? "" : " AND enc_fragment=0");
		List<IEngVirtuosoFileSegment> result = new ArrayList<IEngVirtuosoFileSegment>();
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth), null, selection,
					new String[] { uuid }, "_id ASC" + (first ? " LIMIT 1" : ""));
			while (c != null && c.moveToNext()) {
				result.add(new VirtuosoFileSegment(this, c));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	private List<ISegment> query(Context context, String selection, String[] args) {
		List<ISegment> result = new ArrayList<ISegment>();
		// A null context gives an empty list rather than an error.
		if (context == null) {
			return result;
		}
		Cursor c = null;
		try {
			c = context.getContentResolver().query(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth), null, selection, args, "_id ASC");
			while (c != null && c.moveToNext()) {
				result.add(new VirtuosoFileSegment(this, c));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	private int count(Context context, String selection, String[] args) {
		Cursor c = null;
		try {
			// Projects only _id since only the row count is needed.
			c = context.getContentResolver().query(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth), new String[] { "_id" }, selection, args, null);
			return c != null ? c.getCount() : 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Builds an unsaved segment of this asset with the asset's custom headers; callers insert it.
	 */
	private VirtuosoFileSegment newSegment(int fileType, String subtype) {
		VirtuosoFileSegment s = new VirtuosoFileSegment(this);
		s.type = fileType;
		s.subtype = subtype;
		s.customHeaders = customHeaders;
		return s;
	}

	/**
	 * Inserts a segment, then names its file (the name may use the row id).
	 */
	private void insertNamed(Context context, VirtuosoFileSegment seg) {
		// Named only after a successful insert and only if no path was set, because the name may
		// use the new row id.
		if (seg.update(context, true) && TextUtils.isEmpty(seg.filePath)) {
			seg.generateFilePath();
			seg.update(context, false);
		}
	}

	/**
	 * Returns null and counts nothing when the insert gave no row id.
	 */
	private VirtuosoFileSegment newMediaSegment(Context context, String url, int fileType, String subtype, int rawParent, int duration) {
		VirtuosoFileSegment seg = newSegment(fileType, subtype);
		seg.remotePath = url;
		seg.rawParent = rawParent;
		seg.duration = duration;
		insertNamed(context, seg);
		if (seg.id <= 0) {
			return null;
		}
		totalSegments++;
		if (fileType == FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_VIDEO) {
			videoSegments++;
		}
		return seg;
	}

	private void insertRootLine(Context context, String line, String lang, int type, String subFolder) {
		// An empty or null line adds no root manifest row.
		if (TextUtils.isEmpty(line)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("uuid", uuid);
		values.put("line", line);
		values.put("lang", lang);
		values.put("type", type);
		values.put("sub_folder", subFolder);
		context.getContentResolver().insert(RootManifest.RootManifestColumns.CONTENT_URI(clientProviderAuth), values);
	}

	private static String resolve(URL base, URI ref) {
		if (ref == null) {
			return null;
		}
		if (base == null || ref.isAbsolute()) {
			return ref.toString();
		}
		try {
			return new URL(base, ref.toString()).toString();
		} catch (MalformedURLException e) {
			return ref.toString();
		}
	}

	/**
	 * Stores a manifest element as a raw row and returns its raw id.
	 */
	private int rawNode(Context context, MpdNode node, int parent) {
		// Raw rows use file type 0 and are not pending, so the downloader never gets them; they
		// return the raw id, not the row id, and children point at that raw id.
		VirtuosoFileSegment raw = newSegment(0, null);
		raw.raw = true;
		raw.rawTag = node.tagName;
		raw.rawAttribs = node.attributes;
		raw.rawData = node.text;
		raw.rawId = nextRawId++;
		raw.rawParent = parent < 0 ? 0 : parent;
		raw.pending = false;
		raw.update(context, true);
		return raw.rawId;
	}

	/**
	 * Stores the plain child elements of a node; the BaseURL elements are left out, the proxy
	 * writes its own.
	 */
	private void addChildren(Context context, MpdNode node, int parent) {
		// Depth first: each child is stored before its own children, so raw ids rise in document
		// order.
		for (MpdNode child : node.children) {
			if ("BaseURL".equals(child.tagName)) {
				continue;
			}
			int id = rawNode(context, child, parent);
			addChildren(context, child, id);
		}
	}

	private void addSegmentBase(Context context, SegmentBase sb, Representation rep, int parent, int fileType, long periodDurationUs) {
		int id = rawNode(context, sb, parent);
		addChildren(context, sb, id);
		Initialization init = sb.getInitialization();
		// One folder per representation with other characters replaced, e.g. "video 720p/1"
		// becomes "rep_video_720p_1"; an empty id uses the SegmentBase's raw id.
		String folder = "rep_" + (TextUtils.isEmpty(rep.representationId) ? String.valueOf(id) : rep.representationId.replaceAll("[^A-Za-z0-9._-]", "_"));
		// Template segments get their file paths at once instead of generated names.
		if (sb.isTemplate()) {
			// the templates of the element resolve against the folder the proxy names as BaseURL
			String base = directoryOf(sb.getMediaUrl());
			String initUrl = sb.getInitializationUrl();
			if (initUrl != null) {
				addTemplated(context, initUrl, base, folder, FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_INIT, id);
			}
			for (String url : sb.getSegmentUrls(periodDurationUs)) {
				addTemplated(context, url, base, folder, fileType, id);
			}
			// The template branch ends here, storing no Initialization raw row and no list rows.
			return;
		}
		if (init != null) {
			// The Initialization element is stored as a raw row; a media row is added only when it
			// has a source URL.
			int initId = rawNode(context, init, id);
			if (!TextUtils.isEmpty(init.getSourceUrl())) {
				newMediaSegment(context, init.getResolvedUrl(), FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_INIT, null, initId, 0);
			}
		}
		if (sb.isList()) {
			// Segments are read by their place in the list up to the count for the period; null
			// entries are skipped.
			int count = sb.getSegmentCount(periodDurationUs);
			for (int i = 0; i < count; i++) {
				// the list's segments by their place in it, whatever number the first one has
				SegmentUrl su = sb.getSegment(i);
				if (su == null) {
					continue;
				}
				String url = su.getMediaUrl();
				// Each SegmentURL gets a raw row holding its URL just before its media row; the
				// media row's parent is the SegmentBase's raw id.
				VirtuosoFileSegment raw = newSegment(0, null);
				raw.raw = true;
				raw.rawTag = su.tagName;
				raw.rawAttribs = su.attributes;
				raw.rawData = url;
				raw.rawId = nextRawId++;
				raw.rawParent = id;
				raw.pending = false;
				raw.update(context, true);
				newMediaSegment(context, url, fileType, null, id, 0);
			}
		} else {
			// a single segment: the whole media file
			String url = sb.getMediaUrl() != null ? sb.getMediaUrl() : rep.baseUrl;
			if (url != null) {
				newMediaSegment(context, url, fileType, null, id, 0);
			}
		}
	}

	private void addTemplated(Context context, String url, String base, String folder, int fileType, int parent) {
		String relative = url;
		if (base != null && url.startsWith(base)) {
			relative = url.substring(base.length());
		} else {
			relative = url.substring(url.lastIndexOf('/') + 1);
		}
		int query = relative.indexOf('?');
		if (query >= 0) {
			relative = relative.substring(0, query);
		}
		VirtuosoFileSegment seg = newSegment(fileType, folder);
		seg.remotePath = url;
		seg.rawParent = parent;
		// Adds the '/' only when missing, so the path is e.g. "<dir>/rep_v1/seg/12.m4s".
		String dir = localBaseDir == null ? "" : (localBaseDir.endsWith("/") ? localBaseDir : localBaseDir + "/");
		seg.filePath = dir + folder + "/" + relative;
		// The path always holds a '/', so the parent exists; folders are created before the row is
		// inserted and mkdirs' result is ignored.
		new java.io.File(seg.filePath).getParentFile().mkdirs();
		// Counted only when the insert succeeds.
		if (seg.update(context, true)) {
			totalSegments++;
			if (fileType == FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_VIDEO) {
				videoSegments++;
			}
		}
	}

	private static String directoryOf(String url) {
		if (url == null) {
			return null;
		}
		int query = url.indexOf('?');
		String path = query >= 0 ? url.substring(0, query) : url;
		return path.substring(0, path.lastIndexOf('/') + 1);
	}
}
