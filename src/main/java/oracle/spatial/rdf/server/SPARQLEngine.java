package oracle.spatial.rdf.server;

import java.util.HashMap;

/**
 * Namespaces that a SPARQL query or update may use without declaring them.
 */
public final class SPARQLEngine {
  public static HashMap<String, String> setupNamespaceMap() {
    HashMap<String, String> namespaceMap = new HashMap<String, String>();
    namespaceMap.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
    namespaceMap.put("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
    namespaceMap.put("xsd", "http://www.w3.org/2001/XMLSchema#");
    namespaceMap.put("owl", "http://www.w3.org/2002/07/owl#");
    return namespaceMap;
  }
}
