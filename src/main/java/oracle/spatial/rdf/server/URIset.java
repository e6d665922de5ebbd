package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * A set of URIs whose value ids are looked up together in the default network's value table.
 */
public class URIset {
  private final Map<String, String> ids = new HashMap<String, String>();

  public void put(String uri) {
    ids.put(uri, null);
  }

  public void resolve(Connection connection) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(
        "SELECT value_id FROM MDSYS.RDF_VALUE$ WHERE value_name = ?")) {
      for (Map.Entry<String, String> entry : ids.entrySet()) {
        statement.setString(1, "<" + entry.getKey() + ">");
        try (ResultSet resultSet = statement.executeQuery()) {
          entry.setValue(resultSet.next() ? resultSet.getString(1) : null);
        }
      }
    }
  }

  // The value id, null for a URI that has none.
  public String get(String uri) {
    return ids.get(uri);
  }
}
