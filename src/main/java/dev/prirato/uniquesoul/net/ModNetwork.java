/*
 * Connects the mod's soul, growth, consent, look and world services to the client through custom
 * payloads. register binds each serverbound request to a handler in this class and each
 * clientbound payload to a ClientHooks method. A handler checks that the sender is a server
 * player, charges the shared per-player rate window, calls a service, and then usually answers
 * with an AbilityResult and a fresh SoulSync. The synced view and the mirror panels are rebuilt
 * from SoulData on each send. wireHooks points the services' static callbacks at the sync and send
 * methods here, so that service-side changes also reach the client.
 */
package dev.prirato.uniquesoul.net;

import dev.prirato.uniquesoul.ability.AbilityService;
import dev.prirato.uniquesoul.ability.MarkService;
import dev.prirato.uniquesoul.ability.TimeStop;
import dev.prirato.uniquesoul.client.ClientHooks;
import dev.prirato.uniquesoul.consent.ConsentService;
import dev.prirato.uniquesoul.core.ModRegistries;
import dev.prirato.uniquesoul.core.SoulConfig;
import dev.prirato.uniquesoul.embodiment.EmbodimentService;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.generator.AwakeningPath;
import dev.prirato.uniquesoul.generator.Form;
import dev.prirato.uniquesoul.generator.Needle;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.generator.SoulSpecNbt;
import dev.prirato.uniquesoul.player.AwakeningService;
import dev.prirato.uniquesoul.player.FormService;
import dev.prirato.uniquesoul.player.GrowthData;
import dev.prirato.uniquesoul.player.GrowthService;
import dev.prirato.uniquesoul.player.LookService;
import dev.prirato.uniquesoul.player.Snapshot;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.player.SoulSpecCache;
import dev.prirato.uniquesoul.player.StatReader;
import dev.prirato.uniquesoul.player.TalentEffects;
import dev.prirato.uniquesoul.player.WorldData;
import dev.prirato.uniquesoul.profile.CoreBias;
import dev.prirato.uniquesoul.profile.Profile;
import dev.prirato.uniquesoul.tuo.LoadMath;
import dev.prirato.uniquesoul.tuo.Tuo;
import dev.prirato.uniquesoul.world.Artifact;
import dev.prirato.uniquesoul.world.ArtifactService;
import dev.prirato.uniquesoul.world.JournalService;
import dev.prirato.uniquesoul.world.OvercomeService;
import dev.prirato.uniquesoul.world.WorldService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * All networking: serverbound requests pass one rate limiter and most get a small AbilityResult
 * reply so the client can show why a request failed. The class also builds the synced views
 * and exposes awakening and mirror helpers used by other services.
 */
public final class ModNetwork {
    /**
     * Cap applied by allow to each player's one-second window; the 21st request in the same window
     * is refused.
     */
    public static final int MAX_REQUESTS_PER_SECOND = 20;

    /**
     * Only static members are used, so no instance is ever created.
     */
    private ModNetwork() {
    }

