package com.evrinor.videa.module.core.listeners;

/**
 * Common interface for analytics event providers.
 */
public interface EventProvider
{
}
