package com.evrinor.support;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Some generic utility methods.
 */
public final class Utils
{
    private static final String TAG = Logger.getTag(Utils.class);

    /*
    **
    ** Collection Utilities
    **
     */

    public static <T> ArrayList<T> toList(Iterator<T> p_Iterator)
    {
        return toLimitedList(p_Iterator, -1);
    }

    public static <T> ArrayList<T> toLimitedList(Iterator<T> p_Iterator, int p_Limit)
    {
        // A negative limit means no limit. A limit of 0 returns an empty list without reading the
        // iterator.
        final ArrayList<T> list = new ArrayList<>((p_Limit >= 0) ? p_Limit : 0);

        if(p_Limit < 0)
        {
            while(p_Iterator.hasNext())
            {
                list.add(p_Iterator.next());
            }
        }
        else
        {
            while(p_Iterator.hasNext() && (list.size() < p_Limit))
            {
                list.add(p_Iterator.next());
            }
        }

        return list;
    }

    /**
     * Used to transform the key/value combinations in the given {@link android.os.Bundle} into a string.
     *
     * @param p_Bundle - The bundle whose key/values should be printed.
     * @return An section of the log entry detailing the keys and values of the bundle.
     */
    public static String bundleToString(final Bundle p_Bundle)
    {
        if(p_Bundle == null)
        {
            return "";
        }

        final StringBuilder logMsg = new StringBuilder(p_Bundle.toString());
        logMsg.append(":\n");

        for(Iterator<String> iter = p_Bundle.keySet().iterator(); iter.hasNext();)
        {
            final String key = iter.next();
            final Object value = p_Bundle.get(key);

            if(value != null)
            {
                logMsg.append(String.format("[%s -> %s (%s)]", key, value.toString(), value.getClass().getName()));
            }
            else
            {
                // A null value prints as "[key -> null (unknown)]".
                logMsg.append(String.format("[%s -> %s (%s)]", key, "null", "unknown"));
            }

            if(iter.hasNext())
            {
                logMsg.append(",\n");
            }
        }

        return logMsg.toString();
    }

    /**
     * Used to convert a {@link java.util.Collection} into a simple string containing a comma delimited list of the objects. The format of the string is:
     * "{a, b, c, ...}". Objects using the class default {@link Object#toString()} implementation will result in the delimiter separated list of the
     * instance references of the objects in the list.
     *
     * @param p_Collection - The {@link java.util.Collection} of objects.
     * @return The string representing the {@link java.util.Collection} of objects.
     */
    public static <T> String collectionToString(final Collection<T> p_Collection)
    {
        return collectionToStringWith(p_Collection, new Formatter<T>()
        {
            @Override
            public final String format(final T p_Entry)
            {
                return String.valueOf(p_Entry);
            }
        });
    }

    public static <T> String collectionToStringWith(final Collection<T> p_Collection, final Formatter<T> p_Formatter)
    {
        final StringBuilder builder = new StringBuilder("{");

        // A null or empty collection gives "{}".
        if(!(p_Collection == null || p_Collection.isEmpty()))
        {
            final Iterator<T> iter = p_Collection.iterator();

            builder.append(p_Formatter.format(iter.next()));

            while(iter.hasNext())
            {
                builder.append(", ").append(p_Formatter.format(iter.next()));
            }
        }

        builder.append("}");

        return builder.toString();
    }

    /*
    **
    ** Number Utilities
    **
     */

    /**
     * Checks a string for it's validity as a number.
     *
     * @return a {@code Number} object if valid, or null if not a valid number.
     */
    public static final Number parseNumber(final String p_String)
    {
        // A null string throws NullPointerException; an empty one gives null.
        final char[] chars = p_String.toCharArray();
        if(chars.length == 0)
        {
            return null;
        }

        boolean isFloatingPoint = false;
        char val;

        int i = 0;
        while(i < chars.length)
        {
            val = chars[i];

            // A minus sign is accepted only as the first character.
            if((i == 0) && (val == '-'))
            {
                // negative sign at the start of number, ignore
            }
            else if(val == '.')
            {
                if(isFloatingPoint)
                {
                    // more than one decimal point
                    return null;
                }
                else
                {
                    isFloatingPoint = true;
                }
            }
            else if(!Character.isDigit(val))
            {
                // Non-numeric
                return null;
            }

            ++i;
        }

        try
        {
            // A decimal point selects Double, otherwise Long: "1." gives 1.0 and "42" gives 42.
            return (isFloatingPoint) ? (Number) Double.valueOf(Double.parseDouble(p_String)) : Long.valueOf(Long.parseLong(p_String));
        }
        catch(NumberFormatException e)
        {
            // Input that passes the scan but cannot be parsed, such as "-", "." or a value beyond
            // the range of long, is not a valid number.
            return null;
        }
    }

