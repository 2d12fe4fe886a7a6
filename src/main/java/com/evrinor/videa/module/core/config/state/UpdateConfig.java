package com.evrinor.videa.module.core.config.state;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.config.JsonBackedConfig;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

/**
 * Version gate read from JSON. minimumVersion and currentVersion are compared against the running
 * build's CoreConfig.versionCode.
 */
public final class UpdateConfig extends JsonBackedConfig<JsonObject>
{
    /** Indicates that the current run version is either equal to or greater than the suggested version. */
    public static final int UPDATE_STATUS_OK = 2;
    /** Indicates that the user MUST update the app before proceeding to use the app. */
    public static final int UPDATE_STATUS_REQUIRED_UPDATE = 0;
    /** Indicates that the user should be notified about an update will still allowing them to continue. */
    public static final int UPDATE_STATUS_RECOMMENDED_UPDATE = 1;
    
    public UpdateConfig(final JsonObject configJson) throws InvalidConfigurationException
    {
        super(configJson);

        // Missing keys default to -1 so that they fail the non-negative check below. Both values
        // must be present and at least 0, and currentVersion must be at least minimumVersion,
        // otherwise the constructor throws.
        final int localMinimumVersion = JsonUtils.getIntOrDefault(configJson, "minimumVersion", -1);
        final int localCurrentVersion = JsonUtils.getIntOrDefault(configJson, "currentVersion", -1);

        if (localMinimumVersion < 0 || localCurrentVersion < 0)
        {
            throw new InvalidConfigurationException("Could not parse minimum and current versions.");
        }
        else if (localCurrentVersion < localMinimumVersion)
        {
            throw new InvalidConfigurationException("Minimum version cannot be greater than current version.");
        }

        minimumVersion = localMinimumVersion;
        currentVersion = localCurrentVersion;

        // Either text may be absent. UpdateDialogFragment.fromConfig substitutes default messages
        // for null or empty values.
        requiredUpdate = JsonUtils.getString(configJson, "requiredUpdate");
        suggestedUpdate = JsonUtils.getString(configJson, "suggestedUpdate");
    }
    
    public final String getRequiredUpdate()
    {
    	return requiredUpdate;
    }
    
	public final String getSuggestedUpdate()
    {
    	return suggestedUpdate;
    }

    /**
     *  Method which determines what type of update (if any) should be made.
     *  These definitions shall be :
     *  <br/>
     *      <ul>
     *           <li>No update necessary if currentVersion <= runVersion.</li>
     *          <li>Required update when minimumVersion > runVersion.</li>
     *          <li>Suggested update when currentVersion > runVersion and minimumVersion <= runVersion</li>
     *      </ul>
     */
    public final int getUpdateType()
    {
        // Example with minimumVersion 5 and currentVersion 8: runVersion 4 gives REQUIRED (0),
        // runVersion 6 gives RECOMMENDED (1), and runVersion 8 or 9 gives OK (2). The required
        // check must come first because any version below the minimum is also below current.
        final int runVersion = CoreConfig.versionCode;

        if (runVersion < minimumVersion)
        {
            return UpdateConfig.UPDATE_STATUS_REQUIRED_UPDATE;
        }

        if (runVersion < currentVersion)
        {
            return UpdateConfig.UPDATE_STATUS_RECOMMENDED_UPDATE;
        }

        return UpdateConfig.UPDATE_STATUS_OK;
    }

    private final String requiredUpdate;
    private final String suggestedUpdate;
    private final int minimumVersion;
    private final int currentVersion;
}
