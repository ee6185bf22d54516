package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exceptionframework.ExceptionHandler;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.QueryAssociationInterface;
import gov.va.med.cds.persistence.QueryWorkInterface;
import gov.va.med.cds.template.generated.JaxBMarshallerUnmarshallerInterface;
import gov.va.med.cds.util.PerformanceLog;
import gov.va.med.cds.util.TimeoutUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.query.Query;

/**
 * Query work that runs a named query and collects the results into one
 * element, for a single association. It never throws from run(): every failure goes into the
 * exception list for the caller to read after the run.
 */
public class DefaultQueryWork implements QueryWorkInterface {

  protected static final Log LOGGER = LogFactory.getLog(DefaultQueryWork.class);
  
  protected static PerformanceLog performanceLog = PerformanceLog.getInstance();

  private List<Exception> exceptions = new ArrayList<Exception>();

  private Map<String, String> templateTimeoutMap = null;

  private QueryNameBuilderInterface queryNameBuilder = null;

  private FilterParameterExtractorInterface filterParameterExtractor = null;

  private Map<String, QueryParameterTransformerInterface> parameterTransformerMap = null;

 protected Session session;

  /**
   * Results from every run() call build up in this single element, one marshalled child per row.
   */
  protected Element results = DocumentHelper.createElement("results");

  protected EntryFilterInterface entryFilter;

  protected List<String> personIdentifiers;

  protected QueryAssociationInterface queryAssociation;

  protected Class<?> pointInTimeUserType;

  protected String applicationName;

  protected String siteId;
  
  protected QueryParameterBinderInterface queryParameterBinder = null;
  
  protected JaxBMarshallerUnmarshallerInterface marshallerUnmarshaller;

  /**
   * Preferred constructor with filter and entry point for a query in a patient
   * centric filter.
   * 
   * @param aSession hibernate session from spring that should be injected
   * @param aQueryAssociation query to use
   * @param anEntryFilter filter of data to query against
   * @param aQueryNameBuilder helper to construct the name of the query needed
   * from the filter and query names
   * @param aFilterParameterExtractor helper utility to pull all simple
   * parameter name/value pairs out of the filter for the query
   * @param aParameterTransformerMap allows query specific operations to be
   * performed on the parameters before being put into the parameters map to be
   * set into the query by the ProcessJoinQuery object. String keys of the map
   * must match the parameter value key name and the Object value must
   * implement the QueryParameterTransformerInterface
   * @param aQueryParameterBinder helper utility to bind the parameter
   * name/value pairs into the query
   * @param aPersonIdentifiers a list of ids to determine the list of person
   * centric patient ids
   * @param aPointInTimeUserType
   * @param anApplicationName string name of the application
   * @param aSiteId location of the application deployed
   */
  public DefaultQueryWork(
          Session aSession,
          QueryAssociationInterface aQueryAssociation,
          EntryFilterInterface anEntryFilter,
          QueryNameBuilderInterface aQueryNameBuilder,
          FilterParameterExtractorInterface aFilterParameterExtractor,
          Map<String, QueryParameterTransformerInterface> aParameterTransformerMap,
          QueryParameterBinderInterface aQueryParameterBinder,
          List<String> aPersonIdentifiers,
          Class<?> aPointInTimeUserType,
          String anApplicationName,
          String aSiteId) {
    // Passes no timeout map, so no query timeout is set. It also passes no marshaller, so
    // setMarshallerUnmarshaller must be called before run(), or marshalling fails.
    this(aSession, 
            aQueryAssociation, 
            anEntryFilter, 
            aQueryNameBuilder, 
            aFilterParameterExtractor, 
            aParameterTransformerMap, 
            aQueryParameterBinder, 
            null, 
            aPersonIdentifiers, 
            aPointInTimeUserType, 
            anApplicationName, 
            aSiteId, 
            null);
  }

