package dev.selvanix.engine.performance.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One index found in the database.
 */
public class ExistingIndex {

    protected final String table;
    protected final String name;
    protected final List<String> columns = new ArrayList<>();
    /** One flag per column: {@code TRUE} when NULLs sort before other values, {@code null} when unknown. */
    protected final List<Boolean> nullsFirst = new ArrayList<>();
    protected boolean usable = true;
    /** Normalized predicate of a partial index, or {@code null} for a plain one. */
    protected String predicate;
    /** Access method name (e.g. {@code btree}, {@code bitmap}), or {@code null} when unknown. */
    protected String accessMethod;

    public ExistingIndex(String table, String name) {
        // The table is upper-cased for comparison, and a null table throws. The index name keeps
        // its case.
        this.table = table.toUpperCase(Locale.ROOT);
        this.name = name;
    }

    public ExistingIndex addColumn(String column) {
        return addColumn(column, null);
    }

    public ExistingIndex addColumn(String column, Boolean nullsFirst) {
        // Columns and nullsFirst grow together, one entry each per call, so index i of both lists
        // describes the same column. A null column stays null.
        this.columns.add(column == null ? null : column.toUpperCase(Locale.ROOT));
        this.nullsFirst.add(nullsFirst);
        return this;
    }

    public ExistingIndex usable(boolean usable) {
        this.usable = usable;
        return this;
    }

    public ExistingIndex predicate(String predicate) {
        this.predicate = normalizePredicate(predicate);
        return this;
    }

    /** @param accessMethod name as the database reports it, e.g. {@code BTREE}; stored lower case */
    public ExistingIndex accessMethod(String accessMethod) {
        this.accessMethod = accessMethod == null ? null : accessMethod.toLowerCase(Locale.ROOT);
        return this;
    }

    public String getTable() {
        return table;
    }

    public String getName() {
        return name;
    }

    public List<String> getColumns() {
        // This is a read-only view. It reflects columns added later through addColumn.
        return Collections.unmodifiableList(columns);
    }

    public List<Boolean> getNullsFirst() {
        return Collections.unmodifiableList(nullsFirst);
    }

    public boolean isUsable() {
        return usable;
    }

    /** @return normalized predicate, {@code null} for a plain index. */
    public String getPredicate() {
        return predicate;
    }

    /** @return lower-cased access method name, {@code null} when unknown. */
    public String getAccessMethod() {
        return accessMethod;
    }

    /**
     * Canonical form of a boolean predicate, so two catalog renderings of the
     * same partial index compare equal.
     *
     * <p>Uppercases, drops PostgreSQL type casts ({@code ::text}), parentheses
     * (unless an {@code OR} needs them), brackets and quoting ({@code "..."},
     * backticks), splits conjuncts on
     * {@code AND}, strips all whitespace and sorts the conjuncts, so
     * {@code n = 1 and x is not null} and {@code (X IS NOT NULL and (N = 1))}
     * are recognized as the same.</p>
     *
     * @return the normalized form, or {@code null} for a null or blank predicate
     */
    public static String normalizePredicate(String predicate) {
        if (predicate == null) {
            return null;
        }
        String upper = predicate.toUpperCase(Locale.ROOT);
        // strip type casts such as `'x'::text` or `::character varying`
        upper = upper.replaceAll("::[A-Z_]+(\\s+(VARYING|PRECISION))?", "");
        // Drop grouping parens, brackets and identifier quotes so `((A = 1) and (B = 2))` and
        // `A = 1 and B = 2` normalize alike. Next to an OR the parens decide the grouping, so
        // `(A OR B) AND C` and `A OR (B AND C)` keep them and stay apart.
        upper = upper.replaceAll(upper.matches("(?s).*\\bOR\\b.*") ? "[\\[\\]\"`]" : "[()\\[\\]\"`]", " ");
        List<String> terms = new ArrayList<>();
        // The split needs whitespace around AND. An identifier such as BRAND is not split, and OR
        // is never split, so OR predicates stay one term.
        for (String term : upper.trim().split("\\s+AND\\s+")) {
            // Removing all whitespace makes "N = 1" and "N=1" equal.
            String compact = term.replaceAll("\\s", "");
            if (!compact.isEmpty()) {
                terms.add(compact);
            }
        }
        // A blank predicate, or one made only of brackets, normalizes to null, the same as a plain
        // index.
        if (terms.isEmpty()) {
            return null;
        }
        // Sorting makes conjunct order irrelevant. For example, "x is not null and n = 1" becomes
        // "N=1 AND XISNOTNULL".
        Collections.sort(terms);
        return String.join(" AND ", terms);
    }

    @Override
    public String toString() {
        return name + " on " + table + " " + columns
                + (predicate != null ? " where " + predicate : "")
                + (accessMethod != null ? " using " + accessMethod : "")
                + (usable ? "" : " (unusable)");
    }

}
