package gov.va.med.cds.persistence;

import java.sql.Connection;

/**
 * Hands back the vendor connection that a pooled connection wraps.
 */
public interface PooledConnectionUnwrapperInterface {

  Connection unwrap(Connection wrapped) throws Exception;

}
