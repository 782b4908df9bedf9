/*
 * Reads the "planetas" config section into Planeta records and serves lookups by lowercase id and
 * by world name. carregar parses every entry into fresh maps and only then replaces both fields,
 * then checks orbit parents against the new id map. Each optional subsection has its own reader. A
 * malformed value is logged as a warning and falls back to a default, to null or to an empty list,
 * so one bad entry does not stop the other bodies from loading.
 */
package com.soltelix.planetasplugin.planeta;

import com.soltelix.planetasplugin.PlanetasPlugin;
import com.soltelix.planetasplugin.render.Anel;
import com.soltelix.planetasplugin.render.Campo;
import com.soltelix.planetasplugin.render.Cauda;
import com.soltelix.planetasplugin.render.Escala;
import com.soltelix.planetasplugin.render.Orbita;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

public final class PlanetaManager {

    private final PlanetasPlugin plugin;

    /**
     * Keys are lowercased ids. The map starts empty, so lookups before the first carregar find
     * nothing.
     */
    private Map<String, Planeta> porId = Collections.emptyMap();
    /**
     * Keys are world names exactly as written under "mundo", so matching them is case-sensitive.
     */
    private Map<String, Planeta> porMundo = Collections.emptyMap();

    public PlanetaManager(PlanetasPlugin plugin) {
        this.plugin = plugin;
    }

    public void carregar() {
        Map<String, Planeta> ids = new LinkedHashMap<>();
        Map<String, Planeta> mundos = new LinkedHashMap<>();
        // These defaults apply to bodies that omit their own "raio" or "inclinacao-graus".
        int raioPadrao = this.plugin.getConfig().getInt("render.raio-padrao", 24);
        double inclinacaoPadrao = this.plugin.getConfig().getDouble("render.inclinacao-graus", 0);

        ConfigurationSection raiz = this.plugin.getConfig().getConfigurationSection("planetas");
        if (raiz == null) {
            this.plugin.getLogger().warning("Secao 'planetas' ausente no config.yml. Nada carregado.");
        } else {
            for (String id : raiz.getKeys(false)) {
                ConfigurationSection sec = raiz.getConfigurationSection(id);
                if (sec == null) {
                    this.plugin.getLogger().warning("Corpo '" + id + "' ignorado: entrada nao e um mapa.");
                    continue;
                }

                String mundo = sec.getString("mundo");
                // A blank world name is treated as absent, so the body is not tied to any world.
                if (mundo != null && mundo.isBlank()) mundo = null;

                // Lowercasing makes porId lookups ignore case, and the texture name defaults to
                // this key. Two config keys that differ only in case end up on the same key, and
                // the later one replaces the earlier in the id map.
                String chave = id.toLowerCase(Locale.ROOT);
                Planeta planeta = new Planeta(
                        chave,
                        sec.getString("nome", id),
                        mundo,
                        sec.getString("descricao", ""),
                        Planeta.parseCor(sec.getString("cor")),
                        sec.getInt("raio", raioPadrao),
                        sec.getDouble("inclinacao-graus", inclinacaoPadrao),
                        lerEscala(id, sec.getConfigurationSection("escala")),
                        lerAneis(id, sec.getConfigurationSection("anel")),
                        lerCampo(id, sec.getConfigurationSection("campo")),
                        lerCauda(id, sec.getConfigurationSection("cauda")),
                        sec.getString("textura", chave),
                        lerOrbita(sec.getConfigurationSection("orbita"))
                );

                ids.put(planeta.id(), planeta);
                if (mundo != null) {
                    // When two bodies claim one world, the later one in config order keeps it.
                    Planeta anterior = mundos.put(mundo, planeta);
                    if (anterior != null) {
                        this.plugin.getLogger().warning("Mundo '" + mundo + "' mapeado por '" +
                                anterior.id() + "' e '" + planeta.id() + "'. Vale o ultimo.");
                    }
                }
            }
        }

        this.porId = Collections.unmodifiableMap(ids);
        this.porMundo = Collections.unmodifiableMap(mundos);
        // This must run after porId is assigned, because it checks parents against the new map.
        avisarOrbitasOrfas();
    }

    /** Avisa quando "orbita.de" aponta pra planeta que não existe: o filho fica fora do /planetas sistema. */
    private void avisarOrbitasOrfas() {
        for (Planeta p : this.porId.values()) {
            Orbita orbita = p.orbita();
            // A null "de" means the body orbits no parent, so it triggers no warning. Because "de"
            // was lowercased in lerOrbita, it compares directly with the keys.
            if (orbita != null && orbita.de() != null && !this.porId.containsKey(orbita.de())) {
                this.plugin.getLogger().warning("'" + p.id() + "' orbita '" + orbita.de()
                        + "', que nao existe no config. Ficara de fora do /planetas sistema.");
            }
        }
    }

    /** Seção "escala" ausente é válida (ESFERA); malformada não derruba o boot. */
    private Escala lerEscala(String id, @Nullable ConfigurationSection secao) {
        if (secao == null) return Escala.ESFERA;
        try {
            // Missing axes default to 1. If the Escala constructor rejects the values with
            // IllegalArgumentException, the body falls back to ESFERA.
            return new Escala(
                    secao.getDouble("x", 1),
                    secao.getDouble("y", 1),
                    secao.getDouble("z", 1)
            );
        } catch (IllegalArgumentException e) {
            this.plugin.getLogger().warning("Escala de '" + id + "' ignorada: " + e.getMessage());
            return Escala.ESFERA;
        }
    }

