import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * Loads the driver through DriverManager with the JDBC URL given first on the command line, runs
 * the SQL text given second, and prints the rows or the update count.
 */
public class RunQuery {
  public static void main(String[] args) throws Exception {
    try (Connection connection = DriverManager.getConnection(args[0]);
        Statement statement = connection.createStatement()) {
      if (!statement.execute(args[1])) {
        System.out.println(statement.getUpdateCount() + " row(s) affected");
        return;
      }
      ResultSet rows = statement.getResultSet();
      ResultSetMetaData columns = rows.getMetaData();
      StringBuilder line = new StringBuilder();
      for (int i = 1; i <= columns.getColumnCount(); i++) line.append(i > 1 ? " | " : "").append(columns.getColumnLabel(i));
      System.out.println(line);
      while (rows.next()) {
        line.setLength(0);
        for (int i = 1; i <= columns.getColumnCount(); i++) line.append(i > 1 ? " | " : "").append(rows.getObject(i));
        System.out.println(line);
      }
    }
  }
}
