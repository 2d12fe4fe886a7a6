/*
 * Declares a Binder interface with no calls of its own. Its Stub registers DESCRIPTOR and answers
 * only the descriptor query, passing every other transaction code to Binder's default handling.
 * asInterface gives same-process callers the object itself and wraps a binder from another process
 * in a proxy that only exposes the remote binder.
 */
package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVirtuosoBackplaneCallback extends IInterface
{
    abstract class Stub extends Binder implements IVirtuosoBackplaneCallback
    {
        private static final String DESCRIPTOR = "com.briridor.virtuososdk.interfaces.IVirtuosoBackplaneCallback";

        public  Stub()
        {
            attachInterface( this, DESCRIPTOR );
        }

        public static IVirtuosoBackplaneCallback asInterface( IBinder obj )
        {
            if ( obj == null )
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface( DESCRIPTOR );
            // Returns null for a null binder, the local object when one is registered under
            // DESCRIPTOR, and otherwise a new proxy.
            return iin instanceof IVirtuosoBackplaneCallback ? ( IVirtuosoBackplaneCallback )iin : new BackplaneCallbackProxy( obj );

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
            }
            // With no declared methods, every code other than the descriptor query reaches the
            // default Binder handling.
            return super.onTransact( code, data, reply, flags );
        }

        private static class BackplaneCallbackProxy implements IVirtuosoBackplaneCallback
        {
            private IBinder remote;

            BackplaneCallbackProxy( IBinder binder )
            {
                remote = binder;
            }

            @Override
            public IBinder asBinder()
            {
                return remote;
            }

        }

    }
}
