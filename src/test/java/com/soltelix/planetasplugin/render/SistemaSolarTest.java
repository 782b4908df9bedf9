/*
 * Checks how SistemaSolar lays out bodies. distancia turns an orbit in astronomical units into
 * blocks. planejar places each Planeta around an origin, stacks moons beside their parent, fits an
 * asteroid field to its orbit and reports overlaps as warnings. corpo builds bodies that differ
 * only in id, radius, orbit and field, and centros reduces a plan to each body's centre and
 * radius. TEXTURA always gives sand, so a body lacks a texture only when a test's resolver returns
 * null.
 */
package com.soltelix.planetasplugin.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltelix.planetasplugin.planeta.Planeta;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.junit.jupiter.api.Test;

class SistemaSolarTest {

    static final Textura TEXTURA = new Textura() {
        @Override public BlockData amostrar(double latitude, double longitude) { return Material.SAND.createBlockData(); }
        @Override public String origem() { return "areia"; }
    };
    static final Location ORIGEM = new Location(null, 10, 65, 20);

    static Planeta corpo(String id, int raio, Orbita orbita, Campo campo) {
        return new Planeta(id, id.toUpperCase(), null, "", NamedTextColor.WHITE, raio, 0, Escala.ESFERA,
                List.of(), campo, null, id, orbita);
    }

    static Planeta corpo(String id, int raio, double ua, String de) {
        return corpo(id, raio, new Orbita(ua, de, 0, 0, 0), null);
    }

    static Map<String, List<Integer>> centros(SistemaSolar.Plano plano) {
        return plano.trabalhos().stream().collect(Collectors.toMap(t -> t.planeta().id(),
                t -> List.of(t.cx(), t.cy(), t.cz(), t.raio())));
    }

    @Test
    void distanciaComprimeAUaEZeraSemOrbita() {
        SistemaSolar s = new SistemaSolar(100, 0.5, 3, 2, 8, 0.5, 64, -1);
        // Under these settings 4 AU maps to 100 blocks, and an orbit of 0 or below is expected to
        // give 0 rather than fail.
        assertEquals(100, s.distancia(4));
        assertEquals(0, s.distancia(0));
        assertEquals(0, s.distancia(-1));
    }

    @Test
    void orbitasLuasEmpilhadasEFaixa() {
        SistemaSolar s = new SistemaSolar(10, 1, 3, 2, 8, 1, 64, -1);
        Campo campo = new Campo(40, 2, 3, 1, 2, 0.2, 0, 1, Campo.Formato.ANEL);
        // orfa names a parent that is not in the list and solta has no orbit, so neither shows up
        // in the plan and neither adds a warning.
        List<Planeta> corpos = List.of(
                corpo("lua", 3, 0, "terra"), corpo("lua2", 2, 0, "terra"), corpo("orfa", 3, 0, "nada"),
                corpo("terra", 4, new Orbita(3, null, 0, 0, 2), null), corpo("sol", 5, 0, null),
                corpo("faixa", 10, new Orbita(0, null, 1, 2, 0), campo),
                corpo("solta", 5, null, null));

        SistemaSolar.Plano plano = s.planejar(corpos, (c, avisos) -> TEXTURA, ORIGEM);
        // With unit 10, sol stays at the origin and terra goes 3 AU · 10 = 30 blocks along x to
        // 40, ending at z 22. faixa spans 1 to 2 AU, so its radius is 2 · 10 = 20.
        assertEquals(Map.of(
                "sol", List.of(10, 65, 20, 5),
                "terra", List.of(40, 65, 22, 4),
                // Terra's reach 4 plus the gap 3, then each moon's diameter and the gap again; radius 2 is
                // raised to RAIO_MINIMO.
                "lua", List.of(40, 65, 32, 3),
                "lua2", List.of(40, 65, 41, 3),
                "faixa", List.of(10, 65, 20, 20)), centros(plano));
        Campo faixa = plano.trabalhos().stream().filter(t -> t.planeta().ehCampo()).findFirst().orElseThrow()
                .planeta().campo();
        // The field's count of 40 comes out as 8. Its bounds become 0.5 and 1 of the 20-block
        // radius, the 1 AU and 2 AU edges. Thickness 0.2 becomes 0.4.
        assertEquals(new Campo(8, 2, 3, 0.5, 1, 0.4, 0, 1, Campo.Formato.ANEL), faixa);
        assertEquals(34, plano.extensao());
        assertEquals(List.of(), plano.avisos());
    }

    @Test
    void filaIgnoraDistanciasEOrbitaAvisaSobreposicao() {
        List<Planeta> corpos = List.of(corpo("b", 6, 2, null), corpo("a", 10, 1, null),
                corpo("c", 3, 3, null), corpo("luac", 3, 0, "c"));
        // Gives no texture for c and luac, and adds no warning.
        SistemaSolar.ResolvedorTextura semC = (c, avisos) -> c.id().startsWith("c") ? null : TEXTURA;

        SistemaSolar.Plano fila = new SistemaSolar(10, 1, 3, 2, 8, 1, 64, 5).planejar(corpos, semC, ORIGEM);
        // The last argument 5 lays bodies in a row. a is placed first even though b comes first in
        // the list, and b sits at 10 + a's radius 10 + gap 5 + b's radius 6 = 31. c and luac drop
        // out for lack of a texture.
        assertEquals(Map.of("a", List.of(10, 65, 20, 10), "b", List.of(31, 65, 20, 6)), centros(fila));
        assertEquals(List.of(), fila.avisos());

        SistemaSolar.Plano orbitas = new SistemaSolar(10, 1, 3, 2, 8, 1, 64, -1).planejar(corpos, semC, ORIGEM);
        // With orbits used, a at x 20 reaches x 30 and b at x 30 starts at 24, so they overlap by
        // 30 - 24 = 6 blocks.
        assertEquals(List.of("A e B se sobrepoem em 6 blocos. Aumente 'sistema.unidade'."), orbitas.avisos());
    }
}
