/*
 * Declares a Binder interface with no methods beyond asBinder. Stub registers DESCRIPTOR so
 * same-process lookups find it, and it answers only the descriptor query. asInterface returns the
 * local object when one exists and otherwise a proxy that just holds the remote binder.
 */
package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVirtuosoEngineCallback extends IInterface
{
    abstract class Stub extends Binder implements IVirtuosoEngineCallback
    {
        private static final String DESCRIPTOR = "com.briridor.virtuososdk.interfaces.IVirtuosoEngineCallback";

        public  Stub()
        {
            attachInterface( this, DESCRIPTOR );
        }

        public static IVirtuosoEngineCallback asInterface( IBinder obj )
        {
            if ( obj == null )
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface( DESCRIPTOR );
            // Returns null for a null binder, the local object when queryLocalInterface finds one,
            // and otherwise a new proxy.
            return iin instanceof IVirtuosoEngineCallback ? ( IVirtuosoEngineCallback )iin : new EngineCallbackProxy( obj );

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
            // Since no calls are declared, every code except the descriptor query goes to Binder's
            // default handling.
            return super.onTransact( code, data, reply, flags );
        }

        private static class EngineCallbackProxy implements IVirtuosoEngineCallback
        {
            private IBinder remote;

            EngineCallbackProxy( IBinder binder )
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
