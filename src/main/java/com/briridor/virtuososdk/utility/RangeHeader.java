package com.briridor.virtuososdk.utility;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * A single byte range of an HTTP Range header ("bytes=start-end", "bytes=start-", "bytes=-suffix")
 * applied to a file of known length.
 */
public class RangeHeader {

	/**
	 * The bytes to send: from start, contentLength() of them.
	 */
	public static class Range {
		public long start;
		public long end;

		Range(long start, long end) {
			this.start = start;
			this.end = end;
		}

		public long contentLength() {
			return end - start + 1;
		}
	}

	private final String headerValue;
	private final long fileLength;
	private Range range = null;
	private boolean requested = false;
	private boolean satisfiable = true;

	public RangeHeader(String headerValue, long fileLength) {
		this.headerValue = headerValue;
		this.fileLength = fileLength;
	}

	/**
	 * @return the range to send; the whole file when no range was asked for
	 */
	public Range parse() {
		range = new Range(0, fileLength - 1);
		requested = false;
		satisfiable = true;
		String value = headerValue == null ? "" : headerValue.trim();
		if (!value.startsWith("bytes=")) {
			return range;
		}
		String spec = value.substring("bytes=".length()).trim();
		int comma = spec.indexOf(',');
		if (comma >= 0) {
			// only the first of several ranges is served
			spec = spec.substring(0, comma).trim();
		}
		int dash = spec.indexOf('-');
		if (dash < 0) {
			return range;
		}
		try {
			String first = spec.substring(0, dash).trim();
			String last = spec.substring(dash + 1).trim();
			long start;
			long end;
			if (first.length() == 0) {
				long suffix = Long.parseLong(last);
				start = Math.max(0, fileLength - suffix);
				end = fileLength - 1;
				satisfiable = suffix > 0 && fileLength > 0;
			} else {
				start = Long.parseLong(first);
				end = last.length() == 0 ? fileLength - 1 : Math.min(Long.parseLong(last), fileLength - 1);
				satisfiable = start < fileLength && start <= end;
			}
			requested = true;
			range = new Range(start, end);
		} catch (NumberFormatException e) {
			// a malformed header is ignored: the whole file is sent
			requested = false;
			satisfiable = true;
		}
		return range;
	}

	public boolean isSatisfiable() {
		return satisfiable;
	}

	public void setResponseStatus(HttpResponse response) {
		if (!satisfiable) {
			response.setStatusCode(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
		} else if (requested) {
			response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
		} else {
			response.setStatusCode(HttpStatus.SC_OK);
		}
	}

	public void apply_range_related_headers(HttpResponse response) {
		response.setHeader("Accept-Ranges", "bytes");
		if (!satisfiable) {
			response.setHeader("Content-Range", "bytes */" + fileLength);
		} else if (requested) {
			response.setHeader("Content-Range", "bytes " + range.start + "-" + range.end + "/" + fileLength);
		}
	}
}
