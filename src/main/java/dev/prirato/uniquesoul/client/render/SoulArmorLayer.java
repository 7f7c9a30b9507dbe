/*
 * Draws the generated model of a soul armor chest item over the player, with separate passes for
 * each body region. Each frame, render builds one model plan, palette and buffer from the armor's
 * look tag. For each region it applies that limb's current pose and draws only the quads that
 * partOf sorts into the region. Armor on the arms and legs therefore follows their swing, while
 * the rest stays with the body.
 */
package dev.prirato.uniquesoul.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.prirato.uniquesoul.embodiment.SoulArmor;
import dev.prirato.uniquesoul.embodiment.model.ModelGenerator;
import dev.prirato.uniquesoul.embodiment.model.ModelPlan;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Draws soul armor on the player. Each quad of the generated model is assigned to a body part
 *  by the centre of its 4 vertices and drawn in that part's current pose. */
public class SoulArmorLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * GROUND has no limb, so its quads are drawn in the layer's base pose with no limb rotation.
     */
    private enum Part { BODY, ARM_R, ARM_L, LEG_R, LEG_L, GROUND }

    public SoulArmorLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partial, float age, float headYaw, float headPitch) {
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // Nothing is drawn when the chest item is not soul armor or the player is invisible; an
        // empty look tag below also ends the call.
        if (!SoulArmor.isSoulArmor(chest) || player.isInvisible()) return;
        CompoundTag look = SoulArmor.look(chest);
        if (look.isEmpty()) return;

        ModelPlan plan = ModelGenerator.plan(look, ModelGenerator.View.WORLD);
        ModelRenderer.Palette pal = new ModelRenderer.Palette(look);
        VertexConsumer out = ModelRenderer.buffer(buffers);
        int seams = look.getInt("seams");

        PlayerModel<AbstractClientPlayer> model = getParentModel();
        // Each of the six passes goes over the plan's quads and keeps only one region's quads. The
        // push and pop stop one limb's transform from leaking into the next pass.
        for (Part part : Part.values()) {
            pose.pushPose();
            ModelPart limb = switch (part) {
                case BODY -> model.body;
                case ARM_R -> model.rightArm;
                case ARM_L -> model.leftArm;
                case LEG_R -> model.rightLeg;
                case LEG_L -> model.leftLeg;
                case GROUND -> null;
            };
            if (limb != null) {
                limb.translateAndRotate(pose);
                // translateAndRotate moves to the limb's pivot, in sixteenths of a block, and
                // rotates there. Moving back by the same offset leaves the geometry in the shared
                // model coordinates but turned about that pivot.
                pose.translate(-limb.x / 16f, -limb.y / 16f, -limb.z / 16f);
            }
            // Convert from model space (Y down) into the renderer's space (Y up).
            pose.translate(0f, 1.5f, 0f);
            pose.scale(-1f, -1f, 1f);
            ModelRenderer.drawRaw(pose, out, plan, pal, light, seams, q -> partOf(plan, q) == part);
            pose.popPose();
        }
    }

    /**
     * Averages the x and y of the quad's four vertices, stored as 12 floats per quad in plan.pos.
     * For example, a centre at x 6.5, y 20 on a non-LOWER bone gives ARM_R, and any centre below y
     * 1 gives GROUND whatever its bone. The leg test runs before the arm test.
     */
    private static Part partOf(ModelPlan plan, int q) {
        float cx = 0, cy = 0;
        for (int i = 0; i < 4; i++) {
            cx += plan.pos[q * 12 + i * 3];
            cy += plan.pos[q * 12 + i * 3 + 1];
        }
        cx /= 4; cy /= 4;
        if (cy < 1f) return Part.GROUND;
        ModelPlan.Bone bone = plan.bone(q);
        if (bone == ModelPlan.Bone.LOWER && cy < 10f) return cx > 0 ? Part.LEG_R : Part.LEG_L;
        if (Math.abs(cx) > 5.2f && cy > 17f && cy < 26f) return cx > 0 ? Part.ARM_R : Part.ARM_L;
        return Part.BODY;
    }
}
