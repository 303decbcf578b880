// Stand-in for the game's CommandBuildContext: registry access for building commands (nothing needed here).
package net.minecraft.commands;

public interface CommandBuildContext {
}
