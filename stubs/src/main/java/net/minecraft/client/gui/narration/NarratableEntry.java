// Stand-in for a screen element the narrator can read; the stand-in has no narrator, so it is a marker.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
