/*
 * Abstracts a navigable, mutable JSON node: callers read it as an object, list or primitive, look
 * up named fields, convert values to Java types, and build documents with add and remove.
 * Implementations supply the core lookups, conversions and serialisation. The default methods
 * layer Optional-returning reads and conditional or nested building on top of get, exists, list,
 * isList and add. Most of those defaults call exists on whatever get returns, so an absent field
 * has to come back from get as a non-null Match whose exists is false.
 */
package uk.wellarix.mediamagic.common.jsonq;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Currency;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import uk.wellarix.mediamagic.core.utils.Strings;

public interface Match {
  Match empty();
  boolean exists();
  boolean exists(String name);
  boolean isEmpty();
  Collection<String> fields();
  Stream<Match> stream();
  Stream<Match> stream(String name);
  List<Match> list();
  List<Match> list(String name);
  <T> List<T> list(Function<Match, T> map);
  <T> List<T> list(String name, Function<Match, T> map);
  Match get(String name);
  
  /**
   * A null from find becomes an empty Optional.
   */
  default Optional<Match> findOptional(Predicate<Match> matches) {
    return Optional.ofNullable(find(matches));
  }
  
  Match find(Predicate<Match> matches);
  
  <T> T as(Class<T> type);
  <T> T as(Type type);
  String string();
  String string(String name);
  BigDecimal bigDecimal();
  BigInteger bigInteger();
  boolean booleanValue();
  char charValue();
  double doubleValue();
  float floatValue();
  long longValue();
  int intValue();
  short shortValue();
  Currency currency();
  LocalDateTime localDateTime();
  LocalTime localTime();
  LocalDate localDate();
  
  BigDecimal bigDecimal(String name);
  BigInteger bigInteger(String name);
  boolean booleanValue(String name);
  char charValue(String name);
  double doubleValue(String name);
  float floatValue(String name);
  long longValue(String name);
  int intValue(String name);
  short shortValue(String name);
  Currency currency(String name);
  LocalDateTime localDateTime(String name, DateTimeFormatter format);
  LocalDateTime localDateTime(String name);
  LocalDate localDate(String name, DateTimeFormatter format);
  LocalDate localDate(String name);
  String format();
  Match add(String name, Object value);
  Match remove(String name);
  
  // Follows a path of field names; numeric segments index into lists
  default Optional<Match> optional(String name, String ... names) {
    // The first segment must resolve to an existing node. On a list, the next segment is parsed as
    // an index: optional("items", "2") on a three-element list returns the third element, while
    // "3" or "x" gives empty. On anything else the segment goes through get, and the walk stops
    // empty at a missing field.
    Match m = get(name);
    if ((m == null) || !m.exists()) return Optional.empty();
    for (String n : names) {
      if (m.isList()) {
        try {
          int i = Integer.parseInt(n);
          List<Match> ml = m.list();
          if (i < ml.size()) {
            m = m.list().get(i);
          } else {
            return Optional.empty();
          }
        } catch (NumberFormatException e) {
          return Optional.empty();
        }
      } else {
        m = m.get(n);
        if ((m == null) || !m.exists()) return Optional.empty();
      }
    }
    return Optional.ofNullable(m);
  }
  
  /**
   * The mapper runs only when the field exists, and a null result from it also gives empty. Here,
   * unlike optional, the Match from get is used without a null check.
   */
  default <T> Optional<T> opt(String name, Function<Match, T> f) {
    Match m = get(name);
    if (!m.exists()) {
      return Optional.empty();
    } else {
      return Optional.ofNullable(f.apply(m));
    }
  }
  
  default Optional<BigDecimal> bigDecimalOptional(String name) {
    Match m = get(name);
    if (!m.exists()) {
      return Optional.empty();
    } else {
      return Optional.ofNullable(m.bigDecimal());
    }
  }
  
  default Optional<String> stringOptional(String name, String ... names) {
    return optional(name, names).map(Match::string);
  }
  
  default Optional<Boolean> booleanOptional(String name) {
    Match m = get(name);
    if (!m.exists()) {
      return Optional.empty();
    } else {
      // booleanValue returns a primitive, so once the field exists the Optional is always present.
      return Optional.ofNullable(m.booleanValue());
    }
  }
  
  /**
   * The primitive Optional helpers hold whatever intValue, longValue or doubleValue return for an
   * existing field.
   */
  default OptionalInt intOptional(String name) {
    Match m = get(name);
    if (!m.exists()) {
      return OptionalInt.empty();
    } else {
      return OptionalInt.of(m.intValue());
    }
  }
  
  default OptionalLong longOptional(String name) {
    Match m = get(name);
    if (!m.exists()) {
      return OptionalLong.empty();
    } else {
      return OptionalLong.of(m.longValue());
    }
  }
  
  default OptionalDouble doubleOptional(String name) {
    Match m = get(name);
    if (!m.exists()) {
      return OptionalDouble.empty();
    } else {
      return OptionalDouble.of(m.doubleValue());
    }
  }
  
  
  @SuppressWarnings("unchecked")
  default Match addIfNotEmpty(String name, Object value) {
    // Adding is skipped when value is null, a CharSequence that Strings.isEmpty reports empty, a
    // zero-length array of any component type, or an empty Collection. For example,
    // addIfNotEmpty("tags", List.of()) leaves this unchanged, while an empty Map is not a
    // Collection and is still added.
    if (value == null) return this;
    if (value instanceof CharSequence) {
      if (Strings.isEmpty((CharSequence)value)) return this;
    }
    if (value.getClass().isArray()) {
      if (Array.getLength(value) == 0) return this;
    }
    if (value instanceof Collection) {
      Collection<Object> vcoll = (Collection<Object>)value;
      if (vcoll.isEmpty()) return this;
    }
    
    add(name, value);
    return this;
  }
  
  /**
   * Builds a nested node: a fresh empty Match from JsonQ is filled by the builder, then added
   * under name. Returns this so calls can be chained.
   */
  default Match add(String name, Consumer<Match> builder) {
    Match m = JsonQ.$();
    builder.accept(m);
    add(name, m);
    return this;
  }
  
  
  
  /**
   * Serialises the given object rather than this node; JsonQ calls it on an empty Match for
   * exactly that.
   */
  String toJsonString(Object object, boolean formatted);
  String toJson();
  boolean isList();
  boolean isObject();
  boolean isPrimitive();
}
