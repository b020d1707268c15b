// Stand-in for the app's backend (https://backend.example/ and its Countly server), which can't be had here.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves https://backend.example/ on 127.0.0.1:443 (map the name with -Djdk.net.hosts.file) and
 * Countly's /i on http://127.0.0.1:8080, answering from backend-data.json and what clients did.
 * The key store comes from make-certs.sh.
 */
public final class BackendStandIn
{
    static final String KEY_STORE = "backend-standin.p12";
    static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One registration: the state the backend keeps for a mail address. */
    private static final class Client
    {
        final String mail;
        final String key = random();
        boolean activated;
        final Set<String> tokens = new HashSet<>();
        /** Saved services, locations, appliances, push, email and token, as last posted. */
        final JsonObject filters = new JsonObject();

        Client(String mail)
        {
            this.mail = mail;
        }
    }

    private record Answer(int code, String type, String body)
    {
        static Answer json(int code, JsonElement body)
        {
            return new Answer(code, "application/json; charset=utf-8", GSON.toJson(body));
        }

        static Answer message(int code, String message)
        {
            JsonObject body = new JsonObject();
            body.addProperty("message", message);
            return json(code, body);
        }
    }

    private final JsonObject data;
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, Client> clientsByToken = new HashMap<>();
    private final Map<String, String> refusals = new HashMap<>();
    private final Map<String, Integer> blocks = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private String saveRefusal;
    private volatile boolean echo;
    private HttpsServer https;
    private HttpServer http;
    private ExecutorService executor;