    /**
     * Called with the payload registration event; every request the client may send, and every
     * packet the server pushes back, must be registered here or it cannot be carried.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // All payloads below are registered under the network version string "1".
        PayloadRegistrar r = event.registrar("1");
        r.playToServer(Payloads.AbilityUse.TYPE, Payloads.AbilityUse.CODEC, ModNetwork::onAbilityUse);
        r.playToServer(Payloads.SummonToggle.TYPE, Payloads.SummonToggle.CODEC, ModNetwork::onSummon);
        r.playToServer(Payloads.RenameRequest.TYPE, Payloads.RenameRequest.CODEC, ModNetwork::onRename);
        r.playToServer(Payloads.PaletteRequest.TYPE, Payloads.PaletteRequest.CODEC, ModNetwork::onPalette);
        r.playToServer(Payloads.AwakeningRequest.TYPE, Payloads.AwakeningRequest.CODEC, ModNetwork::onAwakening);
        // tuo: talents, deviations and slots.
        r.playToServer(Payloads.TalentUse.TYPE, Payloads.TalentUse.CODEC, ModNetwork::onTalentUse);
        r.playToServer(Payloads.ChooseTalent.TYPE, Payloads.ChooseTalent.CODEC, ModNetwork::onChooseTalent);
        r.playToServer(Payloads.ToggleDeviation.TYPE, Payloads.ToggleDeviation.CODEC, ModNetwork::onToggleDeviation);
        r.playToServer(Payloads.AssignSlots.TYPE, Payloads.AssignSlots.CODEC, ModNetwork::onAssignSlots);
        // consent.
        r.playToServer(Payloads.ConsentInvite.TYPE, Payloads.ConsentInvite.CODEC, ModNetwork::onConsentInvite);
        r.playToServer(Payloads.ConsentAnswer.TYPE, Payloads.ConsentAnswer.CODEC, ModNetwork::onConsentAnswer);
        r.playToServer(Payloads.ConsentRevoke.TYPE, Payloads.ConsentRevoke.CODEC, ModNetwork::onConsentRevoke);
        r.playToServer(Payloads.MirrorRequest.TYPE, Payloads.MirrorRequest.CODEC, ModNetwork::onMirrorRequest);
        // Clientbound payloads need no server logic; each one is handed straight to the matching
        // ClientHooks method, and the context argument is ignored.
        r.playToClient(Payloads.ConsentCard.TYPE, Payloads.ConsentCard.CODEC,
                (p, c) -> ClientHooks.onConsentCard(p));
        r.playToClient(Payloads.FreezeState.TYPE, Payloads.FreezeState.CODEC,
                (p, c) -> ClientHooks.onFreezeState(p));
        r.playToClient(Payloads.MirrorData.TYPE, Payloads.MirrorData.CODEC,
                (p, c) -> ClientHooks.onMirrorData(p));
        r.playToClient(Payloads.SoulSync.TYPE, Payloads.SoulSync.CODEC, (p, c) -> ClientHooks.onSoulSync(p));
        r.playToClient(Payloads.AwakeningResult.TYPE, Payloads.AwakeningResult.CODEC,
                (p, c) -> ClientHooks.onAwakeningResult(p));
        r.playToClient(Payloads.AbilityResult.TYPE, Payloads.AbilityResult.CODEC,
                (p, c) -> ClientHooks.onAbilityResult(p));
        r.playToClient(Payloads.CooldownSync.TYPE, Payloads.CooldownSync.CODEC,
                (p, c) -> ClientHooks.onCooldown(p));
        // look.
        r.playToServer(Payloads.LookRequest.TYPE, Payloads.LookRequest.CODEC, ModNetwork::onLook);
        r.playToServer(Payloads.LookPreset.TYPE, Payloads.LookPreset.CODEC, ModNetwork::onLookPreset);
        r.playToServer(Payloads.LookDataRequest.TYPE, Payloads.LookDataRequest.CODEC, ModNetwork::onLookData);
        r.playToServer(Payloads.FormAnswer.TYPE, Payloads.FormAnswer.CODEC, ModNetwork::onFormAnswer);
        r.playToServer(Payloads.ArmorDress.TYPE, Payloads.ArmorDress.CODEC, ModNetwork::onArmorDress);
        r.playToClient(Payloads.LookData.TYPE, Payloads.LookData.CODEC,
                (p, c) -> ClientHooks.onLookData(p));
        // world.
        r.playToServer(Payloads.WorldAction.TYPE, Payloads.WorldAction.CODEC, ModNetwork::onWorldAction);
        r.playToClient(Payloads.WorldScreen.TYPE, Payloads.WorldScreen.CODEC,
                (p, c) -> ClientHooks.onWorldScreen(p));
    }

    // --- rate limit ----------------------------------------------------------------------------

    private static final Map<UUID, long[]> RATE = new ConcurrentHashMap<>();

    /** {windowStart, count} — per second. */
    public static boolean allow(ServerPlayer player) {
        // Wall-clock milliseconds, not game ticks, so the limit holds even while the server is
        // lagging.
        long now = System.currentTimeMillis();
        // The first request from a player creates a window that starts now with a count of zero.
        // Each player then has one array that is reused until forget removes it.
        long[] window = RATE.computeIfAbsent(player.getUUID(), u -> new long[]{now, 0});
        // Locking on the player's own array keeps the reset and the increment together when two
        // requests from the same player arrive at once, without blocking other players.
        synchronized (window) {
            // This is a fixed window, not a sliding one. Example: a window opened at t=5000 counts
            // requests until t=5999; the first request at t=6000 or later restarts it with a count
            // of zero.
            if (now - window[0] >= 1000) {
                window[0] = now;
                window[1] = 0;
            }
            // Refused requests are counted too, so continuing to spam after the cap keeps the
            // count above 20 until the window expires.
            window[1]++;
            return window[1] <= MAX_REQUESTS_PER_SECOND;
        }
    }

    /**
     * Drops the player's window so that the next allow call starts a fresh one.
     */
    public static void forget(UUID player) {
        RATE.remove(player);
    }

    // --- replies -------------------------------------------------------------------------------

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // A player without a connection, or whose client did not register this payload's channel,
        // is silently skipped instead of being sent a packet it cannot decode.
        if (player.connection != null && player.connection.hasChannel(payload.type().id())) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * Slot is the ability slot for ability replies, -1 for general replies and -2 for talent use.
     * Reason is either an error key or a success key, chosen by the caller.
     */
    public static void reply(ServerPlayer player, int slot, boolean ok, String reason) {
        send(player, new Payloads.AbilityResult(slot, ok, reason));
    }

    // --- handlers ------------------------------------------------------------------------------

    private static void onAbilityUse(Payloads.AbilityUse p, IPayloadContext ctx) {
        // Serverbound payloads come with a context whose player is checked here, and anything that
        // is not a ServerPlayer is ignored.
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        // This handler alone replies when the rate limit is hit, so the client can show why the
        // ability did not fire.
        if (!allow(player)) {
            reply(player, p.slot(), false, "rate_limited");
            return;
        }
        // The peaceful and overstrain flags from the client are passed through unchanged;
        // AbilityService decides success and the reason key.
        AbilityService.Result result = AbilityService.use(player, p.slot(), p.peaceful(), p.overstrain());
        reply(player, p.slot(), result.ok(), result.reason());
    }

    private static void onSummon(Payloads.SummonToggle p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        // A rate-limited summon toggle is dropped without a reply.
        if (!allow(player)) return;
        SoulData data = SoulService.data(player);
        if (!data.isAwakened()) {
            reply(player, -1, false, "not_awakened");
            return;
        }
        // The request toggles: if the embodiment is already out it is recalled; otherwise a summon
        // is attempted.
        if (EmbodimentService.isSummoned(player)) {
            EmbodimentService.dismiss(player);
            reply(player, -1, true, "recalled");
        } else if (player.isSpectator()) {
            reply(player, -1, false, "unavailable");
        } else {
            // A null reason from summon means success, which is then reported as "summoned".
            String reason = EmbodimentService.summon(player);
            reply(player, -1, reason == null, reason == null ? "summoned" : reason);
        }
        // A sync is sent on every branch after the awakening check, even a refused summon, so the
        // client's summoned flag matches the server.
        sync(player);
    }

