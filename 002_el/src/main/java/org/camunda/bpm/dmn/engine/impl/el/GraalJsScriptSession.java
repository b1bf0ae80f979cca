/*
 * Wraps a closeable Graal.js script engine so that several scripts can share one set of bindings,
 * and returns the variables they changed as plain Java values. open checks the engine and records
 * it in a process-wide weak set. The first session to claim an engine takes its engine-scope
 * bindings; later sessions get freshly created bindings. Callers bind variables, with empty and
 * reserved polyglot names dropped, and then read changed variables, which are copied through
 * ScriptValueDetacher. close closes the engine when this session owns it, and otherwise closes the
 * bindings if they are closeable.
 */
package org.camunda.bpm.dmn.engine.impl.el;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;


/**
 * Holds the bindings for using a closeable Graal.js engine in multiple scripts.
 *
 */
public class GraalJsScriptSession implements AutoCloseable {

  protected static final ScriptSessionLogger LOG = ScriptSessionLogger.SCRIPT_LOGGER;

  public static final String GRAAL_JS_ENGINE_NAME = "Graal.js";

  public static final String OPTION_KEY_PREFIX = "polyglot.js.";
  public static final String CONTEXT_KEY = "polyglot.context";

  /**
   * Weak keys let an engine leave the set once nothing else references it. The synchronized
   * wrapper lets concurrent open calls agree on a single owner.
   */
  protected static final Set<ScriptEngine> OWNED_SCRIPT_ENGINES = Collections.synchronizedSet(
      Collections.newSetFromMap(new WeakHashMap<>()));

  protected final ScriptEngine scriptEngine;
  protected final Bindings bindings;
  protected final boolean scriptEngineOwner;
  /**
   * Lets close run its cleanup at most once.
   */
  protected boolean closed = false;

  /**
   * Creates a new session from a script engine instance and its bindings.
   */
  protected GraalJsScriptSession(ScriptEngine scriptEngine, Bindings bindings, boolean scriptEngineOwner) {
    this.scriptEngine = scriptEngine;
    this.bindings = bindings;
    this.scriptEngineOwner = scriptEngineOwner;
  }

  /**
   * Checks whether the given script engine is a closeable Graal.js engine.
   */
  public static boolean isSupported(ScriptEngine scriptEngine) {
    // The engine must be AutoCloseable because close casts it to that type when this session owns
    // it.
    if (!(scriptEngine instanceof AutoCloseable)) {
      return false;
    }
    ScriptEngineFactory factory = scriptEngine.getFactory();
    return factory != null && GRAAL_JS_ENGINE_NAME.equals(factory.getEngineName());
  }

  /**
   * Checks whether the given key is reserved for internal session and Graal.js usage.
   */
  public static boolean isReservedKey(Object key) {
    if (key instanceof String) {
      String name = (String) key;
      return name.startsWith(OPTION_KEY_PREFIX) || name.equals(CONTEXT_KEY);
    }
    return false;
  }

  /**
   * Opens a session for a given script engine.
   *
   * @throws IllegalArgumentException if the given script engine is not a closeable Graal.js
   *         script engine.
   */
  public static GraalJsScriptSession open(ScriptEngine scriptEngine) {
    if (!isSupported(scriptEngine)) {
      throw new IllegalArgumentException("Not a closeable GraalJS script engine: " + scriptEngine);
    }

    // add returns true only when the engine is not already held in the set. For example, two open
    // calls on one engine give owner true and then false.
    boolean scriptEngineOwner = OWNED_SCRIPT_ENGINES.add(scriptEngine);
    // Locking on the engine serializes choosing the bindings and setting up the context for every
    // session sharing it.
    synchronized (scriptEngine) {
      Bindings bindings = scriptEngineOwner ? scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE)
          : scriptEngine.createBindings();
      GraalJsScriptSession session = new GraalJsScriptSession(scriptEngine, bindings, scriptEngineOwner);
      try {
        session.createContext();
        return session;
      } catch (RuntimeException | Error ex) {
        // A failed setup closes the session before rethrowing. If this session owned the engine,
        // that closes the engine itself.
        session.close();
        throw ex;
      }
    }
  }

  protected void createContext() {
    // Accesses the bindings so that the engine sets up its context right away.
    if (bindings != null) {
      bindings.entrySet();
    }
  }

  public Bindings getBindings() {
    return bindings;
  }

  public boolean isScriptEngineOwner() {
    return scriptEngineOwner;
  }

  public void bind(String name, Object value) {
    // Null, empty and reserved names are ignored without error. A name such as "polyglot.context",
    // or any name starting with "polyglot.js.", never reaches the bindings.
    if (name == null || name.isEmpty() || isReservedKey(name)) {
      return;
    }
    bindings.put(name, value);
  }

  public void bindAll(Map<String, ?> values) {
    for (Map.Entry<String, ?> entry : values.entrySet()) {
      bind(entry.getKey(), entry.getValue());
    }
  }

  public Object detach(Object value) {
    return ScriptValueDetacher.detach(value);
  }

  public Map<String, Object> getScriptVariables() {
    // Takes a snapshot copy of all bindings, reserved keys included. The values are not detached.
    return new LinkedHashMap<>(bindings);
  }

  public Map<String, Object> getChangedScriptVariables(Map<String, Object> initialVariables) {
    Map<String, Object> changedVariables = new LinkedHashMap<>();
    for (Map.Entry<String, Object> variable : bindings.entrySet()) {
      String name = variable.getKey();
      Object value = variable.getValue();
      // A variable is skipped as unchanged only if it existed initially and its current value is
      // the same reference as, or equals, the initial value. New and changed variables go on to be
      // detached.
      if (isReservedKey(name) || (initialVariables.containsKey(name) && isSameValue(initialVariables.get(name), value))) {
        continue;
      }

      Object detachedValue = detach(value);
      // Values that still reference polyglot values are skipped.
      if (ScriptValueDetacher.isDetached(detachedValue)) {
        changedVariables.put(name, detachedValue);
      }
    }
    return changedVariables;
  }

  /**
   * Null-safe equality: two nulls count as the same, while null against a non-null value counts as
   * changed.
   */
  protected boolean isSameValue(Object initialValue, Object value) {
    return initialValue == value || (initialValue != null && initialValue.equals(value));
  }

  @Override
  public void close() {
    if (closed) {
      return;
    }
    closed = true;
    // Failures are logged rather than thrown. Because closed is already true, a later call does
    // not retry.
    try {
      if (scriptEngineOwner) {
        ((AutoCloseable) scriptEngine).close();
      }
      else if (bindings instanceof AutoCloseable) {
        ((AutoCloseable) bindings).close();
      }
    }
    catch (Exception | LinkageError e) {
      LOG.logClosingScriptEngineFailed(e);
    }
  }

}
