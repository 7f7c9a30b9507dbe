/*
 * Shows a rotatable 3D crystal built from a soul profile stored in one NBT tag. Around it are
 * polarity rings, element marks, an optional comparison crystal, a hover info panel and a timeline
 * slider. The constructor turns each stored snapshot into a double[][] frame and appends the
 * current profile as the last frame. Each render call applies rotation momentum, blends the frames
 * around the timeline and builds a view matrix. It then draws the meshes through raw vertex
 * buffers and projects anchor points to screen space to choose the hover target that drawPanel
 * reads later in the same call. Input handlers only change yaw, pitch, zoom, the timeline and the
 * drag flags, and the next frame picks these up.
 */
package dev.prirato.uniquesoul.client.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.prirato.uniquesoul.client.ClientSoulState;
import dev.prirato.uniquesoul.client.UiStyle;
import dev.prirato.uniquesoul.core.SoulConfig;
import dev.prirato.uniquesoul.profile.Axis;
import dev.prirato.uniquesoul.profile.Element;
import dev.prirato.uniquesoul.profile.Polarity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The mirror screen: a rotatable crystal of the soul profile with polarity rings, element
 * marks and an optional comparison with another soul or the awakening snapshot.
 * Drag to rotate, scroll or +/- to zoom, arrows to turn, double-click to reset; a timeline
 * steps through the saved snapshots and toggles switch each layer on its own.
 * Under reduced motion the timeline jumps between frames instead of interpolating.
 */
public class MirrorScreen extends Screen {
    /**
     * Ray length in model units is RAY_BASE plus share times RAY_SCALE, so a share of 0.25 gives
     * 0.25 + 0.75 = 1.0 and a zero share still leaves a short stub.
     */
    private static final float RAY_BASE = 0.25f;
    private static final float RAY_SCALE = 3.0f;
    /**
     * Width of the right-hand column that holds the info panel and the buttons; the canvas, slider
     * and click area all lie to the left of it.
     */
    private static final int PANEL_W = 150;

    private final CompoundTag data;
    private final List<double[][]> snapshots = new ArrayList<>(); // each: [shares, raw, pol, breadth, elements, traces, play]
    /**
     * Frame for the awakening snapshot; it stays null when the tag has no "awakening" entry, and
     * then no comparison crystal or waymark is drawn for it.
     */
    private double[][] awakening;
    private double[][] self;

    private float yaw = 35f;
    private float pitch = 20f;
    /**
     * Angular velocity in degrees per rendered frame, set by the last drag step and damped in
     * render() so the crystal coasts after the mouse is released.
     */
    private float yawSpeed;
    private float pitchSpeed;
    private float zoom = 1.0f;
    /**
     * Ranges from 0 to snapshots.size() - 1; the integer part picks a frame and the fraction is
     * the blend toward the next frame.
     */
    private double timeline;       // fractional frame index
    private boolean showAxes = true;
    private boolean showPolarities = true;
    private boolean showElements = true;
    private boolean showSpark = true;
    private boolean compare;

    private boolean dragging;
    private boolean draggingSlider;
    /**
     * Time of the previous canvas press in epoch milliseconds, used to detect a double-click.
     */
    private long lastClick;
    /**
     * Chosen again on every render as "axis:i", "element:i", "polarity:i", "core" or empty, and
     * drawPanel parses it to pick its content.
     */
    private String hover = "";

    public MirrorScreen(CompoundTag data) {
        super(Component.translatable("uniquesoul.screen.mirror"));
        this.data = data;
        // Stored snapshots come first in tag order, and the current profile is appended last, so
        // the list is never empty and its final frame is the live state.
        for (Tag t : data.getList("snapshots", Tag.TAG_COMPOUND)) snapshots.add(read((CompoundTag) t));
        snapshots.add(read(data.getCompound("current")));
        if (data.contains("awakening")) awakening = read(data.getCompound("awakening"));
        if (data.contains("self")) {
            self = read(data.getCompound("self"));
            // A compared soul switches the comparison layer on from the start.
            compare = true;
        }
        // Opens on the newest frame, the current profile.
        timeline = snapshots.size() - 1;
    }

