// Stand-in for the host's SPARQL Update engine: Jena parses the update, and INSERT DATA, DELETE DATA
// and DELETE/INSERT ... WHERE run on the apply model's rows in the network's tables. Nothing else.
package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.jena.graph.Node;
import org.apache.jena.query.QueryParseException;
import org.apache.jena.riot.out.NodeFmtLib;
import org.apache.jena.shared.PrefixMapping;
import org.apache.jena.sparql.core.Quad;
import org.apache.jena.sparql.modify.request.UpdateData;
import org.apache.jena.sparql.modify.request.UpdateDataInsert;
import org.apache.jena.sparql.modify.request.UpdateModify;
import org.apache.jena.update.Update;
import org.apache.jena.update.UpdateFactory;
import org.apache.jena.update.UpdateRequest;

import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * In this stub, LOAD, CLEAR, CREATE, DROP, ADD, MOVE and COPY raise RDFException. Oracle's SPARQL
 * Update runs these operations as well.
 */
public class UpdateEngine {
  private final Connection connection;
  private final long applyModelId;
  private final String[] matchModels;
  private final String vmViewName;
  private final int isRdfViewModel;
  private final String networkOwner;
  private final String networkName;
  private final String pfx;

  public UpdateEngine(Connection connection, String applyModel, long applyModelId, String applyModelOwner,
      String applyTableName, String applyColumnName, String[] matchModels, String precompIndexName,
      long precompIdxId, String idxStatus, String vmViewName, int isRdfViewModel, String options,
      String extraOptions, String currentSchema, String currentUser, String netTablespace, int option,
      boolean flag, String networkOwner, String networkName) {
    this.connection = connection;
    this.applyModelId = applyModelId;
    this.matchModels = matchModels;
    this.vmViewName = vmViewName;
    this.isRdfViewModel = isRdfViewModel;
    this.networkOwner = networkOwner;
    this.networkName = networkName;
    this.pfx = QueryUtils.getPfxForRdfObjName(networkOwner, networkName);
  }

  public void doUpdate(String update) throws SQLException, RDFException, ParseException {
    UpdateRequest request = new UpdateRequest();
    request.setPrefixMapping(PrefixMapping.Factory.create().setNsPrefixes(SPARQLEngine.setupNamespaceMap()));
    try {
      UpdateFactory.parse(request, update);
    } catch (QueryParseException e) {
      throw new ParseException(e.getMessage());
    }
    for (Update operation : request.getOperations()) {
      if (operation instanceof UpdateData data)
        apply(data.getQuads(), Map.of(), operation instanceof UpdateDataInsert);
      else if (operation instanceof UpdateModify modify) {
        // In this stub, a WITH or USING graph of the operation is not passed to the translator, so
        // the WHERE matches the match models' triples in any graph. SPARQL 1.1 Update, which
        // Oracle follows, limits matching to those graphs.
        List<Map<String, String>> rows = match(modify);
        for (Map<String, String> row : rows)
          apply(modify.getDeleteQuads(), row, false);
        for (Map<String, String> row : rows)
          apply(modify.getInsertQuads(), row, true);
      }
      else {
        throw new RDFException("The update engine stand-in does not support: " + operation);
      }
    }
  }

  // The WHERE's solutions over the match models, each a map from variable name to value_name.
  private List<Map<String, String>> match(UpdateModify modify)
      throws SQLException, RDFException, ParseException {
    String[][] names = new String[1][];
    String sql = new TranslateEngine(5, connection).translateQueryPattern(null,
        "SELECT * " + modify.getWherePattern(), matchModels, null, 0L, "INVALID", new long[0], new long[0],
        new long[0], new String[0], SPARQLEngine.setupNamespaceMap(), vmViewName, names, new int[1],
        new ArrayList(), new String[1], new int[] { isRdfViewModel }, isRdfViewModel, null, networkOwner,
        networkName);
    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    try (Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(sql)) {
      while (resultSet.next()) {
        Map<String, String> row = new HashMap<String, String>();
        for (int i = 0; i < names[0].length; i++)
          row.put(names[0][i], resultSet.getString(i + 1));
        rows.add(row);
      }
    }
    return rows;
  }

  // Deletes, or inserts once, the apply model's link row of each quad, its variables bound by row.
  private void apply(List<Quad> quads, Map<String, String> row, boolean insert) throws SQLException {
    String linkTable = pfx + "RDF_LINK$";
    for (Quad quad : quads) {
      Object[] ids = { applyModelId, 0L, 0L, 0L, 0L };
      Node[] nodes = { quad.getGraph(), quad.getSubject(), quad.getPredicate(), quad.getObject() };
      boolean bound = true;
      for (int i = quad.isDefaultGraph() ? 1 : 0; bound && (i < nodes.length); i++) {
        String term = nodes[i].isVariable() ? row.get(nodes[i].getName()) : NodeFmtLib.strNT(nodes[i]);
        bound = (term != null);
        if (bound)
          ids[i + 1] = valueId(term, insert);
      }
      // A template triple with an unbound variable is left out.
      if (!bound)
        continue;
      execute("DELETE FROM " + linkTable
          + " WHERE model_id = ? AND g_id = ? AND s_id = ? AND p_id = ? AND o_id = ?", ids);
      if (insert)
        execute("INSERT INTO " + linkTable + " (model_id, g_id, s_id, p_id, o_id) VALUES (?, ?, ?, ?, ?)", ids);
    }
  }

  // The term's value_id, added to the value table first when add is set; 0 when it has none.
  private long valueId(String term, boolean add) throws SQLException {
    String sql = "SELECT value_id FROM " + pfx + "RDF_VALUE$ WHERE value_name = ?";
    long id = TranslateEngine.lookup(connection, sql, term);
    if ((id == 0L) && add) {
      execute("INSERT INTO " + pfx + "RDF_VALUE$ (value_name) VALUES (?)", term);
      id = TranslateEngine.lookup(connection, sql, term);
    }
    return id;
  }

  private void execute(String sql, Object... values) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++)
        statement.setObject(i + 1, values[i]);
      statement.executeUpdate();
    }
  }
}
