/*
 * Stand-in for Paper's EventPriority: the order handlers run in, LOW first and MONITOR last.
 */
package org.bukkit.event;

/** Handler order, by declaration order. */
public enum EventPriority {
    LOW, NORMAL, MONITOR
}
