/*
 * Converts Graal.js polyglot values into plain Java lists, maps, sets and dates, and checks that
 * the result holds no polyglot objects. Values are recognized by the package prefix of their class
 * name. The polyglot API is reached only by reflection, using each value's own class loader.
 * detach walks lists, maps, sets and instants recursively and remembers each source value's copy.
 * isDetached walks only the ArrayList, LinkedHashMap and LinkedHashSet copies, tracking them by
 * identity.
 */
package org.camunda.bpm.dmn.engine.impl.el;

import java.lang.reflect.InvocationTargetException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;


/**
 * Copies GraalJS polyglot values to plain Java values.
 *
 */
public class ScriptValueDetacher {

  protected static final ScriptSessionLogger LOG = ScriptSessionLogger.SCRIPT_LOGGER;

  protected static final String[] POLYGLOT_PACKAGES = {
      "com.oracle.truffle.polyglot.",
      "org.graalvm.polyglot."
  };

  protected static final String POLYGLOT_VALUE_CLASS = "org.graalvm.polyglot.Value";
  protected static final String PLAIN_OBJECT_TYPE = "Object";
  protected static final String SET_TYPE = "Set";

  /**
   * Detaches a script value from Polyglot context-local resources.
   * Non-Polyglot values are returned unchanged.
   */
  public static Object detach(Object value) {
    if (!isPolyglotValue(value)) {
      return value;
    }
    try {
      return detach(value, new HashMap<>());
    }
    catch (RuntimeException | LinkageError | StackOverflowError e) {
      LOG.logDetachingScriptValueFailed(e);
      return value;
    }
  }

  protected static Object detach(Object value, Map<Object, Object> detachedValues) {
    if (!isPolyglotValue(value)) {
      return value;
    }

    // Reuse copies of already detached values to preserve aliases and cycles.
    if (detachedValues.containsKey(value)) {
      return detachedValues.get(value);
    }

    // Function values are returned as they are, so a result containing one later fails isDetached.
    if (value instanceof Function) {
      // Functions are not copied and are returned as they are.
      return value;
    }

    if (value instanceof List<?>) {
      List<?> source = (List<?>) value;
      List<Object> copy = new ArrayList<>(source.size());
      // The copy is registered before it is filled. A list that contains itself then resolves to
      // the same copy instead of recursing forever.
      detachedValues.put(value, copy);
      for (Object element : source) {
        copy.add(detach(element, detachedValues));
      }
      return copy;
    }

    if (value instanceof Map<?, ?>) {
      Object polyglotValue = asPolyglotValue(value);

      // A map-like value whose polyglot view reports an instant becomes a java.util.Date rather
      // than a map copy.
      if (Boolean.TRUE.equals(invoke(polyglotValue, "isInstant"))) {
        return Date.from((Instant) invoke(polyglotValue, "asInstant"));
      }

      Map<?, ?> sourceMap = (Map<?, ?>) value;
      // The set branch runs only when the map view has no entries and the meta object's simple
      // name is "Set". Its elements come from the polyglot iterator and are converted with
      // as(Object.class) before being detached.
      if (sourceMap.isEmpty() && isSet(polyglotValue)) {
        Set<Object> copy = new LinkedHashSet<>();
        detachedValues.put(value, copy);
        Object iterator = invoke(polyglotValue, "getIterator");
        while (Boolean.TRUE.equals(invoke(iterator, "hasIteratorNextElement"))) {
          Object element = invoke(iterator, "getIteratorNextElement");
          copy.add(detach(asObject(element), detachedValues));
        }
        return copy;
      }

      // Other empty values whose meta name is not "Object" are returned unchanged, so they stay
      // polyglot and are dropped by the caller's isDetached check.
      if (sourceMap.isEmpty() && !isPlainObject(polyglotValue)) {
        return value;
      }

      Map<Object, Object> copy = new LinkedHashMap<>();
      detachedValues.put(value, copy);
      for (Map.Entry<?, ?> entry : sourceMap.entrySet()) {
        // Keys and values are both detached, sharing the same map of copies.
        copy.put(detach(entry.getKey(), detachedValues), detach(entry.getValue(), detachedValues));
      }
      return copy;
    }

    // Polyglot values that are neither functions, lists nor maps come back unchanged.
    return value;
  }

