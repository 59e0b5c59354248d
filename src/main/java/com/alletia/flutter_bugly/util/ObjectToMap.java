/*
 * Flattens an object's instance fields into an insertion-ordered map with dotted keys. toMap
 * starts a recursive walk; isSimpleValue decides whether a field value is stored as is or walked
 * into, and an identity set of objects on the current path stops cycles. A null bean gives an
 * empty map; a reflective access failure surfaces as IllegalArgumentException.
 */
package com.alletia.flutter_bugly.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * @Description object转Map
 */
public class ObjectToMap
{
    /**
     * Exact classes only: subclasses are not matched, and a plain Object instance is stored rather
     * than walked.
     */
    private static final Set<Class<?>> BASIC_TYPES = Collections
            .unmodifiableSet(new HashSet<Class<?>>(Arrays.asList(
                    Object.class,
                    String.class,
                    Boolean.class,
                    Character.class,
                    Byte.class,
                    Short.class,
                    Integer.class,
                    Long.class,
                    Float.class,
                    Double.class)));

    public static Map<String, Object> toMap(Object bean)
    {
        Map<String, Object> ret = new LinkedHashMap<String, Object>();
        try
        {
            collectFields(bean, ret, null);
            return ret;
        } catch (IllegalAccessException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean isSimpleValue(Object value)
    {
        // Arrays and enums are kept whole; collections and maps are not listed, so their internal
        // fields get walked.
        return value == null || value instanceof Enum || BASIC_TYPES.contains(value.getClass())
                || value.getClass().isArray();
    }

    private static void collectFields(Object value, Map<String, Object> ret, String prefix)
            throws IllegalAccessException
    {
        collectFields(value, ret, prefix, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
    }

    private static void collectFields(Object value, Map<String, Object> ret, String prefix, Set<Object> visited)
            throws IllegalAccessException
    {
        // Identity, not equals, decides whether an object is already on the path being walked.
        if (value == null || !visited.add(value))
        {
            return;
        }
        // Only fields declared on the runtime class itself; inherited fields are not collected.
        Field[] fields = value.getClass().getDeclaredFields();
        for (Field field : fields)
        {
            if (field.isSynthetic() || Modifier.isStatic(field.getModifiers()))
            {
                continue;
            }
            field.setAccessible(true);
            Object object = field.get(value);
            // A field b inside a field a gives key a.b.
            String key = prefix == null ? field.getName() : prefix + '.' + field.getName();
            if (isSimpleValue(object))
            {
                // value is a e.g. string, primitive or array
                ret.put(key, object);
            }
            else
            {
                // value is an e.g. POJO
                collectFields(object, ret, key, visited);
            }
        }
        // Removing on the way out means only ancestors block recursion: an object shared by two
        // sibling fields is flattened under both keys.
        visited.remove(value);
    }
}