  /**
   * Preferred constructor with filter and entry point for a query in a patient
   * centric filter.
   * 
   * @param aSession hibernate session from spring that should be injected
   * @param aQueryAssociation query to use
   * @param anEntryFilter filter of data to query against
   * @param aQueryNameBuilder helper to construct the name of the query needed
   * from the filter and query names
   * @param aFilterParameterExtractor helper utility to pull all simple
   * parameter name/value pairs out of the filter for the query
   * @param aParameterTransformerMap allows query specific operations to be
   * performed on the parameters before being put into the parameters map to be
   * set into the query by the ProcessJoinQuery object. String keys of the map
   * must match the parameter value key name and the Object value must
   * implement the QueryParameterTransformerInterface
   * @param aQueryParameterBinder helper utility to bind the parameter
   * name/value pairs into the query
   * @param aPersonIdentifiers a list of ids to determine the list of person
   * centric patient ids
   * @param aPointInTimeUserType
   * @param anApplicationName string name of the application
   * @param aSiteId location of the application deployed
   * @param aMarshallerUnmarshaller
   */
  public DefaultQueryWork(
              Session aSession,
              QueryAssociationInterface aQueryAssociation,
              EntryFilterInterface anEntryFilter,
              QueryNameBuilderInterface aQueryNameBuilder,
              FilterParameterExtractorInterface aFilterParameterExtractor,
              Map<String, QueryParameterTransformerInterface> aParameterTransformerMap,
              QueryParameterBinderInterface aQueryParameterBinder,
              List<String> aPersonIdentifiers,
              Class<?> aPointInTimeUserType,
              String anApplicationName,
              String aSiteId,
              JaxBMarshallerUnmarshallerInterface aMarshallerUnmarshaller) {
    // Passes no timeout map, so the query runs without a timeout unless setTemplateTimeoutMap is
    // called first.
    this(aSession, 
            aQueryAssociation, 
            anEntryFilter, 
            aQueryNameBuilder, 
            aFilterParameterExtractor, 
            aParameterTransformerMap, 
            aQueryParameterBinder, 
            null, 
            aPersonIdentifiers, 
            aPointInTimeUserType, 
            anApplicationName, 
            aSiteId,
            aMarshallerUnmarshaller);
  }
          
  /**
   * Preferred constructor with filter and entry point for a query in a patient
   * centric filter.
   * 
   * @param aSession hibernate session from spring that should be injected
   * @param aQueryAssociation query to use
   * @param anEntryFilter filter of data to query against
   * @param aQueryNameBuilder helper to construct the name of the query needed
   * from the filter and query names
   * @param aFilterParameterExtractor helper utility to pull all simple
   * parameter name/value pairs out of the filter for the query
   * @param aParameterTransformerMap allows query specific operations to be
   * performed on the parameters before being put into the parameters map to be
   * set into the query by the ProcessJoinQuery object. String keys of the map
   * must match the parameter value key name and the Object value must
   * implement the QueryParameterTransformerInterface
   * @param aQueryParameterBinder helper utility to bind the parameter
   * name/value pairs into the query
   * @param aTimeoutMap
   * @param aPersonIdentifiers a list of ids to determine the list of person
   * centric patient ids
   * @param aPointInTimeUserType
   * @param anApplicationName string name of the application
   * @param aSiteId location of the application deployed
   * @param aMarshallerUnmarshaller
   */
  public DefaultQueryWork(
          Session aSession,
          QueryAssociationInterface aQueryAssociation,
          EntryFilterInterface anEntryFilter,
          QueryNameBuilderInterface aQueryNameBuilder,
          FilterParameterExtractorInterface aFilterParameterExtractor,
          Map<String, QueryParameterTransformerInterface> aParameterTransformerMap,
          QueryParameterBinderInterface aQueryParameterBinder,
          Map<String, String> aTimeoutMap,
          List<String> aPersonIdentifiers,
          Class<?> aPointInTimeUserType,
          String anApplicationName,
          String aSiteId,
          JaxBMarshallerUnmarshallerInterface aMarshallerUnmarshaller) {
    this.session = aSession;
    this.entryFilter = anEntryFilter;
    this.queryAssociation = aQueryAssociation;
    this.personIdentifiers = aPersonIdentifiers;
    this.pointInTimeUserType = aPointInTimeUserType;
    this.queryNameBuilder = aQueryNameBuilder;
    this.filterParameterExtractor = aFilterParameterExtractor;
    this.parameterTransformerMap = aParameterTransformerMap;
    this.queryParameterBinder = aQueryParameterBinder;
    this.templateTimeoutMap = aTimeoutMap;
    this.applicationName = anApplicationName;
    this.siteId = aSiteId;
    this.marshallerUnmarshaller = aMarshallerUnmarshaller;
  }
  
