// Stand-in for the music server www.music.example (and the portal's https port that ping() checks),
// run on this machine: java stubs/MusicServer.java DIR
// HTTPS on 443 serves /hotel/dl/music.html, the files in DIR as {"mdata":[{"mname":..,"mid":..}]}
// in GBK; HTTP on 80 serves /hotel/dl/<URL-encoded name> as the bytes of DIR/<name>; else 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MusicServer {
    static final String PREFIX = "/hotel/dl/";

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/music.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals(PREFIX + "music.html")) {
                send(exchange, 404, new byte[0], "text/plain");
                return;
            }
            String[] names = dir.list((d, name) -> new File(d, name).isFile());
            Arrays.sort(names);
            StringBuilder json = new StringBuilder("{\"mdata\":[");
            for (int i = 0; i < names.length; i++) {
                String name = names[i].replace("\\", "\\\\").replace("\"", "\\\"");
                json.append(i > 0 ? "," : "").append("{\"mname\":\"").append(name)
                        .append("\",\"mid\":\"").append(i + 1).append("\"}");
            }
            String text = json.append("]}").toString().replace("&", "&amp;").replace("<", "&lt;");
            String page = "<html><body>" + text + "</body></html>";
            send(exchange, 200, page.getBytes(Charset.forName("GBK")), "text/html; charset=GBK");
        });

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            File file = null;
            if (path.startsWith(PREFIX)) {
                String name = URLDecoder.decode(path.substring(PREFIX.length()), StandardCharsets.UTF_8);
                file = name.contains("/") ? null : new File(dir, name);
            }
            if (file == null || !file.isFile()) {
                send(exchange, 404, new byte[0], "text/plain");
            } else {
                send(exchange, 200, Files.readAllBytes(file.toPath()), "audio/mpeg");
            }
        });
        https.start();
        http.start();
        System.out.println("ready");
    }

    static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
