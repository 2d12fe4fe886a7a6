// Stand-in for the MPX identity service (Authentication signIn / signOut) and the MPX user-profile
// data service: a local HTTP server on 127.0.0.1 that signs users in with HTTP Basic against its
// users file, keeps the tokens it issues (each with a duration and an idle timeout) and answers
// profile requests for the user a live token belongs to.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The users file:
 * <pre>
 * {"account": "acct1", "duration": 86400000, "idleTimeout": 3600000,
 *  "users": {"alice": {"password": "secret", "userId": "u-alice", "idleTimeout": 1000,
 *                      "profile": {"firstName": "Alice", "prefs": {"lang": "en"}}}}}
 * </pre>
 * A user given an "aisuid" in place of a "password" (named "&lt;PID&gt;/&lt;aisuid&gt;", as the MPX
 * sources sign in after an Akamai sign-in) signs in with the base64 of an Akamai JSIG block for
 * that aisuid.
 * "duration" and "idleTimeout" (ms) may be set for all users and per user. Paths (any query is
 * allowed beside the ones named):
 * <ul>
 * <li>{@code /idm/web/Authentication/signIn} (GET, POST or PUT, no body) with
 * {@code Authorization: Basic base64(user:password)}: {@code {"signInResponse": {"token",
 * "userName", "userId", "duration", "idleTimeout"}}}; an unknown user, a wrong password or an
 * empty name answer 401 with an MPX exception body {@code {"isException": true, ...}}.</li>
 * <li>{@code /idm/web/Authentication/signOut?token=t}: ends the token; {@code {"signOutResponse": {}}}.</li>
 * <li>{@code /userprofile/data/UserProfile?account=a&byUserId=u&token=t}: {@code {"entries":
 * [profile with "userId"]}} for the token's user (byUserId must name that user, account the
 * file's account when it has one); otherwise 401/403 with an exception body.</li>
 * </ul>
 * A token lives until its duration has passed since sign-in, or its idle timeout since it was last
 * used (sign-in, a profile request or {@link #userIdOf}).
 */
public final class MpxIdentityServer extends JsonStandIn
{
    private final JsonObject data;
    private final Map<String, Session> sessions = new HashMap<>();

    private static final class Session
    {
        final String user;
        final long expiry;
        final long idleTimeout;
        long lastUsed;

        Session(final String user, final long now, final long duration, final long idleTimeout)
        {
            this.user = user;
            this.expiry = now + duration;
            this.idleTimeout = idleTimeout;
            this.lastUsed = now;
        }
    }

    private MpxIdentityServer(final JsonObject data)
    {
        this.data = data;
    }

    public static MpxIdentityServer start(final JsonObject data, final int port) throws IOException
    {
        final MpxIdentityServer server = new MpxIdentityServer(data.deepCopy());
        server.listen(port);
        return server;
    }

    public static MpxIdentityServer start(final Path usersFile, final int port) throws IOException
    {
        try(Reader reader = Files.newBufferedReader(usersFile, StandardCharsets.UTF_8))
        {
            return start(new JsonParser().parse(reader).getAsJsonObject(), port);
        }
    }

    /**
     * Runs a server from the command line: {@code MpxIdentityServer <users file> [port]}.
     */
    public static void main(final String[] args) throws IOException
    {
        final MpxIdentityServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("MPX identity at " + server.getSignInUrl());
    }

    public String getSignInUrl()
    {
        return getBaseUrl() + "/idm/web/Authentication/signIn?schema=1.0&form=JSON";
    }

    public String getProfileUrl()
    {
        return getBaseUrl() + "/userprofile/data/UserProfile";
    }

    /**
     * The user id a live token belongs to, or null; a live token counts as used. Other services
     * (the layer service) check tokens here.
     */
    public synchronized String userIdOf(final String token)
    {
        final Session session = live(token);
        return session == null ? null : user(session.user).get("userId").getAsString();
    }

    /**
     * @return How many tokens are live now
     */
    public synchronized int liveTokens()
    {
        int count = 0;
        for(final String token : new HashMap<>(this.sessions).keySet())
        {
            if(peek(token) != null)
            {
                count++;
            }
        }
        return count;
    }

    @Override
    protected synchronized Response serve(final Request request)
    {
        switch(request.path)
        {
            case "/idm/web/Authentication/signIn":
                return signIn(request);
            case "/idm/web/Authentication/signOut":
                return this.sessions.remove(request.query.get("token")) != null
                        ? json(200, object("signOutResponse", new JsonObject()))
                        : exception(401, "InvalidTokenException", "Invalid security token.");
            case "/userprofile/data/UserProfile":
                return profile(request);
            default:
                return exception(404, "NotFoundException", "No such service: " + request.path);
        }
    }

    private Response signIn(final Request request)
    {
        String name = "";
        String password = null;
        if(request.authorization != null && request.authorization.startsWith("Basic "))
        {
            final String pair = new String(Base64.getDecoder().decode(request.authorization.substring(6).trim()), StandardCharsets.UTF_8);
            final int colon = pair.indexOf(':');
            name = colon < 0 ? pair : pair.substring(0, colon);
            password = colon < 0 ? null : pair.substring(colon + 1);
        }

        final JsonObject user = name.isEmpty() ? null : user(name);
        if(user == null || password == null || !(user.has("password") ? password.equals(user.get("password").getAsString()) : signs(password, user)))
        {
            return exception(401, "AuthenticationException", "Either '" + name + "' does not have an account with this site, or the password was incorrect.");
        }

        final long duration = number(user, "duration", number(this.data, "duration", 86400000L));
        final long idleTimeout = number(user, "idleTimeout", number(this.data, "idleTimeout", 3600000L));
        final String token = UUID.randomUUID().toString().replace("-", "");
        this.sessions.put(token, new Session(name, System.currentTimeMillis(), duration, idleTimeout));

        final JsonObject response = new JsonObject();
        response.addProperty("token", token);
        response.addProperty("userName", name);
        response.addProperty("userId", user.get("userId").getAsString());
        response.addProperty("duration", duration);
        response.addProperty("idleTimeout", idleTimeout);
        return json(200, object("signInResponse", response));
    }

    private Response profile(final Request request)
    {
        final Session session = live(request.query.get("token"));
        if(session == null)
        {
            return exception(401, "InvalidTokenException", "Invalid security token.");
        }
        final JsonObject user = user(session.user);
        final String userId = user.get("userId").getAsString();
        final String byUserId = request.query.get("byUserId");
        final String account = this.data.has("account") ? this.data.get("account").getAsString() : null;
        if((byUserId != null && !byUserId.equals(userId)) || (account != null && !account.equals(request.query.get("account"))))
        {
            return exception(403, "AccessDeniedException", "The token may not read this profile.");
        }

        final JsonObject entry = user.has("profile") ? user.getAsJsonObject("profile").deepCopy() : new JsonObject();
        entry.addProperty("userId", userId);
        final JsonArray entries = new JsonArray();
        entries.add(entry);
        final JsonObject response = object("entries", entries);
        response.addProperty("entryCount", 1);
        return json(200, response);
    }

    /**
     * Whether the password is the base64 of a JSIG block (JSON) of the user's aisuid.
     */
    private static boolean signs(final String password, final JsonObject user)
    {
        try
        {
            final JsonObject jsig = new JsonParser().parse(new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8)).getAsJsonObject();
            return user.has("aisuid") && jsig.has("aisuid") && user.get("aisuid").getAsString().equals(jsig.get("aisuid").getAsString());
        }
        catch(RuntimeException e)
        {
            return false;
        }
    }

    private JsonObject user(final String name)
    {
        final JsonObject users = this.data.getAsJsonObject("users");
        return users != null && users.has(name) ? users.getAsJsonObject(name) : null;
    }

    /**
     * The session of a live token, marked used; an expired token is dropped.
     */
    private Session live(final String token)
    {
        final Session session = peek(token);
        if(session != null)
        {
            session.lastUsed = System.currentTimeMillis();
        }
        return session;
    }

    private Session peek(final String token)
    {
        final Session session = token == null ? null : this.sessions.get(token);
        final long now = System.currentTimeMillis();
        if(session != null && (now > session.expiry || now > session.lastUsed + session.idleTimeout))
        {
            this.sessions.remove(token);
            return null;
        }
        return session;
    }

    private static long number(final JsonObject json, final String key, final long fallback)
    {
        return json.has(key) ? json.get(key).getAsLong() : fallback;
    }

    private static JsonObject object(final String key, final com.google.gson.JsonElement value)
    {
        final JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static Response exception(final int status, final String title, final String description)
    {
        final JsonObject body = new JsonObject();
        body.addProperty("isException", true);
        body.addProperty("title", title);
        body.addProperty("description", description);
        body.addProperty("responseCode", status);
        return json(status, body);
    }
}