    /*
    **
    ** Display Utilities
    **
     */

    /**
     * Used to render a duration measured in seconds as a displayable Hours:Minutes:Seconds. The Hours will only be included if specified by the caller.
     *
     * @param p_Duration - The duration in seconds to be rendered.
     * @return A the duration rendered for display
     */
    public static String formatDuration(long p_Duration, boolean p_IncludeHours)
    {
        boolean positive = p_Duration >= 0;

        if(!positive)
        {
            p_Duration = -p_Duration;
        }

        long hours = (p_Duration / 60 / 60);
        // Without hours, whole hours fold into minutes: 3725 s gives "62:05"; with hours it gives
        // "1:02:05". An hour count of 0 is left out either way.
        long minutes = (hours * (p_IncludeHours ? 0 : 60)) + ((p_Duration / 60) % 60);
        long seconds = p_Duration % 60;
        String seconds_out = (seconds < 10) ? ("0" + seconds) : ("" + seconds);
        String minutes_out = (minutes < 10) ? ("0" + minutes) : ("" + minutes);

        String val = ((p_IncludeHours) && (hours != 0)) ? (hours + ":" + minutes_out + ":" + seconds_out) : minutes_out + ":" + seconds_out;

        return ((positive) ? "" : "-") + val;
    }

    /**
     * Used to convert density independent pixel units into device pixel units. See the Android framework documentation for an explanation of dp.
     *
     * @param p_Context - The context from which the displays DPI adjustments are obtained.
     * @param p_Dp      - The value in DP to be translated.
     * @return The number of pixels that value represents on this display.
     */
    public static int dpToPx(final Context p_Context, final float p_Dp)
    {
        DisplayMetrics metrics = p_Context.getResources().getDisplayMetrics();
        // densityDpi / 160 is the scale: 10 dp at 480 dpi gives 30 px. The result is rounded to
        // the nearest pixel.
        return Math.round(p_Dp * (metrics.densityDpi / 160.0f));
    }

    /**
     * Converts a pixel value to a sp value based on the density of the screen.
     *
     * @param p_Context The context in which the app is running.
     * @param p_Px      The pixel value to be converted.
     * @return the pixel value expressed as scale-independent pixels (sp).
     */
    public static float pxToSp(final Context p_Context, final float p_Px)
    {
        final DisplayMetrics metrics = p_Context.getResources().getDisplayMetrics();
        // scaledDensity includes the user's font scale, so the result changes with that setting.
        return p_Px / metrics.scaledDensity;
    }

    /*
    **
    ** String Utilities
    **
     */

    /**
     * Capitalizes the first letter of each word in the provided string.
     *
     * @param p_String - The string to capitalize. If this string is empty or null, it this unaffected.
     * @return The string with each word capitalized, or unchanged if the string was empty or null.
     */
    public static String capitalizeWords(final String p_String)
    {
        if(!TextUtils.isEmpty(p_String))
        {
            char[] chars = p_String.toCharArray();
            boolean word_start_pending = true;
            StringBuilder builder = new StringBuilder();

            for(char c: chars)
            {
                // Only the first letter after whitespace is raised and the rest is left as is:
                // "3rd (abc" gives "3Rd (Abc".
                if(word_start_pending && Character.isLetter(c))
                {
                    c = Character.toUpperCase(c);
                    word_start_pending = false;
                }

                if(Character.isWhitespace(c))
                {
                    word_start_pending = true;
                }

                builder.append(c);
            }

            return builder.toString();
        }
        else
        {
            return p_String;
        }
    }

