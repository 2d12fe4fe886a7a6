package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ServiceException;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * This class retrieves a reference to the {@link IVirtuosoService} and makes it available to the
 * rest of the system. It is private to the sdk, applications should use the {@link IService}
 * interface.
 * <p/>
 * Use this class to bind and unbind the interface
 */
class VirtuosoServiceClient implements IService {

    /** log tag */
    private static final String logTag = IService.class.getName();
    /** context */
    private final Context context;
    /** service interface */
    protected IVirtuosoService virtuosoService = null;
    /** service connection */
    private final ServiceConnection serviceConnection;
    /** binding state */
    private boolean bound;
    /** whether a bind request is registered with the system */
    private boolean bindRequested;
    /** notification of connection**/
    private IConnectionObserver connectionObserver;

    /**
     * implementations need a context
     */
    VirtuosoServiceClient(Context context) {
        // The application context is kept rather than the caller's, so the binding is not tied to
        // a shorter-lived component.
        if(context != null) {
            this.context = context.getApplicationContext();
            // create the service connection
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Service callbacks arrive on the main thread. Connections to any other
                    // component class are ignored.
                    if (CommonUtil.Log.iLogLevel > 2) CommonUtil.Log.d(logTag, "Service Connected: " + name.getClassName());

                    // only the Virtuoso service is accepted
                    if (VirtuosoService.class.getName().equals(name.getClassName())) {
                        // actually holding the service
                        virtuosoService = IVirtuosoService.Stub.asInterface(service);
                        // The bound flag is left as bind() set it when no interface is obtained,
                        // so isBound can be true while calls still fail.
                        if (virtuosoService == null) {
                            if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(logTag, "service null");
                        } else {
                            // The observer hears of the connection only after the interface is
                            // stored, so it can make calls right away.
                            bound = true;
                            if (connectionObserver!= null) {
                                connectionObserver.connected();
                            }
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // This is called when the service process goes away. The binding request stays
                    // registered, and the system may call onServiceConnected again later.
                    if (CommonUtil.Log.iLogLevel > 2) CommonUtil.Log.d(logTag, "Service Disconnected: " + name.getClassName());
                    // remove the service ref
                    virtuosoService = null;
                    bound = false;

                    if(connectionObserver != null) {
                        connectionObserver.disconnected();
                    }
                }
            };
        }
        else{
            throw new IllegalArgumentException("Context is invalid");
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean bind() {
        // Binding is tried again whenever no interface is held, even if an earlier bindService
        // call already succeeded.
        if(!bound || virtuosoService == null) {
            Intent i = new Intent(context, VirtuosoService.class);
            // include the action
            i.setAction("virtuososdk.intent.action.START_VIRTUOSO_SERVICE_3.12.0.15887");
            // This records only whether the bind request was accepted. The interface is set later,
            // in onServiceConnected.
            bound = context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            if (bound) {
                bindRequested = true;
            }
        }
        return bound;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unbind() {
        // Releases any registered bind request, including after a disconnect or before the
        // first connection arrives.
        if(bindRequested) {
            context.unbindService(serviceConnection);
            bindRequested = false;
        }
        virtuosoService = null;
        bound = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBound() {
        return bound;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStatus() throws ServiceException {
        // A missing interface shows up as NullPointerException. Both it and RemoteException are
        // rethrown as ServiceException, so callers handle just one type.
        try {
            return virtuosoService.state();
        } catch (RemoteException e) {
            // it is not good if this happens
            if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(logTag, "rpc failure", e);
            throw new ServiceException(e.getMessage(), e);
        }
        catch(NullPointerException ne){
            if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(logTag, "service null", ne);
            throw new ServiceException("Service is not connected",ne);
        }
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public void pauseDownloads() throws ServiceException{
        // The null and RPC failure handling here matches getStatus.
        try {
            virtuosoService.pauseDownloads();
        } catch (RemoteException e) {
            // it is not good if this happens
            if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(logTag, "rpc failure", e);
            throw new ServiceException(e.getMessage(), e);

        }
        catch(NullPointerException ne){
            if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(logTag, "service null", ne);
            throw new ServiceException("Service is not connected",ne);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void resumeDownloads()throws ServiceException{
        try {
            virtuosoService.resumeDownloads();
        } catch (RemoteException e) {
            // it is not good if this happens
            if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(logTag, "rpc failure", e);
            throw new ServiceException(e.getMessage(), e);

        }
        catch(NullPointerException ne){
            if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(logTag, "service null", ne);
            throw new ServiceException("Service is not connected",ne);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public double getOverallThroughput() throws ServiceException{
        // The null and RPC failure handling here matches getStatus.
        try {
            return virtuosoService.getOverallThroughput();
        } catch (RemoteException e) {
            // it is not good if this happens
            if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(logTag, "rpc failure", e);
            throw new ServiceException(e.getMessage(), e);

        }
        catch(NullPointerException ne){
            if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(logTag, "service null", ne);
            throw new ServiceException("Service is not connected",ne);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getWindowedThroughput() throws ServiceException{
        try {
            return virtuosoService.getWindowedThroughput();
        } catch (RemoteException e) {
            // it is not good if this happens
            if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(logTag, "rpc failure", e);
            throw new ServiceException(e.getMessage(), e);

        }
        catch(NullPointerException ne){
            if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(logTag, "service null", ne);
            throw new ServiceException("Service is not connected",ne);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getCurrentThroughput() throws ServiceException{
        try {
            return virtuosoService.getCurrentThroughput();
        } catch (RemoteException e) {
            // it is not good if this happens
            if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(logTag, "rpc failure", e);
            throw new ServiceException(e.getMessage(), e);

        }
        catch(NullPointerException ne){
            if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(logTag, "service null", ne);
            throw new ServiceException("Service is not connected",ne);
        }
    }

    /**
     * Replaces any earlier observer, and null clears it. An observer set after connecting gets no
     * connected() call for that connection.
     */
    @Override
    public void setConnectionObserver(IConnectionObserver connectionObserver) {
        this.connectionObserver = connectionObserver;
    }
}
