/*
 * Holds a title, message and priority that explain why a permission is requested, and can be
 * passed between Android components as a Parcelable. Ordering follows priority alone, while
 * equality and hashing use only title and message, so two explanations with the same text but
 * different priorities are equal yet compare as unequal. createDefault builds one from string
 * resources with priority 0.
 */
package com.evrinor.videa.module.core.permissions;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.evrinor.videa.module.core.AppResources;

/**
 * Class storing information used to explain why a permission was requested
 */
public final class Explanation implements Parcelable, Comparable
{
    /**
     * The title of this explanation.
     */
    private final String title;
    /**
     * The message explaining to the user why the permission is required.
     */
    private final String message;

    /**
     * A priority granted to this explanation, used when comparing explanations.
     */
    private final int priority;

    public final String getTitle()
    {
        return this.title;
    }

    public final String getMessage()
    {
        return this.message;
    }

    public final int getPriority()
    {
        return this.priority;
    }

    /**
     * Returns the priority difference, e.g. 3 against 5 gives -2; a null other counts as priority
     * 0, so the result is this priority itself.
     */
    public final int comparePriority(final Explanation other)
    {
        if (other == null)
        {
            return this.priority;
        }
        else
        {
            return this.priority - other.getPriority();
        }
    }

    @Override
    public final int compareTo(final Object o)
    {
        // Casts the argument, so passing anything other than an Explanation throws
        // ClassCastException.
        return this.comparePriority((Explanation) o);
    }

    @Override
    public final boolean equals(final Object o)
    {
        // Priority is ignored here, matching hashCode below.
        return (o instanceof Explanation && ((Explanation) o).title.equals(this.title) && ((Explanation) o).message.equals(this.message));
    }

    @Override
    public final int hashCode()
    {
        // Combines the two hashes as 31 * title + message, with a null field counting as 0.
        return 31 * (this.title == null ? 0 : this.title.hashCode()) + (this.message == null ? 0 : this.message.hashCode());
    }

    @Override
    public final String toString()
    {
        return "[{" + this.title + "},{" + this.message + "},{" + this.priority + "}]";
    }

    public static Explanation createDefault(final Context context)
    {
        // The default title string is a format pattern filled in with the app name.
        return new Explanation(String.format(context.getResources().getString(AppResources.Strings.permissions_explanation_title_default),
                context.getResources().getString(AppResources.Strings.app_name)),
                context.getResources().getString(AppResources.Strings.permissions_explanation_message_default),
                0);
    }

    public Explanation(String title, String message, int priority)
    {
        this.title = title;
        this.message = message;
        this.priority = priority;
    }

    protected Explanation(Parcel in)
    {
        // Reads fields in the order writeToParcel writes them: title, message, then priority;
        // changing one order without the other corrupts the restored object.
        this(in.readString(), in.readString(), in.readInt());
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.title);
        dest.writeString(this.message);
        dest.writeInt(this.priority);
    }

    public static final Creator<Explanation> CREATOR = new Creator<Explanation>()
    {
        @Override
        public Explanation createFromParcel(Parcel in)
        {
            return new Explanation(in);
        }

        @Override
        public Explanation[] newArray(int size)
        {
            return new Explanation[size];
        }
    };
}
