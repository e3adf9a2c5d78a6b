// The forum server stand-in (not part of the app): a small HTTP server on 127.0.0.1 that speaks plain
// HTTP and TLS on the same port (a TLS ClientHello starts with byte 0x16), takes the app's form and
// multipart POSTs for ForumStub and serves uploaded images by GET.
// Start: mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=forumstub.ForumStubServer -Dexec.args="PORT seedfile"
package forumstub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.fileupload.MultipartStream;

public class ForumStubServer {
    /** The json_form of every POST that came over plain HTTP, not TLS, in the order they came. */
    public static final List<String> plainForms = new CopyOnWriteArrayList<>();
    private final ForumStub forum = new ForumStub();
    private final SSLSocketFactory tls;

    private ForumStubServer() throws Exception {
        tls = tlsContext().getSocketFactory();
    }

    /** A server context with the self-signed key the build makes (see pom.xml); tests and runs trust it as javax.net.ssl.trustStore. */
    public static SSLContext tlsContext() throws Exception {
        String keystore = System.getProperty("forumstub.keystore", "target/forumstub.p12");
        char[] password = "forumstub".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** Starts a stand-in on 127.0.0.1 (port 0: a free one), seeded from seedFile when not null; returns the port. */
    public static int start(int port, String seedFile) throws Exception {
        ForumStubServer server = new ForumStubServer();
        if (seedFile != null) {
            server.forum.seed(seedFile);
        }
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        for (ObjectNode banner : server.forum.banners) {
            // The app loads a banner's avatar as given, so it is a full URL of this server.
            if (!banner.path("creater_avatar_small").asText().isEmpty()) {
                banner.put("creater_avatar_small", "http://localhost:" + listener.getLocalPort() + banner.path("creater_avatar_small").asText());
            }
        }
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = listener.accept();
                    Thread worker = new Thread(() -> server.serve(socket));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "forum-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return listener.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        int port = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Forum server stand-in on http://localhost:" + port + " and https://localhost:" + port);
        Thread.currentThread().join();
    }

    private void serve(Socket plain) {
        try (Socket socket = plain) {
            socket.setSoTimeout(10000);
            int first = socket.getInputStream().read();
            if (first < 0) {
                return;
            }
            byte[] consumed = {(byte) first};
            InputStream in;
            OutputStream out;
            boolean tlsUsed = first == 0x16;
            if (tlsUsed) {
                SSLSocket secure = (SSLSocket) tls.createSocket(socket, new ByteArrayInputStream(consumed), true);
                secure.setUseClientMode(false);
                in = secure.getInputStream();
                out = secure.getOutputStream();
            } else {
                in = new SequenceInputStream(new ByteArrayInputStream(consumed), socket.getInputStream());
                out = socket.getOutputStream();
            }
            answer(in, out, tlsUsed);
            out.flush();
        } catch (Exception e) {
            System.err.println("forum stand-in: " + e);
        }
    }

    private void answer(InputStream in, OutputStream out, boolean secure) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                return;
            }
            head.write(b);
        }
        String[] lines = head.toString("ISO-8859-1").split("\r\n");
        String[] request = lines[0].split(" ");
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String path = request[1].split("\\?")[0];
        if (request[0].equals("GET") && forum.images.containsKey(path)) {
            send(out, "200 OK", path.endsWith(".png") ? "image/png" : "image/jpeg", forum.images.get(path));
            return;
        }
        String jsonForm = null;
        byte[] file = null;
        String fileName = null;
        String action;
        if (request[0].equals("POST") && path.equals("/hkm6/forum_multipart/UPLOAD")) {
            action = "UPLOAD";
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(headers.getOrDefault("content-type", ""));
            if (boundary.find()) {
                MultipartStream parts = new MultipartStream(new ByteArrayInputStream(body),
                        boundary.group(1).getBytes(StandardCharsets.ISO_8859_1), 4096, null);
                parts.setHeaderEncoding("UTF-8");
                for (boolean next = parts.skipPreamble(); next; next = parts.readBoundary()) {
                    Matcher disposition = Pattern.compile("name=\"([^\"]*)\"(; *filename=\"([^\"]*)\")?").matcher(parts.readHeaders());
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    parts.readBodyData(data);
                    if (!disposition.find()) {
                        continue;
                    }
                    if (disposition.group(1).equals("json_form")) {
                        jsonForm = data.toString("UTF-8");
                    } else if (disposition.group(1).equals("portrait")) {
                        file = data.toByteArray();
                        fileName = disposition.group(3);
                    }
                }
            }
        } else if (request[0].equals("POST") && path.matches("/hkm6/forum/(LOGIN|USER|TOPIC)")) {
            action = path.substring("/hkm6/forum/".length());
            for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2 && URLDecoder.decode(keyValue[0], "UTF-8").equals("json_form")) {
                    jsonForm = URLDecoder.decode(keyValue[1], "UTF-8");
                }
            }
        } else {
            send(out, "404 Not Found", "text/plain", ("no " + request[0] + " " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!secure && jsonForm != null) {
            plainForms.add(jsonForm);
        }
        send(out, "200 OK", "application/json; charset=UTF-8",
                forum.handle(action, jsonForm, file, fileName).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }
}
