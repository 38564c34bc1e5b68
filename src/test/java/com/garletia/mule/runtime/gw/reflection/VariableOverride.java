/*
 * Builds a field setter step by step: overrideVariable keeps the path, in keeps the object, and
 * with resolves the field and writes it. in must therefore be called before with.
 */
package com.garletia.mule.runtime.gw.reflection;

/**
 * Sets the last field of a dotted path, final ones too: overrideVariable("a.b.c").in(target).with(value).
 */
public class VariableOverride {

  private final String path;
  private Object target;

  private VariableOverride(String path) {
    this.path = path;
  }

  public static VariableOverride overrideVariable(String path) {
    return new VariableOverride(path);
  }

  public VariableOverride in(Object target) {
    this.target = target;
    return this;
  }

  public void with(Object value) {
    int last = path.lastIndexOf('.');
    // For "a.b.c", last is 3, so Inspector reads "a.b" and field c is set on that value; with no
    // dot, last is -1 and the whole path names a field of target.
    Object owner = last < 0 ? target : new Inspector(target).read(path.substring(0, last));
    try {
      Inspector.field(owner, path.substring(last + 1)).set(owner, value);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
