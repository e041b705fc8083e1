/*
 * Stand-in for Paper's EventPriority: the order handlers run in, LOWEST first and MONITOR last.
 */
package org.bukkit.event;

/** Handler order, by declaration order. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
