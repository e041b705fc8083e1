/*
 * Enables a plugin in a fixed order: settings.yml is loaded, its sounds section becomes the sound
 * table, and then the subclass's start() runs. If start() throws, the settings path is logged and
 * the plugin disables itself. After that the loaded config is shared by every reply helper. Each
 * helper looks up a key under messages:, puts prefix() in front where wanted, fills in variables
 * with Text.apply and colours the result with Text.chat. Nothing here may be called before
 * onEnable, since config and sounds are null until then.
 */
package net.beltaza.arenareset;

import java.util.List;
import java.util.Map;

import net.beltaza.arenareset.lib.SKModule;
import net.beltaza.arenareset.lib.config.ConfigFile;
import net.beltaza.arenareset.lib.platform.Scheduler;
import net.beltaza.arenareset.lib.platform.Startup;
import net.beltaza.arenareset.lib.sound.Sounds;
import net.beltaza.arenareset.lib.text.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Shared plumbing: reads {@code settings.yml} and the sound table, and answers a sender with
 * lines from {@code messages:} and sounds.
 * <p>
 * A plugin extends this and provides {@link #start()}; its commands, listeners and scheduler
 * tasks stay in the plugin itself.
 */
public abstract class ArenaResetBase extends SKModule {

    /**
     * Set in onEnable and read by every helper below; null before then.
     */
    private ConfigFile config;
    private Sounds sounds;

    /**
     * Everything the plugin does, once its configuration is in place. A failure thrown here
     * disables the plugin.
     */
    protected abstract void start() throws Exception;

    /** Called when the plugin is disabled. */
    protected void stop() { }

    @Override
    public final void onEnable() {
        config = new ConfigFile(this, "settings.yml").load(true, "reset.modes");
        sounds = new Sounds(config.yaml().getConfigurationSection("sounds"));

        try {
            start();
            // Reached only when start() returned normally, so a failed start is never passed to
            // Startup.melde.
            Startup.melde(this);
        } catch (Exception failure) {
            // Names the settings file the plugin read, so the owner knows where to look; then the
            // trace is printed and the plugin disables itself.
            getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath());
            failure.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() { stop(); }

    protected ConfigFile config() { return config; }

    /** Re-reads the sound table from the current {@code settings.yml}. */
    protected void reloadSounds() { sounds.reload(config.yaml().getConfigurationSection("sounds")); }

    /** The line of chat every message carries in front of it. */
    protected String prefix() {
        String prefix = config.yaml().getString("prefix", "");
        // Guarantees a non-null prefix, so the concatenation in the helpers never produces the
        // text null.
        return prefix == null ? "" : prefix;
    }

    /**
     * Answer with a line from {@code messages:}, or with nothing when the owner has blanked it.
     * A message set to {@code ""} is how a server says "stay quiet about that".
     */
    public void message(CommandSender to, String key, Map<String, String> vars) {
        String template = config.yaml().getString("messages." + key, "");
        // A missing key falls back to "" and is treated like a blanked one: nothing is sent. A
        // null sender is ignored the same way.
        if (to == null || template == null || template.isEmpty()) return;
        to.sendMessage(Text.chat(Text.apply(prefix() + template, vars)));
    }

    public void message(CommandSender to, String key) {
        message(to, key, Map.of());
    }

    /** A multi-line reply, each line sent as its own message and without the prefix. */
    public void messageLines(CommandSender to, String key, Map<String, String> vars) {
        // An empty or absent list sends nothing.
        List<String> lines = config.yaml().getStringList("messages." + key);
        for (String template : lines) {
            to.sendMessage(Text.chat(Text.apply(template, vars)));
        }
    }

    /** Build a prefixed line of chat without sending it; empty when the message is blanked. */
    public String line(String key, Map<String, String> vars) {
        String template = config.yaml().getString("messages." + key, "");
        if (template == null || template.isEmpty()) return "";
        return Text.chat(Text.apply(prefix() + template, vars));
    }

    /** A line of chat with no {@link #prefix()} on it; empty when the message is blanked. */
    public String bareLine(String key, Map<String, String> vars) {
        String template = config.yaml().getString("messages." + key, "");
        if (template == null || template.isEmpty()) return "";
        return Text.chat(Text.apply(template, vars));
    }

    /** Play a sound from {@code settings.yml}. Only a player can hear one. */
    public void cue(CommandSender to, String path) {
        // Any other sender, such as the console, is skipped without a sound or a message.
        if (to instanceof Player player) sounds.play(player, path);
    }

    /**
     * Deliver a reply and, for a player, an optional sound with it. A player gets both on their
     * own entity scheduler; any other sender gets the message only.
     */
    public void report(CommandSender to, String key, Map<String, String> vars, String sound) {
        if (to == null) return;
        if (to instanceof Player player) {
            // The line is built on the calling thread before scheduling, so the task only sends
            // it. An empty result still lets the sound play.
            String line = line(key, vars);
            Scheduler.atEntity(this, player, () -> {
                if (!line.isEmpty()) player.sendMessage(line);
                if (sound != null) cue(player, sound);
            });
            return;
        }
        // A non-player gets the prefixed message directly, and the sound argument is dropped.
        message(to, key, vars);
    }
}
