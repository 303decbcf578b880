// Stand-in for the singleplayer world's server, run in the client's process; it can be opened to LAN.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegratedServer extends MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("IntegratedServer");
    private volatile int publishedPort = -1;

    public IntegratedServer() {
        super(false);
    }

    /** Opens the world to LAN on the port; false when it is open already. */
    public boolean publishServer(int port) {
        if (isPublished()) {
            return false;
        }
        publishedPort = port;
        LOGGER.info("Local game hosted on port {}", port);
        return true;
    }

    public boolean isPublished() {
        return publishedPort >= 0;
    }
}
