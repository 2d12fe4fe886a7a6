package com.evrinor.videa.module.core.filter;

/**
 * Decides whether an object matches some criteria.
 * @param <T> the type of object being filtered
 */
public interface Filter<T> {

    /**
     * @param item an object of the type this filter is operating on
     * @return true if the provided value matches the filter criteria; false otherwise
     */
    boolean matches(T item);
}
