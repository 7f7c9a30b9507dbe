/*
 * Draws an embodiment entity by building a model plan from its look tag and handing it to
 * ModelRenderer together with a per-bone animator closure. render derives one animation clock from
 * the tick count, partial tick and unit index, and from it a gesture grip curve. It then applies
 * the whole-model yaw and idle motion, scales or spins swarm units, and lets the animator move
 * individual bones by form. Formless bodies also emit particles, throttled through a weak map of
 * the last tick each entity emitted. Name tags follow the client config, which has separate
 * options for the player's own embodiments and for other players' embodiments.
 */
package dev.prirato.uniquesoul.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.prirato.uniquesoul.core.SoulConfig;
import dev.prirato.uniquesoul.embodiment.EmbodimentEntity;
import dev.prirato.uniquesoul.embodiment.model.ModelGenerator;
import dev.prirato.uniquesoul.embodiment.model.ModelPlan;
import dev.prirato.uniquesoul.fx.SoulParticleOptions;
import dev.prirato.uniquesoul.generator.Form;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Draws an embodiment's voxel model with its idle and gesture animation. */
public class EmbodimentRenderer extends EntityRenderer<EmbodimentEntity> {
    /**
     * Weak keys let entries vanish once an entity is no longer referenced. The stored tick stops a
     * second emission when render runs for several frames within one tick.
     */
    private static final Map<EmbodimentEntity, Integer> PARTICLE_TICKS = new WeakHashMap<>(); // last tick with a particle

