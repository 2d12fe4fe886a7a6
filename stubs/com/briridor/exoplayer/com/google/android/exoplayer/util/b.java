// Stand-in for the ExoPlayer 1 utilities repackaged in the download SDK: resolving a reference
// against a base URI (RFC 3986), as the DASH manifest parser calls it.
package com.briridor.exoplayer.com.google.android.exoplayer.util;

import java.net.URI;

public final class b {

	private b() {
	}

	public static String a(String base, String ref) {
		if (ref == null) {
			return base;
		}
		ref = ref.trim();
		if (base == null || base.length() == 0) {
			return ref;
		}
		try {
			URI refUri = new URI(ref);
			if (refUri.isAbsolute()) {
				return ref;
			}
			URI baseUri = new URI(base);
			if (baseUri.getRawPath() == null || baseUri.getRawPath().length() == 0) {
				// "http://host" has no path: resolve against "http://host/"
				baseUri = new URI(base + "/");
			}
			return baseUri.resolve(refUri).toString();
		} catch (Exception e) {
			// not a valid URI: plain joining on the base's directory
			if (ref.startsWith("/")) {
				int scheme = base.indexOf("://");
				int pathStart = scheme < 0 ? -1 : base.indexOf('/', scheme + 3);
				return (pathStart < 0 ? base : base.substring(0, pathStart)) + ref;
			}
			int slash = base.lastIndexOf('/');
			return (slash < 0 ? base + "/" : base.substring(0, slash + 1)) + ref;
		}
	}
}
