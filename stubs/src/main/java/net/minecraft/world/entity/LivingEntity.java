// Stand-in for Minecraft's LivingEntity (not the real game): only what Unique Soul calls.
package net.minecraft.world.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

/**
 * Keeps health, absorption, effects, equipment and attribute modifiers for a living entity, and
 * sends each hit through the incoming, pre and post damage events, armour and resistance,
 * knockback, death and drops; the game's LivingEntity does much more that this stub leaves out.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes = new AttributeMap(this::onAttributeUpdated);
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** What was worn when the attribute modifiers were last brought in line with it. */
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    /**
     * Health is a plain field here, where the game keeps it in synched entity data.
     */
    private float health;
    private float absorptionAmount;
    protected boolean dead;
    public int deathTime;
    public int hurtTime;
    protected float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    public boolean swinging;
    public InteractionHand swingingArm;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    /**
     * Nothing is registered here; the game registers health and effect data to sync with clients.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * Only Health is read back here, while the game also restores absorption, attributes, active
     * effects and more.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) health = tag.getFloat("Health");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
    }

    // ---- attributes and health ----
    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }

    protected void onAttributeUpdated(AttributeInstance instance) {
        if (instance.getAttribute() == Attributes.MAX_HEALTH && health > getMaxHealth()) {
            health = getMaxHealth();
        }
    }

    public float getHealth() { return health; }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }

    public void heal(float amount) {
        if (amount > 0 && getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public float getAbsorptionAmount() { return absorptionAmount; }
    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator(); }

    public boolean isBaby() { return false; }

    // ---- damage and death ----
    /** The damage of the hurt calls in progress (a hurt may start another). */
    private final Deque<DamageContainer> damageContainers = new ArrayDeque<>();

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        DamageContainer container = new DamageContainer(source, amount);
        damageContainers.push(container);
        try {
            if (!StandInHooks.incomingDamage(this, container)) return false;
            float dealt = container.getNewDamage();
            if (dealt <= 0.0F) return false;
            boolean fresh = true;
            if (invulnerableTime > 10 && !source.inTag("bypasses_cooldown")) {
                if (dealt <= lastHurt) return false;
                actuallyHurt(source, dealt - lastHurt);
                lastHurt = dealt;
                fresh = false;
            } else {
                lastHurt = dealt;
                invulnerableTime = 20;
                actuallyHurt(source, dealt);
                hurtTime = 10;
            }
            if (source.getEntity() instanceof LivingEntity attacker && attacker != this) setLastHurtByMob(attacker);
            if (fresh && source.getDirectEntity() instanceof LivingEntity direct && direct != this) {
                knockback(0.4, direct.getX() - getX(), direct.getZ() - getZ());
            }
            if (isDeadOrDying()) die(source);
            return true;
        } finally {
            damageContainers.pop();
        }
    }

    /** The game's registered custom statistic of that name (stats are keyed by the registered instance). */
    private static net.minecraft.stats.Stat<net.minecraft.resources.ResourceLocation> customStat(String name) {
        return net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.core.registries.BuiltInRegistries.CUSTOM_STAT.get(net.minecraft.resources.ResourceLocation.withDefaultNamespace(name)));
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        DamageContainer container = damageContainers.isEmpty() ? new DamageContainer(source, amount) : damageContainers.peek();
        float reduced = getDamageAfterArmorAbsorb(source, amount);
        reduced = getDamageAfterMagicAbsorb(source, reduced);
        container.setNewDamage(reduced);
        float dealt = StandInHooks.damagePre(this, container);
        if (dealt <= 0.0F) return;
        float absorbed = Math.min(getAbsorptionAmount(), dealt);
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        float toHealth = dealt - absorbed;
        if (toHealth > 0.0F) setHealth(getHealth() - toHealth);
        if (toHealth > 0.0F && this instanceof net.minecraft.world.entity.player.Player p) p.awardStat(customStat("damage_taken"), Math.round(toHealth * 10.0F));
        StandInHooks.damagePost(this, container);
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.inTag("bypasses_armor")) return amount;
        float armor = getArmorValue();
        float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float f = 2.0F + toughness / 4.0F;
        float f1 = Math.max(armor * 0.2F, Math.min(armor - amount / f, 20.0F));
        return amount * (1.0F - f1 / 25.0F);
    }

    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.inTag("bypasses_resistance")) {
            amount = amount * Math.max(0, 25 - (resistance.getAmplifier() + 1) * 5) / 25.0F;
        }
        return Math.max(amount, 0.0F);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (StandInHooks.death(this, source)) {
            if (getHealth() <= 0.0F) setHealth(1.0F);
            return;
        }
        dead = true;
        if (source.getEntity() instanceof net.minecraft.world.entity.player.Player killer && killer != this) {
            killer.awardStat(net.minecraft.stats.Stats.ENTITY_KILLED.get(getType()));
            killer.awardStat(customStat(this instanceof net.minecraft.world.entity.player.Player ? "player_kills" : "mob_kills"), 1);
        }
        dropAllDeathLoot(source);
        onDeathDone();
    }

    /** Non-player entities leave the level when they die; players stay until they respawn. */
    protected void onDeathDone() {
        // Removal happens at once here, straight from die; the game waits until deathTime reaches
        // twenty ticks, so in this stub deathTime counts up in tick but ends nothing.
        remove(RemovalReason.KILLED);
    }

    protected void dropAllDeathLoot(DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        collectDrops(drops);
        StandInHooks.drops(this, source, drops);
    }

    /**
     * Here the only drops are the non-empty equipment pieces, each copied and its slot cleared;
     * the game also rolls the entity's loot table.
     */
    protected void collectDrops(List<ItemEntity> drops) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty()) {
                drops.add(new ItemEntity(level(), getX(), getY(), getZ(), stack.copy()));
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public void knockback(double strength, double x, double z) {
        double[] event = StandInHooks.knockback(this, (float) strength, x, z);
        if (event == null) return;
        strength = event[0] * (1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        x = event[1];
        z = event[2];
        if (strength <= 0.0) return;
        hurtMarked = true;
        Vec3 motion = getDeltaMovement();
        double len = Math.sqrt(x * x + z * z);
        if (len < 1.0E-4) return;
        Vec3 push = new Vec3(x / len, 0.0, z / len).scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - push.z);
    }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        float[] event = StandInHooks.fall(this, distance, multiplier);
        if (event == null) return false;
        int damage = (int) Math.ceil((event[0] - 3.0F) * event[1]);
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    // ---- effects ----
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (!StandInHooks.effectApplicable(this, instance, source)) return false;
        MobEffectInstance old = activeEffects.get(instance.getEffect());
        if (old == null) {
            activeEffects.put(instance.getEffect(), instance);
            StandInHooks.effectAdded(this, null, instance, source);
            onEffectAdded(instance);
            return true;
        }
        MobEffectInstance before = new MobEffectInstance(old);
        boolean changed = old.update(instance);
        if (changed) {
            StandInHooks.effectAdded(this, before, old, source);
            old.getEffect().value().addAttributeModifiers(getAttributes(), old.getAmplifier());
        }
        return changed;
    }

    public void forceAddEffect(MobEffectInstance instance, Entity source) {
        activeEffects.put(instance.getEffect(), instance);
        onEffectAdded(instance);
    }

    protected void onEffectAdded(MobEffectInstance instance) {
        if (instance.getEffect() == MobEffects.ABSORPTION) {
            setAbsorptionAmount(Math.max(getAbsorptionAmount(), 4.0F * (instance.getAmplifier() + 1)));
        }
        if (instance.getEffect() == MobEffects.INVISIBILITY) setInvisible(true);
        instance.getEffect().value().addAttributeModifiers(getAttributes(), instance.getAmplifier());
    }

    protected void onEffectRemoved(MobEffectInstance instance) {
        if (instance.getEffect() == MobEffects.ABSORPTION) setAbsorptionAmount(0.0F);
        if (instance.getEffect() == MobEffects.INVISIBILITY) setInvisible(false);
        instance.getEffect().value().removeAttributeModifiers(getAttributes());
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        onEffectRemoved(removed);
        return true;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) removeEffect(instance.getEffect());
        return true;
    }

    protected void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        List<MobEffectInstance> expired = new ArrayList<>();
        while (it.hasNext()) {
            MobEffectInstance instance = it.next();
            applyEffectTick(instance);
            if (!instance.tick()) {
                it.remove();
                expired.add(instance);
            }
        }
        for (MobEffectInstance instance : expired) onEffectRemoved(instance);
    }

    /**
     * Only regeneration and poison act here, on fixed intervals; the game hands every effect's
     * tick to the effect itself, so other effects do nothing each tick in this stub.
     */
    private void applyEffectTick(MobEffectInstance instance) {
        if (level().isClientSide) return;
        int amp = instance.getAmplifier();
        if (instance.getEffect() == MobEffects.REGENERATION) {
            int interval = 50 >> amp;
            if ((interval <= 0 || instance.getDuration() % interval == 0) && getHealth() < getMaxHealth()) heal(1.0F);
        } else if (instance.getEffect() == MobEffects.POISON) {
            int interval = 25 >> amp;
            if ((interval <= 0 || instance.getDuration() % interval == 0) && getHealth() > 1.0F) hurt(damageSources().magic(), 1.0F);
        }
    }

    // ---- equipment and hands ----
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    /**
     * Brings the attribute modifiers of the worn pieces in line with what is worn now, as the game does each tick:
     * a piece that came off takes its modifiers with it, a piece put on adds its own (armour, toughness...).
     */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!slot.isArmor()) continue;
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(last, now)) continue;
            lastEquipment.put(slot, now.copy());
            last.forEachModifier(slot, (attribute, modifier) -> getAttribute(attribute).removeModifier(modifier.id()));
            now.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                instance.removeModifier(modifier.id());
                instance.addTransientModifier(modifier);
            });
        }
    }

    /** The transient modifiers were dropped (a respawn): what is still worn counts afresh. */
    protected void resetEquipmentUpdates() {
        lastEquipment.clear();
        detectEquipmentUpdates();
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingingArm = hand;
    }

    /**
     * updateSelf is ignored here, and no swing animation is sent to players as the game does.
     */
    public void swing(InteractionHand hand, boolean updateSelf) { swing(hand); }
    public boolean isUsingItem() { return !useItem.isEmpty() && useItemRemaining > 0; }
    public ItemStack getUseItem() { return useItem; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /**
     * Sharing a level is enough here; the game also traces a ray between the eyes and fails when
     * blocks are in the way.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level(); }

    // ---- ticking ----
    @Override
    public void tick() {
        super.tick();
        detectEquipmentUpdates();
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isDeadOrDying()) {
            deathTime++;
            return;
        }
        tickEffects();
        aiStep();
    }

    /** The stand-in's only physics: motion moves the entity and fades away. */
    public void aiStep() {
        Vec3 motion = getDeltaMovement();
        if (!noPhysics && motion.lengthSqr() > 1.0E-6) {
            move(MoverType.SELF, motion);
            setDeltaMovement(motion.scale(0.6));
        } else if (motion.lengthSqr() <= 1.0E-6 && motion != Vec3.ZERO) {
            setDeltaMovement(Vec3.ZERO);
        }
    }
}
