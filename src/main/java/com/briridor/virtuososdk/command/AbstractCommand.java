package com.briridor.virtuososdk.command;

import android.content.Context;

/**
 * A command run against the provider of one authority.
 */
public abstract class AbstractCommand {
	/** the context the command runs in */
	protected Context a;
	/** the provider authority */
	protected String b;

	public AbstractCommand init(Context context, String authority) {
		this.a = context;
		this.b = authority;
		return this;
	}

	public abstract void execute();
}
