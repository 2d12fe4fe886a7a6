package com.evrinor.videa.module.core.delegation;

import com.evrinor.videa.module.core.databinding.Bindable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * A parser creating {@link Bindable} instances for the {@link Bindable.BindableType}s it supports.
 */
public interface BindableParser
{
    /**
     * Parses a source and returns the appropriate {@link Bindable} object, if possible.
     *
     * @param parsableType A type the parse can understand
     * @param source The value that can be parsed into that type
     * @return A created {@link Bindable}, if possible.
     * @throws IOException An exception indicating the source could not be parsed
     */
    Bindable parseBindable(final Bindable.BindableType parsableType, final InputStream source) throws IOException;
    
    /**
     * The types accepted as parsableType by parseBindable; callers can check this set before
     * parsing a source.
     */
    Set<Bindable.BindableType> bindableTypes();
}