    /**
     * Packs one snapshot into the seven-slot layout that every other method indexes by position;
     * the long "play" value is widened to double so it fits the array.
     */
    private static double[][] read(CompoundTag t) {
        return new double[][]{
                list(t, "shares"), list(t, "raw"), list(t, "polarities"),
                {t.getDouble("breadth")}, list(t, "elements"), list(t, "traces"), {t.getLong("play")}};
    }

    /**
     * Copies a tag list of doubles into a plain array whose length is taken from the tag list.
     */
    private static double[] list(CompoundTag t, String key) {
        ListTag l = t.getList(key, Tag.TAG_DOUBLE);
        double[] v = new double[l.size()];
        for (int i = 0; i < v.length; i++) v[i] = l.getDouble(i);
        return v;
    }

    /**
     * Checks that the client config spec is loaded before reading the flag, so an unloaded config
     * counts as motion allowed.
     */
    private boolean reducedMotion() {
        return SoulConfig.CLIENT_SPEC.isLoaded() && SoulConfig.REDUCED_MOTION.get();
    }

    /** The log entry at the timeline: frames interpolate by default, snap when reduced motion. */
    private double[][] profile() {
        // Example: timeline 1.25 gives a = 1, b = 2 and t = 0.25, so a value of 0.2 in frame 1 and
        // 0.6 in frame 2 blends to 0.2 + 0.4 × 0.25 = 0.3.
        int a = (int) Math.floor(timeline);
        // On the last frame b is clamped to a itself, so t adds nothing.
        int b = Math.min(snapshots.size() - 1, a + 1);
        // Under reduced motion t is 0, so the floor frame is shown unchanged.
        double t = reducedMotion() ? 0 : timeline - a;
        double[][] pa = snapshots.get(Math.max(0, a));
        double[][] pb = snapshots.get(b);
        double[][] out = new double[pa.length][];
        for (int k = 0; k < pa.length; k++) {
            out[k] = new double[pa[k].length];
            for (int i = 0; i < pa[k].length; i++) {
                // If frame b has a shorter array, the missing values are taken from frame a, so
                // that slot stays constant rather than failing.
                double vb = i < pb[k].length ? pb[k][i] : pa[k][i];
                out[k][i] = pa[k][i] + (vb - pa[k][i]) * t;
            }
        }
        return out;
    }

    @Override
    protected void init() {
        String[] layers = {"uniquesoul.mirror.axes", "uniquesoul.mirror.polarities", "uniquesoul.mirror.elements",
                "uniquesoul.mirror.spark", "uniquesoul.mirror.compare"};
        // The toggle buttons sit at the bottom of the right column: five rows of 22 px fill the
        // 110 px block above an 8 px margin.
        int x = width - PANEL_W - 8;
        int y = height - 8 - 110;
        for (int i = 0; i < layers.length; i++) {
            final int k = i;
            addRenderableWidget(new Widgets.SoulButton(x + 8, y + i * 22, 134,
                    layerLabel(k, layers[k]), false, b -> {
                switch (k) {
                    case 0 -> showAxes = !showAxes;
                    case 1 -> showPolarities = !showPolarities;
                    case 2 -> showElements = !showElements;
                    case 3 -> showSpark = !showSpark;
                    default -> compare = !compare;
                }
                b.setMessage(layerLabel(k, layers[k]));
            }));
        }
        CompoundTag artifact = data.getCompound("artifact");
        // The read button only appears when the artifact is usable; it sits 26 px above the
        // toggles, and drawPanel shortens the panel by the same amount.
        if (artifact.getBoolean("usable")) {
            // A positive tuning value switches the button to the force variant, which shows the
            // crack value and sends "force" with the action.
            boolean tuning = artifact.getLong("tuning") > 0;
            Component label = tuning
                    ? Component.translatable("uniquesoul.mirror.force", artifact.getInt("crack"))
                    : Component.translatable("uniquesoul.mirror.read");
            var read = addRenderableWidget(new Widgets.SoulButton(x + 8, y - 26, 134, label, !tuning, b ->
                    WorldScreens.action("mirror_read", 0L, tuning ? "force" : "")));
            read.setTooltip(Tooltip.create(tuning
                    ? Component.translatable("uniquesoul.mirror.force_tip", artifact.getInt("crack"),
                    Math.max(1L, artifact.getLong("tuning") / 1200L))
                    : Component.translatable("uniquesoul.mirror.read_tip")));
        }
    }

