/*
 * Works out where each body goes in the world, relative to an origin, and returns a Plano of
 * Trabalho entries with warnings and an X extent. planejar first places bodies with no parent
 * orbit, sorted by orbital distance. In queued mode they go in a line along X; otherwise each sits
 * at its scaled orbital distance, and belts become one ring centered on the origin. Moons are then
 * stacked along +Z from their parent. A body whose texture resolves to null is skipped, and its
 * moons are dropped too because their parent lookup fails.
 */
package com.soltelix.planetasplugin.render;

import com.soltelix.planetasplugin.planeta.Planeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;

/**
 * Decide onde cada esfera e cada faixa de asteroides vai ficar.
 */
public final class SistemaSolar {

    /**
     * Raio minimo depois do escalonamento. Nenhum tamanho da escala esmaga uma
     * esfera abaixo de tres blocos.
     */
    public static final int RAIO_MINIMO = 3;

    /**
     * Blocks per AU before scaling; this field and compressao are used only by distancia.
     */
    private final double unidade;
    private final double compressao;
    /**
     * Gap between stacked moons, multiplied by escala and never below 2 blocks.
     */
    private final double folgaLuas;
    /**
     * Asteroids per 100 blocks of mean belt circumference, with a floor of 8.
     */
    private final double densidadeFaixa;
    private final double espessuraFaixa;
    /**
     * Multiplies distances, Z deviations, moon gaps and belt thickness, and is passed to
     * Planeta.escalado.
     */
    private final double escala;

    private final int raioMaximo;

    /**
     * Negativo: corpos nas distancias das orbitas. Zero ou mais: corpos
     * enfileirados no eixo X com este espacamento entre eles.
     */
    private final int espacamento;

    public SistemaSolar(double unidade, double compressao, double folgaLuas, double densidadeFaixa,
                        double espessuraFaixa, double escala, int raioMaximo, int espacamento) {
        this.unidade = unidade;
        this.compressao = compressao;
        this.folgaLuas = folgaLuas;
        this.densidadeFaixa = densidadeFaixa;
        this.espessuraFaixa = espessuraFaixa;
        this.escala = escala;
        this.raioMaximo = raioMaximo;
        this.espacamento = espacamento;
    }

    public boolean enfileirado() {
        return espacamento >= 0;
    }

    /** O planeta ja com raio e campo na escala do config. */
    public Planeta escalar(Planeta corpo) {
        return corpo.escalado(escala, RAIO_MINIMO, raioMaximo);
    }

    /** Distancia em UA convertida em blocos, depois do escalonamento. */
    public int distancia(double ua) {
        // A non-positive distance puts the body on the origin's X. With unidade 100, escala 1 and
        // compressao 0.5, 4 AU gives 200 blocks and 9 AU gives 300, so an exponent below 1 pulls
        // outer orbits in.
        if (ua <= 0) return 0;
        return (int) Math.round(unidade * escala * Math.pow(ua, compressao));
    }

    /**
     * @param corpos na escala real.
     */
    public Plano planejar(Collection<Planeta> corpos, ResolvedorTextura texturas, Location origem) {
        List<Trabalho> trabalhos = new ArrayList<>();
        List<String> avisos = new ArrayList<>();
        Map<String, Trabalho> porId = new HashMap<>();

        int ox = origem.getBlockX();
        int oy = origem.getBlockY();
        int oz = origem.getBlockZ();

        // Only bodies with no parent are placed here; belts sort by the midpoint of their bounds.
        List<Planeta> principais = corpos.stream()
                .filter(Planeta::noSistema)
                .filter(p -> p.orbita().de() == null)
                .sorted(Comparator.comparingDouble(this::distanciaDe))
                .toList();

        // Extent is measured only from main bodies, so moons stacked past it do not count.
        int extensao = 0;
        int cursor = ox;
        int alcanceAnterior = 0;
        boolean primeiro = true;

        for (Planeta original : principais) {
            Textura textura = texturas.de(original, avisos);
            if (textura == null) continue;
            Planeta corpo = escalar(original);
            Trabalho trabalho;

            if (enfileirado()) {
                int alcanceAtual = alcanceDe(corpo, corpo.raio());
                // The cursor moves by the previous reach, the spacing and the current reach,
                // leaving espacamento blocks from edge to edge. With reaches 10 and 5 and spacing
                // 20, the second center lands at ox + 35.
                if (!primeiro) cursor += alcanceAnterior + espacamento + alcanceAtual;
                trabalho = new Trabalho(corpo, cursor, oy, oz, corpo.raio(), textura);
                alcanceAnterior = alcanceAtual;
                primeiro = false;
            } else if (corpo.orbita().ehFaixa()) {
                trabalho = faixa(corpo, textura, ox, oy, oz);
            } else {
                int d = distancia(corpo.orbita().ua());
                int desvio = (int) Math.round(corpo.orbita().desvio() * escala);
                trabalho = new Trabalho(corpo, ox + d, oy, oz + desvio, corpo.raio(), textura);
            }

            trabalhos.add(trabalho);
            porId.put(corpo.id(), trabalho);
            // The reach of the body is added to its center's distance from the origin.
            extensao = Math.max(extensao, Math.abs(trabalho.cx() - ox) + alcance(trabalho));
        }

        Map<String, Integer> deslocamento = new HashMap<>();
        int folga = Math.max(2, (int) Math.round(folgaLuas * escala));
        // Only parents stored in porId qualify, so a moon of a moon, or of a skipped body, is left
        // out.
        for (Planeta original : corpos) {
            if (!original.noSistema() || original.orbita().de() == null) continue;
            Trabalho pai = porId.get(original.orbita().de());
            if (pai == null) continue;
            Textura textura = texturas.de(original, avisos);
            if (textura == null) continue;

            Planeta corpo = escalar(original);
            // The first moon starts past the parent's reach plus the gap. With reach 20, gap 4 and
            // moon radii 3 then 5, the centers land at cz+27 and cz+39, and each moon's far edge
            // is followed by 4 blocks of gap.
            int acumulado = deslocamento.getOrDefault(pai.planeta().id(), alcance(pai) + folga);
            int z = pai.cz() + acumulado + corpo.raio();
            deslocamento.put(pai.planeta().id(), acumulado + 2 * corpo.raio() + folga);
            trabalhos.add(new Trabalho(corpo, pai.cx(), pai.cy(), z, corpo.raio(), textura));
        }

        // Overlaps are only checked in orbital mode; queued spacing already keeps edges apart.
        if (!enfileirado()) avisos.addAll(conferirFolgas(trabalhos, ox));

        return new Plano(trabalhos, avisos, extensao);
    }

