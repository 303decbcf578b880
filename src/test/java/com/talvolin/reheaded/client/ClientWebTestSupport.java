package com.talvolin.reheaded.client;

import com.talvolin.reheaded.service.WebServicesTestSupport;
import com.talvolin.reheaded.util.TextureValueCodec;

import java.io.IOException;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Client-side set-up for tests against the web services stand-in (started per test class with
 * WebServicesTestSupport.startStandIn, on the port the pom gives the test JVM).
 */
public final class ClientWebTestSupport {
    private ClientWebTestSupport() {
    }

    /** A CLIENT loader on dir whose API settings name the stand-in's active app. */
    public static void setUpClientGame(Path dir) throws IOException {
        FabricLoader.setup(EnvType.CLIENT, dir);
        WebServicesTestSupport.writeApiSettings(WebServicesTestSupport.KNOWN_APP);
    }

    /** The texture value naming the skin of the hash, as the services hand them out. */
    public static String textureValue(String hash) {
        return TextureValueCodec.encodeSkinUrl("http://textures.minecraft.net/texture/" + hash);
    }
}