  @Override
  public void run() {
    // Start time is taken before the query is prepared, so the logged time covers name lookup and
    // binding as well as the fetch.
    long startTime = System.currentTimeMillis();
    try {
      Query query = prepareQuery(session, queryAssociation.getAssociationName(), entryFilter,
              personIdentifiers);
    
      // A null query means a patient-centric filter had no person identifiers. Nothing is added to
      // the results and no timing is logged.
      if (query != null) {
        if (this.getTemplateTimeoutMap() != null) {
          long queryTimeout =
                  TimeoutUtil.processTimeout(this.getTemplateTimeoutMap(), entryFilter, applicationName);
          // The computed timeout is narrowed to int, because that is the type Query.setTimeout
          // accepts.
          query.setTimeout((int) queryTimeout);
        }
        // Stays true only when the query returns no rows. The SAML check below runs only in that
        // case.
        boolean noDataFound = true;
        for (Object row : query.getResultList()) {
          noDataFound = false;
          Element marshalledElement = marshalObjectToElement(row);
          this.results.add(marshalledElement);
        }

        // Only on a Cache session with a non-empty token is an empty result tested against the
        // token. An invalid token then becomes an error instead of an empty answer. The filter's
        // token must be non-null, because isEmpty() is called on it.
        if (noDataFound && 
                isCacheSession(session) && 
                !entryFilter.getSamlTokenAsString().isEmpty() && 
                (!isSamlTokenValid(entryFilter.getSamlTokenAsString(), session))) {
          // This exception is caught below like any other. It is logged as a failed run and added
          // to the exception list, not passed to the caller.
          throw new SamlTokenValidationException(ErrorCodeEnum.SAML_TOKEN_FAILED_VALIDATION, this.siteId);
        }
            
        long finishTime = System.currentTimeMillis();
        if (performanceLog.isInfoEnabled()) {
          performanceLog.logFinishTime(
                  startTime,
                  finishTime,
                  "DefaultQueryWork.run()",
                  entryFilter.getDomainEntryPoint(),
                  entryFilter.getTemplateId(),
                  entryFilter.getRequestId(),
                  this.siteId,
                  true,
                  "jdbc");
        }
      }
    } catch (Exception ex) {
      // Failed runs are logged with the same labels as successful ones; only the success flag is
      // false.
      long finishTime = System.currentTimeMillis();
      if (performanceLog.isInfoEnabled()) {
        performanceLog.logFinishTime(
                startTime,
                finishTime,
                "DefaultQueryWork.run()",
                entryFilter.getDomainEntryPoint(),
                entryFilter.getTemplateId(),
                entryFilter.getRequestId(),
                this.siteId,
                false,
                "jdbc");
      }
      this.addException(ex, this.applicationName);
    }
  }

  /**
   * The database function returns text, and a result starting with "0" means the token is invalid.
   * Any other first value counts as valid. An empty result list throws, and run() records that as
   * a failure.
   */
  private boolean isSamlTokenValid(String aSamlToken, Session aSession) {
    boolean returnValue = true;
    List<String> samlValidationResult = (List<String>) aSession
            .createNativeQuery("select VISTA.HDSREPSAML_SAMLtest ( :samlToken )")
            .setParameter("samlToken", aSamlToken)
            .list();
    if (samlValidationResult.get(0).startsWith("0")) {
      returnValue = false;
    }
    return returnValue;
  }

  /**
   * Initialized the needed hibernate query with this objects information.
   * 
   * @param aSession hibernate session from JDBC
   * @param anAssociationName query name to use
   * @param anEntryFilter filter of data to query against
   * @param aPersonIdentifiersList a list of ids to determine the list of person
   * centric patient ids
   * @return fully initialized query with parameter bind values
   */
  protected Query prepareQuery(
          Session aSession,
          String anAssociationName,
          EntryFilterInterface anEntryFilter,
          List<String> aPersonIdentifiersList) {
    // Filter parameters are extracted first. Person identifiers are added to the same map
    // afterwards, so a "pids" entry from the filter is replaced.
    Map<String, Object> queryParameterMap = getFilterParameters(anEntryFilter);

    // A patient-centric filter with no identifiers returns null instead of a query that could
    // match nothing or everything.
    if (anEntryFilter.isPatientCentricFilter()) {
      if (aPersonIdentifiersList == null ||
              aPersonIdentifiersList.size() == 0) {
        return null;
      }
      addPatientIdentifiers(anEntryFilter, aPersonIdentifiersList, queryParameterMap);
    }
    String queryName = this.queryNameBuilder.buildQueryName(anEntryFilter, anAssociationName);
    // On a Cache session with a token, the ".samlToken" name is looked up. That query takes the
    // token as an extra bind parameter.
    if (isCacheSession(aSession) && !anEntryFilter.getSamlTokenAsString().isEmpty()) {
      queryName = queryName + ".samlToken";
    }

    Query query = null;

    // Load a named query from Hibernate.
    try {
      query = this.session.getNamedQuery(queryName);
    } catch (Exception ie) {
      // When the specific named query is missing, the template's default query is used instead. If
      // the default is also missing, that exception reaches run() and is recorded there.
      if (isCacheSession(aSession)) {
        // The ".default" is for the default query if the specific one does not exist,
        // with the extra ".samlToken" when a SAML token is present.
        if (!anEntryFilter.getSamlTokenAsString().isEmpty()) {
          queryName = anEntryFilter.getTemplateId() + ".default.samlToken";
        } else {
          queryName = anEntryFilter.getTemplateId() + ".default";
        }
      } else {
        queryName = anEntryFilter.getTemplateId() + ".default";
      }
      query = this.session.getNamedQuery(queryName);
    }
    // The decision is made from the final query name, so a fallback ".default.samlToken" query
    // also gets the token bound.
    if (queryName.contains("samlToken")) {
      query.setParameter("samlTokenAsString", anEntryFilter.getSamlTokenAsString());
    }
    // The binder changes the query in place, so its return value is not needed here.
    queryParameterBinder.bindQueryParameters(query, queryParameterMap, pointInTimeUserType);
    return query;
  }
  
