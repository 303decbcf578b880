// Stand-in for the game's ParticleOptions: a particle type with its options.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();

    /** How the particle is written to the log. */
    default String describe() {
        return getType().id().toString();
    }
}
