package dev.prirato.uniquesoul.embodiment.model;

/**
 * The output of generation: a body as a flat list of quads.
 *
 * <p>Per quad the plan records which bone carries it, which material it is painted with, and which
 * <em>role</em> it plays in the body's composition.
 */
public final class ModelPlan {
    public enum Bone {ROOT, LOWER, BODY, HEAD, ARM_L, ARM_R, SIGN, ORBIT, ORBIT2, ORNAMENT}

    public enum Mat {
        PRIMARY, SECONDARY, ACCENT,
        /** Self-lit. */
        GLOW,
        /** Self-lit. */
        SPARK, DARK;

        public boolean emissive() { return this == GLOW || this == SPARK; }
    }

    /** What a quad is FOR. */
    public enum Role {
        BODY, SIGN, SPARK, DETAIL, GROWTH, MARK, ORNAMENT, FACE, MANNEQUIN
    }

    public final int count;
    /** {@code 12*count} corner floats (4 corners × xyz). */
    public final float[] pos;
    /** {@code 8*count} u,v pairs, one per corner. */
    public final float[] uv;
    /** {@code 3*count} outward unit normals. */
    public final float[] normal;
    /** {@code 3*count} spread directions with the vertical damped, scaled by the spread factor. */
    public final float[] spread;
    public final byte[] bone, mat, role;
    /** Pose per bone, indexed by {@link Bone#ordinal()}. */
    public final BonePose[] bones;
    public final float height;
    /** Quad indices grouped by bone, so a bone's quads are one contiguous range. */
    public final int[] byBone;
    /** {@code boneFrom[b]..boneFrom[b+1]} spans bone #b's range inside {@link #byBone}. */
    public final int[] boneFrom;

    public record BonePose(float px, float py, float pz, float ox, float oy, float oz, float restX, float restZ) {
        static final BonePose NONE = new BonePose(0, 0, 0, 0, 0, 0, 0, 0);
    }

    ModelPlan(int count, float[] pos, float[] uv, float[] normal, float[] spread,
              byte[] bone, byte[] mat, byte[] role, BonePose[] bones, float height) {
        this.count = count;
        this.pos = pos;
        this.uv = uv;
        this.normal = normal;
        this.spread = spread;
        this.bone = bone;
        this.mat = mat;
        this.role = role;
        this.bones = bones;
        this.height = height;
        int kinds = Bone.values().length;
        boneFrom = new int[kinds + 1];
        for (int i = 0; i < count; i++) boneFrom[bone[i] + 1]++;
        for (int b = 0; b < kinds; b++) boneFrom[b + 1] += boneFrom[b];
        byBone = new int[count];
        int[] at = boneFrom.clone();
        for (int i = 0; i < count; i++) byBone[at[bone[i]]++] = i;
    }

    public Bone bone(int quad) { return Bone.values()[bone[quad]]; }
    public Mat mat(int quad) {return Mat.values()[mat[quad]]; }
    public Role role(int quad) { return Role.values()[role[quad]]; }
    public BonePose pose(Bone b) { return bones[b.ordinal()]; }

    public int count(Role r) {
        int n = 0;
        for (int i = 0; i < count; i++) if (role[i] == r.ordinal()) n++;
        return n;
    }

    /** Content hash over the quad positions and per-quad tags. */
    public long fingerprint() {
        long h = 1125899906842597L;
        for (int i = 0; i < 12 * count; i++) h = h * 31 + Math.round(pos[i] * 64);
        for (int i = 0; i < count; i++) h = h * 31 + (mat[i] * 7 + role[i] * 131 + bone[i] * 1031);
        return h;
    }
}
