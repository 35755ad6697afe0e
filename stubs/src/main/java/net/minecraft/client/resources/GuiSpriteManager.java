// Stand-in for the game's GuiSpriteManager (not served by any registry): GUI sprites looked up on the
// classpath (assets/<ns>/textures/gui/sprites/<path>.png); the size comes from the PNG header, 16x16
// when the sprite is missing.
package net.minecraft.client.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class GuiSpriteManager {
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlasSprite getSprite(ResourceLocation location) {
        return sprites.computeIfAbsent(location, GuiSpriteManager::load);
    }

    private static TextureAtlasSprite load(ResourceLocation location) {
        String path = "assets/" + location.getNamespace() + "/textures/gui/sprites/" + location.getPath() + ".png";
        int w = 16, h = 16;
        try (InputStream in = GuiSpriteManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                byte[] head = in.readNBytes(24);
                if (head.length == 24) {
                    ByteBuffer b = ByteBuffer.wrap(head);
                    w = b.getInt(16);
                    h = b.getInt(20);
                }
            }
        } catch (IOException ignored) {
        }
        return new TextureAtlasSprite(location, new SpriteContents(location, w, h));
    }
}
