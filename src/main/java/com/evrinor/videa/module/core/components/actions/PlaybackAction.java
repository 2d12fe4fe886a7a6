package com.evrinor.videa.module.core.components.actions;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.cms.models.contents.NotPlayableException;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Playback action representation.
 */
public class PlaybackAction extends Action
{
	private static final String TAG = Logger.getTag(PlaybackAction.class);

	private final String title;						// The title. Accepts data binding.
	private final String subTitle;					// The subtitle. Accepts data binding.
	private final String description;				// The description. Accepts data binding.
	private final Map<String, String> images;		// The images. Accepts data binding.
	private final String source;					// The stream source PlaybackAction string. Accepts data binding.
	private final String format;					// The stream format PlaybackAction string. Accepts data binding.
	private final String duration;					// The length of the asset, in durationUnit. Accepts data binding.
	private final String live;						// The live status of the asset as a String that will convert to a boolean. Accepts data binding.
	private final TimeUnit durationUnit;			// The TimeUnit representing the unit that any duration strings are represented in
	private final String startTime;					// The initial playback position for the stream.
	private final String screenIdToNavigateOnEnd;     // The final screenId to navigate to when video is complete
	private final String player;						// The name of the player to launch for this asset. An unspecified value becomes "Default".

	public PlaybackAction(JsonObject pJSON) throws InvalidConfigurationException
	{
		super(pJSON);

		try
		{
			this.live = JsonUtils.getString(pJSON, "live");
			// Title, description, source and format are required: a missing key fails in the
			// constructor and surfaces as InvalidConfigurationException.
			this.title = pJSON.get("title").getAsString();
			this.subTitle = JsonUtils.getString(pJSON, "subTitle");
			this.description = pJSON.get("description").getAsString();
			this.duration = JsonUtils.getString(pJSON, "duration");
			this.source = pJSON.get("source").getAsString();
			this.format = pJSON.get("format").getAsString();
			this.startTime = JsonUtils.getString(pJSON, "startTime");
			this.screenIdToNavigateOnEnd = JsonUtils.getString(pJSON, "screenIdToNavigateOnEnd");

            String strPlayerName = JsonUtils.getString(pJSON, "player");
			// Both a missing and an empty "player" fall back to "Default".
			this.player = TextUtils.isEmpty(strPlayerName) ? "Default" : strPlayerName;

			// Entries read from "images" keep their configured keys; addImages maps only three of
			// them to positions.
			this.images = new ArrayMap<>();
			JsonObject joImages = JsonUtils.getObject(pJSON, "images");
			if(joImages != null)
			{
				Set<Map.Entry<String, JsonElement>> sAssets = joImages.entrySet();
				for(Map.Entry<String, JsonElement> entry : sAssets)
				{
					// Each image value must be a JSON primitive; an object or array here fails the
					// whole constructor.
					this.images.put(entry.getKey(), entry.getValue().getAsString());
				}
			}

			// Matching is case-sensitive, and unknown names fall back to milliseconds, so "MS" is
			// read as milliseconds by default rather than by match.
			this.durationUnit = parseTimeUnit(JsonUtils.getStringOrDefault(pJSON, "durationUnit", "ms"));
		}
		catch(RuntimeException e)
		{
			throw new InvalidConfigurationException(e);
		}
	}

	/**
	 * Exposes the configured player to play on.
	 * @return the player
	 */
	public final String getPlayer()
	{
		return this.player;
	}

	@Override
	public final void execute(ActionVisitor pVisitor, Context pContext, BaseComponent pSource, ValueCallback<Boolean> pCallback)
	{
		Logger.debug(TAG, "Reacting to playback action: " + this.toString());
		pVisitor.visit(pContext, pSource, this, pCallback);
	}

