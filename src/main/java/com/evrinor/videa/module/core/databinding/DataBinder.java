/*
 * Resolves "{...}" bindings inside text into values by mapping each token's leading dotted path to
 * a Bindable source and asking that source for the value. A DataBinder is configured through its
 * Builder with an optional generic Bindable context and an optional component. The screen and
 * component bindables are built from that component once, and the all-default configuration reuses
 * one shared instance. resolve and resolveText find each brace group, strip its braces and pick a
 * Bindable through TYPE_MAP and findBindable, then splice the returned value back into the text,
 * URL-encoded when escape is set. resolveAsync does the same work on a background thread and
 * delivers the result on the main thread.
 */
package com.evrinor.videa.module.core.databinding;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.evrinor.async.UiThread;
import com.evrinor.holder.ValueHolder;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.trie.PrefixIndex;
import com.evrinor.videa.module.core.components.BaseComponent;

import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DataBinder can be used to resolve data bindings from inside of Strings. A binding is defined by a sub-string that
 * starts with a '{' and ends with a '}' - for example "{app.info.version}".
 */
public final class DataBinder
{
    private static final String TAG = Logger.getTag(ComponentTreeSearchBindable.class);

    /**
     * Collects the options for a DataBinder. Every setter returns the builder so calls can be
     * chained, and nothing is checked until build.
     */
    public static final class Builder
    {
        private boolean singleToken = false;
        private boolean escape = false;
        private Bindable context = null;
        private BaseComponent component = null;

        public Builder withContext(Bindable context)
        {
            this.context = context;
            return this;
        }

        public Builder withComponent(BaseComponent component)
        {
            this.component = component;
            return this;
        }

        public Builder withSingleToken(boolean value)
        {
            singleToken = value;
            return this;
        }

        public Builder withEscape(boolean value)
        {
            this.escape = value;
            return this;
        }

        public DataBinder build()
        {
            // When no option differs from its default, the shared instance is returned instead of
            // a new one, since that instance was constructed with exactly these values (false,
            // false, null, null).
            if(context == null && component == null && !singleToken && !escape)
            {
                return DataBinder.getInstance();
            }
            else
            {
                return new DataBinder(singleToken, escape, context, component);
            }
        }
    }

    /**
     * When true, the whole input is treated as one token instead of being scanned for brace
     * groups.
     */
    private final boolean singleToken;
    /**
     * When true, each substituted value is URL-encoded; this applies only in scanning mode, not to
     * a single token.
     */
    private final boolean escape;

    private final Bindable genericContext;
    private final BaseComponent componentContext;
    /**
     * Both are built from componentContext in the constructor and are null when no component was
     * given, so "screen" and "component" tokens then find no bindable.
     */
    private final ComponentTreeSearchBindable screenBindable;
    private final ComponentStateBindable componentStateBindable;

    /**
     * Maps the leading dotted path of a token to the kind of source that resolves it. Several keys
     * nest inside others that have a different type (app.session against app.session.user and
     * app.session.searchquery), so PrefixIndex.find decides which entry applies to such a token.
     */
    private static final PrefixIndex<Bindable.BindableType> TYPE_MAP;

    static
    {
        TYPE_MAP = new PrefixIndex<>();

        TYPE_MAP.add("app.info", Bindable.BindableType.APP_INFO);
        TYPE_MAP.add("app.local", Bindable.BindableType.LOCAL_STORAGE);
        TYPE_MAP.add("app.favorites", Bindable.BindableType.SESSION);
        TYPE_MAP.add("app.session", Bindable.BindableType.SESSION);
        TYPE_MAP.add("app.session.authentication", Bindable.BindableType.SESSION);
        TYPE_MAP.add("app.session.user", Bindable.BindableType.USER_PROFILE);
        TYPE_MAP.add("app.watchHistory", Bindable.BindableType.SESSION);
        TYPE_MAP.add("screen", Bindable.BindableType.SCREEN);
        TYPE_MAP.add("system", Bindable.BindableType.SYSTEM);
        TYPE_MAP.add("component", Bindable.BindableType.COMPONENT);
        TYPE_MAP.add("app.session.searchquery", Bindable.BindableType.GENERIC_JSON);
        TYPE_MAP.add("model", Bindable.BindableType.GENERIC_JSON);
    }

