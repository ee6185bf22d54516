package com.intersys.jdbc;

import java.sql.Connection;

/**
 * Stand-in for the Cache JDBC driver's connection, which no registry here serves.
 */
public interface CacheConnection extends Connection {

}
