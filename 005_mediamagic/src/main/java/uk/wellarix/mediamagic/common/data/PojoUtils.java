/*
 * Converts between text typed into data-entry forms and JavaBean property values, using
 * introspection. getBeanInfo supplies the property descriptors that getProperty, getNestedProperty
 * and beanToMap search, matching either the property name or the value of its Column annotation.
 * getAnnotation finds an annotation on the backing field, the getter or the setter, and caches it
 * in the descriptor's attribute table, so it is shared by every caller of that descriptor. parse
 * and format check the property type in the same order and use Column and EditorHint to choose
 * truncation, scale, currency or percent handling. Dates are parsed by trying several patterns but
 * are always formatted with the first one.
 */
package uk.wellarix.mediamagic.common.data;

import java.beans.BeanInfo;
import java.beans.BeanProperty;
import java.beans.FeatureDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.sql.builder.annotations.Column;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Format;
import uk.wellarix.mediamagic.core.utils.MCurrency;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Class to parse, format strings to object using introspection, ready for use in data entry
 *
 */
public class PojoUtils
{
    
    /**
     * Used by getProperty to report a failed lookup at warn level.
     */
    public final static Logger log = MLogger.log(PojoUtils.class);
    
    /**
     * Introspection stops at Object.class, so properties inherited from Object, such as "class",
     * are left out. The checked IntrospectionException is rethrown unchecked, so callers need no
     * try block.
     */
    public static BeanInfo getBeanInfo(Class<?> cls)
    {
        try
        {
            return Introspector.getBeanInfo(cls, Object.class);
        }
        catch (IntrospectionException e)
        {
            throw new UndeclaredThrowableException(e);
        }
    }
    
    

    /**
     * Returns the short description of a method.
     * 
     * If the short description is still the default (the method name), attempt lookup
     * from the BeanProperty annotation on the method.
     * 
     * @param methodDescriptor
     * @return shortDescription
     */
    public static String getShortDescription(MethodDescriptor methodDescriptor)
    {
        // The Introspector's default short description is the method name, so the BeanProperty
        // annotation is consulted only while that default is still in place.
        if (!Strings.equals(methodDescriptor.getShortDescription(), methodDescriptor.getName()))
            return methodDescriptor.getShortDescription();

        if (methodDescriptor.getMethod().isAnnotationPresent(BeanProperty.class))
        {
            BeanProperty bp = methodDescriptor.getMethod().getAnnotation(BeanProperty.class);
            // This changes the descriptor in place, so every later user of the same descriptor
            // sees the annotation's values.
            updateFromAnnotation(methodDescriptor, bp);
        }
        return methodDescriptor.getShortDescription();
    }

    /**
     * Copies description, preferred, expert and hidden from the annotation onto the descriptor,
     * overwriting what it held before.
     */
    private static void updateFromAnnotation(FeatureDescriptor d, BeanProperty annot)
    {
        d.setShortDescription(annot.description());
        d.setPreferred(annot.preferred());
        d.setExpert(annot.expert());
        d.setHidden(annot.hidden());
    }

