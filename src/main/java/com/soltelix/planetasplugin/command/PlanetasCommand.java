/*
 * Handles /planetas, where the first argument picks one of five subcommands and anything else,
 * including no argument, prints the usage line. renderizar and sistema need an in-game player and
 * load textures. They then pass a list of Trabalho jobs to the shared EsferaRenderer under a key:
 * the body id, or "sistema". remover undoes a saved render by that key, lista prints the loaded
 * bodies, and recarregar rereads the config. Bodies are looked up through the plugin's current
 * PlanetaManager on each call, and tab completion offers subcommands, then body ids or saved keys.
 */
package com.soltelix.planetasplugin.command;

import com.soltelix.planetasplugin.PlanetasPlugin;
import com.soltelix.planetasplugin.planeta.Planeta;
import com.soltelix.planetasplugin.planeta.PlanetaManager;
import com.soltelix.planetasplugin.render.EsferaRenderer;
import com.soltelix.planetasplugin.render.SistemaSolar;
import com.soltelix.planetasplugin.render.Textura;
import com.soltelix.planetasplugin.render.Texturas;
import com.soltelix.planetasplugin.render.Trabalho;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * O comando /planetas: liga o jogador ao render, ao sistema solar e ao registro.
 */
public final class PlanetasCommand implements CommandExecutor, TabCompleter {

    /**
     * Tab completion keeps this order, so "re" yields renderizar, remover, recarregar rather than
     * an alphabetical list.
     */
    private static final List<String> SUBCOMANDOS =
            List.of("renderizar", "sistema", "remover", "lista", "recarregar");

    private final PlanetasPlugin plugin;
    private final EsferaRenderer renderer;

