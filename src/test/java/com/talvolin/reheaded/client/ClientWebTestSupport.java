package com.talvolin.reheaded.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import standin.web.WebServicesStandIn;

/**
 * One web services stand-in per test JVM. use() points the mod's service addresses and the skin
 * proxy at it; the mod reads them at each request.
 */
public final class ClientWebTestSupport {
    public static final String APP_UUID = "5e7a1c42-9b3d-4f6e-8a21-0c4d7b9e3f15";
    public static final WebServicesStandIn WEB = start();

    private ClientWebTestSupport() {
    }

    private static WebServicesStandIn start() {
        try {
            return WebServicesStandIn.start(0, Path.of("stubs", "web"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static void use() {
        String base = "http://127.0.0.1:" + WEB.port();
        System.setProperty("reheaded.minecraftHeadsApi", base + "/api");
        System.setProperty("reheaded.mojangApi", base);
        System.setProperty("reheaded.sessionServer", base);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(WEB.port()));
    }

    /** A client game directory whose API settings name the stand-in's active app. */
    public static Path clientGameDir(Path dir) throws IOException {
        use();
        FabricLoader.setup(EnvType.CLIENT, dir);
        Path settings = FabricLoader.getInstance().getConfigDir().resolve("reheaded").resolve("minecraft_heads_api_v2.properties");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "use_api_v2=true\napp_uuid=" + APP_UUID + "\napi_key=\ndemo_mode=false\n");
        return dir;
    }

    /** Base64 texture value naming the skin of the hash, as the services hand them out. */
    public static String textureValue(String hash) {
        return com.talvolin.reheaded.util.TextureValueCodec.encodeSkinUrl("http://textures.minecraft.net/texture/" + hash);
    }
}
