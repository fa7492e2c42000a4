package uk.wellarix.mediamagic;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import uk.wellarix.mediamagic.common.test.FrameWork;

/**
 * A fresh database with the shipped schema, made once per test JVM on the local server
 * (127.0.0.1:5432, role magic, see .ci/postgres.sh), then started through the project's own FrameWork.
 */
public final class TestDatabase {

    public static final String NAME = "mediamagic_test";
    private static boolean started;

    private TestDatabase() {
    }

    public static synchronized void start() throws Exception {
        // Runs once per test JVM; later calls return at once.
        if (started) {
            return;
        }
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "magic", "");
             Statement s = c.createStatement()) {
            // DROP DATABASE cannot run inside a transaction; JDBC connections autocommit by
            // default. WITH (FORCE) ends other sessions still connected to a left-over test
            // database.
            s.execute("DROP DATABASE IF EXISTS " + NAME + " WITH (FORCE)");
            s.execute("CREATE DATABASE " + NAME);
        }
        try (InputStream in = TestDatabase.class.getResourceAsStream("/mediamagic-schema.sql");
             Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + NAME, "magic", "");
             Statement s = c.createStatement()) {
            // The whole schema script goes to the server in one execute call.
            s.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        FrameWork.startNoFrame(NAME);
        // Set last, so a failure leaves it false and the next call starts again from the drop.
        started = true;
    }
}
