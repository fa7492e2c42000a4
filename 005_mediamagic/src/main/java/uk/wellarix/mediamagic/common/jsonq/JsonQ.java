/*
 * Static entry point for JSON work. Each parse or serialise call builds a fresh MatchGson, either
 * empty or from a JSON string, and delegates to it. serialise and toJsonString serialise through
 * an empty Match's toJsonString. deserialise first parses the text, then converts the result with
 * as. The logger is the only state shared between calls.
 */
package uk.wellarix.mediamagic.common.jsonq;

import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.jsonq.gson.MatchGson;
import uk.wellarix.mediamagic.core.debug.MLogger;

public class JsonQ {
  final private static Logger log = MLogger.log(JsonQ.class);
  
  public static String serialise(Object o) {
    return toJsonString(o, false);
  }
  
  public static <T> T deserialise(String json, Class<T> t) {
    return $(json).as(t);
  }
  
  public static <T> T deserialise(String json, Type t) {
    return $(json).as(t);
  }
  
  /**
   * Validity rests only on whether parsing throws. Any Throwable, errors included, yields false
   * rather than propagating.
   */
  public static boolean isJson(String json) {
    try {
      $(json);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }
  
  public static Match $() {
    return forGson();
  }
  
  /**
   * A parse failure is logged at debug level together with the offending text, then rethrown
   * unchanged, so callers still see the original exception.
   */
  public static Match $(String json) {
    try {
      return forGson(json);
    } catch (Throwable t) {
      log.debug("While parsing json", t);
      log.debug(json);
      throw t;
    }
  }
  
  public static Match $(Match json) {
    return json;
  }
  
  public static String toJsonString(Object obj, boolean formatted) {
    return $()
      .toJsonString(obj, formatted);
  }
  
  /**
   * Round-trips the text: it parses it into a Match, then serialises that Match with formatting
   * turned on.
   */
  public static String formatJsonString(String json) {
    return $()
      .toJsonString($(json), true);
  }
  
  private static Match forGson(String json) {
    return new MatchGson(json);
  }
  
  private static Match forGson() {
    return new MatchGson();
  }
  
  /**
   * Manual check that prints the current date, time and date-time as JSON. It then reads them back
   * from a fixed document, through both the typed getters and as.
   */
  public static final void main(String ... args) {
    System.out.println(toJsonString(LocalDateTime.now(), true));
    System.out.println(toJsonString(LocalDate.now(), true));
    System.out.println(toJsonString(LocalTime.now(), true));
    
    Match mTest = $("{ \"dateTime\": {  \"date\": {    \"year\": 2022,    \"month\": 8,    \"day\": 17  },  \"time\": {    \"hour\": 10,    \"minute\": 9,    \"second\": 28,    \"nano\": 538681822  }}, \"date\":    {  \"year\": 2022,  \"month\": 8,  \"day\": 17}, \"time\":    {  \"hour\": 10,  \"minute\": 9,  \"second\": 28,  \"nano\": 573981497}}");
    System.out.println("date:" + mTest.localDate("date"));
    System.out.println("date 2:" + mTest.get("date").as(LocalDate.class));
    System.out.println("time:" + mTest.get("time").as(LocalTime.class));
    System.out.println("dateTime:" + mTest.get("dateTime").as(LocalDateTime.class));
    System.out.println("dateTime:" + mTest.localDateTime("dateTime"));
  }
}
