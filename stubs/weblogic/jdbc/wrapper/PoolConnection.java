package weblogic.jdbc.wrapper;

import java.sql.Connection;

/**
 * Stand-in for WebLogic's pooled connection wrapper, which no registry here serves: a connection
 * that hands back the vendor connection it wraps.
 */
public interface PoolConnection extends Connection {

  Connection getVendorConnection();

}