    private static void onRename(Payloads.RenameRequest p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        if (!allow(player)) return;
        SoulData data = SoulService.data(player);
        // The spec comes from a cache keyed by the soul data; it may be null even for an awakened
        // soul, and that case is treated as not awakened.
        SoulSpec spec = SoulSpecCache.get(data);
        if (!data.isAwakened() || spec == null) {
            reply(player, -1, false, "not_awakened");
            return;
        }
        // For the soul target, the allowed suggestions are every Russian name followed by every
        // English name of the spec.
        List<String> suggested = new ArrayList<>(spec.namesRu());
        suggested.addAll(spec.namesEn());
        // Any other target is checked against the primary ability's two names instead. Note that
        // an unknown target still runs through checkName before it is rejected as "locked" below.
        if (!"soul".equals(p.target())) {
            suggested = List.of(spec.primary().nameRu(), spec.primary().nameEn());
        }
        // A non-null result is an error key that is sent back as is.
        String reason = SoulRules.checkName(p.name(), suggested);
        if (reason != null) {
            reply(player, -1, false, reason);
            return;
        }
        // The stored name is the submitted name with its surrounding whitespace removed.
        String clean = p.name().strip();
        if ("soul".equals(p.target())) {
            // The first flag is passed on to SoulData.rename unchanged.
            data.rename(clean, p.first());
            // The summoned embodiment shows the soul's name, so refresh it after a rename.
            EmbodimentService.refresh(player);
        } else if ("primary".equals(p.target())) {
            // The chosen name for the primary ability is stored with the soul.
            data.abilityNames().put("primary", clean);
        } else {
            // Targets other than "soul" and "primary" cannot be renamed.
            reply(player, -1, false, "locked");
            return;
        }
        reply(player, -1, true, "renamed");
        sync(player);
    }

    private static void onPalette(Payloads.PaletteRequest p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        if (!allow(player)) return;
        SoulData data = SoulService.data(player);
        if (!data.isAwakened()) {
            reply(player, -1, false, "not_awakened");
            return;
        }
        // All three colours are validated together; SoulRules decides which values, including the
        // -1 reset, are acceptable.
        String reason = SoulRules.checkPalette(p.primary(), p.secondary(), p.glow());
        if (reason != null) {
            reply(player, -1, false, reason);
            return;
        }
        // A primary of -1 stores an empty palette instead of three colours; otherwise the order is
        // primary, secondary, glow.
        data.setPalette(p.primary() == -1 ? new int[0]
                : new int[]{p.primary(), p.secondary(), p.glow()});
        // The embodiment is refreshed so that a summoned one picks up the new colours at once.
        EmbodimentService.refresh(player);
        reply(player, -1, true, "palette_saved");
        sync(player);
    }

    private static void onAwakening(Payloads.AwakeningRequest p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        if (!allow(player)) return;
        // Find a hand holding the awakening shard; the last matching hand wins.
        InteractionHand hand = null;
        // InteractionHand.values() is checked in order and the last match is kept, so if both
        // hands hold a shard, the later hand in the enum is used.
        for (InteractionHand h : InteractionHand.values()) {
            if (player.getItemInHand(h).is(ModRegistries.AWAKENING_SHARD.get())) {
                hand = h;
            }
        }
        if (hand == null) {
            reply(player, -1, false, "no_shard");
            return;
        }
        // This request is refused outside creative mode, so any shard consumption inside awaken is
        // skipped on this path because instabuild is true.
        if (!player.getAbilities().instabuild) {
            // Shard awakening through this request is creative-only.
            reply(player, -1, false, "creative_only");
            return;
        }
        awaken(player, hand);
    }

    /** Shard awakening: awaken, consume the shard outside creative, sync and report the result. */
    public static AwakeningService.Outcome awaken(ServerPlayer player, InteractionHand consumeFrom) {
        // The service decides the outcome; this method only turns it into item use, packets and
        // chat messages.
        AwakeningService.Outcome outcome = AwakeningService.awaken(player);
        switch (outcome) {
            case AWAKENED -> {
                // Passing null for the hand awakens without consuming anything. Creative players
                // keep their shard.
                if (consumeFrom != null && !player.getAbilities().instabuild) {
                    player.getItemInHand(consumeFrom).shrink(1);
                }
                sync(player);
                // After the full sync, the result packet carries a second copy of the same view so
                // that the client can show the awakening reveal.
                send(player, new Payloads.AwakeningResult(view(player)));
            }
            // Already-awakened and unavailable outcomes change nothing and are reported only as
            // translated chat lines.
            case ALREADY_AWAKENED -> player.sendSystemMessage(
                    Component.translatable("uniquesoul.awakening.already"));
            case UNAVAILABLE -> player.sendSystemMessage(
                    Component.translatable("uniquesoul.awakening.unavailable"));
        }
        return outcome;
    }

    /**
     * Sends the whole view rebuilt from current data; callers use it after any change the client
     * must see.
     */
    public static void sync(ServerPlayer player) {
        send(player, new Payloads.SoulSync(view(player)));
        // Cooldowns travel in their own packet.
        AbilityService.syncCooldowns(player);
    }

    // --- world ---

