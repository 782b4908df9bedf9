package com.soltelix.planetasplugin.planeta;

import com.soltelix.planetasplugin.render.Anel;
import com.soltelix.planetasplugin.render.Campo;
import com.soltelix.planetasplugin.render.Cauda;
import com.soltelix.planetasplugin.render.Escala;
import com.soltelix.planetasplugin.render.Orbita;

import java.util.List;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.jetbrains.annotations.Nullable;

public record Planeta(
        String id,
        String nome,
        @Nullable String mundo,
        String descricao,
        TextColor cor,
        int raio,
        double inclinacao,
        Escala escala,
        List<Anel> aneis,
        @Nullable Campo campo,
        @Nullable Cauda cauda,
        String textura,
        @Nullable Orbita orbita
) {

    public Planeta {
        // The list is copied so later changes to the caller's list don't reach the record. The
        // copies made by escalado and com reuse this same list.
        aneis = List.copyOf(aneis);
    }

    public boolean temAneis() {
        return !this.aneis.isEmpty();
    }

    public boolean ehCampo() {
        return this.campo != null;
    }

    public boolean temCauda() {
        return this.cauda != null;
    }

    /** Tem órbita, ou seja, posição no sistema solar. */
    public boolean noSistema() {
        return this.orbita != null;
    }

    /** Escala desigual entre os eixos: esfera achatada ou esticada. */
    public boolean ehAchatado() {
        // Exact double comparison, so any difference between axes counts as unequal.
        return this.escala.x() != this.escala.y() || this.escala.y() != this.escala.z();
    }

    /** Cópia com raio, campo e cauda multiplicados por um fator; o raio fica entre mínimo e máximo. */
    public Planeta escalado(double fator, int minimo, int maximo) {
        // Example: raio 24 with fator 1.5 rounds to 36, then is clamped to the minimo..maximo
        // range. If minimo exceeds maximo, the result is maximo. Escala, rings and orbit keep
        // their size.
        int novoRaio = Math.min(maximo, Math.max(minimo, (int) Math.round(this.raio * fator)));

        return new Planeta(
                this.id, this.nome, this.mundo, this.descricao, this.cor, novoRaio, this.inclinacao,
                this.escala, this.aneis,
                this.campo == null ? null : this.campo.escalado(fator),
                this.cauda == null ? null : this.cauda.escalada(fator),
                this.textura, this.orbita
        );
    }

    /** Cópia com campo e raio trocados de uma vez. */
    public Planeta com(Campo novoCampo, int novoRaio) {
        return new Planeta(
                this.id, this.nome, this.mundo, this.descricao, this.cor, novoRaio, this.inclinacao,
                this.escala, this.aneis, novoCampo, this.cauda, this.textura, this.orbita
        );
    }

    /** Cor do config ("#3b82f6") → TextColor. Malformada não derruba: vira branco. */
    public static TextColor parseCor(String hex) {
        if (hex == null || hex.isBlank()) return NamedTextColor.WHITE;
        // Accepts the color with or without "#". A malformed string makes fromCSSHexString return
        // null, which becomes white.
        TextColor cor = TextColor.fromCSSHexString(hex.startsWith("#") ? hex : "#" + hex);
        return cor != null ? cor : NamedTextColor.WHITE;
    }
}
