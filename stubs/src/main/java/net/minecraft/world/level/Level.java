// Stand-in for Minecraft's Level (not the real game): only what Unique Soul calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * A level: blocks by position (air elsewhere), entities in a list, a game time advanced by {@link #tick()},
 * biome and structure areas the host declares ({@link #declareBiome}, {@link #declareStructure}).
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final ResourceKey<Level> END = dimensionKey("the_end");
    /**
     * The build limits are fixed at these values for every dimension, whereas in the game the
     * Nether and the End build from 0 up to 256.
     */
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;

    /**
     * Static, so every level in the JVM shares one registry set, built by the first call to
     * registryAccess; the game keeps registries per server.
     */
    private static RegistryAccess sharedRegistries;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    /** Structure areas: mod-facing lookups (StructureManager, ChunkGenerator) consult these. */
    public final List<StructureArea> structureAreas = new ArrayList<>();
    /** Biome areas; the first containing a position wins, else {@link #defaultBiome}. */
    public final List<BiomeArea> biomeAreas = new ArrayList<>();
    public ResourceKey<Biome> defaultBiome = Biomes.PLAINS;
    protected long gameTime;
    protected long dayTime;
    /**
     * Each level keeps its own rules here, while the game holds one set per world that all its
     * dimensions share.
     */
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources(registryAccess());
    private final StructureManager structureManager = new StructureManager(this);

    public record StructureArea(ResourceLocation structure, AABB box) {}
    public record BiomeArea(ResourceKey<Biome> biome, AABB box) {}

    protected Level() { this(OVERWORLD, false); }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> dimensionKey(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    // ---- identity, services ----
    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public MinecraftServer getServer() { return null; }
    public GameRules getGameRules() { return gameRules; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public DamageSources damageSources() { return damageSources; }
    public StructureManager structureManager() { return structureManager; }

    /**
     * The registries: the built-in ones, plus the data-driven ones (biome, structure, enchantment...) that start
     * empty; the vanilla enchantments and damage types are put in on first use, as the game's bootstrap data does.
     */
    public RegistryAccess registryAccess() {
        synchronized (Level.class) {
            if (sharedRegistries == null) {
                sharedRegistries = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
                fill(sharedRegistries.registryOrThrow(Registries.ENCHANTMENT), Enchantments.bootstrap());
                fill(sharedRegistries.registryOrThrow(Registries.DAMAGE_TYPE), DamageTypes.bootstrap());
            }
            return sharedRegistries;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void fill(Registry<T> reg, Map<ResourceKey<T>, T> entries) {
        if (reg instanceof WritableRegistry<?> w) {
            entries.forEach((key, value) -> {
                if (reg.get(key) == null) ((WritableRegistry<T>) w).register(key, value);
            });
        }
    }

    // ---- time ----
    @Override public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { this.dayTime = time; }
    public void setGameTime(long time) { this.gameTime = time; }
    /**
     * Day comes from the day time alone here; the game's isDay reads sky darkness, which rain and
     * thunder also raise, and is false in fixed-time dimensions.
     */
    public boolean isDay() { long t = dayTime % 24000; return t < 12300 || t > 23850; }
    public boolean isNight() { return !isDay(); }

    /** One game tick: time advances, living entities tick, randomly ticking blocks may tick, removed entities go. */
    public void tick() {
        gameTime++;
        if (gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.isRemoved()) e.tick();
        }
        entities.removeIf(Entity::isRemoved);
        if (this instanceof ServerLevel server) {
            int speed = gameRules.getInt(GameRules.RULE_RANDOMTICKING);
            for (Map.Entry<BlockPos, BlockState> b : new ArrayList<>(blocks.entrySet())) {
                if (b.getValue().isRandomlyTicking() && random.nextInt(4096) < speed) {
                    b.getValue().randomTick(server, b.getKey(), random);
                }
            }
        }
    }

    // ---- blocks ----
    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s != null ? s : Blocks.AIR.defaultBlockState();
    }

    /**
     * Always null: no block entities exist in this stub, while the game returns the one stored at
     * the position.
     */
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return null; }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    /**
     * Loaded means only that Y lies between MIN_Y and MAX_Y; the game also needs the chunk holding
     * the position to be loaded.
     */
    public boolean isLoaded(BlockPos pos) { return pos.getY() >= MIN_Y && pos.getY() < MAX_Y; }
    public boolean isPositionEntityTicking(BlockPos pos) { return isLoaded(pos); }
    public boolean mayInteract(Player player, BlockPos pos) { return true; }
    public int getMinBuildHeight() { return MIN_Y; }
    public int getMaxBuildHeight() { return MAX_Y; }

    /** Every non-air block placed in this level (read-only view). */
    public Map<BlockPos, BlockState> placedBlocks() { return java.util.Collections.unmodifiableMap(blocks); }

    /**
     * Flags are ignored: the state is only stored or removed, without the neighbour updates,
     * lighting and onPlace or onRemove calls the game's setBlock makes.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isLoaded(pos)) return false;
        BlockPos key = pos.immutable();
        if (state == null || state.isAir()) blocks.remove(key); else blocks.put(key, state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Any non-empty fluid leaves a water block here and isMoving is ignored, whereas the game
        // places the block form of the fluid that was there.
        return setBlock(pos, getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState() : Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    /** Breaks the block; with drop, its block item falls as an item entity (no loot tables here). */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        boolean done = setBlock(pos, getFluidState(pos).isEmpty() || !getFluidState(pos).isSource() ? Blocks.AIR.defaultBlockState() : state, Block.UPDATE_ALL);
        if (done && drop && !isClientSide && !state.getBlock().properties().hasNoLoot()) {
            ItemStack stack = new ItemStack(state.getBlock().asItem());
            if (!stack.isEmpty()) addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
        return done;
    }

    /** Height of the column: one above its highest motion-blocking block, or the bottom of the world. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Fluids count for every type but MOTION_BLOCKING_NO_LEAVES and no block is skipped as
        // leaves, whereas in the game NO_LEAVES counts fluids but skips leaves, OCEAN_FLOOR skips
        // fluids and WORLD_SURFACE counts any non-air block.
        int top = MIN_Y;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() == x && p.getZ() == z && p.getY() + 1 > top
                    && (e.getValue().isSolid() || type != Heightmap.Types.MOTION_BLOCKING_NO_LEAVES && !e.getValue().getFluidState().isEmpty())) {
                top = p.getY() + 1;
            }
        }
        return top;
    }

    // ---- biomes and structures ----
    public Holder<Biome> getBiome(BlockPos pos) {
        Vec3 at = Vec3.atCenterOf(pos);
        ResourceKey<Biome> key = defaultBiome;
        for (BiomeArea a : biomeAreas) {
            if (a.box().contains(at)) { key = a.biome(); break; }
        }
        return biomeHolder(key);
    }

    @SuppressWarnings("unchecked")
    private Holder<Biome> biomeHolder(ResourceKey<Biome> key) {
        Registry<Biome> reg = registryAccess().registryOrThrow(Registries.BIOME);
        Optional<Holder.Reference<Biome>> h = reg.getHolder(key);
        if (h.isPresent()) return h.get();
        if (reg instanceof WritableRegistry<?> w) return ((WritableRegistry<Biome>) w).register(key, new Biome(0.8F));
        return Holder.direct(new Biome(0.8F));
    }

    public void declareBiome(ResourceKey<Biome> biome, AABB box) { biomeAreas.add(new BiomeArea(biome, box)); }

    /** Declares that the structure (an entry of the structure registry) stands in the box. */
    public void declareStructure(ResourceLocation structure, AABB box) {
        structureAreas.add(new StructureArea(structure, box));
    }

    // ---- entities ----
    /** Adds the entity unless a listener cancels its EntityJoinLevelEvent. */
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entities.contains(entity)) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.add(entity);
        return true;
    }

    /** All entities present (not removed). */
    public List<Entity> getAllEntities() {
        return entities.stream().filter(e -> !e.isRemoved()).toList();
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (!e.isRemoved() && e.getId() == id) return e;
        return null;
    }

    public List<? extends Player> players() {
        List<Player> list = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !e.isRemoved()) list.add(p);
        return list;
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> list = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) list.add(e);
        }
        return list;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> list = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) list.add(t);
            }
        }
        return list;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    // ---- collision and ray casts ----
    public boolean noCollision(AABB box) { return noCollision(null, box); }

    /** True when no block's collision shape overlaps the box (entities do not block here). */
    public boolean noCollision(Entity entity, AABB box) {
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX - 1e-7);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY - 1e-7);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ - 1e-7);
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() < x0 || p.getX() > x1 || p.getY() < y0 || p.getY() > y1 || p.getZ() < z0 || p.getZ() > z1) continue;
            for (AABB part : e.getValue().getCollisionShape(this, p, ctx).toAabbs()) {
                if (part.move(p).intersects(box)) return false;
            }
        }
        return true;
    }

    /** The first block (shape or, if asked, fluid) the segment meets, or a miss at its end. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            VoxelShape shape = ctx.getBlockShape(e.getValue(), this, p);
            List<AABB> parts = new ArrayList<>(shape.toAabbs());
            // A fluid the context picks is hit as a whole cube here, while the game clips against
            // the fluid's own shape, which is lower when the fluid is not full.
            if (ctx.fluid().canPick(e.getValue().getFluidState())) parts.add(new AABB(0, 0, 0, 1, 1, 1));
            for (AABB part : parts) {
                AABB box = part.move(p);
                Optional<Vec3> hit = box.clip(from, to);
                if (hit.isPresent() && hit.get().distanceToSqr(from) < bestDist) {
                    bestDist = hit.get().distanceToSqr(from);
                    boolean inside = box.contains(from);
                    best = new BlockHitResult(hit.get(), face(box, hit.get(), from, to), p, inside);
                }
            }
        }
        if (best != null) return best;
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to.x, to.y, to.z));
    }

    private static Direction face(AABB box, Vec3 hit, Vec3 from, Vec3 to) {
        double eps = 1e-6;
        if (Math.abs(hit.x - box.minX) < eps) return Direction.WEST;
        if (Math.abs(hit.x - box.maxX) < eps) return Direction.EAST;
        if (Math.abs(hit.y - box.minY) < eps) return Direction.DOWN;
        if (Math.abs(hit.y - box.maxY) < eps) return Direction.UP;
        if (Math.abs(hit.z - box.minZ) < eps) return Direction.NORTH;
        if (Math.abs(hit.z - box.maxZ) < eps) return Direction.SOUTH;
        Vec3 d = from.subtract(to);
        return Direction.getNearest(d.x, d.y, d.z);
    }

    // ---- sounds and particles: nothing to hear or see here ----
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}
    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
}
