package com.evrinor.trie;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Simple data structure for defining text prefix to values of {@code <T>} relationships. Lookups walk the given text
 * one character at a time.
 *
 * @param <T> The value type.
 */
public final class PrefixIndex<T> {
    /**
     * Null until the first add, so a lookup on an empty index walks nothing and returns an empty
     * set.
     */
    private Node2<T> root;
    /**
     * Counts only additions that stored a new value: adding the same value under the same prefix
     * again leaves it unchanged.
     */
    private int size;

    /**
     * Returns the values stored under the longest added prefix of the given text, or an empty result if no added
     * prefix matches.
     *
     * <p>Values are iterated in the order in which they were added.</p>
     *
     * @param prefix The text to match against the added prefixes.
     * @return The matching prefix-labeled values.
     */
    @NonNull
    public final Set<T> findAll(@NonNull final String prefix) {
        // The walk starts at the root with no match stashed yet; -1 marks that no prefix has
        // matched.
        return this.collect(this.root, prefix, 0, -1, null);
    }

    /**
     * Returns the first value stored under the longest added prefix of the given text, or a {@code null} result if
     * none are found.
     *
     * @param prefix The text to match against the added prefixes.
     * @return The first found prefix-labeled value, or a {@code null} result if none were found.
     *
     * @see #findAll(String)
     */
    @Nullable
    public final T find(@NonNull final String prefix) {
        return this.findOrDefault(prefix, null);
    }

    /**
     * Returns the first value stored under the longest added prefix of the given text, or the default (i.e.
     * {@code nullable}) value if none are found.
     *
     * @param prefix       The text to match against the added prefixes.
     * @param defaultValue The value returned when nothing was found.
     * @return The first found prefix-labeled value, or {@code defaultValue} if none were found.
     *
     * @see #find(String)
     * @see #findAll(String)
     */
    @Nullable
    public final T findOrDefault(@NonNull final String prefix, @Nullable final T defaultValue) {
        @NonNull final Set<T> values = this.findAll(prefix);

        //prefix may or may not have been found...
        return !values.isEmpty() ? values.iterator().next() : defaultValue;
    }

    /**
     * Walks one character per call and keeps the deepest node holding values in stash. With "ab"
     * and "abcd" added, the text "abcx" stashes the "ab" node, finds no "x" child and returns the
     * "ab" values. Recursion depth grows with the matched text length.
     */
    @SuppressWarnings("unchecked")
    private Set<T> collect(@Nullable final Node2<T> subroot,
                           @NonNull final String prefix,
                           int offset,
                           int stashIndex,
                           @Nullable Node2<T> stash) {
        @Nullable Set<T> values;

        // No child exists for the last character, so the longest match seen so far wins.
        if (subroot == null) {
            //we went astray
            values = stash != null ? Collections.unmodifiableSet(stash.values()) : Collections.<T>emptySet();
        } else {
            // This check runs before the end-of-text check, so a prefix equal to the whole text
            // still matches. A value added under "" sits on the root and matches any text.
            if (subroot.hasValues()) {
                stash = subroot;
                stashIndex = offset;
            }

            if (offset >= prefix.length()) {
                // The result is a read-only view of the node's live set, so later adds under that
                // prefix show through it.
                values = stash != null ? Collections.unmodifiableSet(stash.values()) : Collections.<T>emptySet();
            } else {
                values = this.collect(subroot.child(prefix.charAt(offset)), prefix, offset + 1, stashIndex, stash);
            }
        }

        return values;
    }

    /**
     * Adds a prefix-label pair.
     *
     * @param prefix The text key prefix.
     * @param value  The value.
     */
    public final void add(@NonNull final String prefix, @NonNull final T value) {
        this.root = this.insert(this.root, prefix, value, 0);
    }

    @NonNull
    @SuppressWarnings("UnnecessaryLocalVariable")
    private Node2<T> insert(@Nullable Node2<T> subroot,
                            @NonNull final String prefix,
                            @NonNull final T value,
                            final int offset) {
        if (subroot == null) {
            //start a new subroot
            subroot = new Node2<>();
        }

        // The prefix is fully consumed, so the value belongs to this node.
        if (offset == prefix.length()) {
            //we made it, add value
            this.size = subroot.add(value) ? this.size + 1 : this.size;
        } else {
            final char next = prefix.charAt(offset);
            // The recursive call builds any missing nodes below, then the result is attached under
            // the current character.
            subroot.link(next, this.insert(subroot.child(next), prefix, value, offset + 1));
        }

        return subroot;
    }

    /**
     * One trie node: children keyed by character code, values kept in insertion order.
     */
    private static final class Node2<T> {
        private final SparseArray<Node2> children;
        private final Set<T> values;

        @SuppressWarnings("unchecked")
        private Node2() {
            this.children = new SparseArray<>(2);
            this.values = new LinkedHashSet(1);
        }

        private boolean add(@NonNull final T value) {
            return this.values.add(value);
        }

        private Set<T> values() {
            return this.values;
        }

        private boolean hasValues() {
            return !this.values().isEmpty();
        }

        @SuppressWarnings("unchecked")
        private void link(final char key, @Nullable final Node2<T> subroot) {
            // A null subtree is ignored; an existing child is merged with it rather than replaced.
            if (subroot != null) {
                if (this.children.get(key) == null) {
                    this.children.put(key, subroot);
                } else {
                    this.children.get(key).merge(subroot);
                }
            }
        }

        /**
         * Folds the addend's values and children into this node recursively. The addend's child
         * nodes are reused as they are, not copied.
         */
        @SuppressWarnings("unchecked")
        private void merge(@NonNull final Node2<T> addend) {
            this.values.addAll(addend.values());

            for (int i = 0; i < addend.children.size(); i++) {
                final int key = addend.children.keyAt(i);
                if (this.children.get(key) == null) {
                    this.children.put(key, addend.children.get(key));
                } else {
                    this.children.get(key).merge(addend.children.get(key));
                }
            }
        }

        @Nullable
        private Node2 child(final char key) {
            // Returns null when no child exists for the character.
            return this.children.get(key, null);
        }
    }
}
