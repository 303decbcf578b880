// Stand-in for Fabric's EnvType: which side of the game this process runs.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
