// Stand-in for the two kinds of resource packs: client assets and server data.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES,
    SERVER_DATA
}
