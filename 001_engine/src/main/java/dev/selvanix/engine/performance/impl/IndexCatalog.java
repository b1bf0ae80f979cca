/*
 * Reads the index definitions of a set of tables from the system catalog of one of six database
 * types and groups them as ExistingIndex entries keyed by unprefixed upper-case table name. The
 * constructor splits the configured table prefix into catalog, schema and name parts once.
 * catalogQueries builds the dialect SQL with one placeholder per table (two for MySQL), parameters
 * supplies the values in the same order, and readFromCatalog tries the queries until one succeeds.
 * Every query returns eight columns in one order: table, index, column, position, usable flag,
 * predicate, access method, nulls-first flag. isTimeout lets callers tell a slow catalog from a
 * rejected query.
 */
package dev.selvanix.engine.performance.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the indexes of the given tables from the catalog of the configured
 * database.
 */
public class IndexCatalog {

  /**
   * The type strings the switch in catalogQueries recognizes; any other value yields no query, and
   * readFromCatalog then throws.
   */
  public static final String H2 = "h2";
  public static final String MYSQL = "mysql";
  public static final String POSTGRES = "postgres";
  public static final String ORACLE = "oracle";
  public static final String MSSQL = "mssql";
  public static final String DB2 = "db2";

  /**
   * The bound of a single attempt against the catalog.
   */
  public static final int QUERY_TIMEOUT_SECONDS = 10;

  protected final String databaseType;
  protected final String schema;

  /** The table prefix without its schema and catalog part, in upper case. */
  protected final String namePrefix;

  /** The catalog qualifier of the table prefix (catalog.schema.prefix), or
   * null. */
  protected final String catalog;

  /**
   * Zero or a negative value skips setQueryTimeout, so the driver's default applies.
   */
  protected int queryTimeoutSeconds = QUERY_TIMEOUT_SECONDS;

  /**
   * Example: prefix "db.dbo.app_" gives catalog "db", schema "dbo" and namePrefix "APP_"; "app_"
   * alone leaves catalog and prefix schema null; a null prefix becomes "" and matches every table
   * name.
   */
  public IndexCatalog(String databaseType, String databaseSchema, String tablePrefix) {
    this.databaseType = databaseType;

    String prefix = tablePrefix == null ? "" : tablePrefix.trim();
    String prefixSchema = null;
    String prefixCatalog = null;
    int dot = prefix.lastIndexOf('.');
    if (dot >= 0) {
      prefixSchema = prefix.substring(0, dot);
      prefix = prefix.substring(dot + 1);

      int schemaDot = prefixSchema.lastIndexOf('.');
      if (schemaDot >= 0) {
        prefixCatalog = prefixSchema.substring(0, schemaDot);
        prefixSchema = prefixSchema.substring(schemaDot + 1);
      }
    }
    // An empty catalog part, as in ".dbo.app_", is treated as no catalog.
    this.catalog = (prefixCatalog == null || prefixCatalog.isEmpty()) ? null : prefixCatalog;
    this.namePrefix = prefix.toUpperCase(Locale.ROOT);

    // An explicitly configured schema takes precedence, the one from
    // the table prefix is the fallback
    String configured = databaseSchema != null && !databaseSchema.trim().isEmpty()
        ? databaseSchema.trim() : prefixSchema;

    // no schema means the current schema
    this.schema = configured == null || configured.isEmpty() ? null : configured;
  }

  public String getSchema() {
    return schema;
  }

  public String getNamePrefix() {
    return namePrefix;
  }

  public String getCatalog() {
    return catalog;
  }

  public void setQueryTimeoutSeconds(int queryTimeoutSeconds) {
    this.queryTimeoutSeconds = queryTimeoutSeconds;
  }

