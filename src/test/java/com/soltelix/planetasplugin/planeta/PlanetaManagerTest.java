/*
 * Loads deliberately malformed configs and checks that each bad entry falls back to a default or
 * is dropped alone, with one warning per problem in config order. The second test checks that ids
 * and orbit targets ignore case, that a blank world counts as none, and that a world mapped twice
 * keeps the later body.
 */
package com.soltelix.planetasplugin.planeta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.soltelix.planetasplugin.Servidor;
import com.soltelix.planetasplugin.render.Campo;
import com.soltelix.planetasplugin.render.Escala;

import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlanetaManagerTest {

    @TempDir
    Path pasta;

    @Test
    void entradaRuimCaiNoPadraoOuSaiSozinha() throws Exception {
        // render sets a default radius 9 and tilt 5, which lua inherits because it gives neither.
        String config = """
                render: {raio-padrao: 9, inclinacao-graus: 5}
                planetas:
                  solto: 3
                  lua: {cor: "nao-e-cor", escala: {x: 0}}
                  saturno:
                    cor: 3b82f6
                    anel:
                      bandas:
                        - {interno: 0.5, externo: 2, bloco: sand}
                        - {interno: 1.2, externo: 2, bloco: nao_existe}
                        - {interno: 1.2, externo: 2}
                        - {interno: 1.5, externo: 2.5, bloco: sand}
                  cinturao: {campo: {formato: espiral}}
                  poeira: {campo: {quantidade: 0}}
                  cometa: {cauda: {bloco: diamond}}
                  halley: {cauda: {bloco: sand, abertura: 5}}
                  vazio: {cauda: {}}
                """;
        try (Servidor s = new Servidor(pasta, config)) {
            PlanetaManager m = s.plugin.getPlanetaManager();
            // solto is missing because its entry is not a map; every other body loads even when
            // parts of it are dropped.
            assertEquals(List.of("lua", "saturno", "cinturao", "poeira", "cometa", "halley", "vazio"), List.copyOf(m.ids()));

            // lua's bad colour becomes white, the scale with a zero axis becomes the plain sphere,
            // and the texture defaults to the id.
            Planeta lua = m.porId("lua");
            assertEquals(NamedTextColor.WHITE, lua.cor());
            assertSame(Escala.ESFERA, lua.escala());
            assertEquals(9, lua.raio());
            assertEquals(5, lua.inclinacao());
            assertEquals("lua", lua.textura());

            Planeta saturno = m.porId("saturno");
            assertEquals(TextColor.fromHexString("#3b82f6"), saturno.cor());
            // Of four bands only the last survives: 0.5 is inside the surface, nao_existe is
            // unknown, and the third has no block.
            assertEquals(1, saturno.aneis().size());
            assertEquals(1.5, saturno.aneis().get(0).interno());
            assertEquals(Campo.Formato.ANEL, m.porId("cinturao").campo().formato());
            assertNull(m.porId("poeira").campo());
            assertNull(m.porId("cometa").cauda());
            assertNull(m.porId("halley").cauda());
            assertNull(m.porId("vazio").cauda());

            // One warning per rejected part, in config order, naming the body and the reason.
            assertEquals(List.of(
                    "Corpo 'solto' ignorado: entrada nao e um mapa.",
                    "Escala de 'lua' ignorada: escala deve ser positiva em todos os eixos",
                    "Anel de 'saturno' ignorado: raio interno do anel deve ser >= 1.0 (a superficie)",
                    "Bloco desconhecido no anel de 'saturno': nao_existe",
                    "Anel de 'saturno' ignorado: precisa de 'interno', 'externo' e 'bloco'.",
                    "Formato de campo desconhecido em 'cinturao': ESPIRAL. Usando ANEL.",
                    "Campo de 'poeira' ignorado: quantidade deve ser >= 1",
                    "Bloco desconhecido no cauda de 'cometa': diamond",
                    "Cauda de 'halley' ignorada: abertura deve estar entre 0 e 2.0",
                    "Faltou 'bloco' no cauda de 'vazio'."), s.avisos);
        }
    }

    @Test
    void idsIgnoramCaixaEMundosFicamComOUltimo() throws Exception {
        // Keys and orbit targets are written in mixed case; Terra orbits a Sol that isn't defined,
        // and lua's world is blank.
        String config = """
                planetas:
                  Terra: {nome: Terra, mundo: world, orbita: {de: Sol}}
                  marte: {nome: Marte, mundo: world}
                  lua: {nome: Lua, mundo: "  ", orbita: {de: TERRA}}
                """;
        try (Servidor s = new Servidor(pasta, config)) {
            PlanetaManager m = s.plugin.getPlanetaManager();
            assertEquals("terra", m.porId("TERRA").id());
            // Both terra and marte map world, and the later entry wins.
            assertEquals("marte", m.porMundo(s.mundo()).id());
            // No avisar-no-join key counts as true.
            assertEquals(List.of("title: Marte | "), s.jogador.received());
            assertNull(m.porId("lua").mundo());
            assertEquals(List.of(
                    "Mundo 'world' mapeado por 'terra' e 'marte'. Vale o ultimo.",
                    "'terra' orbita 'sol', que nao existe no config. Ficara de fora do /planetas sistema."), s.avisos);
        }
    }
}
