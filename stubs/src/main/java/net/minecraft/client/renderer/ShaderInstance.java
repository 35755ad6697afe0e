// Stand-in for the game's ShaderInstance (not served by any registry): an opaque shader handle.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