    /**
     * Walks the descriptor's attribute names one by one and returns false when there are none.
     */
    public static boolean containsAttribute(PropertyDescriptor p, String attr)
    {
        Enumeration<String> e = p.attributeNames();
        while (e.hasMoreElements())
        {
            if (Strings.equals(attr, e.nextElement()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A null object yields an immutable empty map, while other results are a mutable TreeMap
     * sorted by key. Each property is stored under its name and also under a non-blank Column
     * value, so one value can appear under two keys. A property that has no getter maps to null.
     */
    public static Map<String, Object> beanToMap(BeanInfo beanInfo, Object obj)
    {
        if (obj == null)
            return Collections.emptyMap();
        PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
        Map<String, Object> map = new TreeMap<>();
        for (PropertyDescriptor property : propertyDescriptors)
        {
            try
            {
                String key = property.getName();
                if (!key.equals("class"))
                {
                    Column col = getAnnotation(property, Column.class);

                    Method getter = property.getReadMethod();
                    Object value = getter == null ? null : getter.invoke(obj);
                    map.put(key, value);
                    // If a column value equals another property's name, whichever descriptor is
                    // processed later overwrites that entry.
                    if (col != null && !Strings.isBlank(col.value()))
                        map.put(col.value(), value);
                }
            }
            catch (Exception e)
            {
                // Any failure from a getter is rethrown naming the property, so the first failing
                // property stops the whole conversion.
                throw new RuntimeException("While processing property " + property.getName(), e);
            }
        }
        return map;
    }

    /**
     * Resolve a nested property, returning the property descriptors along the path
     * 
     * @param beanInfo
     * @param propertyName
     * @return chain of nested property descriptors
     */
    public static List<PropertyDescriptor> getNestedProperty(BeanInfo beanInfo,
                    String propertyName)
    {
        Objects.requireNonNull(beanInfo, "BeanInfo must not be null.");
        Objects.requireNonNull(propertyName, "PropertyName must not be null.");
        // Splits on literal dots, so "address.postcode" becomes ["address", "postcode"].
        String[] path = propertyName.split("\\.");
        
        // A single-segment name that is not found throws IllegalArgumentException, whereas a
        // missing segment in a dotted path returns null.
        if (path.length == 1)
        {
            PropertyDescriptor property = getProperty(beanInfo, propertyName);
            if (property == null)
            {
                throw new IllegalArgumentException(
                                "Property " + propertyName + " on bean "
                                                + beanInfo.getBeanDescriptor().getDisplayName()
                                                + " not found");
            }
            return Collections.singletonList(property);
        }

        BeanInfo bi = beanInfo;
        PropertyDescriptor[] chain = new PropertyDescriptor[path.length];
        for (int i = 0; i < path.length; i++)
        {
            try
            {
                // Each segment is looked up in the BeanInfo of the previous segment's declared
                // property type, not the runtime type. For "address.postcode", postcode is
                // searched in the BeanInfo of Address.
                chain[i] = getProperty(bi, path[i]);

                if (chain[i] == null)
                    return null;
                // The last segment's type is never introspected, so a leaf may be a primitive or
                // any other type.
                if (i == path.length - 1) // last one
                    bi = null;
                else
                    bi = getBeanInfo(chain[i].getPropertyType());
            }
            catch (Exception e)
            {
                throw new RuntimeException("While processing property " + path[i], e);
            }
        }
        // The list is backed by the array and has a fixed size.
        return Arrays.asList(chain);
    }

    /**
     * An exact property name is matched first, and only then a Column value, so a property's own
     * name wins over another property's column alias.
     */
    public static PropertyDescriptor getProperty(BeanInfo beanInfo, String propertyName)
    {
        for (PropertyDescriptor p : beanInfo.getPropertyDescriptors())
        {
            if (Strings.equals(propertyName, p.getName()))
                return p;
        }

        for (PropertyDescriptor p : beanInfo.getPropertyDescriptors())
        {
            // getAnnotation caches any Column it finds on each descriptor, which makes later
            // searches cheaper.
            Column col = getAnnotation(p, Column.class);
            if (col != null && Strings.equals(propertyName, col.value()))
                return p;
        }

        if (log.isWarnEnabled())
        {
            // Logs every property the bean has, to help spot a misspelled name, before returning
            // null.
            log.warn("Properties " + toString(beanInfo.getPropertyDescriptors()));
            log.warn("Property not found {} on {}", propertyName,
                            beanInfo.getBeanDescriptor().getDisplayName());
        }
        return null;
    }

    public static List<PropertyDescriptor> getProperties(Class<?> cls)
    {
        BeanInfo info = PojoUtils.getBeanInfo(cls);
        // The returned list is a fixed-size view of the descriptor array.
        return Arrays.asList(info.getPropertyDescriptors());
    }


    public static String toString(PropertyDescriptor ...descriptors)
    {
        // Produces one "name(displayName)" line for each descriptor.
        return Arrays.stream(descriptors)
            .map(p -> p.getName() + "("+p.getDisplayName()+")")
            .collect(Collectors.joining("\n"));
    }

    public static String toString(List<PropertyDescriptor> descriptors)
    {
        return descriptors.stream()
            .map(p -> p.getName() + "("+p.getDisplayName()+")")
            .collect(Collectors.joining("\n"));
    }

    public static String toString(RecordComponent ...descriptors)
    {
        // Records have no display name, so each line shows the component's type instead.
        return Arrays.stream(descriptors)
            .map(p -> p.getName() + "("+p.getType()+")")
            .collect(Collectors.joining("\n"));
    }


    /**
     * Obtain the best name for a RecordComponent or PropertyDescriptor
     * 
     * If an entry exists in the provided Resource Bundle, use this in preference
     * 
     * @param resourceBundle
     * @param p
     * @return the display name for the given property
     */
    public static String getDisplayName(ResourceBundle resourceBundle, FeatureDescriptor p)
    {
        // When the display name is still the default, meaning it equals the programmatic name, it
        // is prettified. The prettified text, not the raw property name, is then used as the
        // bundle key.
        String name = p.getDisplayName();
        if (p.getName().equals(name))
            name = Strings.prettyStringCamelCase(name);
        if (resourceBundle != null && resourceBundle.containsKey(name))
            return (String)resourceBundle.getObject(name);

        return name;
    }

    public static String getDisplayName(ResourceBundle resourceBundle, RecordComponent p)
    {
        // A record component has no separate display name, so its name is always prettified before
        // the bundle lookup.
        String name = p.getName();
        if (p.getName().equals(name))
            name = Strings.prettyStringCamelCase(name);
        if (resourceBundle != null && resourceBundle.containsKey(name))
            return (String)resourceBundle.getObject(name);

        return name;
    }

    public static String getDisplayName(FeatureDescriptor p)
    {
        String name = p.getDisplayName();

        // An explicitly set display name is returned unchanged, and only the default one is
        // prettified.
        if (!p.getName().equals(name))
            return name;

        return Strings.prettyStringCamelCase(name);
    }


    public static boolean isList(PropertyDescriptor pd)
    {
        // True for List and its subtypes only, so a Set or other collection property gives false.
        return List.class.isAssignableFrom(pd.getPropertyType());
    }

    public static boolean isBoolean(PropertyDescriptor pd)
    {
        // Covers both the boxed and the primitive boolean.
        return Boolean.class.isAssignableFrom(pd.getPropertyType())
               ||
               boolean.class == pd.getPropertyType();
    }


    /**
     * Obtain the List<T> <T> class
     * 
     * @param descriptor
     * @return e.g. Organisation.class
     */
    public static Class<?> getListElementType(PropertyDescriptor descriptor)
    {
        if (!isList(descriptor))
            throw new IllegalArgumentException(descriptor.getName() + " is not a list");

        // For a getter declared as List<Organisation> this returns Organisation.class, while a raw
        // List gives Object.class.
        Type rt = descriptor.getReadMethod().getGenericReturnType();
        if (rt instanceof ParameterizedType)
        {
            ParameterizedType prt = (ParameterizedType)descriptor.getReadMethod()
                            .getGenericReturnType();
            return (Class<?>)prt.getActualTypeArguments()[0];
        }
        else
            return Object.class;
    }


    /**
     * Extracts the annotation from the field or method.
     * Caches the result on the PropertyDescriptor.
     * 
     * @param descriptor
     * @param annotationClass
     * @return annotation or null
     */
    public static <T extends Annotation> T getAnnotation(PropertyDescriptor descriptor,
                    Class<T> annotationClass)
    {
        // The cache key is unique to each annotation class, so several annotation types can be
        // cached on one descriptor.
        String annotationAttributeName = "annotation-" + annotationClass.getName();
        @SuppressWarnings("unchecked")
        T annotation = (T)descriptor.getValue(annotationAttributeName);
        // Only found annotations are cached, so a missing annotation is searched for again on
        // every call.
        if (annotation != null)
            return annotation;

        // private member?
        Method method = descriptor.getReadMethod() == null
                        ? descriptor.getWriteMethod()
                        : descriptor.getReadMethod();

        if (method == null)
            return null;
        Class<?> declaringClass = method.getDeclaringClass();
        try
        {
            // Only the accessor's declaring class is searched, so a field declared in a different
            // superclass is not found. The field's annotation takes priority, then the getter's,
            // then the setter's.
            Field field = declaringClass.getDeclaredField(descriptor.getName());
            if (field != null)
                annotation = field.getAnnotation(annotationClass);
        }
        catch (NoSuchFieldException e)
        {
            // ignore
        }

        if (annotation == null)
        {
            Method m = descriptor.getReadMethod();
            if (m != null)
                annotation = m.getAnnotation(annotationClass);
        }

        if (annotation == null)
        {
            Method m = descriptor.getWriteMethod();
            if (m != null)
                annotation = m.getAnnotation(annotationClass);
        }

        if (annotation != null)
            descriptor.setValue(annotationAttributeName, annotation);
        return annotation;
    }


    public static String capitalizedName(String name)
    {
        // Null and empty input come back unchanged; for example "name" becomes "Name".
        return name == null || name.length() == 0
                        ? name
                        : name.substring(0, 1).toUpperCase() + name.substring(1);
    }
    

    public static <T> boolean isReadonly(Class<T> cls, String name)
    {
        String setterName = "set" + capitalizedName(name);
        // Only methods declared directly on cls count, matched by name alone whatever their
        // parameters. A setter inherited from a superclass therefore still reports the property as
        // read-only. For example, "title" is checked against "setTitle".
        return Arrays.stream(cls.getDeclaredMethods())
                        .filter(m -> Strings.equals(m.getName(), setterName))
                        .findFirst().isEmpty();

    }


    public static Object parse(PropertyDescriptor p, String str)
    {
        // Uses the application's default currency from MCurrency.
        return parse(p, str, MCurrency.getDefaultCurrency());
    }


    public static Object parse(PropertyDescriptor p, String str, Currency currency)
    {
        // Only null or empty text gives null; whitespace-only text carries on to the type checks.
        if (str == null || str.length() == 0)
            return null;
        Class<?> type = p.getPropertyType();
        Column column = getAnnotation(p, Column.class);
        EditorHint hint = getAnnotation(p, EditorHint.class);

        if (String.class.isAssignableFrom(type))
        {
            // A size of -1 means no limit, while a Column size of 0 truncates to an empty string.
            // Uppercasing is applied after truncating, so size 3 turns "abcdef" into "ABC" when
            // capitalised.
            int size = column == null ? -1 : column.size();
            String out = truncate(size, str);
            if (column != null && column.capitalised())
                out = out.toUpperCase();
            return out;
        }

        if (type == int.class || Integer.class.isAssignableFrom(type))
        {
            // NumberFormat uses the default locale, so grouping such as "1,234" is accepted and
            // trailing text after a number is ignored. intValue drops any fraction the parsed
            // number carries.
            return toNumber(str, 0).intValue();
        }

        if (type == long.class || Long.class.isAssignableFrom(type))
        {
            return toNumber(str, 0).longValue();
        }

        // Double values use the column precision when a Column annotation exists, otherwise 2
        // fraction digits.
        if (type == double.class || Double.class == type)
        {
            if (column != null)
                return toNumber(str, column.precision()).doubleValue();
            return toNumber(str, 2).doubleValue();
        }

        if (BigDecimal.class.isAssignableFrom(type))
        {
            // An EditorHint of Currency is checked first, then a column name ending in "_c" for
            // currency or "_p" for percent, and otherwise a plain decimal. Missing size or scale
            // fall back to 11 and 3.
            if (hint != null && hint.value() == Currency.class)
                return parseCurrency(str, currency, sizeOf(column), scaleOf(column));

            if (column != null)
            {
                if (Strings.endsWith(column.value(), "_c"))
                    return parseCurrency(str, currency, sizeOf(column), scaleOf(column));

                if (Strings.endsWith(column.value(), "_p"))
                    return parsePercent(str, scaleOf(column));

                return parseBigDecimal(str, sizeOf(column), scaleOf(column));
            }

            // unknown size / precision
            return parseBigDecimal(str, 11, 3);
        }

        if (Date.class.isAssignableFrom(type))
            return parseSqlDate(str);

        if (Timestamp.class.isAssignableFrom(type))
            return parseTimestamp(str);

        if (LocalDate.class.isAssignableFrom(type))
            return parseLocalDate(str);

        if (LocalDateTime.class.isAssignableFrom(type))
            return parseLocalDateTime(str);

        if (Boolean.class.isAssignableFrom(type) || boolean.class == type)
            return parseBoolean(str);

        // The text is trimmed and uppercased, so " active" resolves to ACTIVE. Constants must
        // therefore be uppercase, and an unknown name throws IllegalArgumentException from
        // valueOf.
        if (Enum.class.isAssignableFrom(type))
        {
            @SuppressWarnings("unchecked")
            Class<? extends Enum> enumType = (Class<? extends Enum>)type;
            return Enum.valueOf(enumType, str.trim().toUpperCase());
        }

        // Any type not handled above is rejected, including nested beans and lists.
        throw new UnsupportedOperationException(
                        "No parser for property " + p.getName() + " of type " + type);
    }


    public static String format(PropertyDescriptor p, Object value)
    {
        return format(p, value, MCurrency.getDefaultCurrency());
    }


    public static String format(PropertyDescriptor p, Object value, Currency currency)
    {
        // Null formats as "", which parse turns back into null, so the two round-trip.
        if (value == null)
            return "";

        Class<?> type = p.getPropertyType();
        Column column = getAnnotation(p, Column.class);
        EditorHint hint = getAnnotation(p, EditorHint.class);

        if (String.class.isAssignableFrom(type))
        {
            // Formatting only uppercases; truncation happens only in parse.
            String s = value.toString();
            if (column != null && column.capitalised())
                return s.toUpperCase();
            return s;
        }

        if (type == int.class || Integer.class.isAssignableFrom(type) || type == long.class
                        || Long.class.isAssignableFrom(type))
        {
            // Both int and long properties are shown with zero fraction digits.
            return Format.number2String((Number)value, 0);
        }

        if (type == double.class || Double.class == type)
        {
            if (column != null)
                return Format.number2String((Number)value, column.precision());
            return Format.number2String((Number)value, 2);
        }

        if (BigDecimal.class.isAssignableFrom(type))
        {
            // A value that is not already a BigDecimal is converted through its string form.
            BigDecimal bd = value instanceof BigDecimal
                            ? (BigDecimal)value
                            : new BigDecimal(value.toString());
            if (hint != null && hint.value() == Currency.class)
                return formatCurrency(currency, bd, sizeOf(column), scaleOf(column));

            if (column != null)
            {
                if (Strings.endsWith(column.value(), "_c"))
                    return formatCurrency(currency, bd, sizeOf(column), scaleOf(column));

                if (Strings.endsWith(column.value(), "_p"))
                    return formatPercent(bd, scaleOf(column));

                return Format.number2String(bd, scaleOf(column));
            }

            // unknown size / precision
            return Format.number2String(bd);
        }

        // Output always uses the first date pattern, whatever pattern the value was entered in.
        // Month abbreviations follow the default locale.
        if (Date.class.isAssignableFrom(type))
            return DATE_FORMAT.format(((Date)value).toLocalDate());

        if (Timestamp.class.isAssignableFrom(type))
            return DATETIME_FORMAT.format(((Timestamp)value).toLocalDateTime());

        if (LocalDate.class.isAssignableFrom(type))
            return DATE_FORMAT.format((LocalDate)value);

        if (LocalDateTime.class.isAssignableFrom(type))
            return DATETIME_FORMAT.format((LocalDateTime)value);

        // Gives "true" or "false", which parseBoolean reads back.
        if (Boolean.class.isAssignableFrom(type) || boolean.class == type)
            return value.toString();

        if (Enum.class.isAssignableFrom(type))
            return value.toString();

        throw new UnsupportedOperationException(
                        "No formatter for property " + p.getName() + " of type " + type);
    }


    /**
     * Order matters, because parsing takes the first pattern that matches. These arrays must be
     * initialised before the formatters below, which read element 0 once at class load.
     */
    private static String[] DATE_FORMATS = new String[]
    { "dd-MMM-yyyy", "yyyy-MM-dd", "dd/MM/yy", "dd/MM/yyyy",
        "MMM dd, yyyy" };

    private static String[] TIMESTAMP_FORMATS = new String[]
    { "dd-MMM-yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "dd/MM/yy HH:mm:ss", "dd/MM/yyyy HH:mm:ss",
        "MMM dd, yyyy HH:mm:ss" };
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern(DATE_FORMATS[0]);
    private static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ofPattern(TIMESTAMP_FORMATS[0]);

    /**
     * Null columns and sizes that are not positive default to 11.
     */
    private static int sizeOf(Column column)
    {
        return column != null && column.size() > 0 ? column.size() : 11;
    }

    /**
     * Null columns and precisions that are not positive default to 3.
     */
    private static int scaleOf(Column column)
    {
        return column != null && column.precision() > 0 ? column.precision() : 3;
    }

    private static String truncate(Integer size, String str)
    {
        // A null or negative size means no truncation.
        if (size != null && size >= 0 && str.length() > size)
            return str.substring(0, size);
        return str;
    }

    private static Number toNumber(String str, int frac)
    {
        try
        {
            // A new instance is created on each call because NumberFormat is not thread-safe. It
            // follows the default locale.
            NumberFormat f = NumberFormat.getInstance();
            f.setMaximumFractionDigits(frac);
            return f.parse(str);
        }
        catch (ParseException e)
        {
            // The checked ParseException becomes an unchecked NumberFormatException that carries
            // the same message.
            throw new NumberFormatException(e.getMessage());
        }
    }

    private static BigDecimal parseCurrency(String str, Currency currency, int size, int scale)
    {
        // A null currency falls back to the default, and any conversion failure surfaces as
        // NumberFormatException.
        if (currency == null)
            currency = MCurrency.getDefaultCurrency();
        try
        {
            return MCurrency.stringToValue(currency, size, scale, str);
        }
        catch (Exception e)
        {
            throw new NumberFormatException(e.getMessage());
        }
    }

    private static BigDecimal parseBigDecimal(String str, int size, int scale)
    {
        Number n = toNumber(str, scale);
        // Going through toString avoids the long binary expansion that new BigDecimal(double)
        // would produce. Rounding is HALF_UP, so "2.3456" at scale 3 gives 2.346.
        return new BigDecimal(n.toString()).setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal parsePercent(String str, int scale)
    {
        try
        {
            String s = str.trim();
            if (s.isEmpty())
                return null;
            // One trailing "%" is stripped and the value is divided by 100, so "12.5%" gives
            // 0.125. The text must be a plain decimal, so "1,5%" fails.
            if (s.endsWith("%"))
                s = s.substring(0, s.length() - 1);
            return new BigDecimal(s).movePointLeft(2);
        }
        catch (NumberFormatException e)
        {
            // Invalid percent text is wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    private static Boolean parseBoolean(String str)
    {
        String s = str.trim();

        // Blank text means false.
        if (s.isEmpty())
            return Boolean.FALSE;

        if ("Y".equalsIgnoreCase(s))
            return true;

        if ("N".equalsIgnoreCase(s))
            return false;

        if ("T".equalsIgnoreCase(s))
            return true;

        if ("F".equalsIgnoreCase(s))
            return false;

        // Apart from Y, N, T and F, only "true" in any case gives true, so "yes" gives false.
        return Boolean.parseBoolean(s);
    }


    private static String formatCurrency(Currency currency, BigDecimal value, int size, int scale)
    {
        // A null currency falls back to the default.
        if (currency == null)
            currency = MCurrency.getDefaultCurrency();
        return MCurrency.valueToString(currency, size, scale, value);
    }

    private static String formatPercent(BigDecimal value, int scale)
    {
        // Minimum and maximum fraction digits are set to the same value, with non-positive scales
        // replaced by 3.
        int s = scale <= 0
                        ? 3
                        : scale;
        return Format.formatPercent(value, s, s);
    }

    private static Date parseSqlDate(String str)
    {
        LocalDate d = parseLocalDate(str);
        // Null is returned only for blank input; unparseable text throws from parseLocalDate.
        return d == null
                        ? null
                        : java.sql.Date.valueOf(d);
    }

    private static Timestamp parseTimestamp(String str)
    {
        LocalDateTime dt = parseLocalDateTime(str);
        // Null is returned only for blank input; unparseable text throws from parseLocalDateTime.
        return dt == null
                        ? null
                        : Timestamp.valueOf(dt);
    }


    private static LocalDate parseLocalDate(String str)
    {
        if (Strings.isBlank(str))
            return null;

        // The first pattern that parses wins. ISO "yyyy-MM-dd" text fails the first pattern and
        // matches the second. Month names follow the default locale.
        for (String pattern : DATE_FORMATS)
            try
            {
                return LocalDate.parse(str, DateTimeFormatter.ofPattern(pattern));
            }
            catch (DateTimeParseException e)
            {
                // try another ...
            }
        throw new RuntimeException(
                        "Unable to parse date '" + str + "'");
    }

    private static LocalDateTime parseLocalDateTime(String str)
    {
        if (Strings.isBlank(str))
            return null;

        // Every timestamp pattern needs seconds, so input without seconds fails all of them and
        // throws.
        for (String pattern : TIMESTAMP_FORMATS)
            try
            {
                return LocalDateTime.parse(str, DateTimeFormatter.ofPattern(pattern));
            }
            catch (DateTimeParseException e)
            {
                // try another ...
            }
        throw new RuntimeException(
                        "Unable to parse datetime '" + str + "'");
    }


}
