package dev.prirato.uniquesoul.embodiment.model;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Walks the body recipe with a bone + transform stack, producing one {@link ModelPlan}. Every surface
 * goes through {@link #hexa}, which computes each face's outward normal and a spread direction
 * away from the spread centre.
 */
final class ModelBuilder {
    /**
     * Sized for 256 quads: 12 position floats, 8 UV floats and 3 normal and 3 spread floats per
     * quad.
     */
    private float[] pos = new float[3072];
    private float[] uv = new float[2048];
    private float[] normal = new float[768];
    private float[] spread = new float[768];
    private byte[] bone = new byte[256], mat = new byte[256], role = new byte[256];
    private int count, parts;

    private final ModelPlan.BonePose[] bones = new ModelPlan.BonePose[ModelPlan.Bone.values().length];
    private final Deque<float[]> stack = new ArrayDeque<>();
    /**
     * Row-major 3×4 affine matrix with an implied bottom row of (0,0,0,1). Elements 0-2, 4-6 and
     * 8-10 are the rotation/scale block, and elements 3, 7 and 11 are the translation.
     */
    private float[] m = identity();

    private ModelPlan.Bone curBone = ModelPlan.Bone.ROOT;
    private ModelPlan.Mat curMat = ModelPlan.Mat.PRIMARY;
    private ModelPlan.Role curRole = ModelPlan.Role.BODY;
    private float spreadFactor = 1f, cx, cy, cz, maxY;
    boolean lite;

    ModelBuilder() {
        // Bones never posed keep BonePose.NONE.
        Arrays.fill(bones, ModelPlan.BonePose.NONE);
    }

    ModelBuilder on(ModelPlan.Bone b) { curBone = b; return this; }
    ModelBuilder mat(ModelPlan.Mat v) { curMat = v; return this; }
    ModelBuilder role(ModelPlan.Role v) { curRole = v; return this; }
    ModelPlan.Mat mat() { return curMat; }
    ModelPlan.Role role() { return curRole; }
    ModelBuilder spreadCenter(float x, float y, float z) { cx = x; cy = y; cz = z; return this; }
    ModelBuilder spreadFactor(float f) { spreadFactor = f; return this; }

    void bone(ModelPlan.Bone b, float px, float py, float pz) {
        bones[b.ordinal()] = new ModelPlan.BonePose(px, py, pz, 0, 0, 0, 0, 0);
    }

    void bone(ModelPlan.Bone b, ModelPlan.BonePose p) { bones[b.ordinal()] = p; }

    // --- transform stack ---
    void push() { stack.push(m.clone()); }
    /**
     * push and pop must be balanced. Popping an empty ArrayDeque throws NoSuchElementException.
     */
    void pop() { m = stack.pop(); }

    /** Translate along the CURRENT local axes (so rotate-then-translate places an arm correctly). */
    void translate(float x, float y, float z) {
        m[3] += m[0] * x + m[1] * y + m[2] * z;
        m[7] += m[4] * x + m[5] * y + m[6] * z;
        m[11] += m[8] * x + m[9] * y + m[10] * z;
    }

    /** Uniform scale of the current frame. */
    void scale(float s) {
        // Only the 3×3 block is scaled. The current origin stays put, and later offsets and
        // geometry shrink or grow.
        for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) m[r * 4 + c] *= s;
    }

    void rotateX(float deg) {
        float a = (float) Math.toRadians(deg);
        // Rotations multiply on the right, so they turn the current local frame, not the world
        // axes.
        mul(new float[]{1, 0, 0, 0, 0, cos(a), -sin(a), 0, 0, sin(a), cos(a), 0});
    }

    void rotateY(float deg) {
        float a = (float) Math.toRadians(deg);
        mul(new float[]{cos(a), 0, sin(a), 0, 0, 1, 0, 0, -sin(a), 0, cos(a), 0});
    }

    void rotateZ(float deg) {
        float a = (float) Math.toRadians(deg);
        mul(new float[]{cos(a), -sin(a), 0, 0, sin(a), cos(a), 0, 0, 0, 0, 1, 0});
    }

    /** Rotates the frame so its local +Y axis points along (dx,dy,dz). */
    void alignY(float dx, float dy, float dz) {
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length direction leaves the frame unchanged.
        if (len < 1e-5) return;
        dx /= len; dy /= len; dz /= len;

        // Near-vertical directions use +X as the helper axis instead of +Y, so the cross product
        // below never works on nearly parallel vectors and rl stays well away from zero.
        float hx = Math.abs(dy) > 0.9f ? 1f : 0f, hy = Math.abs(dy) > 0.9f ? 0f : 1f;
        float rx = hy * dz, ry = -hx * dz, rz = hx * dy - hy * dx;
        float rl = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        rx /= rl; ry /= rl; rz /= rl;
        float fx = ry * dz - rz * dy, fy = rz * dx - rx * dz, fz = rx * dy - ry * dx;
        // Columns become (r, d, f), so local X→r, Y→d and Z→f. Since r × d = f, the frame stays
        // right-handed.
        mul(new float[]{rx, dx, fx, 0, ry, dy, fy, 0, rz, dz, fz, 0});
    }

    /** m = m · b */
    private void mul(float[] b) {
        float[] r = new float[12];
        for (int i = 0; i < 3; i++) for (int j = 0; j < 4; j++) {
            float v = m[i * 4] * b[j] + m[i * 4 + 1] * b[4 + j] + m[i * 4 + 2] * b[8 + j];
            // Only the translation column picks up m's own offset, because b's implied bottom row
            // is (0,0,0,1).
            if (j == 3) v += m[i * 4 + 3];
            r[i * 4 + j] = v;
        }
        m = r;
    }

    private static float[] identity() {
        return new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};
    }

    private static float cos(float a) { return (float) Math.cos(a); }

    private static float sin(float a) { return (float) Math.sin(a); }

    // --- primitives, all in the current frame ---

    /** Box across two corners of the current frame. */
    void box(float x0, float y0, float z0, float x1, float y1, float z1) {
        hexa(new float[]{x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1,
                         x0, y1, z0, x1, y1, z0, x1, y1, z1, x0, y1, z1});
    }

    /**
     * Tapered frustum between two rectangles: bottom (x,z,w0×d0) at y0, top (w1×d1) offset by
     * (sx,sz) at y1.
     */
    void prism(float x, float z, float y0, float w0, float d0, float y1, float w1, float d1, float sx, float sz) {
        float a = w0 / 2, b = d0 / 2, c = w1 / 2, d = d1 / 2;
        hexa(new float[]{
                x - a, y0, z - b, x + a, y0, z - b, x + a, y0, z + b, x - a, y0, z + b,
                x + sx - c, y1, z + sz - d, x + sx + c, y1, z + sz - d,
                x + sx + c, y1, z + sz + d, x + sx - c, y1, z + sz + d});
    }

    void prism(float x, float z, float y0, float w0, float d0, float y1, float w1, float d1) {
        prism(x, z, y0, w0, d0, y1, w1, d1, 0, 0);
    }

    /** A sharply tapered shard rising from y0. */
    void shard(float x, float z, float y0, float w, float d, float y1) {
        // The top is 18% of the base, so w = 10 gives a 1.8-wide tip.
        prism(x, z, y0, w, d, y1, w * 0.18f, d * 0.18f);
    }

    /**
     * A polygon ring lying flat in the local XZ plane: {@code segments} tangent segments of width
     * {@code segW} and thickness {@code segH}, missing {@code missing} of them.
     */
    void ring(float radius, int segments, int missing, float segW, float segH, float start) {
        // Each segment is 62% of an equal arc. For example, radius 10 with 8 segments gives arc ≈
        // 7.85 and box depth ≈ 4.87, leaving gaps. The missing segments are the last ones counting
        // from start.
        float arc = (float) (Math.TAU * radius / segments);
        for (int i = 0; i < segments - missing; i++) {
            push();
            rotateY(start + 360f * i / segments);
            box(radius - segW / 2, -segH / 2, -arc * 0.62f / 2, radius + segW / 2, segH / 2,
                    arc * 0.62f / 2);
            pop();
        }
    }

    /**
     * Extrudes a {@link Glyphs.Glyph} as shallow relief boxes on the current frame's XY plane,
     * scanned row by row with horizontal runs merged. {@code depth} is the relief's thickness,
     * reaching from the plane to {@code -depth} along z.
     */
    void glyph(Glyphs.Glyph g, float cell, float depth) {
        // The glyph is centred on the origin with row 0 at the top. With size 8 and cell 1, half
        // is 4 and row 0 spans y from 3 to 4.
        float half = g.size() * cell / 2f;
        for (int row = 0; row < g.size(); row++) {
            int col = 0;
            while (col < g.size()) {
                if (!g.at(row, col)) { col++; continue; }
                int end = col;
                while (end + 1 < g.size() && g.at(row, end + 1)) end++;
                float x0 = -half + col * cell, x1 = -half + (end + 1) * cell;
                float y1 = half - row * cell, y0 = y1 - cell;
                box(x0, y0, -depth, x1, y1, 0);
                col = end + 1;
            }
        }
    }

    /** Emits one flat-shaded box through the current frame. Corner layout (0-3 min-y, 4-7 max-y):
     *  0(-x,-z) 1(+x,-z) 2(+x,+z) 3(-x,+z) . 4(-x,-z) 5(+x,-z) 6(+x,+z) 7(-x,+z). */
    void hexa(float[] c) {
        float[] w = new float[24];
        for (int i = 0; i < 8; i++) {
            float x = c[i * 3], y = c[i * 3 + 1], z = c[i * 3 + 2];
            w[i * 3] = m[0] * x + m[1] * y + m[2] * z + m[3];
            w[i * 3 + 1] = m[4] * x + m[5] * y + m[6] * z + m[7];
            w[i * 3 + 2] = m[8] * x + m[9] * y + m[10] * z + m[11];
        }
        // part centre and the highest point reached so far
        float gx = 0, gy = 0, gz = 0;
        for (int i = 0; i < 8; i++) {
            gx += w[i * 3] / 8; gy += w[i * 3 + 1] / 8; gz += w[i * 3 + 2] / 8;
            // maxY starts at 0 and is never reset, so it only ever grows across all parts and is
            // never negative.
            maxY = Math.max(maxY, w[i * 3 + 1]);
        }

        // spread direction away from the spread centre, with the vertical damped
        float sx = gx - cx, sy = (gy - cy) * 0.4f, sz = gz - cz;
        float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        // Parts within 0.5 of the centre get no spread direction. Any other part gets a unit
        // vector scaled by the spreadFactor in effect when hexa runs.
        if (sl < 0.5f) { sx = 0; sy = 0; sz = 0; }
        else { sx = sx / sl * spreadFactor; sy = sy / sl * spreadFactor; sz = sz / sl * spreadFactor; }

        int[][] faces = {{0, 1, 2, 3}, {4, 7, 6, 5}, {0, 4, 5, 1}, {1, 5, 6, 2}, {2, 6, 7, 3}, {3, 7, 4, 0}};
        // Seeds are part × 7919 plus 0-5 for the faces, so no two faces share a seed. parts
        // advances even when every face is skipped.
        int seed = parts++ * 7919;
        for (int[] f : faces) face(w, f, gx, gy, gz, sx, sy, sz, seed++);
    }

    /** One quad, wound so its normal points away from the part centre; degenerate faces are
     *  skipped. UVs are laid out on the texture pixel grid. */
    private void face(float[] w, int[] f, float gx, float gy, float gz, float sx, float sy, float sz, int seed) {
        float[] p = new float[12];
        for (int i = 0; i < 4; i++) System.arraycopy(w, f[i] * 3, p, i * 3, 3);

        // normal = diagonal(0→2) × diagonal(1→3)
        float ax = p[6] - p[0], ay = p[7] - p[1], az = p[8] - p[2];
        float bx = p[9] - p[3], by = p[10] - p[4], bz = p[11] - p[5];
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float area = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (area < 1e-4f) return;
        nx /= area; ny /= area; nz /= area;
        float fx = (p[0] + p[3] + p[6] + p[9]) / 4 - gx, fy = (p[1] + p[4] + p[7] + p[10]) / 4 - gy,
                fz = (p[2] + p[5] + p[8] + p[11]) / 4 - gz;
        // Both the normal and the winding are checked against the part centre, so callers may list
        // corners in either orientation.
        if (nx * fx + ny * fy + nz * fz < 0) { // facing inward: flip the normal and the winding
            nx = -nx; ny = -ny; nz = -nz;
            float[] r = new float[12];
            for (int i = 0; i < 4; i++) System.arraycopy(p, (3 - i) * 3, r, i * 3, 3);
            p = r;
        }

        grow();
        System.arraycopy(p, 0, pos, count * 12, 12);
        layoutUv(p, seed, count * 8);
        normal[count * 3] = nx; normal[count * 3 + 1] = ny; normal[count * 3 + 2] = nz;
        spread[count * 3] = sx; spread[count * 3 + 1] = sy; spread[count * 3 + 2] = sz;
        // Ordinals are stored as bytes, so each enum must have at most 128 constants to read back
        // unchanged.
        bone[count] = (byte) curBone.ordinal();
        mat[count] = (byte) curMat.ordinal();
        role[count] = (byte) curRole.ordinal();
        count++;
    }

    /**
     * Unwraps one quad onto a 16px texture square at one texel per world unit, running along edge
     * 0→1. Faces wider than the square are reduced to fit; smaller ones are placed at a
     * seed-derived offset within it.
     */
    private void layoutUv(float[] p, int seed, int at) {
        // u axis: edge 0→1 (or 0→2 if that edge is degenerate); v axis: edge 0→3 orthogonalised against u
        float ux = p[3] - p[0], uy = p[4] - p[1], uz = p[5] - p[2];
        float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        // If edge 0→1 collapses, diagonal 0→2 supplies the u axis instead.
        if (ul < 1e-5f) { ux = p[6] - p[0]; uy = p[7] - p[1]; uz = p[8] - p[2]; ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz); }
        ux /= ul; uy /= ul; uz /= ul;
        float vx = p[9] - p[0], vy = p[10] - p[1], vz = p[11] - p[2];
        float vd = vx * ux + vy * uy + vz * uz;
        vx -= vd * ux; vy -= vd * uy; vz -= vd * uz;
        float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        // A degenerate v axis is left unnormalised and near zero, so every v comes out roughly 0.
        if (vl > 1e-5f) { vx /= vl; vy /= vl; vz /= vl; }

        float[] u = new float[4], v = new float[4];
        float u0 = Float.MAX_VALUE, u1 = -Float.MAX_VALUE, v0 = Float.MAX_VALUE, v1 = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            float x = p[i * 3] - p[0], y = p[i * 3 + 1] - p[1], z = p[i * 3 + 2] - p[2];
            u[i] = x * ux + y * uy + z * uz;
            v[i] = x * vx + y * vy + z * vz;
            u0 = Math.min(u0, u[i]); u1 = Math.max(u1, u[i]);
            v0 = Math.min(v0, v[i]); v1 = Math.max(v1, v[i]);
        }
        float w = Math.max(u1 - u0, 0.001f), h = Math.max(v1 - v0, 0.001f);
        // one texel per world unit; faces wider than a 16px square reduce to fit
        float su = w > 16 ? 16f / w : 1f, sv = h > 16 ? 16f / h : 1f;
        int hash = seed * -1640531535; // golden-ratio hash → stable, seed-derived slot
        float slackU = 16f - Math.min(16f, w), slackV = 16f - Math.min(16f, h); // placed anywhere that fits
        // Hash bits 8-15 and 16-23 choose offsets from 0 to the full slack. For example, slack 6
        // with byte 255 puts the face flush with the square's far edge.
        float ou = slackU * ((hash >>> 8 & 0xff) / 255f), ov = slackV * ((hash >>> 16 & 0xff) / 255f);
        for (int i = 0; i < 4; i++) {
            // Results stay within 0..1 of the 16px square, because the scaled extent plus the
            // offset never exceeds 16.
            float tu = ((u[i] - u0) * su + ou) / 16f;
            float tv = ((v[i] - v0) * sv + ov) / 16f;
            uv[at + i * 2] = tu;
            uv[at + i * 2 + 1] = 1 - tv; // V flipped
        }
    }

    private void grow() {
        // bone.length is the quad capacity for every array. All arrays double together, so they
        // stay in step.
        if (count < bone.length) return;
        int n = bone.length * 2;
        pos = Arrays.copyOf(pos, n * 12);
        uv = Arrays.copyOf(uv, n * 8);
        normal = Arrays.copyOf(normal, n * 3);
        spread = Arrays.copyOf(spread, n * 3);
        bone = Arrays.copyOf(bone, n);
        mat = Arrays.copyOf(mat, n);
        role = Arrays.copyOf(role, n);
    }

    ModelPlan build() {
        // Arrays are trimmed to exactly count quads.
        return new ModelPlan(count, Arrays.copyOf(pos, count * 12), Arrays.copyOf(uv, count * 8),
                Arrays.copyOf(normal, count * 3), Arrays.copyOf(spread, count * 3),
                Arrays.copyOf(bone, count), Arrays.copyOf(mat, count), Arrays.copyOf(role, count),
                bones.clone(), maxY);
    }
}