  /**
   * Reads the catalog with the first dialect query that works.
   *
   * @return the catalog rows by table (unprefixed upper-case table name)
   * @throws SQLException when the catalog cannot be read with any dialect
   *         query
   */
  public Map<String, List<ExistingIndex>> readFromCatalog(Connection connection, Collection<String> tables)
      throws SQLException {

    // The SQL depends on the table count because each table needs its own placeholder.
    List<String> queries = catalogQueries(tables.size());
    if (queries.isEmpty()) {
      throw new SQLException("no catalog query for database type " + databaseType);
    }

    // the first query that works wins - a query the database rejects falls
    // back to the next one
    SQLException failure = null;
    for (String sql : queries) {
      try {
        return readFromCatalog(connection, tables, sql);
      } catch (SQLException e) {
        // Earlier failures are attached as suppressed to the latest one, so the thrown exception
        // carries every attempt; the identity check avoids self-suppression, which Throwable
        // rejects.
        if (failure != null && failure != e) {
          e.addSuppressed(failure);
        }
        failure = e;

        // Stops after a timeout, and the remaining queries are never tried.
        if (isTimeout(e)) {
          // a second catalog query is not worth a second timeout
          break;
        }
      }
    }
    // Not null here: the list is non-empty and each pass either returns or sets failure.
    throw failure;
  }

