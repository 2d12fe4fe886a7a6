/*
 * Declares one remote call, getServer, that returns a string across a Binder. Stub is the
 * receiving side: onTransact answers the descriptor query and handles transaction code 1 by
 * calling getServer, then writing a no-exception marker followed by the result. asInterface
 * returns the object itself when the binder is local to the process, and otherwise wraps it in a
 * proxy that sends code 1 and reads the reply in the same order. Both sides must use the same
 * DESCRIPTOR and code.
 */
package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IClientHTTPService extends IInterface
{
    String getServer() throws RemoteException;

    abstract class Stub extends Binder implements IClientHTTPService
    {
        private static final String DESCRIPTOR = "com.briridor.virtuososdk.interfaces.IClientHTTPService";

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns the
            // object and same-process callers skip parceling.
            this.attachInterface( this, DESCRIPTOR );
        }

        public static IClientHTTPService asInterface( IBinder obj )
        {
            if ( obj == null )
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface( DESCRIPTOR );
            // A binder from another process has no local interface, so it gets a proxy; a null
            // binder yields null.
            return iin instanceof IClientHTTPService ? ( IClientHTTPService )iin : new ClientHTTPServiceProxy( obj );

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
                    // Checks the interface token that the proxy writes first, and throws if the
                    // caller used a different descriptor.
                    data.enforceInterface( DESCRIPTOR );
                    String result = this.getServer();
                    reply.writeNoException();
                    reply.writeString( result );
                    return true;
                }
            }
            // Codes other than the descriptor query and 1 go to Binder's default handling.
            return super.onTransact( code, data, reply, flags );
        }

        private static class ClientHTTPServiceProxy implements IClientHTTPService
        {
            private IBinder remote;

            ClientHTTPServiceProxy( IBinder binder )
            {
                remote = binder;
            }

            @Override
            public IBinder asBinder()
            {
                return remote;
            }

            @Override
            public String getServer() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes a blocking call that waits for the reply.
                    remote.transact(1, data, reply, 0);
                    // Rethrows any exception the remote side recorded in the reply, then reads the
                    // string that follows the no-exception marker.
                    reply.readException();
                    result = reply.readString();
                }
                finally
                {
                    // Recycling in finally returns both pooled parcels even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
