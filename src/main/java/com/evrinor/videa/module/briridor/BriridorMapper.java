/*
 * Translates Briridor SDK values into the app's own forms. Three lookups turn engine status,
 * authentication status and error codes into readable names for log lines. toOfflineItem converts
 * a downloaded asset identifier into an OfflineItem: it copies the asset's custom headers, parses
 * its metadata JSON through the nested AssetMetadata class, derives an expiry timestamp and picks
 * a MIME type from the identifier type. AssetMetadata's toJson writes the same four keys that its
 * JSON constructor reads.
 */
package com.evrinor.videa.module.briridor;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.offlinedownloads.OfflineItem;
import com.evrinor.videa.module.core.videoplayers.StreamingType;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;

import java.util.HashMap;
import java.util.Map;

/**
 * Package private utility class for mapping Briridor structures to S-API structures
 */
final class BriridorMapper {

    /**
     * Used only for the conversion warning logged by toOfflineItem.
     */
    private static final String TAG = Logger.getTag(BriridorMapper.class);

    /**
     * Returns the name of a given engine status (for logging)
     * @param status status code
     * @return String
     */
    public static String engineStatusName(final int status) {
        // Each case, the default included, assigns stateName exactly once, which lets it stay
        // final. A code outside 0 to 6 comes back as text such as "UNKNOWN (9)" rather than
        // failing.
        final String stateName;

        switch (status) {
            case 4:
                stateName = "BLOCKED";
                break;
            case 3:
                stateName = "DISABLED";
                break;
            case 0:
                stateName = "DOWNLOADING";
                break;
            case 5:
                stateName = "ERROR";
                break;
            case 1:
                stateName = "IDLE";
                break;
            case 2:
                stateName = "PAUSED";
                break;
            case 6:
                stateName = "AUTH_FAILURE";
                break;
            default:
                stateName = "UNKNOWN (" + status + ")";
                break;
        }

        return stateName;
    }

    /**
     * Returns the name of a given auth status (for logging)
     * @param status status code
     * @return String
     */
    public static String authStatusName(final int status) {
        final String stateName;

        // Only codes 0, 1 and 2 have names, so status 3 yields "UNKNOWN (3)". Code 1 is the value
        // the provider's connected callback treats as authenticated.
        switch (status) {
            case 0:
                stateName = "NOT_AUTHENTICATED";
                break;
            case 1:
                stateName = "AUTHENTICATED";
                break;
            case 2:
                stateName = "AUTHENTICATION_EXPIRED";
                break;
            default:
                stateName = "UNKNOWN (" + status + ")";
                break;
        }

        return stateName;
    }

    /**
     * Returns the name of a given briridor error code (for logging)
     * @param errorCode error code
     * @return String
     */
    public static String errorCodeName(final int errorCode) {
        final String errorName;

        // Code 6 has its own name, distinct from the default text: 6 gives "UNKNOWN_ERROR" while 7
        // gives "UNKNOWN (7)".
        switch (errorCode) {
            case 1:
                errorName = "CANCEL_ERROR";
                break;
            case 4:
                errorName = "CONTENT_ERROR";
                break;
            case 5:
                errorName = "INVALID_URL_ERROR";
                break;
            case 2:
                errorName = "IO_ERROR";
                break;
            case 3:
                errorName = "PARSE_ERROR";
                break;
            case 6:
                errorName = "UNKNOWN_ERROR";
                break;
            default:
                errorName = "UNKNOWN (" + errorCode + ")";
                break;
        }

        return errorName;
    }

