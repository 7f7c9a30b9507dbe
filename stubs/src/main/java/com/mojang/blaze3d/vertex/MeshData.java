// Stand-in for Mojang's MeshData (not the real game): only what Unique Soul calls.
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) implements AutoCloseable {
    /**
     * Frees nothing; Minecraft frees buffers.
     */
    @Override
    public void close() {}
}
