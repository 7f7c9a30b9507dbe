// Stand-in for Minecraft's ServerLevel (not the real game): only what Unique Soul calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage(registryAccess());
    private BlockPos sharedSpawnPos = BlockPos.ZERO;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }
    /**
     * The angle argument is ignored here, while the game also stores it as the level's shared
     * spawn angle.
     */
    public void setDefaultSpawnPos(BlockPos pos, float angle) { this.sharedSpawnPos = pos.immutable(); }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> list = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof ServerPlayer player) list.add(player);
        }
        return list;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : getAllEntities()) {
            if (e.getUUID().equals(id)) return e;
        }
        return null;
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    /** Particles are not drawn here. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xOffset, double yOffset, double zOffset, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance, double x,
                                                             double y, double z, int count, double xOffset,
                                                             double yOffset, double zOffset, double speed) {
        // Always false and nothing is sent, where the game sends the particle packet to this one
        // player and reports whether it went out.
        return false;
    }

    /** The nearest place (the given one, or a declared biome area within the radius) whose biome matches. */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> biome, BlockPos pos, int radius,
                                                           int horizontalStep, int verticalStep) {
        // The step arguments are ignored; only this position and the centres of the declared biome
        // areas are tested, whereas the game samples positions at those steps across the whole
        // radius.
        Holder<Biome> here = getBiome(pos);
        if (biome.test(here)) return Pair.of(pos, here);
        Pair<BlockPos, Holder<Biome>> best = null;
        double bestDist = (double) radius * radius;
        for (BiomeArea area : biomeAreas) {
            var c = area.box().getCenter();
            BlockPos at = BlockPos.containing(c.x, c.y, c.z);
            Holder<Biome> found = getBiome(at);
            double d = at.distSqr(pos);
            if (biome.test(found) && d <= bestDist) {
                bestDist = d;
                best = Pair.of(at, found);
            }
        }
        return best;
    }
}
