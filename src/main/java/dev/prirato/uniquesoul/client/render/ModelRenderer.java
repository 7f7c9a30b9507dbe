/*
 * Turns a ModelPlan's flat arrays of positions, UVs, normals and spread vectors into textured
 * vertex quads. Palette resolves the look tag into two sprites and a set of colors. draw walks the
 * bones in enum order over the plan's per-bone index ranges, entering the root once and each other
 * bone in its own pushed pose. drawRaw ignores bones and draws the quads a filter accepts. For
 * each quad the material picks sprite, color and light, while seams shift faces outward along the
 * spread vector and darken the glow.
 */
package dev.prirato.uniquesoul.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.prirato.uniquesoul.embodiment.model.ModelPlan;

import java.util.function.IntPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Renders a {@link ModelPlan} as textured quads, choosing sprite, color and light
 * per quad from its material; seams push faces apart and dim the glow.
 */
final class ModelRenderer {
    /**
     * Scaling by this makes plan coordinates, translations and pivots all count in 1/16-block
     * pixels.
     */
    private static final float PX = 1f / 16f;

    /** Per-bone hook, called before (outer) and after (inner) the bone's rest rotation. */
    interface Animator {
        /**
         * outer runs after translating to the pivot and before the rest rotations; inner runs
         * after them, just before the pivot offset is undone.
         */
        void apply(ModelPlan.Bone bone, boolean outer, PoseStack pose);
    }

    static final Animator STILL = (b, o, p) -> {
    };

    static final class Palette {
        final TextureAtlasSprite material;
        final TextureAtlasSprite plain;
        final int primary;
        final int secondary;
        final int accent;
        final int glow;
        final int spark;
        final int dark = 0xFF2A2140;

        Palette(CompoundTag look) {
            // A material id that resolves to air falls back to stone, so the model always has a
            // solid sprite.
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(look.getString("material")));
            if (block == Blocks.AIR) {
                block = Blocks.STONE;
            }
            BlockModelShaper shaper = Minecraft.getInstance().getBlockRenderer().getBlockModelShaper();
            // Each block's particle icon serves as the single sprite, and the plan's UVs span its
            // full atlas rectangle.
            this.material = shaper.getParticleIcon(block.defaultBlockState());
            // The near-white concrete sprite lets the vertex color alone decide the look of glow,
            // spark and dark faces.
            this.plain = shaper.getParticleIcon(Blocks.WHITE_CONCRETE.defaultBlockState());
            this.primary = tint(look.getInt("primary"));
            this.secondary = tint(look.getInt("secondary"));
            // accent is the tinted glow color, while glow and spark keep their raw RGB forced
            // opaque.
            this.accent = tint(look.getInt("glow"));
            this.glow = 0xFF000000 | look.getInt("glow");
            this.spark = 0xFF000000 | look.getInt("spark_color");
        }

