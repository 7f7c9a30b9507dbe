/*
 * Client-side reactions to server packets, plus two entry points used from the client. Sync-style
 * handlers forward payload data into the static ClientSoulState, while the others open screens or
 * replace the current one. onAbilityResult is the busiest path: it can open the overstrain screen,
 * start or stop the rhythm timer, record a per-slot refusal, and print a coloured action bar line.
 * openOvercome only sends a WorldAction to the server, and openAwakeningConfirm opens a screen
 * only while the soul is not awakened.
 */
package dev.prirato.uniquesoul.client;

import dev.prirato.uniquesoul.client.screen.AwakeningConfirmScreen;
import dev.prirato.uniquesoul.client.screen.ConsentCardScreen;
import dev.prirato.uniquesoul.client.screen.MirrorScreen;
import dev.prirato.uniquesoul.client.screen.OverstrainScreen;
import dev.prirato.uniquesoul.client.screen.RevealScreen;
import dev.prirato.uniquesoul.client.screen.WorldScreens;
import dev.prirato.uniquesoul.net.Payloads;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Клиентские обработчики пакетов. Здесь — реакция на сервер, без владения доменом. */
public final class ClientHooks {
    /** Удачные ответы, о которых игроку говорим в action bar; остальные молчат. */
    private static final Set<String> ANNOUNCED = Set.of(
        "summoned", "recalled", "renamed", "palette_saved", "slots_saved", "consent_sent",
        "gift_on", "gift_off", "talent_used", "look_saved", "preset_saved",
        "form_accepted", "form_declined", "marked", "armed", "responded", "armor_ally", "armor_home",
        "rhythm_start", "trial_started", "condition_started", "condition_confirmed",
        "synthesis_success", "synthesis_failure", "suppressed", "transformed");

    private ClientHooks() {}

    public static void onSoulSync(Payloads.SoulSync packet) {
        ClientSoulState.update(packet.view());
    }

    public static void onAwakeningResult(Payloads.AwakeningResult packet) {
        ClientSoulState.update(packet.view());
        // ClientSoulState is updated before the reveal screen is created, so anything that screen
        // reads from the shared state is already current.
        Minecraft.getInstance().setScreen(new RevealScreen());
    }

    public static void onAbilityResult(Payloads.AbilityResult packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player there is nowhere to show a message, so the whole packet is dropped,
        // including any rhythm or refusal change.
        if (minecraft.player == null) return;
        // A failed "overload_confirm" asks the player to confirm, so it opens the overstrain
        // screen for that slot and returns early; it is neither stored as a refusal nor printed.
        if (!packet.ok() && "overload_confirm".equals(packet.reason())) {
            minecraft.setScreen(new OverstrainScreen(packet.slot()));
            return;
        }
        // Таймер ритма стартует на удачном ответе rhythm_start; промах или использование его гасят.
        if (packet.ok() && "rhythm_start".equals(packet.reason())) ClientSoulState.rhythm();
        else if ("rhythm_miss".equals(packet.reason()) || (packet.ok() && "used".equals(packet.reason()))) {
            ClientSoulState.endRhythm();
        }
        // Отказ запоминаем для слота и показываем в action bar.
        if (!packet.ok()) {
            // Every failure is printed in the red colour 0xEF7895 under the key
            // "uniquesoul.reason." plus the reason; for example, a "rhythm_miss" refusal both ends
            // the timer and shows this message.
            ClientSoulState.refusal(packet.slot(), packet.reason());
            minecraft.player.displayClientMessage(
                Component.translatable("uniquesoul.reason." + packet.reason())
                    .withStyle(s -> s.withColor(0xEF7895)), true);
        } else if (ANNOUNCED.contains(packet.reason())) {
            // A success is printed in cyan only when its reason is in ANNOUNCED; for example,
            // "summoned" shows a line, while "used" stays silent.
            minecraft.player.displayClientMessage(
                Component.translatable("uniquesoul.reason." + packet.reason())
                    .withStyle(s -> s.withColor(0x35CFCC)), true);
        }
    }

    public static void onCooldown(Payloads.CooldownSync packet) {
        ClientSoulState.cooldowns(packet.cooldowns());
    }

    public static void onConsentCard(Payloads.ConsentCard packet) {
        // The screen that was open becomes the card's parent, so the card has a screen to go back
        // to.
        Minecraft.getInstance().setScreen(new ConsentCardScreen(packet, Minecraft.getInstance().screen));
    }

    public static void onFreezeState(Payloads.FreezeState packet) {
        ClientSoulState.freeze(packet.ticks());
    }

    public static void onMirrorData(Payloads.MirrorData packet) {
        Minecraft.getInstance().setScreen(new MirrorScreen(packet.data()));
    }

    /** Если открыт экран того же вида — обновляем его данными, иначе открываем новый
     *  поверх родителя текущего мирового экрана. */
    public static void onWorldScreen(Payloads.WorldScreen packet) {
        Minecraft minecraft = Minecraft.getInstance();
        CompoundTag tag = packet.data();
        // Taking the old world screen's own parent keeps world screens from nesting on top of one
        // another.
        Screen parent = minecraft.screen instanceof WorldScreens.Refreshable old
            ? old.parentScreen() : minecraft.screen;
        // A screen counts as the same kind when its kind() equals the tag's "screen" string.
        if (minecraft.screen instanceof WorldScreens.Refreshable current
            && current.kind().equals(tag.getString("screen"))) {
            current.refresh(tag);
        } else {
            minecraft.setScreen(WorldScreens.open(tag, parent));
        }
    }

    public static void openOvercome() {
        // Nothing opens locally; this only sends the request, and any resulting screen depends on
        // the server's reply.
        PacketDistributor.sendToServer(
            new Payloads.WorldAction("overcome_open", 0L, ""));
    }

    public static void onLookData(Payloads.LookData packet) {
        ClientSoulState.lookData(packet.data());
    }

    /** Открывает экран подтверждения пробуждения, если душа ещё не пробуждена. */
    public static void openAwakeningConfirm() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!ClientSoulState.awakened()) {
            minecraft.setScreen(new AwakeningConfirmScreen());
        }
    }
}
