package gov.va.med.cds.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs how long a piece of work took, one info line per call.
 */
public class PerformanceLog {

  private static final PerformanceLog INSTANCE = new PerformanceLog();

  private final Log log = LogFactory.getLog(PerformanceLog.class);

  private PerformanceLog() {
  }

  public static PerformanceLog getInstance() {
    return INSTANCE;
  }

  public boolean isInfoEnabled() {
    return log.isInfoEnabled();
  }

  /**
   * Writes the elapsed milliseconds (finish less start) with the labels of the work.
   */
  public void logFinishTime(long aStartTime, long aFinishTime, String aMethodName, String aDomainEntryPoint,
          String aTemplateId, String aRequestId, String aSiteId, boolean aSuccess, String aSource) {
    log.info(String.format("elapsedMillis=%d method=%s domainEntryPoint=%s templateId=%s requestId=%s siteId=%s success=%s source=%s",
            aFinishTime - aStartTime, aMethodName, aDomainEntryPoint, aTemplateId, aRequestId, aSiteId, aSuccess, aSource));
  }

}