    /**
     * Reads the same flags as the init handler, in the same index order; the two switches must
     * stay aligned.
     */
    private Component layerLabel(int k, String key) {
        boolean on = switch (k) {
            case 0 -> showAxes;
            case 1 -> showPolarities;
            case 2 -> showElements;
            case 3 -> showSpark;
            default -> compare;
        };
        return Component.translatable(key).append(on ? " ✓" : " ·");
    }

    private static Vector3f dir(int axis) {
        // Bit 0 of the octant index sets the x sign, bit 1 the y sign and bit 2 the z sign; for
        // example index 5 (binary 101) points at (1, -1, 1) / √3.
        float x = (axis & 1) == 0 ? -1 : 1;
        float y = (axis & 2) == 0 ? -1 : 1;
        float z = (axis & 4) == 0 ? -1 : 1;
        return new Vector3f(x, y, z).normalize();
    }

    private static Vector3f vertex(double[] shares, int axis) {
        return dir(axis).mul(RAY_BASE + (float) shares[axis] * RAY_SCALE);
    }

    /** Faces of the octant cube: each groups the four octants that share one axis sign. */
    private static final int[][] FACES = {
            {0, 2, 6, 4}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 3, 7, 6}, {0, 1, 3, 2}, {4, 5, 7, 6}};
    /**
     * Twelve cube edges, each joining two octants whose indices differ in exactly one bit.
     */
    private static final int[][] EDGES = {
            {0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}};

    private Matrix4f view(GuiGraphics g) {
        // The canvas lies between the 8 px left margin and the panel column, and the crystal is
        // centred in it.
        int areaW = width - PANEL_W - 16;
        float cx = 8 + areaW / 2f;
        float cy = height / 2f;
        // Pixels per model unit; for example a 400 px canvas and a 300 px height give 300 × 0.16 =
        // 48 at zoom 1.
        float scale = Math.min(areaW, height) * 0.16f * zoom;
        Matrix4f m = new Matrix4f(g.pose().last().pose());
        // The z offset of 300 lifts the mesh in front of the GUI layers drawn earlier in this
        // pose.
        m.translate(cx, cy, 300f);
        m.scale(scale, -scale, scale); // flip y so model up is screen up
        // Yaw turns the model about its vertical axis first, then pitch tilts the result.
        m.rotate(new Quaternionf().rotateX((float) Math.toRadians(pitch)).rotateY((float) Math.toRadians(yaw)));
        return m;
    }

    /**
     * Copies the input point so the caller's vector is left unchanged, and returns GUI coordinates
     * used for labels and hit tests.
     */
    private static Vector3f project(Matrix4f m, Vector3f p) {
        return m.transformPosition(new Vector3f(p));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, width, height, UiStyle.CANVAS); // nightly-sky backdrop
        // Momentum applies only while not dragging; under reduced motion the stored speeds are
        // never applied, so nothing spins on its own.
        if (!dragging && !reducedMotion()) {
            yaw += yawSpeed;
            pitch = Math.max(-80, Math.min(80, pitch + pitchSpeed));
            // Speed decays by 8 % per rendered frame, so the coast length depends on the frame
            // rate.
            yawSpeed *= 0.92f;
            pitchSpeed *= 0.92f;
        }
        double[][] p = profile();
        Matrix4f m = view(g);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth testing is off, so draw order alone decides what covers what: comparison first,
        // then the crystal, rings, threads and core on top. Culling is off so back faces of the
        // translucent crystal still show.
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // Falls back to the teal glow when no soul spec is available.
        int glow = ClientSoulState.spec() == null ? 0x35cfcc : ClientSoulState.spec().look().glowColor();
        double breadth = p[3][0];

        // The compared soul, or else the awakening snapshot, drawn muted behind the running profile.
        if (compare && self != null) drawCrystal(m, self[0], 0xe9ac36, 0.16f, true);
        else if (compare && awakening != null) drawCrystal(m, awakening[0], 0xd8c2ec, 0.10f, false);
        // The crystal: one ray per octant; the fill fades as breadth grows.
        if (showAxes) drawCrystal(m, p[0], 0x35cfcc, (float) (0.55 - 0.4 * breadth), true);
        // The polarity rings, one per polarity.
        if (showPolarities) drawRings(m, p[2]);
        // Threads from the core to the two signature elements.
        if (showElements) drawElementThreads(m, p[4]);
        drawCore(m, glow);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();

        hover = "";
        // Squared screen distance, so only a target within 10 px can become the hover; a later
        // target wins only when it is strictly closer.
        double best = 100;
        // Axis labels with hit targets.
        if (showAxes) for (Axis a : Axis.values()) {
            // Labels are placed 12 % beyond the ray tip so they clear the vertex.
            Vector3f s = project(m, vertex(p[0], a.ordinal()).mul(1.12f));
            Component label = Component.translatable("uniquesoul.axis." + a.id());
            g.drawString(font, label, (int) s.x - font.width(label) / 2, (int) s.y - 4, UiStyle.TEXT, false);
            double d = dist2(s, mouseX, mouseY);
            if (d < best) { best = d; hover = "axis:" + a.ordinal(); }
        }
        // Elements: marks whose size is the show value.
        if (showElements) for (Element e : Element.values()) {
            Vector3f s = project(m, elementPos(e));
            // Mark half-size is 2 to 8 px. Example: a value of 0.1 gives min(1, 0.3) × 6 = 1.8,
            // which rounds to 2, for a half-size of 4. Any value of 1/3 or more reaches the cap of
            // 8.
            int size = 2 + (int) Math.round(Math.min(1.0, p[4][e.ordinal()] * 3) * 6);
            int col = 0xff000000 | e.color();
            g.fill((int) s.x - size, (int) s.y - size, (int) s.x + size, (int) s.y + size, col);
            // The inset fill lightens the inside of the mark and leaves a 1 px colored rim.
            g.fill((int) s.x - size + 1, (int) s.y - size + 1, (int) s.x + size - 1, (int) s.y + size - 1,
                    0x40ffffff);
            // Only the first character of the translated element name is drawn under the mark.
            String sign = Component.translatable("uniquesoul.element." + e.id()).getString().substring(0, 1);
            g.drawString(font, sign, (int) s.x - font.width(sign) / 2, (int) s.y + size + 1, UiStyle.TEXT_MUTED, false);
            double d = dist2(s, mouseX, mouseY);
            if (d < best) { best = d; hover = "element:" + e.ordinal(); }
        }
        if (showPolarities) for (Polarity pol : Polarity.values()) {
            // The marker sits on the ring at the angle encoded by the polarity value, so it moves
            // along the ring as the timeline changes.
            Vector3f s = project(m, polarityMarker(pol, p[2][pol.ordinal()]));
            g.fill((int) s.x - 3, (int) s.y - 3, (int) s.x + 3, (int) s.y + 3, UiStyle.AMBER);
            double d = dist2(s, mouseX, mouseY);
            if (d < best) { best = d; hover = "polarity:" + pol.ordinal(); }
        }
        Vector3f core = project(m, new Vector3f());
        // The core wins only within 6 px and only when it is closer than every other target.
        if (dist2(core, mouseX, mouseY) < Math.min(best, 36)) hover = "core";

        // Must follow the hit tests above, since the panel reads the hover string they just set.
        drawPanel(g, p, mouseX, mouseY);
        drawSlider(g);
        super.render(g, mouseX, mouseY, partial);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The nightly sky is painted in render() under everything — no opaque blur here.
    }

    private static double dist2(Vector3f s, double x, double y) {
        return (s.x - x) * (s.x - x) + (s.y - y) * (s.y - y);
    }

    private void drawCrystal(Matrix4f m, double[] shares, int rgb, float alpha, boolean edges) {
        BufferBuilder faces = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR);
        int r = (rgb >> 16) & 0xff;
        int gr = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        // Alpha is clamped to 0.05 through 0.9 before scaling to a byte, so even a full-breadth
        // crystal keeps a faint fill.
        int a = (int) (Math.max(0.05, Math.min(0.9, alpha)) * 255);
        for (int[] f : FACES) {
            Vector3f v0 = vertex(shares, f[0]);
            Vector3f v1 = vertex(shares, f[1]);
            Vector3f v2 = vertex(shares, f[2]);
            Vector3f v3 = vertex(shares, f[3]);
            // Each quad face is split along its v0–v2 diagonal into two triangles.
            tri(faces, m, v0, v1, v2, r, gr, b, a);
            tri(faces, m, v0, v2, v3, r, gr, b, a);
        }
        draw(faces);

        BufferBuilder lines = Tesselator.getInstance().begin(VertexFormat.Mode.DEBUG_LINES,
                DefaultVertexFormat.POSITION_COLOR);
        // One edge of the crystal stands out as the spark detail, chosen by the "spark_detail" value.
        int sparkEdge = Math.floorMod(data.getLong("spark_detail"), EDGES.length);
        for (int i = 0; i < EDGES.length; i++) {
            // Only crystals drawn with edges can show the spark, so the muted awakening crystal
            // never does.
            boolean spark = edges && showSpark && i == sparkEdge;
            int col = spark ? 0xe9ac36 : (edges ? 0xd8c2ec : 0x9f6cd0);
            line(lines, m, vertex(shares, EDGES[i][0]), vertex(shares, EDGES[i][1]), col, spark ? 255 : 200);
        }
        // Spokes from the centre to all eight ray tips are drawn only for edged crystals.
        if (edges) for (int i = 0; i < 8; i++) {
            line(lines, m, new Vector3f(), vertex(shares, i), 0xbea2d3, 140);
        }
        draw(lines);
    }

    private void drawRings(Matrix4f m, double[] polarities) {
        BufferBuilder lines = Tesselator.getInstance().begin(VertexFormat.Mode.DEBUG_LINES,
                DefaultVertexFormat.POSITION_COLOR);
        for (Polarity pol : Polarity.values()) {
            Vector3f prev = null;
            // 49 points give 48 segments; the last point at 2π lands on the first, which closes
            // the loop.
            for (int i = 0; i <= 48; i++) {
                double t = Math.PI * 2 * i / 48;
                Vector3f p = ringPoint(pol, t);
                if (prev != null) line(lines, m, prev, p, 0x9f6cd0, 110);
                prev = p;
            }
        }
        draw(lines);
    }

    /** A point at angle t on the ring of the given polarity; each polarity has its own plane. */
    private static Vector3f ringPoint(Polarity pol, double t) {
        // Every ring has radius 1.35 and is centred on the core.
        float r = 1.35f;
        float c = (float) Math.cos(t) * r;
        float s = (float) Math.sin(t) * r;
        return switch (pol) {
            case TEMPO -> new Vector3f(c, s, 0);
            case RISK -> new Vector3f(0, c, s);
            case DISTANCE -> new Vector3f(c, 0, s);
            // The remaining polarities share a plane tilted 45° between y and z; the 0.7071
            // factors split the sine part so the radius stays 1.35.
            default -> new Vector3f(c, s * 0.7071f, s * 0.7071f);
        };
    }

    private static Vector3f polarityMarker(Polarity pol, double value) {
        // Example: a value of 1 places the marker a quarter turn along its ring, -1 a quarter turn
        // the other way, and 0 at the ring's start point.
        return ringPoint(pol, value * Math.PI / 2); // the value maps to an angle of value · π/2
    }

    /** Element marks sit evenly on a ring just below the centre of the crystal. */
    private static Vector3f elementPos(Element e) {
        // Marks are spaced evenly by ordinal at radius 1.9, which is wider than the polarity
        // rings.
        double t = Math.PI * 2 * e.ordinal() / Element.COUNT;
        return new Vector3f((float) Math.cos(t) * 1.9f, -0.20f, (float) Math.sin(t) * 1.9f);
    }

    private void drawElementThreads(Matrix4f m, double[] shares) {
        // Lines from the core to the two signature elements, in their own colors.
        BufferBuilder lines = Tesselator.getInstance().begin(VertexFormat.Mode.DEBUG_LINES,
                DefaultVertexFormat.POSITION_COLOR);
        for (String key : new String[]{"element1", "element2"}) {
            String id = data.getString(key);
            // An empty id means that signature element is not set and gets no thread.
            if (id.isEmpty()) continue;
            Element e = Element.byId(id);
            line(lines, m, new Vector3f(), elementPos(e), e.color(), 220);
        }
        draw(lines);
    }

    private void drawCore(Matrix4f m, int rgb) {
        BufferBuilder faces = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR);
        float r = 0.14f;
        // Six points on the axes at distance 0.14, joined by the eight triangles below into an
        // octahedron.
        Vector3f[] o = {new Vector3f(r, 0, 0), new Vector3f(-r, 0, 0), new Vector3f(0, r, 0),
                new Vector3f(0, -r, 0), new Vector3f(0, 0, r), new Vector3f(0, 0, -r)};
        int[][] tris = {{0, 2, 4}, {4, 2, 1}, {1, 2, 5}, {5, 2, 0}, {0, 4, 3}, {4, 1, 3}, {1, 5, 3}, {5, 0, 3}};
        for (int[] t : tris) tri(faces, m, o[t[0]], o[t[1]], o[t[2]],
                (rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, 230);
        draw(faces);
    }

    private static void draw(BufferBuilder builder) {
        MeshData mesh = builder.build();
        // An empty builder, such as drawElementThreads with neither element set, may yield no
        // mesh; the null check then skips the upload.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    private static void tri(BufferBuilder b, Matrix4f m, Vector3f a, Vector3f c, Vector3f d,
                            int r, int g, int bl, int al) {
        b.addVertex(m, a.x, a.y, a.z).setColor(r, g, bl, al);
        b.addVertex(m, c.x, c.y, c.z).setColor(r, g, bl, al);
        b.addVertex(m, d.x, d.y, d.z).setColor(r, g, bl, al);
    }

    private static void line(BufferBuilder b, Matrix4f m, Vector3f a, Vector3f c, int rgb, int al) {
        b.addVertex(m, a.x, a.y, a.z).setColor((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, al);
        b.addVertex(m, c.x, c.y, c.z).setColor((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, al);
    }

    private void drawPanel(GuiGraphics g, double[][] p, int mouseX, int mouseY) {
        int x = width - PANEL_W - 8;
        int y = 8;
        // The panel fills the column down to the toggle block and stops 26 px higher when the read
        // button is present.
        int h = height - 16 - 110 - 4 - (data.getCompound("artifact").getBoolean("usable") ? 26 : 0);
        UiStyle.window(g, x, y, PANEL_W, h);
        g.drawString(font, Component.translatable("uniquesoul.mirror.title", data.getString("name")),
                x + 8, y + 8, UiStyle.TEXT, false);
        if (self != null && compare) g.drawString(font,
                Component.translatable("uniquesoul.mirror.compare_legend", data.getString("self_name")),
                x + 8, y + h - 14, UiStyle.AMBER, false);

        int ty = y + 22;
        int w = PANEL_W - 16;
        // The reference frame for deltas is the one before the floor frame. At timeline 0 it is
        // frame 0, and with only one frame it is the shown profile, so every delta reads +0.0%.
        double[][] previous = snapshots.size() > 1
                ? snapshots.get(Math.max(0, (int) Math.floor(timeline) - 1)) : p;
        if (hover.startsWith("axis:")) {
            // The offset 5 skips the "axis:" prefix; likewise 8 skips "element:" and 9 skips
            // "polarity:".
            int i = Integer.parseInt(hover.substring(5));
            Axis a = Axis.values()[i];
            // The value returned by wrapped is taken as the y for the next line, so the entries
            // stack downward.
            ty = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.axis." + a.id()),
                    x + 8, ty, w, UiStyle.TEXT) + 2;
            ty = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.mirror.share",
                    pct(p[0][i]), num(p[1][i]), delta(p[0][i] - previous[0][i])), x + 8, ty, w, UiStyle.TEXT_MUTED) + 4;
            // Lists the sources stored under this axis id, each with its raw value and share.
            ListTag sources = data.getCompound("sources").getList(a.id(), Tag.TAG_COMPOUND);
            for (int k = 0; k < sources.size(); k++) {
                CompoundTag s = sources.getCompound(k);
                ty = UiStyle.wrapped(g, font, Component.literal(s.getString("label") + ": "
                        + num(s.getDouble("raw")) + " — " + pct(s.getDouble("share"))),
                        x + 8, ty, w, UiStyle.RESONANCE) + 1;
            }
        } else if (hover.startsWith("element:")) {
            int i = Integer.parseInt(hover.substring(8));
            Element e = Element.values()[i];
            ty = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.element." + e.id()),
                    x + 8, ty, w, UiStyle.argb(e.color())) + 2;
            UiStyle.wrapped(g, font, Component.translatable("uniquesoul.mirror.trace",
                    num(p[5].length > i ? p[5][i] : 0), pct(p[4][i]), delta(p[4][i] - previous[4][i])),
                    x + 8, ty, w, UiStyle.TEXT_MUTED);
        } else if (hover.startsWith("polarity:")) {
            int i = Integer.parseInt(hover.substring(9));
            Polarity pol = Polarity.values()[i];
            ty = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.polarity." + pol.id()),
                    x + 8, ty, w, UiStyle.AMBER) + 2;
            UiStyle.wrapped(g, font, Component.translatable("uniquesoul.mirror.polarity",
                    String.format(Locale.ROOT, "%+.2f", p[2][i]),
                    Component.translatable("uniquesoul.polarity." + pol.id() + ".neg"),
                    Component.translatable("uniquesoul.polarity." + pol.id() + ".pos")),
                    x + 8, ty, w, UiStyle.TEXT_MUTED);
        } else if (hover.equals("core")) {
            ty = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.mirror.core"),
                    x + 8, ty, w, UiStyle.TEXT) + 2;
            ListTag core = data.getList("core", Tag.TAG_DOUBLE);
            // Shows only the axes that have an entry in the "core" list, in rows of 10 px.
            for (Axis a : Axis.values()) if (a.ordinal() < core.size()) {
                g.drawString(font, Component.translatable("uniquesoul.axis." + a.id())
                        .append(" ×" + num(core.getDouble(a.ordinal()))), x + 8, ty, UiStyle.TEXT_MUTED, false);
                ty += 10;
            }
        } else {
            ty = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.mirror.help"),
                    x + 8, ty, w, UiStyle.TEXT_MUTED) + 4;
            ty = UiStyle.wrapped(g, font, Component.translatable("uniquesoul.mirror.breadth",
                    pct(p[3][0])), x + 8, ty, w, UiStyle.TEXT) + 2;
            // The spark line names the parameter behind the highlighted crystal edge.
            if (!data.getString("spark_param").isEmpty()) {
                UiStyle.wrapped(g, font, Component.translatable("uniquesoul.mirror.spark_line",
                        Component.translatable("uniquesoul.spark.param." + data.getString("spark_param"))),
                        x + 8, ty, w, UiStyle.AMBER);
            }
        }
    }

    // --- Timeline slider ---

    private int sliderX() {
        return 16;
    }

    private int sliderW() {
        // Spans the canvas with 16 px of space at each end.
        return width - PANEL_W - 8 - 32;
    }

    private int sliderY() {
        return height - 18;
    }

    private void drawSlider(GuiGraphics g) {
        int x = sliderX();
        int y = sliderY();
        int w = sliderW();
        g.fill(x, y, x + w, y + 2, UiStyle.BORDER);
        int n = snapshots.size();
        for (int i = 0; i < n; i++) {
            // Ticks are spaced by integer division; for example w = 300 and n = 4 put them at 0,
            // 100, 200 and 300. A single frame goes at the right end.
            int tx = x + (n == 1 ? w : w * i / (n - 1));
            g.fill(tx, y - 2, tx + 1, y + 4, 0xffbea2d3);
        }
        if (awakening != null) {
            // The awakening waymark: the log frame nearest the awakening moment.
            int nearest = 0;
            // Finds the frame whose play value is closest to the awakening's; strict comparison
            // keeps the earlier frame on a tie.
            for (int i = 0; i < n; i++) if (Math.abs(snapshots.get(i)[6][0] - awakening[6][0])
                    < Math.abs(snapshots.get(nearest)[6][0] - awakening[6][0])) nearest = i;
            int ax = x + (n == 1 ? w : w * nearest / (n - 1));
            g.fill(ax - 1, y - 5, ax + 2, y - 2, UiStyle.AMBER);
        }
        // Example: timeline 1.5 with n = 4 and w = 300 puts the handle 150 px in.
        int hx = x + (int) (n == 1 ? w : w * timeline / (n - 1));
        g.fill(hx - 3, y - 4, hx + 3, y + 6, UiStyle.RESONANCE);
        Component label = Component.translatable("uniquesoul.mirror.timeline",
                (int) Math.round(timeline) + 1, n);
        g.drawString(font, label, x, y - 14, UiStyle.TEXT_MUTED, false);
    }

    private void setTimeline(double mouseX) {
        int n = snapshots.size();
        // Example: sliderX 16, width 300, n = 4 and mouseX 166 give 150 / 300 × 3 = 1.5. With one
        // frame the result is always 0.
        double t = (mouseX - sliderX()) / (double) sliderW() * (n - 1);
        timeline = Math.max(0, Math.min(n - 1, t));
        if (reducedMotion()) timeline = Math.round(timeline); // snap between frames, never tween
    }

    // --- Input: rotation drag, double-reset, scroll zoom, timeline ---

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so buttons over the canvas are not treated as drags.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // The hit band is 8 px above and below the track with 4 px of slack past each end.
        if (Math.abs(mouseY - sliderY()) < 8 && mouseX >= sliderX() - 4 && mouseX <= sliderX() + sliderW() + 4) {
            draggingSlider = true;
            setTimeline(mouseX);
            return true;
        }
        if (mouseX < width - PANEL_W - 8) {
            long now = System.currentTimeMillis();
            // Two presses within 300 ms reset the view and stop the momentum. The time is stored
            // on every press, so a triple click resets twice.
            if (now - lastClick < 300) {
                yaw = 35;
                pitch = 20;
                zoom = 1.0f;
                pitchSpeed = yawSpeed = 0;
            }
            lastClick = now;
            dragging = true;
            return true;
        }
        // Clicks on the panel column that miss every widget are not consumed.
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (draggingSlider) {
            setTimeline(mouseX);
            return true;
        }
        if (dragging) {
            // 0.8° per pixel of drag; pitch stays within ±80° so the view never flips over.
            yaw += (float) dx * 0.8f;
            pitch = Math.max(-80, Math.min(80, pitch + (float) dy * 0.8f));
            // Half the drag rate is kept as velocity, which render() applies after release.
            yawSpeed = (float) dx * 0.4f;
            pitchSpeed = (float) dy * 0.4f;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any release ends both drag modes, whichever button was used.
        dragging = false;
        draggingSlider = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each scroll notch scales the zoom by 1.1 or 0.9, clamped to 0.4 through 3.0.
        zoom = Math.max(0.4f, Math.min(3.0f, zoom * (scrollY > 0 ? 1.1f : scrollY < 0 ? 0.9f : 1f)));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        switch (key) {
            case 333, 45 -> zoom = Math.max(0.4f, zoom * 0.9f);        // - / keypad -
            case 334, 61 -> zoom = Math.min(3.0f, zoom * 1.1f);        // + / keypad +
            case InputConstants.KEY_LEFT -> yaw -= 8;
            case InputConstants.KEY_RIGHT -> yaw += 8;
            case InputConstants.KEY_DOWN -> pitch = Math.min(80, pitch + 8);
            case InputConstants.KEY_UP -> pitch = Math.max(-80, pitch - 8);
            // Steps back to the previous whole frame: 1.5 goes to 1 and 2 goes to 1, never below
            // 0.
            case 267 -> timeline = Math.max(0, Math.ceil(timeline) - 1); // keyboard twin of the slider
            // Steps forward to the next whole frame: 1.5 goes to 2, capped at the last frame.
            case 266 -> timeline = Math.min(snapshots.size() - 1, Math.floor(timeline) + 1);
            // Other keys, including the close key, go to the default screen handling.
            default -> { return super.keyPressed(key, scan, modifiers); }
        }
        return true;
    }

    private static String pct(double v) {
        // Locale.ROOT always gives a dot decimal point; for example 0.1234 shows "12.3%".
        return String.format(Locale.ROOT, "%.1f%%", v * 100);
    }

    private static String num(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String delta(double v) {
        // Always signed; for example -0.05 shows "-5.0%" and 0 shows "+0.0%".
        return String.format(Locale.ROOT, "%+.1f%%", v * 100);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the mirror is open.
        return false;
    }
}
