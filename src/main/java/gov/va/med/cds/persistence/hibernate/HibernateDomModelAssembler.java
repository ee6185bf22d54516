/*
 * Merges the XML result elements gathered by a list of query works into one clinical document
 * built around an empty patient template. Each result row is located under its parent by an XPath
 * built from the association's keys. It is then moved there, either as a new child or, for
 * collapsable associations, folded into an existing element of the same name. After all rows are
 * placed, matches of the configured XPath lists are pruned. The response builder and the removal
 * list are injected through setters and must be set before assembleModel runs.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.clinicaldata.vhim400.ClinicalDataResponseInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.QueryAssociationInterface;
import gov.va.med.cds.persistence.QueryWorkInterface;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This class stitches the data responses back together to build the dom4j
 * document model.
 *
 */
public class HibernateDomModelAssembler implements ModelAssemblerInterface {
	
	/**
	 * Supplies the empty document and the clinical root under which every result row is attached.
	 */
	protected ClinicalDataResponseInterface clinicalDataResponse;
  
  /**
   * XPath expressions, relative to the clinical root, whose matches are always detached after
   * assembly.
   */
  protected List<String> removes;
  
  /**
   * XPath expressions whose text-empty matches cause their grandparent to be detached; this pass
   * is skipped when the list is null.
   */
  protected List<String> emptyElementList;
	/**
	 * Assembles dom4j document model
	 * @param entryFilter filter of data to query against
	 * @param queryWork list of query work results
	 * @return dom4j document
	 */
  @Override
  public Document assembleModel(EntryFilterInterface entryFilter, List<QueryWorkInterface> queryWork) {
    Document clinicalDataDocument = clinicalDataResponse.buildEmptyClinicalDocumentWithPatient(entryFilter.getTemplateId(),entryFilter.getRequestId());
    Element clinicalRootElement = clinicalDataResponse.getClinicalRoot(clinicalDataDocument);
    for (QueryWorkInterface work : queryWork) {
      QueryAssociationInterface queryAssociation = work.getQueryAssociation();
      String parentKey = queryAssociation.getParentKey();
      Element results = work.getResults();

      if (results != null && results.hasContent()) {
        for (Element childElement : (List<Element>) results.elements()) {
          // If the association has no parent key, or the row lacks that element, the value stays
          // null and the row is attached directly to the clinical root.
          String parentKeyValue = (parentKey == null) ? null: childElement.elementText(parentKey);
          String xpath = null;
          if (parentKeyValue != null) {
            // For example, root path /doc/root, association parent "order", key "id" and value 42
            // give /doc/root/order[id='42']; only the first match is used.
            xpath = String.format("%s/%s[%s='%s']", clinicalRootElement.getUniquePath(), queryAssociation.getAssociationParent(), queryAssociation.getKey(), parentKeyValue);
          } else {
            xpath = clinicalRootElement.getUniquePath();
          }
          List<Node> nodeList = clinicalRootElement.selectNodes(xpath);
    			Node node = null;
    			if( null != nodeList && !nodeList.isEmpty() ){
    				node = nodeList.get(0);
    			}
					if ((node != null) && node instanceof Element) {
						Element parent = (Element) node;
						if (queryAssociation.isCollapsable()) {
							Element collapseToElement = parent.element(childElement.getName());
							if (collapseToElement != null) {
								for (Node n : (List<Node>) childElement.elements()) {
									// A dom4j node can belong to only one parent, so each node is
									// detached from the results element before it is moved.
									collapseToElement.add(n.detach());
								}
							} else {
								parent.add(childElement.detach());
							}
						} else {
							parent.add(childElement.detach());
						}
					} else {
						// A row whose parent cannot be found stops the whole assembly rather than
						// being dropped.
						throw new ModelAssemblerException(ErrorCodeEnum.MODEL_ASSEMBLER_EXCEPTION_NOT_ALL_RESULTS_ASSEMBLED,
								entryFilter.getDomainEntryPoint(),
								work.getQueryAssociation().getAssociationParent());
					}
				}
      }
    }
    this.removeElements(clinicalRootElement);
    if (emptyElementList != null) {
      removeEmptyElements(clinicalRootElement);
    }
    return clinicalDataDocument;
  }
  /**
   * Removes included collection of elements from parent.
   * @param parent
   */
	protected void removeElements(Element parent) {
    // Runs after every row is placed, so rows attached under a removed element are discarded with
    // it.
    for (String xpath : this.removes) {
      List<Element> elements = (List<Element>) parent.selectNodes(xpath);
      if (elements != null && elements.size() > 0) {
        for (Element element : elements) {
          element.detach();
        }
      }
    }
  }

  protected void removeEmptyElements(Element parent) {
    for (String xpath : this.emptyElementList) {
      List<Element> elements = (List<Element>) parent.selectNodes(xpath);
      if (elements != null && elements.size() > 0) {
        for (Element element : elements) {
          if ((element.getText() == null || element.getText().equals(""))) {
            // Detaches the grandparent of the empty match, not the match itself.
            element.getParent().getParent().detach();
          }
        }
      }
    }
  }
  /**
   * Injection method for clinical data document response
   * @param clinicalDataResponse 
   */
	public void setClinicalDataResponse(ClinicalDataResponseInterface clinicalDataResponse) {
		this.clinicalDataResponse = clinicalDataResponse;
	}
  /**
   * Injection method for removing elements list
   * @param removes 
   */
	public void setRemoves(List<String> removes) {
    this.removes = removes;
  }
  /**
   * Injection method for removing empty elements list
   * @param emptyElementList 
   */
  public void setEmptyElementList(List<String> emptyElementList) {
    this.emptyElementList = emptyElementList;
  }

}
