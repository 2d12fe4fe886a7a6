package com.evrinor.videa.module.core.databinding;

import com.evrinor.videa.module.core.databinding.Bindable.BindableType;
import com.evrinor.videa.module.core.delegation.BindableParser;
import com.evrinor.videa.module.core.delegation.DelegateManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Singleton that frames a Bindable as one type-marker byte followed by the Bindable's own dump.
 */
@SuppressWarnings("unused")
public final class BindableStreamCodec
{
    public static BindableStreamCodec getInstance()
    {
        // InstanceHolder is initialised only on the first call, and JVM class initialisation makes
        // that creation happen once across threads.
        return InstanceHolder.INSTANCE;
    }

    /**
     * Private, used for singleton mechanism
     *
     * @see #getInstance()
     */
    private BindableStreamCodec()
    {
    }

    /**
     * Write the entire contents of the provided {@link Bindable} to the output stream, including all data, formatted
     * for later recall via {@link #read(InputStream)}
     *
     * @param pBindable The Bindable to write to the output stream
     * @param pStream   The OutputStream to which to write the Bindable
     *
     * @throws IOException If an IO error occurs when attempting to write data to the stream, or the Bindable's type
     *                     cannot be determined
     */
    public final void write(final Bindable pBindable, final OutputStream pStream) throws IOException
    {
        try
        {
            // OutputStream.write(int) keeps only the low 8 bits, so a marker of -2 is written as
            // 0xFE.
            pStream.write(pBindable.getType().getMarker());
        }
        catch (final IllegalStateException pIllegalStateException)
        {
            throw new IOException("Failed to determine BindableType", pIllegalStateException);
        }

        pBindable.dump(pStream);
    }

    /**
     * Read a Bindable from the provided input stream, formatted by a previous call to {@link #write(Bindable,
     * OutputStream)}.
     *
     * @param pStream The stream from which to recall the formatted Bindable
     *
     * @return The constructed Bindable subclass instance
     *
     * @throws IOException If any IO error occurs or the Bindable subclass fails to be constructed from the input
     *                     stream data.
     */
    public final Bindable read(final InputStream pStream) throws IOException
    {
        final BindableType type;
        try
        {
            // read() returns 0 to 255, or -1 at the end of the stream, which the range check
            // rejects.
            final int markingByte = pStream.read();
            if (markingByte < 0x00 || markingByte > 0xFF)
            {
                throw new IOException("Byte marker was out of range (must be between 0 and 255): " + markingByte);
            }
            // Casting back restores the signed marker, so 254 becomes -2.
            type = BindableType.fromMarker((byte) markingByte);
        }
        catch (final NullPointerException pNullPointerException)
        {
            throw new IOException("Failed to determine BindableType", pNullPointerException);
        }

        // The parser is looked up per type, and the stream is passed on positioned just after the
        // marker.
        final BindableParser bindableParser = DelegateManager.getInstance().getBindableParser(type);
        if (bindableParser == null)
        {
            throw new IOException("Could not find a BindableDeserializer to handle type: " + type);
        }
        return bindableParser.parseBindable(type, pStream);
    }

    private static final class InstanceHolder
    {
        private static final BindableStreamCodec INSTANCE = new BindableStreamCodec();
    }
}
