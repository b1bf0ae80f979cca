/*
 * Checks how claim rules built from prefixed settings keys turn token claims into groups and
 * tenants: mapped values, the admin value, unmapped values, string claims split at a delimiter,
 * dotted claim paths and repeated tenants. Each test builds its rules through the rules helper and
 * reads groups from a plain claims map.
 */
package org.camunda.bpm.oidc;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The claim rules as the settings keys build them. */
class ClaimRulesTest {

  /**
   * Takes alternating keys and values, so an odd count throws at keyValues[i + 1]; each key gets
   * OidcSettings.PREFIX, and the lookup handed to of answers null for every name, so only these
   * properties count.
   */
  static ClaimRules rules(String... keyValues) {
    Properties properties = new Properties();
    for (int i = 0; i < keyValues.length; i += 2) {
      properties.setProperty(OidcSettings.PREFIX + keyValues[i], keyValues[i + 1]);
    }
    return OidcSettings.of(properties, name -> null).claimRules();
  }

  static final String[] SAMPLE = {"groups-claim", "groups", "groups.admin", "admins", "groups.mapping.sales", "camunda-sales"};

  /**
   * The list mixes mapped, admin, unmapped and raw camunda-admin values with the number 7, which
   * is not a string.
   */
  static final Map<String, Object> CLAIMS = Map.of("groups", List.of("sales", "admins", "ops", "camunda-admin", 7));

  @Test
  void groupsAreMappedAdminValuesMakeCamundaAdminAndOthersPassButNeverARawCamundaAdmin() {
    ClaimRules rules = rules(SAMPLE);

    // Traced: sales maps to camunda-sales, admins gives camunda-admin and also passes as itself,
    // ops passes, while the raw camunda-admin value and 7 are dropped.
    assertThat(rules.groups(CLAIMS, rules.getGroupsClaim()))
        .containsExactly("camunda-sales", "camunda-admin", "admins", "ops");
  }

  @Test
  void withoutUnmappedValuesOnlyMappedAndAdminGroupsRemain() {
    ClaimRules rules = rules("groups-claim", "groups", "groups.admin", "admins", "groups.mapping.sales", "camunda-sales",
        "groups.include-unmapped", "false");

    // With include-unmapped false, admins and ops are dropped, and the admin value still yields
    // camunda-admin.
    assertThat(rules.groups(CLAIMS, rules.getGroupsClaim())).containsExactly("camunda-sales", "camunda-admin");
  }

  @Test
  void aStringClaimIsSplitAtTheDelimiterAndFoundByItsDottedPathAlsoForRest() {
    ClaimRules rules = rules("groups-claim", "realm_access.roles", "groups-delimiter", ";",
        "groups.mapping.sales", "camunda-sales");
    // Splitting "sales; ops;" at ";" gives "sales", " ops" and an empty piece; the result shows
    // pieces are trimmed and empty ones dropped.
    Map<String, Object> claims = Map.of("realm_access", Map.of("roles", "sales; ops;"));

    // Without a separate setting, the REST claim is the configured groups claim.
    assertThat(rules.getRestGroupsClaim()).isEqualTo("realm_access.roles");
    assertThat(rules.groups(claims, rules.getRestGroupsClaim())).containsExactly("camunda-sales", "ops");
  }

  @Test
  void withoutRulesNeitherGroupsNorTenantsComeFromTheToken() {
    ClaimRules none = rules();
    ClaimRules tenants = rules("tenants.claim", "tenants");

    assertThat(none.mapsGroups(none.getGroupsClaim())).isFalse();
    assertThat(none.mapsTenants()).isFalse();
    // The repeated north appears once, in first-seen order.
    assertThat(tenants.tenants(Map.of("tenants", List.of("north", "south", "north")))).containsExactly("north", "south");
  }
}
