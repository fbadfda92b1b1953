/*
 * 代替: SDK のプッシュサーバー（/and_manage/ の regdevice.php, getnewinfo.php, defaulturl.php）。
 * 本物のサーバーはここでは得られないため、SDK が呼ぶものだけを JDK の com.sun.net.httpserver で動かす。
 * 127.0.0.1 の 443 番で HTTPS だけを待ち受け（SDK の URL はポートを書かない）、データは渡されたフォルダに置く:
 *   devices.tsv（登録された端末: duid, regid, pkgname, osver, devmdl）、info/<pkgname>.txt（新着情報）、default.html。
 * サーバー証明書はシステムプロパティ pushserver.keystore の PKCS12（パスワード changeit、ビルドが keytool で作る）。
 * 単独起動: java -Dpushserver.keystore=target/push-server.p12 stubs/pushserver/PushServer.java データフォルダ
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * プッシュサーバーの代替
 */
public class PushServer {

    /**
     * サーバーを起動する
     *
     * @param dir データフォルダ
     * @return 起動したサーバー（stop で止める）
     */
    public static HttpServer start(Path dir) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/and_manage/", exchange -> {
            try {
                handle(dir, exchange);
            } catch (IOException e) {
                send(exchange, 500, "error: " + e);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args.length > 0 ? args[0] : ".");
        start(dir);
        System.out.println("push server: https://127.0.0.1:443/and_manage/ data " + dir.toAbsolutePath());
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("pushserver.keystore")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(Path dir, HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String pkgname = form.getOrDefault("pkgname", "");
        switch (exchange.getRequestURI().getPath()) {
            case "/and_manage/regdevice.php": {
                String regid = form.getOrDefault("regid", "");
                if (regid.isEmpty() || pkgname.isEmpty()) {
                    send(exchange, 400, "regid and pkgname are required");
                    return;
                }
                String duid = form.getOrDefault("duid", "");
                Path devices = dir.resolve("devices.tsv");
                List<String> lines = Files.exists(devices)
                        ? new ArrayList<>(Files.readAllLines(devices, StandardCharsets.UTF_8)) : new ArrayList<>();
                // 同じ端末・同じアプリの行は新しい登録IDで置き換える
                lines.removeIf(line -> line.startsWith(duid + "\t") && line.split("\t", -1)[2].equals(pkgname));
                lines.add(String.join("\t", duid, regid, pkgname,
                        form.getOrDefault("osver", ""), form.getOrDefault("devmdl", "")));
                Files.write(devices, lines, StandardCharsets.UTF_8);
                send(exchange, 200, "OK");
                return;
            }
            case "/and_manage/getnewinfo.php": {
                if (pkgname.isEmpty()) {
                    send(exchange, 400, "pkgname is required");
                    return;
                }
                Path info = dir.resolve("info").resolve(pkgname + ".txt");
                send(exchange, 200, Files.exists(info) ? Files.readString(info, StandardCharsets.UTF_8) : "");
                return;
            }
            case "/and_manage/defaulturl.php":
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                send(exchange, 200, Files.readString(dir.resolve("default.html"), StandardCharsets.UTF_8));
                return;
            default:
                send(exchange, 404, "not found");
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
