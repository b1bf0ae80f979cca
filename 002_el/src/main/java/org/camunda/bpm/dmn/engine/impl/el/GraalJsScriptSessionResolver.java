package org.camunda.bpm.dmn.engine.impl.el;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.camunda.bpm.dmn.engine.impl.spi.el.DmnScriptEngineResolver;

/**
 * Wraps the script engine resolver of a DMN engine: a closeable Graal.js engine it resolves is
 * handed out as an engine that evaluates each script in its own {@link GraalJsScriptSession}
 * (bind the variables, eval, detach the result, close), so no polyglot value outlives the
 * evaluation. Other engines are handed out as they are.
 */
public class GraalJsScriptSessionResolver implements DmnScriptEngineResolver {

  protected final DmnScriptEngineResolver resolver;

  public GraalJsScriptSessionResolver(DmnScriptEngineResolver resolver) {
    this.resolver = resolver;
  }

  @Override
  public ScriptEngine getScriptEngineForLanguage(String language) {
    ScriptEngine scriptEngine = resolver.getScriptEngineForLanguage(language);
    return GraalJsScriptSession.isSupported(scriptEngine) ? new SessionScriptEngine(scriptEngine) : scriptEngine;
  }

  /**
   * Not compilable on purpose: the DMN engine keeps compiled scripts, which would keep the closed
   * engine.
   */
  protected static class SessionScriptEngine extends AbstractScriptEngine {

    protected final ScriptEngine scriptEngine;

    protected SessionScriptEngine(ScriptEngine scriptEngine) {
      this.scriptEngine = scriptEngine;
    }

    @Override
    public Object eval(String script, ScriptContext context) throws ScriptException {
      try (GraalJsScriptSession session = GraalJsScriptSession.open(scriptEngine)) {
        session.bindAll(context.getBindings(ScriptContext.ENGINE_SCOPE));
        return session.detach(scriptEngine.eval(script, session.getBindings()));
      }
    }

    @Override
    public Object eval(Reader reader, ScriptContext context) throws ScriptException {
      StringWriter script = new StringWriter();
      try {
        reader.transferTo(script);
      } catch (IOException e) {
        throw new ScriptException(e);
      }
      return eval(script.toString(), context);
    }

    @Override
    public Bindings createBindings() {
      return new SimpleBindings();
    }

    @Override
    public ScriptEngineFactory getFactory() {
      return scriptEngine.getFactory();
    }
  }
}
