/*
 * An Android service that starts the proxy server on its first start command and gives bound
 * clients the server URL. handleIntent creates and starts a ProxyServer under the lock, at most
 * once for each service instance, and that server's constructor writes the chosen port into the
 * port field. The binder's getServer() waits briefly for the server to exist, then returns a
 * localhost URL that contains the port. onDestroy stops the server.
 */
package com.briridor.virtuososdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.briridor.virtuososdk.interfaces.IClientHTTPService;
import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * Internal class
 *
 * Service hosting the local HTTP proxy server and exposing its address to bound clients.
 */
public class VirtuosoClientHTTPService extends Service {

    private static String TAG = "com.briridor.virtuososdk.VirtuosoClientHTTPService";

	public int getPort()
	{
		return port;
	}

	/**
	 * Stays 0 until a ProxyServer constructor sets it. It is volatile because it is written on the
	 * starting thread and read on binder threads.
	 */
	volatile int port = 0;

	private volatile ProxyServer proxyServer;

	private Object lock = new Object();
	
	private final IClientHTTPService.Stub binder = new IClientHTTPService.Stub() {
		@Override
		public String getServer() {
			if(proxyServer == null)
			{
				int count = 0; 
				while(proxyServer == null && count < 10)
				{
					CommonUtil.Log.d(TAG, "WAITING FOR SERVICE THREAD TO START");
					try
					{
						// wait a bit and keep trying
						Thread.sleep(100);
					}
					catch(InterruptedException e)
					{
						
					}
					count++;
				}
			}
			return "http://localhost:" + port + "/";
		}		
	};

	
	@Override
    public IBinder onBind(Intent intent) 
    {
		return binder;
    }

	@Override
	public void onCreate() 
	{		
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		if(CommonUtil.Log.iLogLevel > 2)
		{
			CommonUtil.Log.d(TAG, "onDestroy(): Entering the onDestroy method");
		}
		if(null != proxyServer){
			proxyServer.stopServer();
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() 
	{
		if(CommonUtil.Log.iLogLevel > 0)
		{
			CommonUtil.Log.w(TAG, "Service: OnLowMemory()");
		}
		super.onLowMemory();
	}

	
	
	@Override
	public boolean onUnbind(Intent intent) 
	{
		// Returning false means onRebind is not called for later binds.
		return false;
	}

	@Override
	public void onRebind (Intent intent) 
	{
		if(CommonUtil.Log.iLogLevel > 2)
		{
			CommonUtil.Log.d(TAG, "onRebind");
		}
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		// START_STICKY lets the system restart the service with a null intent; handleIntent logs
		// that case and still starts the server.
		return START_STICKY;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		handleIntent(intent);
	}
	

	
	private void handleIntent(Intent intent)
	{
		if(CommonUtil.Log.iLogLevel > 2)
		{
			CommonUtil.Log.d(TAG, "onStart(): Entering the onStart method");
		}
		
		if(intent == null)
		{
			if(CommonUtil.Log.iLogLevel > 0)
			{
				CommonUtil.Log.e(TAG, "c): Intent is null - system restart");
			}
		}
		else
		{
			String action = intent.getAction();
			if (action != null)
			{
				if(CommonUtil.Log.iLogLevel > 1)
				{	
					CommonUtil.Log.i(TAG, "c): Intent is action: " + action);
				}
			}	
			else
			{
				if(CommonUtil.Log.iLogLevel > 1)
				{
					CommonUtil.Log.i(TAG, "c): Intent action is null");
				}
			}
		}

        // Create and start the proxy server once
        synchronized (lock) {
            // The lock makes concurrent start commands create only one server for this service.
            if (proxyServer == null) {
                proxyServer = ProxyServer.create(this, getApplicationContext());
                proxyServer.start();
            }
        }
    }

}
