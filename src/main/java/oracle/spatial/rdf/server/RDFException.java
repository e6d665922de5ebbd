package oracle.spatial.rdf.server;

/**
 * Raised when a semantic network operation cannot be carried out.
 */
public class RDFException extends Exception {
  public RDFException(String message) {
    super(message);
  }
}
