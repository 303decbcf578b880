// Stand-in console: lines that stand for what players and an operator do in the game, run on the server thread.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

/**
 * handle(line) may be called from any thread: every line but "wait" runs on the server thread and
 * handle returns when it is done; "wait" blocks the (non-server) calling thread for N server ticks.
 */
public class ServerConsole {
    public static final String HELP = String.join("\n",
            "join NAME                      a player whose client lacks the mod joins",
            "leave NAME                     the player leaves",
            "op NAME | deop NAME            operator status",
            "gamemode NAME MODE             survival, creative, adventure or spectator",
            "give NAME ITEM [COUNT]         e.g. creeper_head, skeleton_skull, writable_book, book",
            "sign NAME TITLE | PAGE | ...   the player writes and signs a Book and Quill (\\n = new line)",
            "drop NAME SLOT X Y Z [COUNT]   the player throws a slot's item so it lands at X Y Z",
            "place X Y Z BLOCK [rotation N | facing DIR]   e.g. place 4 64 0 skeleton_skull rotation 8",
            "inventory NAME                 slots with names and item data",
            "read NAME SLOT                 the pages of a book",
            "entities X Y Z [RADIUS]        entities near a point (radius 3)",
            "block X Y Z                    block state and owner profile",
            "messages NAME | advancements NAME | players",
            "wait TICKS                     let the server run TICKS ticks",
            "stop                           stop the server");

    private static final Vec3 SPAWN = new Vec3(0.5D, 64.0D, 0.5D);

    private final MinecraftServer server;
    private final PrintStream out;
    private final Runnable onStop;

    /** onStop runs (on the console's thread) for the "stop" line. */
    public ServerConsole(MinecraftServer server, PrintStream out, Runnable onStop) {
        this.server = server;
        this.out = out;
        this.onStop = onStop;
    }

