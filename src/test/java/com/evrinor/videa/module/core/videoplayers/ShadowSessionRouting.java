package com.evrinor.videa.module.core.videoplayers;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric shadows standing in for the system's media-session service, which on a device
 * routes a controller's transport controls to the session's callback; Robolectric's own sessions
 * drop them. Sessions are remembered as they are made, and each transport call is posted to the
 * callback handler of the session whose token the controller holds.
 */
final class ShadowSessionRouting
{
    private static final List<WeakReference<MediaSession>> SESSIONS = new ArrayList<>();

    private ShadowSessionRouting()
    {
    }

    @Implements(MediaSession.class)
    public static class ShadowRoutedMediaSession extends ShadowMediaSession
    {
        @RealObject
        private MediaSession session;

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
            final MediaController controller = ReflectionHelpers.getField(this.controls, "this$0");
            MediaSession target = null;
            synchronized(SESSIONS)
            {
                for(WeakReference<MediaSession> ref : SESSIONS)
                {
                    final MediaSession session = ref.get();
                    if(session != null && session.getSessionToken().equals(controller.getSessionToken()))
                    {
                        target = session;
                    }
                }
            }
            final Handler handler = target != null ? (Handler) ReflectionHelpers.getField(target, "mCallback") : null;
            if(handler != null)
            {
                final MediaSession.Callback callback = ReflectionHelpers.getField(handler, "mCallback");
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
