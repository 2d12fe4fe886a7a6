// Stand-in for the ExoPlayer 1 utilities repackaged in the download SDK: the DASH SegmentTemplate
// URL template ($RepresentationID$, $Number$, $Bandwidth$, $Time$ with optional %0Nd widths).
package com.briridor.exoplayer.com.google.android.exoplayer.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class c {

	private static final int STRING = 0;
	private static final int REPRESENTATION_ID = 1;
	private static final int NUMBER = 2;
	private static final int BANDWIDTH = 3;
	private static final int TIME = 4;

	private final List<String> strings;
	private final List<Integer> kinds;
	private final List<String> formats;

	private c(List<String> strings, List<Integer> kinds, List<String> formats) {
		this.strings = strings;
		this.kinds = kinds;
		this.formats = formats;
	}

	/** Compiles a template. */
	public static c a(String template) {
		List<String> strings = new ArrayList<String>();
		List<Integer> kinds = new ArrayList<Integer>();
		List<String> formats = new ArrayList<String>();
		StringBuilder literal = new StringBuilder();
		int i = 0;
		while (i < template.length()) {
			int start = template.indexOf('$', i);
			if (start < 0) {
				literal.append(template.substring(i));
				break;
			}
			literal.append(template, i, start);
			int end = template.indexOf('$', start + 1);
			if (end < 0) {
				literal.append(template.substring(start));
				break;
			}
			String id = template.substring(start + 1, end);
			if (id.length() == 0) {
				literal.append('$');
			} else {
				String format = "%01d";
				int percent = id.indexOf('%');
				if (percent >= 0) {
					format = id.substring(percent);
					if (!format.endsWith("d") && !format.endsWith("x") && !format.endsWith("X")) {
						format = format + "d";
					}
					id = id.substring(0, percent);
				}
				int kind;
				if ("RepresentationID".equals(id)) {
					kind = REPRESENTATION_ID;
				} else if ("Number".equals(id)) {
					kind = NUMBER;
				} else if ("Bandwidth".equals(id)) {
					kind = BANDWIDTH;
				} else if ("Time".equals(id)) {
					kind = TIME;
				} else {
					throw new IllegalArgumentException("Invalid template: " + template);
				}
				strings.add(literal.toString());
				literal.setLength(0);
				kinds.add(kind);
				formats.add(format);
			}
			i = end + 1;
		}
		strings.add(literal.toString());
		return new c(strings, kinds, formats);
	}

	/** Builds the URL for a segment. */
	public String a(String representationId, int number, int bandwidth, long time) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kinds.size(); i++) {
			sb.append(strings.get(i));
			switch (kinds.get(i)) {
			case REPRESENTATION_ID:
				sb.append(representationId);
				break;
			case NUMBER:
				sb.append(String.format(Locale.US, formats.get(i), number));
				break;
			case BANDWIDTH:
				sb.append(String.format(Locale.US, formats.get(i), bandwidth));
				break;
			default:
				sb.append(String.format(Locale.US, formats.get(i), time));
				break;
			}
		}
		sb.append(strings.get(strings.size() - 1));
		return sb.toString();
	}
}
