package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;

/**
 * This is the SDK-internal, mutable form of IVirtuosoEvent. It adds setters for each field, two
 * setData forms (String or long), a custom flag, saving to a named file, and a bearer check.
 */
public interface IEngVEvent extends IVirtuosoEvent {
    /**
     * Allows to set the asset uuid of this event.
     * @param uuid Asset uuid.
     */
    void setAssetId(String uuid);
    /**
     * Allows to set the name of this event.
     * @param name Name of the event.
     */
    void setName(String name);
    /**
     * Allows to set the data of this event.
     * @param data Data for the event.
     */
    void setData(String data);

    /**
     * Allows to set the data of this event.
     * @param data Data for the event expressed as a Long.
     */
    void setData(long data);
    /**
     * Allows to set the provider of this event.
     * @param provider Provider of the event.
     */
    void setProvider(String provider);
    /**
     * Allows to set this event to be custom.
     */
    void setCustom();
    /**
     * Saves the event in the specified file.
     * @param context Application, or library, context.
     * @param filename Name of the file.
     * @return true if it was saved successfully. False in other case.
     */
    boolean save(Context context, String filename);


    /**
     * <p>Checks the bearer information of this event. */
    void checkBearer();
}
