/*
 * Evaluates small scripts, passes each result through a session's detach, and checks it after the
 * session has closed. The checks expect plain Java maps, lists, sets, dates and booleans, and
 * expect shared and cyclic references to be kept.
 */
package org.camunda.bpm.dmn.engine.impl.el;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.junit.jupiter.api.Test;

/** Values detached in a Graal.js script session, read after the session has closed. */
class ScriptValueDetacherTest {

  /**
   * Opens a session on a new javascript engine and evaluates with the session's bindings. The
   * result is returned after try-with-resources has closed the session, so every assertion sees
   * only what outlives the session.
   */
  static Object detached(String script) throws ScriptException {
    ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
    try (GraalJsScriptSession session = GraalJsScriptSession.open(engine)) {
      return session.detach(engine.eval(script, session.getBindings()));
    }
  }

  @Test
  void nestedArraysObjectsAndSets() throws ScriptException {
    Object value = detached("({list: [1, [2, 'x']], object: {a: {b: true}}, set: new Set(['s'])})");

    // The JS numbers 1 and 2 compare equal to Integer values here, and the JS Set comes back as a
    // Java Set.
    assertEquals(Map.of("list", List.of(1, List.of(2, "x")), "object", Map.of("a", Map.of("b", true)),
        "set", Set.of("s")), value);
    assertTrue(ScriptValueDetacher.isDetached(value));
  }

  @Test
  void datesBecomeDates() throws ScriptException {
    assertEquals(new Date(1000), detached("new Date(1000)"));
    assertEquals(Map.of("at", new Date(0)), detached("({at: new Date(0)})"));
  }

  @Test
  void cyclesAndAliasesAreKept() throws ScriptException {
    // Here shared is referenced twice and o refers to itself. The detacher must therefore map each
    // script object to a single Java object rather than copying it per reference.
    Map<?, ?> value = (Map<?, ?>) detached("var shared = [1]; var o = {a: shared, b: shared}; o.self = o; o");

    assertSame(value, value.get("self"));
    assertSame(value.get("a"), value.get("b"));
    assertTrue(ScriptValueDetacher.isDetached(value));
  }

  @Test
  void functionsAreLeftAlone() throws ScriptException {
    Map<?, ?> object = (Map<?, ?>) detached("({f: function () { return 1; }})");

    assertTrue(object.get("f") instanceof Function);
    // A function anywhere inside keeps the whole object from counting as detached.
    assertFalse(ScriptValueDetacher.isDetached(object));
  }
}
