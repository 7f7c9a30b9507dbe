// Stand-in for Minecraft's ServerPlayer (not the real game): only what Unique Soul calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final ServerStatsCounter stats;
    private final PlayerAdvancements advancements;
    private ClientInformation clientInformation;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.stats = new ServerStatsCounter(server, null);
        this.advancements = new PlayerAdvancements(this);
        this.clientInformation = clientInformation;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public ServerStatsCounter getStats() { return stats; }
    public PlayerAdvancements getAdvancements() { return advancements; }
    public ClientInformation clientInformation() { return clientInformation; }
    public void updateOptions(ClientInformation clientInformation) { this.clientInformation = clientInformation; }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    public boolean setGameMode(GameType type) {
        // Only the mode and the abilities change here; no game-mode change event is posted and
        // nothing is sent to the client, as the game does.
        return gameMode.changeGameModeForPlayer(type);
    }

    @Override
    protected int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }

    @Override
    public void awardStat(Stat<?> stat, int amount) {
        stats.increment(this, stat, amount);
    }

    /** Chat lines go to standard output as {@code [chat] <text>}. */
    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        System.out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }

    /** The action bar goes to standard output as {@code [actionbar] <text>}. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    @Override
    public void closeContainer() {
        if (containerMenu != inventoryMenu) {
            containerMenu.removed(this);
            NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, containerMenu));
        }
        super.closeContainer();
    }

    /** Without keepInventory the whole inventory drops (through LivingDropsEvent). */
    @Override
    protected void collectDrops(java.util.List<net.minecraft.world.entity.item.ItemEntity> drops) {
        // Every non-empty slot drops, including items with Curse of Vanishing, which the game
        // destroys instead of dropping.
        if (serverLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = getInventory().getItem(i);
            if (!stack.isEmpty()) {
                drops.add(new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack));
                getInventory().setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
            }
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Only this player gets a plain "<name> died" line, where the game builds the death
        // message from the combat tracker and broadcasts it when the showDeathMessages rule is on.
        if (isDeadOrDying()) sendSystemMessage(Component.literal(getGameProfile().getName() + " died"));
    }

    /** Stand-in for the respawn: the same player, alive again at the level's spawn. */
    public void revive(ServerLevel level) {
        dead = false;
        deathTime = 0;
        removeAllEffects();
        getAttributes().removeTransientModifiers();
        resetEquipmentUpdates();
        setAbsorptionAmount(0.0F);
        invulnerableTime = 0;
        fallDistance = 0.0F;
        clearFire();
        setTicksFrozen(0);
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        setHealth(getMaxHealth());
        // Only the food level is reset; saturation and exhaustion keep their old values, while a
        // respawned player in the game starts with fresh food data.
        getFoodData().setFoodLevel(20);
        net.minecraft.core.BlockPos spawn = level.getSharedSpawnPos();
        moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
    }
}
