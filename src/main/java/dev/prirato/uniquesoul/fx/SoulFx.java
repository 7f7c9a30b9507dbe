package dev.prirato.uniquesoul.fx;

import dev.prirato.uniquesoul.profile.Element;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side particle shapes for soul skill effects, all drawn with {@link SoulParticleOptions}.
 *
 * <p>Shapes: beam, pulse, ring, burst, shockwave, dome, vortex, cube, cut and spiral. Each takes a
 * {@code color} that blends towards {@code fade} across the shape.
 *
 * <p>Particles sent through {@link #one} are thinned to one in three while {@link #quiet} is set;
 * particles sent through {@link #important} always go out, forced, to players within 64 blocks.
 */
public final class SoulFx {

    /**
     * When set, every particle emitted through {@link #one} is thinned to one in three.
     * Defaults off so effects show at full density.
     */
    public static boolean quiet = false;
    /**
     * Wraps on overflow; see one.
     */
    private static int quietCount;

    private SoulFx() {
    }

    /** A set of three colours used to build a {@link Style}. */
    public record Palette(int glow, int secondary, int spark) {
        /** The baseline palette. */
        public static final Palette DEFAULT = new Palette(0x35CFCC, 0x9F6CD0, 0xF8D769);
    }

    /**
     * A particle variant with its main {@code color} and the {@code fade} colour it blends towards.
     */
    public record Style(int variant, int color, int fade) {
    }

    /**
     * The style for an element: its own variant and colour, fading to a palette colour or a fixed one.
     * Without an element, the rune variant in the palette's glow fading to its spark.
     */
    public static Style style(Element e, Palette p) {
        // A null element falls back to the rune and palette style.
        if (e == null) return new Style(SoulParticleOptions.RUNE, p.glow(), p.spark());
        return switch (e) {
            case FROST -> new Style(SoulParticleOptions.FLAKE, e.color(), p.glow());
            case FLAME -> new Style(SoulParticleOptions.EMBER, e.color(), 0xFFD84A);
            case VOID -> new Style(SoulParticleOptions.RING, e.color(), p.glow());
            case SPARK -> new Style(SoulParticleOptions.STAR, e.color(), p.glow());
            case STONE -> new Style(SoulParticleOptions.SHARD, e.color(), p.secondary());
            case WIND -> new Style(SoulParticleOptions.WISP, e.color(), p.secondary());
            case FLOW -> new Style(SoulParticleOptions.DROP, e.color(), 0xBFEFFF);
            case SPROUT -> new Style(SoulParticleOptions.LEAF, e.color(), p.glow());
            case ECHO -> new Style(SoulParticleOptions.NOTE, e.color(), p.secondary());
        };
    }

    /** Builds the options for a single particle. */
    public static SoulParticleOptions options(int color, int fade, float size, int variant, int life) {
        return new SoulParticleOptions(color, fade, size, variant, life);
    }

    /** Broadcasts one particle; while {@link #quiet} is set only every third call emits. */
    public static void one(ServerLevel level, SoulParticleOptions o, Vec3 at, Vec3 v) {
        // The counter only advances while quiet is set and is shared by every shape, so thinning
        // is one in three across all calls, not per shape. After it wraps past Integer.MAX_VALUE,
        // negative values still hit zero on every third call.
        if (quiet && ++quietCount % 3 != 0) return;
        // A count of 0 makes sendParticles use v as the particle's velocity rather than a spread,
        // and the speed of 1.0 keeps it unscaled.
        level.sendParticles(o, at.x, at.y, at.z, 0, v.x, v.y, v.z, 1.0D);
    }

    /**
     * Sends one particle, forced, to every player within 64 blocks of {@code at}. Ignores
     * {@link #quiet}; used for the particles that define a shape. More expensive than {@link #one}.
     */
    public static void important(ServerLevel level, SoulParticleOptions o, Vec3 at, Vec3 v) {
        for (ServerPlayer vp : level.players()) {
            // Comparing squared distances avoids a square root; a player at exactly 64 blocks is
            // skipped.
            if (vp.distanceToSqr(at) >= 64.0D * 64.0D) continue;
            // The true flag forces the particle past the client's distance and particle-setting
            // limits. The packet goes to this one player.
            level.sendParticles(vp, o, true, at.x, at.y, at.z, 0, v.x, v.y, v.z, 1.0D);
        }
    }

    /**
     * A ground ring at {@code c} sent, forced, to a single viewer only. The ring stops a little short
     * of closing.
     */
    public static void ringFor(ServerPlayer vp, ServerLevel level, Vec3 c,
                                double radius, int color, int fade, int variant) {
        int n = Math.max(8, (int) (radius * 9));
        for (int i = 0; i < n; i++) {
            // The break leaves the ring open. At radius 2, n is 18 and points 0 to 15 are drawn,
            // about 89% of the circle.
            if (i > n * 0.88) break;
            double a = Mth.TWO_PI * i / n;
            Vec3 p = c.add(Math.cos(a) * radius, 0.08, Math.sin(a) * radius);
            // The fraction i / n stays below 0.88 here, so the ring never fully reaches the fade
            // colour.
            int col = lerp(color, fade, (float) i / n);
            SoulParticleOptions o = options(col, fade, (i % 4 == 0) ? 1.8f : 1.1f, (i % 4 == 0) ? variant : SoulParticleOptions.MOTE, 22);
            level.sendParticles(vp, o, true, p.x, p.y, p.z, 0, 0, 0, 0, 1.0D);
        }
    }

    /** A burst of {@code count} particles fanned from {@code at} outward at {@code speed} — every direction, so it reads from any angle. */
    public static void burst(ServerLevel level, Vec3 at, int color, int fade, int variant, int count, double speed) {
        RandomSource rnd = level.random;
        for (int i = 0; i < count; i++) {
            // Normalising a Gaussian draw gives an even spread of directions. Scaling y by 0.8
            // first flattens the burst slightly.
            Vec3 d = new Vec3(rnd.nextGaussian(), rnd.nextGaussian() * 0.8, rnd.nextGaussian()).normalize();
            float size = 1.2F + rnd.nextFloat() * 1.3F;
            // Speed varies from 0.5 to 1.5 times speed, and life from 14 to 23 ticks.
            one(level, options(color, fade, size, variant, 14 + rnd.nextInt(10)), at, d.scale(speed * (0.5 + rnd.nextDouble())));
        }
        // A bright stationary core so the burst point itself is unmissable from any angle.
        one(level, options(color, fade, 4.5F, SoulParticleOptions.MOTE, 8), at, Vec3.ZERO);
    }

    /** A line from {@code from} to {@code to}. {@code color} is the near end, fading to {@code fade} at the far end. */
    public static void beam(ServerLevel level, Vec3 from, Vec3 to, int color, int fade, int variant, double density) {
        Vec3 span = to.subtract(from);
        double len = span.length();
        // The loop covers steps + 1 points, both ends included. At length 5 and density 2 that is
        // 11 points. The minimum of 2 still draws three points when from equals to.
        int steps = Math.max(2, (int) (len * density));
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / (float) steps;
            Vec3 p = from.add(span.scale(t));
            int colour = lerp(color, fade, t);
            // Size swells from 1.0 at the ends to 1.6 at the midpoint.
            SoulParticleOptions o = options(colour, fade, 1.0F + 0.6F * Mth.sin(t * Mth.PI), (i % 3 == 0) ? variant : SoulParticleOptions.MOTE, 10);
            // Every third point is forced so the line stays visible when quieted.
            if (i % 3 == 0) important(level, o, p, new Vec3(0, 0.01, 0));
            else one(level, o, p, new Vec3(0, 0.01, 0));
        }
    }

    /** Four particles starting near {@code from} and travelling towards {@code at}. */
    public static void pulse(ServerLevel level, Vec3 from, Vec3 at, int color, int fade) {
        Vec3 delta = at.subtract(from);
        for (int i = 0; i < 4; i++) {
            // Spawn points cover only the first 36% of the way (0, 0.12, 0.24, 0.36). Each then
            // moves 8% of the full distance per tick.
            Vec3 p = from.add(delta.scale(i * 0.12));
            one(level, options(color, fade, 2.2F, SoulParticleOptions.STAR, 12), p, delta.scale(0.08));
        }
    }

    /**
     * A horizontal ring at {@code c} just above the ground, stopping a little short of closing.
     * Every other point is forced. With {@code up}, every third point also sends a rising wisp.
     */
    public static void ring(ServerLevel level, Vec3 c, double r, int color, int fade, int variant, boolean up) {
        int n = Math.max(10, (int) (r * 9));
        for (int i = 0; i < n; i++) {
            if (i > n * 0.88) break;
            double a = Mth.TWO_PI * i / n;
            Vec3 p = c.add(Math.cos(a) * r, 0.08, Math.sin(a) * r);
            int col = lerp(color, fade, (float) i / n);
            SoulParticleOptions o = options(col, fade, (i % 4 == 0) ? 2.0f : 1.2f, (i % 4 == 0) ? variant : SoulParticleOptions.MOTE, 16);
            if (i % 2 == 0) important(level, o, p, Vec3.ZERO);
            else one(level, o, p, Vec3.ZERO);
            // The wisps go through one, so quiet thins them.
            if (up && i % 3 == 0) one(level, options(col, fade, 1.4F, SoulParticleOptions.WISP, 22), p, new Vec3(0, 0.06, 0));
        }
    }

    /** A flat front of 28 particles racing outward from {@code at} at {@code speed} blocks per tick. */
    public static void shockwave(ServerLevel level, Vec3 at, double speed, int color, int fade, int variant) {
        int ray = 28;
        for (int i = 0; i < ray; i++) {
            double a = Mth.TWO_PI * i / ray;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            int col = lerp(color, fade, (float) i / ray);
            one(level, options(col, fade, 1.8F, (i % 2 == 0) ? variant : SoulParticleOptions.STAR, 12),
                    at.add(dir.scale(0.4)).add(0, 0.2, 0), dir.scale(speed));
        }
    }

    /** A shell around {@code c} at {@code radius}, cut off a little below the middle. Fibonacci-point spread. */
    public static void dome(ServerLevel level, Vec3 c, double radius, int color, int fade, int variant, int n) {
        // The golden angle, about 2.40 radians, spreads successive points evenly around the axis.
        double phi = Math.PI * (3 - Math.sqrt(5D)); // golden angle
        for (int i = 0; i < n; i++) {
            // An n of 1 divides 0 by 0 and gives NaN, so n must be at least 2. An n of 0 or less
            // draws nothing.
            double y = 1 - (double) i / (n - 1) * 2; // 1 -> -1
            double rr = Math.sqrt(1 - y * y);
            double theta = phi * i;
            Vec3 p = c.add(Math.cos(theta) * rr * radius, y * radius, Math.sin(theta) * rr * radius);
            // Skipped points still use up their index, so the even/odd forcing pattern holds
            // across the whole sphere.
            if (y < -0.2) continue; // skip the lower part of the sphere
            // Colour runs by height: about 40% of the way to fade at the cut-off (y = -0.2), and
            // fully fade at the top.
            int col = lerp(color, fade, (float) (y + 1) / 2F);
            SoulParticleOptions o = options(col, fade, 1.6F, variant, 18);
            // Every other point is forced so the shell keeps its shape when quieted.
            if (i % 2 == 0) important(level, o, p, Vec3.ZERO);
            else one(level, o, p, Vec3.ZERO);
        }
    }

    /**
     * Particles placed around {@code c} at {@code radius}, rotated by {@code phase}, each moving
     * inward towards a point one block above {@code c} while swirling around it.
     */
    public static void vortex(ServerLevel level, Vec3 c, double radius, int color, int fade, int variant, int n, double phase) {
        for (int i = 0; i < n; i++) {
            double a = phase + Mth.TWO_PI * i / n;
            // Heights cycle 0.3, 0.8 and 1.3 above c.
            Vec3 p = c.add(Math.cos(a) * radius, 0.3 + i % 3 * 0.5, Math.sin(a) * radius);
            Vec3 inward = c.add(0, 1, 0).subtract(p).normalize().scale(0.12);
            // The tangent points towards increasing angle, so the swirl turns the same way as
            // phase grows.
            Vec3 swirl = new Vec3(-Math.sin(a), 0, Math.cos(a)).scale(0.08);
            one(level, options(color, fade, 1.5F, variant, 14), p, inward.add(swirl));
        }
    }

    /**
     * A rising spiral around {@code base}: 24 particles climbing {@code height} over two turns at
     * {@code radius}.
     */
    public static void spiral(ServerLevel level, Vec3 base, double radius, double height, int color, int fade, int variant) {
        int density = 24;
        for (int i = 0; i < density; i++) {
            double t = (double) i / density;
            // t stays below 1, so the last particle sits at 23/24 of height and just short of the
            // second full turn.
            double a = t * Mth.TWO_PI * 2.0;
            Vec3 p = base.add(Math.cos(a) * radius, t * height, Math.sin(a) * radius);
            int col = lerp(color, fade, (float) t);
            one(level, options(col, fade, 1.5F, (i % 4 == 0) ? variant : SoulParticleOptions.MOTE, 18), p, new Vec3(0, 0.02, 0));
        }
    }

    /** A cut line from {@code a} to {@code b}, every point forced. */
    public static void cut(ServerLevel level, Vec3 a, Vec3 b, int color, int fade) {
        Vec3 ab = b.subtract(a);
        // Four points per block, with at least 3 segments.
        int n = Math.max(3, (int) (ab.length() * 4));
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            Vec3 p = a.add(ab.scale(t));
            int col = lerp(color, fade, (float) t);
            important(level, options(col, fade, 1.6F, SoulParticleOptions.SHARD, 14), p, new Vec3(0, 0.05, 0));
        }
    }

    /** The edge frame of a cube at centre {@code c}, half-side {@code h}. */
    public static void cube(ServerLevel level, Vec3 c, double h, int color, int fade, int variant) {
        int seg = Math.max(3, (int) (h * 3));
        double[] es = {-h, h};
        // Each of the four (y, z) corner pairs sends one edge along each axis, covering all 12
        // edges. That is 12 × (seg + 1) forced points, with corners sent more than once.
        for (double y : es) for (double z : es) for (int i = 0; i <= seg; i++) { // 3 edge axes x 4 corners x seg
            double t = -h + (2 * h) * i / seg;
            // Every point forced so the frame stays whole when quieted.
            important(level, options(color, fade, 1.4F, (i % 2 == 0) ? variant : SoulParticleOptions.MOTE, 14), c.add(t, y, z), Vec3.ZERO);
            important(level, options(color, fade, 1.4F, (i % 2 == 0) ? variant : SoulParticleOptions.MOTE, 14), c.add(z, y, t), Vec3.ZERO);
            important(level, options(color, fade, 1.4F, (i % 2 == 0) ? variant : SoulParticleOptions.MOTE, 14), c.add(y, t, z), Vec3.ZERO);
        }
    }

    /** Linear palette lerp in 8-bit. */
    public static int lerp(int a, int b, float t) {
        // Each channel is truncated to an int. Bits above the low 24, such as alpha, are dropped.
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bb = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | bb;
    }
}
