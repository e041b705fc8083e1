/*
 * Stand-in for Paper's Cancellable: an event a handler may cancel; handlers marked
 * ignoreCancelled are skipped once it is.
 */
package org.bukkit.event;

/** An event that can be called off. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
