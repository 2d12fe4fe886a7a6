// Stand-in for the image hosts that Image components (and their default images) load from: a
// small HTTP server on 127.0.0.1 that draws each registered image as a PNG of its size and colour
// on every request, and answers 404 for any other path.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * {@link #addPng} registers a path with a width, height and ARGB colour; GET on that path answers
 * a PNG drawn from them (Content-Type image/png). Every request path is recorded in
 * {@link #requests()}; the query string is ignored.
 */
public final class ImageServer {

    private final Map<String, int[]> images = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private LocalHttpServer server;

    /** Starts on a free port. */
    public ImageServer start() throws IOException {
        this.server = new LocalHttpServer(0, this::handle);
        return this;
    }

    public void stop() {
        if (this.server != null) {
            this.server.stop();
            this.server = null;
        }
    }

    /** The full URL of a path on this server. */
    public String url(String path) {
        return this.server.getBaseUrl() + (path.startsWith("/") ? path : "/" + path);
    }

    /** The paths requested so far, in order. */
    public List<String> requests() {
        synchronized (this.requests) {
            return new ArrayList<>(this.requests);
        }
    }

    public ImageServer addPng(String path, int width, int height, int argb) {
        this.images.put(path, new int[]{width, height, argb});
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            this.requests.add(path);
            int[] image = this.images.get(path);
            if (image == null || !"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(image == null ? 404 : 405, -1);
                return;
            }
            BufferedImage drawn = new BufferedImage(image[0], image[1], BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < image[1]; y++) {
                for (int x = 0; x < image[0]; x++) {
                    drawn.setRGB(x, y, image[2]);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(drawn, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            png.writeTo(exchange.getResponseBody());
        } finally {
            exchange.close();
        }
    }
}
