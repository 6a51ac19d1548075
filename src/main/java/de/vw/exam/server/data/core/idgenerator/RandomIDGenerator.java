/*
 * Hands out random UUID strings through one shared instance. Each call gives a new random UUID as
 * a 36-character string.
 */
package de.vw.exam.server.data.core.idgenerator;

import java.util.UUID;

public final class RandomIDGenerator {
  private static final RandomIDGenerator INSTANCE = new RandomIDGenerator();

  private RandomIDGenerator() {
  }

  public static RandomIDGenerator get() {
    return INSTANCE;
  }

  public String randomUUID() {
    return UUID.randomUUID().toString();
  }
}
