package com.evrinor.videa.module.core.cms.models.parsers;

import android.text.TextUtils;

import com.evrinor.videa.module.core.cms.models.BindableJson;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Abstract Json-only subclass of `AbstractFieldParser` that adds Json-specific handling.
 */
public abstract class AbstractJsonParser extends AbstractFieldParser<JsonElement, JsonObject>
{
    // ////////
    // CONSTRUCTION
    // ////////
    
    /**
     * Constructor
     *
     * @param universalTargetField Universal field targeted by this parser. This is optional, and can be set to null if
     *                             a field name is to be defined at runtime.
     */
    protected AbstractJsonParser(final String universalTargetField)
    {
        super(universalTargetField);
    }
    
    // ////////
    // METHODS  (Parser)
    // ////////
    
    /**
     * Base implementation of `parseItems` for all Json-based parsers. This implementation handles both linear Json data
     * (objects and arrays of objects) and hierarchical Json data, as defined by the optional String argument.
     *
     * @param items  Object representing the top-level feed object, to be parsed.
     * @param params Optional, additional parameters specific to this parser. If the first parameter in this array is of
     *               the type String, then that string is parsed as a hierarchical field map (for example, say we want
     *               to target the field 'foo.bar'. This would mean 'foo' as an object with field 'bar', whose value
     *               string is the field to be parsed. `BindableJson.findElement` handles this data filtration.
     *
     * @return The `CMSAssets` extracted from the feed.
     *
     * @throws ParserException Thrown if an errors occurs while parsing the raw data.
     */
    @Override
    public final List<CMSAsset> parseItems(final JsonElement items, final Object... params) throws ParserException
    {
        // verify json input
        this.validate(items);

        // get target
        final String field;
        // Only a String in the first slot overrides the universal field. Any other type there is
        // ignored without error, and the constructor field is used instead.
        if((params != null) && (params.length > 0))
        {
            if(params[0] instanceof String)
            {
                field = (String)params[0];
            }
            else
            {
                field = this.getFieldName();
            }
        }
        else
        {
            field = this.getFieldName();
        }

        // attempt to parse content
        try
        {
            // see if we need to drill-down
            final List<CMSAsset> contentItems;
            // TextUtils.isEmpty covers both null and "", so either one parses the whole feed root.
            if(!TextUtils.isEmpty(field))
            {
                // The field may be a dotted path. For example, "foo.bar" resolves to the member
                // "bar" of the object "foo".
                final JsonElement contentItem = BindableJson.findElement(items, field);

                // ensure we have a consumable object
                if(contentItem == null)
                {
                    // A missing path is reported, not treated as an empty result. This
                    // ParserException is checked, so the RuntimeException catch below lets it pass
                    // through unchanged.
                    throw new ParserException("Could not navigate to target Json field: " + field);
                }

                contentItems = this.parseElement(contentItem);
            }
            else
            {
                contentItems = this.parseElement(items);
            }

            return contentItems;
        }
        catch(RuntimeException e)
        {
            // Runtime failures from findElement or parsing are wrapped, so callers get only the
            // declared exception.
            throw new ParserException(e);
        }
    }
    
    /**
     * Base implementation of `parseText` for all Json-based parsers. This implementation verifies that the target
     * string can be converted into properly-formed Json, then redirects to `parseArray` or `parseObject` as appropriate
     * to handle proper parsing.
     *
     * @param json String containing the raw Json content
     *
     * @return Consumable representation of the Json content.
     *
     * @throws ParserException Thrown if an errors occurs while parsing the raw data.
     */
    @Override
    @SneakyThrows
    public final List<CMSAsset> parseText(final String json)
    {
        // attempt to generate json to start with
        try
        {
            // parseText never applies the universal field. The parsed root is validated and handed
            // straight to parseElement, so a feed that parseItems would open at "data" or
            // "entries" is read from its top level here.
            final JsonElement contentRoot = new JsonParser().parse(json);

            // ensure we have a consumable object
            this.validate(contentRoot);

            return this.parseElement(contentRoot);
        }
        catch(JsonSyntaxException e)
        {
            // Only Gson syntax errors are wrapped here. @SneakyThrows lets this checked exception,
            // and the ones from parseElement, escape a method that declares none. A runtime
            // failure inside validate leaves unwrapped.
            throw new ParserException(e);
        }
    }

