/*
 * Wraps one Gson JsonElement (an object, array, primitive, JSON null or a null reference) and
 * answers queries on it: field lookup, dotted existence checks, conversion to Java numbers,
 * strings, currencies and java.time values, and listing or streaming array members. Each
 * navigation call wraps the child element in a new MatchGson around the same tree node, so add and
 * remove change what every wrapper of that tree sees. Named lookups go through getObject, which
 * reads the first element when this wraps an array. Serialization and typed conversion use a Gson
 * built per call by create, with JavaTimeAdapterFactory registered so the three local time types
 * are written as ISO strings and read from ISO strings or from field objects.
 */
package uk.wellarix.mediamagic.common.jsonq.gson;

import static java.time.format.DateTimeFormatter.ISO_LOCAL_DATE;
import static java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME;
import static java.time.format.DateTimeFormatter.ISO_LOCAL_TIME;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQuery;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import uk.wellarix.mediamagic.common.jsonq.Match;

public class MatchGson implements Match {

  /**
   * Shared JSON-null instance returned by empty() and by find when nothing matches; exists() is
   * false on it, and add() on it throws because Gson's getAsJsonObject rejects JsonNull.
   */
  private static final MatchGson EMPTY = new MatchGson(JsonNull.INSTANCE);

  @Override
  public Match empty() {
    return EMPTY;
  }

  /**
   * Lenient parser used only by localDateTime() for string values: ISO date, then an optional
   * space, then an optional 'T', then ISO time, so "date time", "dateTtime", "date Ttime" and
   * "datetime" are all accepted.
   */
  private static final DateTimeFormatter LOCAL_DATE_TIME = new DateTimeFormatterBuilder()
      .parseCaseInsensitive()
      .append(ISO_LOCAL_DATE)
      .optionalStart().appendLiteral(' ').optionalEnd()
      .optionalStart().appendLiteral('T').optionalEnd()
      .append(ISO_LOCAL_TIME)
      .toFormatter();

  /**
   * May be a null reference: get() on a missing field wraps the null that JsonObject.get returns,
   * and exists() treats that like JSON null.
   */
  private final JsonElement jsonElement;

  /**
   * Wraps the element by reference; null is allowed and marks a missing field.
   */
  public MatchGson(JsonElement json) {
    jsonElement = json;
  }

  /**
   * A null or empty string gives an empty JsonObject rather than JSON null, so a new instance
   * accepts add(); other text goes through Gson parsing, which throws JsonSyntaxException on
   * malformed input.
   */
  public MatchGson(String json) {

    var gson = create();
    if (json == null || json.isEmpty())
      jsonElement = new JsonObject();
    else
      jsonElement = gson.fromJson(json, JsonElement.class);
  }

  public MatchGson() {
    this("");
  }

  /**
   * Structural equality from Gson's JsonElement, so two wrappers of separately parsed but
   * identical JSON are equal.
   */
  @Override
  public boolean equals(Object obj) {
    return obj instanceof MatchGson && jsonElement.equals(((MatchGson) obj).jsonElement);
  }

  @Override
  public int hashCode() {
    return jsonElement.hashCode();
  }

  @Override
  public Collection<String> fields() {
    return getObject().keySet();
  }

  private JsonElement getJsonElement() {
    return jsonElement;
  }

  /**
   * Every named lookup passes through here: an array yields its first element, so an empty array
   * throws IndexOutOfBoundsException and a non-object first element makes getAsJsonObject throw;
   * primitives and JSON null throw IllegalArgumentException.
   */
  private JsonObject getObject() {

    if (jsonElement.isJsonObject())
      return jsonElement.getAsJsonObject();
    if (jsonElement.isJsonArray()) {
      return jsonElement.getAsJsonArray().get(0).getAsJsonObject();
    }
    throw new IllegalArgumentException("get() is only valid on objects");
  }

  /**
   * The named field must exist and be an array; a missing field gives a NullPointerException and a
   * non-array makes getAsJsonArray throw.
   */
  private JsonArray listOfElements(String name) {

    return getObject().get(name).getAsJsonArray();
  }

  private JsonArray listOfElements() {
    return getJsonElement().getAsJsonArray();
  }

