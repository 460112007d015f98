// Stand-in for Minecraft's picture-in-picture GUI render state.
package net.minecraft.client.renderer.state.gui.pip;

public interface PictureInPictureRenderState {
    int x0();

    int y0();

    int x1();

    int y1();

    float scale();
}
