// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit;

import net.kyori.adventure.text.*;

public interface Nameable {
    Component customName();
    void customName(Component name);
}
