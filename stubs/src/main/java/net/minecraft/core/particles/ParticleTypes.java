// Stand-in for the game's ParticleTypes: the particle types the mod uses.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType POOF = simple("poof");
    public static final SimpleParticleType ENCHANT = simple("enchant");
    public static final SimpleParticleType ENCHANTED_HIT = simple("enchanted_hit");
    public static final SimpleParticleType GLOW = simple("glow");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType TOTEM_OF_UNDYING = simple("totem_of_undying");
    public static final ParticleType<DustParticleOptions> DUST = DustParticleOptions.DUST;

    private ParticleTypes() {
    }

    /**
     * The game registers each type in its particle registry; this stub does not.
     */
    private static SimpleParticleType simple(String name) {
        return new SimpleParticleType(Identifier.withDefaultNamespace(name));
    }
}
