/*
 * Runs a real server on a temporary game directory, drops selector books as item entities next to
 * a creeper head or placed skeleton skulls, and ticks the server to check the swap. Every case
 * ticks five times first, which reaches the first scan and consumes the book. In default mode the
 * swap plays an animation shown by item displays and finishes 60 ticks after that scan tick. In
 * instant mode the head is there at once. Game setup runs once for the class, while a fresh server
 * is started and stopped around each test.
 */
package com.talvolin.reheaded.gameplay;

import static com.talvolin.reheaded.ServerTestSupport.TEXTURE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.talvolin.reheaded.ServerTestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Selector books dropped in the world, picked up by the level-tick scan (every 5 ticks). */
class BookDropSwapTest {
    /**
     * Sample selection written into every book; its internal id also seeds the expected profile
     * UUID in assertTexture.
     */
    private static final HeadSelectionData APPLE = new HeadSelectionData("1234-red-apple", "Red Apple", "1234", TEXTURE,
            "custom_heads_api", "", "", "https://minecraft-heads.com/custom-heads/head/1234-red-apple", "");

    @TempDir
    static Path gameDir;

    private MinecraftServer server;
    private ServerLevel level;

    @BeforeAll
    static void setUpGame() {
        ServerTestSupport.setUpServerGame(gameDir);
    }

    @BeforeEach
    void startServer() {
        server = ServerTestSupport.startServer();
        level = server.overworld();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void bookDroppedOnACreeperHeadBecomesTheCustomHeadAfterTheAnimationOrAtOnce(boolean instantMode) {
        ItemEntity head = drop(0.5D, 0.5D, new ItemStack(Items.CREEPER_HEAD));
        // The book lands half a block from the head on x, the pairing the scan must find.
        ItemEntity book = drop(1.0D, 0.5D, selectorBook(instantMode ? HeadTransformationSettings.instant() : HeadTransformationSettings.defaults()));

        server.tick(5);
        assertFalse(head.isAlive() || book.isAlive());
        if (!instantMode) {
            // While the swap runs, two item display entities show it.
            assertEquals(2, level.getAllEntities().stream().filter(Display.ItemDisplay.class::isInstance).count());
            // Worked timing: after 5 + 59 = 64 ticks there is still no head; the 65th tick ends
            // the animation, removes both displays and drops the result.
            server.tick(59);
            assertEquals(List.of(), playerHeads());
            server.tick();
            assertEquals(0, level.getAllEntities().stream().filter(Display.ItemDisplay.class::isInstance).count());
        }

        List<ItemEntity> results = playerHeads();
        assertEquals(1, results.size());
        ItemEntity result = results.get(0);
        // x 0.75 is midway between the head at 0.5 and the book at 1.0; y is 64.72 in both modes,
        // though both items started at 64.
        assertEquals(0.75D, result.getX(), 1e-9);
        assertEquals(64.72D, result.getY(), 1e-9);
        // The profile must carry the book's texture and a UUID derived from the selection id; see
        // assertTexture.
        assertTexture(result.getItem().get(DataComponents.PROFILE).partialProfile());
        assertEquals("Red Apple", result.getItem().getHoverName().getString());
        // The result is locked, so a second book does not take it as a target.
        drop(0.75D, 0.5D, selectorBook(HeadTransformationSettings.instant()));
        server.tick(5);
        assertEquals(1, playerHeads().size());
    }

    @Test
    void bookBesidePlacedSkullsTurnsThemIntoPlayerHeadsKeepingRotationAndFacing() {
        BlockPos floor = new BlockPos(0, 64, 0);
        BlockPos wall = new BlockPos(20, 64, 0);
        // Rotation 4 and facing EAST are not defaults, so the checks below show they are carried
        // over; flag 3 makes setBlock update neighbours and send the change to clients.
        level.setBlock(floor, Blocks.SKELETON_SKULL.defaultBlockState().setValue(SkullBlock.ROTATION, 4), 3);
        level.setBlock(wall, Blocks.SKELETON_WALL_SKULL.defaultBlockState().setValue(WallSkullBlock.FACING, Direction.EAST), 3);
        ItemEntity floorBook = drop(1.5D, 0.5D, selectorBook(HeadTransformationSettings.defaults()));
        ItemEntity wallBook = drop(21.5D, 0.5D, selectorBook(HeadTransformationSettings.defaults()));

        server.tick(5);
        assertFalse(floorBook.isAlive() || wallBook.isAlive());
        // The books are gone but the skull is still a skeleton skull: placed blocks also wait out
        // the animation.
        assertTrue(level.getBlockState(floor).is(Blocks.SKELETON_SKULL));
        // 60 more ticks bring the total to 65, the same point at which the dropped-item swap
        // finished.
        server.tick(60);

        BlockState floorState = level.getBlockState(floor);
        assertTrue(floorState.is(Blocks.PLAYER_HEAD));
        assertEquals(4, floorState.getValue(SkullBlock.ROTATION));
        BlockState wallState = level.getBlockState(wall);
        assertTrue(wallState.is(Blocks.PLAYER_WALL_HEAD));
        assertEquals(Direction.EAST, wallState.getValue(WallSkullBlock.FACING));
        for (BlockPos pos : List.of(floor, wall)) {
            assertTexture(((SkullBlockEntity) level.getBlockEntity(pos)).getOwnerProfile().partialProfile());
        }
    }

    @Test
    void aSkullReplacedDuringTheAnimationIsNotOverwrittenByTheTargetHead() {
        BlockPos pos = new BlockPos(0, 64, 0);
        level.setBlock(pos, Blocks.SKELETON_SKULL.defaultBlockState(), 3);
        drop(1.5D, 0.5D, selectorBook(HeadTransformationSettings.defaults()));
        // Ten ticks in, the scan has started the animation; putting stone there mid-way must stop
        // the swap from writing that position.
        server.tick(10);
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        server.tick(60);
        assertTrue(level.getBlockState(pos).is(Blocks.STONE));
    }

    private static ItemStack selectorBook(HeadTransformationSettings settings) {
        // Builds a selector book for APPLE with the given mode; instant() swaps at once,
        // defaults() plays the animation.
        return SelectorBookFactory.createSelectorBook(APPLE, settings);
    }

    private ItemEntity drop(double x, double z, ItemStack stack) {
        // Items spawn at y 64, the same height as the skulls, so x and z alone place them.
        ItemEntity entity = new ItemEntity(level, x, 64.0D, z, stack);
        level.addFreshEntity(entity);
        return entity;
    }

    private List<ItemEntity> playerHeads() {
        // Counts only live player-head items, which leaves out the consumed inputs and the display
        // entities.
        return level.getAllEntities().stream()
                .filter(entity -> entity instanceof ItemEntity item && item.isAlive() && item.getItem().is(Items.PLAYER_HEAD))
                .map(ItemEntity.class::cast)
                .toList();
    }

    private static void assertTexture(GameProfile profile) {
        // The expected id is the name-based UUID of the selection id's UTF-8 bytes; the first
        // "textures" property must hold the book's texture value.
        assertEquals(UUID.nameUUIDFromBytes(APPLE.internalId().getBytes(StandardCharsets.UTF_8)), profile.id());
        assertEquals(TEXTURE, profile.properties().get("textures").iterator().next().value());
    }
}
