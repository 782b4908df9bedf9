package com.soltelix.planetasplugin.render;

import com.soltelix.planetasplugin.PlanetasPlugin;
import com.soltelix.planetasplugin.planeta.Planeta;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Constroi, posiciona e remove objetos do sistema solar (corpos, aneis e caudas).
 *
 * <p>Tres preocupacoes que nao se misturam:
 * <ul>
 *   <li>projetar o desenho em blocos, que roda assincrono;</li>
 *   <li>escrever no mundo, em lotes por tick na thread principal;</li>
 *   <li>memoria e disco, o que torna o render recuperavel depois de um restart.</li>
 * </ul>
 *
 * <p>Cada corpo renderizado fica registrado por id. Refazer o mesmo id restaura o que
 * estava no lugar antes e so entao constroi o novo; remover devolve os blocos originais.
 */
public final class EsferaRenderer {

    /** Altura do mundo e rotacao, lidas uma vez por chamada. */
    private record Ambiente(int alturaMinima, int alturaMaxima, double rotacao) {
    }

    /** Resultado do calculo assincrono: os blocos para escrever e quantos ficaram de fora. */
    private record Geometria(Deque<BlocoSalvo> alvos, int forasDeAlcance) {
    }

    /**
     * Estado de um id. O escritor so existe durante a colocacao ou restauracao.
     */
    private static final class Render {
        /**
         * Kept as a UUID so restaurar() can look the world up again later, even after a restart;
         * if that world is not loaded the restore is refused.
         */
        private final UUID mundo;
        /**
         * Holds what stood at each position before the render. desfazer() and desligar() clear and
         * refill it, so it must stay a mutable list.
         */
        private final List<BlocoSalvo> anteriores;
        @Nullable
        private EscritorEmLote escritor;
        /** Para onde o escritor esta indo: restaurar os blocos ou colocar os novos. */
        private boolean restaurando;
        /** O registro em disco ja conhece o estado atual desta entrada. */
        private boolean persistido;

        private Render(UUID mundo, List<BlocoSalvo> anteriores) {
            this.mundo = mundo;
            this.anteriores = anteriores;
        }
    }

    private final PlanetasPlugin plugin;
    private final RegistroRenders registro;
    /**
     * Keys are always lowercased before use, so ids that differ only in case share one entry.
     */
    private final Map<String, Render> ativos = new HashMap<>();
    /** Ids com operacao em andamento. */
    private final Set<String> ocupadas = new HashSet<>();

    public EsferaRenderer(PlanetasPlugin plugin, RegistroRenders registro) {
        this.plugin = plugin;
        this.registro = registro;
    }

    /** Se ha um render guardado com essa chave, na memoria ou so no disco. */
    public boolean temEsfera(String chave) {
        String k = chave.toLowerCase(Locale.ROOT);
        return ativos.containsKey(k) || registro.existe(k);
    }

    /** Ordenadas para as sugestoes ficarem previsiveis. */
    public TreeSet<String> chavesSalvas() {
        // Disk keys are merged with in-memory ones, so a render that has not been saved yet still
        // shows up.
        TreeSet<String> chaves = registro.chaves();
        chaves.addAll(ativos.keySet());
        return chaves;
    }

