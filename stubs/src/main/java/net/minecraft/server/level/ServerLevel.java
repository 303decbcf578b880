// Stand-in for the game's ServerLevel: a Level on the server, with its players; particles and sounds go to the log.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerLevel extends Level {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerLevel");
    private static final int EFFECT_HISTORY = 100_000;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Deque<Effect> effects = new ArrayDeque<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    /** Called by PlayerList when a player enters or leaves this level. */
    public void addPlayer(ServerPlayer player) {
        players.add(player);
        player.setLevel(this);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    /** Logs the particles; returns how many players are within 32 blocks of them. */
    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count,
                                                          double xSpread, double ySpread, double zSpread, double speed) {
        record(new Effect(getGameTime(), "particle", options.describe(), x, y, z, count,
                String.format(Locale.ROOT, "spread (%.2f, %.2f, %.2f) speed %.2f", xSpread, ySpread, zSpread, speed)));
        int receivers = 0;
        for (ServerPlayer player : players) {
            double dx = player.getX() - x;
            double dy = player.getY() - y;
            double dz = player.getZ() - z;
            if (dx * dx + dy * dy + dz * dz < 32.0D * 32.0D) {
                receivers++;
            }
        }
        return receivers;
    }

    /** Logs the sound. */
    public void playSound(Player source, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch) {
        record(new Effect(getGameTime(), "sound", sound.toString(), x, y, z, 1,
                String.format(Locale.ROOT, "%s volume %.2f pitch %.2f", category.name().toLowerCase(Locale.ROOT), volume, pitch)));
    }

    /** Clients read block states directly in the stand-in; nothing has to be sent. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** The particles and sounds of this level, oldest first (the last 100000). */
    public synchronized List<Effect> effects() {
        return new ArrayList<>(effects);
    }

    public synchronized void clearEffects() {
        effects.clear();
    }

    private synchronized void record(Effect effect) {
        if (effects.size() == EFFECT_HISTORY) {
            effects.removeFirst();
        }
        effects.addLast(effect);
        LOGGER.info("{}", effect);
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }

    /** One particle or sound call: kind is "particle" or "sound". */
    public record Effect(long gameTime, String kind, String name, double x, double y, double z, int count, String details) {
        @Override
        public String toString() {
            return String.format(Locale.ROOT, "[t=%d] %s %s x%d at (%.3f, %.3f, %.3f) %s", gameTime, kind, name, count, x, y, z, details);
        }
    }
}
