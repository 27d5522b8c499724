/*
 * Stand-in for the Zeppelin server's own ZeppelinConfiguration, which can't be used here. It holds
 * only what the websocket client calls.
 */
package org.apache.zeppelin.conf;

public class ZeppelinConfiguration {

  public ZeppelinConfiguration() {
  }

  /**
   * The environment variable, else the system property, else the default.
   */
  public String getString(String envName, String propertyName, String defaultValue) {
    String value = System.getenv(envName);
    return value != null ? value : System.getProperty(propertyName, defaultValue);
  }

  public boolean isAnonymousAllowed() {
    return Boolean.parseBoolean(
        getString("ZEPPELIN_ANONYMOUS_ALLOWED", "zeppelin.anonymous.allowed", "true"));
  }
}