    private static void onWorldAction(Payloads.WorldAction p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player) || !allow(player)) return;
        // The position arrives packed into a long and is unpacked here; it comes from the client,
        // so the distance and block checks below apply to it.
        BlockPos pos = BlockPos.of(p.pos());
        // Squared block distance compared with 64, so the limit is 8 blocks in a straight line.
        // Example: an offset of (8,0,0) gives 64 and passes; (6,6,0) gives 72 and fails.
        boolean near = player.blockPosition().distSqr(pos) <= 8 * 8;
        // reason holds an error key and ok a success key. Handlers below set one or both, and an
        // error always wins in the final reply.
        String reason = null;
        String ok = null;
        switch (p.action()) {
            case "trial_start" -> {
                var block = player.level().getBlockState(pos).getBlock();
                boolean small = block == ModRegistries.SMALL_SANCTUARY.get();
                boolean pedestal = block == ModRegistries.SANCTUARY_PEDESTAL.get();
                // A wrong block is reported as "too_far" as well. Either sanctuary block type is
                // accepted, and the small flag records which one it is.
                if (!near || (!small && !pedestal)) reason = "too_far";
                else { reason = WorldService.startTrial(player, pos, small); ok = "trial_started"; }
                // The sanctuary screen is sent whether or not the trial started, so the client
                // sees the current state in both cases.
                send(player, new Payloads.WorldScreen(WorldService.sanctuaryInfo(player, pos, small)));
            }
            case "condition_start" -> { reason = WorldService.startCondition(player); ok = "condition_started"; }
            case "condition_confirm" -> { reason = WorldService.confirmCondition(player); ok = "condition_confirmed"; }
            // Synthesis needs the player within range of a synthesis vessel at the given position.
            case "synthesize" -> {
                if (!near || player.level().getBlockState(pos).getBlock() != ModRegistries.SYNTHESIS_VESSEL.get())
                    { reason = "too_far"; }
                else {
                    try {
                        // A one-element array lets synthesize report its outcome in addition to
                        // the error reason it returns.
                        WorldService.SynthesisOutcome[] out = new WorldService.SynthesisOutcome[1];
                        // The argument must be the exact name of a Form constant; any other string
                        // makes valueOf throw, which is reported as "invalid".
                        reason = WorldService.synthesize(player, Form.valueOf(p.arg()), out, null);
                        // This key is used only when reason is null, since an error takes priority
                        // in the reply.
                        ok = out[0] == WorldService.SynthesisOutcome.SUCCESS ? "synthesis_success" : "synthesis_failure";
                    } catch (IllegalArgumentException e) { reason = "invalid"; }
                    // The synthesis screen is refreshed after every attempt at a nearby vessel,
                    // including invalid ones.
                    send(player, new Payloads.WorldScreen(WorldService.synthesisInfo(player, pos)));
                }
            }
            case "suppress" -> {
                reason = OvercomeService.suppress(player, p.arg()); ok = "suppressed";
                send(player, new Payloads.WorldScreen(OvercomeService.info(player)));
            }
            case "transform" -> {
                reason = OvercomeService.transform(player, p.arg()); ok = "transformed";
                send(player, new Payloads.WorldScreen(OvercomeService.info(player)));
            }
            // Screen-opening actions set neither key, so they send no AbilityResult.
            case "overcome_open" ->
                send(player, new Payloads.WorldScreen(OvercomeService.info(player)));
            case "journal_open" ->
                send(player, new Payloads.WorldScreen(JournalService.journal(player)));
            case "artifact_use" -> {
                // An unknown id gives a null artifact, which is reported the same way as an
                // artifact that is not carried.
                var artifact = Artifact.byId(p.arg());
                var stack = artifact == null ? null : ArtifactService.carried(player, artifact);
                if (stack == null) { reason = "artifact_not_carried"; }
                else ArtifactService.useItem(player, stack, artifact);
            }
            case "artifacts_open" ->
                send(player, new Payloads.WorldScreen(ArtifactService.collection(player)));
            case "mirror_read" -> {
                // The argument "force" sets the force flag; any other value clears it. Fresh
                // mirror data is sent after the read whatever the result.
                reason = ArtifactService.mirrorRead(player, "force".equals(p.arg())); ok = "mirror_read";
                send(player, new Payloads.MirrorData(mirrorOwn(player)));
            }
            case "needle_preview", "needle_apply" -> {
                // The argument is split on the first "|" only. Example: "X|a|b" gives the
                // parameter name "X" and the value "a|b"; "X" alone gives an empty value.
                String[] parts = p.arg().split("\\|", 2);
                try {
                    // An unknown parameter name throws IllegalArgumentException, which is caught
                    // below and reported as "invalid".
                    var param = Needle.Param.valueOf(parts[0]);
                    String value = parts.length > 1 ? parts[1] : "";
                    if ("needle_apply".equals(p.action())) {
                        // Apply leaves the ownership check to ArtifactService, then refreshes the
                        // needle screen without a preview.
                        reason = ArtifactService.needleApply(player, param, value); ok = "needle_applied";
                        send(player, new Payloads.WorldScreen(ArtifactService.needleInfo(player, null)));
                    } else if (!ArtifactService.owned(player, Artifact.NEEDLE)) {
                        // A preview needs the needle to be owned.
                        reason = "no_needle";
                    } else {
                        // The preview is computed and shown in the needle screen without changing
                        // anything, and no AbilityResult is sent when it succeeds.
                        send(player, new Payloads.WorldScreen(ArtifactService.needleInfo(player,
                                ArtifactService.needlePreview(player, param, value))));
                    }
                } catch (IllegalArgumentException | NullPointerException e) { reason = "invalid"; }
            }
            // Unknown action names are reported as "invalid".
            default -> reason = "invalid";
        }
        // A reply is sent only when some branch set a key, with an error taking precedence over
        // the success key.
        if (reason != null || ok != null) reply(player, -1, reason == null, reason == null ? ok : reason);
        // The sync at the end runs for every action, including invalid ones.
        sync(player);
    }

    /** Awakening through a world path or synthesis. */
    public static boolean awakenPath(ServerPlayer player,
                                      AwakeningPath path,
                                      Form pinned) {
        // Unlike awaken, this path consumes no item and reports nothing on failure, and the caller
        // receives only whether the soul awakened.
        AwakeningService.Outcome outcome = AwakeningService.awaken(player, path, pinned);
        if (outcome == AwakeningService.Outcome.AWAKENED) {
            sync(player);
            send(player, new Payloads.AwakeningResult(view(player)));
            return true;
        }
        return false;
    }

    // --- tuo handlers --------------------------------------------------------------------------

    private static void onTalentUse(Payloads.TalentUse p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player) || !allow(player)) return;
        // A null reason means the active talent was used.
        String reason = TalentEffects.useActive(player);
        // Slot -2 marks the reply as coming from talent use instead of an ability slot.
        reply(player, -2, reason == null, reason == null ? "talent_used" : reason);
        // Only cooldowns are refreshed here, not the full view.
        AbilityService.syncCooldowns(player);
    }

    private static void onChooseTalent(Payloads.ChooseTalent p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player) || !allow(player)) return;
        GrowthData g = SoulService.data(player).growth();
        // A negative offer index means no offer is being answered and the request only switches
        // the active talent.
        if (p.offer() < 0) {
            // No offer: switch the active talent to an already learned active one.
            Tuo.Talent talent = Tuo.TALENTS.get(p.talent());
            // The talent must exist, be active and already be learned; otherwise nothing changes.
            if (talent == null || !talent.active() || !g.talents.contains(p.talent())) {
                reply(player, -1, false, "invalid");
                return;
            }
            g.activeTalent = p.talent();
            sync(player);
            return;
        }
        // When an offer is answered, only a failure is replied to here, and this method sends no
        // sync of its own.
        String reason = GrowthService.chooseTalent(player, p.offer(), p.talent());
        if (reason != null) reply(player, -1, false, reason);
    }

    private static void onToggleDeviation(Payloads.ToggleDeviation p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player) || !allow(player)) return;
        GrowthData g = SoulService.data(player).growth();
        String id = p.deviation();
        // An empty id selects the first toggleable deviation the player has, or stays empty when
        // there is none.
        if (id.isEmpty()) {
            id = g.deviations().stream().filter(d -> Tuo.DEVIATIONS.get(d).toggleable())
                    .findFirst().orElse("");
        }
        if (id.isEmpty() || !g.hasDeviation(id) || !Tuo.DEVIATIONS.get(id).toggleable()) {
            reply(player, -1, false, "not_toggleable");
            return;
        }
        // If the id was enabled, it is removed and the result is off; otherwise it is added. The
        // add happens only after remove has reported it absent, so on is true in that case.
        boolean on = g.enabled.remove(id) ? false : g.enabled.add(id);
        reply(player, -1, true, on ? "gift_on" : "gift_off");
        sync(player);
    }

    private static void onAssignSlots(Payloads.AssignSlots p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player) || !allow(player)) return;
        // The three slot ids are passed in order; GrowthService validates them and returns an
        // error key or null.
        String reason = GrowthService.assignSlots(player,
                new String[]{p.first(), p.second(), p.third()});
        reply(player, -1, reason == null, reason == null ? "slots_saved" : reason);
        // Only cooldowns are resent after a slot change, not the full view.
        AbilityService.syncCooldowns(player);
    }

    // --- consent handlers ----------------------------------------------------------------------

    private static void onConsentInvite(Payloads.ConsentInvite p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player) || !allow(player)) return;
        // The target is looked up by entity id in the sender's own level only, so a player in
        // another dimension is not found.
        if (!(player.level().getEntity(p.target()) instanceof ServerPlayer other)) {
            reply(player, -1, false, "no_target");
            return;
        }
        // Purpose code 1 means a mirror request, and any other value is treated as an alliance.
        ConsentService.Purpose purpose = p.purpose() == 1
                ? ConsentService.Purpose.MIRROR : ConsentService.Purpose.ALLIANCE;
        String reason = ConsentService.invite(player, other, purpose);
        reply(player, -1, reason == null, reason == null ? "consent_sent" : reason);
    }

    private static void onConsentAnswer(Payloads.ConsentAnswer p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player) || !allow(player)) return;
        // No reply is sent from here; any client update depends on ConsentService and its hooks.
        ConsentService.answer(player, p.from(), p.accept());
    }

    private static void onConsentRevoke(Payloads.ConsentRevoke p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player) || !allow(player)) return;
        ConsentService.revoke(player, p.partner());
    }

    private static void onMirrorRequest(Payloads.MirrorRequest p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player) || !allow(player)) return;
        // target < 0 or == self → your own reflection; another player needs a mirror consent invite.
        if (p.target() >= 0 && p.target() != player.getId()) {
            if (!mirrorAccess(player)) {
                reply(player, -1, false, "mirror_locked");
                return;
            }
            // An id that does not resolve to a player in this level ends the request with no
            // reply.
            if (player.level().getEntity(p.target()) instanceof ServerPlayer other) {
                String reason = ConsentService.invite(player, other, ConsentService.Purpose.MIRROR);
                reply(player, -1, reason == null, reason == null ? "consent_sent" : reason);
            }
            return;
        }
        if (mirrorAccess(player)) {
            send(player, new Payloads.MirrorData(mirrorOwn(player)));
        } else {
            reply(player, -1, false, "mirror_locked");
        }
    }

    /** Mirror access: the debug override, op level 2, or a usable Mirror artifact. */
    public static boolean mirrorAccess(ServerPlayer player) {
        // The conditions are checked in order and stop at the first true one: the config flag,
        // permission level 2, then a usable Mirror artifact.
        return SoulConfig.DEBUG_MIRROR_ACCESS.get() || player.hasPermissions(2)
                || ArtifactService.usable(player,
                Artifact.MIRROR);
    }

    /**
     * Own-mirror payload with the artifact overlay (usable, tuning time, crack) when the Mirror
     * is owned.
     */
    public static CompoundTag mirrorOwn(ServerPlayer player) {
        CompoundTag t = mirror(player);
        if (ArtifactService.owned(player,
                Artifact.MIRROR)) {
            // The artifact state is read from the player's world record and provides the
            // tuned_until game time.
            CompoundTag state = ArtifactService.state(
                    SoulService.data(player).world(), Artifact.MIRROR);
            CompoundTag artifact = new CompoundTag();
            artifact.putBoolean("usable", ArtifactService.usable(
                    player, Artifact.MIRROR));
            // Ticks left until tuning ends, never negative. Example: tuned_until 1200 at game time
            // 1000 gives 200; at game time 1500 it gives 0.
            artifact.putLong("tuning", Math.max(0, state.getLong("tuned_until") - player.serverLevel().getGameTime()));
            // The crack constant is scaled by 100 and rounded to an int. Example: 0.25 becomes 25.
            artifact.putInt("crack", (int) Math.round(Artifact.MIRROR_CRACK * 100));
            t.put("artifact", artifact);
        }
        return t;
    }

    /**
     * The mirror payload: the current snapshot, every stored snapshot, the awakening snapshot,
     * per-axis top sources, the seed-derived core bias, and the spark and elements of the spec.
     */
    public static CompoundTag mirror(ServerPlayer owner) {
        SoulData data = SoulService.data(owner);
        Profile p = SoulService.profile(owner);
        CompoundTag t = new CompoundTag();
        // The owner's profile name is used here, not the soul's name.
        t.putString("name", owner.getGameProfile().getName());
        // The current snapshot is taken live from the profile at this game time and play-tick
        // count, and it is not stored in SoulData.
        t.put("current", snapshotTag(Snapshot.of(p, owner.serverLevel().getGameTime(),
                StatReader.playTicks(owner))));
        ListTag snaps = new ListTag();
        for (Snapshot s : data.snapshots()) snaps.add(snapshotTag(s));
        t.put("snapshots", snaps);
        if (data.growth().awakeningSnapshot != null) {
            t.put("awakening", snapshotTag(data.growth().awakeningSnapshot));
        }
        CompoundTag sources = new CompoundTag();
        // For each axis, the top contributions are written under the axis id with their label, raw
        // value and share.
        p.topSources().forEach((axis, list) -> {
            ListTag l = new ListTag();
            for (Profile.Contribution c : list) {
                CompoundTag ct = new CompoundTag();
                ct.putString("label", c.label());
                ct.putDouble("raw", c.raw());
                ct.putDouble("share", c.share());
                l.add(ct);
            }
            sources.put(axis.id(), l);
        });
        t.put("sources", sources);
        // The core bias is derived from the seed.
        double[] bias = CoreBias.fromSeed(data.seed());
        t.put("core", doubles(bias));
        // Spark and elements from the cached spec.
        SoulSpec spec = SoulSpecCache.get(data);
        // Without a cached spec, the spark and element keys are left out entirely. A missing
        // element becomes an empty string so that the key is still present.
        if (spec != null) {
            t.putString("spark_param", spec.spark().param());
            t.putString("spark_to", spec.spark().to());
            t.putLong("spark_detail", spec.spark().detail());
            t.putString("element1", spec.primaryElement() == null ? "" : spec.primaryElement().id());
            t.putString("element2", spec.secondElement() == null ? "" : spec.secondElement().id());
        }
        return t;
    }

    /**
     * Converts one snapshot into the tag layout the client reads; each array becomes a list of
     * doubles in its original order.
     */
    private static CompoundTag snapshotTag(Snapshot s) {
        CompoundTag t = new CompoundTag();
        t.putLong("time", s.gameTime());
        t.putLong("play", s.playTicks());
        t.put("shares", doubles(s.shares()));
        t.put("raw", doubles(s.rawAxes()));
        t.put("polarities", doubles(s.polarities()));
        t.putDouble("breadth", s.breadth());
        t.put("elements", doubles(s.elementShares()));
        t.put("traces", doubles(s.traces()));
        return t;
    }

    /**
     * Every value is stored as a DoubleTag in array order; an empty array gives an empty list.
     */
    private static ListTag doubles(double[] values) {
        ListTag l = new ListTag();
        for (double v : values) l.add(DoubleTag.valueOf(v));
        return l;
    }

    /**
     * The growth view: known abilities, slots, load, talents, offers, deviations, brink, allies,
     * mastery progress, form offer and history, marks, and the world record.
     */
    private static CompoundTag growthView(ServerPlayer player, SoulData data) {
        GrowthData g = data.growth();
        CompoundTag t = new CompoundTag();
        t.putString("stage", data.stage().name());
        ListTag abilities = new ListTag();
        boolean loadBar = false;
        // Ids without an ability spec are skipped.
        for (String id : GrowthService.knownAbilities(data)) {
            AbilitySpec a = GrowthService.ability(data, id);
            if (a == null) continue;
            CompoundTag at = SoulSpecNbt.ability(a);
            at.putString("id", id);
            abilities.add(at);
            // The load bar is shown when at least one known ability is an ultimate.
            loadBar |= a.isUltimate();
        }
        t.put("abilities", abilities);
        ListTag slots = new ListTag();
        for (String s : g.slots) slots.add(StringTag.valueOf(s));
        t.put("slots", slots);
        t.putDouble("load", g.load);
        // The load ceiling passed to the client depends on whether the player holds deviation o13.
        t.putDouble("ceiling", LoadMath.ceiling(g.hasDeviation("o13")));
        t.putBoolean("load_bar", loadBar);
        ListTag talents = new ListTag();
        g.talents.forEach(id -> talents.add(StringTag.valueOf(id)));
        t.put("talents", talents);
        t.putString("active_talent", g.activeTalent);
        ListTag offers = new ListTag();
        for (GrowthData.Offer o : g.offers) {
            CompoundTag ot = new CompoundTag();
            ot.putString("axis", o.axis().id());
            ListTag ids = new ListTag();
            o.ids().forEach(id -> ids.add(StringTag.valueOf(id)));
            ot.put("ids", ids);
            offers.add(ot);
        }
        t.put("offers", offers);
        ListTag devs = new ListTag();
        for (String id : g.deviations()) {
            CompoundTag dt = new CompoundTag();
            dt.putString("id", id);
            // Each deviation is flagged separately as innate, toggleable and currently enabled.
            dt.putBoolean("innate", g.innate.contains(id));
            dt.putBoolean("toggleable", Tuo.DEVIATIONS.get(id).toggleable());
            dt.putBoolean("enabled", g.enabled.contains(id));
            devs.add(dt);
        }
        t.put("deviations", devs);
        ListTag brink = new ListTag();
        g.brink.forEach(id -> brink.add(StringTag.valueOf(id)));
        t.put("brink", brink);
        ListTag allies = new ListTag();
        for (UUID partner : ConsentService.partners(player.getUUID())) {
            // Partners who are offline show "?" as their name and are never marked as in range.
            ServerPlayer other = player.server.getPlayerList().getPlayer(partner);
            CompoundTag at = new CompoundTag();
            at.putUUID("id", partner);
            at.putString("name", other == null ? "?" : other.getGameProfile().getName());
            // in_range requires the partner to be online and to satisfy ConsentService.allied with
            // this player.
            at.putBoolean("in_range", other != null && ConsentService.allied(player, other));
            allies.add(at);
        }
        t.put("allies", allies);
        // Mastery progress and its configured thresholds.
        t.putInt("uses", g.abilityUses);
        t.putInt("situations", g.situations.size());
        t.putInt("moments_after", g.momentsAfterAwakening);
        // The mastery thresholds come from config, so the client can show progress such as uses
        // out of need_uses.
        t.putInt("need_uses", SoulConfig.MASTERY_USES.get());
        t.putInt("need_situations", SoulConfig.MASTERY_SITUATIONS.get());
        t.putBoolean("true_timestop", TimeStop.trueMode(player.serverLevel()));
        t.putBoolean("mirror_access", mirrorAccess(player));
        // The pending form offer and the form history.
        var offer = FormService.preview(player);
        // form_offer is present only while FormService has a pending offer.
        if (offer != null) t.put("form_offer", SoulSpecNbt.save(offer));
        ListTag history = new ListTag();
        g.formHistory.forEach(h -> history.add(StringTag.valueOf(h)));
        t.put("form_history", history);
        // Number of this player's marks.
        t.putInt("marks", MarkService.marks(player).size());
        // World record: visited places, paths, condition and trial state.
        WorldData w = data.world();
        CompoundTag world = new CompoundTag();
        ListTag visited = new ListTag();
        w.visited.forEach(v -> visited.add(StringTag.valueOf(v)));
        world.put("visited", visited);
        ListTag paths = new ListTag();
        w.paths.forEach(v -> paths.add(StringTag.valueOf(v)));
        world.put("paths", paths);
        world.putBoolean("schematic", w.schematic);
        world.putInt("records", w.records);
        world.putInt("sockets", w.sockets.size());
        world.putInt("explored", w.explored.size());
        // The condition tag is copied so that the packet does not share the live tag.
        world.put("condition", w.condition.copy());
        world.putBoolean("condition_active", w.conditionActive);
        world.putBoolean("condition_done", w.conditionDone);
        world.putInt("progress", w.progress);
        world.putBoolean("safe", WorldService.safe(player));
        world.putString("trial", w.trialAction);
        // Trial ticks remaining, clamped to zero once the trial end has passed.
        world.putLong("trial_left", Math.max(0,
                w.trialEnd - player.serverLevel().getGameTime()));
        // The remaining condition time is sent only for an active condition that has a positive
        // duration in seconds. Example: start 1000 and 30 seconds end at tick 1600, so game time
        // 1450 gives 150.
        if (w.conditionActive && w.condition.getInt("seconds") > 0) {
            world.putLong("condition_left", Math.max(0,
                    w.conditionStart + w.condition.getInt("seconds") * 20L
                            - player.serverLevel().getGameTime()));
        }
        t.put("world", world);
        return t;
    }

    /** The synced view: the soul's spec, names, palette and look when awakened, plus growth. */
    public static CompoundTag view(ServerPlayer player) {
        SoulData data = SoulService.data(player);
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("awakened", data.isAwakened());
        if (data.isAwakened()) {
            // The spec and the look override are copied so that the outgoing packet does not share
            // SoulData's tags.
            tag.put("spec", data.soulSpecTag().copy());
            tag.putString("name", data.currentName());
            tag.putString("first_name", data.firstName());
            ListTag history = new ListTag();
            data.nameHistory().forEach(n -> history.add(StringTag.valueOf(n)));
            tag.put("history", history);
            CompoundTag abilityNames = new CompoundTag();
            // Each ability-name entry becomes a string key in the tag, for example "primary"
            // mapped to the chosen name.
            data.abilityNames().forEach(abilityNames::putString);
            tag.put("ability_names", abilityNames);
            tag.put("palette", new IntArrayTag(data.palette()));
            tag.put("look_override", data.lookOverride().copy());
        }
        tag.put("growth", growthView(player, data));
        tag.putBoolean("summoned", EmbodimentService.isSummoned(player));
        tag.putBoolean("custom_names", SoulConfig.ALLOW_CUSTOM_NAMES.get());
        return tag;
    }

    // --- look ----------------------------------------------------------------------------------

    private static void onLook(Payloads.LookRequest p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player) || !allow(player)) return;
        // A null reason means the look was applied; the full sync follows in either case.
        String reason = LookService.apply(player, p.look());
        reply(player, -1, reason == null, reason == null ? "look_saved" : reason);
        sync(player);
    }

    private static void onLookPreset(Payloads.LookPreset p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player) || !allow(player)) return;
        // A preset save resends only the editor data, not the full soul view.
        String reason = LookService.savePreset(player, p.index(), p.look());
        reply(player, -1, reason == null, reason == null ? "preset_saved" : reason);
        send(player, new Payloads.LookData(LookService.editorData(player)));
    }

    private static void onLookData(Payloads.LookDataRequest p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player) || !allow(player)) return;
        // Editor data is sent only to awakened souls; other requests are dropped without a reply.
        if (!SoulService.data(player).isAwakened()) return;
        send(player, new Payloads.LookData(LookService.editorData(player)));
    }

    private static void onFormAnswer(Payloads.FormAnswer p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player) || !allow(player)) return;
        // Choice 0 is reported as accepting the form offer and any other choice as declining it,
        // but only when FormService returns no error.
        String reason = FormService.answer(player, p.choice());
        reply(player, -1, reason == null,
                reason == null ? (p.choice() == 0 ? "form_accepted" : "form_declined") : reason);
        sync(player);
    }

    /** Dress armor on yourself (target < 0) or on a player within 8 blocks. */
    private static void onArmorDress(Payloads.ArmorDress p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player) || !allow(player)) return;
        Player target = player;
        if (p.target() >= 0) {
            // The target must be a player in the sender's level within 8 blocks by straight-line
            // distance; otherwise "no_target" is sent and nothing is dressed.
            if (!(player.level().getEntity(p.target()) instanceof Player other)
                    || other.distanceTo(player) > 8) {
                reply(player, -1, false, "no_target");
                return;
            }
            target = other;
        }
        String reason = EmbodimentService.dressArmor(player, target);
        // The success key tells dressing yourself ("armor_home") apart from dressing another
        // player ("armor_ally").
        reply(player, -1, reason == null,
                reason == null ? (target == player ? "armor_home" : "armor_ally") : reason);
    }

    // --- service hooks -------------------------------------------------------------------------

    /** Binds the services' callbacks to syncs and packet sends. */
    public static void wireHooks() {
        // Each assignment replaces one static callback on a service; a later call to wireHooks
        // would simply reassign the same lambdas.
        GrowthService.onChanged = p -> sync(p);
        // Consent: syncs, invite cards and granted mirrors.
        ConsentService.onChanged = p -> sync(p);
        // The invite card goes to the recipient, found by UUID on the running server; if there is
        // no server or the recipient is offline, no card is sent.
        ConsentService.onInviteSent = invite -> {
            MinecraftServer srv = ServerLifecycleHooks
                    .getCurrentServer();
            ServerPlayer to = srv == null ? null
                    : srv.getPlayerList().getPlayer(invite.to());
            if (to != null) {
                send(to, new Payloads.ConsentCard(invite.from(), invite.fromName(),
                        invite.purpose().ordinal(),
                        SoulConfig.CONSENT_TIMEOUT_SECONDS.get()));
            }
        };
        // The requester receives the owner's full mirror, plus their own current snapshot under
        // "self" for comparison, and the requester's name.
        ConsentService.onMirrorGranted = (requester, owner) -> {
            CompoundTag t = mirror(owner);
            t.put("self", mirror(requester).getCompound("current"));
            t.putString("self_name", requester.getGameProfile().getName());
            send(requester, new Payloads.MirrorData(t));
        };
        // The mirror artifact opens the player's own mirror panel.
        ArtifactService.openMirror = player ->
                send(player, new Payloads.MirrorData(ModNetwork.mirrorOwn(player)));
        // Losing an ally in combat goes through the o06 brink-or-roll.
        ConsentService.onAllyLostInCombat =
                p -> GrowthService.brinkOrRoll(p, "o06", 0.15);
        // Freeze state updates are forwarded to the client.
        TimeStop.onFreezeState = (p, state) ->
                send(p, new Payloads.FreezeState(state[0], state[1]));
        // World: syncs, screens and path awakenings.
        WorldService.onChanged = p -> sync(p);
        WorldService.openScreen = (p, data) ->
                send(p, new Payloads.WorldScreen(data));
        // World-path awakenings pin no form; synthesis awakenings pass the chosen form on with the
        // SYNTHESIS path.
        WorldService.awaken = (p, path) -> awakenPath(p, path, null);
        WorldService.awakenSynthesis = (p, form) ->
                awakenPath(p, AwakeningPath.SYNTHESIS, form);
    }
}
