package dev.selvanix.engine.foureyes.impl;

import dev.selvanix.engine.foureyes.FourEyesStatus;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.camunda.bpm.engine.BpmnParseException;
import org.camunda.bpm.engine.delegate.ExecutionListener;
import org.camunda.bpm.engine.delegate.TaskListener;
import org.camunda.bpm.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.parser.AbstractBpmnParseListener;
import org.camunda.bpm.engine.impl.bpmn.parser.BpmnParse;
import org.camunda.bpm.engine.impl.bpmn.parser.BpmnParseUtil;
import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.DeploymentEntity;
import org.camunda.bpm.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;
import org.camunda.bpm.engine.impl.pvm.process.ScopeImpl;
import org.camunda.bpm.engine.impl.task.TaskDefinition;
import org.camunda.bpm.engine.impl.util.xml.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the BPMN extension property {@code selvanix:fourEyes} on a user task into an enforced four-eyes
 * rule. The declared ids are collected in declaration order and resolved against the parsed process
 * definition once the whole process is parsed. Invalid references fail a new deployment; for other
 * deployments they are only logged. The guarded task gets the check listener and the placement
 * listener, the checked steps get the recording listener.
 */
public class FourEyesBpmnParseListener extends AbstractBpmnParseListener {

  private static final Logger LOG = LoggerFactory.getLogger(FourEyesBpmnParseListener.class);

  /** Process-level buffer for declarations whose resolution needs the whole parse result. */
  static final String PROPERTY_PENDING = "selvanix.fourEyes.pending";

  /**
   * One selvanix:fourEyes declaration awaiting resolution; the element is kept so a parse error can
   * point at the declaring task.
   */
  static final class Declared {
    final ActivityImpl activity;
    final Element element;
    final List<String> ids;

    Declared(ActivityImpl activity, Element element, List<String> ids) {
      this.activity = activity;
      this.element = element;
      this.ids = ids;
    }
  }

  @Override
  public void parseUserTask(Element userTaskElement, ScopeImpl scope, ActivityImpl activity) {
    // All matching properties are merged into one declaration, so declaring the property twice is
    // the same as one comma-joined value.
    List<String> values = declaredValues(userTaskElement);
    if (values.isEmpty()) {
      return;
    }
    // LinkedHashSet keeps declaration order and drops duplicates: values "a, b" and "b,c" give [a,
    // b, c].
    Set<String> ids = new LinkedHashSet<>();
    for (String value : values) {
      // A property without a value counts as empty, and blank entries such as in "a,,b" are
      // skipped; if nothing remains, resolve reports "names no user task".
      for (String id : (value == null ? "" : value).split(",")) {
        id = id.trim();
        if (!id.isEmpty()) {
          ids.add(id);
        }
      }
    }
    // The declarations are buffered on the definition because a referenced step may appear later
    // in the XML and is only findable once the whole process is parsed.
    ProcessDefinitionEntity processDefinition =
        (ProcessDefinitionEntity) activity.getProcessDefinition();
    @SuppressWarnings("unchecked")
    List<Declared> pending = (List<Declared>) processDefinition.getProperty(PROPERTY_PENDING);
    if (pending == null) {
      pending = new ArrayList<>();
      processDefinition.setProperty(PROPERTY_PENDING, pending);
    }
    pending.add(new Declared(activity, userTaskElement, new ArrayList<>(ids)));
  }

  @Override
  public void parseProcess(Element processElement, ProcessDefinitionEntity processDefinition) {
    @SuppressWarnings("unchecked")
    List<Declared> pending = (List<Declared>) processDefinition.getProperty(PROPERTY_PENDING);
    if (pending == null) {
      return;
    }
    // The buffer is removed before resolving so it does not stay on the parsed definition.
    processDefinition.setProperty(PROPERTY_PENDING, null);
    boolean newDeployment = isNewDeployment(processDefinition);
    for (Declared declared : pending) {
      resolve(processDefinition, declared, newDeployment);
    }
  }

