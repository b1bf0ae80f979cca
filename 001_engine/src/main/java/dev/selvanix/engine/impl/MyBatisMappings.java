package dev.selvanix.engine.impl;

import java.io.IOException;
import java.io.InputStream;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.session.Configuration;
import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.util.ReflectUtil;

/**
 * Loads a MyBatis mapping of the platform into the engine's MyBatis configuration, beside
 * Camunda's own mappings, so that its statements resolve the engine's variables such as
 * {@code ${prefix}}. Called at postInit of a plugin, once the session factory is built; a mapping
 * already loaded (a shared session factory) is not loaded again.
 */
public final class MyBatisMappings {

  private MyBatisMappings() {
  }

  public static void load(ProcessEngineConfigurationImpl configuration, String resource) {
    Configuration mybatis = configuration.getSqlSessionFactory().getConfiguration();
    synchronized (mybatis) {
      if (mybatis.isResourceLoaded(resource)) {
        return;
      }
      try (InputStream mapping = ReflectUtil.getResourceAsStream(resource)) {
        if (mapping == null) {
          throw new ProcessEngineException("The MyBatis mapping " + resource + " is not on the class path");
        }
        new XMLMapperBuilder(mapping, mybatis, resource, mybatis.getSqlFragments()).parse();
      } catch (IOException e) {
        throw new ProcessEngineException("The MyBatis mapping " + resource + " cannot be read", e);
      }
    }
  }
}
