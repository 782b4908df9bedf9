package com.soltelix.planetasplugin;

import com.soltelix.standin.StandInPlayer;
import com.soltelix.standin.StandInServer;
import com.soltelix.standin.StandInWorld;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** O plugin no servidor de mentira, com um jogador em world 0 65 0 e os avisos do log guardados. */
public final class Servidor implements AutoCloseable {

    public final StandInServer host;
    public final PlanetasPlugin plugin;
    public final StandInPlayer jogador;
    /**
     * A concurrent list, so a record published from another thread can be added while the test
     * reads it.
     */
    public final List<String> avisos = new CopyOnWriteArrayList<>();
    private final Handler captura = new Handler() {
        // Compares level values, so SEVERE is collected as well as WARNING.
        @Override public void publish(LogRecord r) { if (r.getLevel().intValue() >= Level.WARNING.intValue()) avisos.add(r.getMessage()); }
        @Override public void flush() { }
        @Override public void close() { }
    };

    /** {@code config} nulo usa o config.yml embutido. */
    public Servidor(Path pasta, String config) throws Exception {
        if (config != null) {
            Files.createDirectories(pasta.resolve("plugins/PlanetasPlugin"));
            Files.writeString(pasta.resolve("plugins/PlanetasPlugin/config.yml"), config);
        }
        // Attached before the server starts, so warnings raised during onEnable are caught.
        Logger.getLogger("PlanetasPlugin").addHandler(captura);
        host = new StandInServer(pasta, new PrintStream(PrintStream.nullOutputStream()));
        plugin = (PlanetasPlugin) host.load(getClass().getClassLoader());
        host.enable(plugin);
        jogador = host.join("Jogador");
    }

    /** O jogador digita o comando, e os ticks correm ate nada mais esperar. */
    public void digitar(String comando) throws InterruptedException {
        host.execute("/" + comando);
        // Ticking until idle lets scheduled block writes finish before the test reads the world.
        host.tickUntilIdle();
    }

    public StandInWorld mundo() {
        return host.world("world");
    }

    public String bloco(int x, int y, int z) {
        return mundo().getBlockAt(x, y, z).getBlockData().getAsString();
    }

    @Override
    public void close() throws Exception {
        host.stop();
        Logger.getLogger("PlanetasPlugin").removeHandler(captura);
    }
}
