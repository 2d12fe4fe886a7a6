/*
 * Runs a small HTTP server on its own thread and passes every request to one shared
 * ProxyRequestHandler. The constructor binds a server socket to a port the system picks, then
 * writes that port into the owning service and the handler. It also builds an HttpCore service
 * with response header interceptors and a strategy that never keeps a connection alive. start()
 * sets the running flag before the thread begins. run() then accepts and serves one connection at
 * a time until stopServer() clears the flag and closes the socket.
 */
package com.briridor.virtuososdk.service;

import android.content.Context;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
* This class implements a small proxy that provides the streaming service to local
* clients on the device. The server runs on its own thread and serves one
* connection at a time.
* 
*/
class ProxyServer extends Thread {

    /**
     * Static and shared by every instance, so each newly constructed server overwrites the context
     * and port held by the handler.
     */
    static final ProxyRequestHandler handler = new ProxyRequestHandler();
    private VirtuosoClientHTTPService service;
    static final String TAG = ProxyServer.class.getName();

    private ServerSocket serverSocket;
    private volatile boolean running;
    private Context context;
    
    /**
     * The running flag is set only by start(), so an instance that was created but never started
     * is replaced on the next call instead of being returned.
     */
    private static ProxyServer instance = null;
    public static ProxyServer create(VirtuosoClientHTTPService service, Context context)
    {
    	// a server stopped with its service is not started again: a new service gets a new one
    	if(instance == null || !instance.running)
    		instance = new ProxyServer(service, context);
    	return instance;
    }
    
    private final HttpParams params;
    private final HttpService httpService;
    
    /**
     * If binding fails, the exception is only logged, serverSocket stays null and no port is
     * written to the service or the handler.
     */
    private ProxyServer(VirtuosoClientHTTPService service, Context context)
    {
    	super("Proxy Server Thread");

    	this.service = service;
        this.context = context;
        handler.setContext(this.context);
        
        try
        {
            if(CommonUtil.Log.iLogLevel > 2)
            {
                CommonUtil.Log.d(TAG, "Trying to bind");
            }
            
            // Only the reference authority binds on all interfaces; every other authority binds to
            // loopback only. Port 0 lets the system choose a free port, and a backlog of 0 makes
            // ServerSocket use its default backlog.
            if(CommonUtil.getAuthority(context).equals("com.briridor.virtuososdk.provider.reference"))
            {
            	// bind on all local addresses
            	serverSocket = new ServerSocket(0,0,null);
            }
            else
            {
            	serverSocket = new ServerSocket(0,0,InetAddress.getByAddress(new byte[] {127,0,0,1}));
            }
            // The port has to be read back because 0 was requested; getServer() in the service
            // builds its URL from this field.
            service.port = serverSocket.getLocalPort();
            handler.setPort(service.port);
            if(CommonUtil.Log.iLogLevel > 2)
            {
                CommonUtil.Log.d(TAG, "port " + service.port + " obtained on " + serverSocket.getInetAddress().getHostAddress());
            }
        }
        catch(Exception e)
        {
            if(CommonUtil.Log.iLogLevel > 0)
            {
                CommonUtil.Log.e(TAG, "Fatal Error:", e);
            }
        }



        // Set up the HTTP protocol processor
        final BasicHttpProcessor proc = new BasicHttpProcessor();
        // For each response these add the Date header, the Server header (taken from ORIGIN_SERVER
        // below), the Content-Length or Transfer-Encoding header, and the Connection header.
        proc.addInterceptor(new ResponseDate());
        proc.addInterceptor(new ResponseServer());
        proc.addInterceptor(new ResponseContent());
        proc.addInterceptor(new ResponseConnControl());

        // Set up request handlers
        final HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
        // The "*" pattern sends every request URI to the single shared handler.
        registry.register("*", handler);

        // Set up the HTTP service
        httpService = new HttpService(proc, new NoKeepAliveStrategy(), new DefaultHttpResponseFactory());
        params = new BasicHttpParams();
        // With SO_TIMEOUT at 5000 ms, a client that stays silent for 5 seconds causes a
        // SocketTimeoutException, which run() catches without logging. The socket buffer is 8 *
        // 1024 = 8192 bytes.
        params
        	.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
        	.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
        	.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
        	.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
        	.setParameter(CoreProtocolPNames.ORIGIN_SERVER, "VirtuosoClientHTTPProxy v1");

        httpService.setParams(params);
        httpService.setHandlerResolver(registry);
    }

