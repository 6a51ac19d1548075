/*
 * The passing modes of an operation argument.
 */
package de.vw.exam.server.data.design.so.op;

/**
 * How an operation argument is passed.
 */
public enum ArgumentMechanism {
  IN("in"), OUT("out"), INOUT("inout");

  private final String name;

  ArgumentMechanism(final String name) {
    // getName gives lower case, such as in, while the built-in name() still gives IN.
    this.name = name;
  }

  public String getName() {
    return this.name;
  }
}
