/*
 * Each request goes through handle, chosen by method and path: a GET on SERVICE lists the
 * dataHandler at SERVICE_PATH, a POST there is answered by dataRequest from the data folder, and a
 * getPackageFile answer gives a URL under FILE_PATH that a later GET serves through fileIn.
 * Request parameters come from parameters(), and settings per service go into a map that configure
 * updates under a lock.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the CSIP/WEPS data server, which can't be had here: a small working server that
 * serves the data packages of a folder on localhost, as the project's client code calls it.
 * Each subfolder of the data folder is one package, its name both package name and resource ID;
 * the first line of the folder's data-version.txt is the data version. HEAD answers 200 on any
 * path, POST to any service's /c/conf keeps that service's settings, and a line "Quit" on stdin
 * stops it.
 *
 * Start: java -cp ... stubs.server.CsipDataServer PORT DATA_FOLDER
 */
public class CsipDataServer {

    public static final String SERVICE = "/csip-weps-dataHandler";
    private static final String SERVICE_PATH = SERVICE + "/d/dataHandler/1.1";
    private static final String FILE_PATH = SERVICE + "/q/";

    private final Path dataDir;
    private final String base;
    private final HttpServer server;
    private final Map<String, JSONObject> settings = new HashMap<>();

    public CsipDataServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir.toPath().toAbsolutePath().normalize();
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL, http://localhost:PORT. */
    public String getBase() {
        return base;
    }

    public static void main(String[] args) throws IOException {
        CsipDataServer dataServer = new CsipDataServer(Integer.parseInt(args[0]), new File(args[1]));
        dataServer.start();
        System.out.println("CSIP data server stand-in on " + dataServer.getBase() + " serving " + args[1]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("Quit")) {
                dataServer.stop();
                System.exit(0);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            if (method.equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
            } else if (method.equals("POST") && path.endsWith("/c/conf")) {
                reply(exchange, 200, configure(path, new JSONObject(utf8(body(exchange)))).toString());
            } else if (method.equals("GET") && path.equals(SERVICE)) {
                JSONObject service = new JSONObject().put("name", "WEPS-DataHandler").put("version", "1.1")
                        .put("service_url", base + SERVICE_PATH);
                reply(exchange, 200, new JSONArray().put(service).toString());
            } else if (method.equals("GET") && path.equals(SERVICE_PATH)) {
                String version = "WEPS data handler stand-in, data version:" + dataVersion();
                reply(exchange, 200, new JSONObject().put("metainfo", new JSONObject().put("version", version)).toString());
            } else if (method.equals("POST") && path.equals(SERVICE_PATH)) {
                reply(exchange, 200, dataRequest(parameters(exchange)).toString());
            } else if (method.equals("GET") && path.startsWith(FILE_PATH)) {
                Path file = fileIn(dataDir, path.substring(FILE_PATH.length()));
                if (file != null) {
                    exchange.sendResponseHeaders(200, Files.size(file));
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file, out);
                    }
                } else {
                    reply(exchange, 404, "not found: " + path);
                }
            } else {
                reply(exchange, 404, "not found: " + method + " " + path);
            }
        } catch (JSONException ex) {
            reply(exchange, 400, ex.getMessage());
        } finally {
            exchange.close();
        }
    }

    private synchronized JSONObject configure(String path, JSONObject posted) throws JSONException {
        String service = path.substring(0, path.length() - "/c/conf".length());
        JSONObject held = settings.computeIfAbsent(service, key -> new JSONObject());
        for (Iterator<?> keys = posted.keys(); keys.hasNext();) {
            String key = (String) keys.next();
            held.put(key, posted.get(key));
        }
        return held;
    }

    private String dataVersion() throws IOException {
        return Files.readAllLines(dataDir.resolve("data-version.txt")).get(0).trim();
    }

    private JSONObject dataRequest(Map<String, String> parms) throws JSONException, IOException {
        String request = String.valueOf(parms.get("dataRequest"));
        String packageId = parms.get("packageId");
        Path packageDir = packageId == null ? null : dataDir.resolve(packageId).normalize();
        boolean knownPackage = packageDir != null && packageDir.getParent().equals(dataDir) && Files.isDirectory(packageDir);
        JSONArray value = new JSONArray();
        if (request.equals("listAllPackages")) {
            try (Stream<Path> packages = Files.list(dataDir)) {
                for (Path dir : packages.filter(Files::isDirectory).sorted().collect(Collectors.toList())) {
                    String name = dir.getFileName().toString();
                    value.put(new JSONObject().put("packageName", name).put("resourceID", name));
                }
            }
            return result(new JSONObject().put("name", "packages").put("value", value));
        } else if (request.equals("listPackageFiles") && knownPackage) {
            for (String file : packageFiles(packageDir)) {
                value.put(new JSONObject().put("value", file));
            }
            return result(new JSONObject().put("name", "files").put("value", value));
        } else if (request.equals("getPackageFile") && knownPackage && fileIn(packageDir, parms.get("fileName")) != null) {
            String fileName = parms.get("fileName");
            String url = base + FILE_PATH + packageId + "/" + fileName;
            return result(new JSONObject().put("name", new File(fileName).getName()).put("value", url));
        }
        return new JSONObject().put("metainfo", new JSONObject().put("status", "Failed")
                .put("error", "unknown request: " + parms));
    }

    /** The regular file at relative path in dir, or null when there is none or it lies outside dir. */
    private static Path fileIn(Path dir, String relative) {
        Path file = relative == null ? null : dir.resolve(relative).normalize();
        return file != null && file.startsWith(dir) && Files.isRegularFile(file) ? file : null;
    }

    private static JSONObject result(JSONObject entry) throws JSONException {
        return new JSONObject().put("metainfo", new JSONObject().put("status", "Finished"))
                .put("result", new JSONArray().put(entry));
    }

    private static List<String> packageFiles(Path packageDir) throws IOException {
        try (Stream<Path> files = Files.walk(packageDir)) {
            return files.filter(Files::isRegularFile).map(file -> packageDir.relativize(file).toString().replace('\\', '/'))
                    .sorted().collect(Collectors.toList());
        }
    }

    /** The request's parameters by name, from a JSON body or its multipart part "param". */
    private static Map<String, String> parameters(HttpExchange exchange) throws IOException, JSONException {
        String body = body(exchange);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            for (String part : body.split(boundary)) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"param\"")) {
                    body = part.substring(headerEnd + 4, part.lastIndexOf("\r\n"));
                }
            }
        }
        JSONArray parameter = new JSONObject(utf8(body)).getJSONArray("parameter");
        Map<String, String> parms = new HashMap<>();
        for (int i = 0; i < parameter.length(); i++) {
            parms.put(parameter.getJSONObject(i).getString("name"), parameter.getJSONObject(i).getString("value"));
        }
        return parms;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    /** The body is read byte for byte, so that multipart boundaries can be found; JSON is UTF-8. */
    private static String utf8(String body) {
        return new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
