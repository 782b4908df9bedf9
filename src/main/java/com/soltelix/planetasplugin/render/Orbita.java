package com.soltelix.planetasplugin.render;

import org.jetbrains.annotations.Nullable;

/**
 * A geometria de uma orbita, em UA.
 *
 * @param ua        distancia orbital, em UA
 * @param de        corpo central, ou nulo para o Sol
 * @param interna   borda interna da faixa
 * @param externa   borda externa da faixa
 * @param desvio    desvio da orbita (UA)
 */
public record Orbita(double ua, @Nullable String de, double interna, double externa, double desvio) {

    /** Se e uma faixa (aneis ou cinturoes), nao um corpo pontual. */
    public boolean ehFaixa() {
        // Equal bounds, or externa below interna, count as a point body rather than a band.
        return externa > interna;
    }

    @Nullable
    public String de() {
        return de;
    }
}
