/*
 * Stand-in for Bukkit's InvalidConfigurationException: thrown by YamlConfiguration.load when the
 * text is not valid YAML or its top level is not a map; the message is snakeyaml's, with line and
 * column.
 */
package org.bukkit.configuration;

/** The configuration text could not be parsed. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
