package com.soltelix.planetasplugin.render;

import com.soltelix.planetasplugin.planeta.Planeta;

/** Um corpo posicionado no mundo, com centro, raio e textura. */
public record Trabalho(Planeta planeta, int cx, int cy, int cz, int raio, Textura textura) {
}
