/*
 * Checks that the WebLogic unwrapper returns the Caché connection behind a pooled connection. Two
 * dynamic proxies take the place of the driver and pool objects, so no database or server runs.
 */
package gov.va.med.cds.persistence;

import static org.junit.Assert.assertSame;

import com.intersys.jdbc.CacheConnection;

import java.lang.reflect.Proxy;
import java.sql.Connection;

import org.junit.Test;

import weblogic.jdbc.wrapper.PoolConnection;

public class WeblogicPooledCacheConnectionUnwrapperTest {

  @Test
  public void unwrapsTheCacheConnectionOfAPooledConnection() throws Exception {
    // Every method of this proxy returns null; the test only needs its identity.
    CacheConnection aCacheConnection = (CacheConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { CacheConnection.class }, (proxy, method, args) -> null);
    // This proxy answers every call, whatever the method, with the Caché connection, so any pool
    // method the unwrapper uses to reach it yields that object.
    Connection aPooledConnection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { PoolConnection.class }, (proxy, method, args) -> aCacheConnection);

    // assertSame demands the very same object, not an equal one.
    assertSame(aCacheConnection, new WeblogicPooledCacheConnectionUnwrapper().unwrap(aPooledConnection));
  }

}
