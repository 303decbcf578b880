/*
 * Runs a server whose catalog snapshot is written beforehand with a single head, joins a test
 * player and puts signed books in its inventory for the scan to convert. A book with the guide's
 * title is replaced by the generated guide and then left alone. A request book with a known ID
 * becomes a selector book built from that snapshot. An unknown ID sends one message and leaves the
 * book in place.
 */
package com.talvolin.reheaded.gameplay;

import static com.talvolin.reheaded.ServerTestSupport.TEXTURE;
import static com.talvolin.reheaded.ServerTestSupport.signedBook;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvolin.reheaded.ServerTestSupport;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Signed books in a player's inventory, converted by the level-tick scan. */
class SignedBookConversionTest {
    @TempDir
    static Path gameDir;

    private MinecraftServer server;
    private ServerPlayer player;

    @BeforeAll
    static void setUpGame() {
        // A single catalog entry with code 1234, slug red-apple and display name Red Apple, the
        // source of the expected selection below.
        ServerTestSupport.writeServerSnapshot(gameDir, new String[] {"1234", "red-apple", "Red Apple"});
        ServerTestSupport.setUpServerGame(gameDir);
    }

    @BeforeEach
    void startServer() {
        server = ServerTestSupport.startServer();
        player = ServerTestSupport.join(server, "Alex", Connection.vanillaClient(server));
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    @Test
    void bookTitledReHeadedGuideBecomesTheGuideAndStaysIt() {
        // The body is not a request; the title matches the guide's.
        player.getInventory().setItem(3, signedBook("ReHeaded Guide", "please"));
        server.tick(10);

        ItemStack guide = player.getInventory().getItem(3);
        WrittenBookContent content = guide.get(DataComponents.WRITTEN_BOOK_CONTENT);
        assertEquals("ReHeaded Guide", content.title().raw());
        assertEquals("ReHeaded", content.author());
        // The generated guide has five pages, and page two holds the ID text the comment below
        // refers to.
        assertEquals(5, content.pages().size());
        assertTrue(content.pages().get(1).raw().getString().contains("ID: 126419"));
        // Its pages name the activation phrase and an id, yet it is never taken as a request.
        ServerTestSupport.tickSlowly(server, 30);
        // assertSame: the very same stack stays in the slot, so later scans neither rebuild the
        // guide nor convert it, and no chat message is sent.
        assertSame(guide, player.getInventory().getItem(3));
        assertEquals(List.of(), player.systemMessages());
    }

    @Test
    void headConversionBookWithIdBecomesSelectorBookFromThePersistedSnapshot() {
        // The body lines give the head code and the mode; "Mode: Instant" shows up as instant
        // settings on the selector book.
        player.getInventory().setItem(0, signedBook("Head Conversion Book", "ID: 1234\nMode: Instant"));
        // Ticks until the slot holds a selector book, with no fixed tick count.
        ServerTestSupport.tickUntil(server, () -> SelectorBookFactory.isSelectorBook(player.getInventory().getItem(0)));

        ItemStack book = player.getInventory().getItem(0);
        // The id joins code and slug, and the link is built from the same pair, under the category
        // custom_heads_api.
        assertEquals(new HeadSelectionData("1234-red-apple", "Red Apple", "1234", TEXTURE, "custom_heads_api", "", "",
                        "https://minecraft-heads.com/custom-heads/head/1234-red-apple", "fruit, food"),
                SelectorBookFactory.readSelection(book).orElseThrow());
        assertEquals(HeadTransformationSettings.instant(), SelectorBookFactory.readTransformationSettings(book).orElseThrow());
    }

    @Test
    void unknownCodeTellsThePlayerAndIsNotRetriedWithinTheCooldown() {
        // 999 is absent from the one-entry snapshot.
        ItemStack request = signedBook("My head conversion book", "ID: 999");
        player.getInventory().setItem(0, request);
        ServerTestSupport.tickUntil(server, () -> !player.systemMessages().isEmpty());
        // Scans run every 10 ticks; without the cooldown each would ask and answer again.
        ServerTestSupport.tickSlowly(server, 40);

        // A single message across 40 slow ticks, four scan periods, shows the request was answered
        // only once.
        assertEquals(List.of("ReHeaded could not resolve that custom head ID right now. "
                        + "That custom head ID was not found in the synced catalog."),
                player.systemMessages().stream().map(Component::getString).toList());
        // The request book stays in its slot as the same object, not consumed or replaced.
        assertSame(request, player.getInventory().getItem(0));
    }
}
