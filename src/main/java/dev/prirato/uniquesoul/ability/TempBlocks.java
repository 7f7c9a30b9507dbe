package dev.prirato.uniquesoul.ability;

import dev.prirato.uniquesoul.core.SoulConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Temporary blocks placed by abilities. Every placement is world-protection-checked against
 * the casting player and skipped if it would overwrite a non-replaceable block. A block is
 * removed once it expires or its chunk unloads, but only if it is still the block that was placed.
 */
public final class TempBlocks {

	private record Entry(ServerLevel level, BlockPos pos, BlockState placed, long expires) {
	}

	private static final List<Entry> ENTRIES = new ArrayList<>();

	private TempBlocks() {
	}

	public enum Placement { PLACED, DISABLED, OCCUPIED, PROTECTED }

	/** Places {@code state} at {@code pos} as a temporary block for the owner. */
	public static Placement place(ServerPlayer owner, BlockPos pos, BlockState state, int ticks) {
		ServerLevel level = owner.serverLevel();
		if (!SoulConfig.TEMPORARY_BLOCKS_ENABLED.get()) {
			return Placement.DISABLED;
		}
		BlockState existing = level.getBlockState(pos);
		if (!existing.canBeReplaced() || level.getBlockEntity(pos) != null || !existing.getFluidState().isEmpty()) {
			return Placement.OCCUPIED;
		}
		if (owner.server.isUnderSpawnProtection(level, pos, owner) || !level.mayInteract(owner, pos)
			|| !level.getWorldBorder().isWithinBounds(pos)) {
			return Placement.PROTECTED;
		}
		BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
		level.setBlock(pos, state, Block.UPDATE_ALL);
		if (EventHooks.onBlockPlace(owner, snapshot, Direction.UP)) {
			level.setBlock(pos, existing, Block.UPDATE_ALL);
			return Placement.PROTECTED;
		}
		ENTRIES.add(new Entry(level, pos.immutable(), state, level.getGameTime() + ticks));
		return Placement.PLACED;
	}

	/** Whether the block at this position is a tracked temporary block. */
	public static boolean isTemporary(ServerLevel level, BlockPos pos) {
		for (Entry e : ENTRIES) {
			if (e.level == level && e.pos.equals(pos)) {
				return true;
			}
		}
		return false;
	}

	public static void tick() {
		Iterator<Entry> it = ENTRIES.iterator();
		while (it.hasNext()) {
			Entry e = it.next();
			if (e.level.getGameTime() >= e.expires) {
				remove(e);
				it.remove();
			}
		}
	}

	public static void onChunkUnload(ServerLevel level, ChunkPos chunk) {
		Iterator<Entry> it = ENTRIES.iterator();
		while (it.hasNext()) {
			Entry e = it.next();
			if (e.level == level && new ChunkPos(e.pos).equals(chunk)) {
				remove(e);
				it.remove();
			}
		}
	}

	public static void clearAll() {
		ENTRIES.forEach(TempBlocks::remove);
		ENTRIES.clear();
	}

	private static void remove(Entry e) {
		if (e.level.isLoaded(e.pos) && e.level.getBlockState(e.pos).is(e.placed.getBlock())) {
			e.level.setBlock(e.pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		}
	}
}
