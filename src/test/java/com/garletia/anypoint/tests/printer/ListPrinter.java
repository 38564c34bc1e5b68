/*
 * Renders a list with a newline before each element, so ["a", "b"] prints as "\na\nb" and an empty
 * list prints as an empty string.
 */
package com.garletia.anypoint.tests.printer;

import static java.util.stream.Collectors.joining;

import java.util.List;

/**
 * Prints a list one element a line.
 */
public class ListPrinter {

  private final List<?> list;

  private ListPrinter(List<?> list) {
    this.list = list;
  }

  public static ListPrinter printer(List<?> list) {
    return new ListPrinter(list);
  }

  public String print() {
    return list.stream().map(element -> "\n" + element).collect(joining());
  }
}
