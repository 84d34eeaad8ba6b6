// Stand-in for the online chart tile service (NOAA's tile service), which can't be reached from
// here. It serves, on this machine only, the files under its root folder: the catalogue
// (mbtiles/mbtiles_catalog.json), each chart's metadata (tiles/NAME/metadata.json) and PNG tiles
// (tiles/NAME/Z/X/Y.png). Run it with
//   java -cp target/classes chartservice.ChartTileServer [port] [root]
// and point the app's chart service setting (pref_key_chart_service_url) at http://127.0.0.1:PORT.
package chartservice;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class ChartTileServer {

    private ChartTileServer() {
    }

    /** Starts serving root on 127.0.0.1; port 0 takes a free port (see getAddress()). */
    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        File base = root.getCanonicalFile();
        server.createContext("/", exchange -> {
            File file = new File(base, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(base.getPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type",
                    file.getName().endsWith(".png") ? "image/png" : "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File root = new File(args.length > 1 ? args[1] : "stubs/chartservice/root");
        HttpServer server = start(root, port);
        System.out.println("Chart tile service on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + root);
    }
}
