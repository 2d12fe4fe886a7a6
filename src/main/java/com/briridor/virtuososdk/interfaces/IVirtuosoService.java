/*
 * Defines the Binder contract of the download service and both ends of it. A caller gets an
 * IVirtuosoService from Stub.asInterface: inside the service's own process that is the Stub
 * implementation itself, elsewhere a proxy. Each proxy method writes the interface token and any
 * arguments into a Parcel, sends them under a fixed transaction code, and reads back an exception
 * marker and then a result. Stub.onTransact reads the same code, checks the token, runs the
 * concrete method and writes the reply in the same order, so proxy and stub must agree on codes,
 * argument layout and reply layout.
 */
package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Binder interface of the download service: engine state, pause and resume, throughput and
 * test settings.
 */
public interface IVirtuosoService extends IInterface
{
    int state() throws RemoteException;

    void pauseDownloads() throws RemoteException;

    void resumeDownloads() throws RemoteException;

    double getCurrentThroughput() throws RemoteException;

    double getWindowedThroughput() throws RemoteException;

    double getOverallThroughput() throws RemoteException;

    void setTestSettings(Bundle extras) throws RemoteException;

    void resetTestSettings() throws RemoteException;

    /**
     * Base class of the service-side implementation; subclasses supply the eight operations, and
     * the Binder plumbing here routes incoming transactions to them.
     */
    abstract class Stub extends Binder implements IVirtuosoService
    {
        /**
         * Interface token written first by every proxy call and checked by each service call in
         * onTransact; it must match on both ends, and it is also the key attachInterface registers
         * the stub under.
         */
        private static final String DESCRIPTOR = "com.briridor.virtuososdk.interfaces.IVirtuosoService";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION, one per method; the proxy and onTransact
         * both use these values, so renumbering or reordering them changes which method a remote
         * call reaches.
         */
        static final int TRANSACTION_state = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_pauseDownloads = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_resumeDownloads = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getCurrentThroughput = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getWindowedThroughput = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getOverallThroughput = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setTestSettings = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_resetTestSettings = IBinder.FIRST_CALL_TRANSACTION + 7;

        /**
         * Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
         * find it when caller and service share a process.
         */
        public Stub()
        {
            this.attachInterface( this, DESCRIPTOR );
        }

        /**
         * Returns null for a null binder. When the binder is a local stub of this interface, that
         * object is returned and calls become plain method calls; otherwise the binder is wrapped
         * in a proxy that marshals each call.
         */
        public static IVirtuosoService asInterface( IBinder obj )
        {
            if ( obj == null )
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface( DESCRIPTOR );
            return iin instanceof IVirtuosoService ? ( IVirtuosoService )iin : new VirtuosoServiceProxy( obj );
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException
        {
            // Dispatches on the transaction code; each handled case returns true to tell Binder
            // the call was consumed.
            switch ( code )
            {
                case INTERFACE_TRANSACTION:
                {
                    // Answers the interface-descriptor query with DESCRIPTOR; no token check is
                    // made for it.
                    reply.writeString( DESCRIPTOR );
                    return true;
                }
                case TRANSACTION_state:
                {
                    // enforceInterface throws if the parcel does not start with DESCRIPTOR, so a
                    // call meant for another interface never reaches state().
                    data.enforceInterface( DESCRIPTOR );
                    int result = this.state();
                    // The no-exception marker must precede the result, because the proxy calls
                    // readException before reading the int.
                    reply.writeNoException();
                    reply.writeInt( result );
                    return true;
                }
                case TRANSACTION_pauseDownloads:
                {
                    data.enforceInterface( DESCRIPTOR );
                    this.pauseDownloads();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resumeDownloads:
                {
                    data.enforceInterface( DESCRIPTOR );
                    this.resumeDownloads();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentThroughput:
                {
                    data.enforceInterface( DESCRIPTOR );
                    double result = this.getCurrentThroughput();
                    reply.writeNoException();
                    reply.writeDouble( result );
                    return true;
                }
                case TRANSACTION_getWindowedThroughput:
                {
                    data.enforceInterface( DESCRIPTOR );
                    double result = this.getWindowedThroughput();
                    reply.writeNoException();
                    reply.writeDouble( result );
                    return true;
                }
                case TRANSACTION_getOverallThroughput:
                {
                    data.enforceInterface( DESCRIPTOR );
                    double result = this.getOverallThroughput();
                    reply.writeNoException();
                    reply.writeDouble( result );
                    return true;
                }
                case TRANSACTION_setTestSettings:
                {
                    data.enforceInterface( DESCRIPTOR );
                    // Reads the presence flag the proxy writes: 0 stands for a null Bundle, and
                    // anything else means a Bundle follows and is rebuilt through Bundle.CREATOR.
                    Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel( data ) : null;
                    this.setTestSettings(extras);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resetTestSettings:
                {
                    data.enforceInterface( DESCRIPTOR );
                    this.resetTestSettings();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here go to Binder's default handling.
            return super.onTransact( code, data, reply, flags );
        }

        private static class VirtuosoServiceProxy implements IVirtuosoService
        {
            private IBinder remote;

            VirtuosoServiceProxy( IBinder binder )
            {
                remote = binder;
            }

            @Override
            public IBinder asBinder()
            {
                // Returns the wrapped remote binder, which is what identifies the service, not
                // this wrapper.
                return remote;
            }

            @Override
            public int state() throws RemoteException
            {
                // Parcels come from a pool; the finally block returns both even when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try
                {
                    // The token goes first because the stub checks it before reading anything
                    // else.
                    data.writeInterfaceToken( DESCRIPTOR );
                    remote.transact( TRANSACTION_state, data, reply, 0 );
                    // readException rethrows an exception the service wrote into the reply; only
                    // after it returns normally is the result read.
                    reply.readException();
                    result = reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void pauseDownloads() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    remote.transact( TRANSACTION_pauseDownloads, data, reply, 0 );
                    // Void calls still wait for the reply and read its exception marker, so a
                    // failure in the service surfaces here.
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void resumeDownloads() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    remote.transact( TRANSACTION_resumeDownloads, data, reply, 0 );
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public double getCurrentThroughput() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                double result;
                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    remote.transact( TRANSACTION_getCurrentThroughput, data, reply, 0 );
                    reply.readException();
                    result = reply.readDouble();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public double getWindowedThroughput() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                double result;
                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    remote.transact( TRANSACTION_getWindowedThroughput, data, reply, 0 );
                    reply.readException();
                    result = reply.readDouble();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public double getOverallThroughput() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                double result;
                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    remote.transact( TRANSACTION_getOverallThroughput, data, reply, 0 );
                    reply.readException();
                    result = reply.readDouble();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void setTestSettings(Bundle extras) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    // Writes a 1 or 0 flag ahead of the Bundle so the stub can tell null from a
                    // present Bundle; this layout must stay in step with the read in onTransact.
                    if ( extras != null )
                    {
                        data.writeInt( 1 );
                        extras.writeToParcel( data, 0 );
                    }
                    else
                    {
                        data.writeInt( 0 );
                    }
                    // This is the only call that sends arguments after the token; the rest carry
                    // the token alone.
                    remote.transact( TRANSACTION_setTestSettings, data, reply, 0 );
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void resetTestSettings() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    remote.transact( TRANSACTION_resetTestSettings, data, reply, 0 );
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
