/*
 * Stand-in for the app store's backend, which cannot be had here. A small HTTP and HTTPS server
 * (JDK only) that answers the app's form posts under http(s)://backend.example/api/ and
 * http://store-api.example/api/ with JSON computed from in-memory state, seeded from
 * stubs/store-data.tsv. It also serves the APK files, icons and screenshots it links to.
 * Posts that carry a password or a one-time code are taken over HTTPS only, with the
 * self-signed certificate for backend.example in stubs/backend.p12.
 *
 * Run by itself:   java stubs/StoreBackend.java [port] [tls port]     (80 and 443 by default)
 * In-process:      StoreBackend.start(80, 443) ... stop()
 * The app's host names reach it through stubs/hosts (-Djdk.net.hosts.file=stubs/hosts), and the
 * app's JVM trusts the certificate through -Djavax.net.ssl.trustStore=stubs/backend.p12.
 */
package storebackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreBackend {

    public static final int PAGE_SIZE = 6;
    private static final String FILES = "http://backend.example/files/";
    private static final String IMAGES = "http://backend.example/images/";
    private static final Set<String> TLS_ONLY = Set.of("Register.php", "login.php", "Forgotpw.php",
            "Forgotpw_conf.php", "Changepw.php", "updateuser.php");
    private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();

    public static class User {
        public String id, name, email, address, password, deviceToken, otp;
        public boolean otpConfirmed;
        public final Set<String> wishList = new LinkedHashSet<>();
        public final Set<String> installed = new LinkedHashSet<>();
    }

    public static class App {
        public String id, catId, name, packageName, version, created, apkServer, description;
        public int download;
        public byte[] apk;
        public final Map<String, String[]> reviews = new LinkedHashMap<>(); // userid -> {reviewid, rating, text}
    }

    public final Map<String, String[]> categories = new LinkedHashMap<>(); // id -> {name, description}
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, App> apps = new LinkedHashMap<>();
    private final Random random = new SecureRandom();
    private int nextReviewId = 1;
    private HttpServer server;
    private HttpsServer tlsServer;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80, args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("Store backend stand-in listening");
    }

    public static StoreBackend start(int port, int tlsPort) throws IOException {
        StoreBackend backend = new StoreBackend();
        backend.load(Paths.get(System.getProperty("store.data", "stubs/store-data.tsv")));
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend.server.createContext("/", exchange -> backend.handle(exchange, false));
        backend.server.start();
        backend.tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", tlsPort), 0);
        backend.tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        backend.tlsServer.createContext("/", exchange -> backend.handle(exchange, true));
        backend.tlsServer.start();
        return backend;
    }

    // The certificate and key for backend.example
    public static SSLContext tls() throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("store.keystore", "stubs/backend.p12")))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEY_STORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEY_STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
    }

    private void load(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 2) {
                continue;
            }
            switch (f[0]) {
                case "category":
                    categories.put(f[1], new String[]{f[2], f[3]});
                    break;
                case "user":
                    User user = new User();
                    user.id = f[1];
                    user.name = f[2];
                    user.email = f[3];
                    user.address = f[4];
                    user.password = f[5];
                    users.put(user.id, user);
                    break;
                case "app":
                    App app = new App();
                    app.id = f[1];
                    app.catId = f[2];
                    app.name = f[3];
                    app.packageName = f[4];
                    app.version = f[5];
                    app.download = Integer.parseInt(f[6]);
                    app.created = f[7];
                    app.apkServer = f[8];
                    int size = Integer.parseInt(f[9]);
                    if (size > 0) {
                        app.apk = new byte[size];
                        new Random(Long.parseLong(app.id)).nextBytes(app.apk);
                    }
                    app.description = f[10];
                    apps.put(app.id, app);
                    break;
                case "review":
                    apps.get(f[1]).reviews.put(f[2], new String[]{String.valueOf(nextReviewId++), f[3], f[4]});
                    break;
                default:
                    break;
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange, boolean secure) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (path.startsWith("/api/") && !secure && TLS_ONLY.contains(path.substring(5))) {
                send(exchange, 403, "text/plain", "passwords are taken over https only".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/")) {
                Map<String, Object> params = parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                Object answer;
                synchronized (this) {
                    answer = api(path.substring(5), params);
                }
                if (answer == null) {
                    send(exchange, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json", json(answer).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/files/") || path.startsWith("/external/")) {
                App app = apps.get(path.replaceAll(".*/|\\.apk$", ""));
                boolean external = path.startsWith("/external/");
                if (app == null || app.apk == null || external != "0".equals(app.apkServer)) {
                    send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/vnd.android.package-archive", app.apk);
                }
            } else if (path.startsWith("/images/")) {
                send(exchange, 200, "image/png", image(path.hashCode()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] image(int seed) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, seed & 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // Form fields as Strings; a multipart file part as byte[]
    static Map<String, Object> parse(String contentType, byte[] body) {
        Map<String, Object> params = new HashMap<>();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0 || !part.contains("name=\"")) {
                    continue;
                }
                String head = part.substring(0, split);
                String name = head.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
                String value = part.substring(split + 4, part.length() - 2);
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                params.put(name, head.contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    // ---------------------------------------------------------------- endpoints

    private Object api(String endpoint, Map<String, Object> p) {
        User user = users.get(str(p, "userid"));
        App app = apps.get(str(p, "appid"));
        switch (endpoint) {
            case "Register.php": return register(p);
            case "login.php": return login(str(p, "email"), str(p, "password"));
            case "Forgotpw.php": return forgotPassword(byEmail(str(p, "email")));
            case "Forgotpw_conf.php": return confirmCode(byEmail(str(p, "email")), str(p, "forgotpw_token"));
            case "Changepw.php": return changePassword(byEmail(str(p, "email")), str(p, "password"));
            case "updateuser.php": return updateUser(user, p);
            case "Getcategory.php": return categories();
            case "Recentapps.php": return feed(user, p, a -> true, Comparator.comparing((App a) -> a.created).reversed());
            case "Gettopdownload.php": return feed(user, p, a -> true, Comparator.comparingInt((App a) -> a.download).reversed());
            case "Popular.php": return feed(user, p, a -> true, Comparator.comparingDouble(this::rating).reversed()
                    .thenComparing(Comparator.comparingInt((App a) -> a.download).reversed()));
            // Top charts: downloads weighted by the average rating
            case "Gettopapps.php": return feed(user, p, a -> true, Comparator.comparingDouble((App a) -> a.download * rating(a)).reversed());
            case "Getcategoryapp.php": return feed(user, p, a -> a.catId.equals(str(p, "id")), Comparator.comparing((App a) -> a.name));
            case "search.php": return feed(user, p, a -> a.name.toLowerCase(Locale.ROOT).contains(str(p, "search").toLowerCase(Locale.ROOT)),
                    Comparator.comparing((App a) -> a.name));
            case "Getfavapp_user.php": return wishList(user);
            case "Getuserdownloads.php": return installed(user);
            case "Getappdetail.php": return details(user, app);
            case "Favapp.php": return wish(user, app, true);
            case "Unfav.php": return wish(user, app, false);
            case "Review.php": return review(user, app, str(p, "rating"), str(p, "message"));
            case "Installapp.php": return install(user, byPackage(str(p, "package_name")), true);
            case "Uninstallapp.php": return install(user, byPackage(str(p, "package_name")), false);
            case "Uploadapk.php": return upload(app, p.get("apk"));
            default: return null;
        }
    }

    private static String str(Map<String, Object> p, String key) {
        Object value = p.get(key);
        return value instanceof String ? (String) value : "";
    }

    public User byEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private App byPackage(String packageName) {
        return apps.values().stream().filter(a -> a.packageName.equals(packageName)).findFirst().orElse(null);
    }

    private static Map<String, Object> status(int status, String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("msg", msg);
        return answer;
    }

    private Map<String, Object> register(Map<String, Object> p) {
        if (str(p, "name").isEmpty() || str(p, "email").isEmpty() || str(p, "password").isEmpty()) {
            return status(0, "Name, e-mail and password are required");
        }
        if (byEmail(str(p, "email")) != null) {
            return status(0, "This e-mail is already registered");
        }
        User user = new User();
        user.id = String.valueOf(users.size() + 1);
        user.name = str(p, "name");
        user.email = str(p, "email");
        user.address = str(p, "address");
        user.password = str(p, "password");
        user.deviceToken = str(p, "device_token");
        users.put(user.id, user);
        Map<String, Object> answer = status(1, "Registered successfully");
        answer.put("userid", user.id);
        answer.put("name", user.name);
        answer.put("email", user.email);
        answer.put("address", user.address);
        return answer;
    }

    private Map<String, Object> login(String email, String password) {
        User user = byEmail(email);
        if (user == null || !user.password.equals(password)) {
            return status(0, "Wrong e-mail or password");
        }
        Map<String, Object> answer = status(1, "Welcome back, " + user.name);
        answer.put("userid", user.id);
        answer.put("name", user.name);
        answer.put("email", user.email);
        return answer;
    }

    private Map<String, Object> forgotPassword(User user) {
        if (user == null) {
            return status(0, "No account has this e-mail");
        }
        user.otp = String.format("%06d", random.nextInt(1000000));
        user.otpConfirmed = false;
        // Standing in for the mail that carries the code
        System.out.println("[store backend mail] one-time code for " + user.email + ": " + user.otp);
        Map<String, Object> answer = status(1, "A one-time code was sent to " + user.email);
        answer.put("access_code", user.otp);
        return answer;
    }

    private Map<String, Object> confirmCode(User user, String code) {
        if (user == null || user.otp == null || !user.otp.equals(code)) {
            return status(0, "The code is not right");
        }
        user.otpConfirmed = true;
        return status(1, "Code confirmed");
    }

    private Map<String, Object> changePassword(User user, String password) {
        if (user == null || !user.otpConfirmed || password.isEmpty()) {
            return status(0, "Confirm the one-time code first");
        }
        user.password = password;
        user.otp = null;
        user.otpConfirmed = false;
        return status(1, "Password changed");
    }

    private Map<String, Object> updateUser(User user, Map<String, Object> p) {
        if (user == null || str(p, "name").isEmpty()) {
            return status(0, "Unknown user");
        }
        user.name = str(p, "name");
        user.address = str(p, "address");
        if (!str(p, "password").isEmpty()) {
            user.password = str(p, "password");
        }
        Map<String, Object> answer = status(1, "Profile updated");
        answer.put("name", user.name);
        answer.put("address", user.address);
        return answer;
    }

    private Map<String, Object> categories() {
        List<Object> list = new ArrayList<>();
        categories.forEach((id, c) -> {
            Map<String, Object> category = new LinkedHashMap<>();
            category.put("id", id);
            category.put("name", c[0]);
            category.put("description", c[1]);
            list.add(category);
        });
        return Map.of("Category", list);
    }

    public double rating(App app) {
        return app.reviews.values().stream().mapToDouble(r -> Double.parseDouble(r[1])).average().orElse(0);
    }

    private String rank(App app) {
        return String.format(Locale.ROOT, "%.1f", rating(app));
    }

    private Map<String, Object> appFields(App app) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("id", app.id);
        fields.put("cat_name", categories.get(app.catId)[0]);
        fields.put("appname", app.name);
        fields.put("image", IMAGES + app.id + ".png");
        fields.put("version", app.version);
        fields.put("rank", rank(app));
        fields.put("download", String.valueOf(app.download));
        fields.put("created_app", app.created);
        return fields;
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    // limit is the offset of the page: the number of apps the client already shows
    private Map<String, Object> feed(User user, Map<String, Object> p, Predicate<App> filter, Comparator<App> order) {
        int offset = str(p, "limit").isEmpty() ? 0 : Integer.parseInt(str(p, "limit"));
        List<App> all = apps.values().stream().filter(filter).sorted(order).collect(Collectors.toList());
        List<Object> page = new ArrayList<>();
        for (App app : all.subList(Math.min(offset, all.size()), Math.min(offset + PAGE_SIZE, all.size()))) {
            Map<String, Object> fields = appFields(app);
            fields.put("IS Fav", flag(user != null && user.wishList.contains(app.id)));
            page.add(fields);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", page);
        answer.put("remain_status", offset + PAGE_SIZE < all.size() ? 1 : 0);
        return answer;
    }

    private Map<String, Object> wishList(User user) {
        List<Object> list = new ArrayList<>();
        for (String id : user == null ? List.<String>of() : user.wishList) {
            Map<String, Object> fields = appFields(apps.get(id));
            fields.put("IS Installed", flag(user.installed.contains(id)));
            list.add(fields);
        }
        return Map.of("result", list);
    }

    private Map<String, Object> installed(User user) {
        List<Object> list = new ArrayList<>();
        for (String id : user == null ? List.<String>of() : user.installed) {
            Map<String, Object> fields = appFields(apps.get(id));
            fields.put("package_name", apps.get(id).packageName);
            list.add(Map.of("app", fields));
        }
        return Map.of("result", list);
    }

    private Map<String, Object> details(User user, App app) {
        if (app == null) {
            return status(0, "Unknown app");
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("IS Fav", flag(user != null && user.wishList.contains(app.id)));
        fields.put("apk_server", app.apkServer);
        fields.put("cat_id", app.catId);
        fields.putAll(appFields(app));
        fields.put("app_video", "");
        fields.put("screenshot", List.of(IMAGES + app.id + "-1.png", IMAGES + app.id + "-2.png"));
        List<Object> reviews = new ArrayList<>();
        app.reviews.forEach((userId, r) -> {
            Map<String, Object> review = new LinkedHashMap<>();
            review.put("reviewid", r[0]);
            review.put("userid", userId);
            review.put("username", users.get(userId).name);
            review.put("userimage", "");
            review.put("rating", r[1]);
            review.put("review", r[2]);
            // This user's own review comes first
            reviews.add(user != null && userId.equals(user.id) ? 0 : reviews.size(), review);
        });
        fields.put("review", reviews);
        fields.put("app_description", app.description);
        fields.put("apk_link", ("1".equals(app.apkServer) ? FILES + app.id + ".apk" : "http://backend.example/external/" + app.id));
        fields.put("price", "0");
        fields.put("count", String.valueOf(app.reviews.size()));
        return Map.of("result", List.of(fields));
    }

    private Map<String, Object> wish(User user, App app, boolean add) {
        if (user == null || app == null) {
            return status(0, "Unknown user or app");
        }
        if (add ? !user.wishList.add(app.id) : !user.wishList.remove(app.id)) {
            return status(0, add ? "Already in your wish list" : "Not in your wish list");
        }
        return status(1, add ? "Added to your wish list" : "Removed from your wish list");
    }

    private Map<String, Object> review(User user, App app, String rating, String text) {
        if (user == null || app == null || rating.isEmpty()) {
            return status(0, "Unknown user or app");
        }
        String[] old = app.reviews.get(user.id);
        app.reviews.put(user.id, new String[]{old != null ? old[0] : String.valueOf(nextReviewId++), rating, text});
        Map<String, Object> answer = status(1, old != null ? "Review updated" : "Review added");
        answer.put("a", rank(app));
        answer.put("rating", rating);
        answer.put("review", text);
        return answer;
    }

    private Map<String, Object> install(User user, App app, boolean installed) {
        if (user == null || app == null) {
            return status(0, "Unknown user or package");
        }
        if (installed) {
            if (user.installed.add(app.id)) {
                app.download++;
            }
        } else {
            user.installed.remove(app.id);
        }
        return status(1, installed ? "Install recorded" : "Uninstall recorded");
    }

    private Map<String, Object> upload(App app, Object apk) {
        if (app == null || !(apk instanceof byte[]) || ((byte[]) apk).length == 0) {
            return status(0, "Unknown app or no file");
        }
        app.apk = (byte[]) apk;
        app.apkServer = "1";
        return status(1, "APK stored");
    }

    // ---------------------------------------------------------------- JSON

    static String json(Object value) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream()
                    .map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(StoreBackend::json).collect(Collectors.joining(",", "[", "]"));
        }
        if (value instanceof Number) {
            return value.toString();
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }
}