    public PlanetasCommand(PlanetasPlugin plugin, EsferaRenderer renderer) {
        this.plugin = plugin;
        this.renderer = renderer;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lower-cased with Locale.ROOT so matching doesn't depend on the server locale; the id or
        // key in args[1] is passed on as typed.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "renderizar" -> {
                // A missing id prints usage instead of reading a nonexistent args[1].
                if (args.length < 2) uso(sender, label);
                else renderizar(sender, args[1]);
            }
            case "sistema" -> sistema(sender);
            case "remover" -> {
                if (args.length < 2) uso(sender, label);
                else remover(sender, args[1]);
            }
            case "lista" -> lista(sender);
            case "recarregar" -> recarregar(sender);
            default -> uso(sender, label);
        }
        // The usage line is sent here, so the server never adds its own.
        return true;
    }

    private static void uso(CommandSender sender, String label) {
        sender.sendMessage(Component.text("Uso: /" + label
                + " <renderizar <id>|sistema|remover <chave>|lista|recarregar>", NamedTextColor.RED));
    }

    private PlanetaManager manager() {
        return this.plugin.getPlanetaManager();
    }

    /** Renderizar e sistema partem da posicao do jogador; o console nao tem uma. */
    private static boolean noJogo(CommandSender sender) {
        if (sender instanceof Player) return true;
        sender.sendMessage(Component.text("Use este comando dentro do jogo.", NamedTextColor.RED));
        return false;
    }

    /**
     * Stops before touching the renderer on an unknown id or a texture that fails to load;
     * otherwise it queues exactly one job centred at the player's block.
     */
    private void renderizar(CommandSender sender, String id) {
        if (!noJogo(sender)) return;
        Player jogador = (Player) sender;
        Planeta planeta = manager().porId(id);
        if (planeta == null) {
            sender.sendMessage(Component.text("Corpo desconhecido: '" + id + "'. Veja /planetas lista.",
                    NamedTextColor.RED));
            return;
        }

        Textura textura;
        try {
            textura = Texturas.carregar(this.plugin, planeta.textura());
        } catch (IOException e) {
            sender.sendMessage(Component.text("Textura de " + planeta.nome() + " falhou: " + e.getMessage(),
                    NamedTextColor.RED));
            return;
        }
        // Sent before the renderer validates the job, so the player sees the texture line even
        // when the render is then refused.
        sender.sendMessage(Component.text("Textura: " + textura.origem(), NamedTextColor.GRAY));

        // Built at the player's block position, at the body's own radius.
        Location local = jogador.getLocation();
        this.renderer.renderizar(planeta.id(), planeta.nome(), List.of(new Trabalho(planeta,
                local.getBlockX(), local.getBlockY(), local.getBlockZ(), planeta.raio(), textura)),
                jogador.getWorld(), sender);
    }

    /**
     * Builds the layout from config, lets SistemaSolar place the bodies, and renders every placed
     * body as one job list under the key "sistema".
     */
    private void sistema(CommandSender sender) {
        if (!noJogo(sender)) return;
        Player jogador = (Player) sender;
        ConfigurationSection config = this.plugin.getConfig();
        // Each value falls back to the default shown when its key is absent, so a config without a
        // sistema section still lays out a system.
        SistemaSolar sistema = new SistemaSolar(
                config.getDouble("sistema.unidade", 200),
                config.getDouble("sistema.compressao", 0.5),
                config.getDouble("sistema.folga-luas", 3),
                config.getDouble("sistema.densidade-faixa", 2),
                config.getDouble("sistema.espessura-faixa", 8),
                config.getDouble("sistema.escala", 0.5),
                config.getInt("render.raio-maximo", 64),
                config.getInt("sistema.espacamento", -1)
        );

        // A body whose texture fails is left out with a warning; the rest still builds.
        SistemaSolar.Plano plano = sistema.planejar(manager().todos(), (corpo, avisos) -> {
            try {
                return Texturas.carregar(this.plugin, corpo.textura());
            } catch (IOException e) {
                avisos.add(corpo.nome() + " ficou de fora: " + e.getMessage());
                // Null leaves this body out of the plan; its warning is already in avisos and is
                // shown in yellow below.
                return null;
            }
        }, jogador.getLocation());

        for (String aviso : plano.avisos()) {
            sender.sendMessage(Component.text(aviso, NamedTextColor.YELLOW));
        }
        // The extent is reported only when renderizar returns true, so a refused render reports no
        // size.
        if (this.renderer.renderizar("sistema", "Sistema Solar", plano.trabalhos(), jogador.getWorld(), sender)) {
            sender.sendMessage(Component.text("O sistema se estende " + plano.extensao()
                    + " blocos a partir de voce.", NamedTextColor.GRAY));
        }
    }

    /**
     * Checks the saved keys first, so an unknown key never reaches the renderer. The label prefers
     * the body's name, then "Sistema Solar" for the system key in any case, then the raw key.
     */
    private void remover(CommandSender sender, String chave) {
        if (!this.renderer.temEsfera(chave)) {
            sender.sendMessage(Component.text("Nada salvo com a chave '" + chave + "'.", NamedTextColor.RED));
            return;
        }
        Planeta planeta = manager().porId(chave);
        String rotulo = planeta != null ? planeta.nome()
                : chave.equalsIgnoreCase("sistema") ? "Sistema Solar" : chave;
        this.renderer.remover(chave, sender, rotulo);
    }

    private void lista(CommandSender sender) {
        Collection<Planeta> todos = manager().todos();
        sender.sendMessage(Component.text(todos.size() + " corpo(s) carregado(s):", NamedTextColor.GRAY));
        for (Planeta p : todos) {
            // Marks are appended in fixed order, e.g. "saturno - Saturno, raio 30 [aneis]
            // [sistema]".
            String marcas = (p.temAneis() ? " [aneis]" : "") + (p.ehCampo() ? " [campo]" : "")
                    + (p.temCauda() ? " [cauda]" : "") + (p.ehAchatado() ? " [achatado]" : "")
                    + (p.noSistema() ? " [sistema]" : "");
            sender.sendMessage(Component.text(p.id(), p.cor())
                    .append(Component.text(" - " + p.nome() + ", raio " + p.raio() + marcas, NamedTextColor.GRAY)));
        }
    }

    private void recarregar(CommandSender sender) {
        // The file is reread before carregar so the manager rebuilds from the edited config, and
        // the count is taken after the reload.
        this.plugin.reloadConfig();
        manager().carregar();
        sender.sendMessage(Component.text("Config recarregado: " + manager().todos().size()
                + " corpo(s).", NamedTextColor.GREEN));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Position one completes subcommands, position two completes ids for renderizar and saved
        // keys for remover, and other positions get nothing.
        if (args.length == 1) return comPrefixo(SUBCOMANDOS, args[0]);
        if (args.length != 2) return List.of();
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "renderizar" -> comPrefixo(manager().ids(), args[1]);
            case "remover" -> comPrefixo(this.renderer.chavesSalvas(), args[1]);
            default -> List.of();
        };
    }

    /**
     * Only the typed text is lower-cased, so "S" matches "sol" and "sirius", but an option stored
     * with capitals would never match.
     */
    private static List<String> comPrefixo(Collection<String> opcoes, String digitado) {
        String prefixo = digitado.toLowerCase(Locale.ROOT);
        return opcoes.stream().filter(o -> o.startsWith(prefixo)).toList();
    }
}
