// Stands in for the alarm service and the user service: in memory, seeded from seed.json.
package com.branerix.ion.mobile.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubService {
    private static final String ALARMS = "/IONSERVICES/alarmservice/v1/", USERS = "/Mingle/SocialService.Svc/User/";
    private final HttpServer server;
    private final JSONObject seed;
    /**
     * The definitions and instances live only in these maps, filled from seed.json at start, so
     * changes are lost when this server is stopped.
     */
    private final Map<Integer, JSONObject> defs = new LinkedHashMap<>(), insts = new LinkedHashMap<>();
    private final Set<String> seen = new HashSet<>(), revoked = new HashSet<>();
    private int lastId;

    private StubService(int port) throws IOException, JSONException {
        seed = new JSONObject(read(StubService.class.getResourceAsStream("seed.json")));
        load("definitions", defs);
        load("instances", insts);
        for (JSONObject o : insts.values()) {
            if (!o.has("attributeData")) o.put("attributeData", attributes(o.getInt("definitionId")));
            lastId = Math.max(lastId, o.getInt("id"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves on 127.0.0.1 at port, or at a free port when it is 0. */
    public static StubService start(int port) {
        try {
            return new StubService(port);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); }

    /** Refuses every bearer token seen so far. */
    public synchronized void revokeTokens() { revoked.addAll(seen); }

    public synchronized JSONObject instance(int id) { return insts.get(id); }

    public synchronized Collection<JSONObject> instances() { return new ArrayList<>(insts.values()); }

    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Because this method is synchronized, requests are answered one at a time.
     */
    private synchronized void handle(HttpExchange x) throws IOException {
        int code = 200;
        Object out;
        try {
            out = route(x);
        } catch (Fail f) {
            code = f.code;
            out = f.getMessage();
        } catch (Exception e) {
            // JSON and number parse errors answer 400 and anything else 500. In both cases the
            // body is the exception text as plain text.
            code = e instanceof JSONException || e instanceof NumberFormatException ? 400 : 500;
            out = String.valueOf(e);
        }
        byte[] b = out == null ? null : out.toString().getBytes("UTF-8");
        if (b != null) x.getResponseHeaders().set("Content-Type", out instanceof String ? "text/plain; charset=utf-8" : "application/json");
        x.sendResponseHeaders(b == null ? 204 : code, b == null ? -1 : b.length);
        if (b != null) try (OutputStream o = x.getResponseBody()) { o.write(b); }
        x.close();
    }

    private Object route(HttpExchange x) throws IOException, JSONException {
        // A path that starts with "//" would parse as a host, so the raw text is read
        String m = x.getRequestMethod(), p = x.getRequestURI().toString().split("\\?")[0];
        p = URLDecoder.decode(p.replaceAll("/+", "/"), "UTF-8");
        if (p.equals("/ionapi/info")) return seed.get("info");
        if (p.endsWith("/.well-known/openid-configuration")) return seed.get("openid");
        int a = p.indexOf(ALARMS), u = p.indexOf(USERS);
        if (a < 1 && u < 1) throw new Fail(404, "Not Found");
        String h = x.getRequestHeaders().getFirst("Authorization");
        String t = h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
        // This stub accepts any non-empty bearer token except the text null, unless revokeTokens
        // has refused it. No token is matched to a sign-in.
        if (t.isEmpty() || t.equals("null") || revoked.contains(t)) throw new Fail(401, "Unauthorized");
        seen.add(t);
        if (a < 1) return users(m, p.substring(u + USERS.length()).split("/"));
        String[] s = p.substring(a + ALARMS.length()).split("/");
        int id = s.length > 1 && s[1].matches("\\d+") ? Integer.parseInt(s[1]) : 0;
        String r = m + " " + String.join("/", s).replaceAll("(^|/)\\d+(?=/|$)", "$1#");
        // Attribute codes come only from the seed's codes table, keyed as definition id, a slash,
        // then attribute name. A name not in that table falls through to the default 404.
        if (r.matches("GET definition/#/attribute/[^/]+/codes")) {
            JSONArray codes = seed.getJSONObject("codes").optJSONArray(id + "/" + s[3]);
            if (defs.containsKey(id) && codes != null) return codes;
        }
        switch (r) {
            case "GET definition/headers": return heads(defs.values(), "attributeData");
            case "GET definition/#": return def(id);
            case "GET instance/headers": return heads(insts.values(), "attributeData", "conditionData", "distributionData");
            case "GET instance/#": return inst(id);
            case "PUT instance/#": {
                JSONObject o = new JSONObject(read(x.getRequestBody()));
                // The path's id and the stored status overwrite those in the body, so a PUT never
                // changes an instance's status.
                o.put("id", id).put("status", inst(id).get("status"));
                insts.put(id, o);
                return o;
            }
            case "DELETE instance/#":
                inst(id);
                insts.remove(id);
                return null;
            case "POST instance/create": {
                String q = x.getRequestURI().getRawQuery();
                JSONObject d = def(Integer.parseInt(param(q != null ? q : read(x.getRequestBody()), "definitionId")));
                if (!d.optBoolean("active")) throw new Fail(460, "The definition is inactive");
                // This stub always takes the first seeded user as the caller, here and in users.
                JSONObject me = seed.getJSONArray("users").getJSONObject(0), o = new JSONObject()
                        .put("id", ++lastId).put("definitionId", d.getInt("id")).put("status", "Initial")
                        .put("ownerDisplayName", me.getString("FirstName") + " " + me.getString("LastName"))
                        .put("attributeData", attributes(d.getInt("id")))
                        .put("conditionData", new JSONObject().put("conditions", new JSONArray()))
                        .put("distributionData", new JSONObject().put("distributions", new JSONArray()));
                insts.put(lastId, o);
                return o;
            }
            case "POST instance/#/start": {
                JSONObject o = inst(id);
                if (!def(o.optInt("definitionId")).optBoolean("active")) throw new Fail(462, "The definition is inactive");
                // This stub checks only that the definition is active, so a stopped or started
                // instance can be started again with a new startDate.
                o.put("status", "Started").put("startDate", now()).remove("stopDate");
                return o;
            }
            case "POST instance/#/stop": return inst(id).put("status", "Stopped_Manual").put("stopDate", now());
            default: throw new Fail(404, "Not Found");
        }
    }

    private Object users(String m, String[] s) throws JSONException {
        JSONArray all = seed.getJSONArray("users");
        JSONObject me = all.getJSONObject(0);
        if (m.equals("GET") && s.length == 1 && s[0].equals("Detail")) return reply("UserDetailList", new JSONArray().put(me));
        // This stub answers only the first seeded user's GUID; any other GUID gets 404.
        if (s.length == 2 && s[0].equals(me.getString("UserGUID"))) {
            if (m.equals("GET") && s[1].equals("AllUsers")) return reply("UserDetailList", all);
            // A GET with a body may reach here as POST
            if (s[1].equals("LiveSearch")) return reply("LiveSearchResultList", seed.getJSONArray("groups"));
        }
        throw new Fail(404, "Not Found");
    }

    private static JSONObject reply(String key, JSONArray list) throws JSONException {
        return new JSONObject().put(key, list).put("Status", 1).put("ErrorList", JSONObject.NULL);
    }

    private void load(String key, Map<Integer, JSONObject> map) throws JSONException {
        JSONArray list = seed.getJSONArray(key);
        for (int i = 0; i < list.length(); i++) map.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
    }

    private JSONObject def(int id) {
        JSONObject d = defs.get(id);
        if (d == null) throw new Fail(404, "Not Found");
        return d;
    }

    private JSONObject inst(int id) {
        JSONObject o = insts.get(id);
        if (o == null) throw new Fail(404, "Not Found");
        return o;
    }

    private JSONObject attributes(int defId) throws JSONException {
        return new JSONObject(def(defId).getJSONObject("attributeData").toString());
    }

    private static JSONArray heads(Collection<JSONObject> list, String... drop) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject o : list) {
            JSONObject c = new JSONObject(o.toString());
            for (String k : drop) c.remove(k);
            out.put(c);
        }
        return out;
    }

    private static String param(String query, String key) throws IOException {
        for (String kv : query.split("&"))
            if (kv.startsWith(key + "=")) return URLDecoder.decode(kv.substring(key.length() + 1), "UTF-8");
        return null;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }
}
