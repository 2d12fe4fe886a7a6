/*
 * Shows a dialog listing closed-caption tracks after a leading None row and reports the chosen
 * track to a listener. newInstance stores the tracks and current selection in the fragment
 * arguments and keeps the listener in a field. onViewCreated reads the arguments back and builds a
 * RecyclerView whose adapter maps row 0 to no track and row n to track n-1. Rows use a
 * radio-button holder on phones and a label-with-marker holder on television. Both holder types
 * route taps through TrackHolder.notifySelected into the adapter, which moves the highlight and
 * calls the listener.
 */
package com.evrinor.videa.module.core.videoplayers.controls;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.evrinor.akamai.dialog.AbstractDialogFragment;
import com.evrinor.support.DeviceFormHelper;
import com.evrinor.support.Utils;
import com.evrinor.ui.views.SpacingItemDecoration;
import com.evrinor.ui.views.typefaces.FontManager;
import com.evrinor.ui.views.typefaces.FontTextView;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.videoplayers.VideoPlayer;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TrackSelectorDialog extends AbstractDialogFragment
{
    private static final String KEY_SELECTED_TRACK = "TrackSelectorDialog.KEY_SELECTED_TRACK";
    private static final String KEY_AVAILABLE_TRACKS = "TrackSelectorDialog.KEY_AVAILABLE_TRACKS";

    /**
     * Set only by newInstance and not stored in the arguments; cleared in onDestroy, and the
     * adapter callback checks it for null before use.
     */
    private TrackSelectionListener listener;

    /**
     * selectedTrack may be null, meaning None is preselected; availableTracks must be non-empty,
     * or onViewCreated throws.
     */
    public static TrackSelectorDialog newInstance(final VideoPlayer.ClosedCaptionsTrack[] availableTracks, final VideoPlayer.ClosedCaptionsTrack selectedTrack, final TrackSelectionListener listener)
    {
        final TrackSelectorDialog dialog = new TrackSelectorDialog();

        final Bundle args = new Bundle();
        args.putParcelable(KEY_SELECTED_TRACK, selectedTrack);
        args.putParcelableArray(KEY_AVAILABLE_TRACKS, availableTracks);
        dialog.setArguments(args);
        dialog.setListener(listener);
        return dialog;
    }

    @Override
    protected boolean isCanceledOnTouchOutside()
    {
        return true;
    }

    @Override
    protected View createView(final LayoutInflater layoutInflater, final ViewGroup parent, final Bundle inState)
    {
        return layoutInflater.inflate(AppResources.layout.video_player_track_selector, parent, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedState)
    {
        super.onViewCreated(view, savedState);

        // View is required because the listeners and the track list below are all attached to it.
        if(view == null)
        {
            throw new IllegalStateException("View cannot be null");
        }

        // Clicking the background dismisses the dialog
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                dismissSafely();
            }
        });

        final FontTextView closeButton = (FontTextView) view.findViewById(AppResources.id.close);

        // The close button is hidden on television and wired to dismiss otherwise; the background
        // click above dismisses on both.
        if(DeviceFormHelper.isTelevision())
        {
            closeButton.setVisibility(View.GONE);
        }
        else
        {
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    dismissSafely();
                }
            });
        }

        final Bundle args = getArguments();

        // Arguments are set only through newInstance, so their absence means the fragment was
        // built another way.
        if(args == null)
        {
            throw new IllegalArgumentException("Args cannot be null");
        }

        // The bundle returns a plain Parcelable array; Arrays.copyOf with the array class converts
        // it to a track array and throws ArrayStoreException if any element is another type.
        final Parcelable[] availableTracks = args.getParcelableArray(KEY_AVAILABLE_TRACKS);

        if(availableTracks == null || availableTracks.length == 0)
        {
            throw new IllegalArgumentException("Must have at least one available captions track");
        }

        setupTrackList(view, Arrays.copyOf(availableTracks, availableTracks.length, VideoPlayer.ClosedCaptionsTrack[].class), args.<VideoPlayer.ClosedCaptionsTrack>getParcelable(KEY_SELECTED_TRACK));
    }

    private void setupTrackList(final View view, final VideoPlayer.ClosedCaptionsTrack[] availableTracks, final VideoPlayer.ClosedCaptionsTrack selectedTrack)
    {
        final RecyclerView recycler = (RecyclerView) view.findViewById(AppResources.id.captions_track_selector_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        recycler.setHasFixedSize(true);
        // Adds one 4dp value, converted to pixels, as spacing between the rows.
        recycler.addItemDecoration(new SpacingItemDecoration(0, 0, 0, Utils.dpToPx(view.getContext(), 4.0F)));

        // The wrapper reads the field at callback time, so a listener cleared in onDestroy
        // silences any later selection.
        recycler.setAdapter(new TrackAdapter(availableTracks, selectedTrack, new TrackSelectionListener()
        {
            @Override
            public void onTrackSelected(final VideoPlayer.ClosedCaptionsTrack track)
            {
                if(listener != null)
                {
                    listener.onTrackSelected(track);
                }
            }
        }));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        listener = null;
    }

    @Override
    public void onDismiss(final DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // Dismissal is also forwarded to the host activity when it implements OnDismissListener.
        final Activity activity = getActivity();

        if(activity instanceof DialogInterface.OnDismissListener)
        {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    private TrackSelectorDialog setListener(final TrackSelectionListener listener)
    {
        this.listener = listener;
        return this;
    }

    public interface TrackSelectionListener
    {
        void onTrackSelected(VideoPlayer.ClosedCaptionsTrack selectedTrack);
    }

    /**
     * Exposes one row more than there are tracks, with row 0 standing for no captions, and tracks
     * which row is selected.
     */
    private static final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
    {
        private final VideoPlayer.ClosedCaptionsTrack[] tracks;
        private final TrackSelectionListener listener;
        /**
         * Makes selectTrack ignore a call that arrives while an earlier selection is still being
         * applied.
         */
        private final AtomicBoolean selecting = new AtomicBoolean(false);

        /**
         * Adapter row of the selected entry, not an index into tracks; 0 means None.
         */
        private int selectedPosition;

        public TrackAdapter(final VideoPlayer.ClosedCaptionsTrack[] tracks, final VideoPlayer.ClosedCaptionsTrack selectedTrack, final TrackSelectionListener listener)
        {
            this.tracks = tracks;

            // Tracks are matched with equals; for tracks [A, B] with B selected the row is 2, and
            // a track not in the list leaves the field's default 0, so None is checked.
            if(selectedTrack != null)
            {
                // Locate selected position for offset of 1 (to account for None)
                for (int i = 0; i < this.tracks.length; i++)
                {
                    if (this.tracks[i].equals(selectedTrack))
                    {
                        selectedPosition = i + 1;
                        break;
                    }
                }
            }
            else
            {
                selectedPosition = 0;
            }

            this.listener = listener;
        }

        @Override
        public TrackHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
        {
            return createHolder(parent, viewType);
        }

        /**
         * The holder type depends only on device form, so viewType is ignored.
         */
        public TrackHolder createHolder(final ViewGroup parent, final int viewType)
        {
            if(DeviceFormHelper.isTelevision())
            {
                return new TvCaptionsHolder(parent.getContext(), this);
            }
            else
            {
                return new MobileCaptionsHolder(parent.getContext(), this);
            }
        }

        @Override
        public void onBindViewHolder(final TrackHolder holder, final int position)
        {
            bindHolder(holder, position);
        }

        public void bindHolder(final TrackHolder holder, final int position)
        {
            // Row 0 binds a null track and row 3 binds tracks[2].
            holder.bind(position == 0 ? null : tracks[position - 1], position, position == selectedPosition);
        }

        @Override
        public int getItemCount()
        {
            // Offset for None
            return tracks.length + 1;
        }

        private void selectTrack(final VideoPlayer.ClosedCaptionsTrack track, final int position)
        {
            // Debounce taps
            if(!selecting.getAndSet(true))
            {
                // Tapping the row that is already selected does nothing; otherwise both the old
                // and new rows are rebound so only one shows as selected, and the listener gets
                // the track, which is null for None.
                if(selectedPosition != position)
                {
                    final int previousPosition = selectedPosition;
                    selectedPosition = position;

                    notifyItemChanged(previousPosition);
                    notifyItemChanged(selectedPosition);

                    listener.onTrackSelected(track);
                }

                selecting.set(false);
            }
        }
    }

    /**
     * Remembers the track and row from the last bind so tap handlers can report them to the
     * adapter.
     */
    private static abstract class TrackHolder extends RecyclerView.ViewHolder
    {
        protected final TrackAdapter adapter;

        protected VideoPlayer.ClosedCaptionsTrack track;
        protected int position;

        private TrackHolder(final View itemView, final TrackAdapter adapter)
        {
            super(itemView);

            this.adapter = adapter;
        }

        protected void bind(final VideoPlayer.ClosedCaptionsTrack track, final int position, final boolean selected)
        {
            this.track = track;
            this.position = position;
        }

        /**
         * Only a true value is forwarded; a radio button being unchecked reports nothing.
         */
        protected final void notifySelected(final boolean selectedValue)
        {
            if(selectedValue)
            {
                adapter.selectTrack(track, position);
            }
        }
    }

    private static final class MobileCaptionsHolder extends TrackHolder
    {
        private final AppCompatRadioButton radioButton;
        /**
         * Raised while bind sets the checked state in code, so rebinding a row is not mistaken for
         * a user tap.
         */
        protected boolean suppressCallback = false;

        private MobileCaptionsHolder(final Context context, final TrackAdapter adapter)
        {
            super(LayoutInflater.from(context).inflate(AppResources.layout.video_player_track_selector_captions_entry_mobile, null, false), adapter);

            radioButton = (AppCompatRadioButton) itemView.findViewById(AppResources.id.captions_track_selector_radio_button);
            radioButton.setSupportButtonTintList(ColorStateList.valueOf(Color.WHITE));
            radioButton.setTypeface(FontManager.getInstance().getTypeface(context));

            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
                {
                    if(!suppressCallback)
                    {
                        notifySelected(isChecked);
                    }
                }
            });
        }

        @Override
        protected void bind(final VideoPlayer.ClosedCaptionsTrack track, final int position, final boolean selected)
        {
            super.bind(track, position, selected);

            // A null track is the None row and is labelled with the none string.
            radioButton.setText(track != null ? track.getDisplayName(itemView.getContext()) : itemView.getContext().getResources().getString(AppResources.string.none));
            suppressCallback = true;
            radioButton.setChecked(selected);
            suppressCallback = false;
        }
    }

    private static final class TvCaptionsHolder extends TrackHolder
    {
        private final FontTextView languageView;
        private final View selectedImage;

        /**
         * Copied from the last bind so that a tap on the row already marked selected sends
         * nothing.
         */
        private boolean selected = false;

        private TvCaptionsHolder(final Context context, final TrackAdapter adapter)
        {
            super(LayoutInflater.from(context).inflate(AppResources.layout.video_player_track_selector_captions_entry_tv, null, false), adapter);

            languageView = (FontTextView) itemView.findViewById(AppResources.id.captions_track_selector_language);
            selectedImage = itemView.findViewById(AppResources.id.captions_track_selector_selected_image);

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if(!selected)
                    {
                        notifySelected(true);
                    }
                }
            });
        }

        @Override
        protected void bind(final VideoPlayer.ClosedCaptionsTrack track, final int position, final boolean selected)
        {
            super.bind(track, position, selected);

            this.selected = selected;

            languageView.setText(track != null ? track.getDisplayName(itemView.getContext()) : itemView.getContext().getResources().getString(AppResources.string.none));
            // INVISIBLE rather than GONE keeps the marker's space, so text stays aligned across
            // rows.
            selectedImage.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
