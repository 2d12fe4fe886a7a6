// Stand-in for the Akamai identity service ("REST SSO" IdP: chooser, init, the provider's login
// page, identity, resourceAccess and slo): a local HTTP server on 127.0.0.1 that signs users of
// its data file in through an HTML login page, keeps their sessions by cookie, and answers every
// API call from the session the request's cookie names.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The data file:
 * <pre>
 * {"platformId": "videa", "ttl": 3600,
 *  "idps": {"cable": {"display_name": "Cable Co", "name": "cable"}},
 *  "users": {"bob": {"password": "pw", "idp": "cable", "aisuid": "a-bob", "resources": ["R1"]}}}
 * </pre>
 * All paths sit under {@code /rest/1.0/<platformId>/} (see {@link #getIdpUrl()}); the API calls
 * take POST and answer JSON, the session coming from the {@value #COOKIE} cookie:
 * <ul>
 * <li>{@code chooser/}: {@code {"_type": "chooser", "authenticated", "possible_idps": {code:
 * {"url", "display_name", "name"}}}}.</li>
 * <li>{@code init/}: {@code {"_type": "init", "authenticated", "aisuid", "idps" (the session's
 * provider, or none), "expires", "servertime"}} (epoch seconds).</li>
 * <li>{@code init/<code>?responsemethod=redirect&responsetarget=<url>}: GET shows the provider's
 * login form; the form's POST (username, password) signs a user of that provider in, sets the
 * cookie and redirects to the response target; a failed sign-in shows the form again with an
 * error.</li>
 * <li>{@code identity/}: {@code {"_type": "identity", "platform_id", "identity": {"name_id",
 * "aisuid"}, "jsig_block"}}; 401 without a session.</li>
 * <li>{@code identity/resourceAccess/<resource>}: {@code {"_type": "authz_query", "resource",
 * "authorization" (whether the user's "resources" hold it), "expires", "servertime",
 * "security_token" or "message"}}; 401 without a session.</li>
 * <li>{@code slo/}: ends the session, expires the cookie, {@code {"_type": "logout_result"}}.</li>
 * </ul>
 * A session ends "ttl" seconds after sign-in.
 */
public final class AkamaiIdpServer extends JsonStandIn
{
    public static final String COOKIE = "akamai_session";

    private final JsonObject data;
    private final String platformId;
    private final Map<String, Session> sessions = new HashMap<>();

    private static final class Session
    {
        final String user;
        final long expires;

        Session(final String user, final long expires)
        {
            this.user = user;
            this.expires = expires;
        }
    }

    private AkamaiIdpServer(final JsonObject data)
    {
        this.data = data;
        this.platformId = data.get("platformId").getAsString();
    }

    public static AkamaiIdpServer start(final JsonObject data, final int port) throws IOException
    {
        final AkamaiIdpServer server = new AkamaiIdpServer(data.deepCopy());
        server.listen(port);
        return server;
    }

    public static AkamaiIdpServer start(final Path dataFile, final int port) throws IOException
    {
        try(Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8))
        {
            return start(new JsonParser().parse(reader).getAsJsonObject(), port);
        }
    }

    /**
     * Runs a server from the command line: {@code AkamaiIdpServer <data file> [port]}.
     */
    public static void main(final String[] args) throws IOException
    {
        final AkamaiIdpServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Akamai IdP at " + server.getIdpUrl() + " (platform " + server.platformId + ")");
    }

    /**
     * @return The value for the config's "akamaiIDP", e.g. {@code http://127.0.0.1:40123/rest/1.0/}
     */
    public String getIdpUrl()
    {
        return getBaseUrl() + "/rest/1.0/";
    }

    @Override
    protected synchronized Response serve(final Request request)
    {
        final String prefix = "/rest/1.0/" + this.platformId + "/";
        if(!request.path.startsWith(prefix))
        {
            return error(404, "Unknown platform or path: " + request.path);
        }
        final String endpoint = request.path.substring(prefix.length());
        final String cookie = request.cookies.get(COOKIE);
        final Session session = live(cookie);
        final long now = System.currentTimeMillis() / 1000L;

        if(endpoint.startsWith("init/") && endpoint.length() > "init/".length())
        {
            return login(request, endpoint.substring("init/".length()));
        }
        if(!"POST".equals(request.method))
        {
            return error(405, "The API takes POST");
        }

        switch(endpoint)
        {
            case "chooser/":
            {
                final JsonObject response = typed("chooser");
                response.addProperty("authenticated", session != null);
                final JsonObject idps = new JsonObject();
                for(final Map.Entry<String, JsonElement> idp : this.data.getAsJsonObject("idps").entrySet())
                {
                    idps.add(idp.getKey(), idp(idp.getKey()));
                }
                response.add("possible_idps", idps);
                return json(200, response);
            }
            case "init/":
            {
                final JsonObject response = typed("init");
                response.addProperty("authenticated", session != null);
                response.addProperty("aisuid", session != null ? user(session.user).get("aisuid").getAsString() : "");
                final JsonObject idps = new JsonObject();
                if(session != null)
                {
                    final String code = user(session.user).get("idp").getAsString();
                    idps.add(code, idp(code));
                }
                response.add("idps", idps);
                response.addProperty("expires", session != null ? session.expires : now);
                response.addProperty("servertime", now);
                return json(200, response);
            }
            case "identity/":
            {
                if(session == null)
                {
                    return error(401, "Not authenticated");
                }
                final JsonObject user = user(session.user);
                final JsonObject identity = new JsonObject();
                identity.addProperty("name_id", session.user);
                identity.addProperty("aisuid", user.get("aisuid").getAsString());
                final JsonObject jsig = new JsonObject();
                jsig.addProperty("aisuid", user.get("aisuid").getAsString());
                jsig.addProperty("idp", user.get("idp").getAsString());
                jsig.addProperty("signature", Integer.toHexString((session.user + cookie).hashCode()));
                final JsonObject response = typed("identity");
                response.addProperty("platform_id", this.platformId);
                response.add("identity", identity);
                response.add("jsig_block", jsig);
                return json(200, response);
            }
            case "slo/":
            {
                if(cookie != null)
                {
                    this.sessions.remove(cookie);
                }
                final JsonObject response = typed("logout_result");
                response.addProperty("result", true);
                return json(200, response).header("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
            }
            default:
                break;
        }

        if(endpoint.startsWith("identity/resourceAccess/"))
        {
            if(session == null)
            {
                return error(401, "Not authenticated");
            }
            final String resource = endpoint.substring("identity/resourceAccess/".length());
            final JsonArray granted = user(session.user).getAsJsonArray("resources");
            final boolean authorized = granted != null && granted.contains(new JsonParser().parse("\"" + resource + "\""));
            final JsonObject response = typed("authz_query");
            response.addProperty("resource", resource);
            response.addProperty("authorization", authorized);
            response.addProperty("expires", session.expires);
            response.addProperty("servertime", now);
            if(authorized)
            {
                response.addProperty("security_token", Integer.toHexString((resource + cookie).hashCode()));
            }
            else
            {
                response.addProperty("message", "Not entitled to " + resource);
            }
            return json(200, response);
        }
        return error(404, "Unknown endpoint: " + endpoint);
    }

    /**
     * The provider's login page (GET) and its form (POST).
     */
    private Response login(final Request request, final String code)
    {
        if(!this.data.getAsJsonObject("idps").has(code))
        {
            return html(404, "<html><body>Unknown provider " + code + "</body></html>");
        }
        final String target = "POST".equals(request.method) ? request.form.get("responsetarget") : request.query.get("responsetarget");
        if(target == null || !"redirect".equals("POST".equals(request.method) ? request.form.get("responsemethod") : request.query.get("responsemethod")))
        {
            return html(400, "<html><body>Missing responsemethod=redirect or responsetarget</body></html>");
        }

        String error = null;
        if("POST".equals(request.method))
        {
            final String name = request.form.get("username");
            final JsonObject user = name == null ? null : user(name);
            if(user != null && user.get("password").getAsString().equals(request.form.get("password")) && code.equals(user.get("idp").getAsString()))
            {
                final String id = UUID.randomUUID().toString();
                this.sessions.put(id, new Session(name, System.currentTimeMillis() / 1000L + this.data.get("ttl").getAsLong()));
                return redirect(target).header("Set-Cookie", COOKIE + "=" + id + "; Path=/");
            }
            error = "The user name or password is not right for " + idp(code).get("display_name").getAsString() + ".";
        }

        final String page = "<html><body><h1>" + idp(code).get("display_name").getAsString() + "</h1>"
                + (error != null ? "<p class=\"error\">" + error + "</p>" : "")
                + "<form method=\"POST\" action=\"" + request.path + "\">"
                + "<input type=\"hidden\" name=\"responsemethod\" value=\"redirect\"/>"
                + "<input type=\"hidden\" name=\"responsetarget\" value=\"" + target + "\"/>"
                + "<input type=\"text\" name=\"username\"/><input type=\"password\" name=\"password\"/>"
                + "<input type=\"submit\" value=\"Sign in\"/></form></body></html>";
        return html(200, page);
    }

    private Session live(final String cookie)
    {
        final Session session = cookie == null ? null : this.sessions.get(cookie);
        if(session != null && System.currentTimeMillis() / 1000L >= session.expires)
        {
            this.sessions.remove(cookie);
            return null;
        }
        return session;
    }

    private JsonObject idp(final String code)
    {
        final JsonObject idp = this.data.getAsJsonObject("idps").getAsJsonObject(code).deepCopy();
        idp.addProperty("url", getIdpUrl() + this.platformId + "/init/" + code);
        return idp;
    }

    private JsonObject user(final String name)
    {
        final JsonObject users = this.data.getAsJsonObject("users");
        return users.has(name) ? users.getAsJsonObject(name) : null;
    }

    private static JsonObject typed(final String type)
    {
        final JsonObject object = new JsonObject();
        object.addProperty("_type", type);
        return object;
    }

    private static Response error(final int status, final String message)
    {
        final JsonObject body = typed("error");
        body.addProperty("message", message);
        return json(status, body);
    }
}
