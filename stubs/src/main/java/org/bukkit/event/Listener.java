/*
 * Stand-in for Paper's Listener: the marker of a class whose @EventHandler methods are registered
 * with PluginManager.registerEvents.
 */
package org.bukkit.event;

/** A holder of event handler methods. */
public interface Listener {
}
