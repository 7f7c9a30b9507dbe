// Stand-in for Mojang's BufferUploader (not the real game): only what Unique Soul calls; nothing is drawn.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
