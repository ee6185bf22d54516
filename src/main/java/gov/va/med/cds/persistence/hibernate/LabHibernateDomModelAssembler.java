/*
 * Builds the same clinical document as its parent assembler but tolerates looser matches between
 * result rows and their parents. A row whose parent XPath matches nothing is skipped, and a row
 * matching several parents is cloned into each of them. A single match moves the row as the parent
 * class does. After placement it runs the inherited removals, then optionally drops empty leaf
 * elements and, for each configured XPath, an ancestor of an empty match at a configured depth;
 * these extra passes are skipped when their settings are null.
 */
package gov.va.med.cds.persistence.hibernate;

import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.filter.EntryFilterInterface;
import gov.va.med.cds.persistence.QueryAssociationInterface;
import gov.va.med.cds.persistence.QueryWorkInterface;

import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Builds the DOM4J document template based data retrieved from Hibernate.
 */
public class LabHibernateDomModelAssembler extends HibernateDomModelAssembler implements ModelAssemblerInterface {

  /**
   * XPath expressions whose matches are detached when they have neither text nor child elements.
   */
  protected List<String> emptyLeafElementList;
  /**
   * Maps an XPath to a depth, held as a decimal string, that names which ancestor of an empty
   * match is detached.
   */
  private Map<String, String> emptyElementsToBeRemovedMap;
  
  public void setEmptyLeafElementList(List<String> emptyLeafElementList) {
    this.emptyLeafElementList = emptyLeafElementList;
  }
  
  public void setEmptyElementsToBeRemovedMap(Map<String, String> emptyElementsToBeRemovedMap) {
    this.emptyElementsToBeRemovedMap = emptyElementsToBeRemovedMap;
  }

  /**
   * Repeats the parent's placement loop instead of delegating to it, because here rows are skipped
   * or duplicated where the parent would throw or move them once.
   */
  @Override
  public Document assembleModel(EntryFilterInterface entryFilter, List<QueryWorkInterface> queryWork) {
    Document clinicalDataDocument = clinicalDataResponse.buildEmptyClinicalDocumentWithPatient(entryFilter.getTemplateId(),
            entryFilter.getRequestId());
    Element clinicalRootElement = clinicalDataResponse.getClinicalRoot(clinicalDataDocument);
    
    for (QueryWorkInterface work : queryWork) {
      QueryAssociationInterface queryAssociation = work.getQueryAssociation();
      String parentKey = queryAssociation.getParentKey();
      Element results = work.getResults();

      if (results != null && results.hasContent()) {
        for (Element childElement : (List<Element>) results.elements()) {
          String parentKeyValue =(parentKey == null) ? null : childElement.elementText(parentKey);
          String xpath = null;
          if (parentKeyValue != null) {
            // Same XPath form as the parent, e.g. /doc/root/result[id='7'] for association parent
            // "result", key "id" and value 7.
            xpath = String.format("%s/%s[%s='%s']", clinicalRootElement.getUniquePath(), queryAssociation.getAssociationParent(), queryAssociation.getKey(), parentKeyValue);
          } else {
            xpath = clinicalRootElement.getUniquePath();
          }
          List<Node> nodeList = clinicalRootElement.selectNodes(xpath);
          // When no parent matches, this row is skipped, without raising an error.
          if(nodeList != null && nodeList.size()==0){
            // Skipping here also keeps the branch below from reading element zero of an empty
            // list.
            continue;
          }
          if(nodeList != null && nodeList.size() >1) {
            for(Node node : nodeList) {
              if ((node != null) && node instanceof Element) {
                Element parent = (Element) node;
                if (queryAssociation.isCollapsable()) {
                  Element collapseToElement = parent.element(childElement.getName());
                  if (collapseToElement != null) {
                    for (Node n : (List<Node>) childElement.elements()) {
                      // Clones are added because the same row must appear under every matching
                      // parent; the originals stay in the results element.
                      collapseToElement.add((Element)n.clone());
                    }     
                    } else {
                      parent.add((Element)childElement.clone());
                    }
                    } else {
                      parent.add((Element)childElement.clone());
                    }
              }else{
                  throw new ModelAssemblerException(ErrorCodeEnum.MODEL_ASSEMBLER_EXCEPTION_NOT_ALL_RESULTS_ASSEMBLED,
                                entryFilter.getDomainEntryPoint(),
                                work.getQueryAssociation().getAssociationParent());
                }
              }
          }else{
            // With a non-null list this branch sees exactly one match, since empty lists were
            // skipped and larger ones handled above.
            Node node = null;
            if( null != nodeList ){
              node = nodeList.get(0);
            }
            if ((node != null) && node instanceof Element) {
            Element parent = (Element) node;
            if (queryAssociation.isCollapsable()) {
              Element collapseToElement = parent.element(childElement.getName());
              if (collapseToElement != null) {
                for (Node n : (List<Node>) childElement.elements()) {
                  // Detach moves the node out of the results element, since a dom4j node may have
                  // only one parent.
                  collapseToElement.add(n.detach());
                }
                } else {
                  parent.add(childElement.detach());
                }
                } else {
                  parent.add(childElement.detach());
                }
                } else {
                  throw new ModelAssemblerException(ErrorCodeEnum.MODEL_ASSEMBLER_EXCEPTION_NOT_ALL_RESULTS_ASSEMBLED,
                            entryFilter.getDomainEntryPoint(),
                            work.getQueryAssociation().getAssociationParent());
                }
          }
        }
      }
    }
    // Inherited removals run first, then the optional leaf and ancestor passes, each selecting
    // against the tree left by the earlier ones.
    this.removeElements(clinicalRootElement);
    if (emptyElementList != null) {
      removeEmptyElements(clinicalRootElement);
    }
    if (emptyLeafElementList != null) {
      removeEmptyLeafElements(clinicalRootElement);
      }
    if (emptyElementsToBeRemovedMap != null) {
      removeParentElement(clinicalRootElement);
      }
    
    return clinicalDataDocument;
  }
  
  private void removeEmptyLeafElements(Element parent) {
    for (String xpath : this.emptyLeafElementList) {
      List<Element> elements = (List<Element>) parent.selectNodes(xpath);
      if (elements != null && elements.size() > 0) {
        for (Element element : elements) {
          // A match counts as empty only when it has no text and no child elements.
          if ((element.getText() == null || element.getText().equals("")) && (element.elements().size() == 0)) {
            element.detach();
          }
        }
      }
    }
  }
  
  private void removeParentElement(Element root) {
    for (String key : emptyElementsToBeRemovedMap.keySet()) {
      // Integer.valueOf throws NumberFormatException for a non-numeric depth, which ends the
      // assembly with that exception.
      int levelOfDepth = Integer.valueOf(emptyElementsToBeRemovedMap.get(key));
      List<Element> elements = (List<Element>) root.selectNodes(key);
      if (elements != null && elements.size() > 0) {
        for (Element element : elements) {
          if ((element.getText() == null || element.getText().equals("")) && (element.elements().size() == 0)) {
            // A depth of N detaches the Nth ancestor of the empty match.
            Element ancestor = element;
            for(int i=0; i<levelOfDepth;i++) {
              ancestor = ancestor.getParent();
              }
            // For example, depth 0 detaches the match itself, depth 1 its parent and depth 2 its
            // grandparent.
            ancestor.detach();
          }
        }
      }
    }
    }
}
