// Stand-in for the game's Filterable: a raw value and an optional chat-filtered one.
package net.minecraft.server.network;

import java.util.Optional;

public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, Optional.empty());
    }

    public T get(boolean useFiltered) {
        return useFiltered ? filtered.orElse(raw) : raw;
    }
}
