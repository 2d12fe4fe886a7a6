package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.hlsm3u8.impl.MediaInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsMediaInfo;

import java.net.URI;

/**
 * Implementation of the IHlsMediaInfo interface. This is used to map a leaf
 * sibling's HLS-specific information to an abstracted class that is implementation
 * independent.
 */
public class HlsMediaInfo implements IHlsMediaInfo {
	private final URI mUri;
	private final String mType;
	private final String mGroupId;
	private final String mName;
	private final String mAutoselect;
	private final String mDefault;
	private final String mLanguage;
	private final String mLineWithURITag;
	
	/**
	 * Constructor
	 * @param uri The URI with appropriate base updates made if required.
	 * @param medInfo The MediaInfo object from which we are extracting data.
	 */
	public HlsMediaInfo(URI uri, MediaInfo medInfo) {
		// Values are copied from medInfo once. Later changes to medInfo are not seen.
		mUri = uri;
		mType = medInfo.getType();
		mGroupId = medInfo.getGroupID();
		mName = medInfo.getName();
		mAutoselect = medInfo.getAutoselect();
		mDefault = medInfo.getDefault();
		mLanguage = medInfo.getLanguage();
		mLineWithURITag = medInfo.getLineWithUriTag();
	}

	@Override
	public URI getURI() {
		return mUri;
	}

	@Override
	public String getType() {
		return mType;
	}

	@Override
	public String getGroupID() {
		return mGroupId;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getAutoselect() {
		return mAutoselect;
	}

	@Override
	public String getDefault() {
		return mDefault;
	}

	@Override
	public String getLanguage() {
		return mLanguage;
	}

	@Override
	public int getManifestType() {
		// Matching is case-insensitive: subtitles gives 4, closed-captions 5, audio 3. Any other
		// type, including null, gives 2.
		if("subtitles".equalsIgnoreCase(mType))
			return 4;
		if("closed-captions".equalsIgnoreCase(mType))
			return 5;
		if("audio".equalsIgnoreCase(mType))
			return 3;
		return 2;
	}

	@Override
	public String getLineWithUriTag() {
		return mLineWithURITag;
	}

	@Override
	public String getSubFolder() {
		// Slashes and spaces are removed so the name can serve as a single folder name, e.g.
		// "English / AD" becomes "EnglishAD". A null name throws NullPointerException.
		String subFolder = mName.replace("/", "").replace(" ", "");
		return subFolder;
	}
}
