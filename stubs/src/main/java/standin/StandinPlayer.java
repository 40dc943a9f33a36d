// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package standin;

import java.util.*;
import java.util.concurrent.*;
import net.kyori.adventure.text.*;
import net.kyori.adventure.text.serializer.plain.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.entity.*;
import org.bukkit.event.inventory.*;
import org.bukkit.inventory.*;

public final class StandinPlayer extends StandinEntity.Living implements Player {
    private final String name;
    private final Locale locale;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final PlayerInventory inventory = new StandinInventory.OfPlayer(this);
    private volatile boolean op;
    private Inventory opened;
    private Block target;

    StandinPlayer(StandinWorld world, Location loc, String name, boolean op, Locale locale) {
        super(world, loc);
        this.name = name;
        this.op = op;
        this.locale = locale;
    }

    /** Plain text of each message received, in order. */
    public List<String> messages() { return messages; }
    public Inventory openedInventory() { return opened; }
    public Component openedTitle() { return opened instanceof StandinInventory s ? s.title() : null; }
    public void setTargetBlock(Block b) { target = b; }
    public void addPermission(String perm) { permissions.add(perm); }
    public void setOp(boolean op) { this.op = op; }
    public void teleportTo(double x, double y, double z) { teleportAsync(new Location(getWorld(), x, y, z)); }

    @Override public String getName() { return name; }
    @Override public Locale locale() { return locale; }
    @Override public boolean isOnline() { return isValid(); }
    @Override public boolean isOp() { return op; }

    @Override public boolean hasPermission(String permission) {
        return permissions.contains(permission) || getWorld().server().permissionDefault(permission, op);
    }

    @Override public void sendMessage(Component message) { messages.add(PlainTextComponentSerializer.plainText().serialize(message)); }
    @Override public PlayerInventory getInventory() { return inventory; }

    /**
     * Unlike Paper, no InventoryOpenEvent is fired, so the opening cannot be cancelled.
     */
    @Override public void openInventory(Inventory inv) {
        if (opened != null) closeInventory();
        opened = inv;
    }

    @Override public void closeInventory() {
        if (opened == null) return;
        getWorld().server().getPluginManager().callEvent(new InventoryCloseEvent(this, opened));
        opened = null;
    }

    /**
     * Unlike Paper's ray trace, this gives the block set by setTargetBlock whenever its centre
     * lies within maxDistance of the eye (1.62 above the feet), whatever way the player faces and
     * whatever blocks lie between.
     */
    @Override public Block getTargetBlockExact(int maxDistance) {
        if (target == null || target.getWorld() != getWorld()) return null;
        Location eye = getLocation().add(0, 1.62, 0);
        double dx = target.getX() + 0.5 - eye.getX(), dy = target.getY() + 0.5 - eye.getY(), dz = target.getZ() + 0.5 - eye.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= maxDistance ? target : null;
    }
}
