/*
 * Batch job that fills MySQL keyword tables from documents and then ranks keywords per author.
 * main parses the database and Elasticsearch options, connects, and recreates the title and text
 * keyword tables. For each row of documents_aan it stores title keywords, then fetches the
 * Elasticsearch document whose id is the row's file value and stores keywords from its
 * _source.text. Finally it builds keywords_all and keywords_best from those rows. All methods
 * share the static db connection and the preparedStatement field, so makeJDBCConnection must
 * succeed first, and the table builds must run after the document loop.
 */
package de.fenvanor;

import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Application {
	/**
	 * These defaults are always replaced in main from the parsed options before any connection is
	 * made, because main returns early unless both required options are present.
	 */
	private static String dbname = "xpertfinder";
	private static String dbuser = "root";
	private static String dbpw = "root";
	private static int dbport = 3306;
	private static String dbhost = "localhost";
	private static String elastichostname = "localhost";
    private static int elasticport = 9200;
    private static String elasticindex = "aan";
	/**
	 * Set by makeJDBCConnection; it stays null when the driver cannot be loaded or the connection
	 * fails.
	 */
	static Connection db = null;
    /**
     * Reassigned by main, insertKeyword and createBestKeywordsDatabase; each prepares a new
     * statement into this field.
     */
    static PreparedStatement preparedStatement = null;

    public static void main(String[] argv) {

        Options options = new Options();
        // A missing required option makes parse throw ParseException, which is ignored below, so
        // cmd stays null and the help text is printed instead.
        options.addRequiredOption("dbn", "dbname", true, "REQUIRED: database name");
        options.addOption("dbu", "dbuser", true, "database user (defaults to root)");
        options.addOption("dbpw", "dbpassword", true, "database password (defaults to root)");
        options.addOption("dbp", "dbport", true, "database port (defaults to 3306)");
        options.addOption("dbh", "dbhost", true, "database host (defaults to localhost)");
        options.addRequiredOption("ei", "elasticindex", true, "REQUIRED: elasticsearch index");
        options.addOption("ep", "elasticport", true, "elasticsearch port (defaults to 9200)");
        options.addOption("eh", "elastichost", true, "elasticsearch host (defaults to localhost)");

        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = null;
        try {
            cmd = parser.parse(options, argv);
        } catch (ParseException e) {
        }

        // hasOption is checked as well, so running with no usable options only prints usage and
        // never touches the database.
        if(cmd != null && cmd.hasOption("dbn") && cmd.hasOption("ei")) {
            dbname = cmd.getOptionValue("dbn");
            // getOptionValue returns null for an absent option, which selects the default, e.g. no
            // -dbu gives user root.
            dbuser = cmd.getOptionValue("dbu") == null ? "root" : cmd.getOptionValue("dbu");
            dbpw = cmd.getOptionValue("dbpw") == null ? "root" : cmd.getOptionValue("dbpw");
            // A non-numeric port makes Integer.parseInt throw NumberFormatException, which nothing
            // here catches, so main ends.
            dbport = cmd.getOptionValue("dbp") == null ? 3306 : Integer.parseInt(cmd.getOptionValue("dbp"));
            dbhost = cmd.getOptionValue("dbh") == null ? "localhost" : cmd.getOptionValue("dbh");
            elasticindex = cmd.getOptionValue("ei");
            elasticport = cmd.getOptionValue("ep") == null ? 9200 : Integer.parseInt(cmd.getOptionValue("ep"));
            elastichostname = cmd.getOptionValue("eh") == null ? "localhost" : cmd.getOptionValue("eh");
        } else {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("keywordimporter", options);
            return;
        }

		KeywordExtractionService keywordExtractor = new KeywordExtractionService();
		RestService restService = new RestService();
		Gson gson = new Gson();
        try {
    		makeJDBCConnection();
    		if (db == null) return;
    		// Dropping and recreating the tables means every run starts with empty keyword_title
    		// and keyword_text tables.
    		createKeywordDatabases();

    		String getQueryStatement = "SELECT d.file, d.title FROM documents_aan as d";
    		preparedStatement = db.prepareStatement(getQueryStatement);
    		ResultSet rs = preparedStatement.executeQuery();

    		while (rs.next()) {
    			String id = rs.getString("file");
    			String title = rs.getString("title");
    			System.out.format("Extracting Title Keywords for %s, %s\n", id, title);
    			// Ranks follow the iteration order of the returned map: the first entry gets rank
    			// 1, the next rank 2, and so on.
    			Map<String, Double> titleKeywords = keywordExtractor.extractKeywords(title,"eng",10);

    			int rank = 1;
    			for (Map.Entry<String, Double> entry : titleKeywords.entrySet()) {
    			    insertKeyword(entry.getKey(), entry.getValue(), rank, id, true);
    			    rank++;
    			}

                String json = restService.sendGetRequest("http://" + elastichostname + ":" + elasticport + "/" + elasticindex + "/_doc/" + id);

    		    @SuppressWarnings("unchecked")
                Map<String, Object> result = gson.fromJson(json, Map.class);

    		    // A response without _source skips the text step, but the title keywords for this
    		    // document are already stored.
    		    if(result == null || !result.containsKey("_source")) {
    		        continue;
                }

    		    @SuppressWarnings("unchecked")
                Map<String, Object> source = (Map<String, Object>) result.get("_source");

                if(source == null || !source.containsKey("text")) {
                    continue;
                }

                String text = (String) source.getOrDefault("text", "");
                System.out.format("Extracting Text Keywords for %s, %s\n", id, title);
                Map<String, Double> textKeywords = keywordExtractor.extractKeywords(text, "eng", 10);

                // Rank restarts at 1 so the title ranking and the text ranking of one document are
                // numbered independently.
                rank = 1;
                for (Map.Entry<String, Double> entry : textKeywords.entrySet()) {
                    insertKeyword(entry.getKey(), entry.getValue(), rank, id, false);
                    rank++;
                }
            }
    		System.out.println("Finished Keyword Extraction.");

    		System.out.println("Combining all extracted Keywords...");
            // Runs only after the loop, so the union sees every inserted title and text keyword.
            createAllKeywordsDatabase();
            System.out.println("Mapping Keywords to authors...");
            createBestKeywordsDatabase();
            
            preparedStatement.close();
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

	/**
	 * If the driver or connection fails, db stays null and main stops.
	 */
	private static void makeJDBCConnection() {
		// If the driver class cannot be loaded, db is left null.
		try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }

        try {
            db = DriverManager.getConnection("jdbc:mysql://" + dbhost + ":" + dbport + "/" + dbname, dbuser, dbpw);
            if (db != null) {
                log("Connected to MySQL database!");
            } else {
                log("Failed to make connection!");
            }
        } catch (SQLException e) {
            log("MySQL Connection Failed!");
            e.printStackTrace();
        }
	}

	/**
	 * Builds two tables with the same columns. The primary key is added before AUTO_INCREMENT
	 * because MySQL accepts an auto-increment column only if it is a key. The finally block closes
	 * the statement, and SQLExceptions still reach main.
	 */
	private static void createKeywordDatabases() throws SQLException {
		Statement statement = null;
		try {
			statement = db.createStatement();

			String queryStatement = "DROP TABLE IF EXISTS keywords_title";
			statement.executeUpdate(queryStatement);
			queryStatement = "CREATE TABLE keywords_title ( " +
					"id BIGINT(20) NOT NULL, " +
					"file VARCHAR(255) COLLATE utf8mb4_unicode_ci NOT NULL, " +
					"score DOUBLE NOT NULL, " +
					"rank INT(11) NOT NULL, " +
					"word VARCHAR(255) COLLATE utf8mb4_unicode_ci NOT NULL" +
					") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci";
			statement.executeUpdate(queryStatement);
			queryStatement = "ALTER TABLE keywords_title ADD PRIMARY KEY (id)";
			statement.executeUpdate(queryStatement);
			queryStatement = "ALTER TABLE keywords_title MODIFY id BIGINT(20) NOT NULL AUTO_INCREMENT";
			statement.executeUpdate(queryStatement);

			queryStatement = "DROP TABLE IF EXISTS keywords_text";
			statement.executeUpdate(queryStatement);
			queryStatement = "CREATE TABLE keywords_text ( " +
					"id bigint(20) NOT NULL, " +
					"file varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL, " +
					"score double NOT NULL, " +
					"rank int(11) NOT NULL, " +
					"word varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL" +
					") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci";
			statement.executeUpdate(queryStatement);
			queryStatement = "ALTER TABLE keywords_text ADD PRIMARY KEY (id)";
			statement.executeUpdate(queryStatement);
			queryStatement = "ALTER TABLE keywords_text MODIFY id bigint(20) NOT NULL AUTO_INCREMENT";
			statement.executeUpdate(queryStatement);

		} finally {
			try {
				if(statement != null) statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Combines both keyword tables into keywords_all without the id column. The inner UNION also
     * compares id, so it merges a title row and a text row only when all five values match. Errors
     * are printed and main goes on to the next step.
     */
    private static void createAllKeywordsDatabase() {
        Statement statement = null;
        try {
            statement = db.createStatement();

            String queryStatement = "DROP TABLE IF EXISTS keywords_all";
            statement.executeUpdate(queryStatement);
            queryStatement = "CREATE TABLE keywords_all AS (" +
                    "  SELECT mytable.word, mytable.score, mytable.rank, mytable.file " +
                    "FROM (" +
                    "    SELECT id, word, score, file, rank FROM keywords_title" +
                    "    UNION" +
                    "    SELECT id, word, score, file, rank FROM keywords_text" +
                    "  ) AS mytable" +
                    ")";
            statement.executeUpdate(queryStatement);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if(statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds keywords_best with one row per author and keyword. It runs one INSERT ... SELECT
     * per author from authors_aan. The rank column holds the summed score.
     */
    private static void createBestKeywordsDatabase() {
        Statement statement = null;
        try {
            statement = db.createStatement();

            String queryStatement = "DROP TABLE IF EXISTS keywords_best";
            statement.executeUpdate(queryStatement);
            queryStatement = "CREATE TABLE keywords_best (" +
                    "  name varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                    "  word varchar(255) COLLATE utf8mb4_unicode_ci NOT NULL," +
                    "  rank decimal(33,0) DEFAULT NULL" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;";
            statement.executeUpdate(queryStatement);

            // For one author, each keyword that contains a space or a hyphen is scored as SUM(11 -
            // rank) over the author's documents. For example, ranks 1 and 3 give 10 + 8 = 18, and
            // rank 10 still adds 1. Grouping by word alone works because the WHERE clause fixes
            // the author.
            String insertQueryStatement = "INSERT INTO keywords_best (`name`, word, rank)" +
                    "SELECT mytable.name, mytable.word, mytable.rank " +
                    " FROM (" +
                    "         SELECT a.name, k.word, SUM(11 - k.rank) as rank" +
                    "         FROM authors_aan a" +
                    "           JOIN publications_aan pa ON a.name = pa.author" +
                    "           JOIN keywords_all k ON k.file = pa.document" +
                    "         WHERE a.name = ? AND" +
                    "               (k.word like '% %' OR k.word like '%-%')" +
                    "         GROUP BY k.word" +
                    "         ORDER BY rank DESC" +
                    "       ) as mytable";

            String getQueryStatement = "SELECT a.name FROM authors_aan as a";
            // The result set belongs to statement, while the inserts use preparedStatement, so the
            // author list stays open during the loop.
            ResultSet rs = statement.executeQuery(getQueryStatement);

            while (rs.next()) {
                String author = rs.getString("name");
                System.out.println("Adding Keywords for author " + author);
                // The statement is prepared again and closed for each author. An SQLException ends
                // the loop, so the remaining authors get no rows.
                preparedStatement = db.prepareStatement(insertQueryStatement);
                preparedStatement.setString(1, author);
                preparedStatement.executeUpdate();
                preparedStatement.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if(statement != null) statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one keyword row into the title or text table. The id column is omitted, so
     * auto-increment assigns it.
     */
    private static void insertKeyword(String word, Double score, int rank, String file, boolean isTitle) throws SQLException {
        try {
            String insertQueryStatement;
            if(isTitle){
                insertQueryStatement = "INSERT  INTO  keywords_title (file, score, rank, word)  " +
                        "VALUES  (?,?,?,?)";
            } else {
                insertQueryStatement = "INSERT  INTO  keywords_text (file, score, rank, word)  " +
                        "VALUES  (?,?,?,?)";
            }
            preparedStatement = db.prepareStatement(insertQueryStatement);
            preparedStatement.setString(1, file);
            preparedStatement.setDouble(2, score);
            preparedStatement.setInt(3, rank);
            preparedStatement.setString(4, word);
            preparedStatement.executeUpdate();
        } finally {
            preparedStatement.close();
        }
    }

	/**
	 * Prints to standard output, the same place as main's progress messages.
	 */
	private static void log(String string) {
        System.out.println(string);
    }
}
