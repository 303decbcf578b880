package com.talvolin.reheaded.service;

import com.talvolin.reheaded.ReheadedMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import net.fabricmc.loader.api.FabricLoader;
import standin.web.WebServicesStandIn;

/**
 * Test helpers for the outside services: the stand-in from stubs/web on 127.0.0.1 (as an
 * extension, running around a test class), and a server game directory whose API settings name an
 * app the stand-in knows.
 */
public final class WebServicesTestSupport implements BeforeAllCallback, AfterAllCallback {
    /** The active app in stubs/web/apps.json. */
    public static final String KNOWN_APP = "5e7a1c42-9b3d-4f6e-8a21-0c4d7b9e3f15";
    private static boolean modInitialized;

    private WebServicesStandIn standIn;

    @Override
    public void beforeAll(ExtensionContext context) throws IOException {
        standIn = startStandIn();
    }

    @Override
    public void afterAll(ExtensionContext context) {
        standIn.stop();
    }

    /**
     * Under Maven the pom reserves the port and passes the mod's -D settings; otherwise they are
     * set here, which works as long as no mod class that reads them has loaded yet.
     */
    public static WebServicesStandIn startStandIn() throws IOException {
        String api = System.getProperty("reheaded.minecraftHeadsApi", "");
        int port = api.startsWith("http://127.0.0.1:") ? Integer.getInteger("http.proxyPort", 0) : 0;
        WebServicesStandIn standIn = WebServicesStandIn.start(port, Path.of("stubs", "web"));
        if (port == 0) {
            String base = "http://127.0.0.1:" + standIn.port();
            System.setProperty("reheaded.minecraftHeadsApi", base + "/api");
            System.setProperty("reheaded.mojangApi", base);
            System.setProperty("reheaded.sessionServer", base);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(standIn.port()));
        }
        return standIn;
    }

    /** A dedicated-server loader on gameDir with minecraft_heads_api_v2.properties naming appUuid; the mod is initialised once per JVM. */
    public static void setUpServerGame(Path gameDir, String appUuid) throws IOException {
        FabricLoader.setup(EnvType.SERVER, gameDir);
        writeApiSettings(appUuid);
        synchronized (WebServicesTestSupport.class) {
            if (!modInitialized) {
                modInitialized = true;
                new ReheadedMod().onInitialize();
            }
        }
    }

    public static void writeApiSettings(String appUuid) throws IOException {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("reheaded/minecraft_heads_api_v2.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "use_api_v2=true\napp_uuid=" + appUuid + "\napi_key=\ndemo_mode=false\n");
    }
}
