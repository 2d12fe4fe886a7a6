package com.evrinor.videa.module.core.delegation;

/**
 * Marks a class whose static block registers a module's generators and hooks with the
 * DelegateManager. The application loads each such class by name before the DelegateManager is
 * locked.
 */
public interface StaticInitializer
{
}
