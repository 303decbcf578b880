/*
 * Converts signed books into selector books on an in-process server and checks the result. A
 * snapshot refresh is awaited first. Then five written books, each holding one lookup line (a head
 * link, an "ID:" code, a bare player name, a "UUID:" line and a name with no account), go into a
 * joined player's inventory. The server is ticked until the conversions settle. Each converted
 * book must carry the expected id, display name and texture, and a rotated skin that matches the
 * PNG served for that texture hash. The unresolvable name must leave its book as it was and send
 * exactly one failure message.
 */
package com.talvolin.reheaded.gameplay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.talvolin.reheaded.service.WebServicesTestSupport;
import com.talvolin.reheaded.util.RotatedHeadSkinData;
import com.talvolin.reheaded.util.TextureValueCodec;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import standin.web.WebServicesStandIn;

// Signed conversion books resolved through the web services stand-in (stubs/web) by the mod's server tick.
@ExtendWith(WebServicesTestSupport.class)
class SignedBookWebLookupTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void setUp() throws Exception {
        // KNOWN_APP is the app id given to the catalog API; the snapshot refresh asserted below
        // depends on the API accepting it.
        WebServicesTestSupport.setUpServerGame(gameDir, WebServicesTestSupport.KNOWN_APP);
    }

    @Test
    void conversionBooksBecomeSelectorBooksCarryingTheDownloadedSkin() throws Exception {
        MinecraftServer server = new MinecraftServer(false);
        // The overworld level is created before start() so it exists when the player is built
        // against it.
        ServerLevel level = server.createLevel(Level.OVERWORLD);
        server.start();
        try {
            // Links and "ID:" codes are answered from the server snapshot this refresh loads.
            assertTrue(VanillaSignedBookConversionService.refreshCustomHeadSnapshotAsync(server).get(60, TimeUnit.SECONDS));
            ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Alex"));
            // The player joins before the books are placed, so the server tick sees them in a live
            // player's inventory.
            server.getPlayerList().placeNewPlayer(Connection.vanillaClient(server), player);
            Inventory inventory = player.getInventory();
            // Slots 0 to 3 are expected to resolve, and slot 4 is expected to fail.
            inventory.setItem(0, conversionBook("https://minecraft-heads.com/custom-heads/head/8400-red-apple"));
            inventory.setItem(1, conversionBook("ID: 9501"));
            inventory.setItem(2, conversionBook("jimmybob"));
            inventory.setItem(3, conversionBook("UUID: e34eadc3-2d29-4218-a60a-b9e01a187eb4"));
            inventory.setItem(4, conversionBook("NobodyHere"));

            // IntStream.range(0, 4) covers slots 0 to 3 only, because slot 4 never becomes a
            // selector book. The failure message is awaited as well, so the later assertion on
            // slot 4 does not run before its lookup has finished.
            tickUntil(server, () -> IntStream.range(0, 4).allMatch(slot -> SelectorBookFactory.isSelectorBook(inventory.getItem(slot)))
                && !failureMessages(player).isEmpty());

            assertSelection(inventory.getItem(0), "8400-red-apple", "Red Apple");
            assertSelection(inventory.getItem(1), "9501-grinning-skull", "Grinning Skull");
            // The name lookup is case-insensitive; the account's own spelling is kept.
            assertSelection(inventory.getItem(2), "player_username:jimmybob", "JimmyBob");
            // The UUID line's dashes are removed in the id, so the 36-character UUID becomes 32
            // hex digits after "player_uuid:".
            assertSelection(inventory.getItem(3), "player_uuid:e34eadc32d294218a60ab9e01a187eb4", "CraftyQueen");
            assertFalse(SelectorBookFactory.isSelectorBook(inventory.getItem(4)));
            // Exactly one message is expected, so the failed lookup must not repeat while the
            // server keeps ticking.
            assertEquals(List.of("ReHeaded could not resolve that player name right now. That player account could not be found."),
                failureMessages(player));
        } finally {
            server.stop();
        }
    }

    /**
     * Builds a generation-0 written book titled "Head Conversion Book" whose single page is the
     * given line as a literal component.
     */
    private static ItemStack conversionBook(String line) {
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough("Head Conversion Book"),
            "Alex", 0, List.of(Filterable.passThrough(Component.literal(line))), true));
        return book;
    }

    /**
     * Only messages containing "could not resolve" are kept, so join messages or other system chat
     * never count as failures.
     */
    private static List<String> failureMessages(ServerPlayer player) {
        return player.systemMessages().stream().map(Component::getString).filter(text -> text.contains("could not resolve")).toList();
    }

    /**
     * The expected skin is keyed by the last path segment of the skin URL, e.g. ".../texture/abc"
     * gives "abc". Its bytes must equal the decoded rotated skin exactly.
     */
    private static void assertSelection(ItemStack book, String internalId, String displayName) {
        HeadSelectionData selection = SelectorBookFactory.readSelection(book).orElseThrow();
        assertEquals(internalId, selection.internalId());
        assertEquals(displayName, selection.displayName());
        String skinUrl = TextureValueCodec.extractSkinUrl(selection.textureValue()).orElseThrow();
        assertTrue(skinUrl.startsWith("http://textures.minecraft.net/texture/"), skinUrl);
        byte[] expectedSkin = WebServicesStandIn.skinPng(skinUrl.substring(skinUrl.lastIndexOf('/') + 1));
        assertArrayEquals(expectedSkin, RotatedHeadSkinData.decode(selection.rotatedSkinBase64()).orElseThrow());
    }

    /**
     * The condition is checked before each tick, so this returns at once if it already holds. The
     * deadline is 30 s of wall-clock time, and the 10 ms sleep gives asynchronous lookups time to
     * finish between ticks.
     */
    private static void tickUntil(MinecraftServer server, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for the conversion");
            server.tick();
            Thread.sleep(10L);
        }
    }
}
