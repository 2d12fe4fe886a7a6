/*
 * Routes media-session traffic in Robolectric the way the system does on a device. The session
 * shadow records each session and pushes setMetadata and setExtras to the controllers holding its
 * token. The controller shadow records each controller, keeps a handler per registered callback,
 * and answers getMetadata and getExtras from the session's shadow. The transport-controls shadow
 * finds the controller's session and posts each call to that session's callback handler. Both
 * registries hold weak references and are locked while scanned; extras are parcelled on set and
 * again on each read, so no reader holds the Bundle the session keeps.
 */
package com.evrinor.videa.module.core.videoplayers;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric shadows standing in for the system's media-session service, which on a device
 * routes a controller's transport controls to the session's callback, and what the session sets
 * (metadata, extras) to its controllers; Robolectric's own sessions drop both. Sessions and
 * controllers are remembered as they are made; each transport call is posted to the callback
 * handler of the session whose token the controller holds, and each metadata or extras change to
 * the handler of every callback registered on that session's controllers, whose getters answer
 * from the session.
 */
final class ShadowSessionRouting
{
    /**
     * Weak references keep these lists from holding sessions or controllers alive; cleared entries
     * are skipped wherever the lists are scanned.
     */
    private static final List<WeakReference<MediaSession>> SESSIONS = new ArrayList<>();
    private static final List<WeakReference<MediaController>> CONTROLLERS = new ArrayList<>();

    private ShadowSessionRouting()
    {
    }

    /**
     * Scans every live session and keeps the last one whose token is equal, so with several
     * matches the latest registered wins; null when none matches, and callers then fall back or
     * drop the call.
     */
    private static MediaSession session(final MediaSession.Token token)
    {
        synchronized(SESSIONS)
        {
            MediaSession target = null;
            for(WeakReference<MediaSession> ref : SESSIONS)
            {
                final MediaSession session = ref.get();
                if(session != null && session.getSessionToken().equals(token))
                {
                    target = session;
                }
            }
            return target;
        }
    }

