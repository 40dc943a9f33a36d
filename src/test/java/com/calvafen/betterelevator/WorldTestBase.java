package com.calvafen.betterelevator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;

import standin.StandinPlayer;

/** Small helpers for the tests that read players' messages, signs and blocks. */
abstract class WorldTestBase extends PluginTestBase {

    static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    static String last(StandinPlayer p) {
        return p.messages().get(p.messages().size() - 1);
    }

    static Sign sign(Block b) {
        return (Sign) b.getState();
    }

    /** Places a sign with these front lines without firing SignChangeEvent (as if written before the plug-in ran). */
    static void placeSign(Block b, String... lines) {
        b.setType(Material.OAK_SIGN, false);
        Sign s = sign(b);
        for (int i = 0; i < lines.length; i++) s.getSide(Side.FRONT).line(i, Component.text(lines[i]));
        s.update(true, false);
    }

    Material type(int x, int y, int z) {
        return world.getBlockAt(x, y, z).getType();
    }
}