    // ////////
    // METHODS
    // ////////

    /**
     * Assuming the supplied JsonElement is already valid, this method redirects parsing based on whether the element is
     * a JsonArray or JsonObject.
     *
     * @param element Element defining a set of JSON content to be parsed.
     *
     * @return Consumable content, as comprised of `CMSAsset`s.
     */
    private List<CMSAsset> parseElement(final JsonElement element) throws ParserException
    {
        // determine if we are dealing with an single content item, multiple items, or a large hierarchy
        try
        {
            // Any element that is not an array is taken as an object. A primitive or JsonNull
            // fails in getAsJsonObject, and that failure is wrapped below.
            return element instanceof JsonArray ? this.parseArray(element.getAsJsonArray()) :
                    this.parseObject(element.getAsJsonObject());
        }
        catch(RuntimeException e)
        {
            throw new ParserException(e);
        }
    }

    /**
     * Assuming the supplied JsonObject has already been validated, this method handles the parsing of that object,
     * taking into account whether it represents a single content item or a list of items that must be iterated over.
     *
     * @param object Object defining a set of JSON content to be parsed.
     *
     * @return Consumable content, as comprised of `CMSAsset`s.
     *
     * @throws ParserException Thrown if an errors occurs while parsing the raw data.
     */
    private List<CMSAsset> parseObject(final JsonObject object) throws ParserException
    {
        // parse json content
        try
        {
            // The multi-item reading wins whenever every member value is an object.
            // {"a":{..},"b":{..}} gives two assets, {"title":"x","img":{..}} gives one asset, and
            // {} gives an empty list.
            try
            {
                // we first try to handle this object as a MULTI-item feed
                final Set<Map.Entry<String, JsonElement>> entitlementEntries = object.entrySet();
                final List<CMSAsset> multiItemContentList =
                        new ArrayList<>(entitlementEntries.size());

                for(final Map.Entry<String, JsonElement> entitlementEntry : entitlementEntries)
                {
                    if(!entitlementEntry.getValue().isJsonObject())
                    {
                        // The first non-object value aborts the multi-item attempt and throws away
                        // the items already parsed.
                        throw new IllegalArgumentException();
                    }

                    // An IllegalArgumentException raised inside parseItem also lands in the
                    // single-item fallback, so the whole object is then parsed once more as one
                    // item.
                    multiItemContentList.add(this.parseItem(entitlementEntry.getValue().getAsJsonObject()));
                }

                // return multi-object content
                return multiItemContentList;
            }
            catch(IllegalArgumentException e)
            {
                // then, as a backup, we try a SINGLE-item feed and return a singular content item
                return Collections.singletonList(this.parseItem(object));
            }
        }
        catch(RuntimeException e)
        {
            // Also catches failures from the single-item fallback, so a parseItem error surfaces
            // as ParserException.
            throw new ParserException(e);
        }
    }

    /**
     * Assuming the supplied JsonArray has already been validated, this method handles the parsing of that array, taking
     * iterating through the given array and converting each entry into a conforming `CMSAsset`.
     *
     * @param array Array defining a list of JSON object to be parsed.
     *
     * @return Consumable content, as comprised of `CMSAsset`s.
     *
     * @throws ParserException Thrown if an errors occurs while parsing the raw data.
     */
    private List<CMSAsset> parseArray(final JsonArray array) throws ParserException
    {
        // parse json content
        try
        {
            final List<CMSAsset> listContentList = new ArrayList<>(array.size());

            // create content json items
            for(final JsonElement element : array)
            {
                // One element that is not an object fails the whole array. No partial list is
                // returned, and input order is kept.
                listContentList.add(this.parseItem(element.getAsJsonObject()));
            }

            // return list content
            return listContentList;
        }
        catch(RuntimeException e)
        {
            throw new ParserException(e);
        }
    }
}
