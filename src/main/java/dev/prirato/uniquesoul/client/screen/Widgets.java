/*
 * Two button types with their own drawing and two helpers that show an embodiment entity as a
 * turning portrait. SoulButton and SlotButton hand presses to callbacks supplied by the owning
 * screen. SlotButton draws its contents through a draw callback and exposes a selected flag to
 * other classes in this package. portraitEntity builds a preview entity from a look tag, and
 * portrait draws such an entity inside a scissored inset. portrait saves and restores the pose
 * stack, shadow rendering and lighting around its own rendering.
 */
package dev.prirato.uniquesoul.client.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.core.ModRegistries;
import dev.prirato.uniquesoul.embodiment.EmbodimentEntity;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Own widget classes — so the design doesn't depend on the vanilla button styling. */
public final class Widgets {
    private Widgets() {
    }

    /** Button: flat panel, hover and focus are instantly readable. */
    public static class SoulButton extends AbstractButton {
        private final Consumer<SoulButton> onPress;
        private final boolean primary;

        /**
         * The height is fixed at 20 pixels, whatever width is given. Primary only changes the
         * border colour while the button is active.
         */
        public SoulButton(int x, int y, int width, Component message, boolean primary, Consumer<SoulButton> onPress) {
            super(x, y, width, 20, message);
            this.onPress = onPress;
            this.primary = primary;
        }

        @Override
        public void onPress() {
            onPress.accept(this);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();
            // Inner fill precedence: disabled first, then hovered or focused, then the normal
            // raised colour. A disabled button never shows hover.
            int fill = !active ? 0xFF2A1E38 : isHoveredOrFocused() ? 0xFF6B3A9C : UiStyle.RAISED;
            g.fill(x, y, x + w, y + h, UiStyle.OUTLINE);
            // Three nested rectangles of 1-pixel steps: the outline, the border and the inner
            // fill.
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1,
                    active ? (primary ? UiStyle.AMBER : UiStyle.BORDER_LIGHT) : UiStyle.STONE);
            g.fill(x + 2, y + 2, x + w - 2, y + h - 2, fill);
            if (isFocused()) {
                // The corner marker size follows the shorter side, which is 22 pixels for a normal
                // 20-pixel-high button.
                UiStyle.corners(g, x - 1, y - 1, Math.min(w, h) + 2, UiStyle.AMBER);
            }
            int color = active ? UiStyle.TEXT : UiStyle.TEXT_MUTED;
            Minecraft mc = Minecraft.getInstance();
            // Centred by measured width and an 8-pixel line height. For a 110-wide button with
            // 50-pixel text, that is x+30 and y+6.
            g.drawString(mc.font, getMessage(), x + (w - mc.font.width(getMessage())) / 2, y + (h - 8) / 2, color, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /** Square slot button: contents drawn by a callback, selection visible. */
    public static class SlotButton extends AbstractButton {
        private final Runnable onSelect;
        private final Runnable draw;
        private final boolean locked;
        /**
         * Package-private so that screens in this package can mark the current slot. It suppresses
         * the hover overlay and feeds the highlight.
         */
        boolean selected;

        public SlotButton(int x, int y, int size, Component name, boolean locked,
                          Runnable draw, Runnable onSelect) {
            super(x, y, size, size, name);
            this.locked = locked;
            this.draw = draw;
            this.onSelect = onSelect;
        }

        @Override
        public void onPress() {
            onSelect.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            UiStyle.slot(g, getX(), getY(), getWidth(), selected || isFocused(), locked);
            // The faint white overlay is skipped on the selected slot, so selection and hover stay
            // distinct.
            if (isHovered() && !selected) {
                g.fill(getX() + 2, getY() + 2, getX() + getWidth() - 2, getY() + getHeight() - 2, 0x22FFFFFF);
            }
            // Called after the frame and overlay, so the slot contents are drawn on top of them.
            draw.run();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            output.add(NarratedElementType.TITLE, getMessage());
        }
    }

    /** Creates a preview embodiment entity with the given look, for use in portraits. */
    public static EmbodimentEntity portraitEntity(CompoundTag look) {
        Minecraft mc = Minecraft.getInstance();
        // Uses the current client level. markPreview is called after setLook.
        EmbodimentEntity entity = new EmbodimentEntity(ModRegistries.EMBODIMENT.get(), mc.level);
        entity.setLook(look);
        entity.markPreview(); // flagged as a preview instance
        return entity;
    }

    /** Renders the entity in a framed rect, turning with the game time. */
    public static void portrait(GuiGraphics g, EmbodimentEntity entity, int x, int y, int w, int h, float partial) {
        portrait(g, entity, x, y, w, h, partial, Float.NaN);
    }

    /** Same, but {@code yaw} is given explicitly; NaN means automatic turning. */
    public static void portrait(GuiGraphics g, EmbodimentEntity entity, int x, int y, int w, int h, float partial, float yaw) {
        UiStyle.inset(g, x, y, w, h);
        if (entity == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Drive the preview's animation clock from the world time.
        entity.tickCount = (int) (mc.level == null ? 0 : mc.level.getGameTime() % 100000L);

        g.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
        g.pose().pushPose();
        // The origin is placed at the horizontal centre, 10 pixels above the bottom, and pushed
        // forward 50 on z.
        g.pose().translate(x + w / 2.0, y + h - 10, 50.0);
        // The armor form is drawn slightly smaller.
        String form = entity.look().getString("form");
        // Scale follows the frame height. An 80-pixel frame gives 33.6, or 28.8 for the "ARMOR"
        // form.
        float scale = h * ("ARMOR".equals(form) ? 0.36f : 0.42f);
        g.pose().scale(scale, scale, -scale);
        // The negative z scale and the 180° turn about Z map the entity's y-up model onto the
        // GUI's y-down space.
        g.pose().mulPose(Axis.ZP.rotationDegrees(180.0F));
        // Turn with the game time unless a yaw is given.
        float turn = Float.isNaN(yaw)
                ? (mc.level == null ? 0f : ((float) mc.level.getGameTime() + partial) * 1.2f) % 360f
                : yaw;
        // With automatic turning, the angle advances 1.2° per game tick, so one turn takes 300
        // ticks. It is interpolated by partial for smooth motion.
        g.pose().mulPose(Axis.YP.rotationDegrees(turn));
        Lighting.setupForEntityInInventory();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        // Shadows are off only for this draw and turned back on after the flush.
        dispatcher.setRenderShadow(false);
        // Render with fancy graphics regardless of the Fabulous setting.
        RenderSystem.runAsFancy(() -> dispatcher.render(entity, 0, 0, 0, 0.0F, partial,
                g.pose(), g.bufferSource(), 0xF000F0));
        // Flushing before the pose is popped and the scissor is removed makes the buffered entity
        // geometry use this transform and clip.
        g.flush();
        dispatcher.setRenderShadow(true);
        g.pose().popPose();
        // Restores the lighting that other GUI item rendering expects after the inventory-style
        // entity lighting.
        Lighting.setupFor3DItems();
        g.disableScissor();
    }

}
