// Stand-in for the vendor's web service, written from the app's callers (ApolloWS, ApolloWSCursor,
// ApolloWSStatusTask, ApolloExceptionHandler), not from the service itself. It answers the same
// calls over HTTP from a Firebird database reached with Jaybird; see stubs/erp_schema.sql.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.firebirdsql.management.FBManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Command line: {@code java -cp <jaybird jar>:<classes> stubs.ApolloWSStub <port> <database file>
 * <files folder> [options]}; prints {@code READY <port>} once listening on 127.0.0.1 (port 0 picks
 * a free one). Options: --create (re)creates the database and runs the schema; --seed runs the
 * sample data (once, normally with --create); --device ID records an enabled device; --user
 * NAME:PASSWORD records a user; --schema FILE / --sample FILE replace stubs/erp_schema.sql /
 * stubs/erp_sample.sql; --verbose logs each request; --exit-on-stdin-eof stops when standard input
 * closes, and then drops the database. Firebird: system properties firebird.host (127.0.0.1), firebird.port (3050),
 * firebird.user (SYSDBA), firebird.password (masterkey). The same steps are public methods for use
 * in-process.
 */
public final class ApolloWSStub {

    private static final String ERROR_PREFIX = "ApolloWsError ";
    private static final String CRASH_REPORT_PATH = "/Crash_Report/Android_Report.aspx";

    private final String host = System.getProperty("firebird.host", "127.0.0.1");
    private final int fbPort = Integer.getInteger("firebird.port", 3050);
    private final String user = System.getProperty("firebird.user", "SYSDBA");
    private final String password = System.getProperty("firebird.password", "masterkey");
    private final String dbFile;
    private final Path filesDir;
    private boolean verbose;
    private HttpServer server;
    private ExecutorService executor;

