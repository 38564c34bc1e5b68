/*
 * Walks an object graph by reflection. read splits the path on dots, and for each name it replaces
 * the current value with that field's value, which field looks up.
 */
package com.garletia.mule.runtime.gw.reflection;

import java.lang.reflect.Field;

/**
 * Reads a private field by a dotted path, such as "a.b.c", superclass fields included.
 */
public class Inspector {

  private final Object target;

  public Inspector(Object target) {
    this.target = target;
  }

  public <T> T read(String path) {
    Object value = target;
    for (String name : path.split("\\.")) {
      try {
        // Each step reads from the previous value, so a null link before the last name makes field
        // throw NullPointerException.
        value = field(value, name).get(value);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    return (T) value;
  }

  static Field field(Object target, String name) {
    // The search starts at the runtime class, so a subclass field hides a superclass field of the
    // same name.
    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
        // Looks in the superclass.
      }
    }
    throw new IllegalArgumentException("No field " + name + " in " + target.getClass());
  }
}
