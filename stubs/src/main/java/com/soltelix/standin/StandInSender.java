// Stand-in for a Paper server's command senders: prints what it receives as plain text and
// keeps it.
package com.soltelix.standin;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;

public class StandInSender implements CommandSender {

    private final String name;
    private final PrintStream out;
    private final List<String> received = new CopyOnWriteArrayList<>();

    StandInSender(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public String name() {
        return name;
    }

    /** What it received so far, as plain text, oldest first. */
    public List<String> received() {
        return received;
    }

    void receive(String text) {
        received.add(text);
        out.println("[" + name + "] " + text);
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public void sendMessage(Component message) {
        receive(plain(message));
    }
}
