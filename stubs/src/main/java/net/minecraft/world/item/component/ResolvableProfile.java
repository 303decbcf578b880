// Stand-in for the game's ResolvableProfile: a head's owner, either a full profile or just a name to look up.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;

public record ResolvableProfile(Optional<String> name, Optional<UUID> id, GameProfile partialProfile, boolean resolved) {
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    public static ResolvableProfile createResolved(GameProfile profile) {
        return new ResolvableProfile(Optional.ofNullable(profile.name()), Optional.ofNullable(profile.id()), profile, true);
    }

    public static ResolvableProfile createUnresolved(String name) {
        return new ResolvableProfile(Optional.of(name), Optional.empty(), new GameProfile(NIL_UUID, name), false);
    }

    public boolean isResolved() {
        return resolved;
    }
}
