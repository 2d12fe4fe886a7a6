/*
 * Wraps a Gson JsonObject as a Bindable and provides static helpers that resolve dotted paths
 * inside JSON trees. A path is split into keys by splitPath and walked one key at a time through
 * resolveKey, which handles member names, [n] indexes and [] array lengths. findStringByKeys then
 * turns the element into a string, and bindValue sends binding lookups through that chain.
 * bindElement goes the other way: it copies a tree, resolves every string through a DataBinder and
 * retypes results that look numeric or boolean.
 */
package com.evrinor.videa.module.core.cms.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evrinor.support.AndroidUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cms.models.parsers.Parser;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.BindableParcelCreator;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Provides the expected implementation of Bindable for JSON structures.
 */
public class BindableJson implements Bindable {

    private static final String TAG = Logger.getTag(BindableJson.class);
    /**
     * The public constructor keeps the passed object and getJson returns it unchanged, so callers
     * share the same mutable tree.
     */
    private final JsonObject json;

    @SuppressWarnings("WeakerAccess")
    public BindableJson(JsonObject json) {

        this.json = json;
    }

    /**
     * Reads only the JSON text, not the type marker that writeToParcel writes before it; any Gson
     * failure, such as text that is not an object, becomes a ParserException.
     */
    protected BindableJson(Parcel from) throws Parser.ParserException {

        try {

            json = new JsonParser().parse(from.readString()).getAsJsonObject();

        } catch (RuntimeException e) {

            throw new Parser.ParserException(e);
        }
    }

    /**
     * Any RuntimeException from reading is rethrown as an IOException, so callers handle one
     * checked type; this includes content that is not a JSON object.
     */
    public BindableJson(InputStream is) throws IOException {

        try {

            this.json = AndroidUtils.readJson(is).getAsJsonObject();

        } catch (RuntimeException e) {

            throw new IOException(e);
        }
    }

    public final JsonObject getJson() {

        return this.json;
    }

    @Override
    public String bindValue(String currentIdentifier) {

        return findString(this.json, currentIdentifier);
    }

    @Override
    public void dump(OutputStream os) throws IOException {

        AndroidUtils.writeJson(this.json, os);
    }

    protected String getLogTag() {

        return TAG;
    }

    @Override
    public BindableType getType() {

        return BindableType.JSON;
    }

    /**
     * Splits on literal dots and drops a leading "model" segment, so "model.items[0].title" gives
     * ["items[0]", "title"]. Plain "model" gives an empty array, which findElementByKeys turns
     * into null.
     */
    private static String[] splitPath(String path) {

        final String[] tokens = path.split(Pattern.quote("."));
        final String[] normalizedTokens;

        if (tokens.length > 0) {

            switch (tokens[0]) {

                case "model":

                    normalizedTokens = new String[Math.max(tokens.length - 1, 0)];
                    System.arraycopy(tokens, 1, normalizedTokens, 0, tokens.length - 1);
                    break;

                default:

                    normalizedTokens = tokens;
                    break;
            }

        } else {

            normalizedTokens = new String[0];
        }

        return normalizedTokens;
    }

    public static String findString(JsonElement json, String path) {

        final String[] keys = splitPath(path);
        return findStringByKeys(json, keys);
    }

    /**
     * Primitives come back through getAsString; when Gson refuses, as for objects or JSON null,
     * the element's JSON text is returned instead.
     */
    private static String findStringByKeys(JsonElement json, String[] keys) {

        final JsonElement element = findElementByKeys(json, keys);
        String result;

        if (element != null) {

            try {

                result = element.getAsString();

            } catch (RuntimeException e) {

                result = element.toString();
            }

        } else {

            result = null;
        }

        return result;
    }

    public static JsonElement findElement(JsonElement json, String path) {

        final String[] keys = splitPath(path);
        return findElementByKeys(json, keys);
    }

    /**
     * Feeds each key's result into the next step. The previous key only labels warnings, starting
     * as "root". A RuntimeException from a wrong-typed step, such as reading a member of a
     * primitive, is logged and gives null instead of propagating.
     */
    private static JsonElement findElementByKeys(JsonElement json, String[] keys) {

        JsonElement result;

        if (keys.length == 0) {

            result = null;

        } else {

            try {

                JsonElement next = json;
                String nextKey = "root";

                for (String key : keys) {

                    next = resolveKey(next, key, nextKey);
                    nextKey = key;
                }

                result = next;

            } catch (RuntimeException e) {

                Logger.error(TAG, "Failed to find field " + Arrays.toString(keys), e);
                result = null;
            }
        }

        return result;
    }

