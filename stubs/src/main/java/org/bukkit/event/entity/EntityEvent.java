/*
 * Stand-in for Paper's EntityEvent: the base of the events about one entity, holding that entity.
 * PluginManager dispatches by exact class, so a handler taking EntityEvent itself gets nothing.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** An event about an entity. */
public abstract class EntityEvent extends Event {

    private final Entity entity;

    public EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