    /**
    * Marks the server as running and starts the thread.
    */
    @Override
    public synchronized void start()
    {
    	// The flag is set before the thread starts so that the first check in run() sees true;
    	// both methods synchronize on this instance.
    	running = true;
    	super.start();
    }
    
    synchronized void stopServer()
    {
    	// The flag is cleared before the close, so once the outer catch in run() logs the
    	// exception from the interrupted accept(), the loop exits.
    	running = false;
    	// ends the wait in accept(), so the thread finishes
    	try {
    		serverSocket.close();
    	} catch (Exception ignore) {}
    }

    @Override
    public void run() 
    {
        while(running)
        {
            if(CommonUtil.Log.iLogLevel > 2)
            {
                CommonUtil.Log.d(TAG, "Ready, Waiting for requests...");
            }
            
            try 
            {
                // Set up HTTP connection
                Socket sock = serverSocket.accept();
                if(CommonUtil.Log.iLogLevel > 2)
                {
                    CommonUtil.Log.d(TAG, "Incoming connection from " + sock.getInetAddress());
                }
                DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                conn.bind(sock, params);
                if(CommonUtil.Log.iLogLevel > 2)
                {
                    CommonUtil.Log.d(TAG, "connection to server.");
                }


                // Serve requests on this connection
                HttpContext localContext = new BasicHttpContext(null);
                
                // A SocketTimeoutException ends the connection without any log line, while the
                // other failures are logged when the log level is above 0.
                try {
                    // Because NoKeepAliveStrategy refuses keep-alive, handleRequest closes the
                    // connection after its response, so this loop normally runs once per
                    // connection.
                    while (!Thread.interrupted() && conn.isOpen()) {
                        this.httpService.handleRequest(conn, localContext);
                    }
                } catch (ConnectionClosedException ex) {
                    if(CommonUtil.Log.iLogLevel > 0)
                    {
                    	CommonUtil.Log.e(TAG, "Client closed connection", ex);
                    }
                } catch (SocketTimeoutException ex) {
                } catch (IOException ex) {
                    if(CommonUtil.Log.iLogLevel > 0)
                    {
                    	CommonUtil.Log.e(TAG, "I/O error: ", ex);
                    }
                } catch (HttpException ex) {
                    if(CommonUtil.Log.iLogLevel > 0)
                    {
                    	CommonUtil.Log.e(TAG, "Unrecoverable HTTP protocol violation: ", ex);
                    }
                } finally {
                    try {
                        // This runs on every path out of the inner try and closes the socket
                        // without flushing pending output.
                        conn.shutdown();
                    } catch (IOException ignore) {}
                }
                // Pauses 5 ms before the next accept. An InterruptedException thrown here is
                // caught by the outer catch, and the loop keeps going while running is true.
                sleep(5);
            }
            catch(Exception e) 
            {
                // Also catches the exception thrown by accept() when stopServer() closes the
                // socket; after logging it, the loop checks running again.
                if(CommonUtil.Log.iLogLevel > 0)
                {
                    CommonUtil.Log.e(TAG, "Error:", e);
                }
            }
        }
    }

    /**
    * Reuse strategy that never keeps a connection alive, so the connection is closed
    * after each served request.
    */
    private class NoKeepAliveStrategy extends DefaultConnectionReuseStrategy
    {
        /**
         * Returning false makes HttpService close the connection after each response.
         */
        @Override
        public boolean keepAlive(HttpResponse response, HttpContext context) {
        	return false;
        }
    }

}
