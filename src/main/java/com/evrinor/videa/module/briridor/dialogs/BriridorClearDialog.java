/*
 * Asks the user to confirm clearing all stored data for one UI config and, on confirmation,
 * deletes that config's cached CMS assets and its offline catalog items on a background thread,
 * then reports the outcome in a toast posted to the main thread. The config id and name travel
 * through the fragment arguments written by newInstance and are copied into fields in onCreate,
 * where the offline provider is also fetched; the dialog text and click handler read those fields
 * later, so the dialog has to be created through newInstance.
 */
package com.evrinor.videa.module.briridor.dialogs;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.evrinor.akamai.dialog.AbstractDialogFragment;
import com.evrinor.async.UiThread;
import com.evrinor.videa.module.core.cache.media.OfflineCmsAssetTable;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.config.UIConfig;
import com.evrinor.videa.module.core.offlinedownloads.BaseOfflineProvider;
import com.evrinor.videa.module.briridor.BriridorResources;

@SuppressWarnings("WeakerAccess")
public final class BriridorClearDialog extends AbstractDialogFragment
    {
    public static final String BUNDLE_UI_CONFIG_ID = "BriridorClearDialog.BUNDLE_UI_CONFIG_ID";
    public static final String BUNDLE_UI_CONFIG_NAME = "BriridorClearDialog.BUNDLE_UI_CONFIG_NAME";
    /**
     * Set in onCreate from the arguments; configId selects what is deleted, configName is only
     * shown in the dialog and toast text.
     */
    private String configId, configName;
    /**
     * Taken from ConfigManager in onCreate and used later from the background deletion task.
     */
    private BaseOfflineProvider offlineDownloads;

    /**
     * Only the id and name are stored, since fragment arguments must fit in a Bundle and are
     * restored when the fragment is recreated.
     */
    public static BriridorClearDialog newInstance(@NonNull UIConfig toClear)
        {
        BriridorClearDialog dialog = new BriridorClearDialog();

        Bundle args = new Bundle();

        args.putString(BUNDLE_UI_CONFIG_ID, toClear.getId());
        args.putString(BUNDLE_UI_CONFIG_NAME, toClear.getName());

        dialog.setArguments(args);

        return dialog;
        }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        this.offlineDownloads = ConfigManager.getInstance().getOfflineProvider();

        this.configId = this.getArguments().getString(BUNDLE_UI_CONFIG_ID);
        this.configName = this.getArguments().getString(BUNDLE_UI_CONFIG_NAME);
        }

    @NonNull
    @Override
    protected final Dialog createDialog(@Nullable Bundle bundle)
        {
        // Cancelable, so the back button dismisses the dialog without deleting anything, just like
        // the negative button.
        return new AlertDialog.Builder(this.getActivity())
                .setCancelable(true)
                .setTitle(this.getResources().getString(BriridorResources.StringRes.briridor_usage_summary_panel_delete_dialog_title))
                .setMessage(String.format(this.getResources().getString(BriridorResources.StringRes.briridor_usage_summary_panel_delete_dialog_message), this.configName))
                .setPositiveButton(this.getResources().getString(BriridorResources.StringRes.briridor_usage_summary_panel_delete_dialog_yes), new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                        {
                        // The Application is captured before dismissing because the background
                        // task and the toast run after the dialog is gone, and they need a context
                        // that outlives the activity.
                        final Application application = BriridorClearDialog.this.getActivity().getApplication();
                        dialog.dismiss();
                        UiThread.runInBackground(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                // Both deletions run off the main thread; their int results are
                                // treated as counts of removed entries for this config id.
                                int cmsRemoved = OfflineCmsAssetTable.createTable().removeByConfigId(BriridorClearDialog.this.configId);
                                int offlineRemoved = BriridorClearDialog.this.offlineDownloads.getCatalog().removeItemsForConfig(BriridorClearDialog.this.configId);
                                final String message;
                                // Success needs both counts above zero; for example 3 offline
                                // items with 0 CMS rows removed shows the error message.
                                if(offlineRemoved > 0 && cmsRemoved > 0)
                                    {
                                    // The plural form is chosen by offlineRemoved, and the format
                                    // gets that count followed by the config name; with 1 item
                                    // removed the singular form is used.
                                    message = String.format(application.getResources().getQuantityString(BriridorResources.PluralsRes.briridor_usage_summary_panel_clear_success_message, offlineRemoved), offlineRemoved, BriridorClearDialog.this.configName);
                                    }
                                else
                                    {
                                    message = String.format(application.getResources().getString(BriridorResources.StringRes.briridor_usage_summary_panel_clear_error_message), BriridorClearDialog.this.configName);
                                    }

                                // The toast is posted to the main thread because this runnable
                                // runs in the background.
                                UiThread.postToMain(new Runnable()
                                    {
                                    @Override
                                    public void run()
                                        {
                                        Toast.makeText(application, message, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                        }
                    })
                .setNegativeButton(this.getResources().getString(BriridorResources.StringRes.briridor_usage_summary_panel_delete_dialog_no), new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                        {
                        // do nothing
                        }
                    })
                .create();
        }
    }
