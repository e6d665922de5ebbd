/*
 * Translates SPARQL queries to SQL and runs SPARQL updates against an RDF model, working over a
 * JDBC connection. Both public paths resolve the network owner and name through QueryUtils, fetch
 * the model's metadata row with getRowSourceInfo, and derive a virtual-model view name and an
 * RDF-view flag from the model type and options. They then hand off to TranslateEngine or
 * UpdateEngine. Query translation also resolves graph URIs to numeric IDs through
 * populateGraphIds, while an update also reads the session schema, user and value-table
 * tablespace. Lookups return values through single-element arrays, and each helper closes its JDBC
 * objects in finally, logging close failures without rethrowing them.
 */
package oracle.spatial.rdf.client;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.spatial.rdf.server.LogUtils;
import oracle.spatial.rdf.server.QueryUtils;
import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.RDFLogger;
import oracle.spatial.rdf.server.SPARQLEngine;
import oracle.spatial.rdf.server.TranslateEngine;
import oracle.spatial.rdf.server.URIset;
import oracle.spatial.rdf.server.UpdateEngine;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * All members are static, so callers use the class without creating instances and no state is
 * shared between calls.
 */
public final class SPARQLClientUtils {
  /**
   * These messages become RDFException text: the first two for the null checks in
   * executeSparqlUpdate, the third when the model lookup finds no row.
   */
  private static final String NULL_MODEL_MSG = "Model names parameter is null.";

  private static final String NULL_SPARQL_MSG = "SPARQL string is null or empty.";

  private static final String MODEL_NOT_EXIST_MSG = "Unable to retrieve model.";

  /**
   * Prepended to every log message written here, so entries can be traced to this class.
   */
  private static final String CLASS_LOG_PFX = SPARQLClientUtils.class.getName() + ": ";

  /**
   * Passed to the translate and update engines as the index status, since no precomputed index is
   * used.
   */
  private static final String DEFAULT_RULES_INDEX_STATUS = "INVALID";

  /**
   * Delegates to the full overload with no logger.
   */
  public static String sparqlToSql(Connection connection, String query, String modelName,
      String options, String[] defaultGraphUris, String[] namedGraphUris,
      Map<String, String> params, String networkOwner, String networkName)
          throws SQLException, RDFException, ParseException {
    return sparqlToSql(connection, query, modelName, options, defaultGraphUris,
        namedGraphUris, params, networkOwner, networkName, null);
  }

