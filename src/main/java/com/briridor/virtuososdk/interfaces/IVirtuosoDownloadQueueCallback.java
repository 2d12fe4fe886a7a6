/*
 * Carries download progress calls across a Binder in one direction. segmentCompleteMin sends five
 * plain values under code 1, and segmentComplete sends an IIdentifier, or null, under code 2. The
 * proxy writes the interface token and arguments, makes a blocking transact and checks the reply
 * for an exception. Stub.onTransact reads the same values in the same order and calls the matching
 * method on the receiving object, so both sides' write and read orders must stay identical.
 */
package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.briridor.virtuososdk.client.IIdentifier;

public interface IVirtuosoDownloadQueueCallback extends IInterface
{
    /**
     * Sent as transaction code 1. The arguments travel as a string, an int, two doubles and an
     * int, in the order declared.
     */
    void segmentCompleteMin( String url, int timeStamp, double length, double mark, int segment ) throws RemoteException;

    /**
     * Sent as transaction code 2. An int flag comes before the IIdentifier, so null can be passed.
     */
    void segmentComplete( IIdentifier id ) throws RemoteException;

    abstract class Stub extends Binder implements IVirtuosoDownloadQueueCallback
    {
        private static final String DESCRIPTOR = "com.briridor.virtuososdk.interfaces.IVirtuosoDownloadQueueCallback";

        public Stub()
        {
            this.attachInterface( this, DESCRIPTOR );
        }

        public static IVirtuosoDownloadQueueCallback asInterface( IBinder obj )
        {
            if ( obj == null )
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface( DESCRIPTOR );
            return iin instanceof IVirtuosoDownloadQueueCallback ? ( IVirtuosoDownloadQueueCallback )iin : new DownloadQueueCallbackProxy( obj );

        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException
        {
            switch ( code )
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString( DESCRIPTOR );
                    return true;
                }
                case 1:
                {
                    // The reads must follow the proxy's write order exactly; swapping two reads of
                    // the same type would silently pass wrong values instead of failing.
                    data.enforceInterface( DESCRIPTOR );
                    String url = data.readString();
                    int timestamp = data.readInt();
                    double length = data.readDouble();
                    double mark = data.readDouble();
                    int segment = data.readInt();
                    this.segmentCompleteMin( url, timestamp, length, mark, segment );
                    reply.writeNoException();
                    return true;
                }
                case 2:
                {
                    data.enforceInterface( DESCRIPTOR );
                    IIdentifier id;
                    // A flag of 0 means the sender passed null. Any other value means an
                    // IIdentifier follows and is rebuilt through its CREATOR.
                    if ( data.readInt() != 0 )
                    {
                        id = IIdentifier.CREATOR.createFromParcel( data );
                    }
                    else
                    {
                        id = null;
                    }
                    this.segmentComplete( id );
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes are handed to Binder's default handling.
            return super.onTransact( code, data, reply, flags );
        }

        private static class DownloadQueueCallbackProxy implements IVirtuosoDownloadQueueCallback
        {
            private IBinder remote;

            DownloadQueueCallbackProxy( IBinder binder )
            {
                remote = binder;
            }

            @Override
            public IBinder asBinder()
            {
                return remote;
            }

            @Override
            public void segmentCompleteMin( String url, int timeStamp, double length, double mark, int segment ) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    // The token goes first so the receiving side's enforceInterface can check it
                    // before reading the arguments.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString( url );
                    data.writeInt( timeStamp );
                    data.writeDouble( length );
                    data.writeDouble( mark );
                    data.writeInt( segment );
                    // Flags 0 makes the call block until the receiver has run segmentCompleteMin
                    // and written its reply.
                    remote.transact( 1, data, reply, 0 );
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void segmentComplete( IIdentifier id ) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and then the identifier, or only 0 for null, matching the flag
                    // check in onTransact for code 2.
                    if ( id != null )
                    {
                        data.writeInt( 1 );
                        id.writeToParcel( data, 0 );
                    }
                    else
                    {
                        data.writeInt( 0 );
                    }
                    this.remote.transact( 2, data, reply, 0 );
                    reply.readException();
                }
                finally
                {
                    // Both parcels go back to the pool in finally, even when the transaction
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

        }

    }
}
