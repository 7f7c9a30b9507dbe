/*
 * Checks the model planner in three ways. The cached plan(tag, view) path and the direct
 * build(ModelInput.of(tag), view) path must agree for every form and view. Each form's world plan
 * must hold parts for the bones listed in ANIMATED, and mannequin parts may appear only in the
 * armour preview. A look tag that holds nothing but a form must still yield parts. look(form)
 * builds the same fixed tag each time, so the form is the only thing that changes between plans.
 */
package dev.prirato.uniquesoul.embodiment.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prirato.uniquesoul.embodiment.model.ModelGenerator.View;
import dev.prirato.uniquesoul.embodiment.model.ModelPlan.Bone;
import dev.prirato.uniquesoul.generator.Form;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class ModelGeneratorTest {

    /** The bones each form's animator in EmbodimentRenderer moves. */
    private static final Map<Form, List<Bone>> ANIMATED = new EnumMap<>(Map.of(
            Form.HUMANOID, List.of(Bone.LOWER, Bone.BODY, Bone.HEAD, Bone.ARM_L, Bone.ARM_R, Bone.ORNAMENT),
            Form.ITEM, List.of(Bone.ROOT, Bone.ORNAMENT),
            Form.BLOCK, List.of(Bone.SIGN, Bone.ORNAMENT),
            Form.ARMOR, List.of(Bone.LOWER, Bone.BODY, Bone.ORNAMENT),
            Form.FORMLESS, List.of(Bone.ORBIT, Bone.ORBIT2, Bone.SIGN, Bone.ORNAMENT)));

    /**
     * Every key is fixed, including shape_seed, so two calls give equal tags and any two plans
     * from the same form and view should match.
     */
    private static CompoundTag look(Form form) {
        CompoundTag t = new CompoundTag();
        t.putString("form", form.name());
        t.putString("manner", "REACTIVE");
        t.putString("principle", "stasis");
        t.putString("element", "frost");
        t.putString("element2", "flame");
        t.putInt("mask", 4);
        t.putInt("ornament", 2);
        t.putInt("item_shape", 2);
        t.putInt("spark_part", 1);
        t.putLong("shape_seed", 0x5EEDL);
        return t;
    }

    @Test
    void sameLookGivesSamePlan() {
        for (Form form : Form.values()) {
            for (View view : View.values()) {
                // The plan() result is compared with a plan built from a fresh ModelInput by count
                // and fingerprint, not by object identity.
                ModelPlan cached = ModelGenerator.plan(look(form), view);
                ModelPlan fresh = ModelGenerator.build(ModelInput.of(look(form)), view);
                assertEquals(cached.count, fresh.count, form + " " + view);
                assertEquals(cached.fingerprint(), fresh.fingerprint(), form + " " + view);
            }
        }
    }

    @Test
    void eachFormHoldsTheBonesItsRendererAnimates() {
        for (Form form : Form.values()) {
            ModelPlan plan = ModelGenerator.plan(look(form), View.WORLD);
            for (Bone bone : ANIMATED.get(form)) {
                // The plan is read as a table of offsets: the parts of bone b run from
                // boneFrom[b.ordinal()] up to boneFrom[b.ordinal() + 1], so a strictly larger end
                // means at least one part. For example, 5 and 9 would give that bone four parts.
                assertTrue(plan.boneFrom[bone.ordinal() + 1] > plan.boneFrom[bone.ordinal()], form + " lacks " + bone);
            }
            // In the world view no form may carry mannequin parts; the preview check for ARMOR
            // below is the only case where they are expected.
            assertEquals(0, plan.count(ModelPlan.Role.MANNEQUIN), form.name());
        }
        // the grip swings the right arm about its shoulder
        assertTrue(ModelGenerator.plan(look(Form.HUMANOID), View.WORLD).pose(Bone.ARM_R).py() > 10);
        assertTrue(ModelGenerator.plan(look(Form.ARMOR), View.PREVIEW).count(ModelPlan.Role.MANNEQUIN) > 0);
    }

    @Test
    void missingKeysAreTolerated() {
        CompoundTag bare = new CompoundTag();
        bare.putString("form", "ITEM");
        // Only "form" is set here, so every other key that look() normally fills is missing and
        // the planner has to supply its own values.
        assertTrue(ModelGenerator.plan(bare, View.WORLD).count > 0);
    }
}
