package org.camunda.bpm.oidc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The claim rules of a single sign-on - where do the user, his groups and his tenants sit in the token? The groups claim,
 * the mapping to Camunda groups (mapping, admin, include-unmapped) and the user profile claims.
 * <p>
 * Usually built from the settings: {@link OidcSettings#claimRules()}.
 */
public class ClaimRules {

  protected final String groupsClaim;
  protected final String groupsDelimiter;
  protected final String restGroupsClaim;
  protected final List<String> admin;
  protected final Map<String, String> mapping;
  protected final boolean includeUnmapped;
  protected final String tenantsClaim;

  protected final String firstNameClaim;
  protected final String lastNameClaim;
  protected final String emailClaim;

  protected ClaimRules(Builder b) {
    this.groupsClaim = blankToNull(b.groupsClaim);
    // An empty delimiter would make Pattern.quote("") split a string claim into single characters,
    // so null or empty falls back to ",".
    this.groupsDelimiter = b.groupsDelimiter != null && !b.groupsDelimiter.isEmpty() ? b.groupsDelimiter : ",";
    this.restGroupsClaim = blankToNull(b.restGroupsClaim);
    // List.copyOf rejects null elements, so an admin list holding null makes build() throw.
    this.admin = List.copyOf(b.admin);
    this.mapping = Collections.unmodifiableMap(new LinkedHashMap<>(b.mapping));
    this.includeUnmapped = b.includeUnmapped;
    this.tenantsClaim = blankToNull(b.tenantsClaim);
    this.firstNameClaim = b.firstNameClaim;
    this.lastNameClaim = b.lastNameClaim;
    this.emailClaim = b.emailClaim;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** The claim whose values are mapped to Camunda groups. */
  public String getGroupsClaim() {
    return groupsClaim;
  }

  /** The claim for a REST request - falls back to the groups claim. */
  public String getRestGroupsClaim() {
    // A REST request without its own claim uses the login groups claim.
    return restGroupsClaim != null ? restGroupsClaim : groupsClaim;
  }

  /** Is there any group mapping - the given claim, a mapping or admin values? */
  public boolean mapsGroups(String claim) {
    // Only the passed-in claim is checked here, not the groupsClaim field.
    return (claim != null && !claim.isBlank()) || !mapping.isEmpty() || !admin.isEmpty();
  }

  public boolean mapsTenants() {
    return tenantsClaim != null;
  }

  /**
   * The Camunda groups of the user: mapping, admin (-> camunda-admin) and - when the value has no mapping and
   * include-unmapped = true - the raw value. A string claim is split at the delimiter.
   */
  public List<String> groups(Map<String, Object> claims, String claim) {
    // The LinkedHashSet keeps first-seen order and drops duplicates. Two values mapped to the same
    // group give one entry.
    Set<String> result = new LinkedHashSet<>();
    for (String value : values(claims, claim)) {
      String mapped = mapping.get(value);
      // A blank mapping target adds nothing. Because mapped is still non-null, it also keeps the
      // raw value out, so mapping a value to "" drops it.
      if (mapped != null && !mapped.isBlank())
        result.add(mapped.trim());
      // The admin check uses the raw claim value, not the mapped one. A value can be both mapped
      // and admin and then yields both groups.
      if (admin.contains(value))
        result.add("camunda-admin");
      // A raw "camunda-admin" value never passes through as unmapped. Only the admin list or an
      // explicit mapping grants that group.
      if (mapped == null && includeUnmapped && !"camunda-admin".equals(value))
        result.add(value);
    }
    return new ArrayList<>(result);
  }

  /** The tenant values of the claim - empty when no claim is set. A string claim is split at the delimiter. */
  public List<String> tenants(Map<String, Object> claims) {
    if (!mapsTenants())
      return Collections.emptyList();
    // Duplicate tenant values collapse, keeping first-seen order.
    return new ArrayList<>(new LinkedHashSet<>(values(claims, tenantsClaim)));
  }

  public String firstName(Map<String, Object> claims) {
    return string(claims, firstNameClaim);
  }

  public String lastName(Map<String, Object> claims) {
    return string(claims, lastNameClaim);
  }

  public String email(Map<String, Object> claims) {
    return string(claims, emailClaim);
  }

  /** A list claim keeps its elements, a string claim is split at the delimiter. */
  protected List<String> values(Map<String, Object> claims, String claim) {
    Object value = lookup(claims, claim);
    List<String> result = new ArrayList<>();
    // Non-string elements of a list claim, such as numbers or nested objects, are skipped. Any
    // other claim type yields an empty list.
    if (value instanceof Collection<?> collection) {
      for (Object element : collection)
        if (element instanceof String s)
          addTrimmed(result, s);
    } else if (value instanceof String stringValue) {
      // The delimiter is quoted, so "|" or "." split literally. With ",", "a, b,,c" gives [a, b,
      // c], since blanks are dropped after trimming.
      for (String part : stringValue.split(Pattern.quote(groupsDelimiter)))
        addTrimmed(result, part);
    }
    return result;
  }

  /**
   * Reads a claim from a claims map - dotted path allowed ("realm_access.roles"). The literal name wins over the
   * dotted path.
   */
  public static Object lookup(Map<String, Object> claims, String claim) {
    if (claims == null || claim == null || claim.isBlank())
      return null;
    // A literal key wins even when its value is null. The dotted path is then not tried.
    if (claims.containsKey(claim))
      return claims.get(claim);
    Object current = claims;
    // Every segment but the last must hit a Map, otherwise the result is null. The last segment
    // may be of any type.
    for (String part : claim.split("\\.")) {
      if (!(current instanceof Map<?, ?> map))
        return null;
      current = map.get(part);
    }
    return current;
  }

  /** A string claim - blank or a non-string value is no value. */
  public static String string(Map<String, Object> claims, String claim) {
    Object value = lookup(claims, claim);
    // The returned string is not trimmed.
    return value instanceof String s && !s.isBlank() ? s : null;
  }

  protected static void addTrimmed(List<String> result, String value) {
    String trimmed = value.trim();
    if (!trimmed.isEmpty())
      result.add(trimmed);
  }

  protected static String blankToNull(String value) {
    return value == null || value.isBlank() ? null : value.trim();
  }

  public static class Builder {

    protected String groupsClaim;
    protected String groupsDelimiter;
    protected String restGroupsClaim;
    protected List<String> admin = new ArrayList<>();
    protected Map<String, String> mapping = new LinkedHashMap<>();
    protected boolean includeUnmapped = true;
    protected String tenantsClaim;
    protected String firstNameClaim = "given_name";
    protected String lastNameClaim = "family_name";
    protected String emailClaim = "email";

    public Builder groupsClaim(String groupsClaim) {
      this.groupsClaim = groupsClaim;
      return this;
    }

    public Builder groupsDelimiter(String groupsDelimiter) {
      this.groupsDelimiter = groupsDelimiter;
      return this;
    }

    public Builder restGroupsClaim(String restGroupsClaim) {
      this.restGroupsClaim = restGroupsClaim;
      return this;
    }

    public Builder admin(List<String> admin) {
      // The builder copies, so later changes to the caller's list or map do not reach the rules.
      this.admin = admin == null ? new ArrayList<>() : new ArrayList<>(admin);
      return this;
    }

    public Builder mapping(Map<String, String> mapping) {
      this.mapping = mapping == null ? new LinkedHashMap<>() : new LinkedHashMap<>(mapping);
      return this;
    }

    public Builder includeUnmapped(boolean includeUnmapped) {
      this.includeUnmapped = includeUnmapped;
      return this;
    }

    public Builder tenantsClaim(String tenantsClaim) {
      this.tenantsClaim = tenantsClaim;
      return this;
    }

    public Builder firstNameClaim(String firstNameClaim) {
      this.firstNameClaim = firstNameClaim;
      return this;
    }

    public Builder lastNameClaim(String lastNameClaim) {
      this.lastNameClaim = lastNameClaim;
      return this;
    }

    public Builder emailClaim(String emailClaim) {
      this.emailClaim = emailClaim;
      return this;
    }

    public ClaimRules build() {
      return new ClaimRules(this);
    }
  }
}