        /** Lightens a color halfway toward white. */
        private static int tint(int rgb) {
            // Each channel lands in 128..255; for example, 0x204080 becomes 0xFF90A0C0 (128+16,
            // 128+32, 128+64).
            int r = 128 + ((rgb >> 16) & 0xFF) / 2;
            int g = 128 + ((rgb >> 8) & 0xFF) / 2;
            int b = 128 + (rgb & 0xFF) / 2;
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        }
    }

    private ModelRenderer() {
    }

    static VertexConsumer buffer(MultiBufferSource buffers) {
        // The cutout no-cull type shows both faces of each quad and must use the same block atlas
        // the Palette sprites come from.
        return buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
    }

    /**
     * @param bonePose whether to apply the bone pivots and the animator
     */
    static void draw(PoseStack pose, VertexConsumer out, ModelPlan plan, Palette pal, int light,
                     Animator anim, boolean bonePose, int seams) {
        pose.pushPose();
        pose.scale(PX, PX, PX);
        if (bonePose) {
            // The root is entered without its own push, so its transform stays under every other
            // bone until the final pop.
            enter(pose, plan.pose(ModelPlan.Bone.ROOT), ModelPlan.Bone.ROOT, anim);
        }
        float explode = seams * 0.7f;        // seams push the faces apart
        int dimmedGlow = dim(pal.glow, seams); // seams dim the glow
        for (ModelPlan.Bone bone : ModelPlan.Bone.values()) {
            // boneFrom holds prefix offsets, so bone b owns byBone[boneFrom[b]] up to
            // byBone[boneFrom[b+1]]; empty bones are skipped and their animator calls never
            // happen.
            int from = plan.boneFrom[bone.ordinal()];
            int to = plan.boneFrom[bone.ordinal() + 1];
            if (from == to) {
                continue;
            }
            // Each non-root bone is pushed and popped on its own, so bone transforms are siblings
            // under the root and not chained.
            boolean nested = bonePose && bone != ModelPlan.Bone.ROOT;
            if (nested) {
                pose.pushPose();
                enter(pose, plan.pose(bone), bone, anim);
            }
            // The matrix is captured after enter so the bone's quads use its transform.
            PoseStack.Pose last = pose.last();
            for (int k = from; k < to; k++) {
                quad(last, out, plan, plan.byBone[k], pal, dimmedGlow, light, explode);
            }
            if (nested) {
                pose.popPose();
            }
        }
        pose.popPose();
    }

    /** Flat, unanimated pass drawing only the quads accepted by the filter. */
    static void drawRaw(PoseStack pose, VertexConsumer out, ModelPlan plan, Palette pal, int light,
                        int seams, IntPredicate filter) {
        pose.pushPose();
        pose.scale(PX, PX, PX);
        PoseStack.Pose last = pose.last();
        int dimmedGlow = dim(pal.glow, seams);
        float explode = seams * 0.7f;
        // This pass indexes quads directly by plan order rather than through byBone, and the
        // filter receives that quad index.
        for (int q = 0; q < plan.count; q++) {
            if (filter.test(q)) {
                quad(last, out, plan, q, pal, dimmedGlow, light, explode);
            }
        }
        pose.popPose();
    }

    private static void enter(PoseStack pose, ModelPlan.BonePose p, ModelPlan.Bone bone, Animator anim) {
        // Translating by origin plus pivot, rotating, then translating back by the pivot alone
        // makes rotations turn about the pivot while keeping the origin offset. Zero rest angles
        // are skipped.
        pose.translate(p.ox() + p.px(), p.oy() + p.py(), p.oz() + p.pz());
        anim.apply(bone, true, pose);
        if (p.restX() != 0f) {
            pose.mulPose(Axis.XP.rotationDegrees(p.restX()));
        }
        if (p.restZ() != 0f) {
            pose.mulPose(Axis.ZP.rotationDegrees(p.restZ()));
        }
        anim.apply(bone, false, pose);
        pose.translate(-p.px(), -p.py(), -p.pz());
    }

    // Darkens a color by 15% per seam.
    private static int dim(int argb, int seams) {
        // With no seams the color, alpha included, is returned unchanged; otherwise alpha is
        // forced opaque. With 2 seams k = 0.7, so a channel of 200 becomes 140.
        if (seams == 0) {
            return argb;
        }
        float k = 1f - 0.15f * seams;
        int r = (int) (((argb >> 16) & 0xFF) * k);
        int g = (int) (((argb >> 8) & 0xFF) * k);
        int b = (int) ((argb & 0xFF) * k);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer out, ModelPlan plan, int q, Palette pal,
                             int glowColor, int light, float explode) {
        // PRIMARY and any other unlisted material fall to the default: the material sprite with
        // the primary color.
        ModelPlan.Mat mat = plan.mat(q);
        TextureAtlasSprite sprite;
        int color;
        int packed = light;
        switch (mat) {
            case SECONDARY -> {
                sprite = pal.material;
                color = pal.secondary;
            }
            case ACCENT -> {
                sprite = pal.material;
                color = pal.accent;
            }
            case GLOW -> {
                sprite = pal.plain;
                color = glowColor;
                // 0xF000F0 packs full block and sky light, so glow and spark faces stay bright in
                // the dark.
                packed = 0xF000F0;
            }
            case SPARK -> {
                sprite = pal.plain;
                color = pal.spark;
                packed = 0xF000F0;
            }
            case DARK -> {
                sprite = pal.plain;
                color = pal.dark;
            }
            default -> {
                sprite = pal.material;
                color = pal.primary;
            }
        }
        // Plan UVs run 0..1 within the sprite and are mapped into the sprite's rectangle on the
        // atlas.
        float u0 = sprite.getU0();
        float du = sprite.getU1() - u0;
        float v0 = sprite.getV0();
        float dv = sprite.getV1() - v0;
        // Each quad uses 3 spread floats, 3 normal floats, 12 position floats and 8 UV floats. All
        // four vertices share the same offset, so a face moves without deforming; for example, 2
        // seams push it 1.4 px along its spread vector.
        float sx = plan.spread[q * 3] * explode;
        float sy = plan.spread[q * 3 + 1] * explode;
        float sz = plan.spread[q * 3 + 2] * explode;
        float nx = plan.normal[q * 3];
        float ny = plan.normal[q * 3 + 1];
        float nz = plan.normal[q * 3 + 2];
        for (int i = 0; i < 4; i++) {
            int at = q * 12 + i * 3;
            out.addVertex(pose, plan.pos[at] + sx, plan.pos[at + 1] + sy, plan.pos[at + 2] + sz)
                .setColor(color)
                .setUv(u0 + du * plan.uv[q * 8 + i * 2], v0 + dv * plan.uv[q * 8 + i * 2 + 1])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packed)
                .setNormal(pose, nx, ny, nz);
        }
    }
}
