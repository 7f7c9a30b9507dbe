/*
 * Registers the mod's client-side pieces and turns player input into actions. ModEvents runs on
 * the mod bus during loading and registers the armor layer, armor tints, key mappings, HUD layers,
 * the embodiment renderer, the particle provider and the soul item renderer. GameEvents runs on
 * the game bus: each client tick it drains queued key presses and turns them into server packets
 * or opened screens. While ClientSoulState reports a freeze, it also suppresses movement, camera
 * turning and interaction. On logout it clears ClientSoulState.
 */
package dev.prirato.uniquesoul.client;

import dev.prirato.uniquesoul.client.render.EmbodimentRenderer;
import dev.prirato.uniquesoul.client.render.SoulArmorLayer;
import dev.prirato.uniquesoul.client.render.SoulItemRenderer;
import dev.prirato.uniquesoul.client.render.SoulParticle;
import dev.prirato.uniquesoul.client.screen.AlliesScreen;
import dev.prirato.uniquesoul.client.screen.SoulScreen;
import dev.prirato.uniquesoul.client.screen.TuoScreen;
import dev.prirato.uniquesoul.core.ModRegistries;
import dev.prirato.uniquesoul.generator.Form;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.net.Payloads;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

/** Клиентская регистрация: экран, рендереры, хоткеи, хотбар-слой. */
public final class ClientSetup {
    private ClientSetup() {}

