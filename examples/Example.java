/*
 * Builds a database in a new temporary folder through the idb JDBC driver. The driver is pointed
 * at a property file whose tablePath is that folder. The example then creates a fruit table, adds
 * two rows and prints them.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;

/** Makes a database in a fresh folder, creates a table, inserts rows and prints them. */
public class Example {
    public static void main(String[] args) throws Exception {
	Path dir = Files.createTempDirectory("idb");
	Path prp = dir.resolve("shop.prp");
	// Backslashes become forward slashes, so the folder path is written with a single kind of
	// separator.
	Files.writeString(prp, "tablePath=" + dir.toString().replace('\\', '/') + "\n");
	try (Connection c = DriverManager.getConnection("jdbc:idb:" + prp)) {
	    Statement s = c.createStatement();
	    s.executeUpdate("CREATE TABLE fruit (id INT PRIMARY KEY, name CHAR(20), price DOUBLE)");
	    s.executeUpdate("INSERT INTO fruit VALUES (1, 'pear', 0.75)");
	    s.executeUpdate("INSERT INTO fruit (id, name, price) VALUES (2, 'apple', 0.5)");
	    // Sorting by name prints 2 apple 0.5 before 1 pear 0.75.
	    ResultSet r = s.executeQuery("SELECT id, name, price FROM fruit ORDER BY name");
	    while (r.next()) {
		System.out.println(r.getInt("id") + " " + r.getString("name") + " " + r.getDouble(3));
	    }
	}
    }
}