  protected void resolve(ProcessDefinitionEntity processDefinition, Declared declared,
      boolean newDeployment) {
    String taskId = declared.activity.getId();
    List<String> problems = new ArrayList<>();
    List<FourEyesStatus.Step> steps = new ArrayList<>();
    List<ActivityImpl> checked = new ArrayList<>();
    if (declared.ids.isEmpty()) {
      problems.add("it names no user task");
    }
    for (String id : declared.ids) {
      ActivityImpl step = processDefinition.findActivity(id);
      if (step == null) {
        problems.add("'" + id + "' is not an element of process '" + processDefinition.getKey() + "'");
      } else if (!(step.getActivityBehavior() instanceof UserTaskActivityBehavior)) {
        problems.add("'" + id + "' is not a user task");
      } else {
        steps.add(new FourEyesStatus.Step(step.getId(), (String) step.getProperty("name")));
        checked.add(step);
      }
    }
    // Problems of all ids are reported together in one message.
    if (!problems.isEmpty()) {
      String message = "The property selvanix:fourEyes"
          + " of user task '" + taskId + "' must list the ids of user tasks of the same process,"
          + " comma separated: " + String.join("; ", problems) + ".";
      // Only a definition of the deployment being created fails; re-parsing an older deployment
      // warns and keeps the valid steps, so its instances still run.
      if (newDeployment) {
        throw new BpmnParseException(message, declared.element);
      }
      LOG.warn("Process '{}' (deployment {}): {} The four-eyes rule is enforced for the"
          + " remaining steps only.", processDefinition.getKey(),
          processDefinition.getDeploymentId(), message);
    }
    // No valid step means no rule and no listeners at all.
    if (steps.isEmpty()) {
      return;
    }
    declared.activity.setProperty(FourEyesRule.PROPERTY_RULE, new FourEyesRule(steps));
    // records who places a token on the guarded task by modification or restart
    declared.activity.addBuiltInListener(ExecutionListener.EVENTNAME_START,
        FourEyesPlacementListener.INSTANCE);
    // check on completion of the guarded task, recorder on completion of each checked step
    TaskDefinition guarded = taskDefinition(declared.activity);
    // Each listener is added at most once per task definition.
    if (guarded != null && !contains(guarded.getBuiltinTaskListeners(), FourEyesTaskListener.CHECK)) {
      guarded.addBuiltInTaskListener(TaskListener.EVENTNAME_COMPLETE, FourEyesTaskListener.CHECK);
    }
    // A step checked by several guarded tasks is flagged and gets the recorder only once.
    for (ActivityImpl step : checked) {
      step.setProperty(FourEyesRule.PROPERTY_CHECKED, Boolean.TRUE);
      TaskDefinition definition = taskDefinition(step);
      if (definition != null
          && !contains(definition.getTaskListeners(), FourEyesTaskListener.RECORD)) {
        definition.addTaskListener(TaskListener.EVENTNAME_COMPLETE, FourEyesTaskListener.RECORD);
      }
    }
  }

  /**
   * Precondition: the activity has a UserTaskActivityBehavior; callers pass the parsed user task
   * or a step verified in resolve, anything else throws ClassCastException.
   */
  static TaskDefinition taskDefinition(ActivityImpl activity) {
    return ((UserTaskActivityBehavior) activity.getActivityBehavior()).getTaskDefinition();
  }

  /**
   * Only complete listeners are compared, by equals.
   */
  static boolean contains(Map<String, List<TaskListener>> listeners, TaskListener listener) {
    List<TaskListener> complete = listeners.get(TaskListener.EVENTNAME_COMPLETE);
    return complete != null && complete.contains(listener);
  }

  /** All values of {@code selvanix:fourEyes} declared on the given element (empty if there is none). */
  static List<String> declaredValues(Element element) {
    List<String> values = new ArrayList<>();
    Element properties = BpmnParseUtil.findCamundaExtensionElement(element, "properties");
    if (properties != null) {
      for (Element property : properties.elementsNS(
          BpmnParse.CAMUNDA_BPMN_EXTENSIONS_NS, "property")) {
        if ("selvanix:fourEyes".equals(property.attribute("name"))) {
          values.add(property.attribute("value"));
        }
      }
    }
    return values;
  }

  /**
   * Is the given definition part of the deployment that is currently parsed? If so, parse errors
   * fail the deployment; definitions of older deployments only warn.
   */
  static boolean isNewDeployment(ProcessDefinitionEntity processDefinition) {
    // Without a command context or a deployment id the definition counts as not new, so problems
    // only warn.
    CommandContext commandContext = Context.getCommandContext();
    if (commandContext == null || processDefinition.getDeploymentId() == null) {
      return false;
    }
    // Only the entity cache of this command is consulted; a deployment not cached here counts as
    // not new.
    DeploymentEntity deployment = commandContext.getDbEntityManager()
        .getCachedEntity(DeploymentEntity.class, processDefinition.getDeploymentId());
    return deployment != null && deployment.isNew();
  }
}
