/*
 * Stand-in for the provider's ARS (account registration server), the JSON-over-HTTP server that
 * com.dalsaren.ars.ArsManager talks to, on 127.0.0.1 under <base> = http://127.0.0.1:<port>/ars:
 *   GET  /tos?language=EN_US|ES_US   the current terms of service {version, content, language}
 *   POST /associateUserDevice        404 unknown user, 403 accepted TOS older than the current one,
 *                                    else 200 with the credentials {proxy, port, user, password,
 *                                    uniqueIdentifierName, uniqueIdentifierValue}
 *   PUT  /createAccountUser          records the user {userId, tosVersion, ...}
 *   PUT  /userTos                    records the TOS version {userId, tosVersion, ...} the user accepted
 * Failures carry {errorCode, errorMessage}; Provider.setArsFailure(status) makes every request fail so.
 * The JSON names are those of com.dalsaren.ars.data.
 * Answers are computed from the request and the shared Provider state.
 */
package com.dalsaren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ArsStandIn {

    private final Provider provider;
    private HttpServer server;

    ArsStandIn(Provider provider) {
        this.provider = provider;
    }

    /** Starts serving on 127.0.0.1 at the given port (0 = ephemeral) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ars/", this::handle);
        server.start();
        int p = server.getAddress().getPort();
        provider.arsUrl = "http://127.0.0.1:" + p + "/ars";
        return p;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String op = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring("/ars".length());
            if (provider.getArsFailure() != 0) {
                error(ex, provider.getArsFailure(), "Server failure on " + op);
                return;
            }
            switch (op) {
            case "GET /tos":
                tos(ex);
                break;
            case "POST /associateUserDevice":
                associate(ex);
                break;
            case "PUT /createAccountUser":
                JSONObject account = body(ex);
                provider.createAccount(account.getString("userId"), tosVersion(account));
                send(ex, 200, null);
                break;
            case "PUT /userTos":
                userTos(ex);
                break;
            default:
                error(ex, 404, "No such operation: " + op);
            }
        } catch (JSONException e) {
            error(ex, 400, "Bad request: " + e.getMessage());
        }
    }

    private void tos(HttpExchange ex) throws IOException, JSONException {
        String query = ex.getRequestURI().getQuery();
        String language = null;
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("language=")) {
                language = param.substring("language=".length());
            }
        }
        String version = provider.getTosVersion();
        String content;
        if ("EN_US".equals(language)) {
            content = "Terms of service, version " + version + ". By using this service you accept them.";
        } else if ("ES_US".equals(language)) {
            content = "Condiciones del servicio, versión " + version + ". Al usar este servicio las acepta.";
        } else {
            error(ex, 404, "No terms of service in language " + language);
            return;
        }
        send(ex, 200, new JSONObject().put("version", version).put("content", content).put("language", language));
    }

    private void associate(HttpExchange ex) throws IOException, JSONException {
        String userId = body(ex).getString("userId");
        Provider.Account account = provider.account(userId);
        if (account == null) {
            error(ex, 404, "Unknown user " + userId);
        } else if (account.acceptedTos == null
                || Provider.compareVersions(account.acceptedTos, provider.getTosVersion()) < 0) {
            error(ex, 403, "User " + userId + " accepted TOS " + account.acceptedTos + ", current is "
                    + provider.getTosVersion());
        } else {
            account.associated = true;
            send(ex, 200, new JSONObject()
                    .put("proxy", "127.0.0.1")
                    .put("port", String.valueOf(provider.getSipPort()))
                    .put("user", account.sipUser)
                    .put("password", account.sipPassword)
                    .put("uniqueIdentifierName", "cmsUniqueIdentifier")
                    .put("uniqueIdentifierValue", account.uid));
        }
    }

    private void userTos(HttpExchange ex) throws IOException, JSONException {
        JSONObject userTos = body(ex);
        Provider.Account account = provider.account(userTos.getString("userId"));
        if (account == null) {
            error(ex, 404, "Unknown user " + userTos.getString("userId"));
        } else {
            account.acceptedTos = tosVersion(userTos);
            send(ex, 200, null);
        }
    }

    /** The TOS version the client sent; null when it had none. */
    private static String tosVersion(JSONObject json) throws JSONException {
        return json.isNull("tosVersion") ? null : json.getString("tosVersion");
    }

    private static JSONObject body(HttpExchange ex) throws IOException, JSONException {
        try (InputStream in = ex.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        try {
            send(ex, status, new JSONObject().put("errorCode", status).put("errorMessage", message));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
