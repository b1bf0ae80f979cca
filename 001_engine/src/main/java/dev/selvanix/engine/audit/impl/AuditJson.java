package dev.selvanix.engine.audit.impl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The JSON details of an audit record: a flat object written compactly in insertion order, so
 * that {@link AuditVerifier} can read values back with its patterns. A key put twice keeps its
 * first place and takes the new value; nested maps are written as objects.
 */
public final class AuditJson {

  private final Map<String, Object> values = new LinkedHashMap<>();

  private AuditJson() {}

  public static AuditJson object() {
    return new AuditJson();
  }

  public AuditJson put(String key, Object value) {
    values.put(key, value);
    return this;
  }

  public String toJson() {
    StringBuilder out = new StringBuilder();
    write(out, values);
    return out.toString();
  }

  private static void write(StringBuilder out, Object value) {
    if (value instanceof Map<?, ?> map) {
      out.append('{');
      boolean first = true;
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        if (!first) {
          out.append(',');
        }
        first = false;
        quote(out, String.valueOf(entry.getKey()));
        out.append(':');
        write(out, entry.getValue());
      }
      out.append('}');
    } else if (value == null) {
      out.append("null");
    } else if (value instanceof Boolean
        || value instanceof Number number && Double.isFinite(number.doubleValue())) {
      out.append(value);
    } else {
      quote(out, value.toString());
    }
  }

  private static void quote(StringBuilder out, String text) {
    out.append('"');
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '"' -> out.append("\\\"");
        case '\\' -> out.append("\\\\");
        case '\n' -> out.append("\\n");
        case '\r' -> out.append("\\r");
        case '\t' -> out.append("\\t");
        case '\b' -> out.append("\\b");
        case '\f' -> out.append("\\f");
        default -> {
          if (c < 0x20) {
            out.append(String.format("\\u%04x", (int) c));
          } else {
            out.append(c);
          }
        }
      }
    }
    out.append('"');
  }
}
