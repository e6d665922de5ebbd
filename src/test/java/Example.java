import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import hostdb.HostDatabase;
import oracle.spatial.rdf.client.SPARQLClientUtils;

/**
 * Runs the update given as the first argument on model M1 of a new host database, then prints the
 * SQL of the query given as the second argument and the rows that the SQL returns.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    try (Connection connection = HostDatabase.open("example")) {
      try (PreparedStatement statement = connection.prepareStatement(
          "INSERT INTO MDSYS.RDF_MODEL$ (model_id, owner, model_name, model_type) VALUES (?, ?, ?, ?)")) {
        statement.setLong(1, 1);
        statement.setString(2, "SCOTT");
        statement.setString(3, "M1");
        statement.setString(4, "R");
        statement.executeUpdate();
      }
      SPARQLClientUtils.executeSparqlUpdate(connection, args[0], "M1", null, null, null, null, null);
      String sql = SPARQLClientUtils.sparqlToSql(connection, args[1], "M1", null, null, null, null, null, null);
      System.out.println(sql);
      try (Statement statement = connection.createStatement();
          ResultSet resultSet = statement.executeQuery(sql)) {
        int columns = resultSet.getMetaData().getColumnCount();
        while (resultSet.next()) {
          StringBuilder row = new StringBuilder();
          for (int i = 1; i <= columns; i++)
            row.append(i > 1 ? "\t" : "").append(resultSet.getString(i));
          System.out.println(row);
        }
      }
    }
  }
}