  /**
   * Checks whether the copied value and all its nested copied values are detached.
   */
  public static boolean isDetached(Object value) {
    return isDetached(value, Collections.newSetFromMap(new IdentityHashMap<>()));
  }

  protected static boolean isDetached(Object value, Set<Object> visitedValues) {
    if (isPolyglotValue(value)) {
      return false;
    }
    // Values that are not copies, such as strings, numbers or null, count as detached without
    // being inspected. A copy that was already visited also returns true, which ends cycles.
    if (!isCopy(value) || !visitedValues.add(value)) {
      return true;
    }

    if (value instanceof Map<?, ?>) {
      Map<?, ?> map = (Map<?, ?>) value;
      return isDetached(map.keySet(), visitedValues) && isDetached(map.values(), visitedValues);
    }

    // Since isCopy passed and the value is not a map, only an ArrayList or LinkedHashSet reaches
    // here.
    return isDetached((Collection<?>) value, visitedValues);
  }

  protected static boolean isDetached(Collection<?> values, Set<Object> visitedValues) {
    for (Object value : values) {
      if (!isDetached(value, visitedValues)) {
        return false;
      }
    }
    return true;
  }

  protected static boolean isCopy(Object value) {
    if (value != null) {
      Class<?> type = value.getClass();
      // Exact class comparison, so subclasses of these collections are not treated as copies.
      return type == ArrayList.class || type == LinkedHashMap.class || type == LinkedHashSet.class;
    }
    return false;
  }

  protected static boolean isPolyglotValue(Object value) {
    if (value != null) {
      String className = value.getClass().getName();
      for (String polyglotPackage : POLYGLOT_PACKAGES) {
        if (className.startsWith(polyglotPackage)) {
          return true;
        }
      }
    }
    return false;
  }

  protected static boolean isPlainObject(Object polyglotValue) {
    Object metaObject = invoke(polyglotValue, "getMetaObject");
    // A value without a meta object counts as plain, so an empty one is still copied into a map.
    return metaObject == null || PLAIN_OBJECT_TYPE.equals(invoke(metaObject, "getMetaSimpleName"));
  }

  protected static boolean isSet(Object polyglotValue) {
    if (!Boolean.TRUE.equals(invoke(polyglotValue, "hasIterator"))) {
      return false;
    }
    Object metaObject = invoke(polyglotValue, "getMetaObject");
    return metaObject != null && SET_TYPE.equals(invoke(metaObject, "getMetaSimpleName"));
  }

  protected static Object asObject(Object polyglotValue) {
    try {
      return polyglotValue.getClass().getMethod("as", Class.class).invoke(polyglotValue, Object.class);
    }
    catch (ReflectiveOperationException e) {
      throw unwrap(e);
    }
  }

  protected static Object asPolyglotValue(Object value) {
    try {
      // Loading Value through the value's own class loader ties the reflective calls to the
      // polyglot classes that produced the value.
      Class<?> valueClass = Class.forName(POLYGLOT_VALUE_CLASS, true, value.getClass().getClassLoader());
      return valueClass.getMethod("asValue", Object.class).invoke(null, value);
    }
    catch (ReflectiveOperationException e) {
      throw unwrap(e);
    }
  }

  protected static Object invoke(Object polyglotValue, String methodName) {
    try {
      return polyglotValue.getClass().getMethod(methodName).invoke(polyglotValue);
    }
    catch (ReflectiveOperationException e) {
      throw unwrap(e);
    }
  }

  protected static RuntimeException unwrap(ReflectiveOperationException e) {
    // An InvocationTargetException carries the exception thrown by the invoked method. Runtime
    // exceptions are returned as they are, while checked exceptions, errors and lookup failures
    // are wrapped in IllegalStateException.
    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
    if (cause instanceof RuntimeException) {
      return (RuntimeException) cause;
    }
    return new IllegalStateException(cause);
  }

}
