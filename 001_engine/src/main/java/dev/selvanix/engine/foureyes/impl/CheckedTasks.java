package dev.selvanix.engine.foureyes.impl;

import java.util.HashSet;
import java.util.Set;

import org.camunda.bpm.engine.impl.interceptor.Session;
import org.camunda.bpm.engine.impl.interceptor.SessionFactory;

/**
 * Transient (never flushed) session of a command context, in which {@link FourEyesCommandChecker}
 * records the ids of the tasks it has already checked.
 */
public class CheckedTasks implements Session {

  /**
   * Ids of the tasks checked in this command context; adding the same id twice keeps one entry.
   */
  protected final Set<String> taskIds = new HashSet<>();

  public void add(String taskId) {
    taskIds.add(taskId);
  }

  public boolean contains(String taskId) {
    return taskIds.contains(taskId);
  }

  @Override
  public void flush() {
    // nothing to persist
  }

  @Override
  public void close() {
    // Clearing on close keeps ids from outliving the command context that recorded them.
    taskIds.clear();
  }

  /** Opens a new, empty {@link CheckedTasks} session. */
  public static class Factory implements SessionFactory {
    /**
     * The engine looks up this session by this type, as in getSession(CheckedTasks.class).
     */
    @Override
    public Class<?> getSessionType() {
      return CheckedTasks.class;
    }

    @Override
    public Session openSession() {
      return new CheckedTasks();
    }
  }
}
