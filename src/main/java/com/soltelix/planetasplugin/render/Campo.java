package com.soltelix.planetasplugin.render;

/**
 * Um campo de corpos menores distribuídos num volume (anel ou esfera).
 *
 * @param quantidade quantidade de corpos (no mínimo 1)
 * @param corpoMin raio mínimo de um corpo, em blocos (no mínimo 1)
 * @param corpoMax raio máximo de um corpo, em blocos (no mínimo igual a {@code corpoMin})
 * @param interno raio interno do campo, em raios do corpo
 * @param externo raio externo do campo, em raios do corpo
 * @param espessura espessura do anel, em raios do corpo
 * @param irregularidade irregularidade dos corpos, entre 0 e 0,9
 * @param semente semente do sorteio
 * @param formato anel ou esfera
 */
public record Campo(
        int quantidade,
        double corpoMin,
        double corpoMax,
        double interno,
        double externo,
        double espessura,
        double irregularidade,
        long semente,
        Formato formato) {

    public enum Formato {
        ANEL,
        ESFERA
    }

    /**
     * Unlike Anel, interno may be 0 and externo may equal interno. Espessura, semente and formato
     * are not checked.
     */
    public Campo {
        if (quantidade < 1) {
            throw new IllegalArgumentException("quantidade deve ser >= 1");
        }

        if (corpoMin < 1 || corpoMax < corpoMin) {
            throw new IllegalArgumentException("corpo-min deve ser >= 1 e corpo-max >= corpo-min");
        }

        if (interno < 0 || externo < interno) {
            throw new IllegalArgumentException("externo deve ser >= interno");
        }

        if (irregularidade < 0 || irregularidade > 0.9) {
            throw new IllegalArgumentException("irregularidade deve estar entre 0 e 0.9");
        }
    }

    /**
     * Escala o tamanho dos corpos por um fator, sem deixar nenhum abaixo de 1 bloco.
     */
    public Campo escalado(double fator) {
        // The floor of 1 keeps the copy valid under the constructor. For example, corpoMin 2 with
        // fator 0.3 gives 0.6, which is raised to 1.
        return new Campo(
            quantidade,
            Math.max(1, corpoMin * fator),
            Math.max(1, corpoMax * fator),
            interno,
            externo,
            espessura,
            irregularidade,
            semente,
            formato);
    }

    /** Troca o intervalo, a quantidade e a espessura, mantendo tamanho dos corpos, irregularidade, semente e formato. */
    public Campo reposicionado(double novoInterno, double novoExterno, int novaQuantidade, double espessuraEmBlocos, double raioReferencia) {
        // Thickness arrives in blocks and is stored in body radii: 8 blocks with raioReferencia 16
        // gives 0.5. The constructor still rejects novaQuantidade below 1.
        return new Campo(
            novaQuantidade,
            corpoMin,
            corpoMax,
            novoInterno,
            novoExterno,
            espessuraEmBlocos / raioReferencia,
            irregularidade,
            semente,
            formato);
    }
}
