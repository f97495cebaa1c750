import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Connects to the RDP server on localhost:4333, fills a table through a prepared statement and prints it.
 */
public class Example {
	public static void main(String[] args) throws SQLException {
		Properties props = new Properties();
		props.setProperty("user", "rdp");
		props.setProperty("password", "rdp");
		try (Connection connection = DriverManager.getConnection("jdbc:rdp://localhost:4333", props);
				Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE IF NOT EXISTS FRUIT (ID INT PRIMARY KEY, NAME VARCHAR(40), PRICE DECIMAL(6,2))");
			statement.executeUpdate("DELETE FROM FRUIT");
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO FRUIT VALUES (?, ?, ?)")) {
				String[] names = { "apple", "pear", "plum" };
				for (int i = 0; i < names.length; i++) {
					insert.setInt(1, i + 1);
					insert.setString(2, names[i]);
					insert.setBigDecimal(3, new java.math.BigDecimal("1.25").multiply(java.math.BigDecimal.valueOf(i + 1)));
					insert.executeUpdate();
				}
			}
			try (ResultSet rs = statement.executeQuery("SELECT ID, NAME, PRICE FROM FRUIT ORDER BY ID")) {
				while (rs.next()) {
					System.out.println(rs.getInt("ID") + " " + rs.getString("NAME") + " " + rs.getBigDecimal("PRICE"));
				}
			}
		}
	}
}
