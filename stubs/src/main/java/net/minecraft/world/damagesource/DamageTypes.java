// Stand-in for Minecraft's DamageTypes (not the real game): only what Unique Soul calls.
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only eighteen keys are declared here, while Minecraft declares a constant for every type it
 * registers, so types such as campfire or thorns exist here only as entries of the bootstrap map.
 */
public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = create("in_fire");
    ResourceKey<DamageType> ON_FIRE = create("on_fire");
    ResourceKey<DamageType> LAVA = create("lava");
    ResourceKey<DamageType> LIGHTNING_BOLT = create("lightning_bolt");
    ResourceKey<DamageType> STARVE = create("starve");
    ResourceKey<DamageType> FALL = create("fall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = create("out_of_world");
    ResourceKey<DamageType> GENERIC = create("generic");
    ResourceKey<DamageType> MAGIC = create("magic");
    ResourceKey<DamageType> INDIRECT_MAGIC = create("indirect_magic");
    ResourceKey<DamageType> DRAGON_BREATH = create("dragon_breath");
    ResourceKey<DamageType> FREEZE = create("freeze");
    ResourceKey<DamageType> SONIC_BOOM = create("sonic_boom");
    ResourceKey<DamageType> MOB_ATTACK = create("mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = create("player_attack");
    ResourceKey<DamageType> ARROW = create("arrow");
    ResourceKey<DamageType> MOB_PROJECTILE = create("mob_projectile");
    ResourceKey<DamageType> EXPLOSION = create("explosion");

    /** The vanilla damage types, for whoever fills the damage type registry (as the game's data-driven bootstrap does). */
    static Map<ResourceKey<DamageType>, DamageType> bootstrap() {
        // Minecraft's bootstrap registers each type into a BootstrapContext, with scaling and
        // effects as well; this one returns an insertion-ordered map of message id and exhaustion
        // and registers nothing itself.
        Map<ResourceKey<DamageType>, DamageType> m = new LinkedHashMap<>();
        put(m, "in_fire", "inFire", 0.1F);
        put(m, "campfire", "inFire", 0.1F);
        put(m, "lightning_bolt", "lightningBolt", 0.1F);
        put(m, "on_fire", "onFire", 0.0F);
        put(m, "lava", "lava", 0.1F);
        put(m, "hot_floor", "hotFloor", 0.1F);
        put(m, "in_wall", "inWall", 0.0F);
        put(m, "cramming", "cramming", 0.0F);
        put(m, "drown", "drown", 0.0F);
        put(m, "starve", "starve", 0.0F);
        put(m, "cactus", "cactus", 0.1F);
        put(m, "fall", "fall", 0.0F);
        put(m, "fly_into_wall", "flyIntoWall", 0.0F);
        put(m, "out_of_world", "outOfWorld", 0.0F);
        put(m, "generic", "generic", 0.0F);
        put(m, "magic", "magic", 0.0F);
        put(m, "wither", "wither", 0.0F);
        put(m, "dragon_breath", "dragonBreath", 0.0F);
        put(m, "dry_out", "dryout", 0.1F);
        put(m, "sweet_berry_bush", "sweetBerryBush", 0.1F);
        put(m, "freeze", "freeze", 0.0F);
        put(m, "stalagmite", "stalagmite", 0.0F);
        put(m, "falling_block", "fallingBlock", 0.1F);
        put(m, "falling_anvil", "anvil", 0.1F);
        put(m, "falling_stalactite", "fallingStalactite", 0.1F);
        put(m, "sting", "sting", 0.1F);
        put(m, "mob_attack", "mob", 0.1F);
        put(m, "mob_attack_no_aggro", "mob", 0.1F);
        put(m, "player_attack", "player", 0.1F);
        put(m, "arrow", "arrow", 0.1F);
        put(m, "trident", "trident", 0.1F);
        put(m, "mob_projectile", "mob", 0.1F);
        put(m, "spit", "mob", 0.1F);
        put(m, "wind_charge", "mob", 0.1F);
        put(m, "fireworks", "fireworks", 0.1F);
        put(m, "fireball", "fireball", 0.1F);
        put(m, "unattributed_fireball", "onFire", 0.1F);
        put(m, "wither_skull", "witherSkull", 0.1F);
        put(m, "thrown", "thrown", 0.1F);
        put(m, "indirect_magic", "indirectMagic", 0.0F);
        put(m, "thorns", "thorns", 0.1F);
        put(m, "explosion", "explosion", 0.1F);
        put(m, "player_explosion", "explosion.player", 0.1F);
        put(m, "sonic_boom", "sonic_boom", 0.0F);
        put(m, "bad_respawn_point", "badRespawnPoint", 0.1F);
        put(m, "outside_border", "outsideBorder", 0.0F);
        put(m, "generic_kill", "genericKill", 0.0F);
        return m;
    }

    private static void put(Map<ResourceKey<DamageType>, DamageType> m, String name, String msgId, float exhaustion) {
        m.put(create(name), new DamageType(msgId, exhaustion));
    }

    private static ResourceKey<DamageType> create(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
