package dev.prirato.uniquesoul.embodiment;

import dev.prirato.uniquesoul.core.ModRegistries;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.player.SoulSpecCache;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;

/**
 * The soul as armour: four pieces dyed in the soul's palette, named for their slot,
 * unbreakable and carrying Curse of Binding, bound to exactly one owning soul. They are
 * worn either by the owner or by another player.
 *
 * <p>The wearer's own armour is moved into free inventory slots when the soul armour goes
 * on, and put back when it is stripped or the wearer leaves.
 *
 * <p>Server-side only; the bonds are kept in memory and never persisted.
 */
public final class SoulArmor {

    private SoulArmor() {}

    /** The CUSTOM_DATA key holding the owner and the look of a piece. */
    public static final String TAG = "uniquesoul_armor";

    public static final List<EquipmentSlot> SLOTS =
            List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);

    /**
     * stash maps each armour slot to the inventory index that holds the wearer's own piece for
     * that slot.
     */
    private record Worn(UUID wearer, Map<EquipmentSlot, Integer> stash) {}

    /** owner -> who wears their armour, and where that wearer's own pieces were put away. */
    private static final Map<UUID, Worn> WORN = new HashMap<>();

    /** Whether the stack is a soul armour item. */
    public static boolean isSoulArmor(ItemStack stack) {
        return stack.getItem() instanceof SoulArmorItem;
    }

    /** The owning soul's player UUID, or null when the stack carries none. */
    public static UUID owner(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        // A missing TAG compound reads as an empty one, so this falls through to null.
        CompoundTag t = data.copyTag().getCompound(TAG);
        return t.hasUUID("owner") ? t.getUUID("owner") : null;
    }

    /** The look tag stored in the piece; empty when there is none. */
    public static CompoundTag look(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag().getCompound(TAG).getCompound("look");
    }

    /**
     * Re-forges the owner's pieces on their current wearer whose stored seams differ from
     * {@code seams}. A negative value re-forges every piece, with seams 0.
     */
    public static void refresh(ServerPlayer owner, int seams) {
        Worn w = WORN.get(owner.getUUID());
        Player wearer = w == null ? null : owner.server.getPlayerList().getPlayer(w.wearer());
        SoulData data = SoulService.data(owner);
        SoulSpec spec = SoulSpecCache.get(data);
        // Nothing happens when nobody wears the suit, the wearer is offline, or the soul has no
        // spec.
        if (wearer == null || spec == null) return;
        for (EquipmentSlot slot : SLOTS) {
            ItemStack worn = wearer.getItemBySlot(slot);
            boolean mine = isSoulArmor(worn) && owner.getUUID().equals(owner(worn));
            // A negative seams value forces every piece to be rebuilt. Math.max stores it as 0,
            // e.g. -1 is stored as 0.
            if (mine && (seams < 0 || look(worn).getInt("seams") != seams)) {
                wearer.setItemSlot(slot, piece(owner, spec, data, slot, Math.max(0, seams)));
            }
        }
    }

    /** Who is wearing the owner's armour right now, or null. */
    public static Player wearer(ServerPlayer owner) {
        Worn w = WORN.get(owner.getUUID());
        return w == null ? null : owner.server.getPlayerList().getPlayer(w.wearer());
    }

    /**
     * Null when the wearer's own armour can be put away; otherwise the reason key:
     * a bound piece that cannot come off, or too few free inventory slots.
     */
    public static String canStash(Player wearer) {
        int pieces = 0;
        for (EquipmentSlot slot : SLOTS) {
            ItemStack own = wearer.getItemBySlot(slot);
            // Soul pieces are never stashed. They are removed outright, so they need no free slot.
            if (own.isEmpty() || isSoulArmor(own)) continue;
            // Creative players can take bound pieces off, so their binding does not block the
            // swap.
            if (EnchantmentHelper.has(own, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)
                    && !wearer.getAbilities().instabuild) return "armor_bound";
            pieces++;
        }
        int free = 0;
        Inventory inv = wearer.getInventory();
        // Only the main inventory counts as free space. The offhand and armour slots are not
        // counted.
        for (int i = 0; i < inv.items.size(); i++) if (inv.items.get(i).isEmpty()) free++;
        return free >= pieces ? null : "armor_no_room";
    }

    /**
     * Puts the owner's armour on the wearer. Returns null on success, otherwise a reason
     * key ({@code _ally} appended when the wearer is not the owner). Any previous wearer
     * is stripped first, and the new wearer's own armour is moved into free inventory slots.
     */
    public static String wear(ServerPlayer owner, Player wearer) {
        SoulData data = SoulService.data(owner);
        SoulSpec spec = SoulSpecCache.get(data);
        if (spec == null) return "not_awakened";
        Worn current = WORN.get(owner.getUUID());
        // This returns success without re-forging. Use refresh to rebuild the pieces of a current
        // wearer.
        if (current != null && current.wearer().equals(wearer.getUUID())) return null; // already wearing

        String problem = canStash(wearer);
        // This is an identity check, so an ally gets the "_ally" variant, e.g.
        // "armor_no_room_ally".
        if (problem != null) return wearer == owner ? problem : problem + "_ally";

        // Order matters here. The previous wearer gets their own armour back first. Then any other
        // owner's suit on this wearer comes off, which puts this wearer's stashed pieces back in
        // their armour slots so the loop below can stash them again.
        strip(owner);
        if (wearer instanceof ServerPlayer other) wearerGone(other); // another owner's suit comes off first
        Map<EquipmentSlot, Integer> stash = new EnumMap<>(EquipmentSlot.class);
        Inventory inv = wearer.getInventory();
        for (EquipmentSlot slot : SLOTS) {
            ItemStack own = wearer.getItemBySlot(slot);
            if (!own.isEmpty() && !isSoulArmor(own)) {
                // canStash has already counted at least one free main-inventory slot per piece to
                // move, so this does not come back empty. The strip and wearerGone calls above
                // only move items out of the inventory, which frees more slots.
                int free = inv.getFreeSlot();
                // A copy is needed because the slot's own stack is overwritten by the soul piece
                // just below.
                inv.setItem(free, own.copy());
                stash.put(slot, free);
            }
            wearer.setItemSlot(slot, piece(owner, spec, data, slot, 0));
        }
        WORN.put(owner.getUUID(), new Worn(wearer.getUUID(), stash));
        return null;
    }

    /** Let them go and pull the wearer's own iron back out. */
    public static void strip(ServerPlayer owner) {
        Worn w = WORN.remove(owner.getUUID());
        if (w == null) return;
        Player wearer = owner.server.getPlayerList().getPlayer(w.wearer());
        // If the wearer is offline, the bond is dropped here and their stashed armour stays
        // wherever it lies in their inventory.
        if (wearer == null) return;
        restore(wearer, owner.getUUID(), w.stash());
    }

    private static void restore(Player wearer, UUID owner, Map<EquipmentSlot, Integer> stash) {
        Inventory inv = wearer.getInventory();
        for (EquipmentSlot slot : SLOTS) {
            ItemStack worn = wearer.getItemBySlot(slot);
            if (isSoulArmor(worn) && owner.equals(owner(worn))) {
                // Removed outright, never dropped.
                wearer.setItemSlot(slot, ItemStack.EMPTY);
            }
            Integer index = stash.get(slot);
            // An occupied slot is left alone, and the stashed item stays in the inventory.
            if (index == null || !wearer.getItemBySlot(slot).isEmpty()) continue;
            ItemStack laid = inv.getItem(index);
            // The player may have moved things, so the stash index is only trusted if it still
            // holds armour for this very slot. Otherwise the item there stays put.
            if (laid.isEmpty() || !(laid.getItem() instanceof Equipable equipable)
                    || equipable.getEquipmentSlot() != slot) continue;
            wearer.setItemSlot(slot, laid.copy());
            inv.setItem(index, ItemStack.EMPTY);
        }
    }

    /** Builds one piece for the slot; {@code seams} is stored in its look tag. */
    static ItemStack piece(ServerPlayer owner, SoulSpec spec, SoulData data, EquipmentSlot slot, int seams) {
        SoulArmorItem item = switch (slot) {
            case HEAD -> ModRegistries.SOUL_HELMET.get();
            case CHEST -> ModRegistries.SOUL_CHESTPLATE.get();
            case LEGS -> ModRegistries.SOUL_LEGGINGS.get();
            // Any slot other than HEAD, CHEST or LEGS yields boots.
            default -> ModRegistries.SOUL_BOOTS.get();
        };
        ItemStack stack = new ItemStack(item);

        int[] palette = data.palette();
        // A three-entry palette overrides the spec colour. Its first entry is the armour dye.
        int color = palette.length == 3 ? palette[0] : spec.look().primaryColor();
        // The mask drops the top byte, e.g. 0xFF336699 becomes 0x336699. The false flag hides the
        // dye line in the tooltip.
        stack.set(DataComponents.DYED_COLOR, new DyedItemColor(color & 0xFFFFFF, false));
        // The false flag hides the "Unbreakable" tooltip line.
        stack.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable("uniquesoul.armor.name",
                data.currentName(), Component.translatable("uniquesoul.armor.slot." + slot.getName()))
                .withStyle(s -> s.withItalic(false)));
        stack.set(DataComponents.LORE, new ItemLore(List.of(Component.translatable("uniquesoul.armor.lore")
                .withStyle(s -> s.withItalic(false).withColor(0xBEA2D3)))));

        CompoundTag bond = new CompoundTag();
        bond.putUUID("owner", owner.getUUID());
        // The look is stored in the item itself, together with the seams.
        CompoundTag look = EmbodimentService.lookTag(spec, data);
        look.putInt("seams", seams);
        bond.put("look", look);
        CompoundTag root = new CompoundTag();
        root.put(TAG, bond);
        // The owner UUID here is what refresh, restore and upkeep use to match a piece to its
        // bond.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));

        // Curse of Binding keeps the piece on; its tooltip line and the glint are hidden.
        Holder.Reference<Enchantment> binding =
                owner.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.BINDING_CURSE);
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchantments.set(binding, 1);
        stack.set(DataComponents.ENCHANTMENTS, enchantments.toImmutable().withTooltip(false));
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false);
        return stack;
    }

    /**
     * Removes soul armour from anywhere it does not belong: the main inventory, the
     * offhand, the cursor, and any armour slot of a player who is not its owner's
     * current wearer.
     */
    public static void upkeep(ServerPlayer player) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.items.size(); i++) {
            if (isSoulArmor(inv.items.get(i))) inv.items.set(i, ItemStack.EMPTY);
        }
        if (isSoulArmor(inv.offhand.getFirst())) inv.offhand.set(0, ItemStack.EMPTY);
        if (isSoulArmor(player.containerMenu.getCarried())) player.containerMenu.setCarried(ItemStack.EMPTY);

        // A worn piece is kept only while the bond for its owner names this player. Pieces with no
        // owner are always removed.
        for (EquipmentSlot slot : SLOTS) {
            ItemStack worn = player.getItemBySlot(slot);
            if (!isSoulArmor(worn)) continue;
            UUID owner = owner(worn);
            Worn w = owner == null ? null : WORN.get(owner);
            if (w == null || !w.wearer().equals(player.getUUID())) {
                player.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    /** The wearer left: give their own armour back and drop every bond to them. */
    public static void wearerGone(ServerPlayer wearer) {
        // restore never touches WORN, so calling it inside removeIf is fine. Every owner whose
        // suit this player wears is released.
        WORN.entrySet().removeIf(e -> {
            if (!e.getValue().wearer().equals(wearer.getUUID())) return false;
            restore(wearer, e.getKey(), e.getValue().stash());
            return true;
        });
    }

    public static boolean wearing(ServerPlayer owner) {
        return WORN.containsKey(owner.getUUID());
    }

    public static void clear() {
        WORN.clear();
    }
}
