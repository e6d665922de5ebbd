package oracle.spatial.rdf.server.parser.sparql;

/**
 * Raised when a SPARQL query or update has a syntax error.
 */
public class ParseException extends Exception {
  public ParseException(String message) {
    super(message);
  }
}
