// Stand-in for the ExoPlayer 1 utilities repackaged in the download SDK: integer ceiling division.
package com.briridor.exoplayer.com.google.android.exoplayer.util;

public final class d {

	private d() {
	}

	public static long a(long numerator, long denominator) {
		return (numerator + denominator - 1) / denominator;
	}
}
