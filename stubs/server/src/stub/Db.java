// Stand-in of the school's web API: the in-memory H2 database, built from db/*.sql, with parameterised query helpers.
package stub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every call runs on one shared connection under the class lock, so handlers on several threads never interleave.
 * Values are always bound as parameters. Rows come back as ordered maps keyed by the lower-case column label;
 * DATE is "yyyy-MM-dd", TIME "HH:mm:ss", TIMESTAMP "yyyy-MM-dd HH:mm:ss" (strings), numbers stay numbers.
 */
public final class Db {
    private static Connection conn;
    private static Path dir;
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");

    private Db() {}

    /** Opens the database and runs every *.sql of dir in name order (once per JVM). */
    static synchronized void init(Path sqlDir) throws SQLException, IOException {
        if (conn != null) return;
        dir = sqlDir;
        conn = DriverManager.getConnection(
                "jdbc:h2:mem:school_stub;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE", "sa", "");
        runScripts();
    }

    /** Drops everything and builds the database again from the scripts (for a test that wants the seed back). */
    public static synchronized void reset() throws SQLException, IOException {
        try (Statement st = open().createStatement()) {
            st.execute("DROP ALL OBJECTS");
        }
        runScripts();
    }

    private static void runScripts() throws SQLException, IOException {
        List<Path> scripts;
        try (Stream<Path> s = Files.list(dir)) {
            scripts = s.filter(p -> p.getFileName().toString().endsWith(".sql")).sorted().collect(Collectors.toList());
        }
        for (Path p : scripts) {
            try (Statement st = conn.createStatement()) {
                st.execute("RUNSCRIPT FROM '" + p.toAbsolutePath().toString().replace("'", "''") + "' CHARSET 'UTF-8'");
            } catch (SQLException e) {
                throw new SQLException("In " + p.getFileName() + ": " + e.getMessage(), e);
            }
        }
    }

    /** The shared connection, for what the helpers below do not cover; hold the Db.class lock while using it. */
    public static Connection connection() { return open(); }

    private static Connection open() {
        if (conn == null) throw new IllegalStateException("Db not open in this class loader: call StubServer.start() first");
        return conn;
    }

    // ---------------------------------------------------------------- queries

    /** All rows of a SELECT. */
    public static synchronized List<Map<String, Object>> rows(String sql, Object... args) {
        try (PreparedStatement ps = prepare(sql, false, args); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> out = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int c = 1; c <= md.getColumnCount(); c++)
                    row.put(md.getColumnLabel(c).toLowerCase(Locale.ROOT), value(rs, c, md.getColumnType(c)));
                out.add(row);
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** The first row, or null. */
    public static Map<String, Object> row(String sql, Object... args) {
        List<Map<String, Object>> r = rows(sql, args);
        return r.isEmpty() ? null : r.get(0);
    }

    /** The first column of the first row, or null. */
    public static Object val(String sql, Object... args) {
        Map<String, Object> r = row(sql, args);
        return r == null ? null : r.values().iterator().next();
    }

    /** val() as text ("" when null). */
    public static String str(String sql, Object... args) {
        Object v = val(sql, args);
        return v == null ? "" : v.toString();
    }

    /** val() as an int (0 when null). COUNT(*), SUM(..) and the like. */
    public static int num(String sql, Object... args) {
        Object v = val(sql, args);
        return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    /** INSERT/UPDATE/DELETE/DDL; the number of rows touched. */
    public static synchronized int exec(String sql, Object... args) {
        try (PreparedStatement ps = prepare(sql, false, args)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** INSERT; the generated key of the new row (0 when the table makes none). */
    public static synchronized long insert(String sql, Object... args) {
        try (PreparedStatement ps = prepare(sql, true, args)) {
            ps.executeUpdate();
            try (ResultSet k = ps.getGeneratedKeys()) {
                return k.next() ? k.getLong(1) : 0;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Runs work as one transaction: all of it or, on an exception, none of it. */
    public static synchronized <T> T tx(java.util.concurrent.Callable<T> work) throws Exception {
        open().setAutoCommit(false);
        try {
            T out = work.call();
            conn.commit();
            return out;
        } catch (Exception e) {
            conn.rollback();
            throw e;
        } finally {
            conn.setAutoCommit(true);
        }
    }

    /** "?, ?, ?" for an IN (…) list of n values. */
    public static String marks(int n) { return n <= 0 ? "NULL" : String.join(", ", java.util.Collections.nCopies(n, "?")); }

    private static PreparedStatement prepare(String sql, boolean keys, Object... args) throws SQLException {
        PreparedStatement ps = keys ? open().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : open().prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (a instanceof LocalDate) a = java.sql.Date.valueOf((LocalDate) a);
            else if (a instanceof LocalTime) a = java.sql.Time.valueOf((LocalTime) a);
            else if (a instanceof LocalDateTime) a = java.sql.Timestamp.valueOf((LocalDateTime) a);
            ps.setObject(i + 1, a);
        }
        return ps;
    }

    private static Object value(ResultSet rs, int c, int type) throws SQLException {
        switch (type) {
            case Types.DATE: {
                java.sql.Date d = rs.getDate(c);
                return d == null ? null : d.toLocalDate().toString();
            }
            case Types.TIME: case Types.TIME_WITH_TIMEZONE: {
                java.sql.Time t = rs.getTime(c);
                return t == null ? null : t.toLocalTime().format(HMS);
            }
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: {
                java.sql.Timestamp t = rs.getTimestamp(c);
                return t == null ? null : t.toLocalDateTime().format(TS);
            }
            case Types.CLOB: return rs.getString(c);
            case Types.DECIMAL: case Types.NUMERIC: return rs.getBigDecimal(c);
            default: return rs.getObject(c);
        }
    }
}