    /**
     * Confere se um trabalho cabe no mundo antes de qualquer bloco ser colocado.
     *
     * @return a explicacao do problema, ou {@code null} se estiver tudo certo
     */
    @Nullable
    public String validar(Trabalho trabalho, World mundo) {
        int raioMaximo = plugin.getConfig().getInt("render.raio-maximo", 64);
        if (trabalho.planeta().ehCampo()) {
            // O campo nao tem casca propria; o que precisa caber e o teto do corpo de cada asteroide.
            Campo campo = trabalho.planeta().campo();
            if (campo.corpoMax() > raioMaximo) {
                return trabalho.planeta().nome() + ": corpo-max e " + campo.corpoMax()
                        + ", acima do teto de " + raioMaximo + ".";
            }
            if (trabalho.raio() < 1) {
                return trabalho.planeta().nome() + ": raio de referencia deve ser >= 1.";
            }
            return null;
        }
        // Fields skip the height check below; their blocks that fall outside the world are counted
        // and reported instead.
        if (trabalho.raio() < SistemaSolar.RAIO_MINIMO || trabalho.raio() > raioMaximo) {
            return trabalho.planeta().nome() + ": raio deve estar entre " + SistemaSolar.RAIO_MINIMO
                    + " e " + raioMaximo + " (veio " + trabalho.raio() + ").";
        }
        // The +1 matches the loop margin in casca(). For example, raio 10 with escala y 1.5 gives
        // ceil(15) + 1 = 16 blocks above and below cy.
        int alcance = (int) Math.ceil(trabalho.raio() * trabalho.planeta().escala().y()) + 1;
        if (trabalho.cy() - alcance < mundo.getMinHeight()
                || trabalho.cy() + alcance >= mundo.getMaxHeight()) {
            return trabalho.planeta().nome() + " nao cabe na altura do mundo nesse ponto.";
        }
        return null;
    }

    /**
     * Constroi um conjunto a partir dos corpos ja projetados. Cada trabalho e conferido
     * antes de qualquer coisa comecar.
     *
     * @param chave    como o render sera guardado e refeito
     * @param rotulo   nome para as mensagens: "Plutao" ou "Sistema Solar"
     * @param trabalhos os corpos a colocar; um so para o render de um planeta
     * @return false quando nada comecou
     */
    public boolean renderizar(String chave, String rotulo, List<Trabalho> trabalhos,
            World mundo, CommandSender remetente) {
        String k = chave.toLowerCase(Locale.ROOT);
        if (trabalhos.isEmpty()) {
            enviar(remetente, Component.text("Nada para construir.", NamedTextColor.RED));
            return false;
        }
        // The busy check comes first, so a running operation is never disturbed by a request that
        // would fail anyway.
        if (ocupadas.contains(k)) {
            enviar(remetente, Component.text("Ja ha uma operacao em andamento em '" + k
                    + "'. Espere ela terminar.", NamedTextColor.RED));
            return false;
        }
        for (Trabalho trabalho : trabalhos) {
            String erro = validar(trabalho, mundo);
            if (erro != null) {
                enviar(remetente, Component.text(erro, NamedTextColor.RED));
                return false;
            }
        }
        // This is checked before desfazer(), so the old render is not torn down for an id that
        // could never be saved.
        if (!RegistroRenders.chaveValida(k)) {
            enviar(remetente, Component.text(
                            "O id '" + k + "' nao serve como nome de arquivo, entao este render"
                                    + " nao sobreviveria a um restart.",
                            NamedTextColor.RED)
            );
            return false;
        }
        // construir() runs only after the old blocks are back. That way the new anteriores records
        // the real terrain, not the previous render's blocks.
        desfazer(k, remetente, restaurados -> {
            // Still registered means the old render could not be undone (its world is not loaded);
            // building now would replace its entry and its saved file.
            if (ativos.containsKey(k)) {
                return;
            }
            if (restaurados > 0) {
                enviar(remetente, Component.text("Render anterior desfeito: "
                        + restaurados + " blocos.", NamedTextColor.GRAY));
            }
            construir(k, rotulo, trabalhos, mundo, remetente);
        });
        return true;
    }

