/*
 * Immutable pair of a notification icon resource id and a color resource id that can be passed
 * through a Parcel.
 */
package com.evrinor.videa.module.core.notifications;

import android.os.Parcel;
import android.os.Parcelable;

public final class NotificationStyle implements Parcelable
{
    public static final Creator<NotificationStyle> CREATOR = new Creator<NotificationStyle>()
    {
        @Override
        public NotificationStyle[] newArray(int size)
        {
            return new NotificationStyle[size];
        }

        @Override
        public NotificationStyle createFromParcel(Parcel source)
        {
            return new NotificationStyle(source);
        }
    };

    private final int iconRes;
    private final int colorRes;

    public NotificationStyle(int iconRes, int colorRes)
    {
        this.iconRes = iconRes;
        this.colorRes = colorRes;
    }

    public final int getIconRes()
    {
        return iconRes;
    }

    public final int getColorRes()
    {
        return colorRes;
    }

    /**
     * Reads icon then color, the same order writeToParcel writes them; CREATOR rebuilds instances
     * through this constructor.
     */
    protected NotificationStyle(Parcel source)
    {
        this.iconRes = source.readInt();
        this.colorRes = source.readInt();
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        // The write order here and the read order in the Parcel constructor must change together,
        // or icon and color come back swapped.
        dest.writeInt(this.iconRes);
        dest.writeInt(this.colorRes);
    }
}
