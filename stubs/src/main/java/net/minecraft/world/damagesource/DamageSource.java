// Stand-in for Minecraft's DamageSource (not the real game): only what Unique Soul calls.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    /** The vanilla damage-type tags the stand-in knows: tag path -> damage type paths. */
    private static final Map<String, Set<String>> TAGS = Map.of(
            "is_fire", Set.of("in_fire", "on_fire", "lava", "hot_floor", "fireball", "unattributed_fireball", "campfire"),
            "is_freezing", Set.of("freeze"),
            "is_lightning", Set.of("lightning_bolt"),
            "is_explosion", Set.of("explosion", "player_explosion", "fireworks", "bad_respawn_point", "wind_charge"),
            "is_projectile", Set.of("arrow", "trident", "mob_projectile", "fireball", "unattributed_fireball",
                    "wither_skull", "thrown", "wind_charge", "spit"),
            "witch_resistant_to", Set.of("magic", "indirect_magic", "sonic_boom", "thorns"),
            "bypasses_armor", Set.of("on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither",
                    "dragon_breath", "starve", "fall", "freeze", "stalagmite", "magic", "indirect_magic",
                    "out_of_world", "generic_kill", "sonic_boom", "outside_border"),
            "bypasses_invulnerability", Set.of("out_of_world", "generic_kill"),
            "bypasses_resistance", Set.of("out_of_world", "generic_kill"));

    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Vec3 position) {
        this(type, null, null, position);
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    public boolean isDirect() { return causingEntity == directEntity; }
    public Entity getDirectEntity() { return directEntity; }
    public Entity getEntity() { return causingEntity; }
    public DamageType type() { return type.value(); }
    public Holder<DamageType> typeHolder() { return type; }
    public String getMsgId() { return type.value().msgId(); }
    public float getFoodExhaustion() { return type.value().exhaustion(); }

    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.unwrapKey().map(key::equals).orElse(false);
    }

    /**
     * Only the tag path is read, so the namespace is ignored, and only the tags listed in TAGS
     * resolve; the game looks the type up in the loaded tag instead.
     */
    public boolean is(TagKey<DamageType> tag) {
        return inTag(tag.location().getPath());
    }

    /** Stand-in helper: whether this type is in the vanilla damage-type tag with the given path. */
    public boolean inTag(String tagPath) {
        return type.unwrapKey()
                .map(key -> TAGS.getOrDefault(tagPath, Set.of()).contains(key.location().getPath()))
                .orElse(false);
    }

    @Override
    public String toString() {
        return "DamageSource (" + getMsgId() + ")";
    }
}
