package com.evrinor.videa.module.briridor;

import com.briridor.virtuososdk.client.subscriptions.SubscriptionsService;

/**
 * The app's subscriptions service, which the Briridor SDK binds ("&lt;package&gt;.MANAGE_SUBSCRIPTIONS")
 * and starts with catalog updates ("&lt;package&gt;.CATALOG_UPDATE"); the SDK's handling is kept as is.
 */
public final class BriridorSubscriptionsService extends SubscriptionsService {

    public BriridorSubscriptionsService() {
        super("BriridorSubscriptionsService");
    }
}