    public EmbodimentRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.2f;
    }

    @Override
    public ResourceLocation getTextureLocation(EmbodimentEntity entity) {
        // The quads sample block sprites, and ModelRenderer.buffer binds the block atlas, so this
        // texture has to match it.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    protected boolean shouldShowName(EmbodimentEntity entity) {
        if (!super.shouldShowName(entity)) {
            return false;
        }
        // Config values are only read once the client spec is loaded; until then the name shows
        // whenever the base renderer allows it.
        if (!SoulConfig.CLIENT_SPEC.isLoaded()) {
            return true;
        }
        Minecraft mc = Minecraft.getInstance();
        // The name counts as own only if a local player exists and the owner id matches that
        // player; an embodiment with no owner is treated as someone else's.
        boolean own = mc.player != null && entity.ownerId()
            .map(id -> id.equals(mc.player.getUUID()))
            .orElse(false);
        return own ? SoulConfig.SHOW_OWN_NAME.get() : SoulConfig.SHOW_OTHER_NAMES.get();
    }

    @Override
    public void render(EmbodimentEntity entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        CompoundTag look = entity.look();
        // Returning here also skips super.render, so neither the model nor the name tag is drawn.
        if (look.isEmpty() || entity.downed()) {
            return;
        }
        boolean preview = entity.preview();
        if (!preview && entity.form() == Form.ARMOR && entity.unit() == 0) {
            return; // the armor lies on the owner's body: the single unit's geometry is not drawn
        }
        ModelPlan plan = ModelGenerator.plan(look, preview ? ModelGenerator.View.PREVIEW : ModelGenerator.View.WORLD);
        ModelRenderer.Palette pal = new ModelRenderer.Palette(look);
        // Each unit is offset by 13 ticks so swarm units do not move in lockstep; for example,
        // unit 2 at tick 100 with partial 0.5 gives t = 126.5.
        float t = entity.tickCount + partialTick + entity.unit() * 13;
        // Gesture progress runs from 0 to 1 over 8 ticks. Since t already adds 13 per unit, the
        // net delay is 2.5 ticks per unit. For unit 0 with the gesture starting at tick 100, t =
        // 104 gives handT = 0.5, so grip = sin(0.5π) = 1, the peak; before the start handT clamps
        // to 0 and grip is 0.
        float handT = Mth.clamp((t - entity.unit() * 15.5f - entity.clientGestureStart()) / 8f, 0f, 1f);
        float grip = handT < 1f ? Mth.sin(handT * Mth.PI) : 0f;
        Form form = entity.form();
        // A swarm in preview is drawn as one model and passes swarmPreview to the animator instead
        // of being treated as units.
        boolean swarmUnit = entity.swarm() && !preview;

        pose.pushPose();
        // rotLerp interpolates yaw along the shorter way around the ±180° wrap, which avoids a
        // full spin at the seam.
        pose.mulPose(Axis.YP.rotationDegrees(180f - Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
        idle(pose, look, t);
        // World swarm units of BLOCK form shrink to 0.5 and those of ITEM or other forms to 0.55;
        // ARMOR units keep full size and spin at 4° per tick.
        if (swarmUnit && form != Form.ARMOR) {
            float s = form == Form.BLOCK ? 0.5f : 0.55f;
            pose.scale(s, s, s);                 // swarm unit: scaled down
        } else if (swarmUnit) {
            pose.mulPose(Axis.YP.rotationDegrees(t * 4f));  // armor swarm unit: slow spin
        }
        int seams = entity.seams();
        // A value of -1 means no formation; the animator treats it like 0, since it only checks
        // for values above 0 or equal to 1.
        int formation = swarmUnit && form == Form.ITEM ? EmbodimentEntity.formation(look) : -1;
        ModelRenderer.draw(pose, ModelRenderer.buffer(buffers), plan, pal, light,
            animator(form, look, t, grip, seams, entity.swarm() && preview, formation, entity.unit()), true, seams);
        // The pose is popped before particles and the name tag so they are not affected by the
        // model's rotation or scale.
        pose.popPose();

        if (form == Form.FORMLESS) {
            particles(entity, pal, t);
        }
        super.render(entity, entityYaw, partialTick, pose, buffers, light);
    }

    private static void idle(PoseStack pose, CompoundTag look, float t) {
        // Mode 1 sways ±6° around Z and mode 2 spins 1.5° per tick; any other mode, including 3,
        // adds no whole-body motion.
        switch (look.getInt("idle")) {
            case 1 -> pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(t * 0.06f) * 6f));
            case 2 -> pose.mulPose(Axis.YP.rotationDegrees(t * 1.5f));
            default -> {
            }
        }
    }

    // Breathing tempo from the look; idle mode 3 (stasis) freezes it.
    private static float tempo(CompoundTag look) {
        return look.getInt("idle") == 3 ? 0f : (float) look.getDouble("idle_tempo");
    }

    private static ModelRenderer.Animator animator(Form form, CompoundTag look, float t, float grip,
                                                   int seams, boolean swarmPreview, int formation, int index) {
        float tempo = tempo(look);
        // Breath amplitude ranges from 0.3 at tempo 0 to 1.0 at tempo 1, in model pixels because
        // draw scales by 1/16. Fatigue grows 0.5 px per seam, so 2 seams sag the body 1 px and
        // make the head sag 1.4 px and tilt 6°.
        float alive = look.getInt("idle") == 3 ? 0f : 1f;   // stasis = idle motion stopped
        float breath = Mth.sin(t * 0.08f) * (0.3f + tempo * 0.7f) * alive;
        float fatigue = seams * 0.5f;        // seams make the body sag
        return (bone, outer, pose) -> {
            // This check runs before the form switch, so the inner ornament spins on every form
            // and the form logic never sees it.
            if (bone == ModelPlan.Bone.ORNAMENT && !outer) {
                pose.mulPose(Axis.YP.rotationDegrees(t * 2f * alive));
                return;
            }
            switch (form) {
                case HUMANOID -> {
                    if (!outer) {
                        return;                  // only the outer stage is animated
                    }
                    switch (bone) {
                        case LOWER -> pose.translate(0, breath * 0.4f, 0);
                        case BODY -> pose.translate(0, breath - fatigue, 0);
                        case HEAD -> {
                            pose.translate(0, breath * 1.1f - fatigue * 1.4f, 0);
                            pose.mulPose(Axis.XP.rotationDegrees(fatigue * 6f));
                        }
                        case ARM_L -> pose.translate(0, breath - fatigue, 0);
                        case ARM_R -> {
                            pose.translate(0, breath - fatigue, 0);
                            // At the gesture peak, grip 1, the right arm swings 95° around X.
                            pose.mulPose(Axis.XP.rotationDegrees(grip * 95f));
                        }
                        default -> {
                        }
                    }
                }
                case ITEM -> {
                    // The outer root bobs ±1 px. Swarm previews and formations above 0 stop
                    // spinning, and only formation 1 adds a 50° tilt.
                    if (bone == ModelPlan.Bone.ROOT && outer) {
                        pose.translate(0, Mth.sin(t * 0.1f) * 1.0f, 0);
                        if (swarmPreview || formation > 0) {
                            if (formation == 1) {
                                pose.mulPose(Axis.ZP.rotationDegrees(50f)); // formation 1: tilted
                            }
                            // other formations only bob, without spinning
                        } else {
                            // single item: slow spin while floating
                            pose.mulPose(Axis.YP.rotationDegrees(t * 2f));
                        }
                    } else if (bone == ModelPlan.Bone.ROOT && !swarmPreview) {
                        // This inner-stage swing applies after the rest rotations; in formation 1,
                        // odd-indexed units also turn 90° so neighbours alternate.
                        pose.mulPose(Axis.ZP.rotationDegrees(grip * 50f));   // gesture swing
                        if (formation == 1 && index % 2 == 1) {
                            pose.mulPose(Axis.YP.rotationDegrees(90f));      // alternate units turned sideways
                        }
                    }
                }
                case BLOCK -> {
                    if (bone == ModelPlan.Bone.SIGN && !outer) {
                        // The sign pushes back up to 1.2 px and turns up to 90° as grip peaks.
                        pose.translate(0, 0, -grip * 1.2f);
                        pose.mulPose(Axis.ZP.rotationDegrees(grip * 90f));
                    }
                }
                case FORMLESS -> {
                    if (outer) {
                        return;                  // only the inner stage moves
                    }
                    // Orbit sways ±12°, orbit2 spins 4° per tick and the sign bobs ±0.6 px;
                    // setting alive to 0 freezes all three.
                    if (bone == ModelPlan.Bone.ORBIT) {
                        pose.mulPose(Axis.YP.rotationDegrees(Mth.sin(t * 0.03f) * 12f * alive));
                    } else if (bone == ModelPlan.Bone.ORBIT2) {
                        pose.mulPose(Axis.YP.rotationDegrees(t * 4f * alive));
                    } else if (bone == ModelPlan.Bone.SIGN) {
                        pose.translate(0, Mth.sin(t * 0.05f) * 0.6f * alive, 0);
                    }
                }
                default -> {
                }
            }
        };
    }

    private static void particles(EmbodimentEntity entity, ModelRenderer.Palette pal, float t) {
        Minecraft mc = Minecraft.getInstance();
        // Particles need a level, an unpaused game, a non-preview entity and the particle setting
        // at ALL.
        if (mc.level == null || mc.isPaused() || entity.preview()
            || mc.options.particles().get().getId() != ParticleStatus.ALL.getId()) {
            return;
        }
        // Only every third tick qualifies. put returns the previous tick, so a match means this
        // tick already emitted; because of short-circuiting, put runs only on qualifying ticks.
        if (entity.tickCount % 3 != 0
            || Integer.valueOf(entity.tickCount).equals(PARTICLE_TICKS.put(entity, entity.tickCount))) {
            return;
        }
        // The spawn point circles 0.6 blocks around the entity at a height of 1.0, advancing 0.3
        // rad per tick. Qualifying ticks alternate parity, so ticks 0, 6 and 12 give rings and
        // ticks 3 and 9 give wisps.
        float a = t * 0.3f;
        mc.level.addParticle(
            new SoulParticleOptions(pal.glow & 0xFFFFFF, pal.spark & 0xFFFFFF, 1.2f,
                entity.tickCount % 2 == 0 ? SoulParticleOptions.RING : SoulParticleOptions.WISP, 20),
            entity.getX() + Mth.cos(a) * 0.6, entity.getY() + 1.0, entity.getZ() + Mth.sin(a) * 0.6,
            0.0, 0.01, 0.0);
    }
}
