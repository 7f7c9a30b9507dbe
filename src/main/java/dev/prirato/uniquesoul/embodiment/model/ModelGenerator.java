package dev.prirato.uniquesoul.embodiment.model;

import dev.prirato.uniquesoul.core.SoulRandom;
import dev.prirato.uniquesoul.embodiment.model.ModelPlan.Bone;
import dev.prirato.uniquesoul.embodiment.model.ModelPlan.Mat;
import dev.prirato.uniquesoul.embodiment.model.ModelPlan.Role;
import dev.prirato.uniquesoul.generator.Form;
import dev.prirato.uniquesoul.item.SoulItems;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * Builds the body of a look: one recipe per form, in pixels with Y up, the origin at the feet and
 * the front towards -Z, carrying the bones the renderers animate. A plan is a pure function of the
 * look's model inputs and the view, so plans are cached.
 */
public final class ModelGenerator {
    public enum View {
        /** In the world: on the entity, the wearer or the item. */
        WORLD,
        /** A GUI portrait: armour gets a mannequin inside, a swarm shows a few units. */
        PREVIEW
    }

    /** Lift of an ITEM body above the entity's feet; its geometry stays centred on the origin. */
    private static final float ITEM_LIFT = 14f;
    private static final int CACHE_SIZE = 256;
    // FORMLESS orbit per manner mask: segments, missing segments, segment height
    private static final int[] ORBIT_SEGMENTS = {8, 6, 5, 12, 7};
    private static final int[] ORBIT_MISSING = {0, 2, 0, 4, 1};
    private static final float[] ORBIT_HEIGHT = {3f, 1f, 2.4f, 0.8f, 1.6f};

    /**
     * Access-ordered LinkedHashMap: every get or computeIfAbsent moves the key to the newest end,
     * and removeEldestEntry drops the least recently used plan once more than CACHE_SIZE are held.
     * Because reads reorder the map too, every access must hold the lock in plan.
     */
    private static final Map<Key, ModelPlan> CACHE = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, ModelPlan> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    /**
     * Two looks share a cached plan exactly when their ModelInput values are equal and the view
     * matches, so anything build reads must be part of ModelInput.
     */
    private record Key(ModelInput in, View view) {
    }

    private ModelGenerator() {
    }

