package com.tableau.core.config;

import java.util.Optional;
import java.util.Properties;

/**
 * Stand-in for the application's config library: an IAppConfig over java.util.Properties that
 * reads each text value as the type asked for.
 */
public class PropertiesAppConfig implements IAppConfig {
  /**
   * The settings, as text.
   */
  private final Properties m_properties;

  /**
   * @param properties the settings to read
   */
  public PropertiesAppConfig(Properties properties) {
    m_properties = properties;
  }

  @Override
  public <T> Optional<T> getProperty(String key, Class<T> type) {
    String value = m_properties.getProperty(key);
    if (value == null || value.trim().isEmpty()) {
      return Optional.empty();
    }
    value = value.trim();
    Object typedValue;
    if (type == String.class) {
      typedValue = value;
    } else if (type == Integer.class) {
      typedValue = Integer.valueOf(value);
    } else if (type == Long.class) {
      typedValue = Long.valueOf(value);
    } else if (type == Boolean.class) {
      typedValue = Boolean.valueOf(value);
    } else {
      throw new IllegalArgumentException("Unsupported setting type " + type.getName() + " for " + key);
    }
    return Optional.of(type.cast(typedValue));
  }

  @Override
  public String getString(String key) {
    return getProperty(key, String.class).orElse(null);
  }

  @Override
  public int getInt(String key) {
    return getProperty(key, Integer.class).orElse(0);
  }

  @Override
  public long getLong(String key) {
    return getProperty(key, Long.class).orElse(0L);
  }

  @Override
  public boolean getBool(String key) {
    return getProperty(key, Boolean.class).orElse(false);
  }
}
