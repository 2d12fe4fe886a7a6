package com.briridor.virtuososdk.subscriptions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.briridor.virtuososdk.client.IIdentifier;

/**
*  Remote service interface for Subscription Abstract Service
*/
public interface ISubscriptionsService extends IInterface
{
    /**
     * Returns an IIdentifier from stored data if return is valid.
     * @param identifier                    The IIdentifier to match.
     * @return IIdentifier                  The matching IIdentifier, NULL if not found.
     * @throws RemoteException              if the remote call fails
     */
    public IIdentifier willQueueIdentifier( IIdentifier identifier) throws RemoteException;

    /**
     * Binder stub and proxy. The descriptor string must match on both sides, or enforceInterface
     * rejects the call.
     */
    static abstract class Stub extends Binder implements ISubscriptionsService
    {
        /**
         *  Base constructor for Stub (remote interface).
         */
        public Stub()
        {
            // Registers this stub under the descriptor, so queryLocalInterface in the same process
            // returns this object.
            this.attachInterface( this, "com.briridor.virtuososdk.subscriptions.ISubscriptionsService" );
        }

        /**
         *  Returns ISubscriptionsService by querying local interface or creating proxy if not available (but holding binder).
         *  @param obj  IBinder obj
         */
        public static ISubscriptionsService asInterface( IBinder obj )
        {
            if ( obj == null )
            {
                return null;
            }

            // In the same process the object is used directly, with no parceling. Otherwise calls
            // go through a proxy.
            IInterface iInterface = obj.queryLocalInterface( "com.briridor.virtuososdk.subscriptions.ISubscriptionsService" );

            if ( (iInterface != null) && (iInterface instanceof ISubscriptionsService) )
            {
                return (ISubscriptionsService) iInterface;
            }

            return new Stub.RemoteProxy( obj );
        }

        /**
         *  Returns IBinder.  Stub (remote interface) binder is itself.
         */
        @Override public IBinder asBinder()
        {
            return this;
        }

        /**
         *  Handles transactions between local stub and remote proxy.
         * @param code      is the integer code that identifies which transaction is requested.  0 is reserved.
         * @param data      contains any data from the transact call.
         * @param reply     is the reply that is populated by this transaction.
         * @param flags     are any associated flags.
         */
        @Override public boolean onTransact( int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {

            switch ( code )
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString( "com.briridor.virtuososdk.subscriptions.ISubscriptionsService" );
                    return true;
                }
                case TRANSACTION_willQueueIdentifier:
                {
                    // Throws when the caller's interface token differs from this descriptor.
                    data.enforceInterface( "com.briridor.virtuososdk.subscriptions.ISubscriptionsService" );
                    IIdentifier _arg0;

                    // The layout is an int flag of 1 or 0, then the parcelable only when the flag
                    // is 1. The proxy writes the same order, and both must change together.
                    if ( (0 != data.readInt()) )
                    {
                        _arg0 = IIdentifier.CREATOR.createFromParcel( data );
                    }
                    else
                    {
                        _arg0 = null;
                    }

                    IIdentifier _result = this.willQueueIdentifier( _arg0 );
                    reply.writeNoException();

                    if ( _result != null )
                    {
                        reply.writeInt( 1 );
                        // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value for
                        // writeToParcel.
                        _result.writeToParcel( reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE );
                    }
                    else
                    {
                        reply.writeInt( 0 );
                    }

                    return true;
                }
            }

            // Unknown codes fall through to Binder's default handling.
            return super.onTransact( code, data, reply, flags );
        }

        /**
         * Proxy class for servicing the remote calls from the stub and getting responses.
         */
        private static class RemoteProxy implements ISubscriptionsService
        {
            private IBinder remote;

            RemoteProxy( IBinder remote)
            {
                this.remote = remote;
            }

            @Override public IBinder asBinder()
            {
                return remote;
            }

            @Override public IIdentifier willQueueIdentifier( IIdentifier identifier) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IIdentifier _result;

                try
                {
                    _data.writeInterfaceToken( "com.briridor.virtuososdk.subscriptions.ISubscriptionsService" );

                    if ( identifier != null )
                    {
                        _data.writeInt( 1 );
                        identifier.writeToParcel( _data, 0 );
                    }
                    else
                    {
                        _data.writeInt( 0 );
                    }

                    remote.transact( Stub.TRANSACTION_willQueueIdentifier, _data, _reply, 0 );
                    // Rethrows any exception written by the remote side; it must come before the
                    // result is read.
                    _reply.readException();

                    if ( 0 != _reply.readInt() )
                    {
                        _result = IIdentifier.CREATOR.createFromParcel( _reply );
                    }
                    else
                    {
                        _result = null;
                    }

                    return _result;
                }
                finally
                {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        //transaction ids.
        static final int TRANSACTION_willQueueIdentifier = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
