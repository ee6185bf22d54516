package gov.va.med.cds.exceptionframework;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs exceptions against the request they happened in.
 */
public class ExceptionHandler {

  private static final Log LOGGER = LogFactory.getLog(ExceptionHandler.class);

  /**
   * Logs, at error level, the innermost cause of the exception.
   */
  public static void logRootException(Exception anException, String aTemplateId, String aRequestId,
          String anApplicationName) {
    Throwable rootCause = anException;
    while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
      rootCause = rootCause.getCause();
    }
    LOGGER.error(String.format("templateId=%s requestId=%s applicationName=%s", aTemplateId, aRequestId,
            anApplicationName), rootCause);
  }

}
