package com.calvafen.betterelevator.listener;

import com.calvafen.betterelevator.BetterElevatorPlugin;
import com.calvafen.betterelevator.model.Elevator;
import com.calvafen.betterelevator.model.Floor;
import com.calvafen.betterelevator.util.ColorUtil;
import com.calvafen.betterelevator.util.LangManager;

import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.stream.DoubleStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;

/**
 * 告示牌觸發電梯（第一行須為 {@code [BET]}，可改）：
 *
 * <ol>
 *   <li><b>Pattern A — 分行</b>：
 *     <pre>
 *     第一行 {@code [BET]}
 *     第二行 電梯名稱
 *     第三行 樓層名稱（可加 {@code :Y}）
 *     </pre></li>
 *   <li><b>Pattern B — 內建電梯觸發牌</b>：PDC 帶電梯名稱，第二行為樓層名稱，玩家點擊直接前往該樓層</li>
 *   <li><b>Pattern C — 樓層直呼</b>：
 *     <pre>
 *     第一行 [BET]
 *     第二行 1F          <- 樓層名稱
 *     </pre>
 *     此時以本牌或周圍 6 面鄰塊的電梯觸發點找出電梯。</li>
 * </ol>
 *
 * <p>{@code :Y} 寫法（Pattern A 行 3，編輯告示牌時）：</p>
 * <ul>
 *   <li>{@code :65} 為絕對 Y</li>
 *   <li>{@code :+N} / {@code :-N} 相對於<b>同梯其他樓層</b>的最高 / 最低 Y 計算</li>
 *   <li>若該樓層已存在於此電梯，僅更新其錨點（X/Z 借用同梯第一座樓層）</li>
 *   <li>未指定 Y 時以玩家當前位置註冊新樓層</li>
 * </ul>
 */
public final class SignListener implements Listener {

    /**
     * Turns sign line components into plain strings, so tags and names are compared as text only.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    /**
     * Holds the elevator name that rewriteSignDisplay binds to a sign; onSignClick reads it before
     * looking at any line text.
     */
    public static final NamespacedKey SIGN_ELEVATOR_KEY = NamespacedKey.fromString("betterelevator:elevator");

    private final BetterElevatorPlugin plugin;


