/*
 * Sends the mod's custom payloads the way a modded client would. Each test joins a fresh
 * in-process server over a local Connection registered as ClientPlayNetworking's connection. Work
 * the connection hands to the client side is queued in clientTasks instead of running.
 * server.runAllTasks() processes what the client sent, and exchange() also runs the queued client
 * work, so a receiver a test installs for a while can capture the server's answers. The tests
 * cover head requests in survival and creative, page requests before and after a snapshot file
 * exists, refresh requests from a non-operator and an operator, and codec round trips, including
 * the size of the largest head request.
 */
package com.talvolin.reheaded.network;

import static com.talvolin.reheaded.ServerTestSupport.TEXTURE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvolin.reheaded.ServerTestSupport;
import com.talvolin.reheaded.catalog.HeadCatalogPage;
import com.talvolin.reheaded.catalog.HeadCategory;
import com.talvolin.reheaded.catalog.HeadEntry;
import com.talvolin.reheaded.catalog.HeadCatalogSort;
import com.talvolin.reheaded.catalog.HeadSearchScope;
import com.talvolin.reheaded.gameplay.HeadSelectionData;
import com.talvolin.reheaded.gameplay.HeadTransformationSettings;
import com.talvolin.reheaded.gameplay.SelectorBookFactory;
import com.talvolin.reheaded.gameplay.VanillaSignedBookConversionService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Payloads sent by a modded client through its Connection to ModNetworking's receivers. */
class ServerNetworkingTest {
    /**
     * The requested head uses the shared TEXTURE, so the creative test can compare the profile's
     * textures property against it.
     */
    private static final HeadSelectionData APPLE = new HeadSelectionData("1234-red-apple", "Red Apple", "1234", TEXTURE,
            "custom_heads_api", "", "", "https://minecraft-heads.com/custom-heads/head/1234-red-apple", "fruit, food");

    /**
     * Shared by every test in the class; the page test deletes the snapshot file it writes there,
     * so the other tests start without one.
     */
    @TempDir
    static Path gameDir;

    /**
     * Client-side tasks from the local connection, kept in arrival order and run only by
     * exchange().
     */
    private final List<Runnable> clientTasks = new ArrayList<>();
    private MinecraftServer server;
    private ServerPlayer player;

    @BeforeAll
    static void setUpGame() {
        ServerTestSupport.setUpServerGame(gameDir);
    }

    @BeforeEach
    void joinWithModdedClient() {
        server = ServerTestSupport.startServer();
        // clientTasks::add is the client-side executor, so nothing the server sends is handled
        // until a test runs the queued tasks.
        Connection connection = Connection.local(server, clientTasks::add, true, null);
        ClientPlayNetworking.setConnection(connection);
        // Joining queues client work, which is cleared so that exchange() later runs only answers
        // to the test's own payloads.
        player = ServerTestSupport.join(server, "Alex", connection);
        // The client's join work (events, status) is not what these tests look at.
        clientTasks.clear();
    }

    @AfterEach
    void leave() {
        // Unsetting the connection keeps later tests from sending through this one after its
        // server has stopped.
        ClientPlayNetworking.setConnection(null);
        server.stop();
    }

