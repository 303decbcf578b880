package com.talvolin.reheaded.gameplay;

import com.google.common.collect.ImmutableMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.talvolin.reheaded.util.RotatedHeadSkinData;
import com.talvolin.reheaded.util.TextureValidator;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Builds a vanilla head stack from normalized selection data.
 *
 * <p>Two sources are supported:</p>
 * <ol>
 *     <li><b>Texture value</b> (base64 JSON) — embedded into the player profile's
 *         textures property as a synthetic GameProfile.</li>
 *     <li><b>Player name</b> — stored as an unresolved profile so the vanilla client
 *         can fetch the skin at display time.</li>
 * </ol>
 */
public final class HeadFactory {
    private HeadFactory() {
    }

    /**
     * Creates a player-head stack for the provided normalized selection data.
     * Returns {@link ItemStack#EMPTY} for invalid input.
     */
    public static ItemStack createHeadStack(HeadSelectionData data) {
        if (data == null || !data.isValid()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = new ItemStack(Items.PLAYER_HEAD);

        if (data.usesTextureValue()) {
            // A name-based UUID from internalId, so the same record always gets the same profile
            // id and the stacks it produces carry identical profiles.
            UUID profileId = UUID.nameUUIDFromBytes(data.internalId().getBytes(StandardCharsets.UTF_8));
            ImmutableMultimap.Builder<String, Property> properties = ImmutableMultimap.builder();
            // The plain textures property is skipped only when a rotated skin is attached and
            // TextureValidator says the value needs an embedded skin. In every other texture-mode
            // case it is written.
            if (!(data.hasRotatedSkin() && TextureValidator.requiresEmbeddedSkin(data.textureValue()))) {
                properties.put("textures", new Property("textures", data.textureValue()));
            }
            if (data.hasRotatedSkin()) {
                // The key is derived from the same base64 stored next to it, so the two properties
                // always describe one skin.
                String skinKey = RotatedHeadSkinData.key(data.rotatedSkinBase64());
                properties.put(
                        "reheaded_rotated_skin",
                        new Property("reheaded_rotated_skin", data.rotatedSkinBase64())
                );
                properties.put(
                        "reheaded_rotated_skin_key",
                        new Property("reheaded_rotated_skin_key", skinKey)
                );
            }
            PropertyMap propertyMap = new PropertyMap(properties.build());
            GameProfile profile = new GameProfile(profileId, buildProfileName(profileId), propertyMap);
            stack.set(DataComponents.PROFILE, ResolvableProfile.createResolved(profile));
        } else if (data.usesPlayerUsername()) {
            stack.set(DataComponents.PROFILE, ResolvableProfile.createUnresolved(data.playerUsername()));
        }

        // Vanilla renders custom names in italics, so italics are turned off to show the name
        // plainly.
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal(data.displayName()).withStyle(style -> style.withItalic(false)));
        // Hides the profile line from the tooltip; the custom name already identifies the head.
        stack.set(DataComponents.TOOLTIP_DISPLAY,
                TooltipDisplay.DEFAULT.withHidden(DataComponents.PROFILE, true));
        return stack;
    }

    /**
     * Derives a stable profile name (16 chars) from the UUID.
     */
    private static String buildProfileName(UUID profileId) {
        // 4-char prefix plus 12 hex chars gives 16, the vanilla name limit. Example:
        // 123e4567-e89b-... becomes "gth_123e4567e89b".
        return "gth_" + profileId.toString().replace("-", "").substring(0, 12);
    }
}
