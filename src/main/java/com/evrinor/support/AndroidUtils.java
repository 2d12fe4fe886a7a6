package com.evrinor.support;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.accessibility.CaptioningManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers around the Android platform: network state, device facts, captions, errors and
 * JSON streams.
 */
public final class AndroidUtils
{
    /** Some network is connected. */
    private static final int NETWORK_CONNECTED = 0x01;
    /** The active network is metered. */
    private static final int NETWORK_METERED = 0x02;
    /** The active network is Wi-Fi, Ethernet or another unmetered, non-cellular network. */
    private static final int NETWORK_UNMETERED = 0x04;
    /** The active network is cellular. */
    private static final int NETWORK_CELLULAR = 0x08;
    /** Cellular of the 4G class or faster (LTE, NR). */
    private static final int NETWORK_CELLULAR_4G = 0x10;
    /** Cellular of the fast 3G class (UMTS, HSPA, EV-DO). */
    private static final int NETWORK_CELLULAR_3G = 0x20;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private AndroidUtils()
    {
    }

    /*
    **
    ** Numbers and collections
    **
     */

    public static int absDiff(final int p_A, final int p_B)
    {
        return Math.abs(p_A - p_B);
    }

    /**
     * Inserts at most p_Count elements of p_Source, starting at p_SourcePos, into p_Destination from
     * p_DestinationPos on; copying stops at the end of p_Source.
     */
    public static <T> void copyElements(final List<? extends T> p_Source, final int p_SourcePos, final List<? super T> p_Destination, final int p_DestinationPos, final int p_Count)
    {
        final int end = Math.min(p_Source.size(), p_SourcePos + p_Count);

        for(int i = p_SourcePos, j = p_DestinationPos; i < end; i++, j++)
        {
            p_Destination.add(j, p_Source.get(i));
        }
    }

    /*
    **
    ** Device
    **
     */

    /**
     * The intent that opens this application's page in the system settings, or null when nothing
     * handles it.
     */
    public static Intent createAppSettingsIntent(final Context p_Context)
    {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", p_Context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return (intent.resolveActivity(p_Context.getPackageManager()) != null) ? intent : null;
    }

    public static String getAndroidId(final Context p_Context)
    {
        return Settings.Secure.getString(p_Context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isAmazonDevice(final Context p_Context)
    {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) || p_Context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    /*
    **
    ** Network
    **
     */

    private static NetworkInfo getActiveNetwork(final Context p_Context)
    {
        final ConnectivityManager manager = (ConnectivityManager)p_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager == null) ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected(final Context p_Context)
    {
        final NetworkInfo info = getActiveNetwork(p_Context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(final Context p_Context)
    {
        final NetworkInfo info = getActiveNetwork(p_Context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isCellularConnected(final Context p_Context)
    {
        final NetworkInfo info = getActiveNetwork(p_Context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * The flags of the active network (the NETWORK_* bits above); 0 when none is connected.
     */
    public static int getNetworkFlags(final Context p_Context)
    {
        final NetworkInfo info = getActiveNetwork(p_Context);

        if(info == null || !info.isConnected())
        {
            return 0;
        }

        int flags = NETWORK_CONNECTED;
        final ConnectivityManager manager = (ConnectivityManager)p_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final boolean metered = manager.isActiveNetworkMetered();

        if(metered)
        {
            flags |= NETWORK_METERED;
        }

        if(info.getType() == ConnectivityManager.TYPE_MOBILE)
        {
            flags |= NETWORK_CELLULAR;

            switch(info.getSubtype())
            {
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                case TelephonyManager.NETWORK_TYPE_NR:
                    flags |= NETWORK_CELLULAR_4G;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    flags |= NETWORK_CELLULAR_3G;
                    break;
                default:
                    break;
            }
        }
        else if(!metered)
        {
            flags |= NETWORK_UNMETERED;
        }

        return flags;
    }

    /*
    **
    ** Captions
    **
     */

    public static boolean isCaptionsEnabled(final Context p_Context)
    {
        final CaptioningManager manager = (CaptioningManager)p_Context.getSystemService(Context.CAPTIONING_SERVICE);
        return manager != null && manager.isEnabled();
    }

    /**
     * The caption locale the user chose, else the default locale.
     */
    public static Locale getCaptionLocale(final Context p_Context)
    {
        final CaptioningManager manager = (CaptioningManager)p_Context.getSystemService(Context.CAPTIONING_SERVICE);
        final Locale locale = (manager == null) ? null : manager.getLocale();

        return (locale == null) ? Locale.getDefault() : locale;
    }

    /*
    **
    ** Errors
    **
     */

    /**
     * The first non-null message along the cause chain, or null.
     */
    public static String getFirstMessage(final Throwable p_Error)
    {
        for(Throwable t = p_Error; t != null; t = (t.getCause() == t) ? null : t.getCause())
        {
            if(t.getMessage() != null)
            {
                return t.getMessage();
            }
        }

        return null;
    }

    /**
     * Whether p_Error or any of its causes is an instance of p_Type.
     */
    public static boolean isCausedBy(final Throwable p_Error, final Class<? extends Throwable> p_Type)
    {
        for(Throwable t = p_Error; t != null; t = (t.getCause() == t) ? null : t.getCause())
        {
            if(p_Type.isInstance(t))
            {
                return true;
            }
        }

        return false;
    }

    /*
    **
    ** JSON streams
    **
     */

    /**
     * Parses UTF-8 JSON from the stream; the stream is not closed.
     */
    public static JsonElement readJson(final InputStream p_Stream) throws IOException
    {
        try
        {
            return new JsonParser().parse(new InputStreamReader(p_Stream, UTF_8));
        }
        catch(JsonIOException e)
        {
            if(e.getCause() instanceof IOException)
            {
                throw (IOException)e.getCause();
            }

            throw new IOException(e);
        }
    }

    /**
     * Writes the element as UTF-8 JSON and flushes; the stream is not closed.
     */
    public static void writeJson(final JsonElement p_Json, final OutputStream p_Stream) throws IOException
    {
        final Writer writer = new OutputStreamWriter(p_Stream, UTF_8);
        writer.write(String.valueOf(p_Json));
        writer.flush();
    }
}