    /**
     * Returns the file name portion of the given path string minus the file extension (i.e. /usr/test.mp3 -> test).
     *
     * @param p_Path - The path whose file name is to be extracted.
     * @return The file name without the file extension type.
     */
    public static String fileNameWithoutExtension(final String p_Path)
    {
        String base = p_Path;

        // Uses the platform separator. The extension is cut at the last dot: "a.tar.gz" gives
        // "a.tar" and ".hidden" gives "".
        int sep = p_Path.lastIndexOf(System.getProperty("file.separator"));
        if(sep != -1)
        {
            base = base.substring(sep + 1);
        }

        int ext = base.lastIndexOf(".");
        if(ext != -1)
        {
            base = base.substring(0, ext);
        }

        return base;
    }

    /*
    **
    ** URL Utilities
    **
     */

    public static String urlEncode(final String p_Value)
    {
        return encodeUrlPart(p_Value, false);
    }

    private static String encodeUrlPart(final String p_Path, final boolean p_RetainPathSeparator)
    {
        String encoded;
        if(p_Path != null)
        {
            try
            {
                encoded = URLEncoder.encode(p_Path, "UTF-8");
            }
            catch(UnsupportedEncodingException e)
            {
                Logger.error(TAG, "Failed to url encode string: " + p_Path, e);
                encoded = "";
            }
        }
        else
        {
            // A null value encodes to "".
            encoded = "";
        }

        if(!p_RetainPathSeparator)
        {
            // URLEncoder turns spaces into '+', and this turns them into %20. A literal '+' was
            // already encoded as %2B, so it is unaffected.
            encoded = encoded.replaceAll("\\{", "%7B")
                    .replaceAll("\\}", "%7D")
                    .replaceAll(",", "%2C")
                    .replaceAll("\\+", "%20");
        }

        return encoded;
    }

    public static String getHost(final String p_Url)
    {
        URL url;

        try
        {
            url = new URL(p_Url);
        }
        catch(MalformedURLException e)
        {
            Logger.error(TAG, "Failed to convert url: " + p_Url, e);
            url = null;
        }

        // A malformed or null URL gives the string "null", not a null reference.
        return (url != null) ? url.getHost() : "null";
    }

    /**
     * Adds a set of query parameters to the provided URL.
     *
     * @param p_BaseURL     - The base URL string that the query parameters are to be appended to.
     * @param p_Parameters  - The set of query parameters to be added.
     * @return a URL composed of the base URL with the query parameters appended.
     */
    public static String appendQueryParams(final String p_BaseURL, final Iterable<Pair<String, String>> p_Parameters)
    {
        // A null key is logged and skipped; a null value is sent as an empty string.
        String s = p_BaseURL;
        try
        {
            Uri newUri = Uri.parse(p_BaseURL);
            Uri.Builder uriBuilder = newUri.buildUpon();
            for(Pair<String, String> pair : p_Parameters)
            {
                if(pair.first != null)
                {
                    String value = pair.second != null ? pair.second : "";
                    uriBuilder.appendQueryParameter(pair.first, value);
                }
                else
                {
                    Logger.error(TAG, "Key for query parameter cannot be null");
                }
            }

            return uriBuilder.toString();
        }
        catch(NullPointerException | ClassCastException e)
        {
            Logger.error(TAG, "Failed to generate transformed URL from base URL: " + s, e);
        }

        return s;
    }

    /*
    **
    ** Color Utilities
    **
     */

    /**
     * Converts a 32 bit ARGB color value to a hex string in the form #AARRGGBB.
     */
    public static String colorToHex(final int p_Color)
    {
        // The int is printed as unsigned hex, so opaque red (-65536) gives "#FFFF0000".
        return String.format("#%08X", p_Color);
    }

