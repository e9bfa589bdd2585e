package cdata.jdbc.paylocity;

import SelroNix.JdbcConnection;
import SelroNix.JdbcStatement;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * JDBC Statement whose behaviour all comes from JdbcStatement; this class only fixes the constructor.
 */
public class PaylocityStatement extends JdbcStatement implements Statement {

  /**
   * Result set type, concurrency and holdability reach the base unchanged, without validation
   * here.
   */
  public PaylocityStatement(JdbcConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // 2 is the statement kind passed to the base class
    super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
  }
}
