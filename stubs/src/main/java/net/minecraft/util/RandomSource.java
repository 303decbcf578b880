// Stand-in for the game's RandomSource: a random number source.
package net.minecraft.util;

import java.util.Random;

/**
 * Has only nextDouble, nextFloat and nextInt, while the game's RandomSource has many more methods.
 */
public interface RandomSource {
    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }
        };
    }

    double nextDouble();

    float nextFloat();

    int nextInt(int bound);
}
