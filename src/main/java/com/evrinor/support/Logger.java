/*
 * Sends messages to android.util.Log at five levels, each with and without a Throwable, behind one
 * shared on/off flag, and builds log tags from class names. Every logging method tests the flag
 * first and passes its message through String.valueOf.
 */
package com.evrinor.support;

import android.util.Log;

/**
 * Static logging front end over {@link android.util.Log}, with tags made from class names.
 */
public final class Logger
{
    /**
     * Shared by every logging method. It is volatile so a value written on one thread is seen by
     * the others without locking. It starts true, so logging is on until changed.
     */
    private static volatile boolean enabled = true;

    private Logger()
    {
    }

    /**
     * The tag for a class: its simple name (for an anonymous or local class, the part of the binary
     * name after the package).
     */
    public static String getTag(final Class<?> p_Class)
    {
        return getTag(p_Class, 0);
    }

    /**
     * The tag for a class, cut to at most p_MaxLength characters when p_MaxLength is positive.
     */
    public static String getTag(final Class<?> p_Class, final int p_MaxLength)
    {
        String tag = p_Class.getSimpleName();

        // getSimpleName is empty for an anonymous class, so the binary name is cut after its last
        // dot instead, e.g. "com.x.Outer$1" gives "Outer$1".
        if(tag.isEmpty())
        {
            final String name = p_Class.getName();
            tag = name.substring(name.lastIndexOf('.') + 1);
        }

        // Zero or a negative maximum means no cut. For example, "FontManager" with a maximum of 4
        // gives "Font", and with 20 it is returned unchanged.
        return (p_MaxLength > 0 && tag.length() > p_MaxLength) ? tag.substring(0, p_MaxLength) : tag;
    }

    /**
     * The tag for an object's runtime class.
     */
    public static String getTag(final Object p_Object)
    {
        // A null object gets the literal tag "null" rather than a NullPointerException from
        // getClass.
        return (p_Object == null) ? "null" : getTag(p_Object.getClass());
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static void verbose(final String p_Tag, final String p_Message)
    {
        if(enabled)
        {
            // String.valueOf turns a null message into the text "null", so Log never receives a
            // null message.
            Log.v(p_Tag, String.valueOf(p_Message));
        }
    }

    public static void verbose(final String p_Tag, final String p_Message, final Throwable p_Error)
    {
        if(enabled)
        {
            Log.v(p_Tag, String.valueOf(p_Message), p_Error);
        }
    }

    public static void debug(final String p_Tag, final String p_Message)
    {
        if(enabled)
        {
            Log.d(p_Tag, String.valueOf(p_Message));
        }
    }

    public static void debug(final String p_Tag, final String p_Message, final Throwable p_Error)
    {
        if(enabled)
        {
            Log.d(p_Tag, String.valueOf(p_Message), p_Error);
        }
    }

    public static void info(final String p_Tag, final String p_Message)
    {
        if(enabled)
        {
            Log.i(p_Tag, String.valueOf(p_Message));
        }
    }

    public static void info(final String p_Tag, final String p_Message, final Throwable p_Error)
    {
        if(enabled)
        {
            Log.i(p_Tag, String.valueOf(p_Message), p_Error);
        }
    }

    public static void warn(final String p_Tag, final String p_Message)
    {
        if(enabled)
        {
            Log.w(p_Tag, String.valueOf(p_Message));
        }
    }

    public static void warn(final String p_Tag, final String p_Message, final Throwable p_Error)
    {
        if(enabled)
        {
            Log.w(p_Tag, String.valueOf(p_Message), p_Error);
        }
    }

    public static void error(final String p_Tag, final String p_Message)
    {
        if(enabled)
        {
            Log.e(p_Tag, String.valueOf(p_Message));
        }
    }

    public static void error(final String p_Tag, final String p_Message, final Throwable p_Error)
    {
        if(enabled)
        {
            Log.e(p_Tag, String.valueOf(p_Message), p_Error);
        }
    }
}