    /** A failure answered with its own HTTP code; every other exception answers 500. */
    private static final class WsError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        WsError(int code, String message) { super(message); this.code = code; }
    }

    public ApolloWSStub(String dbFile, Path filesDir) {
        this.dbFile = dbFile;
        this.filesDir = filesDir.toAbsolutePath().normalize();
    }

    public void setVerbose(boolean verbose) { this.verbose = verbose; }

    // ---------------------------------------------------------------------------------- database

    /** Drops the database file if it exists and creates it empty, default character set UTF8. */
    public void createDatabase() throws Exception {
        manageDatabase(true);
    }

    /** Drops the database file. */
    public void dropDatabase() throws Exception {
        manageDatabase(false);
    }

    private void manageDatabase(boolean create) throws Exception {
        FBManager manager = new FBManager();
        manager.setServer(host);
        manager.setPort(fbPort);
        manager.setDefaultCharacterSet("UTF8");
        manager.setForceCreate(true);
        manager.start();
        try {
            if (create) manager.createDatabase(dbFile, user, password);
            else manager.dropDatabase(dbFile, user, password);
        } finally {
            manager.stop();
        }
    }

    public Connection connect() throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", user);
        props.setProperty("password", password);
        props.setProperty("encoding", "UTF8");
        return DriverManager.getConnection("jdbc:firebird://" + host + ":" + fbPort + "/" + dbFile, props);
    }

    /**
     * Runs a script whose statements end with ';' at the end of a line; lines starting with '--'
     * are skipped. Each statement is committed on its own, so a failure leaves the earlier ones.
     */
    public void runScript(Path file) throws IOException, SQLException {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().startsWith("--")) continue;
            current.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                String sql = current.toString().trim();
                statements.add(sql.substring(0, sql.length() - 1));
                current.setLength(0);
            }
        }
        if (!current.toString().isBlank()) statements.add(current.toString().trim());
        try (Connection c = connect(); Statement st = c.createStatement()) {
            c.setAutoCommit(false);
            for (String sql : statements) {
                try {
                    // DDL must be committed before the next statement can use the new object.
                    st.execute(sql);
                    c.commit();
                } catch (SQLException e) {
                    throw new SQLException(file + ": " + e.getMessage() + " in: " + sql, e);
                }
            }
        }
    }

    public void putDevice(String deviceId, boolean enabled) throws SQLException {
        update("UPDATE OR INSERT INTO STUB_DEVICES (DEVICE_ID, ENABLED) VALUES (?, ?) MATCHING (DEVICE_ID)", deviceId, enabled);
    }

    public void putUser(String name, String userPassword) throws SQLException {
        update("UPDATE OR INSERT INTO STUB_USERS (USERNAME, PASSWORD) VALUES (?, ?) MATCHING (USERNAME)", name, userPassword);
    }

    private void update(String sql, Object... params) throws SQLException {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
        }
    }

    // ---------------------------------------------------------------------------------- server

    /** Starts listening on 127.0.0.1; returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (verbose) System.out.println(method + " " + ex.getRequestURI());
            try {
                if (path.equalsIgnoreCase(CRASH_REPORT_PATH)) {
                    requireMethod(method, "POST");
                    crashReport(ex);
                } else if (path.regionMatches(true, 0, "/JSON/", 0, 6)) {
                    requireMethod(method, "POST");
                    Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    switch (path.substring(6).toLowerCase()) {
                        case "getdevicestatus.aspx": send(ex, 200, "text/plain", deviceStatus(form)); break;
                        case "getuserstatus.aspx": send(ex, 200, "text/plain", userStatus(form)); break;
                        case "executequeryex.aspx": send(ex, 200, "application/json", executeQuery(form)); break;
                        case "executestatementsex.aspx": send(ex, 200, "application/json", executeStatements(form)); break;
                        case "updateblobfield.aspx": send(ex, 200, "application/json", updateBlob(form)); break;
                        default: throw new WsError(404, "Unknown service " + path);
                    }
                } else {
                    requireMethod(method, "GET");
                    sendFile(ex, path);
                }
            } catch (WsError e) {
                sendError(ex, e.code, e.getMessage());
            } catch (Exception e) {
                sendError(ex, 500, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        } catch (IOException e) {
            if (verbose) System.out.println("  (answer not sent: " + e + ")");
        }
    }

    private static void requireMethod(String method, String expected) throws WsError {
        if (!method.equalsIgnoreCase(expected)) throw new WsError(405, "Method " + method + " not allowed");
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String required(Map<String, String> form, String name) throws WsError {
        String value = form.get(name);
        if (value == null || value.isBlank()) throw new WsError(400, "Missing parameter " + name);
        return value;
    }

    // ---------------------------------------------------------------------------------- services

    private String deviceStatus(Map<String, String> form) throws Exception {
        try (Connection c = connect()) {
            return isDeviceEnabled(c, required(form, "deviceid")) ? "2" : "1";
        }
    }

    private String userStatus(Map<String, String> form) throws Exception {
        try (Connection c = connect()) {
            return isUserValid(c, form.get("username"), form.get("password")) ? "2" : "1";
        }
    }

    /** A device never seen before is recorded, disabled. */
    private static boolean isDeviceEnabled(Connection c, String deviceId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT ENABLED FROM STUB_DEVICES WHERE DEVICE_ID = ?")) {
            ps.setString(1, deviceId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getBoolean(1);
            }
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO STUB_DEVICES (DEVICE_ID) VALUES (?)")) {
            ps.setString(1, deviceId);
            ps.executeUpdate();
        } catch (SQLException alreadyRecordedByAnotherCall) {
            // the device is then known, and disabled or not as recorded
        }
        return false;
    }

    private static boolean isUserValid(Connection c, String name, String userPassword) throws SQLException {
        if (name == null || userPassword == null) return false;
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM STUB_USERS WHERE USERNAME = ? AND PASSWORD = ?")) {
            ps.setString(1, name);
            ps.setString(2, userPassword);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Opens a connection for a data call: the device must be enabled and the user valid. */
    private Connection authorized(Map<String, String> form) throws Exception {
        Connection c = connect();
        try {
            String deviceId = required(form, "deviceid");
            if (!isDeviceEnabled(c, deviceId)) throw new WsError(403, "Device " + deviceId + " is not enabled");
            if (!isUserValid(c, form.get("username"), form.get("password"))) throw new WsError(403, "Invalid user name or password");
            c.setAutoCommit(false);
            return c;
        } catch (Exception e) {
            c.close();
            throw e;
        }
    }

    private String executeQuery(Map<String, String> form) throws Exception {
        String sql = required(form, "SQL");
        long start = System.currentTimeMillis();
        try (Connection c = authorized(form); Statement st = c.createStatement()) {
            long connected = System.currentTimeMillis();
            StringBuilder fields = new StringBuilder(), data = new StringBuilder();
            if (st.execute(sql)) {
                try (ResultSet rs = st.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    String[] names = new String[md.getColumnCount()];
                    for (int i = 1; i <= names.length; i++) {
                        names[i - 1] = md.getColumnLabel(i);
                        fields.append(i > 1 ? "," : "").append("{\"Name\":").append(quote(names[i - 1]))
                                .append(",\"Type\":").append(quote(typeName(md.getColumnType(i)))).append('}');
                    }
                    while (rs.next()) {
                        data.append(data.length() > 0 ? ",{" : "{");
                        for (int i = 1; i <= names.length; i++) {
                            data.append(i > 1 ? "," : "").append(quote(names[i - 1])).append(':').append(value(rs, i, md.getColumnType(i)));
                        }
                        data.append('}');
                    }
                }
            }
            c.commit();
            return "{\"ConnectionTime\":" + (connected - start) + ",\"ExecutionTime\":" + (System.currentTimeMillis() - connected)
                    + ",\"Fields\":[" + fields + "],\"Data\":[" + data + "]}";
        }
    }

    /** The type names ApolloWSCursor knows; a type it does not know is read there as text. */
    private static String typeName(int jdbcType) {
        switch (jdbcType) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: return "Int32";
            case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return "Decimal";
            case Types.DATE: case Types.TIMESTAMP: return "DateTime";
            case Types.TIME: return "TimeSpan";
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return "Byte[]";
            case Types.BOOLEAN: return "Boolean";
            default: return "String";
        }
    }

    /** One value as JSON, in the shape ApolloWSCursor reads for the column's type. */
    private static String value(ResultSet rs, int i, int jdbcType) throws SQLException {
        Object v = rs.getObject(i);
        if (v == null) return "null";
        switch (typeName(jdbcType)) {
            case "Int32": case "Boolean": return v.toString();
            case "Decimal":
                if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
                return Double.isFinite(((Number) v).doubleValue()) ? new BigDecimal(v.toString()).toPlainString() : "null";
            case "DateTime": return quote("/Date(" + ((java.util.Date) v).getTime() + ")/");
            case "TimeSpan": return "{\"TotalMilliseconds\":" + rs.getObject(i, LocalTime.class).toNanoOfDay() / 1_000_000 + "}";
            case "Byte[]": {
                StringBuilder b = new StringBuilder("[");
                for (byte x : (byte[]) v) b.append(b.length() > 1 ? "," : "").append(x & 0xFF);
                return b.append(']').toString();
            }
            default: return quote(v instanceof String ? (String) v : rs.getString(i));
        }
    }

    /** Statements[0]..Statements[n-1] in one transaction; any failure rolls all of them back. */
    private String executeStatements(Map<String, String> form) throws Exception {
        long start = System.currentTimeMillis();
        int count = 0, rows = 0;
        try (Connection c = authorized(form); Statement st = c.createStatement()) {
            try {
                for (String sql; (sql = form.get("Statements[" + count + "]")) != null; count++) {
                    try {
                        st.execute(sql);
                        rows += Math.max(0, st.getUpdateCount());
                    } catch (SQLException e) {
                        throw new SQLException("Statement " + (count + 1) + ": " + e.getMessage(), e);
                    }
                }
                c.commit();
            } catch (Exception e) {
                c.rollback();
                throw e;
            }
        }
        return "{\"ExecutionTime\":" + (System.currentTimeMillis() - start) + ",\"Statements\":" + count + ",\"RowsAffected\":" + rows + "}";
    }

    /** Sets one blob field from Base64Data (base64, line breaks allowed), or to NULL without it. */
    private String updateBlob(Map<String, String> form) throws Exception {
        String sql = "UPDATE " + required(form, "TableName") + " SET " + required(form, "FieldName")
                + " = ? WHERE " + required(form, "WhereClause");
        String base64 = form.get("Base64Data");
        try (Connection c = authorized(form); PreparedStatement ps = c.prepareStatement(sql)) {
            if (base64 == null) ps.setNull(1, Types.BLOB);
            else ps.setBytes(1, Base64.getMimeDecoder().decode(base64));
            int rows = ps.executeUpdate();
            c.commit();
            return "{\"RowsAffected\":" + rows + "}";
        }
    }

    /** The crash report arrives as a proxy request (absolute URI) for the vendor's host. */
    private void crashReport(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reportHost = ex.getRequestURI().getHost() != null ? ex.getRequestURI().getHost() : ex.getRequestHeaders().getFirst("Host");
        update("INSERT INTO STUB_CRASH_REPORTS (HOST, BODY) VALUES (?, ?)", reportHost, body);
        send(ex, 200, "text/plain", "");
    }

    private void sendFile(HttpExchange ex, String path) throws Exception {
        Path file = filesDir.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(filesDir) || !Files.isRegularFile(file)) throw new WsError(404, "File not found " + path);
        byte[] bytes = Files.readAllBytes(file);
        String type = Files.probeContentType(file);
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    // ---------------------------------------------------------------------------------- output

    private void sendError(HttpExchange ex, int code, String message) throws IOException {
        // ApolloWS reads the answer line by line and joins the lines, so the message is one line.
        String line = message.replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
        if (verbose) System.out.println("  " + code + " " + line);
        send(ex, code, "text/plain", ERROR_PREFIX + line);
    }

    private static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    /**
     * A JSON string literal. Characters outside ASCII are written as \\u escapes, so the answer
     * reads the same whatever charset the client decodes it with.
     */
    static String quote(String s) {
        StringBuilder b = new StringBuilder(s.length() + 2).append('"');
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (ch < 0x20 || ch > 0x7E) b.append(String.format("\\u%04x", (int) ch));
                    else b.append(ch);
            }
        }
        return b.append('"').toString();
    }

    // ---------------------------------------------------------------------------------- main

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: stubs.ApolloWSStub <port> <database file> <files folder> [--create] [--seed]"
                    + " [--device ID]... [--user NAME:PASSWORD]... [--schema FILE] [--sample FILE] [--verbose] [--exit-on-stdin-eof]");
            System.exit(2);
        }
        ApolloWSStub stub = new ApolloWSStub(args[1], Paths.get(args[2]));
        boolean create = false, seed = false, exitOnEof = false;
        Path schema = Paths.get("stubs/erp_schema.sql"), sample = Paths.get("stubs/erp_sample.sql");
        List<String> devices = new ArrayList<>(), users = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            switch (args[i]) {
                case "--create": create = true; break;
                case "--seed": seed = true; break;
                case "--verbose": stub.setVerbose(true); break;
                case "--exit-on-stdin-eof": exitOnEof = true; break;
                case "--device": devices.add(args[++i]); break;
                case "--user": users.add(args[++i]); break;
                case "--schema": schema = Paths.get(args[++i]); break;
                case "--sample": sample = Paths.get(args[++i]); break;
                default: System.err.println("unknown option " + args[i]); System.exit(2);
            }
        }
        try {
            if (create) {
                stub.createDatabase();
                stub.runScript(schema);
            }
            if (seed) stub.runScript(sample);
            for (String device : devices) stub.putDevice(device, true);
            for (String u : users) {
                int colon = u.indexOf(':');
                if (colon < 0) throw new IllegalArgumentException("--user expects NAME:PASSWORD, got " + u);
                stub.putUser(u.substring(0, colon), u.substring(colon + 1));
            }
            int port = stub.start(Integer.parseInt(args[0]));
            System.out.println("READY " + port);
            System.out.flush();
        } catch (Exception e) {
            System.err.println("FAILED " + e);
            System.exit(1);
        }
        if (exitOnEof) {
            while (System.in.read() >= 0) { /* wait for the parent to close standard input */ }
            stub.stop();
            try {
                stub.dropDatabase();
            } catch (Exception e) {
                System.err.println("Database not dropped: " + e);
            }
            System.exit(0);
        }
    }
}
