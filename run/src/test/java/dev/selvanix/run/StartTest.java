/*
 * Starts the application on a random port and checks that the REST API at /engine-rest/engine
 * lists an engine named default.
 */
package dev.selvanix.run;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class StartTest {

  @Autowired
  TestRestTemplate rest;

  @Test
  void restApiListsTheEngine() {
    // The JSON is matched as raw text, so the check relies on the name field being written without
    // spaces around the colon.
    assertThat(rest.getForObject("/engine-rest/engine", String.class)).contains("\"name\":\"default\"");
  }
}