    private BackendStandIn()
    {
        try (InputStream in = BackendStandIn.class.getResourceAsStream("backend-data.json"))
        {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts HTTPS on 127.0.0.1:443 and Countly's plain HTTP on 127.0.0.1:8080. */
    public static BackendStandIn start()
    {
        BackendStandIn backend = new BackendStandIn();
        try (InputStream in = BackendStandIn.class.getResourceAsStream(KEY_STORE))
        {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEY_STORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEY_STORE_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            backend.executor = Executors.newCachedThreadPool(r ->
            {
                Thread thread = new Thread(r, "backend-stand-in");
                thread.setDaemon(true);
                return thread;
            });
            backend.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            backend.https.setHttpsConfigurator(new HttpsConfigurator(tls));
            backend.https.createContext("/", exchange -> backend.serve(exchange, false));
            backend.https.setExecutor(backend.executor);
            backend.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
            backend.http.createContext("/", exchange -> backend.serve(exchange, true));
            backend.http.setExecutor(backend.executor);
            backend.https.start();
            backend.http.start();
            return backend;
        }
        catch (IOException e)
        {
            backend.stop();
            throw new UncheckedIOException(e);
        }
        catch (Exception e)
        {
            backend.stop();
            throw new IllegalStateException(e);
        }
    }

    public void stop()
    {
        if (https != null)
        {
            https.stop(0);
        }
        if (http != null)
        {
            http.stop(0);
        }
        if (executor != null)
        {
            executor.shutdownNow();
        }
    }

    /** Activates the client registered for mail, as opening its activation link does. */
    public synchronized void activate(String mail)
    {
        Client client = clients.get(mail);
        if (client == null)
        {
            throw new IllegalArgumentException("not registered: " + mail);
        }
        client.activated = true;
    }

    /** Refuses every request of mail's client: "forbidden" (403), "not_registered" (410) or "blocked" (401); null accepts again. */
    public synchronized void refuse(String mail, String state)
    {
        if (state == null)
        {
            refusals.remove(mail);
        }
        else if (refusalCode(state) == 0)
        {
            throw new IllegalArgumentException("unknown state: " + state);
        }
        else
        {
            refusals.put(mail, state);
        }
    }

    /** The next times gated requests of mail's client answer 401 and revoke the token they carry. */
    public synchronized void block(String mail, int times)
    {
        blocks.put(mail, times);
    }

    /** Saves answer 422 with reason as the message; null accepts them again. */
    public synchronized void refuseSaves(String reason)
    {
        saveRefusal = reason;
    }

    /** One line per request so far: "METHOD /path details -> code". */
    public synchronized List<String> log()
    {
        return new ArrayList<>(log);
    }

    /** The link that activates mail's current client, or null when mail is not registered. */
    public synchronized String activationLink(String mail)
    {
        Client client = clients.get(mail);
        return client == null ? null : "https://backend.example/activate?key=" + client.key;
    }

    public static void main(String[] args) throws InterruptedException
    {
        BackendStandIn backend = start();
        backend.echo = true;
        System.out.println("Backend stand-in on https://backend.example/ (127.0.0.1:443, map the name in a hosts file)"
            + " and Countly on http://127.0.0.1:8080/i");
        Thread.currentThread().join();
    }

    private void serve(HttpExchange exchange, boolean countly) throws IOException
    {
        Answer answer;
        StringBuilder line = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        try
        {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = countly ? countly(exchange, body, line) : answer(exchange, body, line);
        }
        catch (RuntimeException e)
        {
            answer = Answer.message(400, "Ongeldig verzoek: " + e);
        }
        line.append(" -> ").append(answer.code());
        synchronized (this)
        {
            log.add(line.toString());
        }
        if (echo)
        {
            System.out.println(line);
        }
        byte[] bytes = answer.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.type());
        exchange.sendResponseHeaders(answer.code(), bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized Answer answer(HttpExchange exchange, String body, StringBuilder line)
    {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        switch (exchange.getRequestMethod() + " " + path)
        {
            case "POST /api/v1/register":
                return register(JsonParser.parseString(body).getAsJsonObject(), line);
            case "GET /activate":
                String key = query(exchange.getRequestURI().getRawQuery()).get("key");
                Client activated = clients.values().stream().filter(c -> c.key.equals(key)).findFirst().orElse(null);
                if (activated == null)
                {
                    return new Answer(404, "text/plain; charset=utf-8", "Onbekende activatiesleutel\n");
                }
                activated.activated = true;
                line.append(" mail=").append(activated.mail);
                return new Answer(200, "text/plain; charset=utf-8", "Account " + activated.mail + " is geactiveerd\n");
            case "GET /simple-oauth/refresh":
                return refresh(bearer, line);
            case "GET /api/v2/messagetypes":
            case "GET /api/v1/domains":
            case "POST /api/v1/incidents":
            case "POST /api/v1/filters":
                Client client = clientsByToken.get(bearer);
                if (client == null)
                {
                    return Answer.message(401, "Token geweigerd");
                }
                line.append(" mail=").append(client.mail);
                if (refusals.containsKey(client.mail))
                {
                    return refusal(refusals.get(client.mail));
                }
                int blocked = blocks.getOrDefault(client.mail, 0);
                if (blocked > 0)
                {
                    blocks.put(client.mail, blocked - 1);
                    client.tokens.remove(bearer);
                    clientsByToken.remove(bearer);
                    line.append(" blocked");
                    return Answer.message(401, "Toegang tijdelijk geblokkeerd");
                }
                return gated(path, client, body, line);
            default:
                return Answer.message(404, "Niet gevonden: " + path);
        }
    }

    private Answer register(JsonObject request, StringBuilder line)
    {
        String mail = request.has("mail") && !request.get("mail").isJsonNull() ? request.get("mail").getAsString() : "";
        line.append(" mail=").append(mail);
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !request.has("name"))
        {
            return Answer.message(422, "Ongeldig e-mailadres: " + mail);
        }
        if (refusals.containsKey(mail))
        {
            return refusal(refusals.get(mail));
        }
        Client old = clients.remove(mail);
        if (old != null)
        {
            old.tokens.forEach(clientsByToken::remove);
        }
        Client client = new Client(mail);
        clients.put(mail, client);
        System.out.println("Activation link for " + mail + ": " + activationLink(mail));
        JsonObject answer = new JsonObject();
        answer.addProperty("client_key", client.key);
        answer.addProperty("mail", mail);
        return Answer.json(200, answer);
    }

    private Answer refresh(String clientKey, StringBuilder line)
    {
        Client client = clients.values().stream().filter(c -> c.key.equals(clientKey)).findFirst().orElse(null);
        if (client == null)
        {
            return Answer.message(410, "Onbekende registratie; registreer opnieuw");
        }
        line.append(" mail=").append(client.mail);
        if (refusals.containsKey(client.mail))
        {
            return refusal(refusals.get(client.mail));
        }
        JsonObject answer = new JsonObject();
        if (!client.activated)
        {
            answer.addProperty("access", "forbidden");
            answer.addProperty("message", "Account is nog niet geactiveerd");
            return Answer.json(200, answer);
        }
        String token = random();
        client.tokens.add(token);
        clientsByToken.put(token, client);
        answer.addProperty("access_token", token);
        answer.addProperty("expires_in", 300);
        return Answer.json(200, answer);
    }

    private Answer gated(String path, Client client, String body, StringBuilder line)
    {
        switch (path)
        {
            case "/api/v2/messagetypes":
                JsonObject locations = new JsonObject();
                for (JsonElement service : data.getAsJsonArray("services"))
                {
                    locations.add(service.getAsJsonObject().get("name").getAsString(), service.getAsJsonObject().get("locations"));
                }
                JsonObject types = new JsonObject();
                types.add("locations", locations);
                types.add("appliances", data.get("appliances"));
                return Answer.json(200, types);
            case "/api/v1/domains":
                JsonObject domains = new JsonObject();
                domains.add("data", data.get("helpdesk"));
                return Answer.json(200, domains);
            case "/api/v1/incidents":
                return incidents(JsonParser.parseString(body).getAsJsonObject(), line);
            default:
                JsonObject filters = JsonParser.parseString(body).getAsJsonObject();
                for (String key : List.of("services", "locations", "appliances", "push", "email", "token"))
                {
                    line.append(' ').append(key).append('=').append(filters.has(key) ? GSON.toJson(filters.get(key)) : "-");
                }
                if (saveRefusal != null)
                {
                    return Answer.message(422, saveRefusal);
                }
                filters.entrySet().forEach(e -> client.filters.add(e.getKey(), e.getValue()));
                JsonObject saved = new JsonObject();
                saved.addProperty("saved", true);
                return Answer.json(200, saved);
        }
    }

    /** Incidents whose state is posted and whose service and a location, or an appliance, is posted. */
    private Answer incidents(JsonObject request, StringBuilder line)
    {
        Set<String> states = new LinkedHashSet<>();
        Set<String> services = new LinkedHashSet<>();
        Set<Long> locations = new LinkedHashSet<>();
        Set<Long> appliances = new LinkedHashSet<>();
        request.getAsJsonArray("state").forEach(e -> states.add(e.getAsString()));
        for (JsonElement type : request.getAsJsonArray("messagetypes"))
        {
            JsonPrimitive value = type.getAsJsonPrimitive();
            if (value.isNumber())
            {
                locations.add(value.getAsLong());
            }
            else
            {
                services.add(value.getAsString());
            }
        }
        request.getAsJsonArray("appliances").forEach(e -> appliances.add(e.getAsLong()));
        JsonArray found = new JsonArray();
        List<String> ids = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("incidents"))
        {
            JsonObject incident = element.getAsJsonObject();
            boolean byService = services.contains(incident.get("service").getAsString())
                && anyIn(incident.getAsJsonArray("locations"), locations);
            if (states.contains(incident.get("state").getAsString())
                && (byService || anyIn(incident.getAsJsonArray("appliances"), appliances)))
            {
                found.add(incident);
                ids.add(incident.get("id").getAsString());
            }
        }
        line.append(" state=").append(states).append(" services=").append(services).append(" locations=").append(locations)
            .append(" appliances=").append(appliances).append(" found=").append(ids);
        return Answer.json(200, found);
    }

    /** Countly's /i: logs each event key with its segmentation and each crash. */
    private Answer countly(HttpExchange exchange, String body, StringBuilder line)
    {
        if (!exchange.getRequestURI().getPath().equals("/i"))
        {
            return Answer.message(404, "Niet gevonden");
        }
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        if (!body.isEmpty() && !body.startsWith("--"))
        {
            params.putAll(query(body));
        }
        if (params.containsKey("events"))
        {
            for (JsonElement event : JsonParser.parseString(params.get("events")).getAsJsonArray())
            {
                JsonObject object = event.getAsJsonObject();
                line.append(" event=").append(object.get("key").getAsString());
                if (object.has("segmentation"))
                {
                    line.append(' ').append(GSON.toJson(object.get("segmentation")));
                }
            }
        }
        if (params.containsKey("crash"))
        {
            JsonObject crash = JsonParser.parseString(params.get("crash")).getAsJsonObject();
            String error = crash.has("_error") ? crash.get("_error").getAsString() : "";
            line.append(" crash nonfatal=").append(crash.has("_nonfatal") ? crash.get("_nonfatal").getAsString() : "?")
                .append(' ').append(error.split("\\R", 2)[0]);
        }
        // Every request to /i gets result Success here, even one without the app_key and device_id
        // parameters that a Countly server requires, and its events and crashes are only written
        // to the log line, not stored.
        JsonObject success = new JsonObject();
        success.addProperty("result", "Success");
        return Answer.json(200, success);
    }

    private static Answer refusal(String state)
    {
        return Answer.message(refusalCode(state), switch (state)
        {
            case "forbidden" -> "Dit account heeft geen toegang";
            case "blocked" -> "Dit account is geblokkeerd";
            default -> "Dit account is niet geregistreerd";
        });
    }

    private static int refusalCode(String state)
    {
        return switch (state)
        {
            case "forbidden" -> 403;
            case "not_registered" -> 410;
            case "blocked" -> 401;
            default -> 0;
        };
    }

    private static boolean anyIn(JsonArray ids, Set<Long> wanted)
    {
        for (JsonElement id : ids)
        {
            if (wanted.contains(id.getAsLong()))
            {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty())
        {
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String random()
    {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