    @Test
    void headRequestGivesASelectorBookInSurvivalDroppedWhenTheInventoryIsFull() {
        HeadTransformationSettings settings = HeadTransformationSettings.nothing();
        ClientPlayNetworking.send(new RequestSelectedHeadPayload(APPLE, settings));
        server.runAllTasks();

        ItemStack book = player.getInventory().getItem(0);
        assertEquals(Optional.of(APPLE), SelectorBookFactory.readSelection(book));
        assertEquals(Optional.of(settings), SelectorBookFactory.readTransformationSettings(book));

        // Slots 0 to 35 are the 9 hotbar and 27 main slots. With every one filled, the second
        // selector book has no room and must come out as a dropped item entity.
        for (int slot = 0; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Items.WRITABLE_BOOK));
        }
        ClientPlayNetworking.send(new RequestSelectedHeadPayload(APPLE, settings));
        server.runAllTasks();
        // All item entities in the level are counted, so a size of exactly 1 means only the book
        // was dropped.
        List<ItemEntity> dropped = player.level().getAllEntities().stream()
                .filter(ItemEntity.class::isInstance).map(ItemEntity.class::cast).toList();
        assertEquals(1, dropped.size());
        assertEquals(Optional.of(APPLE), SelectorBookFactory.readSelection(dropped.get(0).getItem()));
    }

    @Test
    void headRequestGivesTheHeadItselfInCreative() {
        player.setGameMode(GameType.CREATIVE);
        ClientPlayNetworking.send(new RequestSelectedHeadPayload(APPLE, HeadTransformationSettings.defaults()));
        server.runAllTasks();

        ItemStack head = player.getInventory().getItem(0);
        assertTrue(head.is(Items.PLAYER_HEAD));
        // The creative head's profile must hold the request's texture as the first value of its
        // "textures" property.
        assertEquals(TEXTURE, head.get(DataComponents.PROFILE).partialProfile().properties().get("textures").iterator().next().value());
    }

    @Test
    void pageRequestIsAnsweredWithTheSameIdAndAFailureUntilTheSnapshotExists() throws Exception {
        List<CatalogPageResultPayload> received = new ArrayList<>();
        // The handler already registered for page results is taken out here and put back in
        // finally, so later tests keep it.
        ClientPlayNetworking.PlayPayloadHandler<?> previous = ClientPlayNetworking.unregisterGlobalReceiver(CatalogPageResultPayload.TYPE.id());
        ClientPlayNetworking.registerGlobalReceiver(CatalogPageResultPayload.TYPE, (payload, context) -> received.add(payload));
        try {
            // Request id 42, query "apple", no category and page 0, sent while no snapshot file
            // exists yet.
            ClientPlayNetworking.send(new RequestCatalogPagePayload(42, "apple", null, HeadSearchScope.NAMES_FIRST, HeadCatalogSort.ID_DESCENDING, 0));
            exchange();
            assertEquals(1, received.size());
            assertEquals(42, received.get(0).requestId());
            // With no snapshot the server answers with a failure for the same request id, and its
            // error text begins with the catalog-not-ready wording.
            assertTrue(received.get(0).failed());
            assertTrue(received.get(0).error().startsWith("The server custom-head catalog is "), received.get(0).error());

            // While the start-up refresh runs, a page is answered "still syncing" without the cache.
            for (long end = System.currentTimeMillis() + 10_000L; System.currentTimeMillis() < end
                    && VanillaSignedBookConversionService.customHeadSnapshotSyncInProgress(); Thread.sleep(20L)) {
            }
            // Only "Red Apple" contains the query "apple", so the second entry shows that
            // non-matching heads are filtered out.
            ServerTestSupport.writeServerSnapshot(gameDir, new String[] {"1234", "red-apple", "Red Apple"}, new String[] {"77", "blue-pear", "Blue Pear"});
            ClientPlayNetworking.send(new RequestCatalogPagePayload(43, "apple", null, HeadSearchScope.NAMES_FIRST, HeadCatalogSort.ID_DESCENDING, 0));
            exchange();
            // The second answer echoes 43, so each answer can be matched to the request that
            // caused it.
            assertEquals(43, received.get(1).requestId());
            assertEquals(List.of("Red Apple"), received.get(1).toPage().entries().stream().map(HeadEntry::displayName).toList());
        } finally {
            ClientPlayNetworking.unregisterGlobalReceiver(CatalogPageResultPayload.TYPE.id());
            if (previous != null) {
                reRegister(CatalogPageResultPayload.TYPE, previous);
            }
            // Deleted even when an assertion fails, so other tests sharing gameDir never see this
            // snapshot.
            Files.deleteIfExists(gameDir.resolve("config/reheaded/minecraft_heads_server_snapshot.json"));
        }
    }

    @Test
    void catalogRefreshRequestIsIgnoredFromANonOperatorAndStartsTheRefreshForAnOperator() throws InterruptedException {
        List<CatalogRefreshStatusPayload> statuses = new ArrayList<>();
        ClientPlayNetworking.PlayPayloadHandler<?> previous = ClientPlayNetworking.unregisterGlobalReceiver(CatalogRefreshStatusPayload.TYPE.id());
        ClientPlayNetworking.registerGlobalReceiver(CatalogRefreshStatusPayload.TYPE, (payload, context) -> statuses.add(payload));
        try {
            // The dedicated server's own start-up refresh may still be telling the player its status.
            for (long end = System.currentTimeMillis() + 2_000L; System.currentTimeMillis() < end
                    && statuses.stream().allMatch(CatalogRefreshStatusPayload::syncing); Thread.sleep(20L)) {
                // Each pass delivers pending status payloads. allMatch is true on an empty list,
                // so the loop keeps going until a non-syncing status arrives or 2 s pass.
                exchange();
            }
            // Cleared so that only statuses caused by the requests below are counted.
            statuses.clear();
            ClientPlayNetworking.send(new RequestCatalogRefreshPayload());
            exchange();
            // No status at all comes back to a non-operator; the request is dropped without an
            // answer.
            assertEquals(List.of(), statuses);

            // Made an operator through the player list, the same request now starts a refresh, and
            // the first status reports syncing.
            server.getPlayerList().op(player.getGameProfile());
            ClientPlayNetworking.send(new RequestCatalogRefreshPayload());
            exchange();
            assertTrue(statuses.getFirst().syncing());
        } finally {
            ClientPlayNetworking.unregisterGlobalReceiver(CatalogRefreshStatusPayload.TYPE.id());
            if (previous != null) {
                reRegister(CatalogRefreshStatusPayload.TYPE, previous);
            }
        }
    }

    @Test
    void payloadsComeBackEqualThroughTheirCodecsAndTheLargestHeadRequestFitsTheServerboundCap() {
        // Each payload type must decode equal to what was encoded and leave no bytes unread.
        roundTrip(RequestSelectedHeadPayload.STREAM_CODEC, new RequestSelectedHeadPayload(APPLE, HeadTransformationSettings.instant()));
        roundTrip(RequestCatalogPagePayload.STREAM_CODEC, new RequestCatalogPagePayload(7, "apple", HeadCategory.values()[0], HeadSearchScope.NAMES_FIRST, HeadCatalogSort.ID_DESCENDING, 2));
        roundTrip(RequestCatalogRefreshPayload.STREAM_CODEC, new RequestCatalogRefreshPayload());
        roundTrip(CatalogRefreshStatusPayload.STREAM_CODEC, new CatalogRefreshStatusPayload(true, 1_700_000_000_000L));
        HeadEntry entry = new HeadEntry("1234-red-apple", "Red Apple", "Ann", HeadCategory.values()[0], List.of("fruit", "food"), "1234",
                TEXTURE, "https://minecraft-heads.com/custom-heads/head/1234-red-apple", "", 3, true);
        roundTrip(CatalogPageResultPayload.STREAM_CODEC, CatalogPageResultPayload.success(9, new HeadCatalogPage(1, 80, 81, 2, List.of(entry))));
        roundTrip(CatalogPageResultPayload.STREAM_CODEC, CatalogPageResultPayload.failure(10, "The server custom-head catalog is not ready yet."));

        // Text fields at their limits in three-byte characters, texture and skin (base64) at theirs.
        String wide = "\u20ac";
        // In UTF-8 each euro sign takes 3 bytes. The text fields come to 1536 + 192 + 8192 + 192 +
        // 48 + 20000 + 960 + 768 + 96 = 31984 bytes before length prefixes and the six booleans,
        // which leaves 783 bytes under the cap.
        RequestSelectedHeadPayload largest = new RequestSelectedHeadPayload(wide.repeat(256), wide.repeat(256), wide.repeat(64),
                "A".repeat(8192), wide.repeat(64), wide.repeat(16), "A".repeat(20000), wide.repeat(320), wide.repeat(256),
                wide.repeat(32), true, true, true, true, true, true);
        // 32767 is the cap the encoded head request must stay within.
        assertTrue(roundTrip(RequestSelectedHeadPayload.STREAM_CODEC, largest) <= 32767);
    }

    /** The server handles what the client sent, then the client what the server answered. */
    private void exchange() {
        server.runAllTasks();
        // The queue is copied and then cleared before the tasks run, so tasks queued while these
        // run wait for the next exchange instead of changing the list being iterated.
        List<Runnable> arrived = List.copyOf(clientTasks);
        clientTasks.clear();
        arrived.forEach(Runnable::run);
    }

    /**
     * Encodes into one buffer and decodes from a new buffer over the same bytes. It returns the
     * encoded size so callers can check limits.
     */
    private static <T> int roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf();
        codec.encode(out, payload);
        byte[] bytes = out.toByteArray();
        RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(bytes);
        assertEquals(payload, codec.decode(in));
        // Zero readable bytes means the decoder consumed every byte the encoder wrote.
        assertEquals(0, in.readableBytes());
        return bytes.length;
    }

    /**
     * The unchecked cast is needed because unregistering returns a wildcard handler; it is the
     * handler that was registered for this same type.
     */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void reRegister(CustomPacketPayload.Type<T> type, ClientPlayNetworking.PlayPayloadHandler<?> handler) {
        ClientPlayNetworking.registerGlobalReceiver(type, (ClientPlayNetworking.PlayPayloadHandler<T>) handler);
    }
}
