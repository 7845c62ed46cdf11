package com.tableau.core.config;

import java.util.Optional;

/**
 * Stand-in for the application's config library, which no registry serves: the interface with
 * just the members that the blob storage settings read. A key that is absent or empty reads as
 * no value.
 */
public interface IAppConfig {
  /**
   * Reads a setting as the given type.
   * @param key name of the setting
   * @param type String, Integer, Long or Boolean
   * @return the value, or empty when the key is absent or empty
   */
  <T> Optional<T> getProperty(String key, Class<T> type);

  /**
   * Reads a text setting.
   * @param key name of the setting
   * @return the value, or null when the key is absent or empty
   */
  String getString(String key);

  /**
   * Reads a whole number setting.
   * @param key name of the setting
   * @return the value, or 0 when the key is absent or empty
   */
  int getInt(String key);

  /**
   * Reads a long setting.
   * @param key name of the setting
   * @return the value, or 0 when the key is absent or empty
   */
  long getLong(String key);

  /**
   * Reads a true/false setting.
   * @param key name of the setting
   * @return the value, or false when the key is absent or empty
   */
  boolean getBool(String key);
}
