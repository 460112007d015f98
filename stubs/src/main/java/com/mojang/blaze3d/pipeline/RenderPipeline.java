// Stand-in for Minecraft's render pipeline description (minimal; owned by the render helper).
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
}
