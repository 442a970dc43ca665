package com.garlavo.android.common.parser.reflect;

import com.garlavo.android.common.parser.exception.ParserException;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Fills an object's fields, inherited ones included, from an XML element by field name:
 * <ul>
 * <li>a String, boolean, int or long (or its wrapper) takes the trimmed text of the child element
 * named like it, else the attribute of that name;</li>
 * <li>an array takes every child element named like the field, each item a scalar as above or a
 * bean;</li>
 * <li>any other class of the app is a bean: the child element named like the field gives a new
 * instance, filled the same way.</li>
 * </ul>
 * The children are looked for below {@link AutoFill#path()}. Static, transient and ignored fields
 * are skipped, and a field whose element is absent keeps its value (null for a bean).
 */
public final class XMLAutoFill {

    private XMLAutoFill() {
    }

    public static void fill(Object target, Element element) throws ParserException {
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                AutoFill autoFill = field.getAnnotation(AutoFill.class);
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || (autoFill != null && autoFill.ignore())) {
                    continue;
                }
                Element container = autoFill != null ? descend(element, autoFill.path()) : element;
                if (container != null) {
                    fillField(target, field, container);
                }
            }
        }
    }

    private static void fillField(Object target, Field field, Element container) throws ParserException {
        String name = field.getName();
        Class<?> type = field.getType();
        Object value;
        if (type.isArray()) {
            Class<?> itemType = type.getComponentType();
            ArrayList<Object> items = new ArrayList<>();
            for (Node node = container.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && name.equals(node.getNodeName())) {
                    Object item = isScalar(itemType) ? toScalar(itemType, text((Element) node)) : newBean(itemType,
                            (Element) node);
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
            Object array = Array.newInstance(itemType, items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, items.get(i));
            }
            value = array;
        } else if (isScalar(type)) {
            Element child = child(container, name);
            String text = child != null ? text(child) : container.hasAttribute(name) ? container.getAttribute(name)
                    .trim() : null;
            value = text != null ? toScalar(type, text) : null;
        } else if (isBean(type)) {
            Element child = child(container, name);
            value = child != null ? newBean(type, child) : null;
        } else {
            value = null;
        }

        if (value != null) {
            try {
                field.setAccessible(true);
                field.set(target, value);
            } catch (IllegalAccessException | RuntimeException e) {
                throw new ParserException("cannot fill " + field, e);
            }
        }
    }

    private static Object newBean(Class<?> type, Element element) throws ParserException {
        if (!isBean(type)) {
            return null;
        }
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            fill(bean, element);
            return bean;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new ParserException("cannot create " + type.getName(), e);
        }
    }

    private static boolean isScalar(Class<?> type) {
        return type == String.class || type == boolean.class || type == Boolean.class || type == int.class
                || type == Integer.class || type == long.class || type == Long.class;
    }

    /**
     * Classes of the app that can be made with no arguments: not the platform's, not abstract, not
     * inner classes.
     */
    private static boolean isBean(Class<?> type) {
        String name = type.getName();
        return !type.isPrimitive() && !type.isInterface() && !type.isEnum() && !Modifier.isAbstract(type.getModifiers())
                && (type.getEnclosingClass() == null || Modifier.isStatic(type.getModifiers()))
                && !name.startsWith("java.") && !name.startsWith("javax.") && !name.startsWith("android.")
                && !name.startsWith("org.");
    }

    /**
     * @return the value, or null when text does not fit a number type
     */
    private static Object toScalar(Class<?> type, String text) {
        if (type == String.class) {
            return text;
        }
        if (type == boolean.class || type == Boolean.class) {
            return "true".equalsIgnoreCase(text);
        }
        try {
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(text);
            }
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Element descend(Element element, String path) {
        if (path.length() > 0) {
            for (String name : path.split("/")) {
                element = child(element, name);
                if (element == null) {
                    break;
                }
            }
        }
        return element;
    }

    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String text(Element element) {
        return element.getTextContent().trim();
    }
}
