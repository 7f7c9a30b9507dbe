// Stand-in for Minecraft's Tool (not the real game): only what Unique Soul calls.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record Tool(List<Rule> rules, float defaultMiningSpeed, int damagePerBlock) {

    public float getMiningSpeed(BlockState state) {
        for (Rule r : rules) if (r.speed().isPresent() && r.matches(state)) return r.speed().get();
        return defaultMiningSpeed;
    }

    public boolean isCorrectForDrops(BlockState state) {
        for (Rule r : rules) if (r.correctForDrops().isPresent() && r.matches(state)) return r.correctForDrops().get();
        return false;
    }

    /** A rule over a block tag or a list of blocks (the real one holds a HolderSet). */
    public record Rule(Optional<TagKey<Block>> tag, List<Block> blocks, Optional<Float> speed, Optional<Boolean> correctForDrops) {
        public static Rule minesAndDrops(List<Block> blocks, float speed) {
            return new Rule(Optional.empty(), blocks, Optional.of(speed), Optional.of(true));
        }
        public static Rule minesAndDrops(TagKey<Block> tag, float speed) {
            return new Rule(Optional.of(tag), List.of(), Optional.of(speed), Optional.of(true));
        }
        public static Rule deniesDrops(TagKey<Block> tag) {
            return new Rule(Optional.of(tag), List.of(), Optional.empty(), Optional.of(false));
        }
        public static Rule overrideSpeed(TagKey<Block> tag, float speed) {
            return new Rule(Optional.of(tag), List.of(), Optional.of(speed), Optional.empty());
        }

        public boolean matches(BlockState state) {
            return tag.map(state::is).orElse(false) || blocks.contains(state.getBlock());
        }
    }
}
