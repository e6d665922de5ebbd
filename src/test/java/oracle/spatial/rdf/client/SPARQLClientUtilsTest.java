/*
 * Tests SPARQLClientUtils on a new HostDatabase connection per test. Each test starts with model
 * M1 (id 1, type R) registered in the default network's MDSYS.RDF_MODEL$. Updates run through
 * executeSparqlUpdate, and queries are checked by running the SQL that sparqlToSql returns. Every
 * query and update gets PREFIX prepended, so ':a' in the text stands for <e:a> in the expected
 * rows. Results are compared as sorted lists of space-joined value names, so the row order of the
 * generated SQL does not matter.
 */
package oracle.spatial.rdf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import hostdb.HostDatabase;
import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

class SPARQLClientUtilsTest {
  /**
   * Declares the empty prefix as e:, which is why expected values read <e:a>. The trailing space
   * keeps it apart from the text that update and select append.
   */
  private static final String PREFIX = "PREFIX : <e:> ";

  private Connection connection;

  @BeforeEach
  void open() throws SQLException {
    // Each test gets its own connection, and addModel then registers M1 as model 1 of type R,
    // which every test below relies on.
    connection = HostDatabase.open("test");
    addModel("MDSYS.", 1, "M1", "R");
  }

  @AfterEach
  void close() throws SQLException {
    connection.close();
  }

  @Test
  void sparqlToSqlSelectsTheModelsTriples() throws Exception {
    // Only the two :p triples match. The model argument ' m1 ' differs from M1 in case and
    // padding, so the assertion expects the model lookup to ignore both.
    update("INSERT DATA { :a :p :b . :b :p :c . :a :q :c }", "M1", null);
    assertEquals(List.of("<e:a> <e:b>", "<e:b> <e:c>"),
        select("SELECT ?s ?o WHERE { ?s :p ?o }", " m1 ", null, null, null, null));
  }

  @Test
  void executeSparqlUpdateInsertsOnceAndDeletes() throws Exception {
    update("INSERT DATA { :a :p :b }", "M1", null);
    // The repeated insert must leave a single row, because the flip below is expected to yield
    // exactly one reversed triple.
    update("INSERT DATA { :a :p :b }", "M1", null);
    // Both the DELETE and the INSERT use the rows matched before either runs, so :a :p :b becomes
    // :b :p :a and is not kept alongside it.
    update("DELETE { ?s :p ?o } INSERT { ?o :p ?s } WHERE { ?s :p ?o }", "M1", null);
    assertEquals(List.of("<e:b> <e:a>"), select("SELECT ?s ?o WHERE { ?s :p ?o }", "M1", null, null, null, null));
    // Removing the flipped triple leaves M1 with no :p triples.
    update("DELETE DATA { :b :p :a }", "M1", null);
    assertEquals(List.of(), select("SELECT ?s ?o WHERE { ?s :p ?o }", "M1", null, null, null, null));
  }

  @Test
  void differentMatchModelFeedsTheApplyModel() throws Exception {
    // M2 gets id 2 so that its link rows stay apart from M1's.
    addModel("MDSYS.", 2, "M2", "R");
    update("INSERT DATA { :a :p :b }", "M1", null);
    // M2 is the apply model and lower-case 'm1' is the match model. The WHERE reads M1's :p
    // triple, and the new :q triple lands only in M2, as the two assertions check.
    update("INSERT { ?s :q ?o } WHERE { ?s :p ?o }", "M2", "m1");
    assertEquals(List.of("<e:a> <e:b>"), select("SELECT ?s ?o WHERE { ?s :q ?o }", "M2", null, null, null, null));
    assertEquals(List.of(), select("SELECT ?s ?o WHERE { ?s :q ?o }", "M1", null, null, null, null));
  }

  @Test
  void virtualModelReadsItsUniqueOrDuplicateView() throws Exception {
    addModel("MDSYS.", 2, "M2", "R");
    // VM1 has type V. The SEM_VMODEL_INFO row below names VM1_U as its unique view and VM1_D as
    // its duplicate view.
    addModel("MDSYS.", 3, "VM1", "V");
    update("INSERT DATA { :a :p :b }", "M1", null);
    update("INSERT DATA { :a :p :b . :c :p :d }", "M2", null);
    execute("INSERT INTO MDSYS.SEM_VMODEL_INFO VALUES ('VM1', 'VM1_U', 'VM1_D')");
    // VM1_D holds the links of models 1 and 2, so :a :p :b appears twice. VM1_U then drops that
    // duplicate with DISTINCT.
    execute("CREATE VIEW MDSYS.VM1_D AS SELECT g_id, s_id, p_id, o_id FROM MDSYS.RDF_LINK$ WHERE model_id IN (1, 2)");
    execute("CREATE VIEW MDSYS.VM1_U AS SELECT DISTINCT * FROM MDSYS.VM1_D");
    assertEquals(List.of("<e:b>"), select("SELECT ?o WHERE { :a :p ?o }", "VM1", null, null, null, null));
    // Without options the unique view yields one <e:b>, and allow_dup=t switches to VM1_D, which
    // yields two.
    assertEquals(List.of("<e:b>", "<e:b>"),
        select("SELECT ?o WHERE { :a :p ?o }", "VM1", "allow_dup=t", null, null, null));
    // With VM1 as the match model, both distinct :p triples of the two models become :q triples in
    // M1.
    update("INSERT { ?s :q ?o } WHERE { ?s :p ?o }", "M1", "VM1");
    assertEquals(List.of("<e:a> <e:b>", "<e:c> <e:d>"),
        select("SELECT ?s ?o WHERE { ?s :q ?o }", "M1", null, null, null, null));
  }