    /**
     * Client-only mod-bus handlers; each one registers its pieces once while the game loads.
     */
    @EventBusSubscriber(modid = "uniquesoul", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModEvents {
        private ModEvents() {}

        /** Слой брони души добавляется к рендерерам игрока для каждой модели скина. */
        @SubscribeEvent
        public static void armorLayer(EntityRenderersEvent.AddLayers event) {
            // Walks every skin model so that every player renderer gets the layer; the instanceof
            // check skips a renderer that is not a PlayerRenderer.
            for (PlayerSkin.Model skin : event.getSkins()) {
                if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                    renderer.addLayer(new SoulArmorLayer(renderer));
                }
            }
        }

        /** Слой 0 окрашивается цветом DYED_COLOR (по умолчанию 0xFFB8B0C8), остальные не тонируются. */
        @SubscribeEvent
        public static void itemColors(RegisterColorHandlersEvent.Item event) {
            // One tint lambda is shared by all four soul armor pieces; only tint index 0 reads the
            // stack's dye component.
            event.register((stack, tintIndex) -> tintIndex == 0
                ? DyedItemColor.getOrDefault(stack, 0xFFB8B0C8) : 0xFFFFFFFF,
                ModRegistries.SOUL_HELMET.get(), ModRegistries.SOUL_CHESTPLATE.get(),
                ModRegistries.SOUL_LEGGINGS.get(), ModRegistries.SOUL_BOOTS.get());
        }

        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            // The twelve mappings registered here are exactly the ones GameEvents.tick drains.
            event.register(KeyBindings.SOUL_MENU);
            event.register(KeyBindings.SUMMON);
            event.register(KeyBindings.SLOT_1);
            event.register(KeyBindings.SLOT_2);
            event.register(KeyBindings.SLOT_3);
            event.register(KeyBindings.MODE);
            event.register(KeyBindings.TALENT);
            event.register(KeyBindings.DEVIATION);
            event.register(KeyBindings.TUO);
            event.register(KeyBindings.CONSENT);
            event.register(KeyBindings.MIRROR);
            event.register(KeyBindings.JOURNAL);
        }

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            // Places the soul HUD directly above the vanilla hotbar layer under its own namespaced
            // id.
            event.registerAbove(
                VanillaGuiLayers.HOTBAR,
                ResourceLocation.fromNamespaceAndPath("uniquesoul", "soul_hud"),
                SoulHud::render
            );
            // Кадр заморозки рисуется поверх всех слоёв HUD.
            event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath("uniquesoul", "timestop"),
                SoulHud::renderFreeze
            );
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // The factory builds an EmbodimentRenderer from the renderer context for each
            // EMBODIMENT entity type.
            event.registerEntityRenderer(ModRegistries.EMBODIMENT.get(), EmbodimentRenderer::new);
        }

        @SubscribeEvent
        public static void particles(RegisterParticleProvidersEvent event) {
            // The sprite set registered for the particle is passed to the provider's constructor.
            event.registerSpriteSet(ModRegistries.SOUL_PARTICLE.get(), SoulParticle.Provider::new);
        }

        /** Предмет души рисуется собственным рендерером, создаваемым при первом запросе. */
        @SubscribeEvent
        public static void itemRenderers(RegisterClientExtensionsEvent event) {
            // The renderer field belongs to this single extension instance, so every soul item
            // stack shares one SoulItemRenderer once it exists.
            event.registerItem(new IClientItemExtensions() {
                private SoulItemRenderer renderer;
                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    if (renderer == null) renderer = new SoulItemRenderer();
                    return renderer;
                }
            }, ModRegistries.SOUL_ITEM.get());
        }
    }

    /**
     * No bus is given, so these handlers listen on the game bus and react to in-game events.
     */
    @EventBusSubscriber(modid = "uniquesoul", value = Dist.CLIENT)
    public static final class GameEvents {
        private GameEvents() {}

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player == null || minecraft.screen != null) return; // хоткеи работают только в игре без открытого экрана
            while (KeyBindings.SOUL_MENU.consumeClick()) minecraft.setScreen(new SoulScreen());

            while (KeyBindings.SUMMON.consumeClick()) {
                // Read fresh on each press because the spec is null until the soul is awakened.
                SoulSpec spec = ClientSoulState.spec();
                // Форма-броня, призвана и зажат Shift: одеть игрока под прицелом (-1 без цели);
                // иначе — переключить призыв.
                if (spec != null && spec.form() == Form.ARMOR
                    && ClientSoulState.summoned() && minecraft.player.isShiftKeyDown()) {
                    // The target is -1 when the crosshair is on nothing or on an entity that is
                    // not a player.
                    int target = minecraft.crosshairPickEntity instanceof Player other
                        ? other.getId() : -1;
                    PacketDistributor.sendToServer(new Payloads.ArmorDress(target));
                } else {
                    PacketDistributor.sendToServer(new Payloads.SummonToggle());
                }
            }
            // Mode is switched locally only; no packet goes out here, and the flag reaches the
            // server inside each later AbilityUse.
            while (KeyBindings.MODE.consumeClick()) {
                ClientSoulState.togglePeaceful();
                // Passing true shows the message in the action bar instead of the chat.
                minecraft.player.displayClientMessage(Component.translatable(
                    ClientSoulState.peacefulMode() ? "uniquesoul.mode.peaceful_on" : "uniquesoul.mode.combat_on"), true);
            }
            // Keys SLOT_1 to SLOT_3 map to slot indices 0 to 2.
            useSlot(KeyBindings.SLOT_1, 0);
            useSlot(KeyBindings.SLOT_2, 1);
            useSlot(KeyBindings.SLOT_3, 2);
            while (KeyBindings.TALENT.consumeClick()) {
                PacketDistributor.sendToServer(new Payloads.TalentUse());
            }
            while (KeyBindings.DEVIATION.consumeClick()) {
                PacketDistributor.sendToServer(new Payloads.ToggleDeviation(""));
            }
            while (KeyBindings.TUO.consumeClick()) {
                minecraft.setScreen(new TuoScreen(null));
            }
            while (KeyBindings.CONSENT.consumeClick()) {
                // Игрок под прицелом — сразу приглашение ему; без цели открываем экран союзников.
                if (minecraft.crosshairPickEntity instanceof Player target) {
                    // The invite goes straight to the targeted player's entity id, with 0 as its
                    // second argument.
                    PacketDistributor.sendToServer(new Payloads.ConsentInvite(target.getId(), 0));
                } else {
                    minecraft.setScreen(new AlliesScreen(null));
                }
            }
            while (KeyBindings.JOURNAL.consumeClick()) {
                // The journal is not opened locally; the server is asked to handle the
                // "journal_open" action.
                PacketDistributor.sendToServer(new Payloads.WorldAction("journal_open", 0L, ""));
            }
            while (KeyBindings.MIRROR.consumeClick()) {
                // Другой игрок под прицелом — его зеркало, иначе -1 — своё.
                int target = minecraft.crosshairPickEntity instanceof Player p
                    && p != minecraft.player ? p.getId() : -1;
                PacketDistributor.sendToServer(new Payloads.MirrorRequest(target));
            }
        }

        /**
         * The last AbilityUse argument is always false on this path.
         */
        private static void useSlot(KeyMapping key, int slot) {
            // Каждое нажатие — отдельный запрос; режим (мирный/боевой) берётся из клиентского состояния.
            while (key.consumeClick()) {
                PacketDistributor.sendToServer(new Payloads.AbilityUse(
                    slot, ClientSoulState.peacefulMode(), false));
            }
        }

        /** Во время заморозки гасим весь ввод движения. */
        @SubscribeEvent
        public static void frozenMovement(MovementInputUpdateEvent event) {
            if (ClientSoulState.frozen()) {
                // Runs on every input update, so all impulses and key flags are reset on every
                // frame while frozen, and normal input returns as soon as frozen() turns false.
                Input input = event.getInput();
                input.forwardImpulse = 0f;
                input.leftImpulse = 0f;
                input.jumping = false;
                input.shiftKeyDown = false;
                input.right = input.left = input.down = input.up = false;
            }
        }

        /** Чувствительность -1/3 обнуляет поворот камеры на время заморозки. */
        @SubscribeEvent
        public static void frozenTurn(CalculatePlayerTurnEvent event) {
            if (ClientSoulState.frozen()) {
                // Vanilla scales sensitivity as s × 0.6 + 0.2 before use; with s = -1/3 that is
                // -0.2 + 0.2 = 0, so mouse movement turns nothing. Cinematic smoothing is turned
                // off as well so that no smoothed turn is applied.
                event.setMouseSensitivity(-1.0 / 3.0);
                event.setCinematicCameraEnabled(false);
            }
        }

        /** Замороженный игрок не взаимодействует: отменяем нажатие и взмах руки. */
        @SubscribeEvent
        public static void frozenInteract(InputEvent.InteractionKeyMappingTriggered event) {
            if (ClientSoulState.frozen()) {
                // Canceling stops the use or attack itself, and setSwingHand(false) also
                // suppresses the arm animation.
                event.setCanceled(true);
                event.setSwingHand(false);
            }
        }

        /** При выходе из мира сбрасываем клиентское состояние души. */
        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clearing here stops one world's soul data from showing in the next world or server.
            ClientSoulState.clear();
        }
    }
}
