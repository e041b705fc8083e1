/*
 * Stand-in for Paper's ExplosionResult: what an explosion does to the blocks in its list, as told
 * by BlockExplodeEvent and EntityExplodeEvent.
 */
package org.bukkit;

/** KEEP and TRIGGER_BLOCK leave the listed blocks in place; DESTROY breaks them. */
public enum ExplosionResult {
    KEEP, DESTROY, TRIGGER_BLOCK
}
