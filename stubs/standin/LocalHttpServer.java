// Part of the stand-in servers (see the README): the HTTP server on 127.0.0.1 that each of them
// listens with, handling every request on a thread of its own pool.
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class LocalHttpServer
{
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Starts listening on 127.0.0.1, handing every request to the handler.
     *
     * @param port The port, 0 for any free one
     */
    LocalHttpServer(final int port, final HttpHandler handler) throws IOException
    {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.server.setExecutor(this.executor);
        this.server.createContext("/", handler);
        this.server.start();
    }

    /**
     * @return The server's address, e.g. {@code http://127.0.0.1:40123}, without a trailing slash
     */
    String getBaseUrl()
    {
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    void stop()
    {
        this.server.stop(0);
        this.executor.shutdownNow();
    }
}
