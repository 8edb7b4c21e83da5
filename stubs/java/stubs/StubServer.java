/*
 * Starts the web service stand-in (ApolloWSStub) as a process of its own on 127.0.0.1, once per
 * JVM, on a new database, with this device and a user enabled, and points the settings stand-in
 * at it. Used by the start (AppStart) and the tests.
 */
package stubs;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import info.dataset.apolloapi.app.ApolloConfiguration;
import info.dataset.apolloapi.data.ApolloWS;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.Robolectric;

public final class StubServer {

    public static final String USER = "fiera";
    public static final String PASSWORD = "fiera";
    public static final String DB_FILE = "/var/lib/firebird/3.0/data/fiera-" + ProcessHandle.current().pid() + ".fdb";
    public static final String FILES_DIR = new File("target/stub-files").getAbsolutePath();
    // Held so that its standard input, which the server watches, stays open while this JVM runs.
    private static Process sProcess;

    /**
     * The server's address ("127.0.0.1:port"); the first call starts it with the given options
     * (for example --seed). Crash reports, sent to the vendor's host, reach it through the JVM's
     * HTTP proxy setting; loopback calls stay direct.
     */
    public static synchronized String start(String... options) throws Exception {
        String address = System.getProperty("stub.address");
        if (address != null) return address;
        new File(FILES_DIR).mkdirs();
        String classPath = "target/test-classes" + File.pathSeparator + new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim();
        ArrayList<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-cp", classPath, "stubs.ApolloWSStub",
                "0", DB_FILE, FILES_DIR, "--create", "--device", ApolloWS.getDeviceID(), "--user", USER + ":" + PASSWORD, "--exit-on-stdin-eof"));
        command.addAll(Arrays.asList(options));
        Process p = sProcess = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("READY ")) System.out.println(line);
        if (line == null) throw new RuntimeException("The web service stand-in did not start");
        String port = line.substring("READY ".length()).trim();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("stub.address", "127.0.0.1:" + port);
        return "127.0.0.1:" + port;
    }

    /** The stand-in's database, for a test's own data. */
    public static ApolloWSStub database() {
        return new ApolloWSStub(DB_FILE, Paths.get(FILES_DIR));
    }

    /** Registers the settings stand-in and stores a value as the configuration app would. */
    public static void configure(Context context, String... keyValues) {
        if (context.getContentResolver().acquireContentProviderClient(ApolloConfiguration.CONTENT_AUTHORITY) == null)
            Robolectric.setupContentProvider(SettingsProviderStub.class, ApolloConfiguration.CONTENT_AUTHORITY);
        for (int i = 0; i < keyValues.length; i += 2) {
            ContentValues cv = new ContentValues();
            cv.put(keyValues[i], keyValues[i + 1]);
            context.getContentResolver().update(ApolloConfiguration.CONTENT_URI.buildUpon().appendQueryParameter(keyValues[i], keyValues[i + 1]).build(), cv, null, null);
        }
    }

    /** Starts the server and configures the app for it, device not yet enabled locally. */
    public static String startConfigured(Context context, String... options) throws Exception {
        String address = start(options);
        configure(context, ApolloConfiguration.KEY_WS_ADDRESS, address, ApolloConfiguration.KEY_WS_USERNAME, USER, ApolloConfiguration.KEY_WS_PASSWORD, PASSWORD);
        return address;
    }
}
