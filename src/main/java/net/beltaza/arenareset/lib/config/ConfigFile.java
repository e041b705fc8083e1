/*
 * Manages one YAML file in a plugin's data folder. Translated files live under lang/<language>/,
 * where the language is read once per plugin name from config.yml; that file is created on first
 * start and takes over a non-EN language found in an older settings.yml. load first moves an old
 * untranslated file into lang/EN, then creates a missing file from a jar resource (own language,
 * else English, else the plain path) and parses it. A parse error marks the instance broken and
 * loads the jar defaults into memory only. With supplement set, missing keys are copied from the
 * jar and saved. Static sets limit repeated log lines across instances, and load must precede yaml
 * and save.
 */
package net.beltaza.arenareset.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A YAML file inside a plugin's data folder, by default under
 * {@code lang/<language>/}.
 *
 * <p><b>A file that is broken is never rewritten.</b> When it could not be
 * parsed, nothing is saved over it.
 */
public class ConfigFile {

    /** The language used when none is set, and the fallback for missing translations. */
    public static final String DEFAULT_LANGUAGE = "EN";

    /** The toggle file holding the language, read before anything has a language. */
    private static final String TOGGLE = "config.yml";

    /** The language per plugin, once the toggle was read the first time. */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    /** Which plugin/language pairs were already warned about a missing translation. */
    private static final Set<String> gewarnt = ConcurrentHashMap.newKeySet();
    /** Which files were already reported as no longer read. */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    private final Plugin plugin;
    /** What the caller asked for - {@code messages.yml}. */
    private final String path;
    /** Where it lives - {@code lang/EN/messages.yml}. */
    private final String realPath;
    private final File file;

    /**
     * Set when the last load failed to read or parse the file; each load judges the file afresh.
     * It blocks both supplementing and save.
     */
    private boolean kaputt;
    /**
     * Null until load; each load replaces it, so values set in memory before a reload are dropped.
     */
    private YamlConfiguration config;

    public ConfigFile(Plugin plugin, String path) {
        this(plugin, path, true);
    }

    private ConfigFile(Plugin plugin, String path, boolean translated) {
        this.plugin = plugin;
        this.path = path;
        // With path "messages.yml" and language DE this becomes "lang/DE/messages.yml". The
        // language call may create config.yml on the first use.
        this.realPath = translated ? "lang/" + language(plugin) + "/" + path : path;
        this.file = new File(plugin.getDataFolder(), realPath);
    }

    /** A file at a fixed place in the data folder, not under {@code lang/<language>/}. */
    public static ConfigFile shared(Plugin plugin, String path) {
        return new ConfigFile(plugin, path, false);
    }

    /** The language {@code plugin} runs in - from its config. */
    public static String language(Plugin plugin) {
        // Cached by plugin name in a static map that nothing here clears, so config.yml is read
        // once and later edits to it are not picked up by this lookup.
        return LANGUAGES.computeIfAbsent(plugin.getName(), name -> liesSprache(plugin));
    }

