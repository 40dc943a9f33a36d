// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.inventory.meta;

import java.util.*;
import net.kyori.adventure.text.*;
import org.bukkit.persistence.*;

public interface ItemMeta extends PersistentDataHolder {
    Component displayName();
    void displayName(Component name);
    List<Component> lore();
    void lore(List<Component> lore);
}
