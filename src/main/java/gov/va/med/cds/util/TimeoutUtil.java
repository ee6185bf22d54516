package gov.va.med.cds.util;

import gov.va.med.cds.filter.EntryFilterInterface;

import java.util.Map;

/**
 * Looks up the query timeout of a template.
 */
public class TimeoutUtil {

  /**
   * @param aTemplateTimeoutMap seconds, as text, by template id
   * @param anEntryFilter filter whose template id is looked up
   * @param anApplicationName string name of the application
   * @return the template's timeout in seconds, or 0 (no limit) when the map does not name it
   */
  public static long processTimeout(Map<String, String> aTemplateTimeoutMap, EntryFilterInterface anEntryFilter,
          String anApplicationName) {
    String timeout = aTemplateTimeoutMap.get(anEntryFilter.getTemplateId());
    return (timeout == null) ? 0 : Long.parseLong(timeout.trim());
  }

}
