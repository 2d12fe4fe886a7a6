package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface defining the AIDL interface to reply to subscriptions request from the SDK service
 */
public interface IVirtuosoSubscriptionsCallback extends IInterface {
	/**
	 * Class that forms the stub and proxy for the service 
	 */
	public static abstract class Stub extends Binder implements IVirtuosoSubscriptionsCallback {

		/**
		 * Constructor which registers this binder with the token
		 */
		public Stub() {
			// Registers this object under the descriptor so that queryLocalInterface in the same
			// process returns it directly instead of a Proxy.
			this.attachInterface(this, "com.briridor.virtuososdk.interfaces.IVirtuosoSubscriptionsCallback");
		}
		/**
		 * Returns a reference to the interface given a binder reference
		 * @param binder corresponding to the registered binder interface
		 * @return the interface 
		 */
		public static IVirtuosoSubscriptionsCallback asInterface(IBinder binder)
		{
			if ((binder == null))
			{
				return null;
			}
			// A binder from the same process yields the local Stub. Any other binder, or one
			// registered under a different descriptor, is wrapped in a Proxy.
			IInterface iface = binder.queryLocalInterface("com.briridor.virtuososdk.interfaces.IVirtuosoSubscriptionsCallback");
			if(iface != null && (iface instanceof IVirtuosoSubscriptionsCallback))
				return (IVirtuosoSubscriptionsCallback)iface;
			return new Proxy(binder);
		}
		
		@Override
		public IBinder asBinder()
		{
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code)
			{
			// Replies with the descriptor so a caller can check which interface this binder
			// implements. Every other code falls through to the default Binder handling.
			case INTERFACE_TRANSACTION:
				reply.writeString("com.briridor.virtuososdk.interfaces.IVirtuosoSubscriptionsCallback");
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
		
		 /**
		  * Holds the remote binder and returns it from asBinder.
		  */
		 private static class Proxy implements IVirtuosoSubscriptionsCallback
		 {
	         private IBinder remote;

	         Proxy(IBinder _remote) {
	                 remote = _remote;
	         }

	         public IBinder asBinder() {
	                 return remote;
	         }
		 }
	}
}