    /**
     * Resolves one key by recursion; a null element or an empty key ends it and returns the
     * element unchanged. Example: for "items[0][1]" the member "items" is looked up first, then
     * "[0][1]" selects index 0, then "[1]" selects index 1 of that, and the empty remainder
     * returns the final element.
     */
    @SuppressWarnings("ConstantConditions")
    private static JsonElement resolveKey(JsonElement next, String key, String accessKey) {

        JsonElement result;

        if ((next == null) || TextUtils.isEmpty(key)) {

            result = next;

        } else if (key.startsWith("[")) {

            try {

                // "[]" yields the array's size as a number, so "list[]" on a three-element array
                // gives 3; indexes after it are ignored.
                if (key.charAt(1) == ']') {

                    if (key.length() > 2) {

                        Logger.warn(TAG, "Found marker for array length but there are additional tokens; additional tokens ignored: " + key.substring(2));
                    }

                    next = next.getAsJsonArray();
                    result = new JsonPrimitive(((JsonArray) next).size());

                } else {

                    // The text between "[" and the first "]" must be a decimal index. A
                    // non-number, a missing "]" or an out-of-range index lands in the catch below
                    // and yields null.
                    final int index = Integer.parseInt(key.substring(1, key.indexOf("]")));
                    next = next.getAsJsonArray();
                    next = ((JsonArray) next).get(index);

                    result = resolveKey(next, key.indexOf(']') == key.length() ? null : key.substring(key.indexOf(']') + 1), accessKey + "[" + index + "]");
                }

            } catch (NumberFormatException | IndexOutOfBoundsException e) {

                Logger.warn(TAG, "Failed to extract array value; assume null: " + accessKey + " @ " + key + " (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")");
                result = null;
            }

        } else if (key.indexOf('[') == -1) {

            // For a plain member name, a missing member gives null through the recursive call. A
            // non-object element throws IllegalStateException, which findElementByKeys catches.
            next = next.getAsJsonObject();
            result = resolveKey(((JsonObject) next).get(key), null, key);

        } else {

            final String accessToken = key.substring(0, key.indexOf('['));
            next = next.getAsJsonObject();
            result = resolveKey(((JsonObject) next).get(accessToken), key.substring(accessToken.length()), accessToken);
        }

        return result;
    }

    /**
     * Returns a new tree of the same shape with every string value passed through binder.resolve;
     * other primitives and JSON null are returned as the same instance. A resolved "true" or
     * "false", in any case, becomes a boolean. Digits with an optional leading minus and at most
     * one dot become a number; anything else stays a string. Example: "-12" becomes the long -12,
     * "3.50" the double 3.5, while "1.2.3" and "12a" stay strings.
     */
    public static JsonElement bindElement(DataBinder binder, JsonElement input) {

        JsonElement result;

        if (input == null) {

            result = null;

        } else if (input.isJsonArray()) {

            final JsonArray array = new JsonArray();
            final JsonArray original = input.getAsJsonArray();

            for (JsonElement element : original) {

                array.add(bindElement(binder, element));
            }

            result = array;

        } else if (input.isJsonObject()) {

            final JsonObject object = new JsonObject();
            final JsonObject original = input.getAsJsonObject();

            for (Map.Entry<String, JsonElement> entry : original.entrySet()) {

                object.add(entry.getKey(), bindElement(binder, entry.getValue()));
            }

            result = object;

        } else if (input.isJsonPrimitive() && input.getAsJsonPrimitive().isString()) {

            final String asString = input.getAsString();

            if (asString != null) {

                final String resolved;

                resolved = binder.resolve(asString);

                if (resolved.equalsIgnoreCase("true")) {

                    result = new JsonPrimitive(true);

                } else if (resolved.equalsIgnoreCase("false")) {

                    result = new JsonPrimitive(false);

                } else {

                    final char[] chars = resolved.toCharArray();

                    if (chars.length == 0) {

                        result = new JsonPrimitive(resolved);

                    } else {

                        boolean dotPresent = false;

                        // Any character other than a leading minus, a digit or a single dot ends
                        // the scan early and keeps the string; "1.2.3" returns at its second dot.
                        for (int i = 0; i < chars.length; ++i) {

                            if ((i == 0) && (chars[i] == '-')) {

                                //allowed

                            } else if (chars[i] == '.') {

                                if (dotPresent) {

                                    result = new JsonPrimitive(resolved);
                                    return result;

                                } else {

                                    dotPresent = true;
                                }

                            } else if (!Character.isDigit(chars[i])) {

                                result = new JsonPrimitive(resolved);
                                return result;
                            }
                        }

                        final Number value;

                        // Strings that pass the scan can still fail to parse, such as "-", "." or
                        // "99999999999999999999" beyond the long range; these are logged and kept
                        // as strings.
                        try {

                            if (dotPresent) {

                                value = Double.parseDouble(resolved);

                            } else {

                                value = Long.parseLong(resolved);
                            }

                            result = new JsonPrimitive(value);

                        } catch (NumberFormatException e) {

                            Logger.error(TAG, "Thought we found a number but we could nto parse it into one: " + resolved, e);
                            result = new JsonPrimitive(resolved);
                        }
                    }
                }

            } else {

                result = null;
            }

        } else {

            result = input;
        }

        return result;
    }

    @Override
    public String toString() {

        return this.json.toString();
    }

    /**
     * createBindable ignores the type argument, since each instance is rebuilt from the JSON
     * payload alone.
     */
    public static final Parcelable.Creator<BindableJson> CREATOR =
            new BindableParcelCreator<BindableJson>() {

                @Override
                protected BindableJson createBindable(BindableType type, Parcel from) throws Parser.ParserException {

                    return new BindableJson(from);
                }

                @Override
                public final BindableJson[] newArray(int size) {

                    return new BindableJson[size];
                }
            };

    @Override
    public final int describeContents() {

        // no special contents: the type marker is written as data
        return 0;
    }

    @Override
    public void writeToParcel(Parcel to, int flags) {

        // type marker first, then the payload
        to.writeInt(getType().getMarker());

        // json object have to be explicitly written to parcels; they can't be parcelized
        to.writeString(this.getJson().toString());
    }
}
