// Stand-in for the app's server at DeviceInfo.baseUrl, which can't be had here: serves on
// 127.0.0.1 the files that a person puts in a folder, each at its path under the folder (see
// stubs/data for the continue-watching list and the EPG feed). Run it alone with
//   java -cp target/classes stubs.AppServer stubs/data 8080
// and save a DeviceInfo whose baseUrl is the address it prints.
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AppServer {
    private final HttpServer server;
    /** The headers of the last request served, so that a run can read what the app sent. */
    public volatile Headers lastRequestHeaders;

    public AppServer(Path folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            lastRequestHeaders = exchange.getRequestHeaders();
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            boolean found = Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The base URL to save as DeviceInfo.baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(Paths.get(args.length > 0 ? args[0] : "stubs/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving on " + server.baseUrl());
    }
}
