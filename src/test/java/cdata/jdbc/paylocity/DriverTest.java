/*
 * Runs the driver end to end through DriverManager against a local PaylocityStandIn API that each
 * test starts on a free port and stops afterwards. The connection URL names the server, client id
 * and company while the client secret comes from Properties, so every connection depends on the
 * driver merging both. Tests check rows joined as text, the request the server last received,
 * update counts, and the SQLException messages that reach the caller.
 */
package cdata.jdbc.paylocity;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.PaylocityStandIn;

class DriverTest {
  PaylocityStandIn standIn;
  Connection connection;
  Statement statement;

  @BeforeEach
  void connect() throws Exception {
    standIn = PaylocityStandIn.start(0);
    Properties info = new Properties();
    info.setProperty("OAuthClientSecret", "demo-secret");
    connection = DriverManager.getConnection(url("CompanyId=C1001"), info);
    statement = connection.createStatement();
  }

  @AfterEach
  void stop() throws Exception {
    connection.close();
    standIn.stop();
  }

  String url(String extra) {
    return "jdbc:paylocity:URL=http://localhost:" + standIn.port() + "/;OAuthClientId=demo-client;" + extra;
  }

  List<String> rows(String sql) throws SQLException {
    List<String> rows = new ArrayList<String>();
    ResultSet rs = statement.executeQuery(sql);
    while (rs.next()) {
      StringBuilder row = new StringBuilder();
      // Values are turned into text through getObject, so a BigDecimal shows as 45.5 and a date as
      // 2024-01-01.
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.append(i > 1 ? "," : "").append(rs.getObject(i));
      rows.add(row.toString());
    }
    return rows;
  }

  @Test
  void selectsEveryEmployee() throws Exception {
    assertTrue(statement instanceof PaylocityStatement);
    assertEquals(List.of("1001,A,F,C1001", "1002,A,P,C1001", "1003,T,F,C1001"), rows("SELECT * FROM Employees"));
    // A CompanyId in the WHERE clause selects a company other than the C1001 set on the
    // connection.
    assertEquals(List.of("2001,C2002"), rows("SELECT EmployeeId, CompanyId FROM Employees WHERE CompanyId = 'C2002'"));
  }

  @Test
  void selectsTheRatesOfOneEmployee() throws Exception {
    assertEquals(List.of("1001,OT,45.5,2024-01-01,C1001", "1001,HOL,50.25,2024-01-01,C1001"),
        rows("SELECT EmployeeId, RateCode, Rate, EffectiveDate, CompanyId FROM AdditionalRates WHERE EmployeeId = '1001'"));
    // Rates come from the single-employee endpoint under the connection's company, sent with the
    // bearer token obtained while connecting.
    assertTrue(standIn.lastRequest().startsWith("GET /api/v2/companies/C1001/employees/1001\nBearer "));
  }

  @Test
  void earningsTakeThePathTheWhereClauseFills() throws Exception {
    assertEquals(List.of("BONUS,2024-01-01,500", "BONUS,2025-01-01,750"),
        rows("SELECT EarningCode, StartDate, Amount FROM Earnings WHERE EmployeeId = '1001' AND EarningCode = 'BONUS' ORDER BY StartDate"));
    // When the WHERE clause also gives the earning code it goes into the path; without it the
    // driver asks for all of the employee's earnings, three rows here.
    assertTrue(standIn.lastRequest().startsWith("GET /api/v2/companies/C1001/employees/1001/earnings/BONUS/\n"));
    assertEquals(3, rows("SELECT EarningCode FROM Earnings WHERE EmployeeId = '1001'").size());
    assertTrue(standIn.lastRequest().startsWith("GET /api/v2/companies/C1001/employees/1001/earnings/\n"));
  }

  @Test
  void maxGivesTheLargestValue() throws Exception {
    ResultSet rs = statement.executeQuery("SELECT MAX(Rate) AS top FROM AdditionalRates WHERE EmployeeId = '1002'");
    assertEquals("top", rs.getMetaData().getColumnLabel(1));
    assertTrue(rs.next());
    assertEquals(new BigDecimal("32.6"), rs.getBigDecimal("top"));
    assertFalse(rs.next());
    rs = statement.executeQuery("SELECT MIN(Rate) FROM AdditionalRates WHERE EmployeeId = '1003'");
    // Without AS the label is the expression as written; employee 1003 has no rates, yet MIN still
    // yields one row holding null.
    assertEquals("MIN(Rate)", rs.getMetaData().getColumnLabel(1));
    assertTrue(rs.next());
    assertNull(rs.getObject(1));
  }

