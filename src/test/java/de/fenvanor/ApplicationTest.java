/*
 * Runs Application.main end to end. With an option missing it must print usage and leave
 * Application.db null. A full import from the Elasticsearch index aan on port 9200 into the local
 * MySQL database keywordimporter must fill the keyword tables consistently, which the query helper
 * checks with SQL.
 */
package de.fenvanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * Needs the test database and the Elasticsearch stand-in on port 9200 that .ci/run sets up.
 */
class ApplicationTest {
    private static final String DATABASE = "keywordimporter";

    @Test
    void missingRequiredOptionPrintsUsageAndConnectsToNothing() {
        // Cleared first so that the final assertNull tests this call and not a value left by
        // another test.
        Application.db = null;
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Application.main(new String[] {"-dbn", DATABASE});
        } finally {
            // Restored in finally so that the console comes back even if main throws.
            System.setOut(console);
        }
        String help = out.toString(StandardCharsets.UTF_8);
        assertTrue(help.startsWith("usage: keywordimporter"), help);
        assertTrue(help.contains("database password"), help);
        assertNull(Application.db);
    }

    @Test
    void importFillsAllKeywordTables() throws SQLException {
        Application.main(new String[] {"-dbn", DATABASE, "-dbu", DATABASE, "-dbpw", DATABASE, "-ei", "aan", "-ep", "9200"});

        try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/" + DATABASE, DATABASE, DATABASE)) {
            // Counts title-keyword files whose ranks start at 1, end at their row count and number
            // at most 10; four are expected.
            assertEquals("4", query(db, "SELECT COUNT(*) FROM (SELECT file FROM keywords_title GROUP BY file"
                    + " HAVING MIN(rank) = ? AND MAX(rank) = COUNT(*) AND COUNT(*) <= ?) AS t", 1, 10));
            assertEquals("P01-1001,P01-1002", query(db, "SELECT GROUP_CONCAT(DISTINCT file ORDER BY file) FROM keywords_text"));
            // keywords_all must hold exactly as many rows as the other two tables together.
            assertEquals("0", query(db, "SELECT (SELECT COUNT(*) FROM keywords_title) + (SELECT COUNT(*) FROM keywords_text)"
                    + " - (SELECT COUNT(*) FROM keywords_all)"));

            String shared = "machine translation";
            assertEquals("2", query(db, "SELECT COUNT(DISTINCT file) FROM keywords_all WHERE word = ?", shared));
            // A best rank is expected to equal the sum of 11 - rank over every keywords_all row
            // with the word, so ranks 1 and 3 give 10 + 8 = 18.
            assertEquals(query(db, "SELECT SUM(11 - rank) FROM keywords_all WHERE word = ?", shared),
                    query(db, "SELECT rank FROM keywords_best WHERE name = ? AND word = ?", "Alice Smith", shared));
            assertEquals("0", query(db, "SELECT COUNT(*) FROM keywords_best WHERE word NOT LIKE ? AND word NOT LIKE ?",
                    "% %", "%-%"));
        }
    }

    /**
     * Binds values to the 1-based parameters in order and returns the first column of the first
     * row as text.
     */
    private static String query(Connection db, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getString(1);
            }
        }
    }
}
