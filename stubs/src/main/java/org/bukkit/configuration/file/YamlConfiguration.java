/*
 * Stand-in for Bukkit's YamlConfiguration: a MemorySection root read from and written to YAML with
 * snakeyaml. Loading composes the node tree (comments included), turns every mapping into a
 * section through set/createSection and every other node into a plain Java value, and keeps the
 * block comments found above each key. Saving builds the node tree back from getKeys/get and
 * getComments and lets snakeyaml write it in block style with an indent of 2. In-line comments
 * and comments after the last key are dropped.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration kept in a YAML file, comments above keys included. */
public class YamlConfiguration extends MemorySection {

    /** Builds plain values (scalars, lists) from nodes; its constructObject is protected. */
    private static final class Values extends SafeConstructor {
        Values(LoaderOptions options) {
            super(options);
        }

        Object of(Node node) {
            return constructObject(node);
        }
    }

    /** Reads {@code file}; a missing or broken file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // A failed load changes nothing, so the configuration stays empty.
        }
        return config;
    }

    /** Reads {@code reader}; unreadable or broken text gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            // A failed load changes nothing, so the configuration stays empty.
        }
        return config;
    }

    /** Replaces the contents with the file's; FileNotFoundException when it is missing. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** Replaces the contents with the reader's text and closes the reader. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        try (reader) {
            reader.transferTo(text);
        }
        loadFromString(text.toString());
    }

    public void loadFromString(String text) throws InvalidConfigurationException {
        LoaderOptions options = new LoaderOptions();
        options.setProcessComments(true);
        try {
            Node root = new Yaml(options).compose(new StringReader(text));
            // The whole text is parsed before anything is replaced, so a syntax error leaves the
            // old contents; an empty text gives an empty configuration.
            if (root != null && !(root instanceof MappingNode)) {
                throw new InvalidConfigurationException("Top level is not a map.");
            }
            clear();
            if (root != null) fill(this, (MappingNode) root, new Values(options));
        } catch (YAMLException e) {
            // Also a value snakeyaml cannot build, such as an unknown !!tag.
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
    }

    private static void fill(ConfigurationSection section, MappingNode node, Values values) {
        for (NodeTuple tuple : node.getValue()) {
            String key = String.valueOf(values.of(tuple.getKeyNode()));
            if (tuple.getValueNode() instanceof MappingNode child) {
                fill(section.createSection(key), child, values);
            } else {
                section.set(key, values.of(tuple.getValueNode()));
            }
            // Example: "# Reset speed" above "speed: 3" is kept as the line "Reset speed".
            List<String> lines = new ArrayList<>();
            List<CommentLine> above = tuple.getKeyNode().getBlockComments();
            if (above != null) {
                for (CommentLine line : above) {
                    if (line.getCommentType() == CommentType.BLANK_LINE) lines.add(null);
                    else if (line.getCommentType() == CommentType.BLOCK) lines.add(strip(line.getValue()));
                }
            }
            section.setComments(key, lines);
        }
    }

    /** snakeyaml keeps the space after '#'; Bukkit's comment lines leave it out. */
    private static String strip(String line) {
        return line.startsWith(" ") ? line.substring(1) : line;
    }

    public void save(File file) throws IOException {
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) folder.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setProcessComments(true);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        // Long message lines stay on one line instead of being folded at 80 characters.
        options.setWidth(Integer.MAX_VALUE);
        StringWriter out = new StringWriter();
        new Yaml(options).serialize(node(this, new Representer(options)), out);
        String text = out.toString();
        // An empty root would be written as "{}".
        return text.trim().equals("{}") ? "" : text;
    }

    private static MappingNode node(ConfigurationSection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            Node keyNode = representer.represent(key);
            Node valueNode = value instanceof ConfigurationSection child
                    ? node(child, representer) : representer.represent(value);
            List<CommentLine> lines = new ArrayList<>();
            for (String line : section.getComments(key)) {
                lines.add(line == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                        : new CommentLine(null, null, line.isEmpty() ? "" : " " + line, CommentType.BLOCK));
            }
            keyNode.setBlockComments(lines);
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }
}