    /**
     * Returns the part of remainderOf after token and its following dot, together with that part
     * split on dots; every "[]" is removed first. Example: token "app.local.uid" and remainderOf
     * "app.local.uid.favs.main[]" give "favs.main" and ["favs","main"]. When nothing follows the
     * token, the path is "" and the array is [""]. Only the token's length is used, not its text,
     * and a remainderOf shorter than token throws StringIndexOutOfBoundsException.
     */
    public static Pair<String, String[]> splitPath(String token, String remainderOf)
    {
        String s = remainderOf.replaceAll("\\[\\]", "");
        int tl = token.length();
        int sl = s.length();
        String pMinusPath = (tl == sl ? "" : s.substring(tl + 1));
        return new Pair<>(pMinusPath, pMinusPath.split("\\."));
    }

    public static DataBinder getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    /**
     * A string is changed only if it is at least two characters long, starts with '{' and ends
     * with '}'; then every brace anywhere in it is removed. "{app.info.version}" becomes
     * "app.info.version", while "app.{x}" is returned unchanged.
     */
    public static String stripBraces(String s)
    {
        if(s.length() >= 2 && s.charAt(0) == '{' && s.charAt(s.length() - 1) == '}')
        {
            return s.replaceAll("[\\{\\}]*", "");
        }
        else
        {
            return s;
        }
    }

    /**
     * Receives the output of resolveAsync on the main thread.
     */
    public interface Callback
    {
        void onResult(String result);
    }

    /**
     * The component-backed bindables are created once here and reused for every token that this
     * instance resolves.
     */
    private DataBinder(boolean singleToken, boolean escape, Bindable genericContext, BaseComponent componentContext)
    {
        this.singleToken = singleToken;
        this.escape = escape;

        this.genericContext = genericContext;
        this.componentContext = componentContext;

        if(componentContext != null)
        {
            this.screenBindable = new ComponentTreeSearchBindable(componentContext);
            this.componentStateBindable = new ComponentStateBindable(componentContext);
        }
        else
        {
            this.screenBindable = null;
            this.componentStateBindable = null;
        }
    }