    /** Órbita ausente é válida: o corpo fica fora do sistema. */
    @Nullable
    private Orbita lerOrbita(@Nullable ConfigurationSection secao) {
        if (secao == null) return null;
        String de = secao.getString("de");
        // Missing numbers default to 0. The parent id is lowercased so it matches porId keys, and
        // a blank one becomes null.
        return new Orbita(
                secao.getDouble("ua", 0),
                (de == null || de.isBlank()) ? null : de.toLowerCase(Locale.ROOT),
                secao.getDouble("interna", 0),
                secao.getDouble("externa", 0),
                secao.getDouble("desvio", 0)
        );
    }

    /** "campo" ausente é válido; formato desconhecido vira ANEL e campo inválido é ignorado. */
    @Nullable
    private Campo lerCampo(String id, @Nullable ConfigurationSection secao) {
        if (secao == null) return null;

        // Uppercasing makes the format case-insensitive, so "anel" and "Anel" both resolve to
        // ANEL.
        String formato = secao.getString("formato", "anel").toUpperCase(Locale.ROOT);
        Campo.Formato tipo;
        try {
            tipo = Campo.Formato.valueOf(formato);
        } catch (IllegalArgumentException e) {
            this.plugin.getLogger().warning("Formato de campo desconhecido em '" + id + "': " +
                    formato + ". Usando ANEL.");
            tipo = Campo.Formato.ANEL;
        }

        try {
            // Keys that are absent take the defaults shown. If the constructor rejects the values,
            // only the field is dropped and the body still loads without it.
            return new Campo(
                    secao.getInt("quantidade", 60),
                    secao.getDouble("corpo-min", 2.0),
                    secao.getDouble("corpo-max", 6.0),
                    secao.getDouble("interno", 1.0),
                    secao.getDouble("externo", 2.0),
                    secao.getDouble("espessura", 0.2),
                    secao.getDouble("irregularidade", 0.35),
                    secao.getLong("semente", 1),
                    tipo
            );
        } catch (IllegalArgumentException e) {
            this.plugin.getLogger().warning("Campo de '" + id + "' ignorado: " + e.getMessage());
            return null;
        }
    }

    @Nullable
    private Cauda lerCauda(String id, @Nullable ConfigurationSection secao) {
        if (secao == null) return null;

        // Without a usable block, the tail is dropped before its numbers are even read.
        BlockData bloco = bloco(id, secao.getString("bloco"), "cauda");
        if (bloco == null) return null;

        try {
            return new Cauda(
                    secao.getInt("comprimento", 80),
                    secao.getDouble("abertura", 0.22),
                    secao.getDouble("densidade", 0.05),
                    bloco
            );
        } catch (IllegalArgumentException e) {
            this.plugin.getLogger().warning("Cauda de '" + id + "' ignorada: " + e.getMessage());
            return null;
        }
    }

    private List<Anel> lerAneis(String id, @Nullable ConfigurationSection secao) {
        if (secao == null) return List.of();

        List<Anel> aneis = new ArrayList<>();
        // Each band is a raw map, so a band with the wrong types is skipped on its own and the
        // other bands are kept.
        for (Map<?, ?> banda : secao.getMapList("bandas")) {
            Object interno = banda.get("interno");
            Object externo = banda.get("externo");
            Object nomeBloco = banda.get("bloco");

            // Any Number type is accepted. For example, YAML "interno: 2" gives an Integer that
            // becomes 2.0 through doubleValue below.
            if (!(interno instanceof Number ni) || !(externo instanceof Number ne) || nomeBloco == null) {
                this.plugin.getLogger().warning("Anel de '" + id + "' ignorado: precisa de 'interno', 'externo' e 'bloco'.");
                continue;
            }

            // toString lets a non-string scalar in the config still be tried as a material name.
            BlockData bloco = bloco(id, nomeBloco.toString(), "anel");
            if (bloco == null) continue;

            try {
                aneis.add(new Anel(ni.doubleValue(), ne.doubleValue(), bloco));
            } catch (IllegalArgumentException e) {
                this.plugin.getLogger().warning("Anel de '" + id + "' ignorado: " + e.getMessage());
            }
        }
        return aneis;
    }

    /** Bloco inválido derruba o anel ou a cauda, mas não o planeta. */
    @Nullable
    private BlockData bloco(String id, @Nullable String nome, String onde) {
        if (nome == null || nome.isBlank()) {
            this.plugin.getLogger().warning("Faltou 'bloco' no " + onde + " de '" + id + "'.");
            return null;
        }

        // matchMaterial ignores case and an optional "minecraft:" prefix. Item-only materials are
        // rejected because createBlockData needs a block.
        Material material = Material.matchMaterial(nome);
        if (material == null || !material.isBlock()) {
            this.plugin.getLogger().warning("Bloco desconhecido no " + onde + " de '" + id + "': " + nome);
            return null;
        }
        return material.createBlockData();
    }

    /**
     * Returns a view of the current map. After a later carregar, a view obtained earlier still
     * shows the old bodies.
     */
    public Collection<Planeta> todos() {
        return this.porId.values();
    }

    public Collection<String> ids() {
        return this.porId.keySet();
    }

    @Nullable
    public Planeta porId(String id) {
        // Lowercasing the query matches the stored keys, so "Terra" finds the body loaded as
        // "terra".
        return this.porId.get(id.toLowerCase(Locale.ROOT));
    }

    @Nullable
    public Planeta porMundo(World mundo) {
        // Only an exact, case-sensitive world name finds a body.
        return this.porMundo.get(mundo.getName());
    }
}
