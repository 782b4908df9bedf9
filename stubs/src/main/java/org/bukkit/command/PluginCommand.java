// Stand-in for Paper's org.bukkit.command.PluginCommand: a command declared in plugin.yml, run
// by the stand-in server through its executor and completer.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin plugin) {
        super(name);
        this.plugin = plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // Here a disabled plug-in just gives false, where Paper throws CommandException; no
        // permission check is made.
        return plugin.isEnabled() && executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!plugin.isEnabled() || completer == null) return List.of();
        return completer.onTabComplete(sender, this, alias, args);
    }
}
