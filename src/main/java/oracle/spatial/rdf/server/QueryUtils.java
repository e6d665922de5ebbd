package oracle.spatial.rdf.server;

import java.sql.SQLException;

/**
 * Names of a semantic network and its objects.
 */
public final class QueryUtils {
  private static final String DEFAULT_NETWORK_OWNER = "MDSYS";

  public static String getNetworkOwnerOrMdsys(String networkOwner) {
    if ((networkOwner == null) || networkOwner.trim().isEmpty())
      return DEFAULT_NETWORK_OWNER;
    return networkOwner;
  }

  public static String getNetworkNameOrEmptyString(String networkName) {
    if ((networkName == null) || networkName.trim().isEmpty())
      return "";
    return networkName;
  }

  // "" for the default network, else the network name followed by '#'.
  public static String getNetworkNamePfx(String networkName) {
    String name = getNetworkNameOrEmptyString(networkName);
    return name.isEmpty() ? "" : name + "#";
  }

  // The owner's schema and the network name prefix, so MDSYS.RDF_MODEL$ or SCOTT.NET1#RDF_MODEL$.
  public static String getPfxForRdfObjName(String networkOwner, String networkName) {
    return networkOwner + "." + getNetworkNamePfx(networkName);
  }

  // Drops one pair of enclosing double quotes.
  public static String checkRemoveEnclosingQuotes(String name) {
    if ((name != null) && (name.length() >= 2) && name.startsWith("\"") && name.endsWith("\""))
      return name.substring(1, name.length() - 1);
    return name;
  }

  // A letter, then letters, digits, '_', '$' or '#'; the name is cut to maxLength characters.
  public static String simpleSQLName(String name, int maxLength) throws SQLException {
    if ((name == null) || !name.matches("[A-Za-z][A-Za-z0-9_$#]*"))
      throw new SQLException("Not a simple SQL name: " + name);
    return name.length() > maxLength ? name.substring(0, maxLength) : name;
  }
}
