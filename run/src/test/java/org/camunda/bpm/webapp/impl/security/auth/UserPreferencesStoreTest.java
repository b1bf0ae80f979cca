package org.camunda.bpm.webapp.impl.security.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.IntStream;

import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.impl.persistence.entity.IdentityInfoEntity;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import dev.selvanix.run.SelvanixApplication;

/** The rules of the preferences documents and of their rows, on the program's engine. */
@SpringBootTest(classes = SelvanixApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class UserPreferencesStoreTest {

  @Autowired
  ProcessEngine processEngine;

  @Autowired
  IdentityService identityService;

  @Test
  void documentsAreLimitedInKeysDepthAndSize() {
    String keys64 = "{" + String.join(",", numberedKeys(64)) + "}";
    assertThat(UserPreferencesResource.validate(keys64)).isEqualTo(keys64);
    assertRefused("{" + String.join(",", numberedKeys(65)) + "}");

    String depth8 = "{\"a\":" + "[".repeat(8) + "]".repeat(8) + "}";
    assertThat(UserPreferencesResource.validate(depth8)).isEqualTo(depth8);
    assertRefused("{\"a\":" + "[".repeat(9) + "]".repeat(9) + "}");

    assertRefused("{\"a\u0007\":1}");
    assertRefused("{\"a\":\"" + "x".repeat(UserPreferencesResource.MAX_BYTES) + "\"}");
    assertRefused("{\"a\":1} {}");
  }

  @Test
  void aLargeDocumentIsChunkedAndShrinksBack() {
    UserPreferencesStore store = new UserPreferencesStore(processEngine);
    String large = "{\"a\":\"" + "x".repeat(1000) + "\"}";
    store.save("chunkuser", large);

    assertThat(store.load("chunkuser")).isEqualTo(large);
    // 1008 bytes are 1344 Base64 characters: six rows of at most 255
    assertThat(identityService.getUserInfo("chunkuser", UserPreferencesStore.COUNT_KEY)).isEqualTo("6");
    assertThat(identityService.getUserInfo("chunkuser", UserPreferencesStore.KEY_PREFIX + "5")).hasSize(69);

    store.save("chunkuser", "{}");
    assertThat(store.load("chunkuser")).isEqualTo("{}");
    assertThat(identityService.getUserInfoKeys("chunkuser")).containsExactlyInAnyOrder(
        UserPreferencesStore.KEY_PREFIX + "0", UserPreferencesStore.COUNT_KEY, UserPreferencesStore.CHECKSUM_KEY,
        UserPreferencesStore.LOCK_KEY);
  }

  @Test
  void duplicatedRowsAreCompactedToTheDocumentTheyHold() {
    UserPreferencesStore store = new UserPreferencesStore(processEngine);
    store.save("repairuser", "{\"theme\":\"dark\"}");
    insert("repairuser", UserPreferencesStore.KEY_PREFIX + "0", base64("{\"theme\":\"old\"}"));
    insert("repairuser", UserPreferencesStore.COUNT_KEY, "1");

    assertThat(store.load("repairuser")).isEqualTo("{\"theme\":\"dark\"}");
    assertThat(rows(store, "repairuser")).hasSize(3);
    assertThat(store.load("repairuser")).isEqualTo("{\"theme\":\"dark\"}");
  }

  @Test
  void damagedRowsAreDroppedOnlyOnceEveryCombinationWasTried() {
    UserPreferencesStore store = new UserPreferencesStore(processEngine);
    insert("damageduser", UserPreferencesStore.COUNT_KEY, "1");
    insert("damageduser", UserPreferencesStore.KEY_PREFIX + "0", "not base64");
    insert("damageduser", UserPreferencesStore.KEY_PREFIX + "0", base64("[1]"));

    assertThat(store.load("damageduser")).isNull();
    assertThat(rows(store, "damageduser")).isEmpty();

    // 9 x 9 candidates are more than the budget of 64: the rows stay
    insert("untrieduser", UserPreferencesStore.COUNT_KEY, "2");
    for (int i = 0; i < 9; i++) {
      insert("untrieduser", UserPreferencesStore.KEY_PREFIX + "0", "x" + i);
      insert("untrieduser", UserPreferencesStore.KEY_PREFIX + "1", "y" + i);
    }
    assertThat(store.load("untrieduser")).isNull();
    assertThat(rows(store, "untrieduser")).hasSize(19);
  }

  static List<String> numberedKeys(int count) {
    return IntStream.range(0, count).mapToObj(i -> "\"k" + i + "\":" + i).toList();
  }

  static void assertRefused(String document) {
    assertThatThrownBy(() -> UserPreferencesResource.validate(document)).isInstanceOf(IllegalArgumentException.class);
  }

  static String base64(String document) {
    return Base64.getEncoder().encodeToString(document.getBytes(StandardCharsets.UTF_8));
  }

  List<IdentityInfoEntity> rows(UserPreferencesStore store, String userId) {
    return store.execute(commandContext -> store.readRows(commandContext, userId));
  }

  void insert(String userId, String key, String value) {
    new UserPreferencesStore(processEngine).execute(commandContext -> {
      IdentityInfoEntity row = new IdentityInfoEntity();
      row.setUserId(userId);
      row.setType("userinfo");
      row.setKey(key);
      row.setValue(value);
      commandContext.getDbEntityManager().insert(row);
      return null;
    });
  }
}