    /**
     * Adjusts the lightness value of a color.
     */
    public static int adjustLightness(final int p_Color, final float p_AdjustmentValue)
    {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(p_Color, hsl);
        // hsl[2] is clamped to the range 0 to 1, so an oversized adjustment saturates instead of
        // going out of range.
        hsl[2] = Math.max(Math.min(1.0f, hsl[2] + p_AdjustmentValue), 0.0f);
        return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(hsl), Color.alpha(p_Color));
    }

    /**
     * Determines if a color is at least as light as a given threshold when adjusted for the perceived brightness of its hue.
     */
    public static boolean isBright(final int p_Color, final float p_Threshold)
    {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(p_Color, hsl);
        float brightness = hsl[0] / 360.0f; //convert hue to 0 to 1 range
        double angle = 1.5 * (brightness * 2.0f * Math.PI); //map to the "circle of hue" at one and a half times its rate
        // The factor is 1 at hues 0, 120 and 240 and drops to 0.7 at 60, 180 and 300. At hue 60
        // with a threshold of 0.5, a lightness of 0.35 already counts as bright.
        float perceivedBrightness = 1.0f - 0.3f * Math.abs((float) Math.sin(angle));
        float threshold = p_Threshold * perceivedBrightness;
        return hsl[2] >= threshold;
    }

    /**
     * Selects the overlay color instead of the provided color if the provided color is at least as light as the given brightness threshold.
     * Perceived brightness will be taken into account in the test.
     *
     * @param p_Color         - The color that is currently matched with any overlay color.
     * @param p_Threshold     - The {@code p_Color} lightness value will be compared to this threshold for brightness, and the overlay color will be selected
     *                        if the color is not "darker".
     * @param p_OverlayColor  - The alternate color that is used for light colors.
     * @return Returns the color that should be used for an overlay.
     */
    public static int selectContrastColor(final int p_Color, final float p_Threshold, final int p_OverlayColor)
    {
        // Returns the overlay color for bright inputs; darker inputs come back unchanged.
        return isBright(p_Color, p_Threshold) ? p_OverlayColor : p_Color;
    }

    /*
    **
    ** Other Utilities
    **
     */

    /**
     * Takes two sets of components and note which are common to both groups and removes all elements common to each group. Note that even if only one
     * occurrence of a component is found in both groups, it will be removed.
     * <p/>
     * Note that Pairs returned serve only as a means to store two sets, and thus the returned pairs do not have the {@code first} and {@code second}
     * positions designating any meaning and the entry for {@code p_Set1} or {@code p_Set2} is not guaranteed to be in any specific location in the Pair.
     *
     * @param p_Set1 - A Set.
     * @param p_Set2 - Another Set.
     * @return A {@code Pair} of {@code Component} {@code Set}s containing all components that are unique to each group.
     */
    public static <T> Pair<Set<T>, Set<T>> removeCommonElements(final Set<T> p_Set1, final Set<T> p_Set2)
    {
        // make copies that can be safely modified
        final Set<T> set1 = new HashSet<T>(p_Set1);
        // The work is done on copies, so the caller's sets are never modified.
        final Set<T> set2 = new HashSet<T>(p_Set2);

        final Set<T> smaller, bigger;
        if(set1.size() <= set2.size())
        {
            // set1 is smaller or equal in size to set2
            smaller = set1;
            bigger = set2;
        }
        else
        {
            smaller = set2;
            bigger = set1;
        }

        final Iterator<T> iter = smaller.iterator();
        while(iter.hasNext())
        {
            // Iterating the smaller set bounds the work by its size. {1,2,3} and {2,3,4,5} give
            // {1} and {4,5}.
            if(bigger.remove(iter.next()))
            {
                // they both currently have this item, so remove it from the smaller Set
                iter.remove();
            }
        }

        // The first element always holds what is left of p_Set1 and the second what is left of
        // p_Set2.
        return new Pair<Set<T>, Set<T>>(set1, set2);
    }

    /**
     * Formats a long to ISO8601 format.
     */
    public static String formatIsoDate(long p_MSecs)
    {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(p_MSecs);
        // Uses the device's default time zone and locale. A new formatter is made on every call,
        // and Z prints the offset as "+0000".
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).format(calendar.getTime());
    }


    /**
     * String representation of a {@link android.util.Pair}.
     */
    public static String pairToString(final Pair<?, ?> p_Pair)
    {
        // A null pair prints as "{[null], [null]}", the same as a pair of two nulls.
        return (p_Pair == null) ? "{[null], [null]}" : ("{[" + ((p_Pair.first == null) ? "null" : p_Pair.first.toString()) + "], [" + ((p_Pair.second == null)
                ? "null" : p_Pair.second.toString()) + "]}");
    }

    /**
     * Converts an entry into its string representation.
     */
    public interface Formatter<T>
    {
        public String format(T p_Entry);
    }

}
