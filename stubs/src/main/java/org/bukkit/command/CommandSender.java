// Stand-in for Paper's org.bukkit.command.CommandSender: an Adventure audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
}