    /** A Bundle as a controller gets it from the system: parcelled and read back. */
    private static Bundle copy(final Bundle extras)
    {
        if(extras == null)
        {
            return null;
        }
        final Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeBundle(extras);
            // Rewinding to the start is needed before reading, or readBundle would begin past the
            // written data.
            parcel.setDataPosition(0);
            return parcel.readBundle();
        }
        finally
        {
            // Recycled in finally so the parcel goes back even if reading throws.
            parcel.recycle();
        }
    }

    @Implements(MediaSession.class)
    public static class ShadowRoutedMediaSession extends ShadowMediaSession
    {
        @RealObject
        private MediaSession session;
        /**
         * Volatile so a value set on one thread is seen by controller getters on another.
         */
        private volatile MediaMetadata metadata;
        private volatile Bundle extras;

        @Override
        @Implementation
        protected void __constructor__(final Context context, final String tag)
        {
            super.__constructor__(context, tag);
            synchronized(SESSIONS)
            {
                SESSIONS.add(new WeakReference<>(this.session));
            }
        }

        @Implementation
        protected void setMetadata(final MediaMetadata metadata)
        {
            // Stored before dispatch, so getMetadata on any controller already answers the new
            // value when the posted callbacks run.
            this.metadata = metadata;
            dispatch(callback -> callback.onMetadataChanged(metadata));
        }

        @Implementation
        protected void setExtras(final Bundle extras)
        {
            // Copied on set so later edits to the caller's Bundle don't show; each callback gets a
            // further copy, made when its posted change runs.
            final Bundle set = this.extras = copy(extras);
            dispatch(callback -> callback.onExtrasChanged(copy(set)));
        }

        private void dispatch(final ShadowRoutedMediaController.Change change)
        {
            synchronized(CONTROLLERS)
            {
                for(WeakReference<MediaController> ref : CONTROLLERS)
                {
                    final MediaController controller = ref.get();
                    // Only controllers holding this session's token are told; delivery is posted,
                    // so setters return before any callback runs and tests must run the looper to
                    // see it.
                    if(controller != null && controller.getSessionToken().equals(this.session.getSessionToken()))
                    {
                        ((ShadowRoutedMediaController) Shadow.extract(controller)).post(change);
                    }
                }
            }
        }
    }

    @Implements(MediaController.class)
    public static class ShadowRoutedMediaController extends ShadowMediaController
    {
        @RealObject
        private MediaController controller;
        /**
         * Insertion order keeps changes posted to callbacks in the order they registered.
         */
        private final Map<MediaController.Callback, Handler> handlers = new LinkedHashMap<>();

        private interface Change
        {
            void on(MediaController.Callback callback);
        }

        @Override
        @Implementation
        protected void __constructor__(final Context context, final MediaSession.Token token)
        {
            super.__constructor__(context, token);
            synchronized(CONTROLLERS)
            {
                CONTROLLERS.add(new WeakReference<>(this.controller));
            }
        }

        @Override
        @Implementation
        protected void registerCallback(final MediaController.Callback callback, final Handler handler)
        {
            super.registerCallback(callback, handler);
            synchronized(this.handlers)
            {
                // With no handler given, a new Handler bound to the registering thread's looper
                // delivers the changes.
                this.handlers.put(callback, handler != null ? handler : new Handler());
            }
        }

        @Override
        @Implementation
        protected void unregisterCallback(final MediaController.Callback callback)
        {
            super.unregisterCallback(callback);
            synchronized(this.handlers)
            {
                this.handlers.remove(callback);
            }
        }

        /** Posts the change to each callback's handler; one unregistered before it runs is skipped. */
        private void post(final Change change)
        {
            synchronized(this.handlers)
            {
                for(final Map.Entry<MediaController.Callback, Handler> entry : this.handlers.entrySet())
                {
                    entry.getValue().post(() ->
                    {
                        synchronized(this.handlers)
                        {
                            // Comparing handlers by identity skips a callback that was
                            // unregistered, or registered again with another handler, after this
                            // change was posted.
                            if(this.handlers.get(entry.getKey()) != entry.getValue())
                            {
                                return;
                            }
                        }
                        // Called outside the lock, so the callback runs without holding it.
                        change.on(entry.getKey());
                    });
                }
            }
        }

        @Override
        @Implementation
        protected MediaMetadata getMetadata()
        {
            final MediaSession session = session(this.controller.getSessionToken());
            // The session's stored metadata is answered while the session is alive; otherwise
            // Robolectric's own value.
            return session != null ? ((ShadowRoutedMediaSession) Shadow.extract(session)).metadata : super.getMetadata();
        }

        @Override
        @Implementation
        protected Bundle getExtras()
        {
            final MediaSession session = session(this.controller.getSessionToken());
            // Each call returns a fresh copy of the session's extras.
            return session != null ? copy(((ShadowRoutedMediaSession) Shadow.extract(session)).extras) : super.getExtras();
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class ShadowRoutedTransportControls
    {
        @RealObject
        private MediaController.TransportControls controls;

        private interface Call
        {
            void on(MediaSession.Callback callback);
        }

        private void route(final Call call)
        {
            // The enclosing MediaController of these transport controls, read by reflection from
            // the field that holds it.
            final MediaController controller = ReflectionHelpers.getField(this.controls, "this$0");
            final MediaSession target = session(controller.getSessionToken());
            // The session's mCallback field holds the handler that wraps its registered callback;
            // when there is no session or no callback, the call is dropped.
            final Handler handler = target != null ? (Handler) ReflectionHelpers.getField(target, "mCallback") : null;
            if(handler != null)
            {
                final MediaSession.Callback callback = ReflectionHelpers.getField(handler, "mCallback");
                // Posted rather than called, so the session handles it on its callback handler's
                // thread after the control call returns, as on a device.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        call.on(callback);
                    }
                });
            }
        }

        @Implementation
        protected void play()
        {
            // Each transport method maps to the matching MediaSession.Callback method, routed the
            // same way.
            route(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause()
        {
            route(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop()
        {
            route(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void fastForward()
        {
            route(MediaSession.Callback::onFastForward);
        }

        @Implementation
        protected void rewind()
        {
            route(MediaSession.Callback::onRewind);
        }

        @Implementation
        protected void seekTo(final long position)
        {
            // The position is passed to onSeekTo unchanged.
            route(callback -> callback.onSeekTo(position));
        }

        @Implementation
        protected void sendCustomAction(final String action, final Bundle args)
        {
            // The session's handler reads the arguments from its message data, an empty Bundle
            // when none were sent.
            final Bundle data = args != null ? args : new Bundle();
            route(callback -> callback.onCustomAction(action, data));
        }
    }
}
