// Stand-in for Minecraft's MultiBufferSource (not the real game): buffers take vertices and draw nothing.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
        private int drawnVertices;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return builders.computeIfAbsent(type, t -> new BufferBuilder(VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY));
        }

        /** Ends every batch: the vertices are counted as drawn and dropped. */
        public void endBatch() {
            for (BufferBuilder b : builders.values()) {
                MeshData mesh = b.build();
                if (mesh != null) drawnVertices += mesh.vertexCount();
            }
            builders.clear();
        }

        /** Vertices sent so far, batched or ended. */
        public int vertexCount() {
            int n = drawnVertices;
            for (BufferBuilder b : builders.values()) n += b.vertexCount();
            return n;
        }
    }
}
