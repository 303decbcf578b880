// Stand-in for the game's SimpleParticleType: a particle type without options.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public final class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(Identifier id) {
        super(id);
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