  /**
   * Converts a Java value into a tree node. A MatchGson is inserted by reference, not copied, and
   * collections are converted member by member, so a list of 1, "a" and null becomes [1,"a",null].
   * Maps and beans fall through to Gson with the time adapters.
   */
  private JsonElement createJsonElement(Object value) {

    if (value == null)
      return JsonNull.INSTANCE;
    if (value instanceof MatchGson)
      return ((MatchGson) value).jsonElement;
    if (value instanceof Boolean)
      return new JsonPrimitive((Boolean) value);
    if (value instanceof String)
      return new JsonPrimitive((String) value);
    if (value instanceof Number)
      return new JsonPrimitive((Number) value);
    if (value instanceof Character)
      return new JsonPrimitive((Character) value);
    if (value instanceof Collection) {
      Collection l = (Collection) value;
      JsonArray array = new JsonArray(l.size());
      for (Object o : l) {
        array.add(createJsonElement(o));
      }
      return array;
    }

    return create().toJsonTree(value);
  }

  @Override
  public boolean exists() {
    return jsonElement != null && !jsonElement.isJsonNull();
  }

  /**
   * Primitives, even an empty string, count as non-empty; only a missing field, JSON null, or a
   * zero-size array or object is empty.
   */
  @Override
  public boolean isEmpty() {
    if (!exists())
      return true;
    if (getJsonElement().isJsonNull())
      return true;
    if (getJsonElement().isJsonArray())
      return ((JsonArray) getJsonElement()).size() == 0;
    if (getJsonElement().isJsonObject())
      return getObject().size() == 0;

    return false;
  }

  /**
   * Dotted paths resolve one segment at a time: "a.b.c" splits into "a" and "b.c", and each step
   * must exist. A step that lands on a primitive throws from get() rather than returning false.
   */
  @Override
  public boolean exists(String name) {

    if (!exists())
      return false;
    if (name.contains(".")) {
      String[] n = name.split("\\.", 2);
      var m = get(n[0]);
      if (!m.exists())
        return false;

      return m.exists(n[1]);
    } else {
      return get(name).exists();
    }
  }

  /**
   * Each member is wrapped lazily as the stream is consumed; the SIZED spliterator gives count()
   * without iterating, and JSON null members become wrappers whose exists() is false.
   */
  @Override
  public Stream<Match> stream(String name) {

    var list = listOfElements(name);
    return StreamSupport.stream(Spliterators.spliterator(list.iterator(), list.size(), Spliterator.SIZED),
        false).map(e -> new MatchGson(e));
  }

  @Override
  public Stream<Match> stream() {
    var list = listOfElements();
    return StreamSupport.stream(Spliterators.spliterator(list.iterator(), list.size(), Spliterator.SIZED),
        false).map(e -> new MatchGson(e));
  }

  /**
   * On an array, returns the first member the predicate accepts; on an object, tests the object
   * itself; primitives and JSON null always yield empty().
   */
  @Override
  public Match find(Predicate<Match> matches) {

    if (jsonElement.isJsonArray()) {
      var array = jsonElement.getAsJsonArray();
      for (var e : array) {
        var am = new MatchGson(e);
        if (matches.test(am))
          return am;
      }
      return empty();
    }
    if (jsonElement.isJsonObject()) {
      if (matches.test(this))
        return this;
      return empty();
    }
    return empty();
  }

  /**
   * Unlike the getters, this needs this element itself to be an object (an array throws, with no
   * fallback to its first element). Match values must be MatchGson, and their tree is inserted by
   * reference; an existing key is replaced. Returns this for chaining.
   */
  @Override
  public Match add(String name, Object value) {

    if (value instanceof Match)
      jsonElement.getAsJsonObject().add(name, ((MatchGson) value).jsonElement);
    else if (value instanceof JsonElement)
      jsonElement.getAsJsonObject().add(name, (JsonElement) value);
    else
      jsonElement.getAsJsonObject().add(name, createJsonElement(value));
    return this;
  }

  /**
   * On an array this removes the key from the first element, following getObject.
   */
  @Override
  public Match remove(String name) {
    getObject().remove(name);
    return this;
  }

  /**
   * A missing field gives a wrapper around null instead of an error, so callers test exists(). A
   * non-object throws IllegalArgumentException, and a NullPointerException (for example from a
   * null element) is rethrown as RuntimeException; both carry the field name.
   */
  @Override
  public Match get(String name) {
    try {
      return new MatchGson(getObject().get(name));
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Getting " + name, e);
    } catch (NullPointerException e) {
      throw new RuntimeException("Getting " + name, e);
    }

  }

  @Override
  public boolean isList() {
    return getJsonElement() != null && getJsonElement().isJsonArray();
  }

  @Override
  public boolean isObject() {
    return getJsonElement() != null && getJsonElement().isJsonObject();
  }

