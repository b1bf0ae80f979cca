package dev.selvanix.engine.foureyes.impl;

import dev.selvanix.engine.foureyes.FourEyesService;
import dev.selvanix.engine.foureyes.FourEyesStatus;

import java.util.List;

import org.camunda.bpm.engine.AuthorizationException;
import org.camunda.bpm.engine.BadUserRequestException;
import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.exception.NotFoundException;
import org.camunda.bpm.engine.impl.bpmn.parser.BpmnParseListener;
import org.camunda.bpm.engine.impl.cfg.CommandChecker;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.interceptor.Command;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;

/**
 * Engine implementation of {@link FourEyesService}.
 *
 * <p>
 * Read-only: {@link #getStatus} inspects a task and reports its four-eyes
 * status for the operating user. The decision itself is
 * {@link FourEyesGuard#status}. The service is opt-in: if the four-eyes BPMN
 * parse listener is not registered, the status is reported without consulting
 * the guard.
 */
public class FourEyesServiceImpl implements FourEyesService {

    protected final ProcessEngineConfigurationImpl configuration;
    protected final boolean enabled;

    public FourEyesServiceImpl(ProcessEngineConfigurationImpl configuration) {
        this.configuration = configuration;
        // Computed once here, so listeners added to the configuration after construction do not
        // change this service.
        this.enabled = isRegistered(configuration);
    }

    static boolean isRegistered(ProcessEngineConfigurationImpl configuration) {
        // Only the custom pre-parse listeners are searched; a FourEyesBpmnParseListener registered
        // anywhere else leaves this false.
        List<BpmnParseListener> listeners = configuration.getCustomPreBPMNParseListeners();
        if (listeners != null) {
            for (BpmnParseListener listener : listeners) {
                if (listener instanceof FourEyesBpmnParseListener) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public FourEyesStatus getStatus(String taskId) {
        // A null or empty id is refused as a bad request before any command or transaction is
        // started.
        if (taskId == null || taskId.isEmpty()) {
            throw new BadUserRequestException("A task id is required.");
        }
        return configuration.getCommandExecutorTxRequired()
            .execute(new GetStatusCmd(taskId, enabled));
    }

    /**
     * Reports a task's four-eyes status. The task is loaded by id and read
     * authorization is checked through the command checkers. A task the user
     * cannot read is reported exactly like one that does not exist.
     */
    public static class GetStatusCmd implements Command<FourEyesStatus> {

        protected final String taskId;
        protected final boolean enabled;

        public GetStatusCmd(String taskId, boolean enabled) {
            this.taskId = taskId;
            this.enabled = enabled;
        }

        protected NotFoundException notFound() {
            return new NotFoundException("Cannot find task with id " + taskId);
        }

        @Override
        public FourEyesStatus execute(CommandContext commandContext) {
            // The task is loaded before the checks because the checkers take the entity itself.
            TaskEntity task = commandContext.getTaskManager().findTaskById(taskId);
            if (task == null) {
                throw notFound();
            }

            try {
                for (CommandChecker checker : commandContext
                    .getProcessEngineConfiguration()
                    .getCommandCheckers()) {
                    checker.checkReadTask(task);
                }
            } catch (ProcessEngineException e) {
                // AuthorizationException and a plain ProcessEngineException become not-found, so a
                // hidden task cannot be told from a missing one. Any other subclass propagates
                // unchanged.
                if (!(e instanceof AuthorizationException) && e.getClass() != ProcessEngineException.class) {
                    throw e;
                }
                throw notFound();
            }

            String userId = commandContext.getAuthenticatedUserId();
            // When the control is not registered, the status comes from the task and the current
            // user alone and FourEyesGuard is never called.
            if (!enabled) {
                return new FourEyesStatus(false, task.getId(), null, userId, null, task.getAssignee(), null, false);
            }
            return FourEyesGuard.status(commandContext, task, FourEyesRule.of(task), userId);
        }
    }
}
