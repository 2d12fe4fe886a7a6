// Stand-in for the Cast Companion Library (CCL 2.x API shape; not served): written from the calls in this project; a plain cast device.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.support.v7.app.MediaRouteDialogFactory;

import com.google.android.libraries.cast.companionlibrary.notification.VideoCastNotificationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CastConfiguration {

    public static final class Builder {

        private final CastConfiguration config = new CastConfiguration();

        public Builder(String applicationId) {
            this.config.applicationId = applicationId;
        }

        public Builder enableLockScreen() {
            this.config.lockScreenEnabled = true;
            return this;
        }

        public Builder enableAutoReconnect() {
            this.config.autoReconnectEnabled = true;
            return this;
        }

        public Builder enableWifiReconnection() {
            this.config.wifiReconnectionEnabled = true;
            return this;
        }

        public Builder enableNotification() {
            this.config.notificationEnabled = true;
            return this;
        }

        public Builder enableCaptionManagement() {
            this.config.captionManagementEnabled = true;
            return this;
        }

        public Builder enableDebug() {
            this.config.debugEnabled = true;
            return this;
        }

        public Builder setCastControllerImmersive(boolean immersive) {
            this.config.castControllerImmersive = immersive;
            return this;
        }

        public Builder setLaunchOptions(boolean relaunchIfRunning, Locale locale) {
            this.config.relaunchIfRunning = relaunchIfRunning;
            this.config.locale = locale;
            return this;
        }

        public Builder setNextPrevVisibilityPolicy(int policy) {
            this.config.nextPrevVisibilityPolicy = policy;
            return this;
        }

        /**
         * The showInCompact flag is ignored here; CCL records which actions appear in the compact
         * notification view.
         */
        public Builder addNotificationAction(int actionType, boolean showInCompact) {
            this.config.notificationActions.add(actionType);
            return this;
        }

        public Builder setForwardStep(int lengthInSeconds) {
            this.config.forwardStep = lengthInSeconds;
            return this;
        }

        public Builder setCustomNotificationService(Class<? extends VideoCastNotificationService> service) {
            this.config.customNotificationService = service;
            return this;
        }

        public Builder setTargetActivity(Class<?> targetActivity) {
            this.config.targetActivity = targetActivity;
            return this;
        }

        public Builder setMediaRouteDialogFactory(MediaRouteDialogFactory factory) {
            this.config.mediaRouteDialogFactory = factory;
            return this;
        }

        public CastConfiguration build() {
            return this.config;
        }
    }

    private String applicationId;
    /**
     * These flags, the launch options, the next/previous policy and the forward step are only
     * stored here, with no getter, so nothing in this stub reads them; CCL's manager acts on them.
     */
    private boolean lockScreenEnabled;
    private boolean autoReconnectEnabled;
    private boolean wifiReconnectionEnabled;
    private boolean notificationEnabled;
    private boolean captionManagementEnabled;
    private boolean debugEnabled;
    private boolean castControllerImmersive;
    private boolean relaunchIfRunning;
    private Locale locale;
    private int nextPrevVisibilityPolicy;
    private final List<Integer> notificationActions = new ArrayList<>();
    private int forwardStep = 30;
    private Class<? extends VideoCastNotificationService> customNotificationService;
    private Class<?> targetActivity;
    private MediaRouteDialogFactory mediaRouteDialogFactory;

    private CastConfiguration() {
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    public boolean isNotificationEnabled() {
        return this.notificationEnabled;
    }

    public Class<? extends VideoCastNotificationService> getCustomNotificationService() {
        return this.customNotificationService;
    }

    public Class<?> getTargetActivity() {
        return this.targetActivity;
    }

    public MediaRouteDialogFactory getMediaRouteDialogFactory() {
        return this.mediaRouteDialogFactory;
    }
}
