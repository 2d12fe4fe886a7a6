// Stand-in for Urban Airship (com.urbanairship.util): hands out notification ids.
package com.urbanairship.util;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationIdGenerator
{
	private static final AtomicInteger next = new AtomicInteger(1000);

	public static int nextID()
	{
		return next.getAndIncrement();
	}
}
