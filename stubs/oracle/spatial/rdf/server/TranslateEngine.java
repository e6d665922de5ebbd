// Stand-in for the host's SPARQL-to-SQL translation engine: Jena parses the query, and a SELECT query
// whose WHERE is a group of triple patterns becomes SQL over the network's tables. Nothing else.
package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.Triple;
import org.apache.jena.query.Query;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QueryParseException;
import org.apache.jena.query.Syntax;
import org.apache.jena.riot.out.NodeFmtLib;
import org.apache.jena.shared.PrefixMapping;
import org.apache.jena.sparql.core.TriplePath;
import org.apache.jena.sparql.core.Var;
import org.apache.jena.sparql.syntax.Element;
import org.apache.jena.sparql.syntax.ElementGroup;
import org.apache.jena.sparql.syntax.ElementPathBlock;

import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * In this stub, only a SELECT whose WHERE is one group of plain triple patterns, with no ORDER BY,
 * LIMIT, OFFSET or GROUP BY, becomes SQL. Any other query raises RDFException. Oracle's own
 * translator also handles FILTER, OPTIONAL, these solution modifiers and the other SPARQL 1.1
 * query forms.
 */
public class TranslateEngine {
  private static final String[] TRIPLE_COLUMNS = { "s_id", "p_id", "o_id" };

  private final Connection connection;

  public TranslateEngine(int version, Connection connection) {
    this.connection = connection;
  }

  public void setOptions(String options) {
    // The stand-in translates no option; the client picks the view for ALLOW_DUP=T itself.
  }

  // When the caller gave no graphs, fills the lists with the query's FROM and FROM NAMED graphs.
  public void getSources(String query, Map<String, String> namespaceMap, List<String> defaultGraphs,
      List<String> namedGraphs) throws ParseException {
    Query parsed = parse(query, namespaceMap);
    if (defaultGraphs.isEmpty() && namedGraphs.isEmpty()) {
      for (String uri : parsed.getGraphURIs())
        defaultGraphs.add("<" + uri + ">");
      for (String uri : parsed.getNamedGraphURIs())
        namedGraphs.add("<" + uri + ">");
    }
  }

  public String translateQueryPattern(int[] plist, String query, String[] modelNames,
      String precompIndexName, long precompIdxId, String idxStatus, long[] defaultGraphIds,
      long[] namedGraphIds, long[] defaultModelIds, String[] defaultModels, Map<String, String> namespaceMap,
      String vmViewName, String[][] outNames, int[] outFlags, ArrayList outList, String[] outSql,
      int[] modelTypes, int isRdfViewModel, Map<String, String> params, String networkOwner,
      String networkName) throws SQLException, RDFException, ParseException {
    Query parsed = parse(query, namespaceMap);
    List<Triple> triples = triplePatterns(parsed);
    if (triples == null)
      throw new RDFException("The translate engine stand-in does not support this query: " + query);
    String pfx = QueryUtils.getPfxForRdfObjName(networkOwner, networkName);
    String valueTable = pfx + "RDF_VALUE$";
    String source = (vmViewName != null) ? vmViewName : pfx + "RDF_LINK$";
    long[] modelIds = new long[modelNames.length];
    for (int i = 0; (vmViewName == null) && (i < modelNames.length); i++) {
      modelIds[i] = lookup(connection, "SELECT model_id FROM " + pfx + "RDF_MODEL$ WHERE model_name = ?",
          modelNames[i]);
    }

    StringJoiner from = new StringJoiner(", ", " FROM ", "");
    StringJoiner where = new StringJoiner(" AND ", " WHERE ", "");
    // Each variable's first column; a later occurrence joins to it.
    Map<String, String> varColumns = new HashMap<String, String>();
    for (int i = 0; i < triples.size(); i++) {
      String alias = "t" + i;
      from.add(source + " " + alias);
      if (vmViewName == null)
        where.add(alias + ".model_id IN (" + join(modelIds) + ")");
      if (defaultGraphIds.length > 0)
        where.add(alias + ".g_id IN (" + join(defaultGraphIds) + ")");
      Triple triple = triples.get(i);
      Node[] nodes = { triple.getSubject(), triple.getPredicate(), triple.getObject() };
      for (int j = 0; j < nodes.length; j++) {
        String column = alias + "." + TRIPLE_COLUMNS[j];
        if (nodes[j].isVariable()) {
          String first = varColumns.putIfAbsent(nodes[j].getName(), column);
          if (first != null)
            where.add(column + " = " + first);
        }
        else {
          where.add(column + " = " + lookup(connection, "SELECT value_id FROM " + valueTable
              + " WHERE value_name = ?", NodeFmtLib.strNT(nodes[j])));
        }
      }
    }

    String selectPfx = parsed.isDistinct() ? "SELECT DISTINCT " : "SELECT ";
    StringJoiner select = new StringJoiner(", ", selectPfx, "").setEmptyValue(selectPfx + "1");
    List<String> names = new ArrayList<String>();
    for (Var var : parsed.getProjectVars()) {
      String column = varColumns.get(var.getVarName());
      if (column == null)
        throw new RDFException("The translate engine stand-in projects only pattern variables: " + query);
      String alias = "v" + names.size();
      select.add(alias + ".value_name AS \"" + var.getVarName() + "\"");
      from.add(valueTable + " " + alias);
      where.add(alias + ".value_id = " + column);
      names.add(var.getVarName());
    }
    outNames[0] = names.toArray(new String[0]);
    outSql[0] = select.toString() + from + where;
    return outSql[0];
  }

  // Jena parses the query with the namespace map's prefixes declared beforehand.
  private static Query parse(String query, Map<String, String> namespaceMap) throws ParseException {
    Query parsed = new Query();
    parsed.setPrefixMapping(PrefixMapping.Factory.create().setNsPrefixes(namespaceMap));
    try {
      return QueryFactory.parse(parsed, query, null, Syntax.syntaxSPARQL_11);
    } catch (QueryParseException e) {
      throw new ParseException(e.getMessage());
    }
  }

  // The triple patterns of a SELECT query whose WHERE is a group of them, else null.
  private static List<Triple> triplePatterns(Query query) {
    if (!query.isSelectType() || query.hasOrderBy() || query.hasLimit() || query.hasOffset()
        || query.hasGroupBy() || !(query.getQueryPattern() instanceof ElementGroup))
      return null;
    List<Triple> triples = new ArrayList<Triple>();
    for (Element element : ((ElementGroup) query.getQueryPattern()).getElements()) {
      if (!(element instanceof ElementPathBlock))
        return null;
      for (TriplePath path : ((ElementPathBlock) element).getPattern().getList()) {
        if (!path.isTriple())
          return null;
        triples.add(path.asTriple());
      }
    }
    return triples.isEmpty() ? null : triples;
  }

  private static String join(long[] ids) {
    return Arrays.stream(ids).mapToObj(String::valueOf).collect(Collectors.joining(", "));
  }

  // The first column of the first row that the SQL returns for the value, 0 when there is none.
  static long lookup(Connection connection, String sql, String value) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, value);
      try (ResultSet resultSet = statement.executeQuery()) {
        return resultSet.next() ? resultSet.getLong(1) : 0L;
      }
    }
  }
}
