package cdata.jdbc.paylocity;

import SelroNix.ofc;
import SelroNix.xfc;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * JDBC Statement whose behaviour all comes from xfc; this class only fixes the constructor.
 */
public class PaylocityStatement extends xfc implements Statement {

  /**
   * Result set type, concurrency and holdability reach the base unchanged, without validation
   * here.
   */
  public PaylocityStatement(ofc connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // 2 is the statement kind passed to the base class
    super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
  }
}
