package com.evrinor.videa.module.core.cms.models.parsers;

import com.evrinor.videa.module.core.databinding.Bindable;

import java.util.List;

/**
 * Base interface defining an API for transforming some loosely-structured data feed into a
 * series of `CMSAssets` for consumption within some module.
 */
public interface Parser<T extends Bindable, ItemSet, Item>
{
    // ////////
    // EXCEPTIONS
    // ////////
    
    /**
     * Generic parser exception class
     */
    final class ParserException extends Exception
    {
        /**
         * Message-only form, for failures the parser detects itself, such as a target field that
         * cannot be reached.
         */
        public ParserException(final String message) {super(message);}
        /**
         * Wrapping form. AbstractJsonParser uses it to turn runtime and Gson syntax failures into
         * this one checked type, so callers of parseItems only have to handle ParserException.
         */
        public ParserException(final Throwable throwable) {super(throwable);}
    }
    
    // ////////
    // METHODS
    // ////////
    
    /**
     * Verifies that the passed `items` object is something this parser can handle. If something is mis-aligned in the
     * feed (for example, the developer has specified this Parser to work with JSON array responses, but the feed is
     * designed to return an object), an exception is generated.
     *
     * @param items Object representing the top-level feed object, to be parsed.
     */
    void validate(ItemSet items);
    
    /**
     * Parses the passed `items` object, and returns the equivalent `CMSAssets`.
     *
     * @param items Object representing the top-level feed object, to be parsed.
     * @param params Optional parameters specific to the type of parser. For example, when parsing JSON then this
     *               parameter can specify the json field to target.
     *
     * @return The `CMSAssets` extracted from the feed.
     */
    List<T> parseItems(ItemSet items, Object... params) throws ParserException;
    
    /**
     * Text given to this method must first be converted into a format that is parseable by the parser (for example,
     * text in a JSON parser must first be parsed as raw JSON). Once this text is successfully converted then the call
     * redirects to `parseItem`.
     *
     * @param rawContentText Unprocessed string representing an unstructured (parseable) feed containing content data.
     *
     * @return Consumable representation of that data feed.
     *
     * @throws ParserException Thrown if an errors occurs while parsing the raw data.
     */
    List<T> parseText(String rawContentText);
    
    /**
     * Parse the singular item given.
     *
     * @param item Input from which the data will be parsed.
     *
     * @return Consumable representation of the input data.
     */
    T parseItem(Item item);
}
