package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The phone's stand-in, as the start command and the tests use it: builds a fresh working root
 * (stubs/device/setup), serves the update server's files (stubs/ota) with busybox httpd on a free
 * loopback port, and points the libsu replacement at stubs/device/su. Files of the working root
 * are read and written by their path on the phone.
 */
public final class Device {
    public static final Path ROOT = Paths.get("target/device/root").toAbsolutePath();
    private static Process httpd;

    private Device() {
    }

    public static synchronized void setUp() throws IOException, InterruptedException {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Process setup = new ProcessBuilder("bash", "stubs/device/setup", String.valueOf(port)).inheritIO().start();
        if (setup.waitFor() != 0) throw new IOException("stubs/device/setup failed");
        if (httpd != null) httpd.destroy();
        httpd = new ProcessBuilder("busybox", "httpd", "-f", "-p", "127.0.0.1:" + port, "-h", "target/device/ota").start();
        Process server = httpd;
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        System.setProperty("libsu.su", Paths.get("stubs/device/su").toAbsolutePath().toString());
    }

    /** The phone without root: the libsu replacement answers nothing. */
    public static void denyRoot() {
        System.clearProperty("libsu.su");
    }

    public static Path file(String phonePath) {
        return ROOT.resolve(phonePath.replaceFirst("^/", ""));
    }

    public static String read(String phonePath) throws IOException {
        return new String(Files.readAllBytes(file(phonePath)), StandardCharsets.UTF_8).trim();
    }

    public static void write(String phonePath, String text) throws IOException {
        Files.createDirectories(file(phonePath).getParent());
        Files.write(file(phonePath), (text + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