    /**
     * Runs resolve on a background thread and posts the resolved string back to the main thread.
     * Unresolved tokens are kept, because resolve passes true. callback is invoked there without a
     * null check.
     */
    public final void resolveAsync(final String inString, final Callback callback)
    {
        UiThread.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                final String outString = resolve(inString);
                UiThread.postToMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onResult(outString);
                    }
                });
            }
        });
    }

    /**
     * Resolves all bindings found within the passed in string. Tokens that cannot be resolved are kept as they are.
     *
     * @param inString the string containing bindings
     * @return The string with all resolvable bindings replaced.
     */
    public final String resolve(String inString)
    {
        return resolveText(inString, true);
    }

    /**
     * keepUnresolvedData decides whether a token whose source returns nothing stays as the token
     * text or becomes "null".
     */
    public final String resolveText(String inToken, boolean keepUnresolvedData)
    {
        String out;

        if (!singleToken)
        {
            // The pattern matches only brace groups that contain no other brace, so in "a{b{c}d}"
            // only "{c}" is taken as a token. A new Pattern is compiled on every call.
            Matcher matcher = Pattern.compile("\\{[^\\{\\}]+\\}").matcher(inToken);
            StringBuffer sb = new StringBuffer();
            while (matcher.find())
            {
                String token = resolveToken(stripBraces(matcher.group()), keepUnresolvedData);
                // Encoding happens after resolution, so the encoded text is the value or the kept
                // token, never the braces.
                if (escape) token = Utils.urlEncode(token);
                // quoteReplacement keeps any '$' or '\' in the value from being read as a group
                // reference by appendReplacement.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(token));
            }
            matcher.appendTail(sb);
            out = sb.toString();
        }
        else
        {
            // In single-token mode, the braces are removed only if they wrap the whole input.
            out = resolveToken(stripBraces(inToken), keepUnresolvedData);
        }
        return out;
    }

    /**
     * A token with no matching source is returned unchanged whatever keepUnresolvedData says. Only
     * a token whose source was found but gave null can become "null".
     */
    private String resolveToken(String token, boolean keepUnresolvedData)
    {
        // Find a resolve able to handle the given bindable
        Bindable bindable = findBindable(token);
        String sbFinal = token;
        if(bindable != null)
        {
            // Resolve a value for the provided token
            String resolvedValue = resolveWith(bindable, token, keepUnresolvedData);

            if(resolvedValue != null)
            {
                // If we received some value to replace the token with, use that
                sbFinal = resolvedValue;
            }
            else if(!keepUnresolvedData)
            {
                // Unresolved tokens become the text "null"
                sbFinal = "null";
            }
        }

        return sbFinal;
    }

    /**
     * Folds the keep rule into the value: a null from the bindable becomes the token itself when
     * keepUnresolvedData is true, and null otherwise, which resolveToken then turns into "null".
     */
    private String resolveWith(Bindable bindable, String token, boolean keepUnresolvedData)
    {
        String resolvedValue = (bindable != null ? bindable.bindValue(token) : null);
        return (resolvedValue != null ? resolvedValue : (keepUnresolvedData ? token : null));
    }

    /**
     * Returns null when TYPE_MAP has no match. The SCREEN and COMPONENT cases return the
     * component-backed bindables, and GENERIC_JSON returns genericContext; each of these is null
     * when its context was not supplied. LOCAL_STORAGE and SESSION get the contexts attached
     * through withContext, while the remaining types use their shared instances as they are.
     */
    private Bindable findBindable(String token)
    {
        Bindable.BindableType type = TYPE_MAP.find(token);
        if(type != null)
        {
            switch(type)
            {
                case APP_INFO:
                {
                    return AppInfoBindable.getInstance();
                }
                case LOCAL_STORAGE:
                {
                    return LocalStorageBindable.getInstance().withContext(genericContext);
                }
                case SESSION:
                {
                    return SessionBindable.getInstance().withContext(genericContext, componentContext);
                }
                case USER_PROFILE:
                {
                    return UserProfileBindable.getInstance();
                }
                case SYSTEM:
                {
                    return SystemBindable.getInstance();
                }
                case SCREEN:
                {
                    return screenBindable;
                }
                case COMPONENT:
                {
                    return componentStateBindable;
                }
                case GENERIC_JSON:
                {
                    return genericContext;
                }
            }
        }

        return null;
    }

    /**
     * Holds the all-default instance that getInstance and the Builder return. It is created when
     * InstanceHolder is first used.
     */
    private static final class InstanceHolder
    {
        private static final DataBinder INSTANCE = new DataBinder(false, false, null, null);
    }

    /**
     * Resolves "screen.<id>" tokens by finding the component with that id from the bound component
     * and reading its ValueProvider value. Serializing it, parceling it or asking for its type
     * throws.
     */
    private static final class ComponentTreeSearchBindable implements Bindable
    {
        private final BaseComponent component;

        private ComponentTreeSearchBindable(BaseComponent component)
        {
            this.component = component;
        }

        @Override
        public final String bindValue(String token)
        {
            String componentId = null;
            try
            {
                // Everything after "screen." is taken as the id, dots included. "screen" alone
                // throws here and yields null, and "screen." yields an empty id.
                componentId = token.substring("screen".length() + 1);
            }
            catch(IndexOutOfBoundsException io)
            {
                Logger.error(TAG, "Failed to extract component id from field: " + token);
                return null;
            }

            String value = null;
            if(TextUtils.isEmpty(componentId))
            {
                Logger.error(TAG, "Cannot search for empty component id: [" + token + "] -> [" + componentId + "]");
            }
            else
            {
                final BaseComponent c = component.findComponent(componentId);
                if(c != null)
                {
                    if(c instanceof ValueProvider)
                    {
                        // The holder carries the value out of the main-thread Runnable, because a
                        // local variable captured by an anonymous class must be final.
                        final ValueHolder<Object> data = new ValueHolder<>();

                        // runOnMainAndWait blocks this thread until the read has run. If the wait
                        // is interrupted, the holder may still be empty, which then gives an empty
                        // string.
                        try
                        {
                            // The value is read on the main thread
                            UiThread.runOnMainAndWait(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    data.set(((ValueProvider)c).get());
                                }
                            });
                        }
                        catch (InterruptedException e)
                        {
                            Logger.warn(TAG, "Interrupted while attempting to get data from the found component", e);
                        }
                        // A missing value resolves to an empty string
                        Object r = data.get();
                        value = (r != null ? r.toString() : "");
                    }
                    else
                    {
                        Logger.error(TAG, "Found component with id [" + componentId + "] but it " +
                                "does not implement the required data provider interface!");
                    }
                }
                else
                {
                    Logger.error(TAG, "Could not find component with id [" + componentId + "]!");
                }
            }

            return value;
        }

        @Override
        public final void dump(OutputStream out)
        {
            throw new RuntimeException("This bindable should never be serialized");
        }

        @Override
        public final BindableType getType()
        {
            throw new RuntimeException("This bindable has no type associated with it");
        }

        @Override
        public final int describeContents()
        {
            throw new RuntimeException("This bindable should never be parceled");
        }

        @Override
        public final void writeToParcel(Parcel out, int flags)
        {
            throw new RuntimeException("This bindable should never be parceled");
        }

        /**
         * create throws, so this creator can never rebuild the bindable from a Parcel.
         */
        public final Parcelable.Creator<ComponentTreeSearchBindable> creator = new BindableParcelCreator()
        {
            @Override
            protected Bindable createBindable(BindableType type, Parcel in)
            {
                return create(type, in);
            }

            @Override
            public Object[] newArray(int i)
            {
                return createArray(i);
            }

            public final ComponentTreeSearchBindable[] createArray(int size)
            {
                return new ComponentTreeSearchBindable[size];
            }

            protected final ComponentTreeSearchBindable create(BindableType type, Parcel in)
            {
                // Nope
                throw new RuntimeException("This bindable should never be parceled");
            }
        };
    }

    /**
     * The ComponentStateBindable can be used to evaluate programmatic indicators such as
     * <code>{component.focused}</code> or <code>{component.parent.childFocused}</code>.
     */
    public static final class ComponentStateBindable implements Bindable
    {
        private static final String TAG = Logger.getTag(ComponentStateBindable.class);

        // All of the available REGEX for property evaluation
        private static final Pattern PARENT_PATTERN = Pattern.compile("(\\.parent)(?=\\.)");

        // Matches any focus related component token
        public static final Pattern COMPONENT_PATTERN = Pattern.compile(
                "(component\\.(?:parent\\.)*(?:focused|parentFocused|childFocused))");
        /**
         * All three focus patterns are applied with matches(), so a token must consist of exactly
         * "component", any number of ".parent" steps and the one focus word.
         * "component.parent.focused" matches FOCUSED_PATTERN, while "component.focused.x" matches
         * none of them.
         */
        private static final Pattern FOCUSED_PATTERN = Pattern.compile(
                "(component\\.(?:parent\\.)*focused)");
        private static final Pattern CHILD_FOCUSED_PATTERN = Pattern.compile(
                "(component\\.(?:parent\\.)*childFocused)");
        private static final Pattern PARENT_FOCUSED_PATTERN = Pattern.compile(
                "(component\\.(?:parent\\.)*parentFocused)");

        // The component resolvers for property tokens
        private static final PrefixIndex<ComponentResolver> RESOLVERS;

        /**
         * Tokens under component.descendant and under component.ancestor both go to
         * resolveComponentProperty, which in either case searches with findComponent from the
         * bound component. Any other token falls back to FOCUSED_RESOLVER in bindValue.
         */
        static
        {
            RESOLVERS = new PrefixIndex<>();

            RESOLVERS.add("component.descendant", new ComponentResolver()
            {
                @Override
                public final String resolve(BaseComponent component, String inToken)
                {
                    return resolveComponentProperty(component, inToken, "component.descendant");
                }
            });

            RESOLVERS.add("component.ancestor", new ComponentResolver()
            {
                @Override
                public final String resolve(BaseComponent component, String inToken)
                {
                    return resolveComponentProperty(component, inToken, "component.ancestor");
                }
            });
        }

        private final BaseComponent component;

        private ComponentStateBindable(BaseComponent component)
        {
            this.component = component;
        }

        /**
         * FOCUSED_RESOLVER is declared further down but is only read here, at call time, which is
         * after the class's static initialization has finished.
         */
        @Override
        public final String bindValue(String token)
        {
            // Find the appropriate resolver
            final ComponentResolver resolver = RESOLVERS.findOrDefault(token, FOCUSED_RESOLVER);
            String value = null;
            if(resolver != null)
            {
                value = resolver.resolve(component, token);
            }
            else
            {
                Logger.error(TAG, "Could not determine which component value you want to bind to: " + token);
            }

            return value;
        }

        // Evaluates tokens such as {component.descendant.id.property} against the component found by id
        private static String resolveComponentProperty(BaseComponent component, String token, String fromToken)
        {
            // The list of tokens that make up the edit field
            String[] fieldParts = null;
            // The length check keeps substring from throwing when nothing follows the prefix and
            // its dot. "component.descendant.header.visible" gives ["header","visible"].
            if (token.length() > fromToken.length() + 1) // strip away 'component.[descendant/ancestor].'
            {
                fieldParts = token.substring(fromToken.length() + 1).split("\\.");
            }

            String value = null;
            // Only an id followed by a property is accepted. "component.descendant.header" or
            // "component.descendant.a.b.c" is logged and returns null.
            if (fieldParts == null || fieldParts.length != 2)
            { // [id, property]
                Logger.error(TAG, "Failed to determine component property reference from field: " + token);
            }
            else if (TextUtils.isEmpty(fieldParts[0]) || TextUtils.isEmpty(fieldParts[1]))
            {
                Logger.error(TAG, "Failed to determine component property reference from field: " + token);
            }
            else
            {
                // Find the target component by its id
                final BaseComponent c = component.findComponent(fieldParts[0]);

                if (c == null)
                {
                    Logger.error(TAG, "Failed to find component matching required target id: " + fieldParts[0]);
                }
                else
                {
                    // Read the requested property from the found component
                    Object r = c.getProperty(fieldParts[1]);

                    // A non-null property is turned into text with String.valueOf, so a Boolean
                    // true becomes "true". A null property leaves value null.
                    if (r != null)
                        value = String.valueOf(r);
                    else
                        Logger.warn(TAG, "Component does not have a valid value for property: " + fieldParts[1]);
                }
            }

            return value;
        }

        /**
         * Climbs one getParent() for each ".parent" that is followed by another dot, so
         * "component.parent.parent.focused" climbs two levels, and a trailing ".parent" is not
         * counted. Returns null when the start component is null or the chain of parents ends
         * before all steps are taken.
         */
        public static BaseComponent resolveParent(final BaseComponent component, String token)
        {
            BaseComponent targetComponent = component;
            if(targetComponent != null)
            {
                // Pass through each parent token
                for(Matcher m = PARENT_PATTERN.matcher(token); m.find(); )
                {
                    // We need to step up to a desired parent
                    targetComponent = targetComponent.getParent();
                    if(targetComponent == null)
                    {
                        // We ran out of parents
                        Logger.warn(TAG, "Attempted to reference a parent component from a component which does not have one");
                        break;
                    }
                }
            }
            else
            {
                Logger.warn(TAG, "Attempted to reference a parent component from a component which does not have one");
                targetComponent = null;
            }

            // We have found our parent
            return targetComponent;
        }

        /**
         * Default resolver for tokens not claimed by RESOLVERS. It climbs to the referenced
         * ancestor, then answers from that component's isFocusable, hasFocusedChild and
         * hasFocusedParent, depending on which focus pattern the whole token matches. Any other
         * token, such as "component.size", and a climb that runs out of parents both give null.
         */
        private static final ComponentResolver FOCUSED_RESOLVER = new ComponentResolver()
        {
            @Override
            public final String resolve(BaseComponent component, String token)
            {
                // Resolve the parent component first
                final BaseComponent parentComponent = resolveParent(component, token);
                if(parentComponent != null)
                {
                    // Depending on the type of focused field requested, we return a slightly different value
                    if(FOCUSED_PATTERN.matcher(token).matches())
                    {
                        // Requesting simple non recursive focus
                        return Boolean.toString(parentComponent.isFocusable());
                    }
                    else if(CHILD_FOCUSED_PATTERN.matcher(token).matches())
                    {
                        // The requested component or one of its children is focused
                        return Boolean.toString(parentComponent.isFocusable() || parentComponent.hasFocusedChild());
                    }
                    else if(PARENT_FOCUSED_PATTERN.matcher(token).matches())
                    {
                        // The requested component or its parent is focused
                        return Boolean.toString(parentComponent.isFocusable() || parentComponent.hasFocusedParent());
                    }
                }

                // We could not evaluate this as a component research field
                return null;
            }
        };

        /**
         * These three tests use the same full-match patterns as FOCUSED_RESOLVER, so callers can
         * tell the token kinds apart without resolving anything.
         */
        public static boolean isFocusedToken(String focusToken)
        {
            return FOCUSED_PATTERN.matcher(focusToken).matches();
        }

        public static boolean isChildFocusedToken(String focusToken)
        {
            return CHILD_FOCUSED_PATTERN.matcher(focusToken).matches();
        }

        public static boolean isParentFocusedToken(String focusToken)
        {
            return PARENT_FOCUSED_PATTERN.matcher(focusToken).matches();
        }

        /**
         * True when value contains "component.descendant.<componentId>." anywhere. For id
         * "header", the text "{component.descendant.header.visible}" counts, but
         * "{component.descendant.headerBar.visible}" does not, because of the trailing dot.
         */
        public static boolean referencesDescendant(String componentId, String value)
        {
            String prefix = "component.descendant." + componentId + ".";
            return value.contains(prefix);
        }

        @Override
        public final void dump(OutputStream out)
        {
            throw new RuntimeException("This bindable should never be serialized");
        }

        @Override
        public final BindableType getType()
        {
            throw new RuntimeException("This bindable has no type associated with it");
        }

        @Override
        public final int describeContents()
        {
            throw new RuntimeException("This bindable should never be parceled");
        }

        @Override
        public final void writeToParcel(Parcel out, int flags)
        {
            throw new RuntimeException("This bindable should never be parceled");
        }

        /**
         * As with the screen bindable, create throws, so this creator can never restore an
         * instance.
         */
        public final Parcelable.Creator<ComponentStateBindable> creator = new BindableParcelCreator()
        {
            @Override
            protected Bindable createBindable(BindableType type, Parcel in)
            {
                return create(type, in);
            }

            @Override
            public Object[] newArray(int i)
            {
                return createArray(i);
            }

            public final ComponentStateBindable[] createArray(int size)
            {
                return new ComponentStateBindable[size];
            }

            protected final ComponentStateBindable create(BindableType type, Parcel in)
            {
                // Nope
                throw new RuntimeException("This bindable should never be parceled");
            }
        };

        // The internal interface which describes something that is capable of resolving a token into some value from
        // a provided component
        private interface ComponentResolver
        {
            public abstract String resolve(BaseComponent component, String token);
        }
    }
}
