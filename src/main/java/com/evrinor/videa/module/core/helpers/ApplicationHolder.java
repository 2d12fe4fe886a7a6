package com.evrinor.videa.module.core.helpers;

import android.annotation.SuppressLint;
import android.app.Application;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A simple static holder for the Application object, set at app launch
 * for later use.
 */

public final class ApplicationHolder {
    /***********************************************************************************************
     *
     * PROPERTIES
     *
     **********************************************************************************************/

    /**
     * A reference to the current Application object.
     */
    @SuppressLint("StaticFieldLeak")
    private static Application application;

    /**
     * Applies the base application context at app launch, for later use by
     * SDK components.
     *
     * @param _application The application object.
     */
    public static synchronized void setApplication(Application _application) {
        // Holds the Application, which lives as long as the process, so the static reference keeps
        // no screen alive. A later call replaces the earlier value.
        application = _application;
    }

    /**
     * Queue of pending items.
     */
    private static final Queue<Object> pendingQueue = new ConcurrentLinkedQueue<Object>();
}
