// Stand-in for the CMS feed servers the app's CMS sources read (JSON collections, Videa, MPX and
// MPX-Entertainment feeds, and the SMIL documents MPX entries name): a local HTTP server on
// 127.0.0.1 that computes every answer from the data file it is given and the request.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A CMS feed server. The data file holds the records of each collection:
 * <pre>
 * {"collections": {"movies": [
 *     {"id": "m1", "title": "...", "description": "...", "category": "drama", "duration": 90,
 *      "free": true, "tags": ["new"],
 *      "media": {"url": "/media/m1.m3u8", "type": "application/x-mpegURL"},
 *      "captions": [{"src": "/media/m1.vtt", "type": "text/vtt", "lang": "en"}]}, ...]}}
 * </pre>
 * Every record needs an "id"; other fields are optional and passed through. A media or caption
 * URL beginning with "/" is taken relative to this server.
 * <p>
 * Feeds, one per CMS source type, for GET requests:
 * <ul>
 * <li>{@code /json/<collection>}: {@code {"items": [record...], "totalResults": n}} (type JSON,
 * read with collectionPath "items").</li>
 * <li>{@code /videa/<collection>}: {@code {"data": [record...]}} (type Videa).</li>
 * <li>{@code /mpx/<collection>}: an MPX feed, {@code {"startIndex", "itemsPerPage", "entryCount",
 * "totalResults", "entries": [...]}}, each entry the record with "guid", "content"
 * {@code [{"url": <this server's SMIL URL of the record>, "duration": s}]} and "tags"
 * {@code [{"title": t}]} ("free" when the record is free) (type MPX).</li>
 * <li>{@code /mpx-entertainment/<collection>}: the same feed whose entries carry "model"
 * {@code [{"publicUrl": media url}]} and "runtime" (s) (type MPX-Entertainment).</li>
 * <li>{@code /smil/<collection>/<id>}: the record's SMIL document, a {@code <video>} with src,
 * title, abstract, type and dur ("&lt;ms&gt;ms") and one {@code <textstream>} per caption.</li>
 * </ul>
 * Query parameters of the feeds, applied in this order: {@code by<Field>=v1,v2|v3} keeps the
 * records whose field (first letter lower case: byId reads "id") equals one of the values, or holds
 * one when it is an array (several by-parameters must all match); {@code q=text} keeps records
 * whose title or description contains the text, case ignored; {@code sort=field[|desc]} orders
 * them ("sort=title:desc" also does); {@code range=a-b} keeps records a to b, counted from 1, both
 * included. A "|" must come percent-encoded (%7C): the JDK's server refuses it raw. An unknown
 * collection, record or path answers 404; a malformed query answers 400. Every request is logged
 * (see {@link #requests()}).
 */
public final class CmsFeedServer implements Closeable
{
    private final JsonObject collections;
    private final LocalHttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    private CmsFeedServer(final JsonObject data, final int port) throws IOException
    {
        this.collections = data.getAsJsonObject("collections");
        if(this.collections == null)
        {
            throw new IOException("The CMS data has no \"collections\" object");
        }
        this.server = new LocalHttpServer(port, this::handle);
    }

    /**
     * Starts a server on 127.0.0.1 serving the data file.
     *
     * @param dataFile A JSON data file as described above
     * @param port     The port, 0 for any free one
     */
    public static CmsFeedServer start(final Path dataFile, final int port) throws IOException
    {
        try(Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8))
        {
            return new CmsFeedServer(new JsonParser().parse(reader).getAsJsonObject(), port);
        }
    }

    /**
     * Starts a server on 127.0.0.1 serving the given data (the parsed form of a data file).
     */
    public static CmsFeedServer start(final JsonObject data, final int port) throws IOException
    {
        return new CmsFeedServer(data.deepCopy(), port);
    }

    /**
     * Runs a server from the command line: {@code CmsFeedServer <data file> [port]}.
     */
    public static void main(final String[] args) throws IOException
    {
        final CmsFeedServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("CMS feeds at " + server.getBaseUrl());
    }

    /**
     * @return The server's address, e.g. {@code http://127.0.0.1:40123}, without a trailing slash
     */
    public String getBaseUrl()
    {
        return this.server.getBaseUrl();
    }

    /**
     * @return The requests served so far, oldest first
     */
    public List<Request> requests()
    {
        synchronized(this.requests)
        {
            return new ArrayList<>(this.requests);
        }
    }

    @Override
    public void close()
    {
        this.server.stop();
    }

    /**
     * One request as the server saw it.
     */
    public static final class Request
    {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String authorization;
        public final int status;

        Request(final String method, final String path, final Map<String, String> query, final String authorization, final int status)
        {
            this.method = method;
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.status = status;
        }

        @Override
        public String toString()
        {
            return this.method + " " + this.path + " " + this.query + " -> " + this.status;
        }
    }

    private static final class HttpFailure extends Exception
    {
        final int status;

        HttpFailure(final int status, final String message)
        {
            super(message);
            this.status = status;
        }
    }

    private void handle(final HttpExchange exchange) throws IOException
    {
        final URI uri = exchange.getRequestURI();
        final String path = uri.getRawPath();
        Map<String, String> query = Collections.emptyMap();
        int status;
        String contentType;
        byte[] body;

        try
        {
            query = parseQuery(uri.getRawQuery());
            if(!"GET".equals(exchange.getRequestMethod()))
            {
                throw new HttpFailure(405, "Only GET is served");
            }

            final String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            if(parts.length == 3 && "smil".equals(parts[0]))
            {
                contentType = "application/smil+xml; charset=UTF-8";
                body = smil(parts[1], findRecord(parts[1], decode(parts[2]))).getBytes(StandardCharsets.UTF_8);
            }
            else if(parts.length == 2)
            {
                contentType = "application/json; charset=UTF-8";
                body = feed(parts[0], parts[1], query).toString().getBytes(StandardCharsets.UTF_8);
            }
            else
            {
                throw new HttpFailure(404, "No such path: " + path);
            }
            status = 200;
        }
        catch(HttpFailure e)
        {
            status = e.status;
            contentType = "application/json; charset=UTF-8";
            final JsonObject error = new JsonObject();
            error.addProperty("isException", true);
            error.addProperty("responseCode", e.status);
            error.addProperty("description", e.getMessage());
            body = error.toString().getBytes(StandardCharsets.UTF_8);
        }

        this.requests.add(new Request(exchange.getRequestMethod(), path, query, exchange.getRequestHeaders().getFirst("Authorization"), status));

        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, body.length);
        try(OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(final String rawQuery) throws HttpFailure
    {
        final Map<String, String> query = new LinkedHashMap<>();
        if(rawQuery != null && !rawQuery.isEmpty())
        {
            for(final String pair : rawQuery.split("&"))
            {
                if(pair.isEmpty())
                {
                    continue;
                }
                final int equals = pair.indexOf('=');
                query.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }
        return query;
    }

    private static String decode(final String text) throws HttpFailure
    {
        try
        {
            return URLDecoder.decode(text, "UTF-8");
        }
        catch(IOException | IllegalArgumentException e)
        {
            throw new HttpFailure(400, "Malformed escape in: " + text);
        }
    }

    private JsonArray collection(final String name) throws HttpFailure
    {
        final JsonElement records = this.collections.get(name);
        if(records == null || !records.isJsonArray())
        {
            throw new HttpFailure(404, "No such collection: " + name);
        }
        return records.getAsJsonArray();
    }

    private JsonObject findRecord(final String collection, final String id) throws HttpFailure
    {
        for(final JsonElement record : collection(collection))
        {
            if(id.equals(text(record.getAsJsonObject().get("id"))))
            {
                return record.getAsJsonObject();
            }
        }
        throw new HttpFailure(404, "No record " + id + " in " + collection);
    }

    private JsonObject feed(final String format, final String collection, final Map<String, String> query) throws HttpFailure
    {
        if(!format.equals("json") && !format.equals("videa") && !format.equals("mpx") && !format.equals("mpx-entertainment"))
        {
            throw new HttpFailure(404, "No such feed format: " + format);
        }

        final List<JsonObject> selected = select(collection(collection), query);
        final int total = selected.size();
        final int[] range = range(query.get("range"), total);
        final List<JsonObject> page = selected.subList(range[0], range[1]);

        final JsonArray entries = new JsonArray();
        for(final JsonObject record : page)
        {
            switch(format)
            {
                case "mpx":
                    entries.add(mpxEntry(collection, record, false));
                    break;
                case "mpx-entertainment":
                    entries.add(mpxEntry(collection, record, true));
                    break;
                default:
                    entries.add(resolveUrls(record));
                    break;
            }
        }

        final JsonObject feed = new JsonObject();
        switch(format)
        {
            case "json":
                feed.add("items", entries);
                feed.addProperty("totalResults", total);
                break;
            case "videa":
                feed.add("data", entries);
                break;
            default:
                feed.addProperty("startIndex", range[0] + 1);
                feed.addProperty("itemsPerPage", entries.size());
                feed.addProperty("entryCount", entries.size());
                feed.addProperty("totalResults", total);
                feed.add("entries", entries);
                break;
        }
        return feed;
    }

    private static List<JsonObject> select(final JsonArray records, final Map<String, String> query) throws HttpFailure
    {
        final List<JsonObject> selected = new ArrayList<>();
        for(final JsonElement element : records)
        {
            final JsonObject record = element.getAsJsonObject();
            boolean keep = true;
            for(final Map.Entry<String, String> parameter : query.entrySet())
            {
                final String key = parameter.getKey();
                if(key.length() > 2 && key.startsWith("by"))
                {
                    final String field = Character.toLowerCase(key.charAt(2)) + key.substring(3);
                    keep &= matchesAny(record.get(field), parameter.getValue().split("[,|]"));
                }
                else if(key.equals("q"))
                {
                    final String needle = parameter.getValue().toLowerCase(Locale.ROOT);
                    keep &= contains(record.get("title"), needle) || contains(record.get("description"), needle);
                }
            }
            if(keep)
            {
                selected.add(record);
            }
        }

        final String sort = query.get("sort");
        if(sort != null && !sort.isEmpty())
        {
            final String[] parts = sort.split("[|:]");
            final String field = parts[0];
            Comparator<JsonObject> order = new Comparator<JsonObject>()
            {
                @Override
                public int compare(final JsonObject a, final JsonObject b)
                {
                    return compareValues(a.get(field), b.get(field));
                }
            };
            if(parts.length > 1 && parts[1].equalsIgnoreCase("desc"))
            {
                order = order.reversed();
            }
            else if(parts.length > 1 && !parts[1].equalsIgnoreCase("asc"))
            {
                throw new HttpFailure(400, "Unknown sort order: " + parts[1]);
            }
            selected.sort(order);
        }
        return selected;
    }

    private static boolean matchesAny(final JsonElement value, final String[] wanted)
    {
        if(value == null || value.isJsonNull())
        {
            return false;
        }
        if(value.isJsonArray())
        {
            for(final JsonElement item : value.getAsJsonArray())
            {
                if(matchesAny(item, wanted))
                {
                    return true;
                }
            }
            return false;
        }
        final String text = text(value);
        for(final String candidate : wanted)
        {
            if(candidate.equals(text))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(final JsonElement value, final String needle)
    {
        final String text = text(value);
        return text != null && text.toLowerCase(Locale.ROOT).contains(needle);
    }

    private static int compareValues(final JsonElement a, final JsonElement b)
    {
        final boolean aMissing = a == null || a.isJsonNull();
        final boolean bMissing = b == null || b.isJsonNull();
        if(aMissing || bMissing)
        {
            return Boolean.compare(aMissing, bMissing);
        }
        if(a.isJsonPrimitive() && b.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber())
        {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return String.valueOf(text(a)).compareTo(String.valueOf(text(b)));
    }

    /**
     * @return {from, to} as sublist bounds for a 1-based inclusive "a-b" range ("a-" runs to the
     * end), or the whole list without one
     */
    private static int[] range(final String range, final int total) throws HttpFailure
    {
        if(range == null || range.isEmpty())
        {
            return new int[]{0, total};
        }
        try
        {
            final int dash = range.indexOf('-');
            final int first = Integer.parseInt(dash < 0 ? range : range.substring(0, dash).trim());
            final String lastText = dash < 0 ? range : range.substring(dash + 1).trim();
            final int last = lastText.isEmpty() ? total : Integer.parseInt(lastText);
            if(first < 1 || last < first)
            {
                throw new HttpFailure(400, "Bad range: " + range);
            }
            return new int[]{Math.min(first - 1, total), Math.min(last, total)};
        }
        catch(NumberFormatException e)
        {
            throw new HttpFailure(400, "Bad range: " + range);
        }
    }

    private JsonObject mpxEntry(final String collection, final JsonObject record, final boolean entertainment)
    {
        final JsonObject entry = new JsonObject();
        for(final Map.Entry<String, JsonElement> field : record.entrySet())
        {
            switch(field.getKey())
            {
                case "media":
                case "captions":
                case "free":
                case "tags":
                case "duration":
                    break;
                default:
                    entry.add(field.getKey(), field.getValue().deepCopy());
                    break;
            }
        }
        entry.addProperty("guid", text(record.get("id")));

        final JsonArray tags = new JsonArray();
        final JsonElement recordTags = record.get("tags");
        if(recordTags != null && recordTags.isJsonArray())
        {
            for(final JsonElement tag : recordTags.getAsJsonArray())
            {
                tags.add(tagObject(text(tag)));
            }
        }
        if(record.has("free") && record.get("free").getAsBoolean())
        {
            tags.add(tagObject("free"));
        }
        entry.add("tags", tags);

        final JsonObject media = record.has("media") ? record.getAsJsonObject("media") : null;
        final JsonElement duration = record.get("duration");
        if(entertainment)
        {
            if(media != null)
            {
                final JsonObject model = new JsonObject();
                model.addProperty("publicUrl", absolute(text(media.get("url"))));
                final JsonArray models = new JsonArray();
                models.add(model);
                entry.add("model", models);
            }
            if(duration != null)
            {
                entry.add("runtime", duration.deepCopy());
            }
        }
        else if(media != null)
        {
            final JsonObject content = new JsonObject();
            content.addProperty("url", getBaseUrl() + "/smil/" + collection + "/" + text(record.get("id")));
            if(duration != null)
            {
                content.add("duration", duration.deepCopy());
            }
            if(media.has("type"))
            {
                content.add("contentType", media.get("type").deepCopy());
            }
            final JsonArray contents = new JsonArray();
            contents.add(content);
            entry.add("content", contents);
        }
        return entry;
    }

    private static JsonObject tagObject(final String title)
    {
        final JsonObject tag = new JsonObject();
        tag.addProperty("title", title);
        return tag;
    }

    private String smil(final String collection, final JsonObject record) throws HttpFailure
    {
        final JsonObject media = record.has("media") ? record.getAsJsonObject("media") : null;
        if(media == null)
        {
            throw new HttpFailure(404, "Record " + text(record.get("id")) + " in " + collection + " has no media");
        }

        final StringBuilder video = new StringBuilder("<video");
        attribute(video, "src", absolute(text(media.get("url"))));
        attribute(video, "title", text(record.get("title")));
        attribute(video, "abstract", text(record.get("description")));
        attribute(video, "type", text(media.get("type")));
        if(record.has("duration"))
        {
            attribute(video, "dur", Math.round(record.get("duration").getAsDouble() * 1000) + "ms");
        }
        video.append("/>");

        final StringBuilder smil = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<smil xmlns=\"http://www.w3.org/2005/SMIL21/Language\"><head/><body><seq><par>");
        smil.append(video);
        final JsonElement captions = record.get("captions");
        if(captions != null && captions.isJsonArray())
        {
            for(final JsonElement element : captions.getAsJsonArray())
            {
                final JsonObject caption = element.getAsJsonObject();
                final StringBuilder textstream = new StringBuilder("<textstream");
                attribute(textstream, "src", absolute(text(caption.get("src"))));
                attribute(textstream, "type", text(caption.get("type")));
                attribute(textstream, "alt", text(caption.get("lang")));
                smil.append(textstream.append("/>"));
            }
        }
        return smil.append("</par></seq></body></smil>\n").toString();
    }

    private static void attribute(final StringBuilder tag, final String name, final String value)
    {
        if(value != null)
        {
            tag.append(' ').append(name).append("=\"").append(value
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")).append('"');
        }
    }

    private JsonObject resolveUrls(final JsonObject record)
    {
        final JsonObject copy = record.deepCopy();
        if(copy.has("media") && copy.get("media").isJsonObject() && copy.getAsJsonObject("media").has("url"))
        {
            final JsonObject media = copy.getAsJsonObject("media");
            media.addProperty("url", absolute(text(media.get("url"))));
        }
        if(copy.has("captions") && copy.get("captions").isJsonArray())
        {
            for(final JsonElement caption : copy.getAsJsonArray("captions"))
            {
                if(caption.isJsonObject() && caption.getAsJsonObject().has("src"))
                {
                    caption.getAsJsonObject().addProperty("src", absolute(text(caption.getAsJsonObject().get("src"))));
                }
            }
        }
        return copy;
    }

    private String absolute(final String url)
    {
        return url != null && url.startsWith("/") ? getBaseUrl() + url : url;
    }

    private static String text(final JsonElement value)
    {
        if(value == null || value.isJsonNull())
        {
            return null;
        }
        return value.isJsonPrimitive() ? ((JsonPrimitive)value).getAsString() : value.toString();
    }
}