    public SignListener(final BetterElevatorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Events already cancelled elsewhere are skipped.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSignClick(final PlayerInteractEvent e) {
        if (!plugin.getConfig().getBoolean("triggers.sign.enabled", true)) return;
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // An interaction can fire once per hand, so only the main hand is handled and one click
        // causes at most one ride request.
        if (e.getHand() != EquipmentSlot.HAND) return;

        final Block block = e.getClickedBlock();
        // getState gives a snapshot of the block; the pattern binding both tests for a sign and
        // captures it for reading lines and data.
        if (block == null || !(block.getState() instanceof Sign sign)) return;

        if (!e.getPlayer().hasPermission("betterelevator.use")) return;
        if (!plugin.isWorldAllowed(block.getWorld())) return;

        final String tag = plugin.getConfig().getString("triggers.sign.tag", "[BET]");
        final List<Component> lines = sign.getSide(Side.FRONT).lines();
        if (lines.size() < 2) return;
        final String first = PLAIN.serialize(lines.get(0)).trim();
        // The comparison ignores case, so "[bet]" matches the default tag "[BET]".
        if (!first.equalsIgnoreCase(tag)) return;

        // ── Pattern B 優先：PDC 帶電梯名稱 → 第二行為樓層名稱 ──
        final String pdcElev = sign.getPersistentDataContainer()
                .get(SIGN_ELEVATOR_KEY, PersistentDataType.STRING);
        if (pdcElev != null) {
            final String floorName = stripStyles(PLAIN.serialize(lines.get(1)));
            // An empty line leaves the event uncancelled, so the block's normal interaction goes
            // ahead.
            if (floorName.isEmpty()) return;   // 空行 → 不吃事件
            final Elevator elev = plugin.elevators().get(pdcElev);
            if (elev == null) {
                plugin.lang().send(e.getPlayer(), "elevator.not-found",
                        LangManager.ph("name", pdcElev));
                // The event is cancelled even on failure, so the click never falls through to the
                // sign's own interaction.
                e.setCancelled(true);
                return;
            }
            tryGo(e, elev, floorName);
            e.setCancelled(true);
            return;
        }

        // ── Pattern A：行 1 [BET]，行 2 電梯名，行 3 樓層名（可帶「樓層:Y」） ──
        final String line2 = PLAIN.serialize(lines.get(1)).trim();
        final String line3Raw = lines.size() >= 3 ? PLAIN.serialize(lines.get(2)).trim() : "";
        // 行 3 剝掉 :Y 後綴，只留樓層名
        final String line3 = stripYSuffix(line3Raw);
        if (!line3.isEmpty()) {
            final Elevator elev = plugin.elevators().get(line2);
            if (elev == null) {
                plugin.lang().send(e.getPlayer(), "elevator.not-found",
                        LangManager.ph("name", line2));
                e.setCancelled(true);
                return;
            }
            tryGo(e, elev, line3);
            e.setCancelled(true);
            return;
        }

        // ── Pattern C：行 1 [BET]，行 2 樓層名，無電梯名 → 用附近觸發點找電梯 ──
        // 不論是否找到電梯都吃掉事件。
        final String floorOnly = stripYSuffix(line2);
        // The event is cancelled before any lookup, so a tagged sign is consumed even when no
        // elevator is found.
        e.setCancelled(true);
        if (floorOnly.isEmpty()) return;
        // 1) 本牌自身就是觸發點
        Elevator boundSelf = plugin.elevators().findByTrigger(block.getLocation());
        if (boundSelf != null) {
            tryGo(e, boundSelf, floorOnly);
            return;
        }
        // 2) 6 鄰塊找觸發點
        Elevator boundNeighbour = findNeighbourElevator(block);
        // If no neighbour is a trigger either, the click ends with no message.
        if (boundNeighbour != null) {
            tryGo(e, boundNeighbour, floorOnly);
        }
    }

    /**
     * 移除 {@code §} 舊式顏色 / 格式碼，僅留純文字，供樓層名比對用。
     */
    private static String stripStyles(final String raw) {
        // A null input gives "", which callers treat as "no floor".
        if (raw == null) return "";
        // The pattern "§." removes the section sign together with the code character after it, so
        // "§b2F" becomes "2F".
        return raw.replaceAll("§.", "").trim();
    }

    /**
     * Shared by all three click patterns. The floor must exist on the elevator before a ride is
     * requested.
     */
    private void tryGo(final PlayerInteractEvent e, final Elevator elev, final String floorName) {
        // The floor is checked first, so a wrong name gets its own message instead of being
        // reported as busy.
        if (elev.findFloor(floorName) == null) {
            plugin.lang().send(e.getPlayer(), "floor.not-found",
                    LangManager.ph("name", floorName));
            return;
        }
        // A false result from go is reported to the player with the ride.busy message.
        if (plugin.elevators().go(elev, floorName)) {
            plugin.lang().send(e.getPlayer(), "ride.starting",
                    LangManager.ph("floor", floorName));
        } else {
            plugin.lang().send(e.getPlayer(), "ride.busy");
        }
    }

    /**
     * 玩家編輯告示牌將文字改為 Pattern A（行 1=[BET]、行 2=電梯名、行 3=樓層名）
     * 時，自動註冊樓層；行 3 可加 {@code :Y} 偏移指定樓層高度。
     */
    @EventHandler(ignoreCancelled = true)
    public void onSignWrite(final SignChangeEvent event) {
        // Sign writing follows the same enable flag and world filter as sign clicks.
        if (!plugin.getConfig().getBoolean("triggers.sign.enabled", true)) return;
        if (!plugin.isWorldAllowed(event.getBlock().getWorld())) return;
        // 註冊樓層 / 移動錨點會改動電梯資料，需管理權限；一般玩家的牌維持 Pattern A 可搭乘
        if (!event.getPlayer().hasPermission("betterelevator.admin")) return;

        final List<Component> lines = event.lines();
        // Registration needs the tag, the elevator name and the floor line.
        if (lines.size() < 3) return;
        final String tag = plugin.getConfig().getString("triggers.sign.tag", "[BET]");
        final String line1 = PLAIN.serialize(lines.get(0)).trim();
        if (!line1.equalsIgnoreCase(tag)) return;

        final String elevName = PLAIN.serialize(lines.get(1)).trim();
        final String line3 = PLAIN.serialize(lines.get(2)).trim();
        // A blank elevator or floor line leaves the sign as written, with no message.
        if (elevName.isEmpty() || line3.isEmpty()) return;

        final Player p = event.getPlayer();
        // Signs only add floors to an existing elevator; an unknown name is reported and nothing
        // is registered.
        final Elevator elev = plugin.elevators().get(elevName);
        if (elev == null) {
            plugin.lang().send(p, "elevator.not-found",
                    LangManager.ph("name", elevName));
            return;
        }

        // 解析「樓層:Y」
        int colonIdx = line3.indexOf(':');
        String floorName;
        Double specificY;
        // Text is split only when the colon has text on both sides. For "2F:", or text that starts
        // with a colon, the whole text becomes the floor name.
        if (colonIdx > 0 && colonIdx < line3.length() - 1) {
            floorName = line3.substring(0, colonIdx).trim();
            String yStr = line3.substring(colonIdx + 1).trim();
            // The floor being written is left out of the base for relative offsets, so
            // re-anchoring a floor does not measure from itself.
            specificY = parseYOffset(yStr, elev, floorName);
            // A bad height stops the whole write, and the sign keeps the text the player typed.
            if (specificY == null) {
                plugin.lang().send(p, "sign.bad-y-format",
                        LangManager.ph("value", yStr));
                return;
            }
        } else {
            floorName = line3;
            specificY = null;
        }
        if (floorName.isEmpty()) return;

        // 樓層已存在 → 不重註冊，但若指定了 Y 就更新那樓的錨點
        if (elev.findFloor(floorName) != null) {
            // An existing floor keeps its X/Z from the first registered floor, and only its Y is
            // replaced. Without a height, only the sign is restyled.
            if (specificY != null && !elev.floors().isEmpty()) {
                Floor firstFloor = elev.floors().get(0);
                boolean updated = plugin.elevators().updateFloorAnchor(
                        elevName, floorName,
                        firstFloor.anchorX(), specificY, firstFloor.anchorZ());
                // A failed update sends no message, but the sign is still restyled below.
                if (updated) {
                    plugin.lang().send(p, "sign.floor-updated",
                            LangManager.ph("elevator", elevName, "floor", floorName,
                                    "y", String.format(Locale.ROOT, "%.1f", specificY)));
                }
            }
            // 重刷牌面
            rewriteSignDisplay(event, elevName, floorName);
            return;
        }

        // Each branch below sets all three coordinates, and they are used only for the success
        // message.
        double regX, regY, regZ;
        boolean ok;
        // With a height, X/Z come from the elevator's first floor. For an elevator with no floors,
        // an absolute height such as "1F:65" falls to the else branch and registers at the
        // player's position instead.
        if (specificY != null && !elev.floors().isEmpty()) {
            Floor firstFloor = elev.floors().get(0);
            regX = firstFloor.anchorX();
            regY = specificY;
            regZ = firstFloor.anchorZ();
            ok = plugin.elevators().addFloorAtAnchor(elevName, floorName, regX, regY, regZ);
        } else {
            // The coordinates that are reported are read from the player's location after the add
            // call.
            ok = plugin.elevators().addFloor(elevName, floorName, p.getLocation());
            regX = p.getLocation().getX();
            regY = p.getLocation().getY();
            regZ = p.getLocation().getZ();
        }

        // On failure the sign is not restyled or bound, so it stays an ordinary Pattern A sign.
        if (ok) {
            plugin.lang().send(p, "sign.auto-registered",
                    LangManager.ph("elevator", elevName, "floor", floorName,
                            "x", String.format(Locale.ROOT, "%.1f", regX),
                            "y", String.format(Locale.ROOT, "%.1f", regY),
                            "z", String.format(Locale.ROOT, "%.1f", regZ)));
            rewriteSignDisplay(event, elevName, floorName);
        } else {
            plugin.lang().send(p, "sign.auto-register-failed",
                    LangManager.ph("floor", floorName));
        }
    }

    /**
     * 把告示牌文字重新染色 + 寫入 PDC，變成「自帶電梯名觸發牌」(Pattern B)。
     *
     * <p>先在事件中設定文字，下一 tick 再用 {@code getSide(Side.FRONT)} 重刷一次牌面、
     * 清空背面、寫入 PDC 並上蠟。</p>
     */
    @SuppressWarnings("UnstableApiUsage")
    private void rewriteSignDisplay(final SignChangeEvent event, final String elevName, final String floorName) {
        // 從 config 讀顏色 — 預設 金框 + 淺藍色字
        String tagStyle = plugin.getConfig()
                .getString("triggers.sign.display.tag", "<gold><bold>[BET]</bold></gold>");
        // The {floor} placeholder in this MiniMessage template is replaced by the floor name.
        String floorStyle = plugin.getConfig()
                .getString("triggers.sign.display.floor", "<aqua><bold>{floor}</bold></aqua>");

        // 樓層名先跳脫標籤，避免玩家寫入的文字被當成格式標籤解析
        Component tagComp = ColorUtil.parse(tagStyle);
        // Escaping makes a floor named "<red>1F" show that text literally instead of applying a
        // colour tag.
        Component floorComp = ColorUtil.parse(
                floorStyle.replace("{floor}", MiniMessage.miniMessage().escapeTags(floorName)));

        // 立即設定事件文字
        try {
            // Lines set on the event are the ones the sign receives when the edit is applied, so
            // the player sees the styled text at once.
            event.line(0, tagComp);
            event.line(1, floorComp);
            event.line(2, Component.empty());
            if (event.lines().size() > 3) {
                event.line(3, Component.empty());
            }
        } catch (Throwable ignored) { /* 忽略，下一 tick 仍會重刷 */ }

        // 下一 tick：重寫 FRONT、清空 BACK 並寫入 PDC
        final Block block = event.getBlock();
        // A one-tick delay runs the work after this event has finished, on the scheduler for the
        // sign's location, so it acts on the sign as the edit left it.
        plugin.scheduler().runRegionDelayed(block.getLocation(), t -> {
            // A fresh state is read. If the block is no longer a sign by then, nothing is written.
            BlockState state = block.getState();
            if (state instanceof Sign signState) {
                SignSide front = signState.getSide(Side.FRONT);
                front.line(0, tagComp);
                front.line(1, floorComp);
                front.line(2, Component.empty());
                // The fourth line is cleared as well, so the front holds only the tag and the
                // floor.
                front.line(3, Component.empty());

                // BACK 清空
                try {
                    // The back side is emptied so that only the front carries text.
                    SignSide back = signState.getSide(Side.BACK);
                    back.line(0, Component.empty());
                    back.line(1, Component.empty());
                    back.line(2, Component.empty());
                    back.line(3, Component.empty());
                } catch (Throwable ignored) { /* 不支援 */ }

                // Once this is saved, later clicks on the sign take the stored-name path in
                // onSignClick.
                signState.getPersistentDataContainer()
                        .set(SIGN_ELEVATOR_KEY, PersistentDataType.STRING, elevName);
                // 上蠟鎖牌，防止再被編輯
                try {
                    // Waxing stops players from opening the sign editor again, so the binding and
                    // the styled text stay as written.
                    signState.setWaxed(true);
                } catch (Throwable ignored) { /* 不支援 setWaxed */ }
                // update(true, false) forces the write even if the block type changed, and applies
                // no physics, which saves the lines, the data and the wax.
                signState.update(true, false);
            }
        }, 1L);
    }

    /** 剝掉行 3 後面的 {@code :Y} 偏移段，回傳純樓層名。 */
    private static String stripYSuffix(final String s) {
        // Only a colon after at least one character counts: "2F:+5" gives "2F", while ":5" is
        // returned unchanged.
        int idx = s.indexOf(':');
        return idx > 0 ? s.substring(0, idx).trim() : s;
    }

    /**
     * 解析 「Y」 / 「+N」 / 「-N」 字串為實際 Y 值。
     * 「+N」 / 「-N」相對於同梯其他樓層的最高 / 最低 Y 座標計算。
     * 找不到同梯其他樓層或格式錯誤 → 回 null。
     *
     * @param s            文字 (例如 "65", "+5", "-5")
     * @param elev         所屬電梯（用來找其他樓層基準）
     * @param skipFloorName 該樓層名本身（視為「自己」不算 base）
     */
    private static Double parseYOffset(final String s, final Elevator elev, final String skipFloorName) {
        // Example: with other floors at Y 64 and 80, "+5" gives 80 + 5 = 85, "-5" gives 64 - 5 =
        // 59 and "65" gives 65. Decimal values such as "65.5" are also accepted.
        try {
            if (s.startsWith("+") || s.startsWith("-")) {
                // 相對偏移 N — 取同梯最高樓層 Y 當基準（向上加）或最低樓層 Y（向下加）
                double delta = Double.parseDouble(s);
                // Floors that match skipFloorName, ignoring case, are dropped before the highest
                // or lowest Y is taken.
                DoubleStream others = elev.floors().stream()
                        .filter(f -> skipFloorName == null || !f.name().equalsIgnoreCase(skipFloorName))
                        .mapToDouble(Floor::anchorY);
                // A delta of zero or more measures up from the highest other floor; a negative
                // delta measures down from the lowest.
                OptionalDouble base = delta >= 0 ? others.max() : others.min();
                // With no other floor to measure from, a relative value counts as bad, and the
                // caller reports the bad-y-format message.
                if (base.isEmpty()) return null;
                return base.getAsDouble() + delta;
            }
            // 純數字 → 絕對 Y
            return Double.parseDouble(s);
        } catch (NumberFormatException ex) {
            // Text that cannot be parsed returns null, just as the missing-base case does.
            return null;
        }
    }

    /**
     * Checks the six faces in the order +X, -X, +Y, -Y, +Z, -Z, and the first trigger found wins.
     */
    private Elevator findNeighbourElevator(final Block sign) {
        int[][] offsets = {
                {1, 0, 0}, {-1, 0, 0},
                {0, 1, 0}, {0, -1, 0},
                {0, 0, 1}, {0, 0, -1},
        };
        for (int[] o : offsets) {
            // Each neighbour's location is built from whole block coordinates, so it can match
            // trigger locations stored for blocks.
            Block nb = sign.getWorld().getBlockAt(
                    sign.getX() + o[0], sign.getY() + o[1], sign.getZ() + o[2]);
            Elevator e = plugin.elevators().findByTrigger(nb.getLocation());
            if (e != null) return e;
        }
        return null;
    }
}
