/*
 * Checks how the performance advisor's switches are set, both from Spring properties and from
 * plugin properties given as strings. Two tests start a small context that holds only
 * PerformanceConfiguration and Spring's configuration-properties support, bind the properties
 * given to the runner, and read the switches of the advisor bean. The third test skips Spring and
 * applies kebab-case string properties through Camunda's PropertyHelper, as a plugin receives
 * them.
 */
package dev.selvanix.run;

import static org.assertj.core.api.Assertions.assertThat;

import dev.selvanix.engine.performance.PerformanceAdvisorPlugin;
import java.util.Map;
import org.camunda.bpm.container.impl.metadata.PropertyHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** The switches of the performance advisor, as the start binds them from selvanix.performance.*. */
@ExtendWith(OutputCaptureExtension.class)
class PerformanceSettingsTest {

  /**
   * Each run builds a fresh context from these two configurations alone, so no engine, database or
   * web server starts and no setting carries over between tests.
   */
  final ApplicationContextRunner start = new ApplicationContextRunner()
      .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class))
      .withUserConfiguration(PerformanceConfiguration.class);

  @Test
  void settingsTurnTheChecksOff() {
    // The upper-case "OFF" and the boolean "false" are both expected to end as
    // PerformanceAdvisorPlugin.OFF, and job-executor-active is expected to bind as a boolean.
    start.withPropertyValues("selvanix.performance.index-check=OFF", "selvanix.performance.config-check=false",
        "selvanix.performance.job-executor-active=false").run(context -> {
          PerformanceAdvisorPlugin advisor = context.getBean(PerformanceAdvisorPlugin.class);
          assertThat(advisor.getIndexCheck()).isEqualTo(PerformanceAdvisorPlugin.OFF);
          assertThat(advisor.getConfigCheck()).isEqualTo(PerformanceAdvisorPlugin.OFF);
          assertThat(advisor.getJobExecutorActive()).isFalse();
        });
  }

  @Test
  void anUnknownValueWarnsAndKeepsTheCheck(CapturedOutput output) {
    // A misspelled value must not fail the start. The index check keeps WARN, and the message must
    // show up in the output captured by OutputCaptureExtension.
    start.withPropertyValues("selvanix.performance.index-check=of").run(context ->
        assertThat(context.getBean(PerformanceAdvisorPlugin.class).getIndexCheck())
            .isEqualTo(PerformanceAdvisorPlugin.WARN));
    assertThat(output).contains("indexCheck must be 'warn' or 'off', not 'of'");
  }

  @Test
  void pluginPropertiesAreStrings() {
    PerformanceAdvisorPlugin advisor = new PerformanceAdvisorPlugin();
    // PropertyHelper maps the kebab-case names to the setters, so the advisor must accept "true"
    // as a string for job-executor-active.
    PropertyHelper.applyProperties(advisor, Map.of("index-check", "off", "job-executor-active", "true"),
        PropertyHelper.KEBAB_CASE);
    assertThat(advisor.getIndexCheck()).isEqualTo(PerformanceAdvisorPlugin.OFF);
    assertThat(advisor.getJobExecutorActive()).isTrue();
  }
}
