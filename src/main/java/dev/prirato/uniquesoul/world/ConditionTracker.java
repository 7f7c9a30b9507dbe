/*
 * Tracks one personal condition per player, stored as a CompoundTag in WorldData with an active
 * flag, a done flag, a counter and a set of distinct strings. Game event hooks and a periodic tick
 * call progress, which applies to the player and to each nearby ally whose own matching condition
 * is co-op. Some objectives sum amounts, while others count distinct strings. Reaching the target
 * marks the condition done, hitting the time limit abandons it, and certain events zero the
 * progress but keep it running. Every state change is reported through WorldService.onChanged.
 */
package dev.prirato.uniquesoul.world;

import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.player.WorldData;
import dev.prirato.uniquesoul.profile.Element;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ConditionTracker {
    private ConditionTracker() {}

    public static CompoundTag save(PersonalConditions.Condition c) {
        CompoundTag t = new CompoundTag();
        t.putString("template", c.template());
        t.putString("objective", c.objective().id());
        t.putInt("count", c.count());
        t.putInt("seconds", c.seconds());
        // A null element is stored as an empty string, and load turns it back into null.
        t.putString("element", c.element() == null ? "" : c.element().id());
        t.putBoolean("coop", c.coop());
        return t;
    }

    public static PersonalConditions.Condition load(CompoundTag t) {
        // An empty tag means no condition has been assigned, so callers get null.
        if (t.isEmpty()) {
            return null;
        }
        String el = t.getString("element");
        return new PersonalConditions.Condition(t.getString("template"),
                PersonalConditions.Objective.byId(t.getString("objective")),
                t.getInt("count"), t.getInt("seconds"), el.isEmpty() ? null : Element.byId(el),
                t.getBoolean("coop"));
    }

    public static Component describe(PersonalConditions.Condition c) {
        Component flavour = c.element() == null ? Component.empty()
                : Component.translatable("uniquesoul.condition_flavour." + c.element().id());
        // The time limit is shown in whole minutes, so 90 seconds displays as 1. The flavour text
        // is empty when there is no element.
        return Component.translatable(c.hintKey(), c.count(), c.seconds() / 60, flavour);
    }

    /**
     * Returns the stored condition only while it is active, not yet done and targets the given
     * objective, so events for other objectives are ignored.
     */
    private static PersonalConditions.Condition active(ServerPlayer player, PersonalConditions.Objective objective) {
        WorldData w = SoulService.data(player).world();
        if (!w.conditionActive || w.conditionDone) {
            return null;
        }
        PersonalConditions.Condition c = load(w.condition);
        return c != null && c.objective() == objective ? c : null;
    }

    /**
     * The acting player is credited whatever the co-op flag says. Allies are credited only if
     * their own active condition has the same objective and is co-op.
     */
    static void progress(ServerPlayer player, PersonalConditions.Objective objective, int amount, String distinctValue) {
        apply(player, objective, amount, distinctValue);
        for (ServerPlayer ally : WorldService.alliesNear(player)) {
            PersonalConditions.Condition c = active(ally, objective);
            if (c != null && c.coop()) {
                apply(ally, objective, amount, distinctValue);
            }
        }
    }

    private static void apply(ServerPlayer player, PersonalConditions.Objective objective, int amount, String distinctValue) {
        PersonalConditions.Condition c = active(player, objective);
        if (c == null) {
            return;
        }
        WorldData w = SoulService.data(player).world();
        // A distinct value ignores amount and sets progress to the size of the set. Repeats add
        // nothing, so placing stone, dirt, then stone again gives 2.
        if (distinctValue != null) {
            w.distinct.add(distinctValue);
            w.progress = w.distinct.size();
        } else {
            w.progress += amount;
        }
        if (w.progress >= c.count()) {
            // Clearing the active flag makes active() return null from then on, so later events
            // stop counting.
            w.conditionDone = true;
            w.conditionActive = false;
            player.sendSystemMessage(Component.translatable("uniquesoul.world.condition_done").withStyle(ChatFormatting.GOLD));
        } else {
            player.displayClientMessage(Component.translatable("uniquesoul.world.condition_progress", w.progress, c.count()), true);
        }
        WorldService.onChanged.accept(player);
    }

    /**
     * Does nothing when there is no progress and no depth flag, so repeated triggers send no
     * repeated messages. The condition itself stays active.
     */
    private static void reset(ServerPlayer player, String reasonKey) {
        WorldData w = SoulService.data(player).world();
        if (w.progress > 0 || w.depthReached) {
            w.progress = 0;
            w.distinct.clear();
            w.depthReached = false;
            player.displayClientMessage(Component.translatable(reasonKey), true);
            WorldService.onChanged.accept(player);
        }
    }

    public static void periodic(ServerPlayer player, WorldData w, long now) {
        if (!w.conditionActive || w.conditionDone) {
            return;
        }
        PersonalConditions.Condition c = load(w.condition);
        if (c == null) {
            return;
        }
        // The limit is counted in ticks at 20 per second, and the long cast keeps the
        // multiplication from overflowing. With 120 seconds, the condition times out once more
        // than 2400 ticks have passed since the start. A value of 0 means no limit.
        if (c.seconds() > 0 && (now - w.conditionStart) > (long) c.seconds() * 20) {
            // A timeout clears the active flag but does not set the done flag.
            w.conditionActive = false;
            w.progress = 0;
            w.distinct.clear();
            w.depthReached = false;
            player.sendSystemMessage(Component.translatable("uniquesoul.world.condition_timeout").withStyle(ChatFormatting.GRAY));
            WorldService.onChanged.accept(player);
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();
        switch (c.objective()) {
            case VISIT_BIOMES -> level.getBiome(pos).unwrapKey().ifPresent(k -> {
                // The contains check keeps a player standing in an already counted biome from
                // calling progress on every tick.
                if (!w.distinct.contains(k.location().toString())) {
                    progress(player, c.objective(), 0, k.location().toString());
                }
            });
            case RISE_FROM_DEPTH -> {
                // This works in two phases. First the player must be at Y 0 or below without open
                // sky, which sets the flag. A later tick under open sky then adds 1 and clears the
                // flag.
                if (w.depthReached && openSky(player)) {
                    w.depthReached = false;
                    progress(player, c.objective(), 1, null);
                } else if (pos.getY() <= 0 && !openSky(player) && !w.depthReached) {
                    w.depthReached = true;
                    player.displayClientMessage(Component.translatable("uniquesoul.world.depth_reached"), true);
                }
            }
            case NIGHT_LORE -> {
                // One "enchant:N" entry in the distinct set stores a snapshot of the enchant
                // statistic. The first tick records the baseline. A later change counts once, but
                // only while under the night sky, and then replaces the snapshot. For example, the
                // baseline is enchant:4, the player enchants during the day to reach 5, and the 1
                // is credited on the first night tick outdoors. Progress here uses the amount
                // path, so the marker's place in the set does not count.
                int enchanted = player.getStats().getValue(Stats.CUSTOM.get(Stats.ENCHANT_ITEM));
                String key = "enchant:" + enchanted;
                if (w.distinct.stream().noneMatch(s -> s.startsWith("enchant:"))) {
                    w.distinct.add(key);
                } else if (!w.distinct.contains(key) && nightSky(player)) {
                    w.distinct.removeIf(s -> s.startsWith("enchant:"));
                    w.distinct.add(key);
                    progress(player, c.objective(), 1, null);
                }
            }
            default -> {
            }
        }
    }

    static boolean nightSky(ServerPlayer player) {
        // Day time wraps every 24000 ticks, and night is taken as 13000 to 23000 inclusive.
        long time = player.serverLevel().getDayTime() % 24000;
        return time >= 13000 && time <= 23000 && openSky(player);
    }

    static boolean openSky(ServerPlayer player) {
        BlockPos pos = player.blockPosition();
        // The player counts as under open sky when the block above their feet is at or above the
        // column's MOTION_BLOCKING height.
        return pos.getY() + 1 >= player.serverLevel()
                .getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    public static void onKill(ServerPlayer player, boolean hostile) {
        if (hostile) {
            progress(player, PersonalConditions.Objective.CLEAN_KILLS, 1, null);
        }
    }

    public static void onHurt(ServerPlayer player, float amount) {
        // Any hurt event, even with 0 damage, wipes clean-kill progress.
        if (active(player, PersonalConditions.Objective.CLEAN_KILLS) != null) {
            reset(player, "uniquesoul.world.condition_hit");
        }
        if (amount > 0) {
            // Damage is rounded up, so 2.5 adds 3.
            progress(player, PersonalConditions.Objective.ENDURE, (int) Math.ceil(amount), null);
        }
    }

    public static void onDeath(ServerPlayer player) {
        if (active(player, PersonalConditions.Objective.ENDURE) != null) {
            reset(player, "uniquesoul.world.condition_died");
        }
    }

    public static void onPlace(ServerPlayer player, String blockId) {
        // Placing a torch during a depth condition resets it and is not also counted as a distinct
        // placement.
        boolean torch = blockId.endsWith("torch");
        if (torch && active(player, PersonalConditions.Objective.RISE_FROM_DEPTH) != null) {
            reset(player, "uniquesoul.world.condition_torch");
            return;
        }
        progress(player, PersonalConditions.Objective.PLACE_DISTINCT, 0, blockId);
    }

    public static void onRedstone(ServerPlayer player, String blockId) {
        progress(player, PersonalConditions.Objective.REDSTONE_DISTINCT, 0, blockId);
    }

    public static void onCare(ServerPlayer player) {
        progress(player, PersonalConditions.Objective.CARE, 1, null);
    }

    public static void onPotion(ServerPlayer player) {
        if (nightSky(player)) {
            progress(player, PersonalConditions.Objective.NIGHT_LORE, 1, null);
        }
    }
}
