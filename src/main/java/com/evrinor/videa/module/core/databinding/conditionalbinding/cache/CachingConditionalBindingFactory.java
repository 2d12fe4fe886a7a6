package com.evrinor.videa.module.core.databinding.conditionalbinding.cache;

import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalExpression;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ExpressionParser;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
* Implementation of {@link ExpressionParser} that caches {@link ParsedConditionalExpression}s so that
* the same conditional binding expression is only parsed once.
*/
public final class CachingConditionalBindingFactory implements ExpressionParser {
    /**
     * Shared by every instance of this factory and never cleared, so each distinct expression text
     * stays parsed for the life of the class.
     */
    private static final Map<String, ConditionalExpression> bindingCache = new ConcurrentHashMap<>();

    public CachingConditionalBindingFactory(){}

    /**
    * Returns the cached parsed expression for the given raw expression, creating and caching it if it does not
    * exist yet. Creation is synchronized on the cache and the raw expression is interned before being used as a key.
    * @param rawExpression - The raw expression of the conditional binding to be parsed.
    * @return An instance of {@link ConditionalExpression} providing access to a parsed binding expression.
    * @throws ConditionalBindingParserException if an error occurred while parsing the expression.
    */
    @Override
    public final ConditionalExpression parse(final String rawExpression) throws ConditionalBindingParserException {
        // A null rawExpression fails here with a NullPointerException from intern(). This first
        // lookup runs without holding the lock.
        ConditionalExpression binding = bindingCache.get(rawExpression.intern());

        if(binding == null) {
            synchronized (bindingCache) {
                // Looked up again under the lock so that two callers who both missed do not both
                // parse and store the same text.
                binding = bindingCache.get(rawExpression.intern());
                if(binding == null) {
                    // If construction throws, nothing is stored and the next call with the same
                    // text tries again.
                    binding = new ParsedConditionalExpression(rawExpression);
                    bindingCache.put(rawExpression.intern(), binding);
                }
            }
        }

        return binding;
    }
}