  /**
   * Returns the SQL text produced by TranslateEngine.translateQueryPattern for the query against a
   * single model. modelName must not be null, since it is upper-cased without a check; an unknown
   * model ends in RDFException from getRowSourceInfo.
   */
  public static String sparqlToSql(Connection connection, String query, String modelName,
      String options, String[] defaultGraphUris, String[] namedGraphUris,
      Map<String, String> params, String networkOwner, String networkName, RDFLogger logger)
          throws SQLException, RDFException, ParseException {
    String netOwner = QueryUtils.getNetworkOwnerOrMdsys(networkOwner);
    String netName = QueryUtils.getNetworkNameOrEmptyString(networkName);
    String normalizedOptions = "";
    // A null, empty or blank options string leaves normalizedOptions empty. Otherwise it is
    // trimmed, upper-cased and padded with one space on each side, so "allow_dup=t " becomes "
    // ALLOW_DUP=T ", and the contains checks below are then case-insensitive.
    if ((options != null) && (!options.trim().isEmpty())) {
      normalizedOptions = " " + options.trim().toUpperCase() + " ";
    }

    // Builds a multi-line dump of the inputs for the info log; it has no effect on the
    // translation.
    StringBuffer paramsInfo = new StringBuffer().append("\n")
        .append("----------------- sparqlToSql ----------------\n")
        .append("query=[" + query + "]\n")
        .append("model=[" + modelName + "]\n")
        .append("options=[" + normalizedOptions + "]\n")
        .append("defaultUris=").append(Arrays.toString(defaultGraphUris)).append("\n")
        .append("ngUris=[").append(Arrays.toString(namedGraphUris)).append("\n")
        .append("networkOwner=[").append(netOwner).append("]\n")
        .append("networkName=[").append(netName).append("]\n")
        .append("----------------------------------------------\n");

    LogUtils.info(CLASS_LOG_PFX + paramsInfo.toString(), logger);

    TranslateEngine translateEngine = new TranslateEngine(5, connection);
    // Options are set on the engine before populateGraphIds calls getSources on it and before
    // translateQueryPattern runs.
    translateEngine.setOptions(normalizedOptions);

    String idxStatus = DEFAULT_RULES_INDEX_STATUS;

    // Upper-casing, trimming and simpleSQLName with 25 match the normalization in
    // executeSparqlUpdate, so both entry points look up a given model by the same key.
    String simpleModelName = modelName.toUpperCase().trim();
    simpleModelName = QueryUtils.simpleSQLName(simpleModelName, 25);

    // Single-element arrays act as out parameters for getRowSourceInfo; because that method throws
    // when no row matches, the code below only runs with these slots filled from the metadata row.
    long[] modelId = new long[1];
    String[] modelOwner = new String[1];
    String[] modelType = new String[1];
    String[] tableName = new String[1];
    String[] columnName = new String[1];
    String[] vmUniqueView = new String[1];
    String[] vmDupView = new String[1];

    getRowSourceInfo(connection, simpleModelName, modelId, modelOwner, modelType, tableName,
        columnName, vmUniqueView, vmDupView, netOwner, netName, logger);

    String vmViewName = null;

    // For a model of type "V" the view name comes from the virtual model info: the duplicate view
    // when the options contain ALLOW_DUP=T, otherwise the unique view, qualified with the network
    // owner as "owner.view".
    if (modelType[0].equals("V")) {
      if (normalizedOptions.contains("ALLOW_DUP=T"))
        vmViewName = netOwner + "." + QueryUtils.simpleSQLName(vmDupView[0], 30);
      else {
        vmViewName = netOwner + "." + QueryUtils.simpleSQLName(vmUniqueView[0], 30);
      }
    }
    // A model of type "D" is flagged as an RDF view model, setting both isRdfViewModel and
    // modelTypes[0] to 1, unless the options contain RDB2RDF_METADATA=T; every other type leaves
    // both at 0.
    int isRdfViewModel = 0;
    int[] modelTypes = { 0 };
    if ((modelType[0].equals("D")) && (!normalizedOptions.contains("RDB2RDF_METADATA=T"))) {
      isRdfViewModel = 1;
      modelTypes[0] = 1;
    }

    HashMap<String, String> namespaceMap = SPARQLEngine.setupNamespaceMap();

    // populateGraphIds fills these holders with one ID array each for the default and named
    // graphs.
    long[][] defaultGraphIdsHolder = new long[1][];
    long[][] namedGraphIdsHolder = new long[1][];
    populateGraphIds(connection, query, translateEngine, namespaceMap, defaultGraphUris,
        namedGraphUris, defaultGraphIdsHolder, namedGraphIdsHolder);

    long[] defaultGraphIds = defaultGraphIdsHolder[0];
    long[] namedGraphIds = namedGraphIdsHolder[0];
    // No precomputed index (null name, id 0) and no extra default models are used; the out arrays
    // and list are created fresh for each call and not read here once the engine returns.
    int[] plist = null;
    String precompIndexName = null;
    long precompIdxId = 0L;
    long[] defaultModelIds = new long[0];
    String[] modelNames = { simpleModelName };
    String[] defaultModels = new String[0];
    String[][] outNames = new String[1][];
    int[] outFlags = new int[1];
    ArrayList outList = new ArrayList();
    String[] outSql = new String[1];

    String translateInfo = "\nCalling translateQueryPattern:\n            plist=" + Arrays.toString(plist) +
      "\n            query=[" + query + "]\n precompIndexName=[" + precompIndexName + "]\n     precompIdxID=[" + precompIdxId +
      "]\n        idxStatus=[" + idxStatus + "]\n            dGIDs=" + Arrays.toString(defaultGraphIds) +
      "\n            nGIDs=" + Arrays.toString(namedGraphIds) + "\n            dMIDs=" + Arrays.toString(defaultModelIds) +
      "\n          dModels=" + Arrays.toString(defaultModels) + "\n       vmViewName=[" + vmViewName +
      "]\n      model_types=" + Arrays.toString(modelTypes) + "\n     isRdfVWModel=[" + isRdfViewModel + "]";

    LogUtils.info(CLASS_LOG_PFX + translateInfo, logger);

    // The engine's return value is passed straight back; any SQLException, RDFException or
    // ParseException it raises propagates to the caller.
    return translateEngine.translateQueryPattern(plist, query, modelNames, precompIndexName,
        precompIdxId, idxStatus, defaultGraphIds, namedGraphIds, defaultModelIds, defaultModels, namespaceMap, vmViewName, outNames,
        outFlags, outList, outSql, modelTypes, isRdfViewModel, params, netOwner, netName);
  }

