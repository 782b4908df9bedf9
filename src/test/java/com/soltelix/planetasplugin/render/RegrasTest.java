/*
 * Checks the rules the render records enforce. Planeta.escalado scales a body's radius, field body
 * sizes and tail length, then holds them within the given limits. The constructors of Anel, Campo,
 * Cauda and Escala throw IllegalArgumentException outside their ranges, and Campo.reposicionado
 * takes its count and bounds from its arguments.
 */
package com.soltelix.planetasplugin.render;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soltelix.planetasplugin.planeta.Planeta;

import java.util.List;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class RegrasTest {

    static final BlockData AREIA = Material.SAND.createBlockData();

    /**
     * The sixth argument is fixed at 0.2 and the last two at 1 and ANEL, so each case changes only
     * the values passed in.
     */
    static Campo campo(int quantidade, double min, double max, double interno, double externo, double irregularidade) {
        return new Campo(quantidade, min, max, interno, externo, 0.2, irregularidade, 1, Campo.Formato.ANEL);
    }

    @Test
    void escaladoMudaRaioCampoECaudaDentroDosLimites() {
        Planeta p = new Planeta("x", "X", null, "", NamedTextColor.WHITE, 24, 0, Escala.ESFERA,
                List.of(new Anel(1.5, 2, AREIA)), campo(5, 2, 6, 1, 2, 0), new Cauda(3, 1, 1, AREIA), "x", null);

        // With factor 1.5, radius 24 becomes 36, body sizes 2 and 6 become 3 and 9, and tail
        // length 3 becomes 5, so 4.5 is expected to round up. The rings stay unchanged.
        Planeta maior = p.escalado(1.5, 3, 64);
        assertEquals(36, maior.raio());
        assertEquals(3, maior.campo().corpoMin());
        assertEquals(9, maior.campo().corpoMax());
        assertEquals(5, maior.cauda().comprimento());
        assertEquals(p.aneis(), maior.aneis());

        // Factor 0.1 gives radius 2.4, which is raised to the minimum 3, while body size 0.2 and
        // tail length 0.3 are held at 1.
        Planeta menor = p.escalado(0.1, 3, 64);
        assertEquals(3, menor.raio());
        assertEquals(1, menor.campo().corpoMin());
        assertEquals(1, menor.cauda().comprimento());

        // Radius 240 is capped at the maximum 64. When the minimum 10 exceeds the maximum 5, the
        // result is 5, so the cap wins.
        assertEquals(64, p.escalado(10, 3, 64).raio());
        assertEquals(5, p.escalado(1, 10, 5).raio());
    }

    private static Executable recusa(Executable construcao) {
        // Wraps each construction so assertAll runs every case and reports all failures together.
        return () -> assertThrows(IllegalArgumentException.class, construcao);
    }

    @Test
    void construtoresRecusamValoresForaDasRegras() {
        // Taken together, the cases mean: a ring's first value is at least 1 and its second above
        // the first. A field needs at least one body, bodies of size 1 or more with min not above
        // max, inner at least 0 and not above outer, and irregularity from 0 to 0.9. A tail needs
        // length 1 or more, its second value in (0, 2] and its third in (0, 1]. Escala's second
        // and third axes must be positive.
        assertAll(
                recusa(() -> new Anel(0.99, 2, AREIA)),
                recusa(() -> new Anel(1.5, 1.5, AREIA)),
                recusa(() -> campo(0, 2, 6, 1, 2, 0)),
                recusa(() -> campo(5, 0.9, 6, 1, 2, 0)),
                recusa(() -> campo(5, 3, 2, 1, 2, 0)),
                recusa(() -> campo(5, 2, 6, -0.1, 2, 0)),
                recusa(() -> campo(5, 2, 6, 2, 1, 0)),
                recusa(() -> campo(5, 2, 6, 1, 2, 0.91)),
                recusa(() -> campo(5, 2, 6, 1, 2, -0.1)),
                recusa(() -> new Cauda(0, 1, 1, AREIA)),
                recusa(() -> new Cauda(5, 0, 1, AREIA)),
                recusa(() -> new Cauda(5, 2.01, 1, AREIA)),
                recusa(() -> new Cauda(5, 1, 0, AREIA)),
                recusa(() -> new Cauda(5, 1, 1.01, AREIA)),
                recusa(() -> new Escala(1, 0, 1)),
                recusa(() -> new Escala(1, 1, -1)),
                // The edges that are still accepted.
                () -> assertDoesNotThrow(() -> new Anel(1, 1.01, AREIA)),
                () -> assertDoesNotThrow(() -> campo(1, 1, 1, 0, 0, 0.9)),
                () -> assertDoesNotThrow(() -> new Cauda(1, 2, 1, AREIA)));
    }

    @Test
    void reposicionadoGuardaAEspessuraEmRaiosEEscalaMedeOMaiorEixo() {
        // Two fields that differ in count and in inner and outer bounds give equal results, so
        // reposicionado is expected to take those from its arguments. The thickness of 0.2 comes
        // out as 0.5.
        Campo novo = campo(5, 2, 6, 1, 2, 0.3).reposicionado(0.6, 1, 12, 8, 16);
        assertEquals(campo(12, 2, 6, 0.6, 1, 0.3).reposicionado(0.6, 1, 12, 8, 16), novo);
        assertEquals(0.5, novo.espessura());
        // maior() is expected to give the largest of the three axes.
        assertEquals(2, new Escala(2, 0.5, 1).maior());
    }
}
