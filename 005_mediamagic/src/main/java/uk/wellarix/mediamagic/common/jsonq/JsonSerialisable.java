/*
 * Gives implementers a default toJson and static fromJson helpers, all delegating to JsonQ's
 * serialise and deserialise.
 */
package uk.wellarix.mediamagic.common.jsonq;

import java.lang.reflect.Type;

public interface JsonSerialisable {
  default String toJson() {
    return JsonQ.serialise(this);
  }
  
  static <T> T fromJson(String json, Class<T> type) {
    return JsonQ.deserialise(json, type);
  }
  
  static <T> T fromJson(String json, Type type) {
    return JsonQ.deserialise(json, type);
  }
}
