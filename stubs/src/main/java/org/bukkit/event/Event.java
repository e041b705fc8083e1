/*
 * Stand-in for Paper's Event: the base of every event. The stand-in's PluginManager hands an event
 * to the handlers declared for its exact class, so no HandlerList is needed.
 */
package org.bukkit.event;

/** Something that happened on the server, passed to listeners by PluginManager.callEvent. */
public abstract class Event {
}
