// The HTTP part shared by the stand-ins for the sign-in and identity services (MpxIdentityServer,
// AkamaiIdpServer, LayerServiceServer): a server on 127.0.0.1 that hands each request, parsed,
// to the service, which computes the answer from its data and state; every request is logged.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class JsonStandIn implements Closeable
{
    private LocalHttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Starts listening on 127.0.0.1; subclasses call this once their data is in place.
     *
     * @param port The port, 0 for any free one
     */
    protected final void listen(final int port) throws IOException
    {
        this.server = new LocalHttpServer(port, this::handle);
    }

    /**
     * @return The server's address, e.g. {@code http://127.0.0.1:40123}, without a trailing slash
     */
    public final String getBaseUrl()
    {
        return this.server.getBaseUrl();
    }

    /**
     * @return The requests served so far, oldest first, each as "METHOD path?query -> status"
     */
    public final List<String> requests()
    {
        synchronized(this.requests)
        {
            return new ArrayList<>(this.requests);
        }
    }

    @Override
    public final void close()
    {
        this.server.stop();
    }

    /**
     * Answers one request. Called on the server's threads; implementations synchronize their state.
     */
    protected abstract Response serve(Request request) throws IOException;

    /**
     * A request as parsed for the service.
     */
    protected static final class Request
    {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> form;
        public final Map<String, String> cookies;
        public final String authorization;
        public final String body;

        Request(final HttpExchange exchange, final String body)
        {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            this.query = parsePairs(exchange.getRequestURI().getRawQuery(), "&");
            final String type = exchange.getRequestHeaders().getFirst("Content-Type");
            this.form = type != null && type.startsWith("application/x-www-form-urlencoded") ? parsePairs(body, "&") : Collections.<String, String>emptyMap();
            this.cookies = parsePairs(exchange.getRequestHeaders().getFirst("Cookie"), ";");
            this.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            this.body = body;
        }
    }

    /**
     * An answer: a status, a body with its type, and any extra headers.
     */
    protected static final class Response
    {
        final int status;
        final String contentType;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(final int status, final String contentType, final String body)
        {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        Response header(final String name, final String value)
        {
            this.headers.put(name, value);
            return this;
        }
    }

    protected static Response json(final int status, final JsonObject body)
    {
        return new Response(status, "application/json; charset=utf-8", body.toString());
    }

    protected static Response html(final int status, final String body)
    {
        return new Response(status, "text/html; charset=utf-8", body);
    }

    protected static Response redirect(final String location)
    {
        return new Response(302, "text/plain", "").header("Location", location);
    }

    /**
     * Splits "a=1&b=2" (or a cookie header with ";") into decoded pairs; a name alone maps to "".
     */
    static Map<String, String> parsePairs(final String raw, final String separator)
    {
        final Map<String, String> pairs = new LinkedHashMap<>();
        if(raw != null)
        {
            for(final String part : raw.split(separator))
            {
                final String pair = part.trim();
                if(!pair.isEmpty())
                {
                    final int eq = pair.indexOf('=');
                    pairs.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return pairs;
    }

    private static String decode(final String s)
    {
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch(IOException | IllegalArgumentException e)
        {
            return s;
        }
    }

    private void handle(final HttpExchange exchange) throws IOException
    {
        final ByteArrayOutputStream in = new ByteArrayOutputStream();
        try(InputStream stream = exchange.getRequestBody())
        {
            final byte[] buffer = new byte[4096];
            for(int n; (n = stream.read(buffer)) > 0; )
            {
                in.write(buffer, 0, n);
            }
        }

        Response response;
        try
        {
            response = this.serve(new Request(exchange, new String(in.toByteArray(), StandardCharsets.UTF_8)));
        }
        catch(RuntimeException e)
        {
            final JsonObject error = new JsonObject();
            error.addProperty("isException", true);
            error.addProperty("description", String.valueOf(e));
            response = json(500, error);
        }

        final String uri = exchange.getRequestURI().toString();
        this.requests.add(exchange.getRequestMethod() + " " + uri + " -> " + response.status);

        final byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        // Answers change with every request, so no client may cache them.
        exchange.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
        for(final Map.Entry<String, String> header : response.headers.entrySet())
        {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        try(OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
