/*
 * Properties with typed getters. getInt throws NumberFormatException when the key is absent or not
 * a number.
 */
package cave.common.config;

import java.util.Properties;

public final class ConfigSection extends Properties {
  public final String getString(String key) {
    return getProperty(key);
  }

  public final int getInt(String key) {
    return Integer.parseInt(getString(key));
  }
}
