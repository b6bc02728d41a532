/*
 * Stand-in for the push SDK's (jp.co.pelvedex.baassdk) servers, which can't be had: the BaaS API
 * (POST /wapi/proxy.html) and the storage server's content-server list (GET /CMN/CDSERVER.zip);
 * it is also the content server that list names (GET /CTM/<sdk id>/LM/LASTUPDATEDON.json and
 * LMARK.json), serving the landmarks and landmark messages (reqlmmsg) handed to it.
 * It serves on 127.0.0.1 (an ephemeral port, kept across stop/start) and keeps what the SDK sends
 * in memory. The SDK reaches it through its URL setting: System property "nbsdk.server" = baseUrl().
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class BaasServerStandIn {
    /** Key of the content-server list archive, shared with the SDK (AES/ECB, 16 key bytes). */
    private static final String SERVER_LIST_KEY = "ZIP_DECRYPT_KEY_";

    // result codes of the API
    private static final String RESULT_OK = "0";
    private static final String RESULT_BAD_REQUEST = "1";
    private static final String RESULT_BAD_SDK_ID = "4";

    private HttpServer mServer;
    private int mPort = 0;

    /** client_app_id -> push token (null until addpush). */
    private final Map<String, String> mClients = new HashMap<String, String>();
    /** client_app_id -> last updpmt / updusr request item. */
    private final Map<String, JsonObject> mPermissions = new HashMap<String, JsonObject>();
    private final Map<String, JsonObject> mUserData = new HashMap<String, JsonObject>();
    /** ntflog items received, each with its client_app_id added. */
    private final List<JsonObject> mNotifyLogs = new ArrayList<JsonObject>();
    private final List<String> mErrors = new ArrayList<String>();
    /** Content files by path (the landmark files). */
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
    /** landmark_id -> reqlmmsg response items ({"content":{"data":push}}). */
    private final Map<String, JsonArray> mLandmarkMessages = new HashMap<String, JsonArray>();

    /** Starts listening; the first start takes a free port, later starts take the same one again. */
    public synchronized void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
        mPort = mServer.getAddress().getPort();
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        mServer.start();
    }

    /** Stops listening (the SDK then gets connection errors); what was received is kept. */
    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mPort;
    }

    /** The client_app_id this server issued for a push token, or null. */
    public synchronized String clientOfToken(String token) {
        for (Map.Entry<String, String> e : mClients.entrySet()) {
            if (token.equals(e.getValue())) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The states logged (ntflog) for a message, in the order received. */
    public synchronized List<Integer> loggedStates(String pubMessageId) {
        List<Integer> states = new ArrayList<Integer>();
        for (JsonObject log : mNotifyLogs) {
            if (pubMessageId.equals(str(log, "pub_message_id"))) {
                states.add(log.get("state").getAsInt());
            }
        }
        return states;
    }

    /**
     * Serves the landmark list (a JSON array of {id, name, lat, lon, rad}) for an SDK id, last
     * updated on lastUpdatedOn ("yyyy/MM/dd HH:mm:ss"): LMARK.json is the zip of {"lm": landmarks}
     * encrypted as the SDK reads it, by the SDK's own UtilCrypto with its landmark key.
     */
    public synchronized void setLandmarks(String sdkId, String lastUpdatedOn, String landmarks) throws Exception {
        String dir = "/CTM/" + sdkId.split("\\.")[0] + "/LM/";
        JsonObject update = new JsonObject();
        update.addProperty("lastupdatedon", lastUpdatedOn);
        mFiles.put(dir + "LASTUPDATEDON.json", update.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject list = new JsonObject();
        list.add("lm", JsonParser.parseString(landmarks));
        Field key = Class.forName("jp.co.pelvedex.baassdk.LandmarkController").getDeclaredField("NBSDK_JARK");
        Method encrypt = Class.forName("jp.co.pelvedex.baassdk.UtilCrypto").getDeclaredMethod("encrypt", byte[].class, byte[].class);
        key.setAccessible(true);
        encrypt.setAccessible(true);
        mFiles.put(dir + "LMARK.json", (byte[]) encrypt.invoke(null, zip("LMARK.json", list),
                ((String) key.get(null)).getBytes(StandardCharsets.UTF_8)));
    }

    /** Adds a message (the push's JSON: nb_mid, nb_title, nb_msg, ...) that reqlmmsg answers for a landmark. */
    public synchronized void addLandmarkMessage(String landmarkId, String push) {
        JsonObject content = new JsonObject();
        content.add("data", JsonParser.parseString(push));
        JsonObject item = new JsonObject();
        item.add("content", content);
        mLandmarkMessages.computeIfAbsent(landmarkId, id -> new JsonArray()).add(item);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/wapi/proxy.html")) {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JsonObject reply;
            try {
                // the SDK URL-encodes the whole JSON text as the body
                JsonObject request = JsonParser.parseString(URLDecoder.decode(body, "UTF-8")).getAsJsonObject();
                reply = api(request);
            } catch (RuntimeException e) {
                reply = result(RESULT_BAD_REQUEST);
            }
            send(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(exchange.getRequestMethod()) && path.equals("/CMN/CDSERVER.zip")) {
            send(exchange, 200, "application/octet-stream", serverList());
        } else if ("GET".equals(exchange.getRequestMethod()) && file(path) != null) {
            send(exchange, 200, "application/octet-stream", file(path));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private synchronized JsonObject api(JsonObject request) {
        String command = str(request, "command_id");
        String sdkId = str(request, "sdk_id");
        String clientId = str(request, "client_app_id");
        if (!"1.0.0".equals(str(request, "ifver")) || command == null) {
            return result(RESULT_BAD_REQUEST);
        }
        if (sdkId == null || sdkId.isEmpty()) {
            return result(RESULT_BAD_SDK_ID);
        }
        JsonArray items = request.has("request") && request.get("request").isJsonArray()
                ? request.getAsJsonArray("request") : new JsonArray();
        boolean known = clientId != null && mClients.containsKey(clientId);

        if (command.equals("addapp") || command.equals("addpush")) {
            if (!known) {
                clientId = UUID.randomUUID().toString();
                mClients.put(clientId, null);
            }
            if (command.equals("addpush")) {
                if (items.size() == 0 || str(items.get(0).getAsJsonObject(), "token") == null) {
                    return result(RESULT_BAD_REQUEST);
                }
                mClients.put(clientId, str(items.get(0).getAsJsonObject(), "token"));
            }
            JsonObject reply = result(RESULT_OK);
            JsonArray response = new JsonArray();
            JsonObject client = new JsonObject();
            client.addProperty("client_app_id", clientId);
            response.add(client);
            reply.add("response", response);
            return reply;
        }
        if (command.equals("error")) {
            for (JsonElement item : items) {
                mErrors.add(str(item.getAsJsonObject(), "error"));
            }
            return result(RESULT_OK);
        }
        // the other commands belong to a registered client
        if (!known) {
            return result(RESULT_BAD_REQUEST);
        }
        if (command.equals("ntflog")) {
            for (JsonElement item : items) {
                JsonObject log = item.getAsJsonObject().deepCopy();
                log.addProperty("client_app_id", clientId);
                mNotifyLogs.add(log);
            }
            return result(RESULT_OK);
        }
        if (command.equals("updpmt") || command.equals("updusr")) {
            if (items.size() == 0) {
                return result(RESULT_BAD_REQUEST);
            }
            (command.equals("updpmt") ? mPermissions : mUserData).put(clientId, items.get(0).getAsJsonObject());
            return result(RESULT_OK);
        }
        if (command.equals("reqlmmsg")) {
            // the messages of each landmark asked for
            JsonArray response = new JsonArray();
            for (JsonElement item : items) {
                JsonArray messages = mLandmarkMessages.get(str(item.getAsJsonObject(), "landmark_id"));
                if (messages != null) {
                    response.addAll(messages);
                }
            }
            JsonObject reply = result(RESULT_OK);
            reply.add("response", response);
            return reply;
        }
        return result(RESULT_BAD_REQUEST);
    }

    /** The content-server list, naming this server, as the SDK reads it: AES-encrypted zip of JSON. */
    private byte[] serverList() throws IOException {
        JsonObject cds = new JsonObject();
        cds.addProperty("url", baseUrl());
        cds.addProperty("usr", "");
        cds.addProperty("pwd", "");
        JsonArray list = new JsonArray();
        list.add(cds);
        JsonObject json = new JsonObject();
        json.add("cds", list);

        byte[] zip = zip("CDSERVER.json", json);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SERVER_LIST_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(zip);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** A zip holding one entry, the JSON text. */
    private static byte[] zip(String name, JsonObject json) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(zip);
        zos.putNextEntry(new ZipEntry(name));
        zos.write(json.toString().getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
        zos.close();
        return zip.toByteArray();
    }

    private synchronized byte[] file(String path) {
        return mFiles.get(path);
    }

    private static JsonObject result(String code) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", code);
        return reply;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return (e == null || e.isJsonNull()) ? null : e.getAsString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }
    }
}
