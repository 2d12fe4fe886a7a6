/*
 * Turns a JSON background configuration into a Background whose Drawable is built once, in the
 * constructor. fromJson reads "type": "LinearGradientColor" selects a gradient and any other value
 * a solid color. Both implementations parse their fields up front and turn runtime failures into
 * InvalidConfigurationException, so a bad configuration fails in fromJson rather than at draw
 * time. A null JSON object yields null.
 */
package com.evrinor.videa.module.core.background;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Creates {@link Background}s from their JSON configuration.
 */
public final class BackgroundFactory {

    public static Background fromJson(@Nullable final JsonObject aJson) throws InvalidConfigurationException {
        Background back = null;
        
        if (aJson != null) {
            // The default string shares its switch branch with unrecognised types, so both give a
            // solid background.
            String type = JsonUtils.getStringOrDefault(aJson, "type", "TODO this");
            
            if (type == null) {
                throw new InvalidConfigurationException("Could not determine type of background color");
            } else switch (type) {
                case "TODO this":
                default:
                    back = new SolidBackground(aJson);
                    break;
                case "LinearGradientColor":
                    back = new GradientBackground(aJson);
                    break;
            }
        }
        
        return back;
    }

    /**
     * Solid color from the "value" string, read by Color.parseColor, which accepts forms such as
     * "#RRGGBB", "#AARRGGBB" or a color name. The same drawable is returned by every getDrawable
     * call.
     */
    private static final class SolidBackground implements Background {
        private static final String logTag = Logger.getTag(SolidBackground.class);

        private final Drawable drawable;
        private final int color;
        
        private SolidBackground(@NonNull final JsonObject aJson) throws InvalidConfigurationException {
            super();
            
            try {
                this.color = Color.parseColor(aJson.get("value").getAsString());
                this.drawable = new ColorDrawable(this.color);

            } catch (RuntimeException e) {
                // A missing "value" fails with a NullPointerException and a malformed color with
                // IllegalArgumentException; both are runtime exceptions and are rethrown here.
                throw new InvalidConfigurationException("Failed to create color background", e);
            }
        }

        @Override
        public final Drawable getDrawable() {
            return drawable;
        }
        
        @Override
        public final String toString() {
            return logTag + ", color=" + Utils.colorToHex(this.color);
        }
    }
    
    /**
     * Linear gradient over the drawable's bounds. "start" and "end" hold [x, y] fractions of its
     * size, and "stops" holds objects with a "value" color and an "offset" position.
     */
    private static final class GradientBackground implements Background {
        private static final String logTag = Logger.getTag(GradientBackground.class);
        
        private final PaintDrawable drawable;
        
        private GradientBackground(@NonNull final JsonObject aJson) throws InvalidConfigurationException {
            super();
            
            try {
                final float[] start;
                final float[] end;

                final int[] colors;
                final float[] offsets;

                // Only the first two entries of each point are read, and a shorter array throws
                // here.
                JsonArray jsonStart = aJson.getAsJsonArray("start");
                start = new float[]{jsonStart.get(0).getAsFloat(),jsonStart.get(1).getAsFloat()};
                
                JsonArray jsonEnd = aJson.getAsJsonArray("end");
                end = new float[]{jsonEnd.get(0).getAsFloat(),jsonEnd.get(1).getAsFloat()};
                
                JsonArray jsonStops = aJson.getAsJsonArray("stops");
                colors = new int[jsonStops.size()];
                offsets = new float[jsonStops.size()];
                
                for (int i = 0; i < jsonStops.size(); ++i) {
                    JsonObject stop = jsonStops.get(i).getAsJsonObject();
                    colors[i] = Color.parseColor(stop.get("value").getAsString());
                    offsets[i] = stop.get("offset").getAsFloat();
                }
                
                this.drawable = new PaintDrawable();
                this.drawable.setShape(new RectShape());
                // The gradient is rebuilt for each new size by scaling the fractions: start [0, 0]
                // and end [1, 0] on a 200 by 100 drawable run from (0, 0) to (200, 0), and MIRROR
                // reflects the colors past both ends. LinearGradient needs at least two colors,
                // which is checked only when resize runs.
                this.drawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        return new LinearGradient(
                                start[0]*width,
                                start[1]*height,
                                end[0]*width,
                                end[1]*height,
                                colors, offsets, Shader.TileMode.MIRROR);
                    }
                });
            } catch (RuntimeException e) {
                throw new InvalidConfigurationException("Failed to create color background", e);
            }
        }
        
        
        @Override
        public final Drawable getDrawable() {
            return this.drawable;
        }
    }
}
