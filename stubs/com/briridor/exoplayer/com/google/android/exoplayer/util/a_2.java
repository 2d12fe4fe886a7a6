// Stand-in for the ExoPlayer 1 utilities repackaged in the download SDK: the XmlPullParser helpers
// (tag tests and attribute parsing, including xs:duration) the DASH manifest parser calls.
package com.briridor.exoplayer.com.google.android.exoplayer.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class a_2 {

	private static final Pattern XS_DURATION = Pattern.compile(
			"^(-)?P(?:(\\d+(?:\\.\\d+)?)Y)?(?:(\\d+(?:\\.\\d+)?)M)?(?:(\\d+(?:\\.\\d+)?)D)?"
			+ "(?:T(?:(\\d+(?:\\.\\d+)?)H)?(?:(\\d+(?:\\.\\d+)?)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?$");

	private a_2() {
	}

	/** True when the parser stands on a start tag. */
	public static boolean a(XmlPullParser xpp) {
		return eventType(xpp) == XmlPullParser.START_TAG;
	}

	/** True when the parser stands on text. */
	public static boolean b(XmlPullParser xpp) {
		return eventType(xpp) == XmlPullParser.TEXT;
	}

	/** True when the parser stands on the end tag of the given name. */
	public static boolean a(XmlPullParser xpp, String name) {
		return eventType(xpp) == XmlPullParser.END_TAG && name.equals(xpp.getName());
	}

	/** True when the parser stands on the start tag of the given name. */
	public static boolean b(XmlPullParser xpp, String name) {
		return eventType(xpp) == XmlPullParser.START_TAG && name.equals(xpp.getName());
	}

	public static long a(XmlPullParser xpp, String attr, long def) {
		String value = xpp.getAttributeValue(null, attr);
		return value == null ? def : Long.parseLong(value.trim());
	}

	public static int a(XmlPullParser xpp, String attr, int def) {
		String value = xpp.getAttributeValue(null, attr);
		return value == null ? def : Integer.parseInt(value.trim());
	}

	public static String a(XmlPullParser xpp, String attr, String def) {
		String value = xpp.getAttributeValue(null, attr);
		return value == null ? def : value;
	}

	/** An xs:duration attribute in milliseconds, or def when absent. */
	public static long b(XmlPullParser xpp, String attr, long def) {
		String value = xpp.getAttributeValue(null, attr);
		return value == null ? def : parseXsDuration(value);
	}

	/** An int attribute that must be present. */
	public static int c(XmlPullParser xpp, String attr) {
		return Integer.parseInt(xpp.getAttributeValue(null, attr).trim());
	}

	/** A long attribute that must be present. */
	public static long d(XmlPullParser xpp, String attr) {
		return Long.parseLong(xpp.getAttributeValue(null, attr).trim());
	}

	public static String e(XmlPullParser xpp, String attr) {
		return xpp.getAttributeValue(null, attr);
	}

	static long parseXsDuration(String value) {
		Matcher m = XS_DURATION.matcher(value.trim());
		if (!m.matches()) {
			// not a duration: a plain number of seconds
			return (long) (Double.parseDouble(value.trim()) * 1000);
		}
		double seconds = 0;
		double[] factors = {365 * 86400d, 30 * 86400d, 86400d, 3600d, 60d, 1d};
		for (int i = 0; i < factors.length; i++) {
			String part = m.group(i + 2);
			if (part != null) {
				seconds += Double.parseDouble(part) * factors[i];
			}
		}
		long ms = Math.round(seconds * 1000);
		return m.group(1) != null ? -ms : ms;
	}

	private static int eventType(XmlPullParser xpp) {
		try {
			return xpp.getEventType();
		} catch (XmlPullParserException e) {
			throw new IllegalStateException(e);
		}
	}
}
