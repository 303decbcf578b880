// Stand-in for the game's DustParticleOptions: coloured dust with a scale.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

/**
 * Scale stays unclamped here; the game clamps to 0.01–4.
 */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(Identifier.withDefaultNamespace("dust"));

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return DUST;
    }

    @Override
    public String describe() {
        return String.format("minecraft:dust #%06X %.2f", color & 0xFFFFFF, scale);
    }
}
