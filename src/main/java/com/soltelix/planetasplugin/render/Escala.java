package com.soltelix.planetasplugin.render;

/**
 * Escala aplicada a um corpo sobre cada um dos eixos, em múltiplos do raio do corpo. É ela que
 * transforma a esfera num esferoide.
 *
 * <p>A esfera é {@code (1, 1, 1)}.
 *
 * @param x escala no eixo X, em raios do corpo (acima de 0)
 * @param y escala no eixo Y, em raios do corpo (acima de 0)
 * @param z escala no eixo Z, em raios do corpo (acima de 0)
 */
public record Escala(double x, double y, double z) {

    /** A esfera perfeita: escala neutra dos três lados. */
    public static final Escala ESFERA = new Escala(1, 1, 1);

    /**
     * A zero or negative axis would flatten or invert the body. Example: maior of (2, 0.5, 1) is
     * 2.
     */
    public Escala {
        if (x <= 0 || y <= 0 || z <= 0) {
            throw new IllegalArgumentException("escala deve ser positiva em todos os eixos");
        }
    }

    /** O maior eixo. */
    public double maior() {
        return Math.max(x, Math.max(y, z));
    }
}
