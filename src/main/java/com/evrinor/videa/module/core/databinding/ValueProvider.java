/*
 * Supplies a value of type T on demand through a single get call.
 */
package com.evrinor.videa.module.core.databinding;

public interface ValueProvider<T>
{
    T get();
}
