/*
 * Evaluates JavaScript DMN decisions in the running engine and checks that object, array, Date and
 * Set results come back as plain Java maps, lists, dates and sets. The decision table builds its
 * input as an object, matches on the second item and outputs a nested object. The literal decision
 * returns an object holding a Date and a Set.
 */
package dev.selvanix.run;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.camunda.bpm.engine.DecisionService;
import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.engine.variable.Variables;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DmnJavaScriptTest {

  /**
   * &gt; is the XML escape of >, so the rule reads cellInput.items[1] > 10. The input object holds
   * amount and twice amount.
   */
  static final String DMN = """
      <definitions xmlns="https://www.omg.org/spec/DMN/20191111/MODEL/" id="js" name="js" namespace="selvanix">
        <decision id="jsOrder" name="order">
          <decisionTable id="table">
            <input id="input">
              <inputExpression id="inputExpression" expressionLanguage="javascript">
                <text>({customer: customer, items: [amount, amount * 2]})</text>
              </inputExpression>
            </input>
            <output id="output" name="offer"/>
            <rule id="rule">
              <inputEntry id="inputEntry" expressionLanguage="javascript"><text>cellInput.items[1] &gt; 10</text></inputEntry>
              <outputEntry id="outputEntry" expressionLanguage="javascript">
                <text>({level: 'big', lines: [[customer, amount]]})</text>
              </outputEntry>
            </rule>
          </decisionTable>
        </decision>
        <decision id="jsSummary" name="summary">
          <variable id="variable" name="summary"/>
          <literalExpression id="literal" expressionLanguage="javascript">
            <text>({customer: customer, at: new Date(0), tags: new Set(['a'])})</text>
          </literalExpression>
        </decision>
      </definitions>
      """;

  @Autowired
  RepositoryService repositoryService;

  @Autowired
  DecisionService decisionService;

  @Test
  void javaScriptDecisionsReturnPlainValues() {
    repositoryService.createDeployment().addString("js.dmn", DMN).deploy();

    // Both amounts match the rule: 6 gives 12 and 7 gives 14, each over 10. The output must hold
    // the amount as the boxed Integer.
    for (int amount : new int[] {6, 7}) {
      Map<String, Object> offer = decisionService.evaluateDecisionTableByKey("jsOrder",
          Variables.createVariables().putValue("customer", "ada").putValue("amount", amount)).getSingleEntry();
      // The result must be a LinkedHashMap that equals the expected nested maps and lists.
      assertThat(offer).isInstanceOf(LinkedHashMap.class).isEqualTo(Map.of("level", "big", "lines", List.of(List.of("ada", amount))));
    }

    Map<String, Object> summary = decisionService.evaluateDecisionByKey("jsSummary")
        .variables(Map.of("customer", "ada")).evaluate().getSingleEntry();
    // new Date(0) in JavaScript must come back as a java.util.Date at the epoch, and the Set as a
    // Java set.
    assertThat(summary).containsEntry("customer", "ada").containsEntry("at", new Date(0));
    assertThat(summary.get("tags")).isEqualTo(Set.of("a"));
  }
}
