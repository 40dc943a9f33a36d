// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package standin;

import java.util.*;
import net.kyori.adventure.text.*;
import net.kyori.adventure.text.serializer.plain.*;
import org.bukkit.command.*;

/** Holds every permission; prints messages to stdout and keeps them. */
public final class StandinConsole implements ConsoleCommandSender {
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public List<String> messages() { return messages; }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean isOp() { return true; }
    @Override public boolean hasPermission(String permission) { return true; }

    @Override public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        System.out.println(text);
    }
}
