/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (see FirebaseDatabase): the value at a
 * path; getValue(Class) fills a new bean's fields by name, as the database's own mapper does.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The whole path is one key here. A path with slashes, or any child of a list, gives a null
     * value; Firebase walks each segment and reads list items by index.
     */
    public DataSnapshot child(String path) {
        return new DataSnapshot(path, value instanceof Map ? ((Map<?, ?>) value).get(path) : null);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    private static Object convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            Type raw = ((ParameterizedType) type).getRawType();
            if (raw == List.class && value instanceof List) {
                Type elementType = ((ParameterizedType) type).getActualTypeArguments()[0];
                List<Object> list = new ArrayList<>();
                for (Object element : (List<?>) value) {
                    list.add(convert(element, elementType));
                }
                return list;
            }
            return value;
        }
        Class<?> cls = (Class<?>) type;
        if (cls == Integer.class || cls == int.class) return ((Number) value).intValue();
        if (cls == Long.class || cls == long.class) return ((Number) value).longValue();
        if (cls == Double.class || cls == double.class) return ((Number) value).doubleValue();
        if (cls == Float.class || cls == float.class) return ((Number) value).floatValue();
        if (!(value instanceof Map) || cls.isAssignableFrom(value.getClass())) {
            return cls.cast(value);
        }
        try {
            Object bean = cls.getDeclaredConstructor().newInstance();
            for (Field field : cls.getDeclaredFields()) {
                Object fieldValue = ((Map<?, ?>) value).get(field.getName());
                if (fieldValue != null && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(bean, convert(fieldValue, field.getGenericType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            // Firebase's own mapper reports a value it cannot map with DatabaseException, not
            // IllegalArgumentException.
            throw new IllegalArgumentException("cannot map a value to " + cls.getName(), e);
        }
    }
}