  /**
   * Whether the exception chain signals the catalog query hitting its bound -
   * the portable SQLTimeoutException, or a timeout or cancel SQLSTATE.
   */
  public static boolean isTimeout(Throwable e) {
    // Walks the whole cause chain, so a timeout wrapped in a RuntimeException is still recognized.
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t instanceof SQLTimeoutException) {
        return true;
      }
      if (t instanceof SQLException) {
        String state = ((SQLException) t).getSQLState();
        // The timeout or cancel states are compared as exact SQLSTATE strings; any other state
        // counts as an ordinary failure.
        if ("HYT00".equals(state) || "HYT01".equals(state) || "HY008".equals(state)
            || "57014".equals(state) || "70100".equals(state)) {
          return true;
        }
      }
    }
    return false;
  }

  protected Map<String, List<ExistingIndex>> readFromCatalog(Connection connection, Collection<String> tables,
      String sql) throws SQLException {

    // Table, then upper-case index name, then index; insertion order keeps the row order each
    // query sorts by table, index and key position, so columns are added in key order.
    Map<String, Map<String, ExistingIndex>> found = new LinkedHashMap<>();

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      if (queryTimeoutSeconds > 0) {
        statement.setQueryTimeout(queryTimeoutSeconds);
      }
      // Binding order must match the SQL: the schema placeholder comes before the IN list in every
      // query.
      int parameter = 1;
      for (String value : parameters(tables)) {
        statement.setString(parameter++, value);
      }

      try (ResultSet rows = statement.executeQuery()) {
        while (rows.next()) {
          // Rows without a table or index name are skipped.
          String table = unprefixed(rows.getString(1));
          String indexName = rows.getString(2);
          if (table == null || indexName == null) {
            continue;
          }

          // Index names are keyed in upper case, so rows differing only in case merge into the
          // ExistingIndex created from the first row.
          ExistingIndex index = found.computeIfAbsent(table, t -> new LinkedHashMap<>())
              .computeIfAbsent(indexName.toUpperCase(Locale.ROOT), n -> new ExistingIndex(table, indexName));

          String column = rows.getString(3);
          // wasNull separates a SQL null, passed on as an unknown direction, from 0; only the
          // PostgreSQL query returns a non-null value here.
          int nullsFirst = rows.getInt(8);
          index.addColumn(column, rows.wasNull() ? null : (nullsFirst == 1));

          // One row with 0 marks the whole index unusable; this loop never passes true, so later
          // rows cannot undo it.
          if (rows.getInt(5) == 0) {
            index.usable(false);
          }
          index.predicate(rows.getString(6));
          index.accessMethod(rows.getString(7));
        }
      }
    }

    return toLists(found);
  }

  protected List<String> parameters(Collection<String> tables) {
    List<String> parameters = new ArrayList<>();
    // MySQL binds the schema as given and each table twice. Example: prefix "APP_" and table
    // "act_ru_job" give "APP_ACT_RU_JOB" and "app_act_ru_job".
    if (MYSQL.equals(databaseType)) {
      if (schema != null) {
        parameters.add(schema);
      }
      for (String table : tables) {

        // the table name in upper and in lower case
        parameters.add(namePrefix + table.toUpperCase(Locale.ROOT));
        parameters.add((namePrefix + table).toLowerCase(Locale.ROOT));
      }
    } else {
      // Other dialects bind upper case; the PostgreSQL query lower-cases these values in its SQL.
      if (schema != null) {
        parameters.add(schema.toUpperCase(Locale.ROOT));
      }
      for (String table : tables) {
        parameters.add(namePrefix + table.toUpperCase(Locale.ROOT));
      }
    }
    return parameters;
  }

  protected String unprefixed(String tableName) {
    if (tableName == null) {
      return null;
    }
    // Example: with namePrefix "APP_", "app_act_ru_job" becomes "ACT_RU_JOB"; a name without the
    // prefix is kept whole in upper case.
    String upper = tableName.toUpperCase(Locale.ROOT);
    return upper.startsWith(namePrefix) ? upper.substring(namePrefix.length()) : upper;
  }

  protected static Map<String, List<ExistingIndex>> toLists(Map<String, Map<String, ExistingIndex>> found) {
    Map<String, List<ExistingIndex>> result = new LinkedHashMap<>();
    // Copies each table's indexes into a list, keeping their order.
    found.forEach((table, indexes) -> result.put(table, new ArrayList<>(indexes.values())));
    return result;
  }

  /**
   * The catalog queries in order of preference. Empty for an unknown database
   * type or, outside mssql, a catalog-qualified table prefix.
   */
  protected List<String> catalogQueries(int tableCount) {
    // A catalog-qualified prefix yields no query, so readFromCatalog throws and the check is
    // skipped.
    if (catalog != null && !MSSQL.equals(databaseType)) {

      // only the mssql queries address the tables of another catalog
      return Collections.emptyList();
    }

    // Example: two tables give "(?, ?)" and "(lower(?), lower(?))".
    StringBuilder in = new StringBuilder("(");
    StringBuilder lowerIn = new StringBuilder("(");
    for (int i = 0; i < tableCount; i++) {
      in.append(i == 0 ? "?" : ", ?");
      lowerIn.append(i == 0 ? "lower(?)" : ", lower(?)");
    }
    in.append(")");
    lowerIn.append(")");

    // unnest with ordinality numbers the key positions; k.ord <= indnkeyatts drops included
    // columns, and a position with attnum 0 (an expression) gets a null column name through the
    // left join.
    final String POSTGRES_SQL = "select t.relname, i.relname, a.attname, k.ord, "
        + "case when x.indisvalid and x.indisready then 1 else 0 end, "
        + "pg_catalog.pg_get_expr(x.indpred, x.indrelid), am.amname, "
        + "case when ((x.indoption[(k.ord - 1)::int] & 1) <> 0) <> ((x.indoption[(k.ord - 1)::int] & 2) <> 0) "
        + "then 1 else 0 end "
        + "from pg_catalog.pg_index x "
        + "join pg_catalog.pg_class t on t.oid = x.indrelid "
        + "join pg_catalog.pg_class i on i.oid = x.indexrelid "
        + "join pg_catalog.pg_am am on am.oid = i.relam "
        + "join pg_catalog.pg_namespace n on n.oid = t.relnamespace "
        + "cross join lateral unnest(x.indkey) with ordinality as k (attnum, ord) "
        + "left join pg_catalog.pg_attribute a on a.attrelid = t.oid and a.attnum = k.attnum and k.attnum > 0 "
        + "where n.nspname = " + (schema != null ? "lower(?)" : "current_schema()")
        + " and t.relname in " + lowerIn + " "
        + "and k.ord <= x.indnkeyatts order by t.relname, i.relname, k.ord";

    // A null type falls through to the default and gets no query.
    switch (databaseType == null ? "" : databaseType) {
      case POSTGRES:
        return Collections.singletonList(POSTGRES_SQL);

      case MYSQL: {
        StringBuilder names = new StringBuilder("(");
        for (int i = 0; i < tableCount; i++) {
          names.append(i == 0 ? "?, ?" : ", ?, ?");
        }
        names.append(")");

        // A column indexed by prefix length (SUB_PART set) gets a null name, so it never matches a
        // recommended column.
        String select = "select TABLE_NAME, INDEX_NAME, "
            + "case when SUB_PART is null then COLUMN_NAME end, SEQ_IN_INDEX, ";
        String from = ", null, null, null "
            + "from information_schema.STATISTICS where TABLE_SCHEMA = "
            + (schema != null ? "?" : "database()")
            + " and TABLE_NAME in " + names
            + " order by TABLE_NAME, INDEX_NAME, SEQ_IN_INDEX";

        // Tried in order: a server lacking IGNORED rejects the first query, and one lacking
        // IS_VISIBLE rejects the second, which then falls back to the plain query.
        return Arrays.asList(

            // ignored indexes are not usable
            select + "case when IGNORED = 'YES' then 0 else 1 end" + from,

            // invisible indexes are not usable
            select + "case when IS_VISIBLE = 'NO' then 0 else 1 end" + from,

            // without a visibility column
            select + "1" + from
        );
      }

      case H2:

        // schema and table names are compared in upper case
        return Collections.singletonList(
            "select TABLE_NAME, INDEX_NAME, COLUMN_NAME, ORDINAL_POSITION, "
            + "1, null, null, null "
            + "from INFORMATION_SCHEMA.INDEX_COLUMNS where upper(TABLE_SCHEMA) = "
            + (schema != null ? "?" : "upper(current_schema)")
            + " and upper(TABLE_NAME) in " + in
            + " order by TABLE_NAME, INDEX_NAME, ORDINAL_POSITION");

      case MSSQL: {
        // The catalog is quoted in brackets with ']' doubled, so the name cannot end the
        // identifier early.
        String db = catalog == null ? "" : "[" + catalog.replace("]", "]]") + "].";
        return Collections.singletonList(
            "select t.name, i.name, c.name, ic.key_ordinal, "
            + "case when i.is_disabled = 0 and i.is_hypothetical = 0 then 1 else 0 end, "
            + "case when i.has_filter = 1 then coalesce(i.filter_definition, 'filtered') end, null, null "
            + "from " + db + "sys.indexes i "
            + "join " + db + "sys.tables t on t.object_id = i.object_id "
            + "join " + db + "sys.schemas s on s.schema_id = t.schema_id "
            + "join " + db + "sys.index_columns ic on ic.object_id = i.object_id and ic.index_id = i.index_id "
            + "join " + db + "sys.columns c on c.object_id = ic.object_id and c.column_id = ic.column_id "
            + "where upper(s.name) = " + (schema != null ? "?" : "upper(schema_name())")
            + " and upper(t.name) in " + in
            + " and ic.key_ordinal > 0 and i.type in (1, 2) "
            + "order by t.name, i.name, ic.key_ordinal");
      }

      // TABLE_OWNER is compared with the upper-cased schema binding or the session's current
      // schema.
      case ORACLE:
        return Collections.singletonList(
            "select c.TABLE_NAME, c.INDEX_NAME, c.COLUMN_NAME, c.COLUMN_POSITION, "
            + "case when i.STATUS = 'UNUSABLE' or i.VISIBILITY = 'INVISIBLE' then 0 else 1 end, "
            + "null, null, null "
            + "from ALL_IND_COLUMNS c "
            + "join ALL_INDEXES i on i.OWNER = c.INDEX_OWNER and i.INDEX_NAME = c.INDEX_NAME "
            + "where c.TABLE_OWNER = " + (schema != null ? "?" : "sys_context('USERENV', 'CURRENT_SCHEMA')")
            + " and c.TABLE_NAME in " + in
            + " order by c.TABLE_NAME, c.INDEX_NAME, c.COLUMN_POSITION");

      // Typed null casts give the three missing columns a defined type.
      case DB2:

        // include columns (COLORDER 'I') are not key columns
        return Collections.singletonList(
            "select i.TABNAME, i.INDNAME, c.COLNAME, c.COLSEQ, 1, "
            + "cast(null as varchar(1)), cast(null as varchar(1)), cast(null as integer) "
            + "from SYSCAT.INDEXES i "
            + "join SYSCAT.INDEXCOLUSE c on c.INDSCHEMA = i.INDSCHEMA and c.INDNAME = i.INDNAME "
            + "where i.TABSCHEMA = " + (schema != null ? "?" : "current schema")
            + " and i.TABNAME in " + in
            + " and c.COLORDER <> 'I' order by i.TABNAME, i.INDNAME, c.COLSEQ");

      default:
        return Collections.emptyList();
    }
  }
}
