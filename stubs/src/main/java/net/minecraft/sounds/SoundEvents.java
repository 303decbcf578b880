// Stand-in for the game's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent ENDER_EYE_LAUNCH = sound("entity.ender_eye.launch");
    public static final SoundEvent BOOK_PAGE_TURN = sound("item.book.page_turn");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = sound("block.amethyst_block.chime");
    public static final SoundEvent TRIAL_SPAWNER_SPAWN_ITEM = sound("block.trial_spawner.spawn_item");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = sound("entity.experience_orb.pickup");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = sound("block.enchantment_table.use");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(sound("ui.button.click"));

    private SoundEvents() {
    }

    private static SoundEvent sound(String name) {
        // Sounds are never registered here, unlike the game, which puts each in its sound event
        // registry.
        return new SoundEvent(Identifier.withDefaultNamespace(name));
    }
}