  @Test
  void insertUpdateAndDeleteChangeWhatIsSelected() throws Exception {
    assertEquals(1, statement.executeUpdate("INSERT INTO AdditionalRates (EmployeeId, RateCode, Rate, EffectiveDate) VALUES ('1003', 'NIGHT', 55.75, '2025-02-01')"));
    assertTrue(standIn.lastRequest().startsWith("PUT /api/v2/companies/C1001/employees/1003/additionalrates/\n"));
    assertEquals(List.of("NIGHT,55.75,2025-02-01"), rows("SELECT RateCode, Rate, EffectiveDate FROM AdditionalRates WHERE EmployeeId = '1003'"));

    assertEquals(1, statement.executeUpdate("UPDATE EmployeeDetailsInternal SET FirstName = 'Anna', HomeAddressCity = 'Chicago' WHERE EmployeeId = '1001'"));
    assertTrue(standIn.lastRequest().startsWith("PATCH /api/v2/companies/C1001/employees/1001/\n"));
    // HomeAddressCity is sent as city inside a homeAddress object; both key orders are accepted
    // because a JSON object's order is not fixed.
    assertTrue(standIn.lastRequest().endsWith("\n{\"firstName\":\"Anna\",\"homeAddress\":{\"city\":\"Chicago\"}}")
        || standIn.lastRequest().endsWith("\n{\"homeAddress\":{\"city\":\"Chicago\"},\"firstName\":\"Anna\"}"), standIn.lastRequest());
    assertEquals(List.of("Anna,Lopez,Chicago,IL"),
        rows("SELECT FirstName, LastName, HomeAddressCity, HomeAddressState FROM EmployeeDetailsInternal WHERE EmployeeId = '1001'"));

    // execute returns false for a DELETE and the changed-row count is read afterwards with
    // getUpdateCount; removing CAR leaves the two BONUS earnings.
    assertFalse(statement.execute("DELETE FROM Earnings WHERE EmployeeId = '1001' AND EarningCode = 'CAR' AND StartDate = '2024-06-01'"));
    assertEquals(1, statement.getUpdateCount());
    assertEquals(List.of("BONUS", "BONUS"), rows("SELECT EarningCode FROM Earnings WHERE EmployeeId = '1001'"));
  }

  @Test
  void errorsReachTheCallerAsSqlExceptions() throws Exception {
    String[][] cases = {
        { "SELECT * FROM Nope", "Unknown table Nope." },
        { "SELECT * FROM sys_tables", "Table sys_tables does not support SELECT." },
        { "SELECT * FROM GetOAuthAccessToken", "GetOAuthAccessToken is a stored procedure: SELECT is not supported on it." },
        { "INSERT INTO Employees (EmployeeId) VALUES ('9')", "Table Employees does not support INSERT." },
        { "SELECT * FROM Earnings", "Table Earnings needs a value for employeeid in the WHERE clause." },
        { "DELETE FROM Earnings WHERE EmployeeId = '1001' AND Nope = 1", "Unknown column Nope in table Earnings." },
        { "SELECT Nope FROM Employees", "Unknown column Nope in table Employees." } };
    // Every case fails inside execute itself, before any rows are read, with exactly the expected
    // message.
    for (String[] c : cases) {
      SQLException e = assertThrows(SQLException.class, () -> statement.execute(c[0]), c[0]);
      assertEquals(c[1], e.getMessage());
    }
    SQLException notFound = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM AdditionalRates WHERE EmployeeId = '4242'"));
    // An HTTP error from the API keeps its status and request path in the message.
    assertTrue(notFound.getMessage().startsWith("The API answered 404 to GET api/v2/companies/C1001/employees/4242"), notFound.getMessage());

    // The token is fetched while connecting, so a wrong secret given in the URL makes
    // getConnection itself fail with the OAuth message.
    SQLException token = assertThrows(SQLException.class, () -> DriverManager.getConnection(url("OAuthClientSecret=wrong")));
    assertTrue(token.getMessage().startsWith("Failed to retrieve OAuth token information. invalid_client: "), token.getMessage());
  }
}