  /**
   * Delegates to the full overload with no logger.
   */
  public static boolean executeSparqlUpdate(Connection connection, String update, String modelName,
      String matchModelName, String options, String extraOptions, String networkOwner, String networkName)
          throws SQLException, RDFException, ParseException {
    return executeSparqlUpdate(connection, update, modelName, matchModelName, options,
        extraOptions, networkOwner, networkName, null);
  }

  /**
   * Runs a SPARQL update through UpdateEngine and returns true whenever doUpdate completes; every
   * failure surfaces as an exception instead of a false result. The model receiving changes
   * (apply) and the model read by patterns (match) may differ; when matchModelName is null the
   * apply model is used for both.
   */
  public static boolean executeSparqlUpdate(Connection connection, String update, String modelName,
      String matchModelName, String options, String extraOptions, String networkOwner, String networkName,
      RDFLogger logger)
          throws SQLException, RDFException, ParseException {
    // Both checks run before any database access, so a null model name or update text fails
    // without touching the connection.
    if (modelName == null)
      throw new RDFException(NULL_MODEL_MSG);
    if (update == null) {
      throw new RDFException(NULL_SPARQL_MSG);
    }
    String netOwner = QueryUtils.getNetworkOwnerOrMdsys(networkOwner);
    String netName = QueryUtils.getNetworkNameOrEmptyString(networkName);

    long startTime = System.currentTimeMillis();

    LogUtils.info(CLASS_LOG_PFX + "SPARQL update params: network owner [" + netOwner + "], network name [" +
      netName + "], model [" + modelName + "]", logger);
    LogUtils.info(CLASS_LOG_PFX + "SPARQL update: " + update, logger);

    // Normalized the same way as in sparqlToSql: upper-cased, trimmed, then passed through
    // simpleSQLName with 25.
    String applyModel = modelName.toUpperCase().trim();
    applyModel = QueryUtils.simpleSQLName(applyModel, 25);

    String matchModel = applyModel;
    boolean differentMatchModel = false;
    // A supplied match model name is normalized like the apply model and marks that a second
    // metadata lookup is needed.
    if (matchModelName != null) {
      matchModel = matchModelName.toUpperCase().trim();
      matchModel = QueryUtils.simpleSQLName(matchModel, 25);
      differentMatchModel = true;
    }
    LogUtils.info(CLASS_LOG_PFX + "getting row source info for apply model", logger);

    long[] applyModelId = new long[1];
    String[] applyModelOwner = new String[1];
    String[] applyModelType = new String[1];
    String[] applyTableName = new String[1];
    String[] applyColumnName = new String[1];
    String[] applyVmUniqueView = new String[1];
    String[] applyVmDupView = new String[1];

    // Throws RDFException if the apply model has no metadata row, before any match model lookup.
    getRowSourceInfo(connection, applyModel, applyModelId, applyModelOwner, applyModelType, applyTableName,
        applyColumnName, applyVmUniqueView, applyVmDupView, netOwner, netName, logger);
    long[] matchModelId;
    String[] matchModelOwner;
    String[] matchModelType;
    String[] matchTableName;
    String[] matchColumnName;
    String[] matchVmUniqueView;
    String[] matchVmDupView;
    // A separate match model gets its own lookup, which can also fail with RDFException.
    if (differentMatchModel) {
      LogUtils.info(CLASS_LOG_PFX + "getting row source info for different match model", logger);

      matchModelId = new long[1];
      matchModelOwner = new String[1];
      matchModelType = new String[1];
      matchTableName = new String[1];
      matchColumnName = new String[1];
      matchVmUniqueView = new String[1];
      matchVmDupView = new String[1];

      getRowSourceInfo(connection, matchModel, matchModelId, matchModelOwner, matchModelType, matchTableName,
          matchColumnName, matchVmUniqueView, matchVmDupView, netOwner, netName, logger);
    }
    else {
      // With no separate match model, the apply model's values are copied into fresh match arrays
      // instead of querying again, so the view and type logic below always reads the match arrays.
      LogUtils.info(CLASS_LOG_PFX + "using same row source for match model", logger);

      matchModelId = new long[1];
      matchModelOwner = new String[1];
      matchModelType = new String[1];
      matchTableName = new String[1];
      matchColumnName = new String[1];
      matchVmUniqueView = new String[1];
      matchVmDupView = new String[1];

      matchModelId[0] = applyModelId[0];
      matchModelOwner[0] = applyModelOwner[0];
      matchModelType[0] = applyModelType[0];
      matchTableName[0] = applyTableName[0];
      matchColumnName[0] = applyColumnName[0];
      matchVmUniqueView[0] = applyVmUniqueView[0];
      matchVmDupView[0] = applyVmDupView[0];
    }

    // Unlike sparqlToSql, the options here are only upper-cased, not trimmed or padded; null
    // becomes an empty string, and extraOptions is passed on unchanged.
    String upperOptions = "";
    if (options != null) {
      upperOptions = options.toUpperCase();
    }
    String extra = "";
    if (extraOptions != null) {
      extra = extraOptions;
    }
    String vmViewName = null;

    // The view name and RDF-view flag come from the match model's type, while the apply model
    // supplies the id, owner, table and column given to UpdateEngine.
    if (matchModelType[0].equals("V")) {
      if (upperOptions.contains("ALLOW_DUP=T"))
        vmViewName = netOwner + "." + QueryUtils.simpleSQLName(matchVmDupView[0], 30);
      else {
        vmViewName = netOwner + "." + QueryUtils.simpleSQLName(matchVmUniqueView[0], 30);
      }
    }
    int isRdfViewModel = 0;
    int[] modelTypes = { 0 };
    if ((matchModelType[0].equals("D")) && (!upperOptions.contains("RDB2RDF_METADATA=T"))) {
      isRdfViewModel = 1;
      modelTypes[0] = 1;
    }

    // Each of these lookups returns null when its query yields no row, and that null is passed to
    // UpdateEngine as is.
    String netTablespace = getNetTablespace(connection, netOwner, netName, logger);
    String currentSchema = getCurrentSchema(connection, logger);
    String currentUser = getCurrentUser(connection, logger);

    // Timings are logged in phases: metadata since start, engine setup, update execution, then the
    // total.
    long metadataTime = System.currentTimeMillis();
    LogUtils.info(CLASS_LOG_PFX + "time to get metadata information (ms): " + (metadataTime - startTime), logger);

    // The match model is passed as a one-element name array together with the same INVALID index
    // status used for translation.
    UpdateEngine updateEngine = new UpdateEngine(connection, applyModel, applyModelId[0], applyModelOwner[0],
        applyTableName[0], applyColumnName[0], new String[] { matchModel }, null, 0L, DEFAULT_RULES_INDEX_STATUS, vmViewName,
        isRdfViewModel, upperOptions, extra, currentSchema, currentUser, netTablespace, 0, true, netOwner, netName);

    long initTime = System.currentTimeMillis();
    LogUtils.info(CLASS_LOG_PFX + "Time to initialize update engine (ms): " + (initTime - metadataTime), logger);

    // An exception here skips the remaining timing logs and the return.
    updateEngine.doUpdate(update);

    long endTime = System.currentTimeMillis();
    LogUtils.info(CLASS_LOG_PFX + "Time to execute SPARQL update (ms): " + (endTime - initTime), logger);
    LogUtils.info(CLASS_LOG_PFX + "Total time for SPARQL update (ms): " + (endTime - startTime), logger);

    return true;
  }

