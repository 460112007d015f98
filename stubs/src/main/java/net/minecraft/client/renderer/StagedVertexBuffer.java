// Stand-in for Minecraft's staged vertex buffer.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.vertex.VertexFormat;

public class StagedVertexBuffer {
    public record ExecuteInfo(GpuBuffer vertexBuffer, GpuBuffer indexBuffer, VertexFormat.IndexType indexType,
            int indexCount, int firstIndex, int baseVertex) {
    }
}
