package com.evrinor.holder;

import android.support.annotation.Nullable;

/**
 * Simple implementation of a {@code T}-typed value wrapper that provides the following functionality:
 * <ul>
 * <li>Hold a {@code nullable} {@code T} reference</li>
 * <li>Indicate whether our {@code T} reference is {@code non-null}</li>
 * <li>Compare our {@code T} reference against an equivalent reference for {@code equality} in a {@code nullable}-aware
 * manner</li>
 * </ul>
 *
 * @param <T> The wrapped value type.
 */
@SuppressWarnings("unused")
public final class ValueHolder<T> {
    /**
     * Plain field with no synchronization; compareAndSet is a separate read and write, not one
     * atomic step across threads.
     */
    private T value;

    /**
     * Similar to {@link #ValueHolder(Object)} but with an initially {@code null} held value.
     */
    public ValueHolder() {
        this(null);
    }

    /**
     * Configures a new instance of this {@link ValueHolder}.
     *
     * @param value The held {@code T}.
     */
    public ValueHolder(@Nullable final T value) {
        this.value = value;
    }

    /**
     * Returns the held value.
     *
     * @return The held value.
     */
    @Nullable
    public final T get() {
        return this.value;
    }

    /**
     * Sets the held value.
     *
     * @param value The new held value.
     */
    public final void set(@Nullable final T value) {
        this.value = value;
    }

    /**
     * Indicates whether the held value is {@code non-null}.
     *
     * @return Does the held value have a value {@code !=} {@code null}.
     */
    public final boolean hasValue() {
        // A holder explicitly set to null reports the same as one that was never set.
        return this.value != null;
    }

    /**
     * Similar to {@link #set(Object)} except where this method additionally returns the old held value.
     *
     * @param value The new held value.
     * @return The old held value.
     */
    @Nullable
    public final T getAndSet(@Nullable final T value) {
        // The previous value is returned even when it was null.
        final T oldValue = this.value;
        this.value = value;
        return oldValue;
    }

    /**
     * If {@code expected} is the held value or {@code expected.equals(old-held-value)}, then set the held value to
     * {@code value}.
     *
     * @param expected The expected held value.
     * @param value    The new held value.
     * @return The indication that we successfully set the held value to {@code value} if our held value was {@code
     * expected}.
     */
    public final boolean compareAndSet(@Nullable final T expected, @Nullable final T value) {
        // Succeeds when both references are the same, including both null, or when
        // expected.equals(held) is true. A null expected matches only a null held value. equals is
        // called on expected, not on the held value.
        if (expected != this.value && !(expected != null && expected.equals(this.value))) {
            return false;
        } else {
            this.value = value;
            return true;
        }
    }
}
