/*
 * Loads the classpath resource /name.properties into a new ConfigSection on each call, without
 * caching. If the resource is missing, the stream is null and Properties.load throws
 * NullPointerException.
 */
package cave.common.config;

import java.io.*;

public final class Config {
  public static final Config instance = new Config();

  public final ConfigSection getSection(String name) throws IOException {
    ConfigSection section = new ConfigSection();
    try (InputStream in = Config.class.getResourceAsStream("/" + name + ".properties")) {
      section.load(in);
    }
    return section;
  }
}
