// Stand-in for Minecraft's GUI item icon atlas (no textures are drawn).
package net.minecraft.client.gui.render;

public class GuiItemAtlas {
}
