// Stand-in for the MPX "layer service" that keeps each user's watch history (api/UserList and
// api/UpdateUserList): a local HTTP server on 127.0.0.1 that stores the entries posted to it per
// user and group, and lists them back; tokens are checked against the MPX identity stand-in.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Paths:
 * <ul>
 * <li>GET {@code /api/UserList?brand=b&id=userId&token=t}: {@code {"data": [{"guid", "lastViewed"
 * (ms), "duration", "resumePoint", "brand"}...]}}, newest first, only group b unless b is empty.
 * The token must be live and belong to the user named by id (401 / 403 otherwise).</li>
 * <li>POST {@code /api/UpdateUserList/<group>/<token>} with the JSON body {@code {"resumePoint",
 * "duration", "guid"}}: records (or replaces) the token user's entry for guid in that group,
 * viewed now; a group of "null" records none. Answers 200 {@code {"success": true}}; a dead token
 * 401, a body without those fields 400.</li>
 * </ul>
 */
public final class LayerServiceServer extends JsonStandIn
{
    private final MpxIdentityServer identity;
    /**
     * Per user id, the entries by guid.
     */
    private final Map<String, Map<String, JsonObject>> histories = new HashMap<>();

    private LayerServiceServer(final MpxIdentityServer identity)
    {
        this.identity = identity;
    }

    /**
     * @param identity The MPX identity stand-in whose tokens this service accepts
     * @param port     The port, 0 for any free one
     */
    public static LayerServiceServer start(final MpxIdentityServer identity, final int port) throws IOException
    {
        final LayerServiceServer server = new LayerServiceServer(identity);
        server.listen(port);
        return server;
    }

    @Override
    protected synchronized Response serve(final Request request)
    {
        if("GET".equals(request.method) && "/api/UserList".equals(request.path))
        {
            final String userId = this.identity.userIdOf(request.query.get("token"));
            if(userId == null)
            {
                return status(401, "Invalid token");
            }
            if(!userId.equals(request.query.get("id")))
            {
                return status(403, "The token does not belong to user " + request.query.get("id"));
            }

            final String brand = request.query.get("brand");
            final List<JsonObject> entries = new ArrayList<>();
            for(final JsonObject entry : history(userId).values())
            {
                if(brand == null || brand.isEmpty() || (entry.has("brand") && brand.equals(entry.get("brand").getAsString())))
                {
                    entries.add(entry);
                }
            }
            entries.sort((a, b) -> Long.compare(b.get("lastViewed").getAsLong(), a.get("lastViewed").getAsLong()));

            final JsonArray data = new JsonArray();
            for(final JsonObject entry : entries)
            {
                data.add(entry);
            }
            final JsonObject response = new JsonObject();
            response.add("data", data);
            return json(200, response);
        }
        else if("POST".equals(request.method) && request.path.startsWith("/api/UpdateUserList/"))
        {
            final String[] parts = request.path.substring("/api/UpdateUserList/".length()).split("/");
            if(parts.length != 2)
            {
                return status(404, "Expected /api/UpdateUserList/<group>/<token>");
            }
            final String userId = this.identity.userIdOf(parts[1]);
            if(userId == null)
            {
                return status(401, "Invalid token");
            }

            final JsonObject entry = new JsonObject();
            try
            {
                final JsonObject body = new JsonParser().parse(request.body).getAsJsonObject();
                entry.addProperty("guid", body.get("guid").getAsString());
                entry.addProperty("lastViewed", System.currentTimeMillis());
                entry.addProperty("duration", body.get("duration").getAsLong());
                entry.addProperty("resumePoint", body.get("resumePoint").getAsLong());
            }
            catch(RuntimeException e)
            {
                return status(400, "Body must hold guid, duration and resumePoint: " + e);
            }
            if(!"null".equals(parts[0]))
            {
                entry.addProperty("brand", parts[0]);
            }
            history(userId).put(entry.get("guid").getAsString(), entry);

            final JsonObject response = new JsonObject();
            response.addProperty("success", true);
            return json(200, response);
        }
        return status(404, "No such service: " + request.method + " " + request.path);
    }

    private Map<String, JsonObject> history(final String userId)
    {
        Map<String, JsonObject> history = this.histories.get(userId);
        if(history == null)
        {
            history = new LinkedHashMap<>();
            this.histories.put(userId, history);
        }
        return history;
    }

    private static Response status(final int status, final String message)
    {
        final JsonObject body = new JsonObject();
        body.addProperty("success", false);
        body.addProperty("message", message);
        return json(status, body);
    }
}
