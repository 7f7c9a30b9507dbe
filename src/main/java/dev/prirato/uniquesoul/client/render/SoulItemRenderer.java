/*
 * Renders soul items from the look tag in their item data, and uses a fixed default look when the
 * stack has none. Each call builds a model plan from the look, centres and tilts it in the item's
 * unit cube, scales it for the display context and draws it.
 */
package dev.prirato.uniquesoul.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.prirato.uniquesoul.embodiment.model.ModelGenerator;
import dev.prirato.uniquesoul.embodiment.model.ModelPlan;
import dev.prirato.uniquesoul.item.SoulItemData;
import dev.prirato.uniquesoul.item.SoulItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Renders soul items with their generated model; items without data use a default look. */
public class SoulItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Built once and shared by every stack without data, so changing this tag would change all of
     * their renders.
     */
    private static final CompoundTag DEFAULT_LOOK = defaultLook();

    public SoulItemRenderer() {
        // Reads the block entity dispatcher and entity models from the running client instance
        // when constructed.
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        SoulItemData data = SoulItems.data(stack);
        CompoundTag look = data != null ? data.look() : DEFAULT_LOOK;
        ModelPlan plan = ModelGenerator.plan(look, ModelGenerator.View.WORLD);
        pose.pushPose();
        // Moves the origin to the middle of the item's one-block space, so the tilt and scale
        // below pivot on the centre.
        pose.translate(0.5, 0.5, 0.5);
        // Tilt the model diagonally.
        pose.mulPose(Axis.ZP.rotationDegrees(-45f));
        // GUI icons use 0.7, and every other display context uses 0.68.
        float scale = context == ItemDisplayContext.GUI ? 0.7f : 0.68f;
        pose.scale(scale, scale, scale);
        ModelRenderer.draw(pose, ModelRenderer.buffer(buffers), plan, new ModelRenderer.Palette(look),
                light, ModelRenderer.STILL, false, 0);
        pose.popPose();
    }

    /**
     * Sets a form, a material id and four colours packed as 0xRRGGBB ints.
     */
    private static CompoundTag defaultLook() {
        CompoundTag t = new CompoundTag();
        t.putString("form", "ITEM");
        t.putString("material", "minecraft:amethyst_block");
        t.putInt("primary", 0x9C6BD6);
        t.putInt("secondary", 0x5B2F87);
        t.putInt("glow", 0x35CFCC);
        t.putInt("spark_color", 0xF8D769);
        return t;
    }
}
