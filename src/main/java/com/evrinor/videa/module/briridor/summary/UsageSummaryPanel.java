/*
 * Shows how much offline video storage is used and free, and how many saved videos belong to each
 * named UI config, and lets the user pick the config that the clear button targets. The
 * constructor fetches the offline provider once. buildView then creates either an error view, when
 * there is no provider, or a usage view, and onDestroy releases whichever one exists. The usage
 * view registers with the provider and its catalog, and each status or item event triggers a
 * refresh: counts are computed on a background thread under a one-permit semaphore, then rows and
 * storage figures are rebuilt on the main thread. The count map is shared between those threads
 * and guarded by synchronizing on it.
 */
package com.evrinor.videa.module.briridor.summary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.percent.PercentFrameLayout;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrinor.async.UiThread;
import com.evrinor.support.DeviceFormHelper;
import com.evrinor.support.Logger;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.ui.views.colorable.ColorableProgressBar;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.config.UIConfig;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.offlinedownloads.BaseOfflineProvider;
import com.evrinor.videa.module.core.offlinedownloads.OfflineItem;
import com.evrinor.videa.module.core.offlinedownloads.OfflineProvider;
import com.evrinor.videa.module.core.offlinedownloads.listeners.ItemListener;
import com.evrinor.videa.module.core.offlinedownloads.listeners.StatusListener;
import com.evrinor.videa.module.core.offlinedownloads.state.ConnectionState;
import com.evrinor.videa.module.core.offlinedownloads.state.DownloadState;
import com.evrinor.videa.module.briridor.BriridorOfflineProvider;
import com.evrinor.videa.module.briridor.R;
import com.evrinor.videa.module.briridor.dialogs.BriridorClearDialog;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * BaseComponent implementation for showing video download/storage usage information.
 */
public final class UsageSummaryPanel extends BaseComponent
{
    /**
     * Used as the logging tag and as the fragment tag when showing the clear dialog.
     */
    private static final String TAG = Logger.getTag(UsageSummaryPanel.class);

    /**
     * True only when no offline provider is configured; buildView uses it to choose between the
     * error view and the usage view.
     */
    private final boolean offlineProviderMissing;
    private final BriridorOfflineProvider briridorProvider;
    private UsageView usageView;
    private ErrorView errorView;

    public UsageSummaryPanel(@NonNull final JsonObject config, @NonNull final BaseComponent parent) throws InvalidConfigurationException
    {
        super(config, parent);

        // A missing provider is allowed and shows the error view; any provider that is not a
        // BriridorOfflineProvider is a configuration error.
        final BaseOfflineProvider provider = ConfigManager.getInstance().getOfflineProvider();
        if (provider == null)
        {
            this.offlineProviderMissing = true;
        }
        else if (provider instanceof BriridorOfflineProvider)
        {
            this.offlineProviderMissing = false;
        }
        else
        {
            // Throwing here means the component is never built, so neither view is created.
            throw new InvalidConfigurationException("Cannot create a BriridorUsageSummaryPanel with a non-Briridor OfflineProvider");
        }

        // Only null or a BriridorOfflineProvider reach here, so the field is null exactly when
        // offlineProviderMissing is true.
        this.briridorProvider = (BriridorOfflineProvider)provider;
    }

    @Override
    protected final void buildView(@NonNull final Context context, @NonNull final ContentStateLayout contentLayout, final @NonNull Bindable item)
    {
        // Exactly one of the two views is created; the other field stays null, and onDestroy checks
        // both.
        if (this.offlineProviderMissing)
        {
            this.errorView = new ErrorView(context);
            contentLayout.setContentView(this.errorView);
        }
        else
        {
            this.usageView = new UsageView(context);
            contentLayout.setContentView(this.usageView);
        }
    }

    @Override
    protected final boolean isFilledFromStyle()
    {
        // Always filled
        return true;
    }

    @Override
    public void onDestroy(@NonNull Context context)
    {
        // Releasing the usage view unregisters it from the provider and catalog, so later events
        // no longer refresh a destroyed view. Nulling the fields makes a repeated onDestroy do
        // nothing.
        if (this.usageView != null)
        {
            this.usageView.release();
            this.usageView = null;
        }
        if (this.errorView != null)
        {
            this.errorView.release();
            this.errorView = null;
        }

        super.onDestroy(context);
    }

    /**
     * Shown when there is no offline provider. Its only action is a button that opens the system
     * app-details settings screen for this app's package.
     */
    private static final class ErrorView extends FrameLayout
    {
        private ErrorView(Context context)
        {
            super(context);
            initView();
        }

