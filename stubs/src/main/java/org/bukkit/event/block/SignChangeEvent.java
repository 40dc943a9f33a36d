// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package org.bukkit.event.block;

import java.util.*;
import net.kyori.adventure.text.*;
import org.bukkit.block.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;

public class SignChangeEvent extends Event implements Cancellable {
    private final Block block;
    private final Player player;
    private final List<Component> lines;
    private boolean cancelled;

    public SignChangeEvent(Block block, Player player, List<Component> lines) {
        this.block = block;
        this.player = player;
        // Copies the list; Paper's event keeps the given list, so changes to it show in lines().
        this.lines = new ArrayList<>(lines);
    }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
    public List<Component> lines() { return lines; }
    public Component line(int index) { return lines.get(index); }
    public void line(int index, Component line) { lines.set(index, line); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