  @Override
  public boolean isPrimitive() {
    return getJsonElement() != null && getJsonElement().isJsonPrimitive();
  }

  @Override
  public List<Match> list(String name) {
    return stream(name).collect(Collectors.toList());
  }

  /**
   * An empty array returns the immutable Collections.emptyList(); otherwise the result is a
   * mutable ArrayList, so callers can't rely on mutability.
   */
  @Override
  public <T> List<T> list(String name, Function<Match, T> extractor) {

    var array = listOfElements(name);
    if (array.size() == 0)
      return Collections.emptyList();

    List<T> list = new ArrayList<T>();
    for (var e : array) {
      list.add(extractor.apply(new MatchGson(e)));
    }

    return list;
  }

  @Override
  public List<Match> list() {
    return stream().collect(Collectors.toList());
  }

  @Override
  public <T> List<T> list(Function<Match, T> extractor) {

    var array = listOfElements();
    if (array.size() == 0)
      return Collections.emptyList();

    List<T> list = new ArrayList<T>();
    for (var e : array) {
      list.add(extractor.apply(new MatchGson(e)));
    }

    return list;
  }

  /**
   * JSON null maps to null; other values go through Gson with the time adapters, so
   * as(LocalDate.class) accepts both the string and the object form.
   */
  @Override
  public <T> T as(Class<T> cls) {

    if (jsonElement.isJsonNull())
      return null;

    return create().fromJson(jsonElement, cls);
  }

  @Override
  public <T> T as(Type type) {

    if (jsonElement.isJsonNull())
      return null;
    return create().fromJson(jsonElement, type);
  }

  /**
   * JSON null gives null instead of Gson's exception; numbers come back as their text.
   */
  @Override
  public String string() {
    if (jsonElement.isJsonNull())
      return null;
    return jsonElement.getAsString();
  }

  /**
   * Unlike string, bigDecimal and bigInteger, this and the other primitive accessors have no null
   * check, so JSON null makes Gson throw; a string primitive such as "42" still converts because
   * JsonPrimitive parses its text.
   */
  @Override
  public boolean booleanValue() {
    return jsonElement.getAsBoolean();
  }

  /**
   * Both JSON null and an empty string give null, so "" doesn't reach BigDecimal parsing; "12.50"
   * keeps scale 2.
   */
  @Override
  public BigDecimal bigDecimal() {

    if (jsonElement.isJsonNull())
      return null;
    if (jsonElement.getAsString().length() == 0)
      return null;
    return jsonElement.getAsBigDecimal();
  }

  @Override
  public int intValue() {
    return jsonElement.getAsInt();
  }

  @Override
  public long longValue() {

    return jsonElement.getAsLong();
  }

  @Override
  public float floatValue() {
    return jsonElement.getAsFloat();
  }

  @Override
  public double doubleValue() {

    return jsonElement.getAsDouble();
  }

  /**
   * Only JSON null maps to null here; an empty string is passed on to Gson's conversion.
   */
  @Override
  public BigInteger bigInteger() {

    if (jsonElement.isJsonNull())
      return null;
    return jsonElement.getAsBigInteger();
  }

  @Override
  @Deprecated
  public char charValue() {
    return jsonElement.getAsCharacter();
  }

  @Override
  public short shortValue() {

    return jsonElement.getAsShort();
  }

  /**
   * Expects an ISO 4217 code string; Currency.getInstance throws NullPointerException when
   * string() returns null and IllegalArgumentException for an unknown code.
   */
  @Override
  public Currency currency() {
    return Currency.getInstance(string());
  }

  /**
   * Goes through the Gson adapter, so both an ISO date string and a {year, month, day} object are
   * accepted.
   */
  @Override
  public LocalDate localDate() {
    return as(LocalDate.class);
  }

  /**
   * Objects use the adapter's {date, time} form; strings use LOCAL_DATE_TIME, which also accepts a
   * space separator, whereas the adapter's ISO_LOCAL_DATE_TIME requires 'T'.
   */
  @Override
  public LocalDateTime localDateTime() {
    return isObject() ? as(LocalDateTime.class) : LocalDateTime.parse(string(), LOCAL_DATE_TIME);
  }

  /**
   * String form only: string() can't read an object, so the {hour, minute, second} form works only
   * through as(LocalTime.class).
   */
  @Override
  public LocalTime localTime() {
    return LocalTime.parse(string(), ISO_LOCAL_TIME);
  }

