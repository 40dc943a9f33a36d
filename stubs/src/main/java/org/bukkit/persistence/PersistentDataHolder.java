// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
