package com.soltelix.planetasplugin.render;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.Nullable;

/**
 * Escreve blocos do mundo em vários ticks, carregando os chunks de forma assíncrona.
 *
 * <p>Cada tick pede até {@code maxEmVoo} chunks por {@code getChunkAtAsync} e escreve no máximo
 * {@code porTick} blocos cujos chunks já foram entregues. Os blocos ficam agrupados por chunk, e o
 * progresso é enviado ao remetente de tempos em tempos.
 */
public final class EscritorEmLote extends BukkitRunnable {

    private final Plugin plugin;
    private final World mundo;

    /** Blocos pendentes, já agrupados pelo chunk ao qual pertencem. */
    private final Map<Long, List<BlocoSalvo>> porChunk = new ConcurrentHashMap<>();

    /** Ordem em que os chunks serão pedidos. */
    private final Deque<Long> pendentes;

    /** Blocos cujo chunk já está carregado, esperando a vez de serem escritos. */
    private final Queue<BlocoSalvo> prontos = new ConcurrentLinkedQueue<>();

    /** Chunks pedidos e ainda não entregues. */
    private final AtomicInteger emVoo = new AtomicInteger();

    private final int porTick;
    private final int maxEmVoo;
    private final boolean registrarAnterior;
    @Nullable private final List<BlocoSalvo> anteriores;
    @Nullable private final CommandSender remetente;
    private final String rotulo;
    private final Consumer<Integer> aoTerminar;
    private final int total;

    /**
     * This also counts blocks skipped because they already matched, so it can reach total without
     * that many writes.
     */
    private int escritos;
    private int ticks;

    public EscritorEmLote(
            Plugin plugin,
            World mundo,
            Collection<BlocoSalvo> acoes,
            boolean registrarAnterior,
            @Nullable List<BlocoSalvo> anteriores,
            int porTick,
            int maxEmVoo,
            String rotulo,
            @Nullable CommandSender remetente,
            Consumer<Integer> aoTerminar) {
        this.plugin = plugin;
        this.mundo = mundo;
        this.registrarAnterior = registrarAnterior;
        this.anteriores = anteriores;
        this.porTick = porTick;
        this.maxEmVoo = maxEmVoo;
        this.rotulo = rotulo;
        this.remetente = remetente;
        this.aoTerminar = aoTerminar;
        this.total = acoes.size();

        // Agrupa os blocos por chunk, mantendo a ordem em que os chunks aparecem.
        LinkedHashSet<Long> ordem = new LinkedHashSet<>();
        // The same chunk key gathers every block in it. Chunks are requested in the order their
        // first block appears.
        for (BlocoSalvo acao : acoes) {
            long chave = acao.chunk();
            ordem.add(chave);
            porChunk.computeIfAbsent(chave, k -> new ArrayList<>()).add(acao);
        }
        this.pendentes = new ArrayDeque<>(ordem);
    }

    public int chunks() {
        return porChunk.size();
    }

    public int total() {
        return total;
    }

    @Override
    public void run() {
        pedirChunks();

        // Blocos que já estão como deviam não contam no orçamento do tick.
        int feitos = 0;
        while (feitos < porTick) {
            BlocoSalvo acao = prontos.poll();
            if (acao == null) {
                break;
            }

            Block bloco = mundo.getBlockAt(acao.x(), acao.y(), acao.z());
            BlockData atual = bloco.getBlockData();

            // Matching blocks are skipped only here. Without registrarAnterior every block is
            // written, even an identical one.
            if (registrarAnterior) {
                if (atual.matches(acao.dado())) {
                    escritos++;
                    continue;
                }

                if (anteriores != null) {
                    // The prior state of each changed block is kept, in write order.
                    anteriores.add(new BlocoSalvo(acao.x(), acao.y(), acao.z(), atual));
                }
            }

            // false: sem física durante a escrita em massa.
            bloco.setBlockData(acao.dado(), false);
            escritos++;
            feitos++;
        }

        avisarProgresso();

        // emVoo at zero means no callback can still add to prontos, so an empty queue is final.
        // With no blocks at all, the first tick finishes with 0.
        if (pendentes.isEmpty() && emVoo.get() == 0 && prontos.isEmpty()) {
            cancel();
            aoTerminar.accept(escritos);
        }
    }

    /** Mantém no máximo {@code maxEmVoo} chunks sendo carregados ao mesmo tempo. */
    private void pedirChunks() {
        while (emVoo.get() < maxEmVoo && !pendentes.isEmpty()) {
            long chave = pendentes.poll();
            List<BlocoSalvo> lote = porChunk.get(chave);
            if (lote == null) {
                continue;
            }

            // Counted before the request, so the loop never launches more than maxEmVoo.
            emVoo.incrementAndGet();

            // create=true carrega (e gera, se preciso) o chunk.
            mundo.getChunkAtAsync(BlocoSalvo.chunkX(chave), BlocoSalvo.chunkZ(chave), true)
                    .whenComplete((chunk, erro) -> {
                        if (erro == null) {
                            // The lambda holds lote, so removing the entry does not lose its
                            // blocks.
                            porChunk.remove(chave);
                            prontos.addAll(lote);
                        } else {
                            plugin.getLogger().warning("Falhei ao carregar o chunk "
                                    + BlocoSalvo.chunkX(chave) + ","
                                    + BlocoSalvo.chunkZ(chave) + ": " + erro.getMessage()
                                    + ". Esses blocos ficam de fora.");
                            // These blocks are dropped and never counted, so aoTerminar can
                            // receive less than total.
                            porChunk.remove(chave);
                        }
                        // Decremented last, so a tick that sees zero in flight already sees the
                        // blocks in prontos.
                        emVoo.decrementAndGet();
                    });
        }
    }

    private void avisarProgresso() {
        ticks++;

        // Uma mensagem a cada 100 ticks.
        if (remetente != null && ticks % 100 == 0 && total != 0) {
            // 100L avoids int overflow on large totals. For example, 250 of 1000 gives 25%.
            int percentual = (int) (100L * escritos / total);
            enviar(Component.text(rotulo + ": " + percentual + "% (" + escritos + "/" + total
                    + " blocos, " + porChunk.size() + " chunks restantes)", NamedTextColor.GRAY));
        }
    }

    /** Blocos ainda não escritos, útil se o escritor for cancelado no meio do caminho. */
    public List<BlocoSalvo> restantes() {
        // Chunks still loading remain in porChunk and are included. Failed chunks were removed and
        // are not.
        List<BlocoSalvo> sobrando = new ArrayList<>(prontos);
        for (List<BlocoSalvo> lote : porChunk.values()) {
            sobrando.addAll(lote);
        }
        return sobrando;
    }

    private void enviar(Component mensagem) {
        if (remetente == null) {
            return;
        }

        // Quem pediu pode ter saído no meio da operação.
        if (remetente instanceof Player jogador && !jogador.isOnline()) {
            return;
        }

        remetente.sendMessage(mensagem);
    }
}