  // Looks up the model's metadata and returns each column through the single-element out arrays.
  private static void getRowSourceInfo(Connection connection, String modelName, long[] modelId,
      String[] modelOwner, String[] modelType, String[] tableName, String[] columnName,
      String[] vmUniqueView, String[] vmDupView, String networkOwner, String networkName,
      RDFLogger logger)
          throws SQLException, RDFException {
    // The statement and result set start as null so the finally block can tell which of them were
    // opened.
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try {
      // Table names are built from the network prefix and cannot be bound, so they are
      // concatenated into the SQL, while the model name is bound as a parameter.
      String modelTable = addPfxForRdfObjName("RDF_MODEL$", networkOwner, networkName);
      String vmodelInfoTable = addPfxForRdfObjName("SEM_VMODEL_INFO", networkOwner, networkName);
      // The (+) outer join keeps models that have no virtual model entry, returning them with null
      // view names.
      String sql = "SELECT m.model_id, m.owner, m.model_type, m.table_name, m.column_name, v.unique_view_name, v.duplicate_view_name FROM " +
        modelTable + " m, " + vmodelInfoTable + " v " + "WHERE m.model_name = v.virtual_model_name(+) " +
        "AND m.model_name = ?";
      statement = connection.prepareStatement(sql);
      statement.setString(1, modelName);
      LogUtils.trace(CLASS_LOG_PFX + "RowSourceInfo SQL: " + sql, logger);

      resultSet = statement.executeQuery();

      // Only the first row is read; with no row the miss is logged as an error and RDFException is
      // thrown, leaving the out arrays unset.
      if (resultSet.next()) {
        modelId[0] = resultSet.getLong(1);
        modelOwner[0] = resultSet.getString(2);
        modelType[0] = resultSet.getString(3);
        tableName[0] = resultSet.getString(4);
        columnName[0] = resultSet.getString(5);
        vmUniqueView[0] = resultSet.getString(6);
        vmDupView[0] = resultSet.getString(7);
      } else {
        LogUtils.error(CLASS_LOG_PFX + "Unable to find model: " + modelName, logger);

        throw new RDFException(MODEL_NOT_EXIST_MSG);
      }

      StringBuffer info = new StringBuffer()
        .append("\n").append("---------------- Row Source Info -----------------\n")
        .append("   modelName=[").append(modelName).append("]\n")
        .append("     modelId=[").append(modelId[0]).append("]\n")
        .append("  modelOwner=[").append(modelOwner[0]).append("]\n")
        .append("   modelType=[").append(modelType[0]).append("]\n")
        .append("   tableName=[").append(tableName[0]).append("]\n")
        .append("  columnName=[").append(columnName[0]).append("]\n")
        .append("vmUniqueView=[").append(vmUniqueView[0]).append("]\n")
        .append("   vmDupView=[").append(vmDupView[0]).append("]\n")
        .append("--------------------------------------------------");

      LogUtils.info(CLASS_LOG_PFX + info.toString(), logger);
    }
    finally
    {
      // Close failures are only logged as warnings, so they neither hide an exception thrown from
      // the try block nor fail a lookup that succeeded.
      try {
        if (resultSet != null) {
          resultSet.close();
        }
      } catch (SQLException rsException) {
        LogUtils.warn(CLASS_LOG_PFX + "Exception found closing rs:" + rsException.getMessage(), logger);
      }
      try
      {
        if (statement != null)
          statement.close();
      }
      catch (SQLException psException)
      {
        LogUtils.warn(CLASS_LOG_PFX + "Exception found closing ps:" + psException.getMessage(), logger);
      }
    }
  }

