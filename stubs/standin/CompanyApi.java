// Stands in for the company's HTTPS API (https://api.company.example/tab/ and the product pictures
// on https://parts-shop.example/ImgDetail/) for the app's tests and its start class. It serves the
// branches, products, stock and order history of stubs/data.json, and keeps tokens, order numbers
// and new order lines in memory while it runs. Both hosts reach it through a CONNECT proxy on this
// machine, named by the https.proxyHost and https.proxyPort properties that start() sets.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class CompanyApi {

    private static final String DIR = "stubs/";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String JSON = "application/json; charset=utf-8";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] LINE_FIELDS = {"TCL_ID", "TCL_STATUS", "TCL_IDATA",
            "TCL_STATUS_MODIFICAT", "COD_MARFA", "DEN_MARFA", "CANT_MARFA", "MANAGER_KEY",
            "TCL_DENCOMP", "TCL_NRTEL"};

    /** The API's server; a test may swap one context, e.g. "/tab/search", for its own handler. */
    public final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(CompanyApi::daemon);
    private final ServerSocket proxy;
    private final JSONObject data;
    private final List<JSONObject> lines = new ArrayList<>();
    // The current token of each signed-in manager key, by "<FIL_ID>/<key>".
    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextNumber;
    private int nextLineId;

    private record Reply(int code, String type, byte[] body) {
    }

    private interface Answer {
        Reply to(String path, Map<String, String> form) throws Exception;
    }

    public static CompanyApi start() throws IOException {
        try {
            return new CompanyApi();
        } catch (GeneralSecurityException | JSONException | InterruptedException e) {
            throw new IOException("the API's stand-in did not start", e);
        }
    }

    private CompanyApi() throws IOException, GeneralSecurityException, JSONException, InterruptedException {
        data = new JSONObject(Files.readString(Path.of(DIR, "data.json")));
        JSONArray history = data.getJSONArray("history");
        for (int i = 0; i < history.length(); i++) {
            JSONObject line = history.getJSONObject(i);
            lines.add(line);
            nextLineId = Math.max(nextLineId, Integer.parseInt(line.getString("TCL_ID")) + 1);
        }
        nextNumber = data.getInt("next_order_number");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(DIR, "standin.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        // Makes the context's first engine now: left to the first handshake, after Robolectric
        // has put Conscrypt first among the security providers, it breaks the JDK's TLS classes.
        sslContext.createSSLEngine();

        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.setExecutor(executor);
        route("/tab/version", false, this::version);
        route("/tab/tableta.apk", false, (path, form) -> file("tableta.apk", "application/vnd.android.package-archive"));
        route("/tab/sedii", false, this::branches);
        route("/tab/login", false, this::login);
        route("/tab/request_number", true, this::requestNumber);
        route("/tab/search", true, this::search);
        route("/tab/stock", true, this::stock);
        route("/tab/insert_order", true, this::insertOrder);
        route("/tab/order_history", true, this::orderHistory);
        route("/ImgDetail/", false, this::picture);
        // Started from a daemon thread, so that the server's own thread is a daemon too.
        Thread starter = daemon(server::start);
        starter.start();
        starter.join();

        proxy = new ServerSocket(0, 50, loopback);
        daemon(this::acceptTunnels).start();
        System.setProperty("https.proxyHost", proxy.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    public void stop() {
        if (String.valueOf(proxy.getLocalPort()).equals(System.getProperty("https.proxyPort"))) {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        try {
            proxy.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        server.stop(0);
        executor.shutdown();
    }

    private void route(String path, boolean tokenNeeded, Answer answer) {
        server.createContext(path, exchange -> {
            try {
                Reply reply;
                try {
                    Map<String, String> form = form(exchange);
                    reply = tokenNeeded && !isCurrent(form.get("api_token"))
                            ? status(429)
                            : answer.to(exchange.getRequestURI().getPath(), form);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = status(500);
                }
                if (reply.type != null) {
                    exchange.getResponseHeaders().set("Content-Type", reply.type);
                }
                exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
                if (reply.body.length > 0) {
                    exchange.getResponseBody().write(reply.body);
                }
            } finally {
                exchange.close();
            }
        });
    }

    private Reply version(String path, Map<String, String> form) throws JSONException {
        return new Reply(200, "text/plain; charset=utf-8", String.valueOf(data.getInt("version")).getBytes(UTF_8));
    }

    private Reply branches(String path, Map<String, String> form) throws JSONException {
        JSONArray branches = data.getJSONArray("branches");
        JSONArray out = new JSONArray();
        for (int i = 0; i < branches.length(); i++) {
            out.put(copy(branches.getJSONObject(i), "FIL_ID", "FIL_DEN"));
        }
        return json(out.toString());
    }

    private synchronized Reply login(String path, Map<String, String> form) throws JSONException {
        JSONObject branch = find("branches", "FIL_ID", form.get("fil_id"));
        String key = form.get("key");
        if (branch == null || !contains(branch.getJSONArray("keys"), key)) {
            return status(401);
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(branch.getString("FIL_ID") + "/" + key, token);
        return json(new JSONObject().put("api_token", token).toString());
    }

    private synchronized boolean isCurrent(String token) {
        return token != null && tokens.containsValue(token);
    }

    private synchronized Reply requestNumber(String path, Map<String, String> form) throws JSONException {
        JSONObject row = new JSONObject().put("NR_COMANDA_TABLETA", String.valueOf(nextNumber++));
        return json(new JSONArray().put(row).toString());
    }

    private Reply search(String path, Map<String, String> form) throws JSONException {
        String code = form.getOrDefault("code", "").toLowerCase(Locale.ROOT);
        JSONArray products = data.getJSONArray("products");
        JSONArray found = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.getString("PR_COD").toLowerCase(Locale.ROOT).contains(code)) {
                found.put(copy(product, "PR_COD", "PR_DES", "PR_IND", "PR_PRET"));
            }
        }
        return found.length() == 0 ? status(404) : json(new JSONObject().put("products", found).toString());
    }

    private Reply stock(String path, Map<String, String> form) throws JSONException {
        JSONObject product = find("products", "PR_IND", form.get("ind"));
        if (product == null) {
            return status(404);
        }
        JSONObject out = new JSONObject()
                .put("cod_marfa", product.getString("PR_COD"))
                .put("den_marfa", product.getString("PR_DES"));
        JSONArray depots = data.getJSONArray("depots");
        for (int i = 0; i < depots.length(); i++) {
            String depot = depots.getString(i);
            out.put("stoc_" + depot, product.getJSONObject("stock").getString(depot));
        }
        return json(new JSONObject().put("data", out).toString());
    }

    private synchronized Reply insertOrder(String path, Map<String, String> form) throws JSONException {
        JSONObject product = find("products", "PR_IND", form.get("price_id"));
        String cant = form.getOrDefault("cant", "");
        if (product == null || !(quantity(cant) > 0)) {
            return json(new JSONObject().put("result", false).toString());
        }
        String now = LocalDateTime.now().format(DATE);
        lines.add(new JSONObject()
                .put("TCL_ID", String.valueOf(nextLineId++))
                .put("TCL_STATUS", "0")
                .put("TCL_IDATA", now)
                .put("TCL_STATUS_MODIFICAT", now)
                .put("COD_MARFA", product.getString("PR_COD"))
                .put("DEN_MARFA", product.getString("PR_DES"))
                .put("CANT_MARFA", cant)
                .put("MANAGER_KEY", form.getOrDefault("key", ""))
                .put("TCL_DENCOMP", form.getOrDefault("nume_client", ""))
                .put("TCL_NRTEL", form.getOrDefault("tel_client", ""))
                .put("FIL_ID", form.getOrDefault("fil_id", "")));
        return json(new JSONObject().put("result", true).toString());
    }

    private synchronized Reply orderHistory(String path, Map<String, String> form) throws JSONException {
        Set<String> statuses = new HashSet<>();
        for (String status : form.getOrDefault("status", "").split(",")) {
            if (!status.isEmpty()) {
                statuses.add(status);
            }
        }
        String branch = form.getOrDefault("fil_id", "");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject line : lines) {
            if (line.getString("FIL_ID").equals(branch) && statuses.contains(line.getString("TCL_STATUS"))) {
                found.add(line);
            }
        }
        found.sort(Comparator.comparing((JSONObject line) -> line.optString("TCL_IDATA"))
                .thenComparing(line -> Integer.parseInt(line.optString("TCL_ID")))
                .reversed());
        JSONArray out = new JSONArray();
        for (JSONObject line : found) {
            out.put(copy(line, LINE_FIELDS));
        }
        return json(out.toString());
    }

    private Reply picture(String path, Map<String, String> form) throws IOException, JSONException {
        String name = path.substring("/ImgDetail/".length());
        if (!name.endsWith(".jpeg") || find("products", "PR_IND", name.substring(0, name.length() - 5)) == null) {
            return status(404);
        }
        return file("placeholder.jpeg", "image/jpeg");
    }

    private JSONObject find(String list, String field, String value) throws JSONException {
        JSONArray rows = data.getJSONArray(list);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString(field).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean contains(JSONArray values, String value) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            if (values.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject copy(JSONObject from, String... fields) throws JSONException {
        JSONObject to = new JSONObject();
        for (String field : fields) {
            to.put(field, from.getString(field));
        }
        return to;
    }

    private static double quantity(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), UTF_8));
            }
        }
        return form;
    }

    private static Reply file(String name, String type) throws IOException {
        return new Reply(200, type, Files.readAllBytes(Path.of(DIR, name)));
    }

    private static Reply json(String body) {
        return new Reply(200, JSON, body.getBytes(UTF_8));
    }

    private static Reply status(int code) {
        return new Reply(code, null, new byte[0]);
    }

    // The proxy: each connection's CONNECT head is answered, then its bytes go to the server.
    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client)).start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String end = "\r\n\r\n";
            // The CONNECT head is read only up to its blank line and never parsed, so neither the
            // method nor the host and port it names is checked and every tunnel reaches this
            // server, unlike a CONNECT proxy under HTTP, which opens the connection to the host
            // the request names.
            for (int matched = 0; matched < end.length(); ) {
                int b = in.read();
                if (b < 0) {
                    throw new EOFException();
                }
                matched = b == end.charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            Socket upstream = new Socket(server.getAddress().getAddress(), server.getAddress().getPort());
            OutputStream out = client.getOutputStream();
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(US_ASCII));
            out.flush();
            daemon(() -> pipe(upstream, client)).start();
            pipe(client, upstream);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // one side has gone, and both are closed
        }
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "standin");
        thread.setDaemon(true);
        return thread;
    }
}