    /**
     * Converts a Briridor {@link IIdentifier} to S-API {@link OfflineItem}
     * @param identifier the identifier
     * @return OfflineItem or null if we can't convert the given identifier
     */
    @Nullable
    public static OfflineItem toOfflineItem(@NonNull final IIdentifier identifier) {
        // Assigned on every branch; null means the identifier was skipped (type 0) or could not be
        // converted.
        OfflineItem offlineItem;

        // Identifiers of type 0 are not mapped
        if (identifier.getType() == 0) {
            offlineItem = null;
        } else {
            // The cast sits outside the try below, so it relies on every identifier with a nonzero
            // type implementing IAsset.
            final IAsset asset = (IAsset)identifier;

            // Read out our headers
            final Bundle assetHeaders = asset.getCustomHeaders();
            // Bundle values can be of any type, so each is flattened to its toString form. A key
            // whose value is null stays in the map with a null value, and a null bundle gives an
            // empty map rather than null.
            final Map<String, String> headerMap = new HashMap<>();
            if (assetHeaders != null) {
                for (String key : assetHeaders.keySet()) {
                    Object value = assetHeaders.get(key);
                    headerMap.put(key, (value == null ? null : value.toString()));
                }
            }

            // Any RuntimeException from here on is logged and turned into a null result instead of
            // reaching the caller. That includes the IllegalStateException AssetMetadata throws
            // for bad metadata.
            try {
                // Get metadata
                final JsonParser jp = new JsonParser();
                final AssetMetadata metadata = new AssetMetadata(jp.parse(asset.getMetadata()).getAsJsonObject());

                // If completion time is non-zero and EAD is not -1 (i.e. considered in use)
                // and adding completion time + EAD doesn't result in a long overflow then use that as our expiry; else use the
                // maximum value
                long completionTimeMs = asset.getCompletionTime() * 1000L; // convert from seconds to ms
                // Worked example: a completion time of 1,000 s becomes 1,000,000 ms, and an EAD of
                // 3,600 s gives an expiry of 1,000,000 + 3,600,000 = 4,600,000 ms. Dividing the
                // remaining headroom by 1000 keeps EAD times 1000 plus the completion time within
                // Long.MAX_VALUE. A completion time of 0 or an EAD of -1 yields Long.MAX_VALUE.
                final long expUnixTsMs = (completionTimeMs > 0 &&
                                          asset.getEad() != -1 &&
                                          (Long.MAX_VALUE - completionTimeMs) / 1000L > asset.getEad() ?
                                          (completionTimeMs + (asset.getEad() * 1000L)) : // convert from seconds to ms
                                          Long.MAX_VALUE);

                // The keys are literal strings, so they must match exactly what readers of
                // OfflineItem look up.
                final OfflineItem.OfflineItemBuilder builder = new OfflineItem.OfflineItemBuilder().withString("OfflineItem.KEY_UID", asset.getAssetId())
                        .withString("OfflineItem.KEY_TITLE", metadata.getTitle())
                        .withString("OfflineItem.KEY_DESCRIPTION", metadata.getDescription())
                        .withString("OfflineItem.KEY_SOURCE_URI", metadata.getSourceUri())
                        .withString("OfflineItem.KEY_FROM_UI_CONFIG", metadata.getUiConfig())
                        .withLong("OfflineItem.KEY_EXPIRY_UNIX_TIMESTAMP_MS", expUnixTsMs)
                        .withHeaders(headerMap);

                // Type 4 is a segmented asset
                if (identifier.getType() == 4) {
                    // Only type 4 carries a target bit rate; the cast relies on type 4 identifiers
                    // implementing ISegmentedAsset.
                    builder.withLong("OfflineItem.KEY_TARGET_BIT_RATE", ((ISegmentedAsset)identifier).getBitRate());
                }

                // See if we're downloading a file (type 1) or playing hls
                if (identifier.getType() == 1) {
                    builder.withString("OfflineItem.KEY_MIME_TYPE", ((IFile)identifier).getExpectedMimeType());
                } else {
                    // Every type other than 1 is treated as an HLS stream and gets HLS's primary
                    // MIME type.
                    builder.withString("OfflineItem.KEY_MIME_TYPE", StreamingType.HLS.getPrimaryMimeType());
                }

                offlineItem = builder.build();
            } catch (RuntimeException re) {
                Logger.warn(TAG, "Failed to build catalog item from asset", re);

                offlineItem = null;
            }
        }

        return offlineItem;
    }

    /**
     * Holds the four metadata values stored with each asset: title, source URI and UI config are
     * required, and description may be null. It can be built from parsed JSON or from plain
     * values, and serialized back with toJson.
     */
    public static final class AssetMetadata {

        private static final String KEY_TITLE = "title";
        private static final String KEY_DESC = "desc";
        private static final String KEY_SRC = "src";
        private static final String KEY_UICONFIG = "uiConfig";

        @NonNull
        private final String title;

        @Nullable
        private final String description;

        @NonNull
        private final String sourceUri;

        @NonNull
        private final String uiConfig;

        /**
         * A missing required key makes source.get return null, so getAsString throws; a non-string
         * value also throws. Both are rewrapped as IllegalStateException, which toOfflineItem
         * catches. Description is read through JsonUtils.getString instead, matching its nullable
         * field.
         */
        public AssetMetadata(@NonNull final JsonObject source) {
            try {
                this.title = source.get(KEY_TITLE).getAsString();
                this.description = JsonUtils.getString(source, KEY_DESC);
                this.sourceUri = source.get(KEY_SRC).getAsString();
                this.uiConfig = source.get(KEY_UICONFIG).getAsString();
            } catch (RuntimeException re) {
                throw new IllegalStateException(re);
            }
        }

        public AssetMetadata(@NonNull final String title, @Nullable final String description, @NonNull final String sourceUri, @NonNull final String uiConfig) {
            this.title = title;
            this.description = description;
            this.sourceUri = sourceUri;
            this.uiConfig = uiConfig;
        }

        @NonNull
        public final String toJson() {
            final JsonObject jsonObject = new JsonObject();
            jsonObject.add(KEY_TITLE, new JsonPrimitive(this.title));
            // A null description is written as an explicit JSON null, so the key is always present
            // in the output.
            jsonObject.add(KEY_DESC, (this.description != null ? new JsonPrimitive(this.description) : JsonNull.INSTANCE));
            jsonObject.add(KEY_SRC, new JsonPrimitive(this.sourceUri));
            jsonObject.add(KEY_UICONFIG, new JsonPrimitive(this.uiConfig));

            return jsonObject.toString();
        }

        @NonNull
        public final String getTitle() {
            return title;
        }

        @Nullable
        public final String getDescription() {
            return description;
        }

        @NonNull
        public final String getSourceUri() {
            return sourceUri;
        }

        @NonNull
        public final String getUiConfig() {
            return uiConfig;
        }
    }
}
