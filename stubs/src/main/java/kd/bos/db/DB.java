// Stand-in for the platform's DB access: JDBC on an H2 database per account, joining the thread's transaction.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DB {

    private static final String SCHEMA = "/dts-host-schema.sql";

    // URLs whose schema has been run in this JVM
    private static final Set<String> initialized = new HashSet<>();

    private interface Work<T> {
        T run(Connection con) throws Exception;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, con -> {
            try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    /** Runs DDL or DML; returns true. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, con -> {
            try (PreparedStatement ps = prepare(con, sql, params)) {
                ps.execute();
                return true;
            }
        });
    }

    public static boolean hasColumn(DBRoute route, String table, String column) {
        return run("hasColumn " + table + "." + column, con -> {
            DatabaseMetaData md = con.getMetaData();
            // '_' is a pattern wildcard, so names are compared again here
            try (ResultSet rs = md.getColumns(null, null, table.toUpperCase(), null)) {
                while (rs.next()) {
                    if (table.equalsIgnoreCase(rs.getString("TABLE_NAME"))
                            && column.equalsIgnoreCase(rs.getString("COLUMN_NAME"))) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /**
     * Opens a new connection to the account's database (not part of the platform API; used by TX).
     * The schema resource runs when a URL is first opened in this JVM.
     */
    public static Connection open(String accountId) throws SQLException {
        if (accountId == null) {
            throw new KDException(BosErrorCode.sQL, "no account in the request context");
        }
        String url = System.getProperty("dts.db.url", "jdbc:h2:mem:dts_{account};DB_CLOSE_DELAY=-1")
                .replace("{account}", accountId);
        Connection con = DriverManager.getConnection(url, "sa", "");
        // a row lock is waited for as long as a server database would, not H2's two seconds
        try (Statement st = con.createStatement()) {
            st.execute("SET LOCK_TIMEOUT 60000");
        }
        synchronized (initialized) {
            if (!initialized.contains(url)) {
                try {
                    runSchema(con);
                } catch (SQLException | RuntimeException e) {
                    con.close();
                    throw e;
                }
                initialized.add(url);
            }
        }
        return con;
    }

    private static void runSchema(Connection con) throws SQLException {
        String text;
        try (InputStream in = DB.class.getResourceAsStream(SCHEMA)) {
            if (in == null) {
                throw new SQLException("resource not found: " + SCHEMA);
            }
            text = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new SQLException(e);
        }
        try (Statement st = con.createStatement()) {
            for (String sql : text.split(";")) {
                if (!sql.trim().isEmpty()) {
                    st.execute(sql);
                }
            }
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
        return ps;
    }

    // Runs work on the thread's transaction connection for the account, else on a new autocommit one.
    private static <T> T run(String sql, Work<T> work) {
        RequestContext ctx = RequestContext.get();
        String accountId = ctx == null ? null : ctx.getAccountId();
        try {
            Connection txCon = TX.connection(accountId);
            if (txCon != null) {
                return work.run(txCon);
            }
            try (Connection con = open(accountId)) {
                return work.run(con);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, sql);
        }
    }
}
