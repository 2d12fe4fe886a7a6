/*
 * Named server endpoints with path templates. For example, LOGIN.format("abc") yields "/init/abc",
 * while a template without a placeholder ignores any arguments passed to format.
 */
package com.evrinor.akamai;

import android.support.annotation.NonNull;

public class AkamaiEndpoints
{
	public enum Endpoint
	{
		CHOOSER("chooser", "/chooser/"),
		INIT("init", "/init/"),
		LOGIN("init", "/init/%1$s"),
		IDENTITY("identity", "/identity/"),
		RESOURCE_ACCESS("authz_query", "/identity/resourceAccess/%1$s"),
		SLO("logout_result", "/slo/");

		private final String path;
		private final String name;

		Endpoint(final String name, final @NonNull String path)
		{
			this.name = name;
			this.path = path;
		}

		public final String format(final @NonNull String... args)
		{
			return String.format(this.path, (Object[])args);
		}
	}
}