        private void initView()
        {
            this.addView(LayoutInflater.from(this.getContext()).inflate(R.layout.view_briridor_usage_summary_panel_error, this, false));
            this.findViewById(R.id.briridor_settings_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context
                    // that is not an Activity. NO_HISTORY and EXCLUDE_FROM_RECENTS keep the
                    // settings screen out of the back stack and the recents list.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    getContext().startActivity(intent);
                }
            });
        }

        /**
         * Nothing is registered, so there is nothing to undo; the method exists so that onDestroy
         * can treat both views alike.
         */
        public void release()
        {

        }
    }

    /**
     * A non-static inner class because it reads briridorProvider from the panel, which is non-null
     * whenever this view is built.
     */
    private final class UsageView extends FrameLayout implements ItemListener, StatusListener
    {
        /**
         * Maps a config id to its number of saved videos. It is written on a background thread and
         * read on the main thread, so every access synchronizes on the map.
         */
        private final HashMap<String, Integer> videoCounts = new HashMap<>();
        /**
         * Named configs, in the sorted order ConfigManager returns. Index i is placed at row i /
         * itemsPerRow and column i % itemsPerRow.
         */
        private final List<UIConfig> uiConfigs = new ArrayList<>();
        /**
         * The config whose videos the clear button targets. It starts as the current config and
         * changes when the user taps another item.
         */
        private UIConfig selectedConfig;
        /**
         * Written in computeVideoCounts on the background thread and read in renderItems on the
         * main thread, while the semaphore permit is held.
         */
        private int rowCount;
        private int itemsPerRow;
        private LinearLayout itemsContainer;
        private View selectedView;
        private Button clearButton;
        private ColorableProgressBar progressBar;
        /**
         * A single permit, so only one update cycle runs from count computation to render at a
         * time. Because the permit is released on the main thread after rendering, the next update
         * blocks its background thread until the previous render is finished.
         */
        private final Semaphore updateLock = new Semaphore(1);

        public UsageView(@NonNull Context context)
        {
            super(context);

            this.inflateViews(context);
        }

        @SuppressLint("SwitchIntDef")
        private void inflateViews(Context context)
        {
            LayoutInflater.from(context).inflate(R.layout.view_briridor_usage_summary_panel, this, true);
            this.itemsContainer = (LinearLayout)this.findViewById(R.id.uiconfigs_container);
            // Set only when non-empty; otherwise the layout's own text stays.
            final String blurb = briridorProvider.getOfflineText();
            if (!TextUtils.isEmpty(blurb))
            {
                ((TextView)this.findViewById(R.id.txt_blurb)).setText(blurb);
            }

            this.progressBar = (ColorableProgressBar)this.findViewById(R.id.loading_view_progress_bar);
            this.progressBar.setColor(ConfigManager.getInstance().getCurrentConfig().getAccentColor(context));

            this.clearButton = (Button)this.findViewById(R.id.clear_button);
            this.clearButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Activity activity = UiUtils.getActivity(v);
                    if (activity != null)
                    {
                        // The dialog receives whichever config is selected at the moment of the
                        // tap.
                        UiUtils.showFragment(activity.getFragmentManager(), TAG, BriridorClearDialog.newInstance(selectedConfig));
                    }
                    else
                    {
                        Logger.error(TAG, "Could not show clear dialog; activity could not be inferred from view");
                    }
                }
            });

            // One item per row for device forms 0 and 3, two for all others
            switch (DeviceFormHelper.getDeviceForm())
            {
                case 0:
                case 3:
                    itemsPerRow = 1;
                    break;

                default:
                    itemsPerRow = 2;
                    break;
            }

            // Configs whose name is null or empty are skipped (TextUtils.isEmpty is true for both)
            // and get no item.
            for (final UIConfig config : ConfigManager.getInstance().getUiConfigsSorted())
            {
                if (!TextUtils.isEmpty(config.getName()))
                {
                    uiConfigs.add(config);
                }
            }
            this.selectedConfig = ConfigManager.getInstance().getCurrentConfig();
            // If the current config was filtered out or is absent, the first named config is used
            // instead. This assumes at least one named config exists, because get(0) on an empty
            // list throws IndexOutOfBoundsException.
            if (!uiConfigs.contains(selectedConfig))
            {
                selectedConfig = uiConfigs.get(0);
            }

            // Listeners are registered before the first update, so events that arrive during the
            // first load also trigger a refresh.
            this.registerListeners();
            this.updateUi(context);
        }

        public final void release()
        {
            this.unregisterListeners();
        }

        private void registerListeners()
        {
            briridorProvider.addListener(this);

            // The catalog listener is added only when the provider is loaded; unregisterListeners
            // repeats the same check.
            if (briridorProvider.isLoaded())
            {
                briridorProvider.getCatalog().addListener(this);
            }
        }

        private void unregisterListeners()
        {
            briridorProvider.removeListener(this);

            if (briridorProvider.isLoaded())
            {
                briridorProvider.getCatalog().removeListener(this);
            }
        }

        /**
         * Each callback ignores its arguments and triggers a full refresh.
         */
        @Override
        public void onConnectionChanged(@NonNull ConnectionState oldState, @NonNull ConnectionState newState)
        {
            refresh();
        }

        @Override
        public void onStatusChanged(@NonNull DownloadState oldStatus, @NonNull DownloadState newStatus)
        {
            refresh();
        }

        @Override
        public void onItemRemoved(String path)
        {
            refresh();
        }

        @Override
        public void onItemAdded(String path)
        {
            refresh();
        }

        @Override
        public void onItemUpdated(String path)
        {
            refresh();
        }

        @Override
        public void onItemAdded(OfflineItem item)
        {
            refresh();
        }

        @Override
        public void onItemRemoved(OfflineItem item)
        {
            refresh();
        }

        @Override
        public void onItemUpdated(OfflineItem item)
        {
            refresh();
        }

        @Override
        public void onItemDeleted(String key)
        {
            refresh();
        }

        /**
         * Hops to the main thread only to read getContext and call updateUi, which moves the
         * actual work to a background thread.
         */
        private void refresh()
        {
            UiThread.postToMain(new Runnable()
            {
                @Override
                public void run()
                {
                    updateUi(getContext());
                }
            });
        }

        private void updateUi(final Context context)
        {
            UiThread.runInBackground(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Blocks this background thread until the previous cycle's main-thread
                        // render has released the permit.
                        updateLock.acquire();

                        // setLoading posts to the main thread, so the spinner appears only once
                        // the main thread runs that post.
                        setLoading(true);

                        computeVideoCounts();
                        UiThread.postToMain(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                renderItems(context);
                                setLoading(false);

                                // Releasing here rather than right after posting keeps the permit
                                // held across rendering, so no other cycle can recompute rowCount
                                // and the counts while rows are being built.
                                updateLock.release();
                            }
                        });
                    }
                    catch (InterruptedException e)
                    {
                        Logger.warn(TAG, "Interrupted while waiting for updateUi to complete", e);
                        // The acquire failed, so no permit is held and nothing is released; only
                        // the spinner is hidden.
                        setLoading(false);
                    }
                }
            });
        }

        private void setLoading(final boolean loading)
        {
            UiThread.postToMain(new Runnable()
            {
                @Override
                public void run()
                {
                    progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                }
            });
        }

        /**
         * Counts items in a single pass using a map from config id to index. Example: for configs
         * A, B and C and items tagged A, C, C and an unknown id, the counts are A=1, B=0, C=2, and
         * the unknown item is ignored. Every named config gets an entry, including those with
         * zero.
         */
        private void computeVideoCounts()
        {
            OfflineProvider catalog = briridorProvider.getCatalog();
            synchronized (this.videoCounts)
            {
                Map<String, OfflineItem> items = catalog.getItems();
                // Ceiling division: 5 configs at 2 per row gives ceil(2.5) = 3 rows; at 1 per row
                // it gives 5 rows.
                rowCount = (int) Math.ceil((double)uiConfigs.size() / itemsPerRow);

                this.videoCounts.clear();
                final int[] videosCountForConfig = new int[uiConfigs.size()];
                final Map<String, Integer> uiConfigIdToIndex = new ArrayMap<>(videosCountForConfig.length);

                int anInt = 0;
                for (UIConfig uiConfig : uiConfigs)
                {
                    uiConfigIdToIndex.put(uiConfig.getId(), anInt);
                    anInt++;
                }
                for (OfflineItem item : items.values())
                {
                    // Items whose config tag is missing, or matches no named config id, produce
                    // null and are not counted.
                    Integer integer = uiConfigIdToIndex.get(item.get("OfflineItem.KEY_FROM_UI_CONFIG"));
                    if (integer != null)
                    {
                        videosCountForConfig[integer]++;
                    }
                }

                for (Map.Entry<String, Integer> entry : uiConfigIdToIndex.entrySet())
                {
                    videoCounts.put(entry.getKey(), videosCountForConfig[entry.getValue()]);
                }
            }

        }

        /**
         * Rebuilds every row from scratch on each update, then sets the storage texts and the
         * usage bar. It runs on the main thread after computeVideoCounts.
         */
        private void renderItems(Context context)
        {
            this.itemsContainer.removeAllViews();

            // The row layout has two slots, and itemsPerRow is 1 or 2, so col always stays within
            // this array.
            final int[] itemViewIds = new int[]
            {
                R.id.item1,
                R.id.item2};

            for (int row=0; row<rowCount; row++)
            {
                final LayoutInflater inflater = LayoutInflater.from(context);
                final View rowView = inflater.inflate(R.layout.view_briridor_usage_summary_panel_item_row, itemsContainer, false);
                for (int col=0; col<itemsPerRow; col++)
                {
                    final View itemView = rowView.findViewById(itemViewIds[col]);

                    // Row-major index. With 2 per row, row 2 col 1 gives index 5; with 5 configs
                    // that is past the end, so the slot is hidden. INVISIBLE, unlike GONE, keeps
                    // the slot's space in the row.
                    final int uiConfigIndex = (itemsPerRow * row) + col;
                    if (uiConfigIndex >= uiConfigs.size())
                    {
                        itemView.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        final UIConfig uiConfig = uiConfigs.get(uiConfigIndex);

                        // After each rebuild the selection is restored by matching the config, and
                        // the button state is refreshed from the new counts.
                        if (uiConfig.equals(selectedConfig))
                        {
                            selectedView = itemView;
                            itemView.setSelected(true);
                            updateClearButton();
                        }

                        itemView.setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Tapping on a highlighted view does nothing
                                if (itemView != selectedView)
                                {
                                    // Unhighlight the current
                                    if (selectedView != null)
                                    {
                                        selectedView.setSelected(false);
                                    }

                                    // Highlight this view
                                    itemView.setSelected(true);
                                    selectedView = itemView;
                                    selectedConfig = uiConfig;
                                    updateClearButton();
                                }
                            }
                        });

                        // row > 0 hides the top divider on every row except the first.
                        this.bindItem(itemView, uiConfig, row > 0);
                    }
                }

                itemsContainer.addView(rowView);
            }

            // Show the used and free storage, and the fraction of storage used (used / (used + free))
            int videosUsed = briridorProvider.getCatalog().getItemCount();
            long bytesUsed = briridorProvider.getStorageUsedBytes();
            TextView txtSizeUsed = (TextView)findViewById(R.id.txt_size_used);
            // Sizes are divided by 1024³, so 1610612736 bytes displays as 1.5. The plural form is
            // chosen by the catalog's item count.
            txtSizeUsed.setText(String.format(
                    getResources().getQuantityString(R.plurals.briridor_usage_summary_panel_size_used, videosUsed),
                    (float)bytesUsed/(float)(1024 * 1024 * 1024), videosUsed));

            long bytesFree = briridorProvider.getStorageRemainingBytes();
            TextView txtSizeFree = (TextView)findViewById(R.id.txt_size_free);
            txtSizeFree.setText(String.format(getResources().getString(R.string.briridor_usage_summary_panel_size_free),
                    (float)bytesFree/(float)(1024 * 1024 * 1024)));

            // Example: 3 GiB used and 1 GiB free gives 0.75. A total of zero yields 0 instead of
            // dividing 0f by 0f, which would give NaN.
            float percentUsed = (float)bytesUsed;
            float total = (float)bytesUsed + bytesFree;
            if (total == 0)
            {
                percentUsed = 0;
            }
            else
            {
                percentUsed /= total;
            }

            View usedPercent = findViewById(R.id.used_percent);
            PercentFrameLayout.LayoutParams layoutParams = (PercentFrameLayout.LayoutParams)usedPercent.getLayoutParams();
            if (layoutParams == null)
            {
                layoutParams = new PercentFrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
            // widthPercent is a fraction from 0 to 1 of the parent's width; requestLayout makes
            // the new width take effect.
            layoutParams.getPercentLayoutInfo().widthPercent = percentUsed;
            usedPercent.requestLayout();
        }

        /**
         * Fills the item's name and saved-video count. A config with no entry in videoCounts shows
         * 0, and the divider flag controls the top divider's visibility.
         */
        private void bindItem(View root, final UIConfig uiConfig, final boolean hideTopDivider)
        {
            final String name = uiConfig.getName();
            int numVideos = 0;
            synchronized (this.videoCounts)
            {
                if (this.videoCounts.containsKey(uiConfig.getId()))
                {
                    numVideos = this.videoCounts.get(uiConfig.getId());
                }
            }

            TextView txtUiConfigName = (TextView)root.findViewById(R.id.txt_uiconfig_name);
            txtUiConfigName.setText(name);

            TextView txtVideosSaved = (TextView)root.findViewById(R.id.txt_videos_saved);
            txtVideosSaved.setText(String.format(getResources().getQuantityString(R.plurals.briridor_usage_summary_panel_item_videos_saved, numVideos), numVideos));

            root.findViewById(R.id.top_divider).setVisibility(hideTopDivider ? GONE : VISIBLE);
        }

        /**
         * The button is enabled only when the selected config has at least one saved video. It is
         * called on each tap and after each render, so it follows the latest counts.
         */
        private void updateClearButton()
        {
            boolean enableButton;
            int numVideos = 0;
            synchronized (this.videoCounts)
            {
                if (videoCounts.containsKey(selectedConfig.getId()))
                {
                    numVideos = videoCounts.get(selectedConfig.getId());
                }

                enableButton = numVideos > 0;
            }

            clearButton.setEnabled(enableButton);
        }

    }
}
