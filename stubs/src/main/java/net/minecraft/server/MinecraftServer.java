// Stand-in for the game's MinecraftServer: levels, players, advancements, a task queue and the tick/start/stop lifecycle.
package net.minecraft.server;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;

/**
 * tick(): runs queued tasks, then for each level advances its time, ticks its entities and fires
 * END_LEVEL_TICK, then fires END_SERVER_TICK. The thread that calls start()/tick() is the server thread.
 */
public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    public static final int TICKS_PER_SECOND = 20;

    private final boolean dedicated;
    private final PlayerList playerList;
    private final ServerAdvancementManager advancements;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread;
    private volatile boolean running;
    private volatile boolean haltRequested;
    private boolean stopped;
    private int tickCount;

    /** A server that loads the advancements on the classpath. */
    public MinecraftServer(boolean dedicated) {
        this(dedicated, ServerAdvancementManager.loadFromClasspath());
    }

    public MinecraftServer(boolean dedicated, ServerAdvancementManager advancements) {
        this.dedicated = dedicated;
        this.advancements = advancements;
        this.playerList = new PlayerList(this);
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public int getOperatorUserPermissionLevel() {
        return 4;
    }

    /** Adds a level for the dimension (fires ServerLevelEvents.LOAD). */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        ServerLevel level = new ServerLevel(this, dimension);
        levels.put(dimension, level);
        ServerLevelEvents.LOAD.invoker().onLevelLoad(this, level);
        return level;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues the task for the server thread; safe from any thread. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs every queued task (and tasks they queue). A failing task is logged, as the game does. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException exception) {
                LOGGER.error("Error executing task on Server thread", exception);
            }
        }
    }

    /** Makes the calling thread the server thread and fires SERVER_STARTED. */
    public void start() {
        serverThread = Thread.currentThread();
        running = true;
        LOGGER.info("Server started (SERVER_STARTED)");
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public void tick() {
        serverThread = Thread.currentThread();
        runAllTasks();
        tickCount++;
        for (ServerLevel level : getAllLevels()) {
            level.tick();
            ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void tick(int times) {
        for (int i = 0; i < times; i++) {
            tick();
        }
    }

    /**
     * Fires SERVER_STOPPING, removes the players, fires ServerLevelEvents.UNLOAD for each level, runs the
     * tasks still queued, then fires SERVER_STOPPED. Runs once.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        serverThread = Thread.currentThread();
        LOGGER.info("Stopping server (SERVER_STOPPING)");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        playerList.removeAll();
        for (ServerLevel level : getAllLevels()) {
            LOGGER.info("Unloading {} (ServerLevelEvents.UNLOAD)", level.dimension().location());
            ServerLevelEvents.UNLOAD.invoker().onLevelUnload(this, level);
        }
        runAllTasks();
        running = false;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        LOGGER.info("Server stopped (SERVER_STOPPED)");
    }

    /** Asks runLoop() to stop; safe from any thread. */
    public void halt() {
        haltRequested = true;
        LockSupport.unpark(serverThread);
    }

    public boolean isStopped() {
        return stopped;
    }

    /** start(), then tick() 20 times a second until halt(), then stop(); on the calling thread. */
    public void runLoop() {
        start();
        long nextTick = System.nanoTime();
        try {
            while (!haltRequested) {
                tick();
                nextTick += 1_000_000_000L / TICKS_PER_SECOND;
                long wait;
                while (!haltRequested && (wait = nextTick - System.nanoTime()) > 0) {
                    runAllTasks();
                    LockSupport.parkNanos(Math.min(wait, 5_000_000L));
                }
                if (System.nanoTime() - nextTick > 2_000_000_000L) {
                    nextTick = System.nanoTime();
                }
            }
        } finally {
            stop();
        }
    }
}
