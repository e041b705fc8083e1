/*
 * Stand-in for Bukkit's PluginCommand: a command from a plug-in's plugin.yml. The plug-in loader
 * (PluginManager.loadPlugins) makes one per entry, the plug-in sets its executor and tab completer
 * in onEnable, and the server's dispatchCommand / the console word "tab" end up here.
 */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command that belongs to a plug-in. */
public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Stand-in joint (protected in Bukkit): made by the plug-in loader. */
    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // A disabled plug-in's command stays known but refuses, as on a real server.
        if (!owningPlugin.isEnabled()) {
            sender.sendMessage("Cannot run /" + commandLabel + ": " + owningPlugin.getName() + " is disabled.");
            return false;
        }
        return executor != null && executor.onCommand(sender, this, commandLabel, args);
    }

    /** Asks the tab completer, else an executor that also completes, else the player-name default. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter asked = completer != null ? completer
                : executor instanceof TabCompleter both ? both : null;
        List<String> answer = asked == null ? null : asked.onTabComplete(sender, this, alias, args);
        return answer != null ? answer : super.tabComplete(sender, alias, args);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
