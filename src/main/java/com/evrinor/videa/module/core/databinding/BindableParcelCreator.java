package com.evrinor.videa.module.core.databinding;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cms.models.parsers.Parser;

/**
 * Base Parcelable creator for Bindables. The parcel starts with an int type marker, followed by
 * whatever createBindable reads for that type.
 */
public abstract class BindableParcelCreator<T extends Bindable> implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(final Parcel pParcel)
    {
        return readBindable(pParcel);
    }

    /**
     * Main entry point for reading a {@link Bindable} from a {@link Parcel} within a {@link Parcelable.Creator}
     *
     * @param pParcel The Parcel to read from
     *
     * @return The Bindable instance constructed from the Parcel's contents
     *
     * @throws RuntimeException If the type marker is invalid or the Bindable fails to be parsed
     * @see #createFromParcel(Parcel)
     */
    public final T readBindable(final Parcel pParcel)
    {
        try
        {
            // The marker is stored as an int but must fit a signed byte, -128 to 127, before it is
            // cast and passed to fromMarker.
            final int markingByte = pParcel.readInt();
            if (markingByte < Byte.MIN_VALUE || markingByte > Byte.MAX_VALUE)
            {
                throw new RuntimeException("Invalid Bindable type found: " + markingByte);
            }
            return createBindable(Bindable.BindableType.fromMarker((byte) markingByte), pParcel);
        }
        catch (final Parser.ParserException pE)
        {
            // Parcelable.Creator cannot throw checked exceptions, so a parse failure is logged and
            // rethrown unchecked.
            Logger.error(Logger.getTag(this), "Failed to parse asset", pE);
            throw new RuntimeException("Failed to create asset from parceler");
        }
    }

    /**
     * Hook method called after reading the {@link Bindable} type from the source {@link Parcel}, the implementation
     * is responsible for reading data as required in order to construct the {@link Bindable} subclass instance of the
     * provided type
     *
     * @param pType   The type of the {@link Bindable} being read from the {@link Parcel}
     * @param pParcel The Parcel to read from
     *
     * @return The Bindable instance of the provided type which was constructed from the Parcel's contents
     *
     * @throws Parser.ParserException If there is an error constructing the {@link Bindable} from the provided {@link
     *                                Parcel}
     */
    protected abstract T createBindable(final Bindable.BindableType pType, final Parcel pParcel) throws Parser.ParserException;
}
