// Stand-in for the Cast Companion Library (CCL 2.x API shape; not served): written from the calls in this project; a plain cast device.
package com.google.android.libraries.cast.companionlibrary.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;

/** The cast notification's service: it holds the cast manager and stops itself on disconnect; the stand-in posts no notification. */
public class VideoCastNotificationService extends Service {

    protected VideoCastManager mCastManager;

    private final VideoCastConsumerImpl consumer = new VideoCastConsumerImpl() {
        @Override
        public void onDisconnected() {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.mCastManager = VideoCastManager.getInstance();
        this.mCastManager.addVideoCastConsumer(this.consumer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (this.mCastManager != null) {
            this.mCastManager.removeVideoCastConsumer(this.consumer);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
