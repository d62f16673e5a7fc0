// Replacement for the servers that the app reads and that can't be had here: the version file
// (https://gitee.com/...) and the game lists with their thumbnails (https://json.example/...).
// It serves the files under a folder (stubs/server/files) over plain HTTP on this machine:
// https://<host>/<path> is the file <folder>/<host>/<path>. The app keeps its addresses;
// redirectHttps makes this JVM's https URLs reach the server instead.
// By hand: java stubs/server/stubserver/FileServer.java [port] [folder]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FileServer {
    /** Where redirectHttps keeps the port: a system property, which every class loader of this JVM sees. */
    private static final String PORT_PROPERTY = "stubserver.port";

    private final HttpServer server;
    private final Path root;
    private final List<String> served = new CopyOnWriteArrayList<>();

    private FileServer(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving the folder on the loopback address; port 0 takes a free port. */
    public static FileServer start(Path root, int port) throws IOException {
        return new FileServer(root, port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The paths requested so far, each as /<host>/<path>. */
    public List<String> served() {
        return served;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        served.add(path);
        Path file = root.resolve(path.substring(1)).normalize();
        byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The address on the server that stands for an https URL. */
    public static String localUrl(int port, String host, String file) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/" + host + file;
    }

    /**
     * Points every https URL that this JVM opens at the server on the port: the stream handler is
     * installed once, and a later call only changes the port.
     */
    public static synchronized void redirectHttps(int port) {
        boolean installed = System.getProperty(PORT_PROPERTY) != null;
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        if (installed) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                int target = Integer.parseInt(System.getProperty(PORT_PROPERTY));
                return new URL(localUrl(target, url.getHost(), url.getFile())).openConnection();
            }
        });
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path root = Paths.get(args.length > 1 ? args[1] : "stubs/server/files");
        FileServer server = start(root, port);
        System.out.println("Serving " + root + " on " + localUrl(server.port(), "<host>", "/<path>"));
    }
}
