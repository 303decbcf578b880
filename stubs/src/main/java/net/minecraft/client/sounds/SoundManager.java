// Stand-in for the client's sound engine: there is no audio, so every sound played is written to the log.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundManager");

    public void play(SoundInstance sound) {
        LOGGER.info("Sound {} (UI) pitch {} volume {} count 1", sound.getIdentifier(), sound.getPitch(), sound.getVolume());
    }
}