    private static String liesSprache(Plugin plugin) {
        File toggle = new File(plugin.getDataFolder(), TOGGLE);
        // Only on the very first start; an existing config.yml is never rewritten here.
        if (!toggle.exists()) {
            // Erststart: eine Sprache aus einer alten settings.yml wird uebernommen.
            plugin.getDataFolder().mkdirs();
            // The old language is read before config.yml is written, so it can be patched into the
            // fresh file.
            String old = alteSprache(plugin);
            if (hat(plugin, TOGGLE)) {
                // Die mitgelieferte Datei mit ihren Kommentaren
                plugin.saveResource(TOGGLE, false);
                if (old != null) setzeSprache(plugin, toggle, old);
            } else {
                // Keine config.yml im Jar - dieselbe Datei selbst schreiben.
                schreibeStandardToggle(plugin, toggle);
                // The written text contains the line "language: EN", which setzeSprache relies on
                // for its text replacement.
                if (old != null) setzeSprache(plugin, toggle, old);
            }
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(toggle);
        // loadConfiguration returns an empty configuration when the file is missing or unreadable,
        // so the result then falls back to EN.
        String value = yaml.getString("language", DEFAULT_LANGUAGE);
        // " de " becomes "DE"; a blank value becomes EN.
        return value == null || value.isBlank()
                ? DEFAULT_LANGUAGE
                : value.trim().toUpperCase(Locale.ROOT);
    }

    /** Die Sprache aus einer alten settings.yml, oder {@code null}, wenn keine oder EN gesetzt ist. */
    private static String alteSprache(Plugin plugin) {
        File old = new File(plugin.getDataFolder(), "settings.yml");
        if (!old.isFile()) return null;
        String value = YamlConfiguration.loadConfiguration(old).getString("language");
        if (value == null || value.isBlank()) return null;
        value = value.trim().toUpperCase(Locale.ROOT);
        // EN ist ohnehin der Standard.
        if (value.equals(DEFAULT_LANGUAGE)) return null;
        return value;
    }

    /** Traegt {@code old} als Sprache in die frische config.yml ein. */
    private static void setzeSprache(Plugin plugin, File toggle, String old) {
        try {
            String text = Files.readString(toggle.toPath(), StandardCharsets.UTF_8);
            // A plain text replacement, not a YAML save, keeps the shipped comments; it changes
            // every occurrence of "language: EN".
            Files.writeString(toggle.toPath(), text.replace(
                    "language: " + DEFAULT_LANGUAGE, "language: " + old), StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + old + ") over into config.yml.");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + e
                    + " - set language: " + old + " in config.yml yourself.");
        }
    }

    /** Schreibt die Standard-config.yml, wenn das Plugin keine mitbringt. */
    private static void schreibeStandardToggle(Plugin plugin, File toggle) {
        String text = """
                # =====================================================================
                #  Language / Sprache
                # =====================================================================
                #  EN  everything this plugin writes, and every comment in its config
                #      files, is English.  ->  lang/EN/
                #  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen
                #      Konfigurationsdateien ist deutsch.  ->  lang/DE/
                #
                #  Change this BEFORE you configure anything. Switching later creates
                #  the other folder from scratch - your settings do not move across.
                #
                #  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt
                #  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.
                # =====================================================================
                language: EN

                # =====================================================================
                #  Menus / Menues
                # =====================================================================
                menus:
                  #  Hand every menu name, lore line and title to PlaceholderAPI once
                  #  our own %placeholders% are filled in. That is what makes another
                  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,
                  #  %luckperms_prefix% - work in any menu file of this plugin.
                  #  Needs PlaceholderAPI installed; without it this does nothing.
                  #  Costs nothing on lines that hold no percent sign.
                  #
                  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an
                  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt
                  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei
                  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.
                  placeholderapi: true
                """;
        try {
            // If writing fails, no config.yml exists and the following load reads EN.
            Files.writeString(toggle.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning(TOGGLE + " liess sich nicht anlegen: " + e
                    + " - ich bleibe auf " + DEFAULT_LANGUAGE + ".");
        }
    }

    /**
     * Wie {@link #load(boolean)}; Schluessel in oder unter den genannten Sektionen
     * werden nicht ergaenzt, sobald der Kaeufer sie mit Inhalt angelegt hat.
     */
    public ConfigFile load(boolean supplement, String... sections) {
        // The sections stay on the instance and also apply to later calls of load(boolean).
        this.eigeneAbschnitte = sections == null ? new String[0] : sections;
        return load(supplement);
    }

    private String[] eigeneAbschnitte = new String[0];

    /** Ob ein Key eine der Sektionen ist oder unter ihr liegt. */
    private static boolean gehoertDemKaeufer(String key, Set<String> sections) {
        for (String section : sections) {
            // The section "items" covers "items" and "items.sword.name" but not "itemsExtra".
            if (key.equals(section) || key.startsWith(section + ".")) return true;
        }
        return false;
    }

    /** Plugin/Datei-Paare, fuer die Ergaenzungen schon gespeichert wurden - einmal pro Plugin und Datei. */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /** Hat {@code name} Inhalt - eine leere Sektion zaehlt als keine. */
    private boolean istBelegt(String name) {
        if (!config.contains(name)) return false;
        ConfigurationSection section = config.getConfigurationSection(name);
        // "items: {}" counts as empty, while a key holding a plain value or a list counts as
        // filled.
        return section == null || !section.getKeys(false).isEmpty();
    }

    /** Die eigenen Sektionen, die in der Datei Inhalt haben. */
    private Set<String> vorhandeneEigeneAbschnitte() {
        // Computed from the current config on each call, so it reflects the file as loaded.
        Set<String> halten = new HashSet<>();
        for (String name : eigeneAbschnitte) {
            if (istBelegt(name)) halten.add(name);
        }
        return halten;
    }

    public ConfigFile load(boolean supplement) {
        // The old file is moved before the existence check, so a file just moved into lang/EN is
        // found instead of being recreated from the jar.
        holeAlteDatei();
        // The file is only created when missing; an existing file is never replaced here.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String source = quelle();
            if (source != null) schreibe(source);
        }
        config = new YamlConfiguration();
        kaputt = false;
        try {
            // When neither the file nor a resource exists, the configuration simply stays empty.
            if (file.isFile()) config.load(file);
        } catch (InvalidConfigurationException e) {
            // Die Datei bleibt unangetastet; geladen werden die mitgelieferten Standardwerte.
            kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written over it. Fix the error and reload.");
            // The defaults go into memory only; the broken file on disk is not touched.
            String source = quelle();
            if (source != null) {
                try (InputStream stock = plugin.getResource(source)) {
                    if (stock != null) config.load(new InputStreamReader(stock, StandardCharsets.UTF_8));
                } catch (IOException | InvalidConfigurationException ignored) {
                    // Ohne Standardwerte bleibt die Konfiguration leer.
                }
            }
        } catch (IOException e) {
            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }
        // A broken file is never supplemented, because supplementing would end in a save.
        if (supplement && !kaputt) ergaenze();
        return this;
    }

