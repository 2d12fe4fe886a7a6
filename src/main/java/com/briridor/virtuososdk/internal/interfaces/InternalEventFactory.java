package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;

/**
 * This class only holds static factory methods. The private constructor stops anyone creating an
 * instance.
 */
public final class InternalEventFactory extends InterfaceFactory {
    // Restricted constructor
    private InternalEventFactory() {}

    /**
     * <p>Allows to create a new VirtuosoEvent object.
     * @param assetUuid UUID of the asset that is going to generate the event.
     * @param timestamp Time from January 1970
     * @param name  Name of the event.
     * @param provider Who created the event.
     * @param data Data associated to the event.
     * @param ifaceName Interface name associated to the download.
     * @param custom Whether the event is custom.
     */
    public static IVirtuosoEvent virtuosoEvent(String assetUuid, long timestamp, String name, String provider, String data,
                                                          String ifaceName, boolean custom, String uuid) {
        // Both overloads pass straight to the inherited createEvent. They differ only in whether
        // data is a String or a long. The final uuid parameter is passed through as given.
        return createEvent(assetUuid,timestamp,name,provider,data, ifaceName, custom, uuid);
    }

    /**
     * <p>Allows to create a new VirtuosoEvent object.
     * @param assetUuid UUID of the asset that is going to generate the event.
     * @param timestamp Time from January 1970
     * @param name  Name of the event.
     * @param provider Who created the event.
     * @param data Data associated to the event.
     * @param ifaceName Interface name associated to the download.
     * @param custom Whether the event is custom.
     */
    public static IVirtuosoEvent virtuosoEvent(String assetUuid, long timestamp, String name, String provider, long data,
                                               String ifaceName, boolean custom, String uuid) {
        // The long data form, for example a byte count, is passed as a number rather than as text.
        return createEvent(assetUuid,timestamp,name,provider,data, ifaceName, custom, uuid);
    }

}
