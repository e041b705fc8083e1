/*
 * Stand-in for Paper's EventHandler: marks a listener method that takes one event; read at run
 * time by the stand-in's PluginManager.
 */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** An event handler, called in priority order; with ignoreCancelled it skips cancelled events. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

    EventPriority priority() default EventPriority.NORMAL;

    boolean ignoreCancelled() default false;
}
