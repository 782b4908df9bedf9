/*
 * Stores each render as a gzip-compressed binary file in one folder, so its blocks can be rebuilt
 * after a restart. salvar turns the list of blocks into a palette of distinct block-state strings.
 * It writes the signature, the version, the world UUID, the palette, and then x, y, z and a 16-bit
 * palette index for each block, first to a .tmp file that is then moved over the real file.
 * carregar reads the same fields in the same order and rebuilds each BlockData through Bukkit.
 * chaves, existe and apagar work on the same file names, which arquivo derives from the lowercased
 * key.
 */
package com.soltelix.planetasplugin.render;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.block.data.BlockData;

/**
 * Onde os renders ficam guardados no disco para sobreviverem a um restart.
 *
 * <p>Cada render vira um arquivo {@code <chave>.bin.gz} com o mundo, uma paleta
 * de estados de bloco e a posicao de cada bloco.
 */
public final class RegistroRenders {

    /**
     * Written as the first four bytes and compared byte by byte in carregar, which returns null on
     * any mismatch.
     */
    private static final byte[] ASSINATURA = {'P', 'L', 'N', 'T'};
    /**
     * Written right after the signature; carregar rejects any other value, so a change to the
     * layout below must also change this number.
     */
    private static final int VERSAO = 1;
    private static final String SUFIXO = ".bin.gz";

    /** Caracteres aceitos numa chave, que vira nome de arquivo. */
    private static final Pattern CHAVE_VALIDA = Pattern.compile("[a-z0-9._-]{1,64}");

    private final Path pasta;
    private final Logger log;

    /**
     * @param pasta onde os arquivos dos renders ficam.
     */
    public RegistroRenders(Path pasta, Logger log) {
        this.pasta = pasta;
        this.log = log;
    }

    /**
     * The whole key must match, so it takes 1 to 64 characters of lowercase letters, digits, dot,
     * hyphen or underscore: "terra-2" passes, "Terra" fails. In this class only salvar checks it.
     */
    public static boolean chaveValida(String chave) {
        return CHAVE_VALIDA.matcher(chave).matches();
    }

    /**
     * Keys come back sorted, without the suffix and lowercased. A missing folder gives an empty
     * set, and a listing error is logged and returns whatever was collected. The glob does not
     * match leftover ".bin.gz.tmp" files, because they do not end in the suffix.
     */
    public TreeSet<String> chaves() {
        var encontradas = new TreeSet<String>();
        if (!Files.isDirectory(pasta)) return encontradas;
        try (DirectoryStream<Path> fluxo = Files.newDirectoryStream(pasta, "*" + SUFIXO)) {
            for (Path arquivo : fluxo) {
                String nome = arquivo.getFileName().toString();
                // For example, "marte.bin.gz" becomes "marte".
                encontradas.add(nome.substring(0, nome.length() - SUFIXO.length())
                        .toLowerCase(Locale.ROOT));
            }
        } catch (IOException e) {
            log.warning("Nao consegui listar os renders salvos: " + e.getMessage());
        }
        return encontradas;
    }

    public boolean existe(String chave) {
        return Files.isRegularFile(arquivo(chave));
    }