    public static ModelPlan plan(CompoundTag look, View view) {
        Key key = new Key(ModelInput.of(look), view);
        // build runs inside the lock, so concurrent callers wait for it. It must not call plan
        // again, since HashMap's computeIfAbsent rejects a mapping function that changes the map.
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(key, k -> build(k.in(), k.view()));
        }
    }

    /** Builds a plan without the cache. */
    static ModelPlan build(ModelInput in, View view) {
        ModelBuilder b = new ModelBuilder();
        // The main body sits at the origin at full scale and keeps its pivots.
        body(new Body(b, in, 0, 0, 1, false));
        if (view == View.PREVIEW && in.form() == Form.ARMOR) {
            mannequin(b);
        } else if (view == View.PREVIEW) {
            // a swarm: up to two more units beside the first, unanimated on ROOT
            for (int i = 0; i < Math.min(in.units(), 3) - 1; i++) {
                float x = i == 0 ? -13f : 13f;
                b.push();
                // The Body below gets the same x, 6 and 0.5 as this transform, so its seam centre
                // lands on the translated and scaled unit.
                b.translate(x, 0, 6);
                b.scale(0.5f);
                // It uses the same seed and stream name as the first unit, so a side unit repeats
                // the main body's random choices.
                body(new Body(b, in, x, 6, 0.5f, true));
                b.pop();
            }
        }
        return b.build();
    }

    private static void body(Body o) {
        switch (o.in.form()) {
            case HUMANOID -> humanoid(o);
            case ITEM -> item(o);
            case BLOCK -> block(o);
            case ARMOR -> armor(o);
            case FORMLESS -> formless(o);
        }
    }

    /** One body being built: its inputs, its own random stream and where it sits in the plan. */
    private static final class Body {
        final ModelBuilder b;
        final ModelInput in;
        final SoulRandom r;
        final float ox, oz, s;
        /** A side unit: everything on ROOT, no pivots. */
        final boolean flat;

        Body(ModelBuilder b, ModelInput in, float ox, float oz, float s, boolean flat) {
            this.b = b;
            this.in = in;
            // Every Body opens a fresh stream, so the shape depends on the order of draws in the
            // form methods; adding, removing or reordering a draw changes every existing look.
            this.r = SoulRandom.stream(in.seed(), "model");
            this.ox = ox;
            this.oz = oz;
            this.s = s;
            this.flat = flat;
        }

        void on(Bone bone) {
            b.on(flat ? Bone.ROOT : bone);
        }

        void pivot(Bone bone, float x, float y, float z) {
            if (!flat) b.bone(bone, x, y, z);
        }

        /** Seams spread this body's faces away from its centre at height y. */
        void center(float y) {
            // Only y is scaled: ox and oz are already in plan space. A side unit centring at y 13
            // spreads from y 6.5.
            b.spreadCenter(ox, y * s, oz).spreadFactor(s);
        }

        void paint(Mat mat, Role role) {
            b.mat(mat).role(role);
        }

        /** Paints a part, or the spark if the part is the look's spark part. */
        void paint(int part, Mat mat, Role role) {
            // Part numbers 0 to 3 are per form; a piece takes the spark only when its number
            // equals the look's sparkPart, and callers pass -1 for pieces that have no part
            // number.
            if (part == in.sparkPart()) b.mat(Mat.SPARK).role(Role.SPARK);
            else b.mat(mat).role(role);
        }

        /** One of {@code steps} evenly spaced values from 0. */
        float next(int steps, float step) {
            // For example, next(3, 0.5f) yields 0, 0.5 or 1.
            return r.nextInt(steps) * step;
        }
    }

    // --- forms ---

    /** Spark parts: 0 crest, 1 chest core, 2 right fist, 3 ornament. */
    private static void humanoid(Body o) {
        ModelBuilder b = o.b;
        // Worked example: hip 9, neck 17, sh 4, hs 3 gives a head top of 17 + 0.6 + 6 = 23.6. The
        // highest rolls give hip 10, neck 19, hs 3.5 and a top of 26.6.
        float hip = 9 + o.next(3, 0.5f);
        float neck = hip + 8 + o.next(3, 0.5f);
        float sh = 4 + o.next(3, 0.5f);     // half shoulder width
        float hs = 3 + o.next(2, 0.5f);     // half head size
        float top = neck + 0.6f + hs * 2;
        // Seams spread from the middle of the torso: y 13 in the example.
        o.center(hip + (neck - hip) / 2);

        o.on(Bone.LOWER);
        o.pivot(Bone.LOWER, 0, hip, 0);
        for (int side = -1; side <= 1; side += 2) {
            o.paint(Mat.SECONDARY, Role.BODY);
            b.box(side * 0.5f, 1.2f, -1.5f, side * 3.2f, hip, 1.5f);
            o.paint(Mat.DARK, Role.BODY);
            b.box(side * 0.3f, 0, -2.4f, side * 3.4f, 1.2f, 1.7f);
        }
        o.paint(Mat.PRIMARY, Role.BODY);
        // The belt straddles the hip on LOWER so the joint stays covered when BODY turns.
        b.box(-3.6f, hip - 1.5f, -1.9f, 3.6f, hip + 0.5f, 1.9f);

        o.on(Bone.BODY);
        o.pivot(Bone.BODY, 0, hip, 0);
        o.paint(Mat.PRIMARY, Role.BODY);
        b.prism(0, 0, hip + 0.5f, 6.4f, 3.4f, neck, sh * 2, 4.2f);
        // The chest core sits 60% up the torso: y 13.8 in the example.
        float core = hip + (neck - hip) * 0.6f;
        o.paint(1, Mat.GLOW, Role.DETAIL);
        b.box(-1, core - 1, -2.6f, 1, core + 1, -1.6f);
        // plates 1 gives pauldrons; 2 or more adds a second, upper layer.
        if (o.in.plates() > 0) {
            o.paint(Mat.SECONDARY, Role.DETAIL);
            for (int side = -1; side <= 1; side += 2) {
                b.box(side * (sh - 0.5f), neck - 1.5f, -1.8f, side * (sh + 3.2f), neck + 0.6f, 1.8f);
                if (o.in.plates() > 1) b.box(side * sh, neck + 0.6f, -1.2f, side * (sh + 2.6f), neck + 1.4f, 1.2f);
            }
        }
        // The first element grows on the right (+X), the second on the left.
        growth(o, o.in.element(), Mat.ACCENT, 1.5f, neck - 1.5f, 2f, 1);
        growth(o, o.in.element2(), Mat.SECONDARY, -1.5f, neck - 1.5f, 2f, -1);

        o.on(Bone.HEAD);
        o.pivot(Bone.HEAD, 0, neck, 0);
        o.paint(Mat.SECONDARY, Role.BODY);
        b.box(-1.2f, neck - 0.2f, -1.2f, 1.2f, neck + 0.8f, 1.2f);
        o.paint(Mat.PRIMARY, Role.BODY);
        b.box(-hs, neck + 0.6f, -hs, hs, top, hs);
        // Eyes sit 55% up the head, which spans neck + 0.6 to top.
        face(o, neck + 0.6f + hs * 1.1f, -hs, hs);
        o.paint(0, Mat.ACCENT, Role.DETAIL);
        b.shard(0, 0.5f, top, 1.2f, 3f, top + 2.5f);

        arm(o, Bone.ARM_L, -1, sh, neck);
        arm(o, Bone.ARM_R, 1, sh, neck);
        ornament(o, top + 4, 3.2f, false);
    }

    /** An arm hanging from the shoulder pivot; side +1 is the right (+X). */
    private static void arm(Body o, Bone bone, int side, float sh, float neck) {
        ModelBuilder b = o.b;
        float px = side * (sh + 1.5f);
        o.on(bone);
        o.pivot(bone, px, neck - 1.2f, 0);
        o.paint(Mat.PRIMARY, Role.BODY);
        b.box(side * (sh + 0.2f), neck - 4.5f, -1.3f, side * (sh + 2.8f), neck, 1.3f);
        o.paint(Mat.SECONDARY, Role.BODY);
        b.box(side * (sh + 0.3f), neck - 9.5f, -1.2f, side * (sh + 2.7f), neck - 4.5f, 1.2f);
        // Only the right fist can carry the spark (part 2); the left passes -1.
        o.paint(side > 0 ? 2 : -1, Mat.ACCENT, Role.DETAIL);
        b.box(px - 0.9f, neck - 10.7f, -0.9f, px + 0.9f, neck - 9.5f, 0.9f);
        if (o.in.arms() > 0) {
            o.paint(Mat.ACCENT, Role.DETAIL);
            b.box(side * sh, neck - 8.5f, -1.5f, side * (sh + 3f), neck - 6f, 1.5f);
            // Any arms value above 0 gives a band; even values add a spike.
            if (o.in.arms() % 2 == 0) {
                b.push();
                b.translate(side * (sh + 3f), neck - 7.2f, 0);
                b.alignY(side, 0.4f, 0);
                b.shard(0, 0, 0, 1.2f, 1f, 3f);
                b.pop();
            }
        }
    }

    /** Centred on the origin for the item renderer; ROOT lifts it on the entity. Spark parts: 0 pommel,
     *  1 guard or collar, 2 edge or tips, 3 ornament. */
    private static void item(Body o) {
        // The lift goes on ROOT's pose, not the geometry, so the item renderer draws the same
        // centred boxes. Flat side units get no pose.
        if (!o.flat) o.b.bone(Bone.ROOT, new ModelPlan.BonePose(0, 0, 0, 0, ITEM_LIFT, 0, 0, 0));
        o.on(Bone.ROOT);
        o.center(0);
        o.paint(0, Mat.ACCENT, Role.DETAIL);
        // The pommel ends at -10.6, where every haft starts.
        o.b.box(-1.1f, -12, -1.1f, 1.1f, -10.6f, 1.1f);
        float ring = switch (o.in.itemShape()) {
            case SoulItems.QUILL -> quill(o);
            case SoulItems.STAPLE -> staple(o);
            // Unknown item shapes fall back to the sword.
            default -> needle(o);
        };
        ornament(o, ring, 4.6f, false);
    }

    /** NEEDLE: a sword. Returns the ornament height. */
    private static float needle(Body o) {
        ModelBuilder b = o.b;
        // tip is 9 to 11 and blade width w is 2 to 2.6.
        float guard = -4.5f, tip = 9 + o.next(3, 1f), w = 2f + o.next(3, 0.3f);
        o.paint(Mat.SECONDARY, Role.BODY);
        b.box(-0.7f, -10.6f, -0.7f, 0.7f, guard, 0.7f);
        o.paint(Mat.PRIMARY, Role.BODY);
        b.prism(0, 0, guard, 7f, 1.6f, guard + 1.2f, 5.4f, 1.4f);
        b.prism(0, 0, guard + 1.2f, w, 0.8f, tip, w * 0.8f, 0.6f);
        o.paint(1, Mat.GLOW, Role.DETAIL);
        b.box(-0.7f, guard + 0.1f, -1f, 0.7f, guard + 1.1f, 1f);
        o.paint(Mat.GLOW, Role.DETAIL);
        b.box(-0.2f, guard + 2f, -0.5f, 0.2f, tip - 1.5f, 0.5f);
        o.paint(2, Mat.ACCENT, Role.DETAIL);
        b.shard(0, 0, tip, w * 0.8f, 0.6f, tip + 2.5f);
        // This puts the ornament at y -3.9, inside the guard.
        return guard + 0.6f;
    }

    /** QUILL: an axe blade on a haft. */
    private static float quill(Body o) {
        ModelBuilder b = o.b;
        float head = 6 + o.next(2, 1f);
        o.paint(Mat.SECONDARY, Role.BODY);
        b.box(-0.6f, -10.6f, -0.6f, 0.6f, head + 3.5f, 0.6f);
        o.paint(1, Mat.GLOW, Role.DETAIL);
        b.box(-0.9f, head - 1.2f, -0.9f, 0.9f, head, 0.9f);
        o.paint(Mat.PRIMARY, Role.BODY);
        b.push();
        b.translate(0.5f, head + 1.5f, 0);
        // Turns the blade prism on its side to stand out along +X.
        b.rotateZ(-90);
        b.prism(0, 0, 0, 3.5f, 1f, 4.5f, 6.5f, 0.5f);
        b.pop();
        o.paint(Mat.SECONDARY, Role.DETAIL);
        b.push();
        b.translate(-0.5f, head + 1.5f, 0);
        b.alignY(-1, 0.2f, 0);
        b.shard(0, 0, 0, 1.4f, 0.9f, 3f);
        b.pop();
        o.paint(2, Mat.ACCENT, Role.DETAIL);
        b.box(4.9f, head - 1.8f, -0.35f, 5.5f, head + 4.8f, 0.35f);
        return head - 0.6f;
    }

    /** STAPLE: a pick head on a haft. */
    private static float staple(Body o) {
        ModelBuilder b = o.b;
        float head = 6 + o.next(2, 1f);
        o.paint(Mat.SECONDARY, Role.BODY);
        b.box(-0.6f, -10.6f, -0.6f, 0.6f, head, 0.6f);
        o.paint(1, Mat.GLOW, Role.DETAIL);
        b.box(-1.2f, head, -1.2f, 1.2f, head + 2.2f, 1.2f);
        for (int side = -1; side <= 1; side += 2) {
            b.push();
            b.translate(side * 1.2f, head + 1.1f, 0);
            b.alignY(side, -0.35f, 0);
            o.paint(Mat.PRIMARY, Role.BODY);
            b.prism(0, 0, 0, 1.8f, 1.2f, 5.5f, 0.9f, 0.8f);
            o.paint(2, Mat.ACCENT, Role.DETAIL);
            b.shard(0, 0, 5.5f, 0.9f, 0.8f, 7.5f);
            b.pop();
        }
        return head + 1.1f;
    }

    /** A framed cube with the principle sign on its front. Spark parts: 0 crown, 1 sign, 2 corner posts,
     *  3 ornament. */
    private static void block(Body o) {
        ModelBuilder b = o.b;
        // The block is h 11 to 12 tall with half width hw 5.5 or 6.
        float h = 11 + o.next(3, 0.5f), hw = 5.5f + o.next(2, 0.5f);
        o.center(h / 2);
        o.on(Bone.ROOT);
        o.paint(Mat.SECONDARY, Role.BODY);
        // Frame slabs overhang the core by 0.4 on every side.
        b.box(-hw - 0.4f, 0, -hw - 0.4f, hw + 0.4f, 1.2f, hw + 0.4f);
        b.box(-hw - 0.4f, h - 1.2f, -hw - 0.4f, hw + 0.4f, h, hw + 0.4f);
        o.paint(Mat.PRIMARY, Role.BODY);
        b.box(-hw, 1.2f, -hw, hw, h - 1.2f, hw);
        o.paint(2, Mat.ACCENT, Role.DETAIL);
        for (int i = 0; i < 4; i++) {
            // The low bit picks x and the next bit picks z: i 0..3 gives (-,-), (+,-), (-,+),
            // (+,+).
            float x = (i & 1) == 0 ? -hw : hw, z = (i & 2) == 0 ? -hw : hw;
            b.box(x - 0.7f, 1.2f, z - 0.7f, x + 0.7f, h - 1.2f, z + 0.7f);
        }
        if (o.in.plates() > 0) {
            o.paint(Mat.SECONDARY, Role.DETAIL);
            for (int side = -1; side <= 1; side += 2) {
                b.box(side * hw, 3, -hw + 1.5f, side * (hw + 0.8f), h - 3, hw - 1.5f);
            }
        }
        crown(o, h, hw);
        growth(o, o.in.element(), Mat.ACCENT, hw - 1.5f, h, hw - 1.5f, 1);
        growth(o, o.in.element2(), Mat.SECONDARY, -hw + 1.5f, h, hw - 1.5f, -1);

        o.on(Bone.SIGN);
        // The SIGN pivot is at the centre of the front face (-Z).
        o.pivot(Bone.SIGN, 0, h / 2, -hw);
        o.paint(1, Mat.GLOW, Role.SIGN);
        // The cell size scales with the face: hw 5.5 gives (11 - 3) / 8 = 1.0, and hw 6 gives
        // 1.125.
        sign(o, 0, h / 2, -hw, (2 * hw - 3) / 8f, 0.7f);
        ornament(o, h / 2, hw + 3.5f, false);
    }

    /** The manner on the block's top. */
    private static void crown(Body o, float h, float hw) {
        ModelBuilder b = o.b;
        o.paint(0, Mat.ACCENT, Role.DETAIL);
        // A mask outside 0 to 4 draws no crown, while face draws default eyes for it.
        switch (o.in.mask()) {
            case 0 -> { // guarding: a raised rim
                b.box(-hw, h, -hw, hw, h + 1.2f, -hw + 1);
                b.box(-hw, h, hw - 1, hw, h + 1.2f, hw);
                // The side strips are shortened by 1 at each end so they do not overlap the front
                // and back strips.
                b.box(-hw, h, -hw + 1, -hw + 1, h + 1.2f, hw - 1);
                b.box(hw - 1, h, -hw + 1, hw, h + 1.2f, hw - 1);
            }
            case 1 -> b.shard(0, 0, h, 2f, 2f, h + 5f); // precise: one spike
            case 2 -> b.prism(0, 0, h, hw * 1.4f, hw * 1.4f, h + 2f, hw, hw); // inertial: a heavy step
            case 3 -> { // swarming: four studs
                for (int i = 0; i < 4; i++) {
                    float x = (i & 1) == 0 ? -hw / 2 : hw / 2, z = (i & 2) == 0 ? -hw / 2 : hw / 2;
                    b.box(x - 0.8f, h, z - 0.8f, x + 0.8f, h + 1.6f, z + 0.8f);
                }
            }
            case 4 -> { // reactive: two fins
                for (int side = -1; side <= 1; side += 2) {
                    b.push();
                    b.translate(side * hw * 0.5f, h, 0);
                    b.alignY(side * 0.5f, 1, 0);
                    b.prism(0, 0, 0, 0.6f, 3f, 4f, 0.3f, 1.2f);
                    b.pop();
                }
            }
            default -> {
            }
        }
    }

    /** A glowing core in a swaying orbit and a spinning tilted ring, the sign floating above.
     *  Spark parts: 0 core, 1 sign, 2 outer ring, 3 ornament. */
    private static void formless(Body o) {
        ModelBuilder b = o.b;
        // The core size cs is 2.5 to 3.5; the two prisms form a diamond reaching cs * 1.6 above
        // and below cy, so cs 2.5 spans y 10 to 18.
        float cy = 14, cs = 2.5f + o.next(3, 0.5f);
        int m = Math.floorMod(o.in.mask(), ORBIT_SEGMENTS.length);
        o.center(cy);
        o.on(Bone.ROOT);
        o.paint(0, Mat.GLOW, Role.BODY);
        b.prism(0, 0, cy - cs * 1.6f, 0.4f, 0.4f, cy, cs * 2, cs * 2);
        b.prism(0, 0, cy, cs * 2, cs * 2, cy + cs * 1.6f, 0.4f, 0.4f);

        o.on(Bone.ORBIT);
        o.pivot(Bone.ORBIT, 0, cy, 0);
        o.paint(Mat.PRIMARY, Role.BODY);
        b.push();
        b.translate(0, cy, 0);
        // The start angle is one of 8 steps of 45°.
        b.ring(7f, ORBIT_SEGMENTS[m], ORBIT_MISSING[m], 1f, ORBIT_HEIGHT[m], o.next(8, 45f));
        b.pop();
        growth(o, o.in.element(), Mat.ACCENT, 0, cy + 1, 0, 1);
        growth(o, o.in.element2(), Mat.SECONDARY, 0, cy + 1, 0, -1);

        o.on(Bone.ORBIT2);
        o.pivot(Bone.ORBIT2, 0, cy, 0);
        o.paint(2, Mat.SECONDARY, Role.DETAIL);
        b.push();
        b.translate(0, cy, 0);
        // The tilt is 25°, 30° or 35°.
        b.rotateX(25 + o.next(3, 5f));
        b.rotateZ(12);
        b.ring(10.5f, 12, 4, 0.8f, 0.8f, o.next(12, 30f));
        b.pop();

        o.on(Bone.SIGN);
        o.pivot(Bone.SIGN, 0, cy + 9, 0);
        o.paint(1, Mat.GLOW, Role.SIGN);
        sign(o, 0, cy + 9, 0, 0.8f, 0.6f);
        ornament(o, 3, 5f, false);
    }

    /** A player-sized suit laid out for SoulArmorLayer: legs on LOWER below y 10, arm pieces at
     *  |x| > 5.2 between y 17 and 26, the rest on BODY, the ornament on the ground. Spark parts:
     *  0 crest, 1 buckle, 2 right pauldron, 3 ornament. */
    private static void armor(Body o) {
        ModelBuilder b = o.b;
        o.center(16);
        o.on(Bone.LOWER);
        o.pivot(Bone.LOWER, 0, 12, 0);
        for (int side = -1; side <= 1; side += 2) {
            o.paint(Mat.SECONDARY, Role.BODY);
            b.box(side * 0.1f, 1, -3f, side * 4.4f, 4.5f, 2.5f);
            o.paint(Mat.PRIMARY, Role.BODY);
            b.box(side * 0.2f, 4.5f, -2.4f, side * 4.3f, 9.9f, 2.4f);
            o.paint(Mat.ACCENT, Role.DETAIL);
            b.box(side * 1.2f, 6, -2.9f, side * 3.3f, 8.5f, -2.4f);
        }

        o.on(Bone.BODY);
        o.pivot(Bone.BODY, 0, 12, 0);
        o.paint(Mat.SECONDARY, Role.BODY);
        b.box(-4.7f, 9.5f, -2.7f, 4.7f, 13.5f, 2.7f);
        o.paint(1, Mat.GLOW, Role.DETAIL);
        b.box(-1.1f, 10.4f, -3.1f, 1.1f, 12.6f, -2.6f);
        o.paint(Mat.PRIMARY, Role.BODY);
        b.box(-4.6f, 13.5f, -2.6f, 4.6f, 24f, 2.6f);
        o.paint(Mat.GLOW, Role.SIGN);
        // The suit's sign has no part number, so it never takes the spark.
        sign(o, 0, 19.5f, -2.6f, 0.7f, 0.5f);
        growth(o, o.in.element(), Mat.ACCENT, 1.2f, 23.5f, 2.6f, 1);
        growth(o, o.in.element2(), Mat.SECONDARY, -1.2f, 23.5f, 2.6f, -1);
        for (int side = -1; side <= 1; side += 2) {
            o.paint(Mat.SECONDARY, Role.BODY);
            b.box(side * 5.3f, 17.6f, -2.4f, side * 8.5f, 24.2f, 2.4f);
            o.paint(side > 0 ? 2 : -1, Mat.PRIMARY, Role.BODY);
            b.box(side * 5.3f, 21.5f, -2.9f, side * 8.9f, 25.2f, 2.9f);
            o.paint(Mat.ACCENT, Role.DETAIL);
            if (o.in.plates() > 0) b.box(side * 5.3f, 24.2f, -2.2f, side * 8.2f, 25.8f, 2.2f);
            if (o.in.arms() > 0) b.box(side * 5.3f, 18f, -2.7f, side * 8.8f, 19.2f, 2.7f);
        }
        o.paint(Mat.PRIMARY, Role.BODY);
        b.box(-4.5f, 23.6f, -4.5f, 4.5f, 32.8f, 4.5f);
        face(o, 28.6f, -4.5f, 4.5f);
        o.paint(0, Mat.ACCENT, Role.DETAIL);
        b.shard(0, 0.5f, 32.8f, 1.4f, 5f, 35.5f);
        // With ground set, the default mote becomes a broken ring lying flat.
        ornament(o, 0.35f, 7f, true);
    }

    /** The stand-in body inside a previewed suit; seams leave it in place. */
    private static void mannequin(ModelBuilder b) {
        // spreadFactor 0 keeps seams from moving it; these boxes sit 0.1 inside a player-sized
        // body so the suit covers them.
        b.mat(Mat.DARK).role(Role.MANNEQUIN).spreadFactor(0);
        b.on(Bone.LOWER);
        b.box(-3.9f, 0, -1.9f, -0.1f, 12, 1.9f);
        b.box(0.1f, 0, -1.9f, 3.9f, 12, 1.9f);
        b.on(Bone.BODY);
        b.box(-3.9f, 12, -1.9f, 3.9f, 24, 1.9f);
        b.box(-7.9f, 12.2f, -1.9f, -4.1f, 23.9f, 1.9f);
        b.box(4.1f, 12.2f, -1.9f, 7.9f, 23.9f, 1.9f);
        b.box(-3.9f, 24, -3.9f, 3.9f, 31.9f, 3.9f);
    }

    // --- parts ---

    /** The manner as a face on the plane z (front), eyes at height y, half width hw. */
    private static void face(Body o, float y, float z, float hw) {
        ModelBuilder b = o.b;
        // Features run from 0.4 in front of the face plane to 0.1 behind it, so they stand proud
        // of the surface and are not coplanar with it.
        float f = z - 0.4f, back = z + 0.1f;
        switch (o.in.mask()) {
            case 0 -> { // guarding: a dark visor band
                o.paint(Mat.DARK, Role.FACE);
                b.box(-hw + 0.3f, y - 1f, f, hw - 0.3f, y + 0.9f, back);
                // The visor's eyes sit 0.2 further forward so they show over the band.
                eyes(o, y, f - 0.2f, back, hw * 0.4f, 0.9f, 0.5f);
            }
            case 1 -> { // precise: one slit
                o.paint(Mat.GLOW, Role.FACE);
                b.box(-hw + 0.8f, y - 0.3f, f, hw - 0.8f, y + 0.3f, back);
            }
            case 2 -> { // inertial: a heavy jaw
                o.paint(Mat.SECONDARY, Role.FACE);
                b.box(-hw + 0.2f, y - hw * 0.9f, f, hw - 0.2f, y - 0.8f, back);
                eyes(o, y, f, back, hw * 0.45f, 0.7f, 0.7f);
            }
            case 3 -> { // swarming: three eyes
                eyes(o, y, f, back, hw * 0.5f, 0.7f, 0.7f);
                // eyes has just painted GLOW, so this third eye glows as well.
                b.box(-0.35f, y + 0.7f, f, 0.35f, y + 1.4f, back);
            }
            case 4 -> { // reactive: slanted eyes
                o.paint(Mat.GLOW, Role.FACE);
                for (int side = -1; side <= 1; side += 2) {
                    b.push();
                    b.translate(side * hw * 0.45f, y, 0);
                    b.rotateZ(side * 18f);
                    b.box(-0.9f, -0.3f, f, 0.9f, 0.3f, back);
                    b.pop();
                }
            }
            // Used for any mask outside 0 to 4.
            default -> eyes(o, y, f, back, hw * 0.45f, 0.8f, 0.6f);
        }
    }

    private static void eyes(Body o, float y, float f, float back, float dx, float w, float h) {
        o.paint(Mat.GLOW, Role.FACE);
        for (int side = -1; side <= 1; side += 2) {
            o.b.box(side * dx - w / 2, y - h / 2, f, side * dx + w / 2, y + h / 2, back);
        }
    }

    /** Growths of an element rising from (x,y,z) towards the back: spikes, crystals or fins. */
    private static void growth(Body o, String element, Mat mat, float x, float y, float z, int side) {
        // Empty or "pure" returns before any draw; a null element throws here.
        if (element.isEmpty() || element.equals("pure")) return;
        ModelBuilder b = o.b;
        o.paint(mat, Role.GROWTH);
        // There are 2 or 3 growths; each takes two more draws.
        int n = 2 + o.r.nextInt(2);
        for (int i = 0; i < n; i++) {
            // The first tilt is 0.3 to 0.5 and lengths are 2.5 to 4.5, each later growth tilting
            // 0.25 more and running 0.4 shorter.
            float tilt = 0.3f + 0.25f * i + (float) o.r.nextDouble() * 0.2f;
            float len = 2.5f + (float) o.r.nextDouble() * 2f - i * 0.4f;
            b.push();
            // Each later growth steps 0.9 further out on its side and 1.6 lower.
            b.translate(x + side * i * 0.9f, y - i * 1.6f, z);
            b.alignY(side * tilt, 1, 0.6f);
            switch (element) {
                case "frost", "stone", "void" -> b.prism(0, 0, 0, 1.4f, 1.4f, len, 0.9f, 0.9f);
                case "sprout", "flow", "echo" -> b.prism(0, 0, 0, 0.4f, 1.8f, len, 0.2f, 0.6f);
                // Any other element gets shards.
                default -> b.shard(0, 0, 0, 1.2f, 1.2f, len);
            }
            b.pop();
        }
    }

    /** The principle's sign as relief centred on (x,y), standing out of the plane z towards -Z. */
    private static void sign(Body o, float x, float y, float z, float cell, float depth) {
        o.b.push();
        o.b.translate(x, y, z);
        o.b.glyph(Glyphs.principle(o.in.principle()), cell, depth);
        o.b.pop();
    }

    /** The path ornament, spinning on its own bone around the vertical axis at height y. On the
     *  ground (armour) it stays flat below y 1. */
    private static void ornament(Body o, float y, float radius, boolean ground) {
        ModelBuilder b = o.b;
        o.on(Bone.ORNAMENT);
        o.pivot(Bone.ORNAMENT, 0, y, 0);
        o.paint(3, Mat.GLOW, Role.ORNAMENT);
        // This is drawn before the switch, so every ornament kind uses exactly one draw.
        float start = o.next(12, 30f);
        b.push();
        b.translate(0, y, 0);
        switch (o.in.ornament()) {
            case 1 -> b.ring(radius * 0.7f, 6, 0, 0.6f, 0.5f, start);   // small sanctuary: a small ring
            case 2 -> b.ring(radius, 10, 0, 0.7f, 0.5f, start);         // sanctuary: a halo
            case 3 -> b.ring(radius, 9, 3, 0.7f, 0.5f, start);          // condition: a broken ring
            case 4 -> {                                                  // synthesis: two rings
                b.ring(radius, 8, 0, 0.6f, 0.5f, start);
                // The inner ring is offset half a segment of eight (45° / 2).
                b.ring(radius * 0.65f, 8, 0, 0.5f, 0.5f, start + 22.5f);
            }
            default -> {                                                 // temporary: a mote
                if (ground) {
                    b.ring(radius, 12, 9, 0.6f, 0.4f, start);
                } else {
                    b.prism(0, 0, -1.2f, 0.2f, 0.2f, 0, 1.4f, 1.4f);
                    b.prism(0, 0, 0, 1.4f, 1.4f, 1.2f, 0.2f, 0.2f);
                }
            }
        }
        b.pop();
    }
}
