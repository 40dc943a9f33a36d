// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.persistence;

/**
 * Lacks Bukkit's toPrimitive and fromPrimitive; types only name their classes.
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<P> getPrimitiveType();
    Class<C> getComplexType();

    final class PrimitivePersistentDataType<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        PrimitivePersistentDataType(Class<T> type) { this.type = type; }

        @Override public Class<T> getPrimitiveType() { return type; }
        @Override public Class<T> getComplexType() { return type; }
    }
}