    /** True when the line was a console command (an unknown one prints a hint and gives false). */
    public boolean handle(String rawLine) {
        String line = rawLine.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        String[] words = line.split("\\s+");
        String command = words[0].toLowerCase(Locale.ROOT);
        try {
            switch (command) {
                case "help" -> out.println(HELP);
                case "stop" -> onStop.run();
                case "wait" -> waitTicks(Integer.parseInt(arg(words, 1)));
                case "join", "leave", "op", "deop", "gamemode", "give", "sign", "drop", "place", "inventory", "read",
                     "entities", "block", "messages", "advancements", "players" -> onServerThread(() -> run(command, words, line));
                default -> {
                    out.println("Unknown command: " + words[0] + " (help lists the commands)");
                    return false;
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
            out.println("Cannot do that: " + exception.getMessage());
        }
        return true;
    }

    private void onServerThread(Runnable task) {
        if (server.isSameThread()) {
            task.run();
            return;
        }
        CompletableFuture<Void> done = CompletableFuture.runAsync(task, server);
        try {
            done.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException exception) {
            out.println("The server did not run the command (is it running?)");
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException exception) {
            Throwable cause = exception.getCause();
            out.println("Cannot do that: " + cause.getMessage());
        }
    }

    private void waitTicks(int ticks) {
        if (server.isSameThread()) {
            throw new IllegalArgumentException("wait cannot run on the server thread");
        }
        long target = (long) server.getTickCount() + ticks;
        while (server.getTickCount() < target && server.isRunning()) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        out.println("Waited " + ticks + " ticks (server tick " + server.getTickCount() + ")");
    }

    private void run(String command, String[] words, String line) {
        switch (command) {
            case "join" -> join(arg(words, 1));
            case "leave" -> server.getPlayerList().remove(player(words));
            case "op" -> {
                server.getPlayerList().op(player(words).getGameProfile());
                out.println("Made " + words[1] + " a server operator");
            }
            case "deop" -> {
                server.getPlayerList().deop(player(words).getGameProfile());
                out.println("Made " + words[1] + " no longer a server operator");
            }
            case "gamemode" -> {
                GameType mode = GameType.byName(arg(words, 2));
                if (mode == null) {
                    throw new IllegalArgumentException("unknown game mode " + words[2]);
                }
                player(words).setGameMode(mode);
                out.println("Set " + words[1] + "'s game mode to " + mode.getName());
            }
            case "give" -> give(player(words), item(arg(words, 2)), words.length > 3 ? Integer.parseInt(words[3]) : 1);
            case "sign" -> sign(player(words), line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "");
            case "drop" -> drop(player(words), Integer.parseInt(arg(words, 2)), position(words, 3),
                    words.length > 6 ? Integer.parseInt(words[6]) : Integer.MAX_VALUE);
            case "place" -> place(words);
            case "inventory" -> inventory(player(words));
            case "read" -> read(player(words), Integer.parseInt(arg(words, 2)));
            case "entities" -> entities(position(words, 1), words.length > 4 ? Double.parseDouble(words[4]) : 3.0D);
            case "block" -> block(blockPos(words, 1));
            case "messages" -> player(words).systemMessages().forEach(message -> out.println(plain(message.getString())));
            case "advancements" -> player(words).getAdvancements().progress().forEach((id, progress) ->
                    out.println(id + (progress.isDone() ? " done" : " in progress") + ", completed " + progress.getCompletedCriteria()));
            case "players" -> out.println(server.getPlayerList().getPlayers().stream()
                    .map(player -> player.getName().getString() + " (" + player.gameMode().getName()
                            + (server.getPlayerList().isOp(player.getGameProfile()) ? ", op" : "") + ")")
                    .collect(Collectors.joining(", ", "Players: ", "")));
            default -> throw new IllegalStateException(command);
        }
    }

    private void join(String name) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        player.setPos(SPAWN.x(), SPAWN.y(), SPAWN.z());
        server.getPlayerList().placeNewPlayer(Connection.vanillaClient(server), player);
    }

    private void give(ServerPlayer player, Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        boolean added = player.getInventory().add(stack);
        if (!stack.isEmpty()) {
            player.drop(stack, false);
        }
        out.println(added ? "Gave " + count + " [" + item.getName().getString() + "] to " + player.getName().getString()
                : player.getName().getString() + "'s inventory is full; the item was dropped");
    }

    /** As signing a Book and Quill: the first one in the inventory becomes the signed book, else a free slot gets it. */
    private void sign(ServerPlayer player, String text) {
        String[] parts = text.split("\\|", -1);
        String title = parts[0].strip();
        if (title.isEmpty() || title.length() > 32) {
            throw new IllegalArgumentException("a book title has 1 to 32 characters");
        }
        List<Filterable<Component>> pages = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            pages.add(Filterable.passThrough(Component.literal(parts[i].strip().replace("\\n", "\n"))));
        }
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT,
                new WrittenBookContent(Filterable.passThrough(title), player.getName().getString(), 0, pages, true));
        Inventory inventory = player.getInventory();
        // In the game, signing replaces the Book and Quill in the slot its client names and does
        // nothing if that slot holds none; here the first one found is used, else any free slot.
        int slot = -1;
        for (int i = 0; i < inventory.getContainerSize() && slot < 0; i++) {
            if (inventory.getItem(i).is(Items.WRITABLE_BOOK)) {
                slot = i;
            }
        }
        if (slot < 0) {
            slot = inventory.getFreeSlot();
        }
        if (slot < 0) {
            throw new IllegalArgumentException(player.getName().getString() + " has no Book and Quill and no free slot");
        }
        inventory.setItem(slot, book);
        out.println(player.getName().getString() + " signed \"" + title + "\" (" + pages.size() + " pages) in slot " + slot);
    }

    private void drop(ServerPlayer player, int slot, Vec3 at, int count) {
        ItemStack present = player.getInventory().getItem(slot);
        if (present.isEmpty()) {
            throw new IllegalArgumentException("slot " + slot + " is empty");
        }
        int taken = Math.min(count, present.getCount());
        ItemStack thrown = present.copyWithCount(taken);
        present.shrink(taken);
        if (present.isEmpty()) {
            player.getInventory().setItem(slot, ItemStack.EMPTY);
        }
        // The game throws a dropped item from the player's eyes with some motion; here it appears
        // motionless at the given point, keeping the game's 40-tick pickup delay.
        ItemEntity entity = new ItemEntity(player.level(), at.x(), at.y(), at.z(), thrown);
        entity.setDeltaMovement(Vec3.ZERO);
        entity.setPickUpDelay(40);
        player.level().addFreshEntity(entity);
        out.println(player.getName().getString() + " dropped " + describe(thrown) + " at " + format(at));
    }

    private void place(String[] words) {
        BlockPos pos = blockPos(words, 1);
        Block block = Block.byId(Identifier.parse(arg(words, 4)));
        if (block == null) {
            throw new IllegalArgumentException("unknown block " + words[4]);
        }
        BlockState state = block.defaultBlockState();
        for (int i = 5; i + 1 < words.length; i += 2) {
            String value = words[i + 1];
            switch (words[i].toLowerCase(Locale.ROOT)) {
                case "rotation" -> state = state.setValue(SkullBlock.ROTATION, Integer.parseInt(value));
                case "facing" -> {
                    Direction facing = Direction.byName(value);
                    if (facing == null) {
                        throw new IllegalArgumentException("unknown direction " + value);
                    }
                    state = state.setValue(WallSkullBlock.FACING, facing);
                }
                default -> throw new IllegalArgumentException("unknown block property " + words[i]);
            }
        }
        server.overworld().setBlock(pos, state, 3);
        out.println("Placed " + state + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    private void inventory(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        out.println(player.getName().getString() + "'s inventory:");
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                out.println("  " + slot + ": " + describe(stack));
            }
        }
    }

    private void read(ServerPlayer player, int slot) {
        ItemStack stack = player.getInventory().getItem(slot);
        WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (content == null) {
            throw new IllegalArgumentException("slot " + slot + " holds no written book");
        }
        out.println("\"" + content.title().raw() + "\" by " + content.author() + ", " + content.pages().size() + " pages");
        for (int page = 0; page < content.pages().size(); page++) {
            out.println("--- page " + (page + 1));
            out.println(plain(content.pages().get(page).raw().getString()));
        }
    }

    private void entities(Vec3 center, double radius) {
        List<Entity> near = new ArrayList<>();
        for (Entity entity : server.overworld().getAllEntities()) {
            if (entity.position().distanceTo(center) <= radius) {
                near.add(entity);
            }
        }
        out.println(near.size() + " entities within " + radius + " of " + format(center));
        for (Entity entity : near) {
            StringBuilder line = new StringBuilder("  ").append(entity.getType()).append(" #").append(entity.getId())
                    .append(" at ").append(format(entity.position()));
            if (entity instanceof ItemEntity item) {
                line.append(": ").append(describe(item.getItem()));
                if (item.hasPickUpDelay()) {
                    line.append(" pickupDelay=").append(item.getPickUpDelay());
                }
            } else if (entity instanceof Display.ItemDisplay display) {
                line.append(": ").append(describe(display.getItemStack()));
            }
            if (!entity.entityTags().isEmpty()) {
                line.append(" tags=").append(entity.entityTags());
            }
            out.println(line);
        }
    }

    private void block(BlockPos pos) {
        ServerLevel level = server.overworld();
        out.println(pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": " + level.getBlockState(pos));
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity instanceof SkullBlockEntity skull) {
            out.println("  owner: " + (skull.getOwnerProfile() == null ? "none" : describe(skull.getOwnerProfile())));
            if (skull.getCustomName() != null) {
                out.println("  custom name: " + skull.getCustomName().getString());
            }
        }
    }

    /** One line: count, item, name, and the data that tells a selector book or a custom head. */
    public static String describe(ItemStack stack) {
        if (stack.isEmpty()) {
            return "empty";
        }
        StringBuilder text = new StringBuilder().append(stack.getCount()).append("x ").append(stack.getItem())
                .append(" \"").append(plain(stack.getHoverName().getString())).append('"');
        ResolvableProfile profile = stack.get(DataComponents.PROFILE);
        if (profile != null) {
            text.append(" profile{").append(describe(profile)).append('}');
        }
        WrittenBookContent book = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (book != null) {
            text.append(" book{\"").append(book.title().raw()).append("\" by ").append(book.author())
                    .append(", ").append(book.pages().size()).append(" pages}");
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null && !data.isEmpty()) {
            text.append(" custom_data").append(shorten(data.copyTag()));
        }
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null && !lore.lines().isEmpty()) {
            text.append(" lore{").append(lore.lines().stream().map(line -> plain(line.getString()))
                    .collect(Collectors.joining(" / "))).append('}');
        }
        return text.toString();
    }

    public static String describe(ResolvableProfile profile) {
        GameProfile game = profile.partialProfile();
        StringBuilder text = new StringBuilder(profile.isResolved() ? "resolved" : "unresolved");
        profile.name().ifPresent(name -> text.append(" name=").append(name));
        profile.id().ifPresent(id -> text.append(" id=").append(id));
        if (game.properties() != null) {
            for (Property property : game.properties().values()) {
                text.append(' ').append(property.name()).append("=(").append(property.value().length()).append(" chars)");
            }
        }
        return text.toString();
    }

    private static String shorten(CompoundTag tag) {
        StringBuilder text = new StringBuilder("{");
        for (String key : tag.keySet()) {
            if (text.length() > 1) {
                text.append(", ");
            }
            Tag value = tag.get(key);
            text.append(key).append('=');
            if (value instanceof CompoundTag compound) {
                text.append(shorten(compound));
            } else if (value instanceof StringTag string && string.value().length() > 40) {
                text.append('"').append(string.value(), 0, 32).append("...\"(").append(string.value().length()).append(" chars)");
            } else {
                text.append(value);
            }
        }
        return text.append('}').toString();
    }

    /** Drops private-use characters (book padding glyphs) so text reads plainly in a terminal. */
    private static String plain(String text) {
        return text.replaceAll("[\\uE000-\\uF8FF]", "");
    }

    private static String format(Vec3 pos) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", pos.x(), pos.y(), pos.z());
    }

    private ServerPlayer player(String[] words) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(arg(words, 1));
        if (player == null) {
            throw new IllegalArgumentException("no player named " + words[1] + " is online");
        }
        return player;
    }

    private static Item item(String name) {
        Item item = Item.byId(Identifier.parse(name));
        if (item == null || item == Items.AIR) {
            throw new IllegalArgumentException("unknown item " + name);
        }
        return item;
    }

    private static Vec3 position(String[] words, int from) {
        return new Vec3(Double.parseDouble(arg(words, from)), Double.parseDouble(arg(words, from + 1)),
                Double.parseDouble(arg(words, from + 2)));
    }

    private static BlockPos blockPos(String[] words, int from) {
        return BlockPos.containing(position(words, from));
    }

    private static String arg(String[] words, int index) {
        if (index >= words.length) {
            throw new IllegalArgumentException("missing argument " + index + " (help lists the commands)");
        }
        return words[index];
    }
}