  @Test
  void graphUrisOrTheQueryFromChooseTheDefaultGraph() throws Exception {
    // M1 holds :a :p :b in graph e:g1 and :a :p :c in graph e:g2.
    update("INSERT DATA { GRAPH :g1 { :a :p :b } GRAPH :g2 { :a :p :c } }", "M1", null);
    String[] g1 = { "e:g1" };
    // With no graph list and no FROM, the triples of both graphs are read.
    assertEquals(List.of("<e:b>", "<e:c>"), select("SELECT ?o WHERE { :a :p ?o }", "M1", null, null, null, null));
    assertEquals(List.of("<e:b>"), select("SELECT ?o WHERE { :a :p ?o }", "M1", null, g1, null, null));
    assertEquals(List.of("<e:c>"), select("SELECT ?o FROM :g2 WHERE { :a :p ?o }", "M1", null, null, null, null));
    // A passed graph list takes precedence over the query's FROM, so g1 is read even though the
    // query names g2.
    assertEquals(List.of("<e:b>"), select("SELECT ?o FROM :g2 WHERE { :a :p ?o }", "M1", null, g1, null, null));
  }

  @Test
  void namedNetworkUsesItsOwnTables() throws Exception {
    // NET1, owned by SCOTT, has its own tables prefixed SCOTT.NET1#, and M1 is registered there
    // again with the same id 1.
    HostDatabase.createNetwork(connection, "SCOTT", "NET1");
    addModel("SCOTT.NET1#", 1, "M1", "R");
    SPARQLClientUtils.executeSparqlUpdate(connection, PREFIX + "INSERT DATA { :a :p :b }", "M1", null, null,
        null, "SCOTT", "NET1");
    assertEquals(List.of("<e:b>"), select("SELECT ?o WHERE { :a :p ?o }", "M1", null, null, "SCOTT", "NET1"));
    // The triple is visible through owner SCOTT and network NET1 but not in the default network's
    // M1, even though both models have id 1.
    assertEquals(List.of(), select("SELECT ?o WHERE { :a :p ?o }", "M1", null, null, null, null));
  }

  @Test
  void errorPaths() {
    RDFException unknown = assertThrows(RDFException.class,
        () -> select("SELECT ?o WHERE { :a :p ?o }", "NOPE", null, null, null, null));
    // An unknown model name fails with this exact message.
    assertEquals("Unable to retrieve model.", unknown.getMessage());
    assertThrows(RDFException.class, () -> update("INSERT DATA { :a :p :b }", "M1", "NOPE"));
    // A null update text is expected to raise an RDFException, not a ParseException.
    assertThrows(RDFException.class,
        () -> SPARQLClientUtils.executeSparqlUpdate(connection, null, "M1", null, null, null, null, null));
    // An unclosed brace is a syntax error in both a query and an update.
    assertThrows(ParseException.class, () -> select("SELECT ?o WHERE {", "M1", null, null, null, null));
    assertThrows(ParseException.class, () -> update("INSERT DATA {", "M1", null));
    // 'M 1' contains a space, and the test expects a SQLException, the type simpleSQLName raises
    // for such a name.
    assertThrows(SQLException.class, () -> select("SELECT ?o WHERE { :a :p ?o }", "M 1", null, null, null, null));
  }

  /**
   * pfx is written directly before RDF_MODEL$, so it must end in '.' or '#', as in 'MDSYS.' or
   * 'SCOTT.NET1#'. The owner is always SCOTT.
   */
  private void addModel(String pfx, long id, String name, String type) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + pfx
        + "RDF_MODEL$ (model_id, owner, model_name, model_type) VALUES (?, 'SCOTT', ?, ?)")) {
      statement.setLong(1, id);
      statement.setString(2, name);
      statement.setString(3, type);
      statement.executeUpdate();
    }
  }

  private void execute(String sql) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      statement.execute(sql);
    }
  }

  /**
   * Updates run in the default network with no options. With a null matchModel, the tests expect
   * the WHERE to read the apply model itself.
   */
  private void update(String update, String model, String matchModel) throws Exception {
    SPARQLClientUtils.executeSparqlUpdate(connection, PREFIX + update, model, matchModel, null, null, null, null);
  }

  // The rows that the SQL of the query returns, each its values joined by a space, sorted.
  private List<String> select(String query, String model, String options, String[] graphs, String owner,
      String name) throws Exception {
    // Only options, graphs, owner and network name vary across tests, and the two arguments before
    // owner are always null here.
    String sql = SPARQLClientUtils.sparqlToSql(connection, PREFIX + query, model, options, graphs, null, null,
        owner, name);
    List<String> rows = new ArrayList<String>();
    try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
      while (resultSet.next()) {
        List<String> row = new ArrayList<String>();
        for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++)
          row.add(resultSet.getString(i));
        rows.add(String.join(" ", row));
      }
    }
    // Sorting makes the comparison independent of the row order of the generated SQL.
    Collections.sort(rows);
    return rows;
  }
}
