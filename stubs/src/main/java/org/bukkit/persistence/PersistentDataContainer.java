// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.persistence;

import java.util.*;
import org.bukkit.*;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
    boolean has(NamespacedKey key);
    void remove(NamespacedKey key);
    Set<NamespacedKey> getKeys();
    void copyTo(PersistentDataContainer other, boolean replace);
}