  /**
   * Shared by most named accessors: a missing field becomes a JsonSyntaxException naming it, and a
   * non-object failure is rewrapped with this element's JSON in the message.
   */
  private JsonElement getElement(String name) {
    try {
      JsonElement e = getObject().get(name);
      if (e == null)
        throw new JsonSyntaxException("Element " + name + " not found");
      return e;
    } catch (IllegalArgumentException ex) {
      throw new IllegalArgumentException("While fetching element " + name + " on " + this.toString(), ex);
    }
  }

  @Override
  public String string(String name) {
    var e = getElement(name);
    if (e.isJsonNull())
      return null;
    return e.getAsString();
  }

  /**
   * Reads the field directly instead of through getElement, so a missing field surfaces as
   * NullPointerException rather than the "not found" JsonSyntaxException.
   */
  @Override
  public boolean booleanValue(String name) {
    return getObject().get(name).getAsBoolean();
  }

  @Override
  public BigDecimal bigDecimal(String name) {
    var e = getElement(name);
    if (e.isJsonNull())
      return null;
    if (e.getAsString().length() == 0)
      return null;
    return e.getAsBigDecimal();
  }

  @Override
  public int intValue(String name) {
    return getElement(name).getAsInt();
  }

  @Override
  public long longValue(String name) {
    return getElement(name).getAsLong();
  }

  @Override
  public float floatValue(String name) {
    return getElement(name).getAsFloat();
  }

  @Override
  public double doubleValue(String name) {
    return getElement(name).getAsDouble();
  }

  @Override
  public BigInteger bigInteger(String name) {
    var e = getElement(name);
    if (e.isJsonNull())
      return null;
    return e.getAsBigInteger();
  }

  @Override
  @Deprecated
  public char charValue(String name) {
    return getElement(name).getAsCharacter();
  }

  @Override
  public short shortValue(String name) {
    return getElement(name).getAsShort();
  }

  @Override
  public Currency currency(String name) {
    return Currency.getInstance(string(name));
  }

  /**
   * Delegates through get() to the no-argument form, so the string and object forms both work.
   */
  @Override
  public LocalDate localDate(String name) {
    return get(name).localDate();
  }

  /**
   * Uses the caller's formatter on the field's text, so only the string form is accepted here.
   */
  @Override
  public LocalDate localDate(String name, DateTimeFormatter formatter) {
    return LocalDate.parse(string(name), formatter);
  }

  @Override
  public LocalDateTime localDateTime(String name) {
    return get(name).localDateTime();
  }

  @Override
  public LocalDateTime localDateTime(String name, DateTimeFormatter format) {
    return LocalDateTime.parse(string(name), format);
  }

  private Gson create() {
    return create(false);
  }

  /**
   * A new Gson is built on every call, with no caching; pretty printing is enabled only for
   * format(). The time factory is registered each time, so every as(), toJson and toJsonString
   * path handles dates the same way.
   */
  private Gson create(boolean formatted) {

    var gson = new GsonBuilder();

    if (formatted)
      gson.setPrettyPrinting();
    gson.registerTypeAdapterFactory(new JavaTimeAdapterFactory());
    return gson.create();
  }

  /**
   * Serializes the argument, not this element; a MatchGson argument is unwrapped by
   * createJsonElement first.
   */
  @Override
  public String toJsonString(Object obj, boolean formatted) {

    var gson = create(formatted);
    return gson.toJson(createJsonElement(obj));
  }

  @Override
  public String format() {
    return create(true).toJson(jsonElement);
  }

  @Override
  public String toJson() {
    return create().toJson(jsonElement);
  }

  /**
   * Same compact output as toJson(), so logging and exception messages (as in getElement) show the
   * JSON text.
   */
  @Override
  public String toString() {

    Gson gson = create();
    return gson.toJson(jsonElement);
  }

  /**
   * Reader-level parser for a time value's object form; it must consume the whole object,
   * including endObject, so the reader is left just after it.
   */
  @FunctionalInterface
  private interface JsonParser<T> {

    T parse(JsonReader reader) throws IOException;

  }

  /**
   * Writes values as strings through the given ISO formatter. On read, an object goes to the
   * delegate parser; anything else is read as a string and parsed with the query, for example
   * LocalDate::from.
   */
  private static final class TemportalAccessorAdapter<T extends TemporalAccessor> extends TypeAdapter<T> {

    private final DateTimeFormatter FORMATTER;
    private final JsonParser<T> delegate;
    private final TemporalQuery<T> accessor;

    public TemportalAccessorAdapter(JsonParser<T> delegate, DateTimeFormatter formatter, TemporalQuery<T> accessor) {
      this.delegate = delegate;
      this.FORMATTER = formatter;
      this.accessor = accessor;
    }

