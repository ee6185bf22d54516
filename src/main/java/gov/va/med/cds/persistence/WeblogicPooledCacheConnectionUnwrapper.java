package gov.va.med.cds.persistence;

import com.intersys.jdbc.CacheConnection;

import java.sql.Connection;

import weblogic.jdbc.wrapper.PoolConnection;

/**
 * This implementation uses weblogic classes to do the unwrapping under the
 * assumption that the weblogic JDBC connection pool jar is available.
 * 
 *
 */
public class WeblogicPooledCacheConnectionUnwrapper implements PooledConnectionUnwrapperInterface {

  /**
   * Assumes the connection comes from a WebLogic pool and wraps a Cache connection; any other
   * connection fails with ClassCastException.
   */
  @Override
public Connection unwrap(Connection wrapped) throws Exception
  {
    return (CacheConnection)((PoolConnection) wrapped).getVendorConnection();
  }
  
  
}
