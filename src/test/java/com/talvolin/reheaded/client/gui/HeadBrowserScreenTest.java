package com.talvolin.reheaded.client.gui;

import static com.talvolin.reheaded.client.ClientGameTestSupport.PLAYER;
import static com.talvolin.reheaded.client.ClientGameTestSupport.click;
import static com.talvolin.reheaded.client.ClientGameTestSupport.onServerPlayer;
import static com.talvolin.reheaded.client.ClientGameTestSupport.run;
import static com.talvolin.reheaded.client.ClientGameTestSupport.texts;
import static com.talvolin.reheaded.client.ClientGameTestSupport.waitForText;
import static com.talvolin.reheaded.client.ClientGameTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.talvolin.reheaded.client.ClientGameTestSupport;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The head browser in a client joined to its singleplayer world, with the catalog synced from the
 * web services stand-in. Runs in its own test JVM (see the pom): one client per JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeadBrowserScreenTest {
    @TempDir
    static Path gameDir;
    static Minecraft client;

    @BeforeAll
    static void startClient() throws Exception {
        client = ClientGameTestSupport.start(gameDir);
    }

    @Test
    @Order(1)
    void rhOpensTheBrowserWhichShowsTheSyncedCatalogAndNarrowsItBySearch() throws Exception {
        JsonArray heads = JsonParser.parseString(Files.readString(Path.of("stubs", "web", "heads.json"))).getAsJsonArray();
        String newest = heads.asList().stream().map(JsonElement::getAsJsonObject)
            .max(Comparator.comparingInt(head -> head.get("id").getAsInt())).orElseThrow().get("name").getAsString();
        openBrowser();
        // The game directory starts without a snapshot, so the first sync's overlay comes first.
        waitForText("Refreshing Local Catalog");
        waitForText(heads.size() + " Results");
        assertTrue(texts().contains(newest));

        click("Search");
        run("type sleepy");
        waitForText("1 Results");
        assertTrue(texts().contains("Sleepy Cat"));
        assertFalse(texts().contains(newest));
    }

    @Test
    void getBookGivesASelectorBookThroughTheLocalWorldAndCreativeGetsTheHead() throws Exception {
        run("gamemode " + PLAYER + " survival");
        openBrowser();
        waitForText("Results");
        click("Get Conversion Book");
        waitForText("Created the selector book in this local world");
        waitUntil("a selector book", () -> onServerPlayer(player -> isModItem(player.getInventory().getItem(0), true)));

        run("gamemode " + PLAYER + " creative");
        waitUntil("creative on the client", () -> client.player.isCreative());
        openBrowser();
        waitForText("Results");
        click("Get Head");
        waitForText("Created the selected head in this local world");
        waitUntil("the head", () -> onServerPlayer(player -> isModItem(player.getInventory().getItem(1), false)));
    }

    @Test
    void anEmptyUsernameIsRefusedWithoutALookup() throws Exception {
        openBrowser();
        waitForText("Results");
        click("Username Look-Up");
        run("key enter");
        waitForText("Enter a valid Minecraft username");
        assertFalse(texts().stream().anyMatch(text -> text.startsWith("Looking up player head")));
    }

    @Test
    void settingsScreenSaveWritesTheAnimationSettingsFile() throws Exception {
        openBrowser();
        waitForText("Results");
        click("\u2699");
        assertInstanceOf(HeadBrowserSettingsScreen.class, client.submit(() -> client.screen).join());
        click("Animated");
        click("Done");

        Properties saved = new Properties();
        try (Reader reader = Files.newBufferedReader(gameDir.resolve("config/reheaded/animation_settings.properties"))) {
            saved.load(reader);
        }
        assertEquals("instant_pop", saved.getProperty("transformation_transition_mode"));
        assertInstanceOf(HeadBrowserScreen.class, client.submit(() -> client.screen).join());
    }

    private static void openBrowser() {
        run("/rh");
        waitForScreen();
    }

    private static void waitForScreen() {
        assertInstanceOf(HeadBrowserScreen.class, client.submit(() -> client.screen).join());
    }

    private static boolean isModItem(ItemStack stack, boolean book) {
        return stack.is(book ? Items.WRITTEN_BOOK : Items.PLAYER_HEAD)
            && (book ? stack.get(DataComponents.CUSTOM_DATA) != null : stack.get(DataComponents.PROFILE) != null);
    }
}