  private static void populateGraphIds(Connection connection, String query, TranslateEngine engine, HashMap<String, String> namespaceMap, String[] defaultGraphUris, String[] namedGraphUris, long[][] defaultGraphIdsOut, long[][] namedGraphIdsOut)
    throws SQLException, RDFException, ParseException
  {
    List<String> defaultGraphs = new ArrayList<String>();
    if (defaultGraphUris != null) {
      for (int i = 0; i < defaultGraphUris.length; i++) {
        defaultGraphs.add("<" + defaultGraphUris[i] + ">");
      }
    }
    List<String> namedGraphs = new ArrayList<String>();
    if (namedGraphUris != null) {
      for (int i = 0; i < namedGraphUris.length; i++) {
        namedGraphs.add("<" + namedGraphUris[i] + ">");
      }
    }

    // The lists are resolved only after getSources, so whatever they hold at that point is what
    // receives IDs.
    engine.getSources(query, namespaceMap, defaultGraphs, namedGraphs);

    URIset uriSet = new URIset();
    for (String graph : defaultGraphs) {
      uriSet.put(graph.substring(1, graph.length() - 1));
    }
    for (String graph : namedGraphs) {
      uriSet.put(graph.substring(1, graph.length() - 1));
    }
    // Every URI from both lists is collected first so that a single resolve call covers them all
    // before any get.
    uriSet.resolve(connection);

    long[] defaultGraphIds = new long[defaultGraphs.size()];
    int i = 0;
    for (String graph : defaultGraphs)
    {
      String id = uriSet.get(graph.substring(1, graph.length() - 1));
      // A URI with no resolved id is given 0; an id string that is not numeric makes
      // Long.parseLong throw NumberFormatException, which propagates.
      if (id != null)
        defaultGraphIds[i] = Long.parseLong(id);
      else {
        defaultGraphIds[i] = 0L;
      }
      i++;
    }

    long[] namedGraphIds = new long[namedGraphs.size()];
    i = 0;
    for (String graph : namedGraphs)
    {
      String id = uriSet.get(graph.substring(1, graph.length() - 1));
      if (id != null)
        namedGraphIds[i] = Long.parseLong(id);
      else {
        namedGraphIds[i] = 0L;
      }
      i++;
    }

    // Results are written through the holders because a method can return only one value.
    defaultGraphIdsOut[0] = defaultGraphIds;
    namedGraphIdsOut[0] = namedGraphIds;
  }