  /**
   * Any dialect other than exactly Oracle12cDialect counts as Cache, including a missing
   * "hibernate.dialect" property.
   */
  private boolean isCacheSession(Session aSession) {
    String dialectAsString =
            (String) aSession.getSessionFactory().getProperties().get("hibernate.dialect");
    if (!"org.hibernate.dialect.Oracle12cDialect".equals(dialectAsString)) {
      return true;
    }
  
    return false;
  }
  
  protected Element marshalObjectToElement(Object aData) throws Exception {
    // Marshals with the row's runtime class, so every mapped entity type has to be known to the
    // marshaller.
    return this.marshallerUnmarshaller.marshalToXmlElement(aData, aData.getClass());
  }

  public boolean isDaemon() {
    return false;
  }

  /**
   * Closes the session if it is still open.
   */
  @Override
  public void release() {
    // A HibernateException on close is recorded like a run failure instead of being thrown.
    try {
      if ((this.session != null) && (this.session.isOpen())) {
        this.session.close();
      }
    } catch (HibernateException e) {
      this.addException(e, applicationName);
    }
  }

  @Override
  public Element getResults() {
    return this.results;
  }

  @Override
  public List<Exception> getExceptions() {
    return this.exceptions;
  }

  @Override 
  public void addException(Exception anException, String anApplicationName) {
    // Logs against the filter's template and request ids, so entryFilter must be non-null even for
    // a failure in release().
    ExceptionHandler.logRootException(anException,
            entryFilter.getTemplateId(),
            entryFilter.getRequestId(),
            anApplicationName);
    this.exceptions.add(anException);
  }

  public void setTemplateTimeoutMap(Map<String, String> aTemplateTimeoutMap) {
    this.templateTimeoutMap = aTemplateTimeoutMap;
  }

  public Map<String, String> getTemplateTimeoutMap() {
    return templateTimeoutMap;
  }

  public void setQueryNameBuilder(QueryNameBuilderInterface aQueryNameBuilder) {
    this.queryNameBuilder = aQueryNameBuilder;
  }

  @Override
  public QueryAssociationInterface getQueryAssociation() {
    return this.queryAssociation;
  }

  /**
   *
   * @param anEntryFilter filter of data to query against
   * @param aPersonIdentifiersList a list of ids to determine the list of person
   * @param queryParameterMap from getFilterParameters method
   */
  protected final void addPatientIdentifiers(
          EntryFilterInterface anEntryFilter,
          List<String> aPersonIdentifiersList,
          Map<String, Object> queryParameterMap) {
    // A "pids" transformer, if configured, decides how the identifiers are put into the map;
    // otherwise the list is stored as it is. Either way the identifiers come from the constructor,
    // and the list argument is not used.
    QueryParameterTransformerInterface personIdentifierParameterTransformer =
            this.parameterTransformerMap.get("pids");
    if (personIdentifierParameterTransformer != null) {
      personIdentifierParameterTransformer.transformAndSetParameter("pids", this.personIdentifiers,
              queryParameterMap);
    } else {
      queryParameterMap.put("pids", this.personIdentifiers);
    }
  }
  
  /**
   * Get the parameter names and values from the filter to bind with.
   * @param anEntryFilter filter of data to query against
   * @return
   */
  protected final Map<String, Object> getFilterParameters(EntryFilterInterface anEntryFilter) {
    return this.filterParameterExtractor.extractNamedParameters(this.parameterTransformerMap, anEntryFilter);
  }

	public JaxBMarshallerUnmarshallerInterface getMarshallerUnmarshaller() {
		return marshallerUnmarshaller;
	}

	public void setMarshallerUnmarshaller(JaxBMarshallerUnmarshallerInterface aMarshallerUnmarshaller) {
		this.marshallerUnmarshaller = aMarshallerUnmarshaller;
	}

}
