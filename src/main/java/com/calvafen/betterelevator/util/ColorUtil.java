package com.calvafen.betterelevator.util;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Turns MiniMessage text into components, with {@code {key}} placeholders.
 */
public final class ColorUtil {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private ColorUtil() {}

    public static Component parse(String text) {
        return parse(text, null);
    }

    /**
     * Each {@code {key}} is replaced by its value before parsing. Values have their tags escaped,
     * so a player-chosen name such as "<red>x" shows as written instead of changing the colour.
     */
    public static Component parse(String text, Map<String, String> placeholders) {
        if (text == null) return Component.empty();
        if (placeholders != null) {
            for (Map.Entry<String, String> e : placeholders.entrySet()) {
                text = text.replace("{" + e.getKey() + "}", MM.escapeTags(e.getValue()));
            }
        }
        return MM.deserialize(text);
    }
}
