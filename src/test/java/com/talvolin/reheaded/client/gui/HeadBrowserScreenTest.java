package com.talvolin.reheaded.client.gui;

import static com.talvolin.reheaded.client.ClientGameTestSupport.PLAYER;
import static com.talvolin.reheaded.client.ClientGameTestSupport.click;
import static com.talvolin.reheaded.client.ClientGameTestSupport.onServerPlayer;
import static com.talvolin.reheaded.client.ClientGameTestSupport.run;
import static com.talvolin.reheaded.client.ClientGameTestSupport.texts;
import static com.talvolin.reheaded.client.ClientGameTestSupport.waitForText;
import static com.talvolin.reheaded.client.ClientGameTestSupport.waitUntil;
import static com.talvolin.reheaded.client.ClientGameTestSupport.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.talvolin.reheaded.client.ClientGameTestSupport;
import com.talvolin.reheaded.client.ReheadedClient;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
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
        int books = countModItems(true);
        click("Get Conversion Book");
        waitForText("Created the selector book in this local world");
        waitUntil("a selector book", () -> countModItems(true) == books + 1);

        run("gamemode " + PLAYER + " creative");
        waitUntil("creative on the client", () -> client.player.isCreative());
        openBrowser();
        waitForText("Results");
        int heads = countModItems(false);
        click("Get Head");
        waitForText("Created the selected head in this local world");
        waitUntil("the head", () -> countModItems(false) == heads + 1);
    }

    @Test
    void theUsernameBoxFindsAPlayerHeadWhichTheRotatorTipsTurnsAndSpinsIntoARotatedBook() throws Exception {
        run("gamemode " + PLAYER + " survival");
        openBrowser();
        waitForText("Results");
        click("Username Look-Up");
        run("type JimmyBob");
        run("key enter");
        waitForText("Selected player head: JimmyBob");

        click("Head Rotator");
        for (String move : new String[] {"Tip", "Turn", "Spin"}) {
            click(move);
            // A finished rotation clears the status line, which then shows the result count again.
            waitForText("Results");
            click("Get Conversion Book");
            waitForText("Created the selector book in this local world");
        }
        // Each move gave a book of a differently rotated head.
        waitUntil("three rotated books", () -> Pattern.compile("internal_id=\"(player_username:jimmybob_rot_\\w+)\"")
            .matcher(run("inventory " + PLAYER)).results().map(match -> match.group(1)).distinct().count() == 3);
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

    @Test
    @Order(2)
    void theRefreshButtonNeedsTheWorldOpenToLanThenRefreshesAndCoolsDown() throws Exception {
        openBrowser();
        waitForText("Results");
        assertTrue(widget("\u27F3").isEmpty(), "no refresh in a singleplayer world that is not open to LAN");

        run("publish");
        openBrowser();
        waitForText("Results");
        click("\u27F3");
        click("Accept");
        waitForText("Refreshing Local Catalog");
        waitUntil("the refresh to end", () -> !ReheadedClient.clientCatalogRefreshInProgress());
        GuiGraphicsExtractor.DrawnWidget refresh = widget("\u27F3").orElseThrow();
        assertFalse(refresh.widget().active);
        run("move " + (refresh.x() + 5) + " " + (refresh.y() + 5));
        waitForText("Refresh available again in");
    }

    private static void openBrowser() {
        run("/rh");
        assertInstanceOf(HeadBrowserScreen.class, client.submit(() -> client.screen).join());
    }

    private static int countModItems(boolean books) {
        return onServerPlayer(player -> {
            int count = 0;
            for (int slot = 0; slot < 36; slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                boolean mod = books
                    ? stack.is(Items.WRITTEN_BOOK) && stack.get(DataComponents.CUSTOM_DATA) != null
                    : stack.is(Items.PLAYER_HEAD) && stack.get(DataComponents.PROFILE) != null;
                count += mod ? stack.getCount() : 0;
            }
            return count;
        });
    }
}
