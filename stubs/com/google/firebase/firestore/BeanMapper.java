// Part of the stand-in for Firebase Cloud Firestore: maps stored documents onto the app's plain
// classes (public no-arg constructor; public setters and fields, names from getX/isX/setX or
// @PropertyName) and plain objects back onto field maps, converting numbers, dates, geopoints,
// enums, lists, maps and nested objects as Firestore does.
package com.google.firebase.firestore;

import android.util.Log;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class BeanMapper {

    private static final String TAG = "Firestore";
    private static final Map<Class<?>, BeanInfo> INFOS = new ConcurrentHashMap<>();

    private BeanMapper() {
    }

    // ---- document -> object ----

    static <T> T toObject(Map<String, Object> data, Class<T> type, DocumentReference reference) {
        @SuppressWarnings("unchecked")
        T result = (T) convert(data, type, reference, "");
        return result;
    }

    /** Converts a stored value to the given (possibly generic) type; throws RuntimeException if it cannot. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object value, Type type, DocumentReference reference, String path) {
        if (value == null) {
            return null;
        }
        if (type instanceof WildcardType) {
            return convert(value, ((WildcardType) type).getUpperBounds()[0], reference, path);
        }
        if (type instanceof TypeVariable) {
            return convert(value, ((TypeVariable<?>) type).getBounds()[0], reference, path);
        }
        if (type instanceof GenericArrayType) {
            throw fail(path, "Converting to Arrays is not supported, please use Lists instead");
        }
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (raw == Object.class) {
            return Values.copy(value);
        }
        if (raw == String.class) {
            return expect(value, String.class, path);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            return expect(value, Boolean.class, path);
        }
        if (raw == Integer.class || raw == int.class) {
            Number n = expect(value, Number.class, path);
            if (n.doubleValue() < Integer.MIN_VALUE || n.doubleValue() > Integer.MAX_VALUE) {
                throw fail(path, "Numeric value out of 32-bit integer range: " + n
                        + ". Did you mean to use a long or double instead of an int?");
            }
            return n.intValue();
        }
        if (raw == Long.class || raw == long.class) {
            Number n = expect(value, Number.class, path);
            if (n instanceof Double && (n.doubleValue() < Long.MIN_VALUE || n.doubleValue() > Long.MAX_VALUE)) {
                throw fail(path, "Numeric value out of 64-bit long range: " + n
                        + ". Did you mean to use a double instead of a long?");
            }
            return n.longValue();
        }
        if (raw == Double.class || raw == double.class) {
            // Any stored Number is widened as it is here, while Firestore's mapper throws when a
            // stored long cannot be held exactly by a double.
            return expect(value, Number.class, path).doubleValue();
        }
        if (raw == Float.class || raw == float.class) {
            return expect(value, Number.class, path).floatValue();
        }
        if (raw == Number.class) {
            return expect(value, Number.class, path);
        }
        if (raw.isPrimitive() || raw == Character.class || raw == Short.class || raw == Byte.class) {
            throw fail(path, "Deserializing values to " + raw.getSimpleName() + " is not supported");
        }
        if (raw == Date.class) {
            if (value instanceof Timestamp) {
                return ((Timestamp) value).toDate();
            }
            return new Date(expect(value, Date.class, path).getTime());
        }
        if (raw == Timestamp.class) {
            if (value instanceof Date) {
                return new Timestamp((Date) value);
            }
            return expect(value, Timestamp.class, path);
        }
        if (raw == GeoPoint.class || raw == DocumentReference.class) {
            return expect(value, raw, path);
        }
        if (raw.isEnum()) {
            String name = expect(value, String.class, path);
            for (Object constant : raw.getEnumConstants()) {
                if (enumName((Enum<?>) constant).equals(name)) {
                    return constant;
                }
            }
            throw fail(path, "Could not find enum value of " + raw.getName() + " for value \"" + name + "\"");
        }
        if (raw.isArray()) {
            throw fail(path, "Converting to Arrays is not supported, please use Lists instead");
        }
        if (raw.isAssignableFrom(ArrayList.class)) {
            List<?> list = expect(value, List.class, path);
            Type elementType = typeArgument(type, 0);
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                out.add(convert(list.get(i), elementType, reference, path + "[" + i + "]"));
            }
            return out;
        }
        if (raw.isAssignableFrom(LinkedHashMap.class)) {
            Map<String, Object> map = (Map<String, Object>) expect(value, Map.class, path);
            Type keyType = typeArgument(type, 0);
            if (keyType != Object.class && keyType != String.class) {
                throw fail(path, "Only Maps with string keys are supported, but found Map with key type " + keyType);
            }
            Type valueType = typeArgument(type, 1);
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                String childPath = path.isEmpty() ? e.getKey() : path + "." + e.getKey();
                out.put(e.getKey(), convert(e.getValue(), valueType, reference, childPath));
            }
            return out;
        }
        if (raw.isInterface() || Modifier.isAbstract(raw.getModifiers())) {
            throw fail(path, "Class " + raw.getName() + " is an interface or abstract and cannot be instantiated");
        }
        Map<String, Object> map = (Map<String, Object>) expect(value, Map.class, path);
        return info(raw).create(map, reference, path);
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[index];
        }
        return Object.class;
    }

    private static <T> T expect(Object value, Class<T> type, String path) {
        if (!type.isInstance(value)) {
            throw fail(path, "Failed to convert value of type " + value.getClass().getName() + " to "
                    + type.getSimpleName());
        }
        return type.cast(value);
    }

    private static RuntimeException fail(String path, String message) {
        String where = path.isEmpty() ? "" : " (found in field '" + path + "')";
        return new RuntimeException("Could not deserialize object. " + message + where);
    }

    // ---- object -> document ----

    /** The fields of a plain object, each in stored form (FieldValue markers kept). */
    static Map<String, Object> beanToMap(Object bean, int depth) {
        return info(bean.getClass()).read(bean, depth);
    }

    /** The stored name of an enum constant: its @PropertyName, else its name. */
    static String enumName(Enum<?> constant) {
        try {
            Field field = constant.getDeclaringClass().getField(constant.name());
            PropertyName annotation = field.getAnnotation(PropertyName.class);
            if (annotation != null) {
                return annotation.value();
            }
        } catch (NoSuchFieldException ignored) {
            // fall back to the constant's name
        }
        return constant.name();
    }

    // ---- class descriptions ----

    private static BeanInfo info(Class<?> type) {
        return INFOS.computeIfAbsent(type, BeanInfo::new);
    }

    /** Property name of a getter/setter: @PropertyName, else the name without get/set/is, leading capitals lowered. */
    private static String propertyName(Method method) {
        PropertyName annotation = method.getAnnotation(PropertyName.class);
        if (annotation != null) {
            return annotation.value();
        }
        String name = method.getName();
        String rest = name.startsWith("is") ? name.substring(2) : name.substring(3);
        char[] chars = rest.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static String propertyName(Field field) {
        PropertyName annotation = field.getAnnotation(PropertyName.class);
        return annotation != null ? annotation.value() : field.getName();
    }

    private static final class Property {
        final String name;
        Method getter;
        Field field; // a public field, or the field that @DocumentId marks
        final List<Method> setters = new ArrayList<>();
        boolean serverTimestamp;
        boolean documentId;

        Property(String name) {
            this.name = name;
        }

        boolean readable() {
            return getter != null || (field != null && Modifier.isPublic(field.getModifiers()));
        }

        Object read(Object bean) {
            try {
                return getter != null ? getter.invoke(bean) : field.get(bean);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot read property " + name, e);
            } catch (InvocationTargetException e) {
                throw rethrow(e);
            }
        }

        /** Sets the stored value on bean, converted to the setter's or field's type. */
        void write(Object bean, Object value, DocumentReference reference, String path) {
            RuntimeException failure = null;
            // Each setter overload is tried in turn, and the last conversion failure is thrown
            // only if none takes the value; Firestore's mapper instead rejects a class that has
            // several setter overloads for one property.
            for (Method setter : setters) {
                Object converted;
                try {
                    converted = convert(value, setter.getGenericParameterTypes()[0], reference, path);
                } catch (RuntimeException e) {
                    failure = e; // another overload may take it
                    continue;
                }
                if (converted == null && setter.getParameterTypes()[0].isPrimitive()) {
                    return;
                }
                try {
                    setter.invoke(bean, converted);
                    return;
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Cannot call " + setter, e);
                } catch (InvocationTargetException e) {
                    throw rethrow(e);
                }
            }
            if (failure != null) {
                throw failure;
            }
            Object converted = convert(value, field.getGenericType(), reference, path);
            if (converted == null && field.getType().isPrimitive()) {
                return;
            }
            try {
                field.set(bean, converted);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot set field " + field, e);
            }
        }

        boolean writable() {
            return !setters.isEmpty() || (field != null && !Modifier.isFinal(field.getModifiers()));
        }

        private static RuntimeException rethrow(InvocationTargetException e) {
            Throwable cause = e.getCause();
            return cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        }
    }

    private static final class BeanInfo {
        private final Class<?> type;
        private final Map<String, Property> properties = new LinkedHashMap<>();
        private final boolean ignoreExtraProperties;

        BeanInfo(Class<?> type) {
            this.type = type;
            this.ignoreExtraProperties = type.isAnnotationPresent(IgnoreExtraProperties.class);
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    addMethod(method);
                }
                for (Field field : c.getDeclaredFields()) {
                    int mods = field.getModifiers();
                    if (Modifier.isPublic(mods) && !Modifier.isStatic(mods) && !Modifier.isTransient(mods)
                            && !field.isAnnotationPresent(Exclude.class) && !field.isSynthetic()) {
                        Property property = properties.computeIfAbsent(propertyName(field), Property::new);
                        if (property.field == null) {
                            property.field = field;
                        }
                    }
                }
            }
            // Annotations on (possibly private) fields that back a property.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    boolean documentId = field.isAnnotationPresent(DocumentId.class);
                    boolean serverTimestamp = field.isAnnotationPresent(ServerTimestamp.class);
                    if (!documentId && !serverTimestamp) {
                        continue;
                    }
                    Property property = documentId
                            ? properties.computeIfAbsent(propertyName(field), Property::new)
                            : properties.get(propertyName(field));
                    if (property == null) {
                        continue;
                    }
                    property.documentId |= documentId;
                    // There is no type check here, whereas Firestore's mapper throws when a
                    // @ServerTimestamp property is neither a Date nor a Timestamp.
                    property.serverTimestamp |= serverTimestamp;
                    if (documentId && property.field == null) {
                        field.setAccessible(true);
                        property.field = field;
                    }
                }
            }
            for (Property property : properties.values()) {
                for (Method setter : property.setters) {
                    if (setter.isAnnotationPresent(DocumentId.class)) {
                        property.documentId = true;
                    }
                }
                if (property.getter != null && property.getter.isAnnotationPresent(ServerTimestamp.class)) {
                    property.serverTimestamp = true;
                }
                if (property.getter != null && property.getter.isAnnotationPresent(DocumentId.class)) {
                    property.documentId = true;
                }
            }
        }

        private void addMethod(Method method) {
            int mods = method.getModifiers();
            if (!Modifier.isPublic(mods) || Modifier.isStatic(mods) || method.isBridge() || method.isSynthetic()
                    || method.isAnnotationPresent(Exclude.class)) {
                return;
            }
            String name = method.getName();
            int params = method.getParameterTypes().length;
            boolean getter = params == 0 && method.getReturnType() != void.class
                    && ((name.startsWith("get") && name.length() > 3) || (name.startsWith("is") && name.length() > 2));
            boolean setter = params == 1 && name.startsWith("set") && name.length() > 3;
            if (!getter && !setter) {
                return;
            }
            method.setAccessible(true); // a public method of a non-public class
            Property property = properties.computeIfAbsent(propertyName(method), Property::new);
            if (getter) {
                if (property.getter == null) {
                    property.getter = method;
                }
            } else {
                for (Method known : property.setters) {
                    if (known.getParameterTypes()[0] == method.getParameterTypes()[0]) {
                        return; // overridden in a subclass
                    }
                }
                property.setters.add(method);
            }
        }

        Object create(Map<String, Object> data, DocumentReference reference, String path) {
            Object bean;
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                bean = constructor.newInstance();
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                        + " does not define a no-argument constructor.", e);
            } catch (InvocationTargetException e) {
                throw Property.rethrow(e);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not deserialize object. Cannot create " + type.getName(), e);
            }
            for (Map.Entry<String, Object> e : data.entrySet()) {
                String childPath = path.isEmpty() ? e.getKey() : path + "." + e.getKey();
                Property property = properties.get(e.getKey());
                if (property == null || !property.writable()) {
                    if (!ignoreExtraProperties) {
                        Log.w(TAG, "No setter/field for " + e.getKey() + " found on class " + type.getName());
                    }
                    continue;
                }
                // A stored field with the same name as the @DocumentId property is skipped
                // silently here, whereas Firestore's mapper throws for such a document.
                if (property.documentId) {
                    continue;
                }
                property.write(bean, e.getValue(), reference, childPath);
            }
            if (reference != null && path.isEmpty()) {
                for (Property property : properties.values()) {
                    if (property.documentId && property.writable()) {
                        Class<?> target = !property.setters.isEmpty()
                                ? property.setters.get(0).getParameterTypes()[0] : property.field.getType();
                        property.write(bean, target == DocumentReference.class ? reference : reference.getId(),
                                reference, property.name);
                    }
                }
            }
            return bean;
        }

        Map<String, Object> read(Object bean, int depth) {
            Map<String, Object> out = new LinkedHashMap<>();
            boolean any = false;
            for (Property property : properties.values()) {
                if (!property.readable()) {
                    continue;
                }
                any = true;
                if (property.documentId) {
                    continue;
                }
                Object value = property.read(bean);
                if (value == null && property.serverTimestamp) {
                    out.put(property.name, FieldValue.serverTimestamp());
                } else {
                    out.put(property.name, Values.toStorage(value, depth + 1));
                }
            }
            if (!any) {
                throw new IllegalArgumentException("No properties to serialize found on class " + type.getName());
            }
            return out;
        }
    }
}
