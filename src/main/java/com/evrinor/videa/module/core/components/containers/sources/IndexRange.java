/*
 * Inclusive index window read from "beginIndex", default 0, and "endIndex", default
 * Integer.MAX_VALUE - 1, and stored as a start index and a count. A negative start, or an end
 * before the start, is rejected.
 */
package com.evrinor.videa.module.core.components.containers.sources;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

public final class IndexRange
{
    private final int beginIndex;
    private final int count;

    public IndexRange(JsonObject json) throws InvalidConfigurationException
    {
        try
        {
            this.beginIndex = JsonUtils.getIntOrDefault(json, "beginIndex", 0);
            if(this.beginIndex < 0)
            {
                throw new InvalidConfigurationException("beginIndex must be greater than or equal to 0");
            }

            final int endIndex = JsonUtils.getIntOrDefault(json, "endIndex", Integer.MAX_VALUE - 1);
            // The end is inclusive: begin 2 and end 5 give count 4; the default end with begin 0
            // gives count Integer.MAX_VALUE exactly, without overflow.
            this.count = (endIndex - this.beginIndex + 1);
            // An end before the start gives zero or less, for example begin 5 and end 4 give count
            // 0, and is rejected.
            if(this.count <= 0)
            {
                throw new InvalidConfigurationException("endIndex must be greater than or equal to beginIndex");
            }
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
    }

    public final int getBeginIndex()
    {
        return this.beginIndex;
    }

    public final int getCount()
    {
        return this.count;
    }
}