    public void salvar(String chave, UUID mundo, List<BlocoSalvo> blocos) {
        if (!chaveValida(chave)) {
            log.warning("Render '" + chave + "' nao foi salvo: a chave nao serve como"
                    + " nome de arquivo. Use apenas letras minusculas, numeros, ponto,"
                    + " hifen e sublinhado.");
            return;
        }
        // An empty list deletes any saved file instead of writing a render with zero blocks.
        if (blocos.isEmpty()) { apagar(chave); return; }

        // Each new state gets the map size at the moment it is inserted as its index. Insertion
        // order also drives the write order below, so a state's index equals its position in the
        // file. For example, states A, B, A give A=0 and B=1.
        var paleta = new LinkedHashMap<String, Integer>();
        for (BlocoSalvo bloco : blocos) {
            paleta.computeIfAbsent(bloco.dado().getAsString(), k -> paleta.size());
        }
        // Indices are read back as unsigned 16-bit values, so more distinct states than this
        // cannot be addressed.
        if (paleta.size() > 0xFFFF) {
            log.severe("Render '" + chave + "' tem " + paleta.size() + " estados de"
                    + " bloco distintos, acima do limite de 65535. Nao foi salvo.");
            return;
        }

        Path destino = arquivo(chave);
        // For example, "terra.bin.gz" is written first as "terra.bin.gz.tmp" in the same folder.
        Path temporario = destino.resolveSibling(destino.getFileName() + ".tmp");
        try {
            Files.createDirectories(pasta);

            // Closing this block finishes the gzip stream, so the move below only ever sees a
            // complete file.
            try (OutputStream saida = Files.newOutputStream(temporario);
                 DataOutputStream dados = new DataOutputStream(new BufferedOutputStream(
                    new GZIPOutputStream(saida)))) {
                dados.write(ASSINATURA);
                dados.writeInt(VERSAO);
                dados.writeLong(mundo.getMostSignificantBits());
                dados.writeLong(mundo.getLeastSignificantBits());

                dados.writeInt(paleta.size());
                for (String estado : paleta.keySet()) dados.writeUTF(estado);

                // Each block takes 14 bytes before compression: three ints and one short.
                dados.writeInt(blocos.size());
                for (BlocoSalvo bloco : blocos) {
                    dados.writeInt(bloco.x());
                    dados.writeInt(bloco.y());
                    dados.writeInt(bloco.z());
                    // The same getAsString key as the palette loop, so the lookup always finds an
                    // index.
                    dados.writeShort(paleta.get(bloco.dado().getAsString()));
                }
            }

            // Move so depois de tudo no disco: um crash no meio da escrita
            // deixa o .tmp apodrecendo, nunca um arquivo pela metade.
            Files.move(temporario, destino, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.severe("Nao consegui salvar o render '" + chave + "': " + e.getMessage()
                    + ". Ele nao vai sobreviver a um restart.");
            // Removes the partial temporary file; a failure here is ignored because the error was
            // already logged.
            try { Files.deleteIfExists(temporario); } catch (IOException ignorado) {}
        }
    }

    /**
     * @return os blocos, ou {@code null} se o arquivo nao existe ou esta ilegivel.
     *         Bloco desconhecido so avisa: as posicoes dele ficam de fora e as
     *         outras sao carregadas.
     */
    public Salvo carregar(String chave) {
        Path arquivo = arquivo(chave);
        // A missing file returns null without logging anything.
        if (!Files.isRegularFile(arquivo)) return null;
        try (InputStream entrada = Files.newInputStream(arquivo);
             DataInputStream dados = new DataInputStream(new BufferedInputStream(
                 new GZIPInputStream(entrada)))) {

            byte[] assinatura = new byte[ASSINATURA.length];
            // A file shorter than the signature throws EOFException, which the catch below turns
            // into null.
            dados.readFully(assinatura);
            for (int i = 0; i < ASSINATURA.length; i++) {
                if (assinatura[i] != ASSINATURA[i]) {
                    log.warning("Render '" + chave + "': arquivo nao e do PlanetasPlugin.");
                    return null;
                }
            }
            int versao = dados.readInt();
            if (versao != VERSAO) {
                log.warning("Render '" + chave + "': formato versao " + versao + ", esperado "
                        + VERSAO + ". Ignorado.");
                return null;
            }
            // Java evaluates arguments left to right, so the most significant half is read first,
            // in the same order it was written.
            UUID mundo = new UUID(dados.readLong(), dados.readLong());

            int tamanhoPaleta = dados.readInt();
            // Entries stay null for states that Bukkit cannot parse; the block loop skips them.
            BlockData[] paleta = new BlockData[tamanhoPaleta];
            for (int i = 0; i < tamanhoPaleta; i++) {
                String estado = dados.readUTF();
                try {
                    paleta[i] = Bukkit.createBlockData(estado);
                } catch (IllegalArgumentException e) {
                    log.warning("Render '" + chave + "': bloco desconhecido '" + estado
                            + "'. Essas posicoes ficam como estao.");
                }
            }

            int total = dados.readInt();
            var blocos = new ArrayList<BlocoSalvo>(total);
            for (int i = 0; i < total; i++) {
                int x = dados.readInt();
                int y = dados.readInt();
                int z = dados.readInt();
                // An index past the palette throws ArrayIndexOutOfBoundsException, which is caught
                // below and makes the whole file unreadable.
                BlockData dado = paleta[dados.readUnsignedShort()];
                if (dado != null) blocos.add(new BlocoSalvo(x, y, z, dado));
            }
            return new Salvo(mundo, blocos);
        } catch (IOException | RuntimeException e) {
            log.severe("Render '" + chave + "' esta ilegivel: " + e.getMessage()
                    + ". Os blocos dele ficam no mundo.");
            return null;
        }
    }

    /**
     * A file that does not exist is not treated as an error.
     */
    public void apagar(String chave) {
        try {
            Files.deleteIfExists(arquivo(chave));
        } catch (IOException e) {
            log.warning("Nao consegui apagar o render '" + chave + "': " + e.getMessage());
        }
    }

    private Path arquivo(String chave) {
        // Lowercasing with Locale.ROOT makes "Terra" and "terra" the same file, whatever the
        // server locale.
        return pasta.resolve(chave.toLowerCase(Locale.ROOT) + SUFIXO);
    }

    public record Salvo(UUID mundo, List<BlocoSalvo> blocos) {}
}
