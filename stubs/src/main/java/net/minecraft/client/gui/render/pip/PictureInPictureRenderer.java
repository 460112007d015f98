// Stand-in for Minecraft's picture-in-picture GUI renderer (no textures are drawn).
package net.minecraft.client.gui.render.pip;

public abstract class PictureInPictureRenderer<T> {
}
