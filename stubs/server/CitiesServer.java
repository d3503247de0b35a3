// Replacement server for the city database download (weather place search), for the tests and the
// start: serves /uploads/locations_cloud.zip, a zip holding locations_cloud.db, an SQLite database
// (table cities: id, cnt, name, lat, lon) that it builds at start from data/cities.csv. It runs
// inside Robolectric (tests, start driver), whose SQLite writes the database file.
package stubs.server;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CitiesServer {
    private final File dataDir;
    private HttpServer http;

    public CitiesServer(String dataDir) {
        this.dataDir = new File(dataDir);
    }

    /** Starts on the loopback address (port 0: any free port); returns the download address. */
    public String start(int port) throws IOException {
        byte[] zip = buildZip();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/uploads/locations_cloud.zip", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/uploads/locations_cloud.zip";
    }

    public void stop() {
        http.stop(0);
    }

    private byte[] buildZip() throws IOException {
        File db = File.createTempFile("locations_cloud", ".db");
        db.delete();
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        sql.execSQL("CREATE TABLE cities (id INTEGER PRIMARY KEY, cnt TEXT, name TEXT, lat REAL, lon REAL)");
        List<String> lines = Files.readAllLines(new File(dataDir, "cities.csv").toPath());
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(",");
            sql.execSQL("INSERT INTO cities VALUES (?, ?, ?, ?, ?)", new Object[]{
                    Integer.parseInt(f[0]), f[1], f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4])});
        }
        sql.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("locations_cloud.db"));
            Files.copy(db.toPath(), zip);
            zip.closeEntry();
        }
        db.delete();
        return bytes.toByteArray();
    }
}
