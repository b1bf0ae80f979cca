package dev.selvanix.engine.performance.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One recommended index, keyed by the unprefixed table name and the ordered
 * column list.
 */
public class RecommendedIndex {

  public static final String BTREE = "btree";

  protected final String name;
  protected final String table;
  protected final List<String> columns;

  /** Whether the first column is ordered nulls first. */
  protected final boolean nullsFirst;

  /** The partial index predicate, normalized. */
  protected final String partialPredicate;

  /** The partial index predicate as given. */
  protected final String predicateText;

  public RecommendedIndex(String name, String table, String... columns) {
    this(name, table, Arrays.asList(columns), false, null);
  }

  protected RecommendedIndex(String name, String table, List<String> columns, boolean nullsFirst, String partialPredicate) {
    this.name = name;
    // Upper case to match the unprefixed upper-case table names read from the catalog.
    this.table = table.toUpperCase(Locale.ROOT);

    List<String> upper = new ArrayList<>();
    for (String column : columns) {
      upper.add(column.toUpperCase(Locale.ROOT));
    }
    this.columns = Collections.unmodifiableList(upper);

    this.nullsFirst = nullsFirst;
    // The normalized form is compared with the catalog predicate. The given text is kept for
    // toString and for rebuilding copies.
    this.partialPredicate = ExistingIndex.normalizePredicate(partialPredicate);
    this.predicateText = partialPredicate;
  }

  public RecommendedIndex withNullsFirst() {
    // The raw text is passed so that the constructor normalizes it exactly once.
    return new RecommendedIndex(name, table, columns, true, predicateText);
  }

  public RecommendedIndex withPartialPredicate(String predicate) {
    return new RecommendedIndex(name, table, columns, nullsFirst, predicate);
  }

  public String getName() {
    return name;
  }

  public String getTable() {
    return table;
  }

  public List<String> getColumns() {
    return columns;
  }

  public boolean isNullsFirst() {
    return nullsFirst;
  }

  public String getPartialPredicate() {
    return partialPredicate;
  }

  /**
   * Whether an existing index serves this recommendation, whatever its name:
   *
   * - usable and on the same table
   * - btree (or unknown) access method
   * - no predicate, or the recommended partial predicate
   * - the recommended column list forms a prefix of the existing one
   * - for the nulls first order, the first column is not known to be ordered
   *   nulls last
   */
  public boolean isSatisfiedBy(ExistingIndex index) {
    if (!index.isUsable() || !table.equals(index.getTable())) {
      return false;
    }
    if (index.getAccessMethod() != null && !BTREE.equals(index.getAccessMethod())) {
      return false;
    }
    // An index without a predicate covers every row, so it also serves a partial recommendation. A
    // partial existing index serves only the same predicate.
    if (index.getPredicate() != null && !index.getPredicate().equals(partialPredicate)) {
      return false;
    }

    List<String> existing = index.getColumns();
    // Prefix match: (ASSIGNEE_, DUE_DATE_) is served by (ASSIGNEE_, DUE_DATE_, ID_) but not by
    // (DUE_DATE_, ASSIGNEE_).
    if (existing.size() < columns.size()) {
      return false;
    }
    for (int i = 0; i < columns.size(); i++) {
      if (!columns.get(i).equals(existing.get(i))) {
        return false;
      }
    }

    // Only the first column's null order is checked.
    if (nullsFirst) {

      // an unknown direction does not mark the index missing
      Boolean first = index.getNullsFirst().isEmpty() ? null : index.getNullsFirst().get(0);
      if (first != null && !first) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    // Example: "SELVANIX_IDX_JOB_DUEDATE on ACT_RU_JOB (DUEDATE_ NULLS FIRST) where RETRIES_ > 0 and
    // SUSPENSION_STATE_ = 1".
    StringBuilder text = new StringBuilder(name).append(" on ").append(table).append(" (");
    for (int i = 0; i < columns.size(); i++) {
      text.append(i == 0 ? "" : ", ").append(columns.get(i))
          .append((i == 0 && nullsFirst) ? " NULLS FIRST" : "");
    }
    text.append(")");
    if (partialPredicate != null) {
      text.append(" where ").append(predicateText);
    }
    return text.toString();
  }
}
