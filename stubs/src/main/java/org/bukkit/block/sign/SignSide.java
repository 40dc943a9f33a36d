// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.block.sign;

import java.util.*;
import net.kyori.adventure.text.*;

public interface SignSide {
    List<Component> lines();
    Component line(int index);
    void line(int index, Component line);
    boolean isGlowingText();
    void setGlowingText(boolean glowing);
}