    private void construir(String chave, String rotulo, List<Trabalho> trabalhos, World mundo,
            CommandSender remetente) {
        Ambiente ambiente = new Ambiente(mundo.getMinHeight(), mundo.getMaxHeight(),
                plugin.getConfig().getDouble("render.rotacao-graus", 0.0));
        Render render = new Render(mundo.getUID(), new ArrayList<>());
        // The entry is registered and the key reserved before the async work starts, so
        // renderizar() or remover() on the same id is refused until placement ends.
        ativos.put(chave, render);
        ocupadas.add(chave);

        enviar(remetente, Component.text("Calculando " + rotulo
                + " (" + trabalhos.size() + " corpo(s))...", NamedTextColor.GRAY));
        // O calculo gera uma fila grande de blocos; fora da thread principal ele nao atrasa o tick.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Geometria geometria = calcular(trabalhos, ambiente);
            // When the plugin is disabled mid-calculation, nothing is scheduled. desligar() then
            // clears the reservation and saves the still-empty entry.
            if (!plugin.isEnabled()) {
                return;
            }
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> colocar(chave, rotulo, geometria, render, mundo, remetente)
            );
        });
    }

    private void colocar(String chave, String rotulo, Geometria geometria, Render render,
            World mundo, CommandSender remetente) {
        if (ativos.get(chave) != render) {
            // A entrada foi trocada ou removida enquanto calculava.
            ocupadas.remove(chave);
            return;
        }
        // render.anteriores is handed to the writer for placement; the restore writer gets null
        // instead.
        EscritorEmLote escritor = new EscritorEmLote(plugin, mundo, geometria.alvos(), true,
                render.anteriores, porTick(), chunksEmVoo(), rotulo, remetente, escritos -> {
                    render.escritor = null;
                    ocupadas.remove(chave);
                    // The entry is persisted only after placement finishes. A cancelled placement
                    // is saved by desligar() instead.
                    persistir(chave, render);
                    enviar(remetente, Component.text(rotulo + " pronto: "
                            + escritos + " blocos.", NamedTextColor.GREEN));
                    if (geometria.forasDeAlcance() > 0) {
                        enviar(remetente, Component.text(geometria.forasDeAlcance()
                                        + " blocos ficaram fora da altura do mundo e nao foram colocados.",
                                NamedTextColor.YELLOW));
                    }
        });
        render.escritor = escritor;
        // False tells desfazer() and desligar() that a cancel keeps anteriores as it is, holding
        // the blocks replaced so far.
        render.restaurando = false;

        enviar(remetente, Component.text("Construindo " + rotulo + ": " + escritor.total()
                        + " blocos em " + escritor.chunks()
                        + " chunks. Terreno novo precisa ser gerado, entao isso leva um tempo.",
                NamedTextColor.GRAY)
        );
        // Delay 1, period 1: starts on the next tick and runs every tick until it is done or
        // cancelled.
        escritor.runTaskTimer(plugin, 1L, 1L);
    }

    /** Guarda o lote anterior para sobreviver a um restart. */
    private void persistir(String chave, Render render) {
        // The async save works on a snapshot, not on the live list that the main thread may clear
        // or refill.
        List<BlocoSalvo> copia = List.copyOf(render.anteriores);
        // Marked as persisted when the save is scheduled, not when it completes.
        render.persistido = true;
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                () -> registro.salvar(chave, render.mundo, copia));
    }

    /**
     * Remove o corpo devolvendo o que havia antes. Vale para o render em memoria
     * e para o salvo em disco.
     */
    public void remover(String chave, CommandSender remetente, String rotulo) {
        String k = chave.toLowerCase(Locale.ROOT);
        if (ocupadas.contains(k)) {
            enviar(remetente, Component.text("Ja ha uma operacao em andamento em '" + k
                    + "'. Espere ela terminar.", NamedTextColor.RED));
            return;
        }
        desfazer(k, remetente, restaurados -> {
            if (restaurados == 0) {
                enviar(remetente, Component.text("Nada de " + rotulo + " para remover.",
                        NamedTextColor.GRAY));
            } else {
                enviar(remetente, Component.text(rotulo + " removido: "
                        + restaurados + " blocos restaurados.", NamedTextColor.GREEN));
            }
        });
    }

    /**
     * Desfaz um id qualquer, o que estiver em memoria e o que so estiver salvo em disco.
     * O salvo carrega o arquivo e segue o mesmo fluxo do render em memoria. O registro
     * so some depois que a volta esta feita.
     *
     * @param depois recebe quantos blocos voltaram; zero quando nada existia
     */
    private void desfazer(String chave, CommandSender remetente, IntConsumer depois) {
        Render emMemoria = ativos.get(chave);
        if (emMemoria != null) {
            if (emMemoria.escritor != null) {
                // A placement cancelled here keeps the partial anteriores, so restaurar() returns
                // exactly the blocks it had replaced.
                emMemoria.escritor.cancel();
                if (emMemoria.restaurando) {
                    // Numa volta interrompida, so o que ainda falta devolver continua valendo.
                    List<BlocoSalvo> sobrando = emMemoria.escritor.restantes();
                    emMemoria.anteriores.clear();
                    emMemoria.anteriores.addAll(sobrando);
                }
                // Cancelar nao chama o callback de fim, entao o escritor sai daqui.
                emMemoria.escritor = null;
            }
            restaurar(chave, emMemoria, remetente, depois);
            return;
        }
        // Missing from memory, this checks the disk synchronously on the main thread.
        if (!registro.existe(chave)) {
            // Nem na memoria nem no disco: nao tem nada para desfazer.
            depois.accept(0);
            return;
        }
        // Reserva a chave enquanto o arquivo e lido fora da thread principal.
        ocupadas.add(chave);
        enviar(remetente, Component.text("Lendo o render salvo de '" + chave + "'...",
                NamedTextColor.GRAY));
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            RegistroRenders.Salvo salvo = registro.carregar(chave);
            if (!plugin.isEnabled()) {
                return;
            }
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // The reservation is released here because restaurar() takes it again if it starts
                // a writer.
                ocupadas.remove(chave);
                if (salvo == null) {
                    // An unreadable save is deleted so it cannot block the id forever. The world
                    // keeps whatever blocks are there.
                    registro.apagar(chave);
                    enviar(remetente, Component.text("O render salvo de '" + chave
                                    + "' esta ilegivel; o registro foi descartado e os blocos"
                                    + " ficaram no mundo.", NamedTextColor.RED));
                    depois.accept(0);
                    return;
                }
                // Copied into an ArrayList because desfazer() and desligar() clear and refill
                // anteriores.
                Render render = new Render(salvo.mundo(), new ArrayList<>(salvo.blocos()));
                render.persistido = true;
                // A partir daqui e a mesma operacao de um render em memoria.
                ativos.put(chave, render);
                restaurar(chave, render, remetente, depois);
            });
        });
    }

    /**
     * Devolve os blocos anteriores escrevendo na ordem inversa da colocacao.
     */
    private void restaurar(String chave, Render render, CommandSender remetente,
            IntConsumer depois) {
        World mundo = plugin.getServer().getWorld(render.mundo);
        // The entry stays in ativos and on disk, so a later desfazer() can retry once the world is
        // loaded.
        if (mundo == null) {
            // Mantem o registro para tentar de novo depois.
            plugin.getLogger().warning("O mundo do render '" + chave
                    + "' nao esta carregado; os blocos ficam como estao.");
            enviar(remetente, Component.text("O mundo desse render nao esta carregado.",
                    NamedTextColor.RED));
            depois.accept(0);
            return;
        }
        if (render.anteriores.isEmpty()) {
            // Nada a devolver: so descarta a entrada.
            concluirRestauracao(chave, render);
            depois.accept(0);
            return;
        }
        // Overlapping bodies can write the same position twice; the second time, the first body's
        // block is recorded as the "previous" one. Writing in reverse puts the earliest recorded,
        // original block down last.
        List<BlocoSalvo> invertido = new ArrayList<>(render.anteriores);
        Collections.reverse(invertido);
        // Taken before the callback clears anteriores, so depois gets the size of the list rather
        // than the writer's count.
        int total = invertido.size();
        // Enquanto a volta roda, o disco deixa de refletir o estado da entrada.
        render.persistido = false;

        ocupadas.add(chave);
        EscritorEmLote escritor = new EscritorEmLote(plugin, mundo, invertido, false, null,
                porTick(), chunksEmVoo(), "Desfazendo " + chave, remetente, escritos -> {
                    render.escritor = null;
                    ocupadas.remove(chave);
                    // Tudo voltou; nao ha mais nada a guardar.
                    render.anteriores.clear();
                    concluirRestauracao(chave, render);
                    depois.accept(total);
                }
        );
        render.escritor = escritor;
        render.restaurando = true;
        escritor.runTaskTimer(plugin, 1L, 1L);
    }

    private void concluirRestauracao(String chave, Render render) {
        ativos.remove(chave);
        // The entry counts as persisted because the deletion below is already scheduled.
        render.persistido = true;
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                () -> registro.apagar(chave));
    }

    /** Cancela o que estiver em andamento e grava o que o disco ainda nao conhece. */
    public void desligar() {
        // Entries are written synchronously here because work handed to the scheduler during
        // shutdown may never run.
        for (Map.Entry<String, Render> entrada : ativos.entrySet()) {
            Render render = entrada.getValue();
            if (render.escritor != null) {
                render.escritor.cancel();
                if (render.restaurando) {
                    // Como em desfazer(): so o que ainda falta devolver continua valendo.
                    List<BlocoSalvo> sobrando = render.escritor.restantes();
                    // restantes() vem na ordem da volta, ja invertida; restaurar() inverte de novo.
                    Collections.reverse(sobrando);
                    render.anteriores.clear();
                    render.anteriores.addAll(sobrando);
                }
                render.escritor = null;
                // Cancelado no meio, o disco nao reflete o estado atual.
                render.persistido = false;
            }
            // Entries whose disk state already matches are skipped; cancelled ones are always
            // rewritten.
            if (!render.persistido) {
                // Sincrono, ao contrario de persistir().
                registro.salvar(entrada.getKey(), render.mundo, render.anteriores);
            }
        }
        ativos.clear();
        ocupadas.clear();
    }

    private int porTick() {
        // Clamped to at least 1, so a zero or negative setting cannot leave the writer placing
        // nothing.
        return Math.max(1, plugin.getConfig().getInt("render.blocos-por-tick", 1500));
    }

    private int chunksEmVoo() {
        return Math.max(1, plugin.getConfig().getInt("render.chunks-em-voo", 8));
    }

    /** Calcula todos os blocos de todos os trabalhos sem tocar no mundo. Roda assincrono. */
    private Geometria calcular(List<Trabalho> trabalhos, Ambiente ambiente) {
        // Order is shell, rings, tail for each body, in list order. restaurar() depends on this
        // order being recorded.
        Deque<BlocoSalvo> alvos = new ArrayDeque<>();
        int foras = 0;
        for (Trabalho trabalho : trabalhos) {
            double inclinacao = Math.toRadians(trabalho.planeta().inclinacao());
            double sen = Math.sin(inclinacao);
            double cos = Math.cos(inclinacao);

            if (trabalho.planeta().ehCampo()) {
                foras += campo(trabalho, ambiente, sen, cos, alvos);
            } else {
                casca(trabalho, ambiente, sen, cos, alvos);
                if (trabalho.planeta().temAneis()) {
                    foras += aneis(trabalho, ambiente, sen, cos, alvos);
                }
            }
            if (trabalho.planeta().temCauda()) {
                foras += cauda(trabalho, ambiente, alvos);
            }
        }
        return new Geometria(alvos, foras);
    }

    /** Esfera perfeita por padrao; com escala achata ou estica sem inventar outra forma. */
    private void casca(Trabalho trabalho, Ambiente ambiente, double sen, double cos,
            Deque<BlocoSalvo> alvos) {
        Escala escala = trabalho.planeta().escala();
        int raio = trabalho.raio();
        double ex = raio * escala.x();
        double ey = raio * escala.y();
        double ez = raio * escala.z();

        // The +1 margin covers the cells just past ceil(e) that the neighbour tests reach. For
        // example, raio 10 at escala 1 loops from -11 to 11.
        int lx = (int) Math.ceil(ex) + 1;
        int ly = (int) Math.ceil(ey) + 1;
        int lz = (int) Math.ceil(ez) + 1;

        for (int dy = -ly; dy <= ly; dy++) {
            for (int dx = -lx; dx <= lx; dx++) {
                for (int dz = -lz; dz <= lz; dz++) {
                    if (!dentro(dx, dy, dz, ex, ey, ez)) {
                        continue;
                    }
                    // Casca: algum vizinho fica fora.
                    if (dentro(dx + 1, dy, dz, ex, ey, ez) && dentro(dx - 1, dy, dz, ex, ey, ez)
                            && dentro(dx, dy + 1, dz, ex, ey, ez)
                            && dentro(dx, dy - 1, dz, ex, ey, ez)
                            && dentro(dx, dy, dz + 1, ex, ey, ez)
                            && dentro(dx, dy, dz - 1, ex, ey, ez)) {
                        continue;
                    }

                    // Normal da elipsoide, normalizada.
                    double gx = dx / (ex * ex);
                    double gy = dy / (ey * ey);
                    double gz = dz / (ez * ez);
                    double norma = Math.sqrt(gx * gx + gy * gy + gz * gz);
                    if (norma == 0.0) {
                        continue;
                    }
                    gx /= norma;
                    gy /= norma;
                    gz /= norma;
                    // Gira a normal pela inclinacao em torno do eixo X.
                    double ry = gy * cos - gz * sen;
                    double rz = gy * sen + gz * cos;

                    // Clamped because rounding can push ry slightly past ±1, where asin would
                    // return NaN.
                    double lat = Math.toDegrees(Math.asin(Math.clamp(ry, -1.0, 1.0)));
                    double lon = Math.toDegrees(Math.atan2(rz, gx)) + ambiente.rotacao();
                    int y = trabalho.cy() + dy;
                    // Dropped without counting; for non-field bodies validar() has already refused
                    // shells that leave the world height.
                    if (y < ambiente.alturaMinima() || y >= ambiente.alturaMaxima()) {
                        continue;
                    }
                    alvos.add(new BlocoSalvo(trabalho.cx() + dx, y, trabalho.cz() + dz,
                            trabalho.textura().amostrar(lat, lon)));
                }
            }
        }
    }

    private static boolean dentro(double dx, double dy, double dz,
            double ex, double ey, double ez) {
        double x = dx / ex;
        double y = dy / ey;
        double z = dz / ez;
        return x * x + y * y + z * z <= 1.0;
    }

    /**
     * Aneis: um disco no plano inclinado, preenchido entre o raio interno e o externo
     * de cada anel.
     */
    private int aneis(Trabalho trabalho, Ambiente ambiente, double sen, double cos,
            Deque<BlocoSalvo> alvos) {
        Planeta planeta = trabalho.planeta();
        int raio = trabalho.raio();
        // With no rings, orElse(0) gives alcance 1 and no cell matches any ring.
        double maiorExterno = planeta.aneis().stream().mapToDouble(Anel::externo).max().orElse(0);
        int alcance = (int) Math.ceil(maiorExterno * raio) + 1;

        // Percorre o eixo de maior coeficiente e calcula o outro, para o disco nao ficar com buracos.
        boolean resolverY = Math.abs(cos) >= Math.abs(sen);
        int foraDeAlcance = 0;
        for (int dx = -alcance; dx <= alcance; dx++) {
            for (int outro = -alcance; outro <= alcance; outro++) {
                int dz;
                int dy;
                if (resolverY) {
                    dz = outro;
                    dy = (int) Math.round(dz * sen / cos);
                } else {
                    dy = outro;
                    dz = (int) Math.round(dy * cos / sen);
                }
                // Distancia sobre o plano inclinado.
                double rz = dy * sen + dz * cos;
                double distancia = Math.sqrt((double) dx * dx + rz * rz);

                BlockData bloco = null;
                // Where rings overlap, the first listed ring wins.
                for (Anel anel : planeta.aneis()) {
                    if (distancia >= anel.interno() * raio && distancia <= anel.externo() * raio) {
                        bloco = anel.bloco();
                        break;
                    }
                }
                if (bloco == null) {
                    continue;
                }
                int y = trabalho.cy() + dy;
                if (y < ambiente.alturaMinima() || y >= ambiente.alturaMaxima()) {
                    foraDeAlcance++;
                    continue;
                }
                alvos.add(new BlocoSalvo(trabalho.cx() + dx, y, trabalho.cz() + dz, bloco));
            }
        }
        return foraDeAlcance;
    }

    /**
     * Campo de asteroides: corpos distintos espalhados numa esfera ou num disco inclinado.
     *
     * <p>Cada asteroide e uma esfera deformada por ruido. A semente e fixa, entao o mesmo
     * campo sai sempre igual.
     */
    private int campo(Trabalho trabalho, Ambiente ambiente, double sen, double cos,
            Deque<BlocoSalvo> alvos) {
        Campo campo = trabalho.planeta().campo();
        int raio = trabalho.raio();
        // Every asteroid uses draws from this one generator. Adding, removing or reordering a
        // nextDouble() call changes every asteroid after it.
        Random rng = new Random(campo.semente());
        int foraDeAlcance = 0;

        for (int i = 0; i < campo.quantidade(); i++) {
            // Uniform between interno and externo in multiples of raio. For example, interno 1.5,
            // externo 3 and raio 20 give 30 to 60 blocks.
            double distancia = (campo.interno()
                    + rng.nextDouble() * (campo.externo() - campo.interno())) * raio;
            double px, py, pz;
            if (campo.formato() == Campo.Formato.ESFERA) {
                // Direcao uniforme na esfera.
                double u = rng.nextDouble() * 2.0 - 1.0;
                double fi = rng.nextDouble() * 2 * Math.PI;
                double s = Math.sqrt(1 - u * u);
                px = distancia * s * Math.cos(fi);
                py = distancia * u;
                pz = distancia * s * Math.sin(fi);
            } else {
                double angulo = rng.nextDouble() * 2 * Math.PI;
                px = distancia * Math.cos(angulo);
                // Espessura relativa ao raio.
                py = (rng.nextDouble() * 2 - 1) * campo.espessura() * raio;
                pz = distancia * Math.sin(angulo);
            }
            // Aplica a inclinacao.
            int bx = trabalho.cx() + (int) Math.round(px);
            int by = trabalho.cy() + (int) Math.round(py * cos + pz * sen);
            int bz = trabalho.cz() + (int) Math.round(-py * sen + pz * cos);

            double corpo = campo.corpoMin()
                    + rng.nextDouble() * (campo.corpoMax() - campo.corpoMin());
            // Phases in [0, 6.283), about one full turn, so each asteroid gets its own wave
            // offsets.
            double[] fase = {rng.nextDouble() * 6.283, rng.nextDouble() * 6.283,
                    rng.nextDouble() * 6.283};
            double giro = rng.nextDouble() * 360;
            foraDeAlcance += asteroide(trabalho.textura(), ambiente, bx, by, bz, corpo,
                    campo.irregularidade(), fase, giro, alvos);
        }
        return foraDeAlcance;
    }

    /**
     * Massa irregular: uma esfera empurrada para dentro ou para fora por tres ondas senoidais.
     * So a casca e colocada.
     */
    private int asteroide(Textura textura, Ambiente ambiente, int bx, int by, int bz, double corpo,
            double irregularidade, double[] fase, double giro, Deque<BlocoSalvo> alvos) {
        // Noise lies in [-1, 1], so the surface never goes past corpo·(1 + irregularidade). The +1
        // is for the neighbour tests. For example, corpo 4 and irregularidade 0.5 give ceil(6) + 1
        // = 7.
        int limite = (int) Math.ceil(corpo * (1 + irregularidade)) + 1;
        int foraDeAlcance = 0;
        for (int dy = -limite; dy <= limite; dy++) {
            for (int dx = -limite; dx <= limite; dx++) {
                for (int dz = -limite; dz <= limite; dz++) {
                    if (!dentroCorpo(dx, dy, dz, corpo, irregularidade, fase)) {
                        continue;
                    }
                    // Casca: o que importa e so a superficie.
                    if (dentroCorpo(dx + 1, dy, dz, corpo, irregularidade, fase)
                            && dentroCorpo(dx - 1, dy, dz, corpo, irregularidade, fase)
                            && dentroCorpo(dx, dy + 1, dz, corpo, irregularidade, fase)
                            && dentroCorpo(dx, dy - 1, dz, corpo, irregularidade, fase)
                            && dentroCorpo(dx, dy, dz + 1, corpo, irregularidade, fase)
                            && dentroCorpo(dx, dy, dz - 1, corpo, irregularidade, fase)) {
                        continue;
                    }
                    double d = Math.sqrt((double) dx * dx + (double) dy * dy + (double) dz * dz);
                    BlockData bloco;
                    // Reached only for bodies so small that the centre cell is itself surface.
                    if (d == 0) {
                        // No centro nao ha direcao: amostra no equador, girada.
                        bloco = textura.amostrar(0, giro);
                    } else {
                        double lat = Math.toDegrees(Math.asin(Math.clamp(dy / d, -1.0, 1.0)));
                        double lon = Math.toDegrees(Math.atan2(dz / d, dx / d)) + giro;
                        bloco = textura.amostrar(lat, lon);
                    }
                    int y = by + dy;
                    if (y < ambiente.alturaMinima() || y >= ambiente.alturaMaxima()) {
                        foraDeAlcance++;
                        continue;
                    }
                    alvos.add(new BlocoSalvo(bx + dx, y, bz + dz, bloco));
                }
            }
        }
        return foraDeAlcance;
    }

    /** Esfera perturbada: o raio do corpo oscila um pouco para a borda nao ser reta. */
    private static boolean dentroCorpo(double dx, double dy, double dz, double corpo,
            double irregularidade, double[] fase) {
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The centre always counts as inside, even when the noise would push the local radius to
        // zero or below.
        if (d == 0) {
            return true;
        }
        double ruido = (Math.sin(fase[0] + 2.3 * dx / corpo)
                + Math.sin(fase[1] + 2.7 * dy / corpo)
                + Math.sin(fase[2] + 3.1 * dz / corpo)) / 3.0;
        // Example: corpo 5, irregularidade 0.4 and ruido -0.5 give a local radius of 5 · 0.8 = 4.
        return d <= corpo * (1 + irregularidade * ruido);
    }

    /**
     * Cauda de cometa: um cone ao longo de +X, a partir da superficie, cada vez mais esparso.
     */
    private int cauda(Trabalho trabalho, Ambiente ambiente, Deque<BlocoSalvo> alvos) {
        Cauda cauda = trabalho.planeta().cauda();
        // String.hashCode() is fixed by the language, so the same id always produces the same
        // scattered tail.
        Random rng = new Random(trabalho.planeta().id().hashCode());
        // Starts one block past raio along +X, ignoring escala. If comprimento is below inicio, no
        // tail is made.
        int inicio = trabalho.raio() + 1;
        int foraDeAlcance = 0;

        for (int dx = inicio; dx <= cauda.comprimento(); dx++) {
            double raio = cauda.abertura() * dx;
            // A densidade cai linearmente ate o fim da cauda.
            double densidade = cauda.densidade() * (1.0 - (double) dx / cauda.comprimento());
            if (densidade <= 0) {
                continue;
            }
            int limite = (int) Math.ceil(raio);
            for (int dy = -limite; dy <= limite; dy++) {
                for (int dz = -limite; dz <= limite; dz++) {
                    // Dentro do circulo da secao.
                    if (dy * dy + dz * dz > raio * raio) {
                        continue;
                    }
                    // A draw is taken only for cells inside the circle, and changing this order
                    // changes the whole tail.
                    if (rng.nextDouble() > densidade) {
                        continue;
                    }
                    int y = trabalho.cy() + dy;
                    if (y < ambiente.alturaMinima() || y >= ambiente.alturaMaxima()) {
                        foraDeAlcance++;
                        continue;
                    }
                    alvos.add(new BlocoSalvo(trabalho.cx() + dx, y, trabalho.cz() + dz,
                            cauda.bloco()));
                }
            }
        }
        return foraDeAlcance;
    }

    private static void enviar(CommandSender remetente, Component mensagem) {
        // Messages to a player who has logged off are dropped; the console and other senders
        // always receive them.
        if (remetente instanceof Player jogador && !jogador.isOnline()) {
            return;
        }
        remetente.sendMessage(mensagem);
    }
}
