/*
 * IOException subtype for MPD parse failures; the Throwable constructor copies the cause's message
 * and chains the cause.
 */
package com.briridor.dash.mpd;

import java.io.IOException;

public class ParserException extends IOException {

	
	private static final long serialVersionUID = -4380588994292540454L;

	public ParserException() {
	}

	public ParserException(String detailMessage) {
		super(detailMessage);
	}

	public ParserException(Throwable exception) {
		super(exception.getMessage());
		initCause(exception);
	}
}
