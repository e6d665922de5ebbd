package oracle.spatial.rdf.server;

import java.util.logging.Level;

/**
 * A logger that a caller may hand in to receive the library's messages.
 */
public interface RDFLogger {
  void log(Level level, String message);
}
