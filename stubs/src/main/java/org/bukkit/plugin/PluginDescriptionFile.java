/*
 * Stand-in for Bukkit's PluginDescriptionFile: a plug-in's plugin.yml, read with snakeyaml. The
 * loader (PluginManager.loadPlugins) reads name and main to make the plug-in, softdepend to order
 * the enabling, and commands to make the PluginCommands; the server grants permissions marked
 * "default: true" to every player that joins.
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** The parsed plugin.yml. */
public final class PluginDescriptionFile {

    private final String name, version, main;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, Object> permissions = new LinkedHashMap<>();

    /** Reads plugin.yml; IllegalArgumentException when name or main is missing. */
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml().load(stream);
        if (!(loaded instanceof Map<?, ?> yaml) || yaml.get("name") == null || yaml.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs at least name and main");
        }
        name = String.valueOf(yaml.get("name"));
        // Example: "version: 1.0" comes back from snakeyaml as the Double 1.0, hence valueOf.
        version = String.valueOf(yaml.get("version"));
        main = String.valueOf(yaml.get("main"));
        softDepend = list(yaml.get("softdepend"));
        if (yaml.get("commands") instanceof Map<?, ?> map) {
            map.forEach((command, body) -> {
                Map<String, Object> props = new LinkedHashMap<>();
                if (body instanceof Map<?, ?> given) given.forEach((key, value) -> props.put(String.valueOf(key), value));
                commands.put(String.valueOf(command), props);
            });
        }
        if (yaml.get("permissions") instanceof Map<?, ?> map) {
            map.forEach((node, body) -> permissions.put(String.valueOf(node), body));
        }
    }

    /** For a plug-in the server builds in (PlaceholderAPI in the stand-in). */
    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        name = pluginName;
        version = pluginVersion;
        main = mainClass;
        softDepend = List.of();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Command name to its properties. */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /**
     * Stand-in joint (Bukkit answers Permission objects): node to its plugin.yml body, e.g.
     * {@code skarenareset.admin -> {description=..., default=op}}.
     */
    public Map<String, Object> permissionMap() {
        return permissions;
    }

    private static List<String> list(Object value) {
        if (value instanceof List<?> many) return many.stream().map(String::valueOf).toList();
        return value == null ? List.of() : List.of(String.valueOf(value));
    }
}
