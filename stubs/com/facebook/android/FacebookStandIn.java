// Stand-in for Facebook's servers as the SDK stand-in (Facebook, AsyncFacebookRunner) reaches them: the OAuth
// login, the old REST API (auth.promoteSession, auth.expireSession, facebook.fql.query, stream.publish,
// users.setStatus) and the Graph API (/me, /<uid>), all computed from the small data set of users and friendships
// below. It keeps the sessions it issued (session key -> uid, secret), which the chat stand-in checks
// X-FACEBOOK-PLATFORM logins against, and has a small API for tests: the signed-in user, the next sign-in's answer,
// friends' presence, the picture base URL, and what was posted.
package com.facebook.android;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FacebookStandIn {

    // uid, name, city, country, app user ("1" = uses the app), status, status time (s)
    private static final String[][] USERS = {
        {"100000001", "Ann Miller", "Boston", "United States", "1", "Trying free calls with my friends", "1302000000"},
        {"100000002", "Bob Carter", "Madrid", "Spain", "1", "Back from the mountains", "1302100000"},
        {"100000003", "Carla Diaz", "Miami", "United States", "1", null, null},
        {"100000004", "Dan Evans", null, null, "0", "Working late again", "1302200000"},
        {"100000005", "Eva Fischer", "Berlin", "Germany", "0", null, null},
        {"100000006", "Frank Green", "Toronto", "Canada", "0", "Anyone up for tennis?", "1302300000"},
        {"100000007", "Gina Hall", "Chicago", "United States", "1", "Happy Friday!", "1302400000"},
        {"100000008", "Hugo Ibarra", "Lima", "Peru", "1", "Hola", "1302500000"},
    };

    // friendships, both ways
    private static final String[][] FRIENDS = {
        {"100000001", "100000002"}, {"100000001", "100000003"}, {"100000001", "100000004"},
        {"100000001", "100000005"}, {"100000001", "100000006"}, {"100000001", "100000007"},
        {"100000002", "100000003"}, {"100000002", "100000008"},
    };

    private static final String INVALID_TOKEN = "Invalid OAuth 2.0 Access Token";

    /** A session issued by the sign-in. */
    public static final class Session {
        public final String appId;
        public final String uid;
        public final String key;
        public final String secret;
        final String token;
        final long expires; // ms, 0 = never

        Session(String appId, String uid, String key, String secret, String token, long expires) {
            this.appId = appId;
            this.uid = uid;
            this.key = key;
            this.secret = secret;
            this.token = token;
            this.expires = expires;
        }
    }

    private static final class User {
        final String uid;
        final String name;
        final String city;
        final String country;
        final boolean appUser;
        String status;
        long statusTime;
        boolean online;

        User(String[] row) {
            uid = row[0];
            name = row[1];
            city = row[2];
            country = row[3];
            appUser = "1".equals(row[4]);
            status = row[5];
            statusTime = row[6] == null ? 0 : Long.parseLong(row[6]);
        }
    }

    private static final Map<String, User> users = new LinkedHashMap<String, User>();
    private static final Map<String, Session> sessionsByKey = new HashMap<String, Session>();
    private static final Map<String, Session> sessionsByToken = new HashMap<String, Session>();
    private static final List<JSONObject> posts = new ArrayList<JSONObject>();
    private static final SecureRandom random = new SecureRandom();
    private static String currentUser = "100000001";
    private static Object nextAuthorize = null;
    private static String pictureBase = null;

    static {
        for (String[] row : USERS) {
            users.put(row[0], new User(row));
        }
    }

    private FacebookStandIn() {
    }

    // ---- API for tests and the other stand-ins

    /** The user the next sign-ins sign in (default 100000001). */
    public static synchronized void setCurrentUser(String uid) {
        currentUser = uid;
    }

    /** The next authorize() answers onCancel, as if the user closed the login dialog. */
    public static synchronized void cancelNextAuthorize() {
        nextAuthorize = "cancel";
    }

    /** The next authorize() answers the error: a DialogError (onError) or a FacebookError (onFacebookError). */
    public static synchronized void failNextAuthorize(Throwable error) {
        nextAuthorize = error;
    }

    /** The session issued with this session key, or null when it is unknown, expired or logged out. */
    public static synchronized Session session(String sessionKey) {
        return valid(sessionsByKey.get(sessionKey));
    }

    /** Marks a user online/offline (FQL online_presence "active"/"offline"). */
    public static synchronized void setOnline(String uid, boolean online) {
        users.get(uid).online = online;
    }

    /** Pictures are at base + uid + "_q.jpg" (FQL pic_square); with no base (the default) pic_square is null. */
    public static synchronized void setPictureBase(String base) {
        pictureBase = base;
    }

    /** What was published with stream.publish: post_id, actor_id and the decoded message/attachment/action_links. */
    public static synchronized List<JSONObject> posts() {
        return new ArrayList<JSONObject>(posts);
    }

    /** A user's current status message (null if none). */
    public static synchronized String status(String uid) {
        return users.get(uid).status;
    }

    /** A user's friends (uids) and their names, as the chat stand-in's roster gives them. */
    public static synchronized Map<String, String> friends(String uid) {
        Map<String, String> found = new LinkedHashMap<String, String>();
        for (String[] pair : FRIENDS) {
            if (pair[0].equals(uid) || pair[1].equals(uid)) {
                String friend = pair[0].equals(uid) ? pair[1] : pair[0];
                found.put(friend, users.get(friend).name);
            }
        }
        return found;
    }

    // ---- the SDK's side

    static synchronized Object takeNextAuthorize() {
        Object answer = nextAuthorize;
        nextAuthorize = null;
        return answer;
    }

    /** Signs the current user in: a new session, handed back as the login dialog does (access_token, expires_in). */
    static synchronized Bundle signIn(String appId, List<String> permissions) {
        // offline_access gives a token that never expires
        long expiresIn = permissions.contains("offline_access") ? 0 : 7200;
        String key = "2." + hex(12) + "-" + currentUser;
        String token = appId + "%7C" + key + "%7C" + hex(16);
        Session s = new Session(appId, currentUser, key, hex(16), token,
                expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
        sessionsByKey.put(key, s);
        sessionsByToken.put(token, s);
        Bundle values = new Bundle();
        values.putString(Facebook.TOKEN, token);
        values.putString(Facebook.EXPIRES, Long.toString(expiresIn));
        return values;
    }

    /** A REST API call (restserver.php) made with this access token. */
    static synchronized String rest(String token, Bundle params) {
        Session s = token == null ? null : valid(sessionsByToken.get(token));
        if (s == null) {
            return error(190, INVALID_TOKEN);
        }
        String method = params.getString("method");
        if ("auth.promoteSession".equals(method)) {
            return JSONObject.quote(s.secret);
        } else if ("auth.expireSession".equals(method)) {
            sessionsByKey.remove(s.key);
            sessionsByToken.remove(s.token);
            return "true";
        } else if ("users.setStatus".equals(method)) {
            User me = users.get(s.uid);
            me.status = decode(params.getString("status"));
            me.statusTime = System.currentTimeMillis() / 1000;
            return "true";
        } else if ("stream.publish".equals(method)) {
            Map<String, Object> post = new LinkedHashMap<String, Object>();
            post.put("post_id", s.uid + "_" + (posts.size() + 1));
            post.put("actor_id", s.uid);
            for (String name : new String[] {"message", "attachment", "action_links"}) {
                if (params.containsKey(name)) {
                    post.put(name, decode(params.getString(name)));
                }
            }
            posts.add(new JSONObject(post));
            return JSONObject.quote((String) post.get("post_id"));
        } else if ("facebook.fql.query".equals(method)) {
            return fql(decode(params.getString("query")));
        }
        return error(3, "Unknown method");
    }

    /** A Graph API GET: "/me" or "/<uid>". */
    static synchronized String graph(String token, String path) {
        Session s = token == null ? null : valid(sessionsByToken.get(token));
        if (s == null) {
            return graphError("OAuthException", "Invalid OAuth access token.");
        }
        String id = path.startsWith("/") ? path.substring(1) : path;
        User u = users.get("me".equals(id) ? s.uid : id);
        if (u == null) {
            return graphError("GraphMethodException", "Unsupported get request.");
        }
        Map<String, Object> me = new LinkedHashMap<String, Object>();
        me.put("id", u.uid);
        me.put("name", u.name);
        return new JSONObject(me).toString();
    }

    // ---- FQL: SELECT <fields> FROM user WHERE uid=<uid> | uid IN (SELECT uid2 FROM friend WHERE uid1=<uid>)
    //      [AND is_app_user==1 | !=1] [LIMIT n]

    private static final Pattern SELECT = Pattern.compile(
            "select\\s+(.+?)\\s+from\\s+user\\s+where\\s+(.+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern FRIENDS_OF = Pattern.compile("\\buid1\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern UID = Pattern.compile("\\buid\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern APP_USER = Pattern.compile(
            "\\bis_app_user\\s*(!=|==|=)\\s*(\\d)", Pattern.CASE_INSENSITIVE);
    private static final Pattern LIMIT = Pattern.compile("\\blimit\\s+(\\d+)", Pattern.CASE_INSENSITIVE);

    private static String fql(String query) {
        Matcher select = SELECT.matcher(query.trim());
        if (!select.matches()) {
            return error(601, "Parser error: unexpected '" + query + "'");
        }
        String where = select.group(2);
        List<User> found = new ArrayList<User>();
        Matcher m = FRIENDS_OF.matcher(where);
        if (m.find()) {
            String uid = m.group(1);
            for (String[] pair : FRIENDS) {
                if (pair[0].equals(uid)) {
                    found.add(users.get(pair[1]));
                } else if (pair[1].equals(uid)) {
                    found.add(users.get(pair[0]));
                }
            }
        } else if ((m = UID.matcher(where)).find() && users.containsKey(m.group(1))) {
            found.add(users.get(m.group(1)));
        }
        m = APP_USER.matcher(where);
        if (m.find()) {
            boolean want = "1".equals(m.group(2)) != "!=".equals(m.group(1));
            for (int i = found.size() - 1; i >= 0; i--) {
                if (found.get(i).appUser != want) {
                    found.remove(i);
                }
            }
        }
        m = LIMIT.matcher(where);
        if (m.find() && found.size() > Integer.parseInt(m.group(1))) {
            found = found.subList(0, Integer.parseInt(m.group(1)));
        }
        String[] fields = select.group(1).trim().split("\\s*,\\s*");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (User u : found) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (String field : fields) {
                row.put(field, column(u, field));
            }
            rows.add(new JSONObject(row));
        }
        return new JSONArray(rows).toString();
    }

    private static Object column(User u, String field) {
        if ("uid".equals(field)) {
            return Long.parseLong(u.uid);
        } else if ("name".equals(field)) {
            return u.name;
        } else if ("is_app_user".equals(field)) {
            return u.appUser;
        } else if ("online_presence".equals(field)) {
            return u.online ? "active" : "offline";
        } else if ("pic_square".equals(field) && pictureBase != null) {
            return pictureBase + u.uid + "_q.jpg";
        } else if ("current_location".equals(field) && u.city != null) {
            Map<String, Object> location = new LinkedHashMap<String, Object>();
            location.put("city", u.city);
            location.put("country", u.country);
            location.put("name", u.city + ", " + u.country);
            return new JSONObject(location);
        } else if ("status".equals(field) && u.status != null) {
            Map<String, Object> status = new LinkedHashMap<String, Object>();
            status.put("message", u.status);
            status.put("time", u.statusTime);
            return new JSONObject(status);
        }
        return JSONObject.NULL;
    }

    // ---- helpers

    private static Session valid(Session s) {
        return s == null || (s.expires != 0 && System.currentTimeMillis() > s.expires) ? null : s;
    }

    private static String error(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("error_code", code);
        error.put("error_msg", message);
        return new JSONObject(error).toString();
    }

    private static String graphError(String type, String message) {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("type", type);
        error.put("message", message);
        Map<String, Object> answer = new HashMap<String, Object>();
        answer.put("error", new JSONObject(error));
        return new JSONObject(answer).toString();
    }

    private static String decode(String value) {
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
