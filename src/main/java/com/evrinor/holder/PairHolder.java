package com.evrinor.holder;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

/**
 * Simple implementation of a {@code <F, S>}-typed {@link Pair}-like wrapper/holder class with mutable members.
 *
 * @param <F> The first type.
 * @param <S> The second type.
 */
@SuppressWarnings("unused")
public final class PairHolder<F, S> {
    /**
     * Public and mutable: changing either field changes hashCode, so an instance already stored in
     * a hash-based collection can no longer be found there.
     */
    public F first;
    public S second;

    /**
     * Constructs a new instance whose components have not been set.
     */
    public PairHolder() {
        this(null, null);
    }

    /**
     * Constructs a new instance.
     *
     * @param first The first {@code F} pair item.
     * @param second The second {@code S} pair item.
     */
    public PairHolder(@Nullable final F first, @Nullable final S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Ensures that the held {@code F} first value is not {@code null} as a condition of the call.
     * @return The {@code F} first value.
     *
     * @throws IllegalArgumentException If {@link #first} has not been set.
     */
    @NonNull
    public final F requireFirst() {
        final F firstValue = this.first;

        // A null first is reported as IllegalArgumentException rather than NullPointerException.
        if (firstValue == null)
        {
            throw new IllegalArgumentException("First argument is null");
        } // end if

        return firstValue;
    }

    /**
     * Determines if the other {@link PairHolder} has a {@code first} member {@code equals}-equivalent
     * to the {@link #first} member, and a {@code second} member {@code equals}-equivalent to the
     * {@link #second} member, where two {@code null} members are equivalent.
     * @param o The other object.
     * @return Are the requested members equivalent.
     *
     * @see Object#equals(Object)
     */
    @Override
    public final boolean equals(final Object o) {
        if (o instanceof PairHolder) {
            @SuppressWarnings("unchecked") final PairHolder<F, S> p = (PairHolder<F, S>) o;
            // Two null members compare equal, so a pair with null in either member is still
            // equal to itself. equals is called on the other pair's members.
            return (p.first == null ? this.first == null : p.first.equals(this.first))
                    && (p.second == null ? this.second == null : p.second.equals(this.second));
        } // end if
        return false;
    } // end equals method

    /**
     * Returns a hash that is calculated using the same members that are used for comparison by {@link #equals(Object)}.
     * @return The hash.
     *
     * @see Object#hashCode()
     * @see #equals(Object)
     */
    @Override
    public final int hashCode() {
        // A null member contributes 0. Because XOR is symmetric, (a, b) and (b, a) hash alike, and
        // equal members cancel: a member hash h paired with h gives 0.
        return (this.first != null ? this.first.hashCode() : 0) ^ (this.second != null ? this.second.hashCode() : 0);
    } // end hashCode method
    /**
     * Creates a new instance of the Android implementation of a Pair with this instances data.
     * @return The Android Pair object.
     *
     * @see Pair
     */
    public final Pair<F, S> toAndroidPair() {
        // Copies the current references; later changes to first or second do not reach the
        // returned Pair.
        return new Pair<>(this.first, this.second);
    }

    /**
     * Returns the {@link String} form of this {@link PairHolder} that includes the {@link #toString()} results of both
     * its {@link #first} and {@link #second} members.
     *
     * @return The text form.
     *
     * @see Object#toString()
     */
    @Override
    public final String toString() {
        final StringBuilder stringOut = new StringBuilder();

        stringOut.append("[");
        // Null members print as the text "null", for example "[a, null]".
        stringOut.append(this.first != null ? this.first.toString() : "null");
        stringOut.append(", ");
        stringOut.append(this.second != null ? this.second.toString() : "null");
        stringOut.append("]");

        return stringOut.toString();
    } // end toString method
}
