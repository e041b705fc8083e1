/*
 * Stand-in for Paper's PersistentDataType: the type a container value is stored as (primitive).
 * The stand-in has only BYTE, the one type the plug-in uses, stored as itself.
 */
package org.bukkit.persistence;

/** How a value is kept in a PersistentDataContainer. */
public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);

    Class<P> getPrimitiveType();

    /** A type stored as itself. */
    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {

        private final Class<P> type;

        PrimitivePersistentDataType(Class<P> type) {
            this.type = type;
        }

        @Override
        public Class<P> getPrimitiveType() {
            return type;
        }
    }
}