	/**
	 * Evaluates the various playback information supplied - including both directly configured
	 * and CMSAsset-supplied values - and composes a single representation of these values that can
	 * be used to begin playback.
	 *
	 * @param pComponent The component that this action was associated with
	 * @param pAsset The asset that initiated this action
	 * @return the composed PlayableAssetInfo
	 */
	VideoDataFetchFactory.PlayableAssetInfo buildPlayableAssetInfo(BaseComponent pComponent, CMSAsset pAsset)
	{
		VideoDataFetchFactory.PlayableAssetInfo assetPlayableInfo = null;

		try
		{
			// A null asset, or one that throws NotPlayableException, leaves assetPlayableInfo null
			// and the builder starts from the asset alone.
			assetPlayableInfo = pAsset != null ? pAsset.getPlayableInfo() : null;
		}
		catch(NotPlayableException e)
		{
			Logger.info(TAG, "Could not determine initial playback information", e);
		}

		VideoDataFetchFactory.PlayableAssetInfo.Builder builder;
		if(assetPlayableInfo != null)
		{
			builder = new VideoDataFetchFactory.PlayableAssetInfo.Builder(assetPlayableInfo, pAsset);
		}
		else
		{
			builder = new VideoDataFetchFactory.PlayableAssetInfo.Builder(pAsset);
		}

		// True only when the asset supplied playback info and is protected; pAsset is non-null
		// whenever assetPlayableInfo is.
		boolean bFallback = (assetPlayableInfo != null && pAsset.isProtected());

		// Configured values are put into the builder, except where the asset is protected
		// and already supplies the corresponding field.
		if(!bFallback || TextUtils.isEmpty(assetPlayableInfo.getTitle()))
		{
			// The short-circuit on !bFallback keeps assetPlayableInfo from being read unless it is
			// non-null.
			builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_TITLE", this.title);
		}
		if(!bFallback || TextUtils.isEmpty(assetPlayableInfo.getSubTitle()))
		{
			builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_SUB_TITLE", this.subTitle);
		}
		if(!bFallback || TextUtils.isEmpty(assetPlayableInfo.getDescription()))
		{
			builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_DESCRIPTION", this.description);
		}
		if(!bFallback || TextUtils.isEmpty(assetPlayableInfo.getSource().toString()))
		{
			builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_SOURCE", this.source);
		}
		if(!bFallback || TextUtils.isEmpty(assetPlayableInfo.getStreamFormat()))
		{
			builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_FORMAT", this.format);
		}

		// Only these three keys are looked up; any other configured image key is ignored here.
		addImages(builder,
				"thumbnail",
				"posterPortrait",
				"posterLandscape");

        // Initialize our data binder with the supplied component/asset
        DataBinder binder = new DataBinder.Builder().withComponent(pComponent).withContext(pAsset).build();

        // Duration, live and startTime are resolved through data binding against the component and
        // asset before parsing.
        if(this.duration != null)
        {
            try
            {
                double durationValue = Double.parseDouble(binder.resolve(this.duration));
                // The value is truncated to a whole count before conversion, e.g. "1.5" with
                // durationUnit "s" becomes 1 s, then 1000 ms.
                builder.setDuration(TimeUnit.MILLISECONDS.convert((long)durationValue, this.durationUnit));
            }
            catch(NumberFormatException e)
            {
                Logger.warn(TAG, "Could not determine asset length", e);
            }
        }

        if(this.live != null)
        {
            // Only a resolved "true", in any case, sets live; any other text sets false.
            builder.setLive(Boolean.parseBoolean(binder.resolve(this.live)));
        }

        if(this.startTime != null)
        {
            try
            {
                // The start time is truncated to a long and is not converted by durationUnit.
                builder.setInitialPosition((long) Double.parseDouble(binder.resolve(this.startTime)));
            }
            catch(NumberFormatException e)
            {
                Logger.warn(TAG, "Could not determine initial playback position", e);
            }
        }

        // Null when no "screenIdToNavigateOnEnd" was configured.
        builder.setScreenIdOnEnd(this.screenIdToNavigateOnEnd);

		return builder.build();
	}

	/**
	 * Examines the configured images for any of the supplied keys and populates any discovered values into the supplied/corresponding keys in the builder.
	 * @param pBuilder The PlayableAssetInfo Builder to populate.
	 * @param pImageFieldKeys The list of configured image keys that should be looked for in the configuration and populated into the builder if discovered.
	 */
	@SuppressWarnings("MethodMayBeStatic")
	private void addImages(VideoDataFetchFactory.PlayableAssetInfo.Builder pBuilder, String... pImageFieldKeys)
	{
		String imageValue;
        for(String imageKey : pImageFieldKeys)
        {
            imageValue = this.images.get(imageKey);

            // Missing and empty values are both skipped, so the builder keeps whatever image the
            // asset supplied at that position.
            if(!TextUtils.isEmpty(imageValue))
            {
	            switch(imageKey)
	            {
		            case "thumbnail":
		            {
			            pBuilder.setImage(0, imageValue);
			            break;
		            }
		            case "posterPortrait":
		            {
			            pBuilder.setImage(1, imageValue);
			            break;
		            }
		            case "posterLandscape":
		            {
			            pBuilder.setImage(2, imageValue);
			            break;
		            }
		            default:
			            Logger.warn(TAG, "Found an image at key \"" + imageKey + "\" that cannot be mapped to any known PlayableAssetImageType");
	            }
            }
        }
	}

	/**
	 * Matches some common time unit names, with a fallback to millis
	 */
	private static TimeUnit parseTimeUnit(String inputVal)
	{
		// Both null and an empty string are treated as milliseconds.
		if(TextUtils.isEmpty(inputVal)) inputVal = "ms";
		TimeUnit tu;
		switch(inputVal)
		{
			case "ms":
			case "millis":
			case "milliseconds":
				tu = TimeUnit.MILLISECONDS;
				break;
			// This matches the Greek letter mu; a name typed with the separate micro sign is not
			// matched and falls to milliseconds.
			case "\u03bcs":
			case "microseconds":
				tu = TimeUnit.MICROSECONDS;
				break;
			case "ns":
			case "nano":
			case "nanoseconds":
				tu = TimeUnit.NANOSECONDS;
				break;
			case "s":
			case "sec":
			case "seconds":
				tu = TimeUnit.SECONDS;
				break;
			case "min":
			case "minute":
			case "minutes":
				tu = TimeUnit.MINUTES;
				break;
			case "h":
			case "hour":
			case "hours":
				tu = TimeUnit.HOURS;
				break;
			case "d":
			case "day":
			case "days":
				tu = TimeUnit.DAYS;
				break;
			default:
				tu = TimeUnit.MILLISECONDS;
		}
		return tu;
	}
}
