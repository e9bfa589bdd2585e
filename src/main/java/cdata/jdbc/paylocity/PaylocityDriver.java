/*
 * Registers itself with DriverManager when the class loads and answers only URLs that start with
 * jdbc:paylocity:, ignoring case. Both connect and getPropertyInfo pass the URL through merge,
 * which lays the URL's Name=Value pairs over a copy of the caller's Properties, so a key given in
 * the URL wins over the same key in Properties. connect hands the merged set to JdbcConnection.
 */
package cdata.jdbc.paylocity;

import SelroNix.JdbcConnection;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver DriverManager finds: URLs "jdbc:paylocity:" followed by "Name=Value;" pairs, which
 * are merged over the given Properties.
 */
public class PaylocityDriver implements Driver {
  private static final String PREFIX = "jdbc:paylocity:";
  private static final String[] PROPERTIES = { "URL", "OAuthClientId", "OAuthClientSecret", "CompanyId" };

  static {
    try {
      DriverManager.registerDriver(new PaylocityDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    // Returning null for a URL of another kind lets DriverManager go on to its other registered
    // drivers, as the Driver contract expects.
    if (!acceptsURL(url)) return null;
    return new JdbcConnection(merge(url, info));
  }

  public boolean acceptsURL(String url) {
    return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    Properties merged = merge(url, info);
    DriverPropertyInfo[] result = new DriverPropertyInfo[PROPERTIES.length];
    for (int i = 0; i < PROPERTIES.length; i++) {
      // A key set neither in the URL nor in the Properties is reported with a null value.
      result[i] = new DriverPropertyInfo(PROPERTIES[i], merged.getProperty(PROPERTIES[i]));
    }
    return result;
  }

  private static Properties merge(String url, Properties info) {
    Properties merged = new Properties();
    if (info != null) merged.putAll(info);
    if (url != null && url.length() > PREFIX.length()) {
      for (String pair : url.substring(PREFIX.length()).split(";")) {
        int eq = pair.indexOf('=');
        if (eq > 0) merged.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
      }
    }
    return merged;
  }

  public int getMajorVersion() { return 1; }

  public int getMinorVersion() { return 0; }

  public boolean jdbcCompliant() { return false; }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("The driver does not log.");
  }
}