  /**
   * Reads the session's current schema from the USERENV context in a single-row query on dual;
   * returns null if no row comes back.
   */
  private static String getCurrentSchema(Connection connection, RDFLogger logger)
    throws SQLException
  {
    Statement statement = null;
    ResultSet resultSet = null;
    String schema = null;
    try {
      String sql = "select sys_context('userenv','current_schema') from sys.dual";
      statement = connection.createStatement();
      resultSet = statement.executeQuery(sql);
      if (resultSet.next())
        schema = resultSet.getString(1);
    }
    finally
    {
      try {
        if (resultSet != null) {
          resultSet.close();
        }
      } catch (SQLException rsException) {
        LogUtils.warn(CLASS_LOG_PFX + "Exception found closing rs:" + rsException.getMessage(), logger);
      }
      try
      {
        if (statement != null)
          statement.close();
      }
      catch (SQLException stmtException)
      {
        LogUtils.warn(CLASS_LOG_PFX + "Exception found closing stmt:" + stmtException.getMessage(), logger);
      }
    }
    return schema;
  }

  /**
   * Same pattern as getCurrentSchema, but returns USERENV current_user.
   */
  private static String getCurrentUser(Connection connection, RDFLogger logger)
    throws SQLException
  {
    Statement statement = null;
    ResultSet resultSet = null;
    String user = null;
    try {
      String sql = "select sys_context('userenv','current_user') from sys.dual";
      statement = connection.createStatement();
      resultSet = statement.executeQuery(sql);
      if (resultSet.next())
        user = resultSet.getString(1);
    }
    finally
    {
      try {
        if (resultSet != null) {
          resultSet.close();
        }
      } catch (SQLException rsException) {
        LogUtils.warn(CLASS_LOG_PFX + "Exception found closing rs:" + rsException.getMessage(), logger);
      }
      try
      {
        if (statement != null)
          statement.close();
      }
      catch (SQLException stmtException)
      {
        LogUtils.warn(CLASS_LOG_PFX + "Exception found closing stmt:" + stmtException.getMessage(), logger);
      }
    }
    return user;
  }

  /**
   * Finds the tablespace of the network's RDF_VALUE$ table in sys.all_tables, naming the table by
   * the network-name prefix plus RDF_VALUE$; returns null when no matching table is visible.
   */
  private static String getNetTablespace(Connection connection, String networkOwner, String networkName, RDFLogger logger)
    throws SQLException
  {
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    String tablespace = null;

    String valueTable = QueryUtils.getNetworkNamePfx(networkName) + "RDF_VALUE$";
    String owner = QueryUtils.getNetworkOwnerOrMdsys(networkOwner);
    try {
      statement = connection.prepareStatement("select /*+ result_cache dynamic_sampling(0) parallel(1) */ tablespace_name from sys.all_tables where table_name=? and owner=?");

      statement.setString(1, valueTable);
      // The owner goes through QueryUtils.checkRemoveEnclosingQuotes before it is bound and
      // compared with the owner column.
      statement.setString(2, QueryUtils.checkRemoveEnclosingQuotes(owner));
      resultSet = statement.executeQuery();
      if (resultSet.next())
        tablespace = resultSet.getString(1);
    }
    finally
    {
      try {
        if (resultSet != null) {
          resultSet.close();
        }
      } catch (SQLException rsException) {
        LogUtils.warn(CLASS_LOG_PFX + "Exception found closing rs:" + rsException.getMessage(), logger);
      }
      try
      {
        if (statement != null)
          statement.close();
      }
      catch (SQLException psException)
      {
        LogUtils.warn(CLASS_LOG_PFX + "Exception found closing ps:" + psException.getMessage(), logger);
      }
    }
    return tablespace;
  }

  /**
   * Builds a qualified name for a network object: the prefix QueryUtils derives from the resolved
   * owner and name, followed by the object name passed through simpleSQLName with 30.
   */
  private static String addPfxForRdfObjName(String objName, String networkOwner, String networkName)
    throws SQLException
  {
    String owner = QueryUtils.getNetworkOwnerOrMdsys(networkOwner);
    String name = QueryUtils.getNetworkNameOrEmptyString(networkName);

    String prefix = QueryUtils.getPfxForRdfObjName(owner, name);

    return prefix + QueryUtils.simpleSQLName(objName, 30);
  }
}
