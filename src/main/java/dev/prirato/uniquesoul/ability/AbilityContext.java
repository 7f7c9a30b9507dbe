/*
 * Immutable bundle of everything one ability activation needs: the owning player, level, soul and
 * ability specs, an optional embodiment, a power value, a palette and an optional focus. Stages
 * adjust it through the copying methods withFocus and withPower instead of changing it in place.
 * The remaining helpers use the embodiment's state and the ability's delivery form to decide where
 * the effect is released and who carries it. Whenever the embodiment is absent or removed, they
 * fall back to the owner.
 */
package dev.prirato.uniquesoul.ability;

import dev.prirato.uniquesoul.embodiment.EmbodimentEntity;
import dev.prirato.uniquesoul.fx.SoulFx;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.generator.Form;
import dev.prirato.uniquesoul.generator.Range;
import dev.prirato.uniquesoul.generator.SoulSpec;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public record AbilityContext(
        ServerPlayer owner,
        ServerLevel level,
        SoulSpec spec,
        AbilitySpec ability,
        EmbodimentEntity embodiment,
        double power,
        SoulFx.Palette palette,
        LivingEntity focus,
        Vec3 focusPoint) {

    /**
     * Starts without a focus, so focus and focusPoint stay null until withFocus supplies them.
     */
    public AbilityContext(ServerPlayer owner, ServerLevel level, SoulSpec spec, AbilitySpec ability,
                          EmbodimentEntity embodiment, double power, SoulFx.Palette palette) {
        this(owner, level, spec, ability, embodiment, power, palette, null, null);
    }

    /** A copy carrying the given focus entity and point. */
    public AbilityContext withFocus(LivingEntity target, Vec3 point) {
        return new AbilityContext(owner, level, spec, ability, embodiment, power, palette, target, point);
    }

    /** A copy with the power multiplied. */
    public AbilityContext withPower(double multiplier) {
        // Multipliers compound: power 2.0 passed through withPower(1.5) and then withPower(0.5)
        // ends at 1.5.
        return new AbilityContext(owner, level, spec, ability, embodiment, power * multiplier,
                palette, focus, focusPoint);
    }

    public int glow() {
        return palette.glow();
    }

    /** The effect's release point is the embodiment itself. */
    public boolean remote() {
        // A removed embodiment counts as absent, so the owner stays the release point even for
        // block or autonomous abilities.
        return embodiment != null && !embodiment.isRemoved()
                && (ability.delivery() == Form.BLOCK || ability.range() == Range.AUTONOMOUS);
    }

    /** The being that carries the effect — the armor's wearer for armor-delivery abilities. */
    public LivingEntity bearer() {
        if (embodiment != null && !embodiment.isRemoved() && ability.delivery() == Form.ARMOR) {
            var wearer = embodiment.wearer();
            // A missing or dead wearer also falls back to the owner.
            if (wearer != null && wearer.isAlive()) return wearer;
        }
        return owner;
    }

    /** Where the soul visibly emits from this frame. */
    public Vec3 origin() {
        if (embodiment != null && !embodiment.isRemoved()) {
            // Block embodiments emit half a block above their position, every other form one block
            // above.
            return embodiment.position().add(0, ability.delivery() == Form.BLOCK ? 0.5 : 1.0, 0);
        }
        var look = owner.getLookAngle();
        var right = new Vec3(-look.z, 0, look.x).normalize();
        // For example, an eye at y 64.0 looking level gives an origin 0.6 ahead, 0.35 to the side
        // and at y 63.65.
        return owner.getEyePosition().add(look.scale(0.6)).add(right.scale(0.35)).add(0, -0.35, 0);
    }
}