    /**
     * Die Ressource im Jar, aus der die Datei entsteht: die eigene Sprache,
     * sonst lang/EN, sonst der unuebersetzte Pfad.
     */
    private String quelle() {
        // With DE set and only lang/EN/messages.yml in the jar, the second branch returns that
        // English path and warns once per plugin and language.
        if (hat(plugin, realPath)) return realPath;
        String root = "lang/EN/" + path;
        if (!realPath.equals(root) && hat(plugin, root)) {
            String key = plugin.getName() + "/" + language(plugin);
            if (gewarnt.add(key)) {
                plugin.getLogger().warning("No " + language(plugin) + " translation shipped with this plugin"
                        + " - using English. Set language: " + DEFAULT_LANGUAGE + " in " + TOGGLE + " to silence this.");
            }
            return root;
        }
        // Falls back to the untranslated resource, or null when the jar ships nothing for this
        // file.
        return hat(plugin, path) ? path : null;
    }

    /** Ob das Jar {@code name} mitliefert; der nur dafuer geoeffnete Strom wird gleich geschlossen. */
    private static boolean hat(Plugin plugin, String name) {
        try (InputStream stock = plugin.getResource(name)) {
            return stock != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Legt die Datei aus der Ressource {@code source} an. */
    private void schreibe(String source) {
        // saveResource can only write a resource to its own path; any other source is copied byte
        // for byte, for example lang/EN/messages.yml into lang/DE/messages.yml.
        if (source.equals(realPath)) {
            plugin.saveResource(realPath, false);
            return;
        }
        try (InputStream stock = plugin.getResource(source)) {
            if (stock != null) Files.copy(stock, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    /** Ergaenzt fehlende Schluessel und speichert einmal pro Plugin und Datei. */
    private void ergaenze() {
        // Erst aus der eigenen Quelle, dann aus lang/EN.
        boolean changed = ergaenzeAus(quelle());
        String nativ = "lang/EN/" + path;
        // The English template is skipped when it was already the source. The |= operator still
        // runs the call, so both templates contribute keys.
        if (!nativ.equals(quelle())) changed |= ergaenzeAus(nativ);
        // The pair is recorded on the first supplement whether or not keys were added; a save
        // happens only when the record is new and something was added.
        boolean added = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (changed && added) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    /** Uebernimmt fehlende Schluessel samt Kommentaren aus {@code source}; true, wenn etwas dazukam. */
    private boolean ergaenzeAus(String source) {
        if (source == null) return false;
        InputStream stock = plugin.getResource(source);
        if (stock == null) return false;
        YamlConfiguration template = YamlConfiguration.loadConfiguration(
                new InputStreamReader(stock, StandardCharsets.UTF_8));
        Set<String> halten = vorhandeneEigeneAbschnitte();
        boolean changed = false;
        // getKeys(true) lists nested keys as well. Sections are skipped so that only leaf values
        // are copied, and set creates any parent sections that are missing.
        for (String key : template.getKeys(true)) {
            if (template.isConfigurationSection(key)) continue;
            // Keys already present keep the user's values.
            if (config.contains(key)) continue;
            // Keys inside a section the user has filled are left out, so that user-built entries
            // are not mixed with template examples.
            if (gehoertDemKaeufer(key, halten)) continue;
            config.set(key, template.get(key));
            // Kommentar mitnehmen
            config.setComments(key, template.getComments(key));
            changed = true;
        }
        return changed;
    }

    /**
     * Zieht eine alte Datei aus dem Plugin-Ordner nach lang/EN/ um. Liegt dort
     * schon eine, wird nur gewarnt, dass die alte nicht mehr gelesen wird.
     */
    private void holeAlteDatei() {
        // Shared files have realPath equal to path and are never moved.
        if (realPath.equals(path)) return; // nicht uebersetzt
        File old = new File(plugin.getDataFolder(), path);
        if (!old.isFile()) return;
        File fresh = new File(plugin.getDataFolder(), "lang/EN/" + path);
        // Both files are left in place, and the warning appears once per plugin and path.
        if (fresh.exists()) {
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + path)) {
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more. Edit "
                        + realPath + " instead - your changes there are ignored.");
            }
            return;
        }
        try {
            fresh.getParentFile().mkdirs();
            // ATOMIC_MOVE throws when an atomic move is not possible; the catch below then logs,
            // and load creates the file from the jar.
            Files.move(old.toPath(), fresh.toPath(), StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/EN/" + path
                    + " - that is where anything with text in it lives now.");
            // The move always targets lang/EN. A non-EN instance reads lang/<language>, which load
            // then creates fresh from the jar.
            if (!DEFAULT_LANGUAGE.equals(language(plugin))) {
                plugin.getLogger().warning("You run language: " + language(plugin) + ", so " + realPath
                        + " was created fresh from the plugin. Anything you had changed is kept in"
                        + " lang/EN/" + path + " - copy it across if you need it.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not move " + path + ": " + e
                    + " - starting from the packaged defaults.");
        }
    }

    public YamlConfiguration yaml() {
        // Precondition: load must have run on this instance.
        if (config == null) throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        return config;
    }

    public void save() {
        // Eine kaputte Datei wird nie ueberschrieben.
        if (kaputt) {
            plugin.getLogger().warning("Not writing " + realPath + " - it has a YAML error and your version would be lost.");
            return;
        }
        try {
            file.getParentFile().mkdirs();
            // Writes the in-memory values, including supplemented keys, creating the folders
            // first.
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    public File file() { return file; }

    /** So wie gebeten: {@code messages.yml} - nicht der Ordner darunter. */
    public String path() { return path; }

    /** Wo die Datei tatsaechlich liegt: {@code lang/EN/messages.yml}. */
    public String realPath() { return realPath; }
}