    @Override
    public void write(JsonWriter jsonWriter, T localDate) throws IOException {
      if (localDate == null)
        jsonWriter.nullValue();
      else
        jsonWriter.value(FORMATTER.format(localDate));
    }

    @Override
    public T read(JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.BEGIN_OBJECT)
        return delegate.parse(jsonReader);
      else
        return FORMATTER.parse(jsonReader.nextString(), accessor);
    }
  }

  /**
   * Only day, month and year members are read; any other member's value is left unread, which ends
   * the loop and makes endObject throw. Zero is treated as absent, so each of the three must be
   * present and nonzero.
   */
  private static final LocalDate parseJsonLocalDate(JsonReader reader) throws IOException {

    int year = 0;
    int month = 0;
    int day = 0;

    reader.beginObject();
    while (reader.peek() == JsonToken.NAME) {
      String name = reader.nextName();
      if (name.equals("day"))
        day = reader.nextInt();
      if (name.equals("month"))
        month = reader.nextInt();
      if (name.equals("year"))
        year = reader.nextInt();
    }
    reader.endObject();
    if (day == 0)
      throw new IOException("Missing day in date");
    if (month == 0)
      throw new IOException("Missing month in date");
    if (year == 0)
      throw new IOException("Missing year in date");

    return LocalDate.of(year, month, day);
  }

  /**
   * Hour, minute and second are required, and nano defaults to 0, so
   * {"hour":9,"minute":30,"second":0} gives 09:30. As with dates, an unknown member stops the loop
   * and endObject throws.
   */
  private static final LocalTime parseJsonLocalTime(JsonReader reader) throws IOException {

    // -1 marks a field that was not present; zero is a valid value
    int hour = -1;
    int min = -1;
    int sec = -1;
    int nano = 0;

    reader.beginObject();

    while (reader.peek() == JsonToken.NAME) {
      String name = reader.nextName();
      if (name.equals("second"))
        sec = reader.nextInt();
      if (name.equals("minute"))
        min = reader.nextInt();
      if (name.equals("hour"))
        hour = reader.nextInt();
      if (name.equals("nano"))
        nano = reader.nextInt();
    }
    reader.endObject();

    if (sec == -1)
      throw new IOException("Missing second in time");
    if (min == -1)
      throw new IOException("Missing minute in time");
    if (hour == -1)
      throw new IOException("Missing hour in time");

    return LocalTime.of(hour, min, sec, nano);
  }

  /**
   * Expects {"date":{...},"time":{...}} in either order, each parsed by the helpers above; both
   * are required.
   */
  private static final LocalDateTime parseJsonLocalDateTime(JsonReader reader) throws IOException {

    LocalTime time = null;
    LocalDate date = null;

    reader.beginObject();
    while (reader.peek() == JsonToken.NAME) {
      String name = reader.nextName();
      if (name.equals("date"))
        date = parseJsonLocalDate(reader);
      if (name.equals("time"))
        time = parseJsonLocalTime(reader);
    }
    reader.endObject();
    if (time == null)
      throw new IOException("Missing time object in date time");
    if (date == null)
      throw new IOException("Missing date object in date time");

    return LocalDateTime.of(date, time);
  }

  /**
   * Returning null for non-Temporal types lets Gson fall back to its other adapters. A Temporal
   * other than LocalDate, LocalDateTime or LocalTime, such as Instant, throws JsonParseException
   * instead of being serialized by reflection.
   */
  @SuppressWarnings("unchecked")
  private class JavaTimeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      if (!Temporal.class.isAssignableFrom(type.getRawType()))
        return null;

      if (LocalDate.class == type.getRawType())
        return (TypeAdapter<T>) new TemportalAccessorAdapter<>(MatchGson::parseJsonLocalDate, ISO_LOCAL_DATE,
            LocalDate::from);
      if (LocalDateTime.class == type.getRawType())
        return (TypeAdapter<T>) new TemportalAccessorAdapter<>(MatchGson::parseJsonLocalDateTime, ISO_LOCAL_DATE_TIME,
            LocalDateTime::from);
      if (LocalTime.class == type.getRawType())
        return (TypeAdapter<T>) new TemportalAccessorAdapter<>(MatchGson::parseJsonLocalTime, ISO_LOCAL_TIME,
            LocalTime::from);

      throw new JsonParseException(
          "The type " + type.getType().getTypeName() + " is not supported by the java time factory");
    }
  }

}