    /**
     * The outer radius is at least inner + 1. With inner 200, outer 300 and density 5, the mean
     * circumference is about 1570.8 blocks, which gives 79 asteroids. The ring is centered on the
     * origin with radius fora.
     */
    private Trabalho faixa(Planeta corpo, Textura textura, int ox, int oy, int oz) {
        int dentro = distancia(corpo.orbita().interna());
        int fora = Math.max(dentro + 1, distancia(corpo.orbita().externa()));
        double circunferencia = 2 * Math.PI * (dentro + fora) / 2.0;
        int quantidade = Math.max(8, (int) Math.round(
                circunferencia / 100.0 * densidadeFaixa));

        Campo ajustado = corpo.campo().reposicionado(
                (double) dentro / fora, 1.0, quantidade, espessuraFaixa * escala, fora);
        return new Trabalho(corpo.com(ajustado, fora), ox, oy, oz, fora, textura);
    }

    private static int alcance(Trabalho trabalho) {
        return alcanceDe(trabalho.planeta(), trabalho.raio());
    }

    /**
     * Returns the farthest extent among the radius, each ring, a field's outer radius plus its
     * largest body, and a tail, rounded up. A radius of 10 with a ring of externo 2.5 gives 25.
     */
    private static int alcanceDe(Planeta p, int raio) {
        double maior = raio;
        for (Anel anel : p.aneis()) maior = Math.max(maior, anel.externo() * raio);
        if (p.ehCampo()) {
            maior = Math.max(maior, p.campo().externo() * raio + p.campo().corpoMax());
        }
        if (p.temCauda()) maior = Math.max(maior, p.cauda().comprimento());
        return (int) Math.ceil(maior);
    }

    /**
     * Avisa quando dois corpos vizinhos no eixo X se sobrepoem, sem rejeitar o
     * plano. A folga e medida entre os centros, descontando o alcance de cada um.
     */
    private List<String> conferirFolgas(List<Trabalho> trabalhos, int ox) {
        // Fields and moons are excluded, and only neighbors adjacent after sorting by X are
        // compared. Centers 50 blocks apart with reaches 30 and 25 give a gap of -5, which
        // produces a warning of 5 blocks.
        List<String> avisos = new ArrayList<>();
        List<Trabalho> linha = trabalhos.stream()
                .filter(t -> !t.planeta().ehCampo())
                .filter(t -> t.planeta().orbita().de() == null)
                .sorted(Comparator.comparingInt(Trabalho::cx))
                .toList();

        for (int i = 1; i < linha.size(); i++) {
            Trabalho anterior = linha.get(i - 1);
            Trabalho atual = linha.get(i);
            int dx = atual.cx() - anterior.cx();
            int dz = atual.cz() - anterior.cz();
            int folga = (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz))
                    - alcance(anterior) - alcance(atual);
            if (folga < 0) {
                avisos.add(anterior.planeta().nome() + " e " + atual.planeta().nome()
                        + " se sobrepoem em " + (-folga) + " blocos."
                        + " Aumente 'sistema.unidade'.");
            }
        }
        return avisos;
    }

    private double distanciaDe(Planeta corpo) {
        Orbita o = corpo.orbita();
        return o.ehFaixa() ? (o.interna() + o.externa()) / 2.0 : o.ua();
    }

    /** Acha a textura de um corpo; {@code null} deixa o corpo de fora do plano. */
    @FunctionalInterface
    public interface ResolvedorTextura {
        /**
         * Implementations may add messages to avisos; planejar returns them in the Plano.
         */
        Textura de(Planeta corpo, List<String> avisos);
    }

    public record Plano(List<Trabalho> trabalhos, List<String> avisos, int extensao) {
    }
}
