/*
 * Runs a player's soul progression. tick drives two periodic jobs: overload decay every 20 ticks,
 * and a re-evaluation staggered per player. evaluate offers talents for crossed axis thresholds
 * and moves the stage through sign, mastery and awareness when each readiness check passes. It
 * then runs deviation acquisition checks and form evaluation. All state lives in the GrowthData of
 * the player's SoulData, the calculations are delegated to Growth, Tuo and LoadMath, and changes
 * are published through the onChanged hook. afterAwakening stores the snapshot that mastery deltas
 * and awareness hours are measured from.
 */
package dev.prirato.uniquesoul.player;

import dev.prirato.uniquesoul.core.SoulConfig;
import dev.prirato.uniquesoul.data.SoulContent;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.generator.Growth;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.generator.SoulSpecNbt;
import dev.prirato.uniquesoul.profile.Axis;
import dev.prirato.uniquesoul.profile.Element;
import dev.prirato.uniquesoul.profile.Profile;
import dev.prirato.uniquesoul.tuo.LoadMath;
import dev.prirato.uniquesoul.tuo.Transformation;
import dev.prirato.uniquesoul.tuo.Tuo;
import dev.prirato.uniquesoul.world.CoopService;
import dev.prirato.uniquesoul.world.OvercomeService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Ядро прогрессии: вехи знака, мастерства и осознания, выбор талантов,
 * отклонения и изнанки, слоты способностей и долг перегрузки. Расчёты делают
 * чистые функции (Growth/Tuo) — здесь только применение, эффекты, чат и
 * синхронизация.
 */
public final class GrowthService {

    /** Публикация изменений игроку без прямой связи с сетевым пакетом. */
    public static Consumer<ServerPlayer> onChanged = p -> {};

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private GrowthService() {}

    /** Периодика: долг перегрузки раз в 20 тиков, переоценка раз в EVALUATE_INTERVAL тиков. */
    public static void tick(ServerPlayer player) {
        // Players without a core, or in the preserved-future state, get neither load decay nor
        // re-evaluation.
        SoulData data = SoulService.data(player);
        if (!data.hasCore() || data.isPreservedFuture()) return;

        // loadTick assumes exactly 20 ticks have passed since its last call, which matches this
        // modulus.
        if (player.tickCount % 20 == 0) loadTick(player, data);

        // переоценка разнесена по игрокам сдвигом от UUID
        if ((player.tickCount + (player.getUUID().hashCode() & 511)) % EVALUATE_INTERVAL == 0) {
            // Reached when tickCount plus the UUID offset (0..511, from hash & 511) is a multiple
            // of 600. With offset 100 it fires at tickCount 500, 1100 and so on, so players are
            // spread across the window.
            evaluate(player);
        }
    }
    /**
     * Used as a modulus in tick, so it must stay positive.
     */
    public static final int EVALUATE_INTERVAL = 600; // ≈30 секунд

    /** Переоценка условий вех и приобретений. Возвращает, изменилось ли что-то. */
    public static boolean evaluate(ServerPlayer player) {
        SoulData data = SoulService.data(player);
        GrowthData g = data.growth();
        Profile profile = SoulService.profile(player);
        // Talents are offered first so that a fresh offer can itself trigger the sign milestone
        // below.
        boolean changed = offerTalents(player, g, profile);

        // The sign milestone comes either from a talent offer in this pass or from any recorded
        // moment, and only while the stage is below SIGN.
        if (!data.stage().atLeast(SoulData.Stage.SIGN) && (changed || !data.moments().isEmpty())) {
            sign(player, profile);
            changed = true;
        }
        if (data.stage() == SoulData.Stage.AWAKENED && masteryReady(data)) {
            mastery(player, profile);
            changed = true;
        }
        // mastery sets the stage to MASTERY, so this check sees the new stage in the same pass,
        // and awareness can follow at once if it is already ready.
        if (data.stage() == SoulData.Stage.MASTERY && awarenessReady(player, data)) {
            awareness(player, profile);
            changed = true;
        }

        // Uses |= so the acquisition checks run whether or not a milestone fired.
        changed |= acquisitionChecks(player, data);
        if (data.isAwakened()) changed |= FormService.evaluate(player);
        // Listeners are notified once per pass, however many steps changed something.
        if (changed) onChanged.accept(player);
        return changed;
    }

    // ===================== таланты =====================

    /** Пересечённые пороги осей → предложения талантов (не повторяя занятое). */
    private static boolean offerTalents(ServerPlayer player, GrowthData g, Profile profile) {
        double[] thresholds = SoulContent.get().talentThresholds();
        boolean changed = false;
        for (Axis axis : Axis.values()) {
            // crossed counts how many talent thresholds the axis value has passed.
            int crossed = Tuo.thresholdsCrossed(profile.rawAxes()[axis.ordinal()], thresholds);
            // g.offered records how many marks per axis are already handled, so one pass catches
            // up several. With offered 1 and crossed 3, the loop runs twice.
            while (g.offered[axis.ordinal()] < crossed) {
                g.offered[axis.ordinal()]++;
                // Excludes owned talents and every id still pending in any offer, so two offers
                // never share an id.
                Set<String> taken = new HashSet<>(g.talents);
                g.offers.forEach(o -> taken.addAll(o.ids()));
                List<String> offer = Tuo.offer(axis, taken, g.carried.get(axis));
                // The carried leftover for this axis is used by one offer only, then dropped.
                g.carried.remove(axis);
                // offered was already incremented, so an exhausted mark is consumed and never
                // retried.
                if (offer.isEmpty()) continue; // ось исчерпана — выбора нет, не копим
                g.offers.add(new GrowthData.Offer(axis, offer));
                player.sendSystemMessage(Component.translatable("uniquesoul.talent.offer",
                        Component.translatable("uniquesoul.axis." + axis.id()))
                        .withStyle(ChatFormatting.GOLD));
                changed = true;
            }
        }
        return changed;
    }

    /** Выбор из предложения; невыбранное отложено на следующую отметку оси. Null = успех, иначе код ошибки. */
    public static String chooseTalent(ServerPlayer player, int offerIndex, String id) {
        GrowthData g = SoulService.data(player).growth();
        // A bad index or an id outside the offer returns "invalid" without changing anything.
        if (offerIndex < 0 || offerIndex >= g.offers.size()) return "invalid";
        GrowthData.Offer offer = g.offers.get(offerIndex);
        if (!offer.ids().contains(id)) return "invalid";
        // Removing the offer shifts the indices of later offers down by one.
        g.offers.remove(offerIndex);
        g.talents.add(id);
        // невыбранное сохраняется до следующей отметки оси
        for (String other : offer.ids()) {
            // Unchosen ids are stored under the offer's axis, and offerTalents feeds them into
            // that axis's next offer.
            if (!other.equals(id)) g.carried.put(offer.axis(), other);
        }
        // Only becomes the active talent when no active talent is set yet.
        if (Tuo.TALENTS.get(id).active() && g.activeTalent.isEmpty()) g.activeTalent = id;
        player.sendSystemMessage(Component.translatable("uniquesoul.talent.gained",
                Component.translatable("uniquesoul.talent." + id)).withStyle(ChatFormatting.AQUA));
        // Notifies directly, because this path does not go through evaluate.
        onChanged.accept(player);
        return null;
    }

    // ===================== веха 1: знак =====================

    /** Веха знака: стадия SIGN и врождённое отклонение, если оно положено. */
    public static void sign(ServerPlayer player, Profile profile) {
        SoulData data = SoulService.data(player);
        GrowthData g = data.growth();
        // Only raises the stage and announces it when below SIGN, so repeat calls do not
        // re-announce.
        if (!data.stage().atLeast(SoulData.Stage.SIGN)) {
            data.setStage(SoulData.Stage.SIGN);
            player.sendSystemMessage(Component.translatable("uniquesoul.stage.sign")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // врождённое отклонение выбирается один раз по профилю и сиду
        if (data.innateDeviation() && g.innate.isEmpty()) {
            String kind = Tuo.innateKind(profile, data.seed());
            g.innate.add(kind);
            // Toggleable deviations start switched on.
            if (Tuo.DEVIATIONS.get(kind).toggleable()) g.enabled.add(kind);
            player.sendSystemMessage(Component.translatable("uniquesoul.deviation.innate",
                    Component.translatable("uniquesoul.deviation." + kind))
                    .withStyle(ChatFormatting.DARK_PURPLE));
            // The deviation's underside may take the free ultimate slot.
            assignUnderside(g, kind);
        }
    }

    // ===================== веха 2: пробуждение =====================

    /** перед пробуждением: добрать накопленные отметки и отследить знак. */
    public static void beforeAwakening(ServerPlayer player, Profile profile) {
        SoulData data = SoulService.data(player);
        // The offerTalents result is ignored here, and sign runs regardless, so awakening always
        // leaves the stage at least at SIGN.
        offerTalents(player, data.growth(), profile);
        sign(player, profile);
    }

    /** после пробуждения: снимок вехи, сброс счётчиков мастерства,
     *  основная способность — в первый слот. */
    public static void afterAwakening(ServerPlayer player, Profile profile) {
        SoulData data = SoulService.data(player);
        GrowthData g = data.growth();
        // Axes, traces, game time and play ticks are frozen here; mastery deltas and awareness
        // time are measured against them.
        g.awakeningSnapshot = Snapshot.of(profile, player.serverLevel().getGameTime(),
                StatReader.playTicks(player));
        // The counters are cleared so that mastery readiness counts only activity after awakening.
        g.abilityUses = 0;
        g.situations.clear();
        g.momentsAfterAwakening = 0;
        // Slot 0 is always overwritten with the primary ability.
        g.slots[0] = "primary";
    }

    // ===================== мастерство =====================

    static boolean masteryReady(SoulData data) {
        GrowthData g = data.growth();
        // All three config thresholds must be met at once.
        return g.abilityUses >= SoulConfig.MASTERY_USES.get()
                && g.situations.size() >= SoulConfig.MASTERY_SITUATIONS.get()
                && g.momentsAfterAwakening >= SoulConfig.MASTERY_MOMENTS.get();
    }

    static boolean awarenessReady(ServerPlayer player, SoulData data) {
        GrowthData g = data.growth();
        // A missing snapshot yields zero elapsed play ticks.
        long since = g.awakeningSnapshot == null ? 0
                : StatReader.playTicks(player) - g.awakeningSnapshot.playTicks();
        // 72000 ticks is one hour at 20 ticks per second, so 144000 ticks counts as 2.0 hours.
        return since / 72000.0 >= SoulConfig.AWARENESS_HOURS.get()
                && g.momentsAfterAwakening >= SoulConfig.AWARENESS_MOMENTS.get();
    }

    /** Рост второй способности. */
    public static void mastery(ServerPlayer player, Profile profile) {
        SoulData data = SoulService.data(player);
        GrowthData g = data.growth();
        SoulSpec spec = SoulSpecCache.get(data);
        // Without a spec nothing changes and the stage stays AWAKENED, so a later evaluate tries
        // again.
        if (spec == null) return;

        double[] axisDelta = new double[Axis.COUNT];
        double[] traceDelta = new double[Element.COUNT];
        Snapshot base = g.awakeningSnapshot;
        double[] affinity = Tuo.affinityMultipliers(g.tuo(), SoulContent.get().affinities(), profile.traces());
        for (int i = 0; i < Axis.COUNT; i++) {
            // Growth is measured from the awakening snapshot. With no snapshot the full current
            // value counts.
            axisDelta[i] = profile.rawAxes()[i] - (base == null ? 0 : base.rawAxes()[i]);
        }
        for (int i = 0; i < Element.COUNT; i++) {
            // Trace growth is scaled by affinity. A trace at 0.8 now, 0.3 at the snapshot and
            // affinity 1.5 gives 0.75.
            traceDelta[i] = (profile.traces()[i] - (base == null ? 0 : base.traces()[i])) * affinity[i];
        }
        SoulContent.Loaded content = SoulContent.get();
        Growth.Grown grown = Growth.growSecond(spec, axisDelta, traceDelta,
                content.content(), content.prices(), content.namesRu(), content.namesEn());
        // The ability is stored through SoulSpecNbt; ability(...) converts it back on lookup.
        g.second = SoulSpecNbt.ability(grown.ability());
        // Stored as "sourceKey|sourceArg".
        g.masterySource = grown.sourceKey() + "|" + grown.sourceArg();
        data.setStage(SoulData.Stage.MASTERY);
        // Slot 1 is filled only if empty, so a player's own arrangement is kept.
        if (g.slots[1].isEmpty()) g.slots[1] = "second";

        // Source keys ending in "element" name an element, and any other key names an axis.
        Component source = grown.sourceKey().endsWith("element")
                ? Component.translatable("uniquesoul.element." + grown.sourceArg())
                : Component.translatable("uniquesoul.axis." + grown.sourceArg());
        player.sendSystemMessage(Component.translatable("uniquesoul.stage.mastery")
                .withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.translatable(grown.sourceKey(), source,
                abilityName(player, grown.ability())).withStyle(ChatFormatting.GRAY));
    }

    /** Веха осознания: предельная способность в слот ультимейта. */
    public static void awareness(ServerPlayer player, Profile profile) {
        SoulData data = SoulService.data(player);
        GrowthData g = data.growth();
        SoulSpec spec = SoulSpecCache.get(data);
        // Without a spec, awareness does nothing and the stage stays MASTERY.
        if (spec == null) return;
        SoulContent.Loaded content = SoulContent.get();
        AbilitySpec limit = Growth.growLimit(spec, profile, content.prices(),
                content.namesRu(), content.namesEn());
        g.ultimate = SoulSpecNbt.ability(limit);
        data.setStage(SoulData.Stage.AWARENESS);
        // Slot 2 may already hold an underside from assignUnderside; in that case it is left
        // alone.
        if (g.slots[2].isEmpty()) g.slots[2] = "ultimate";
        player.sendSystemMessage(Component.translatable("uniquesoul.stage.awareness",
                abilityName(player, limit)).withStyle(ChatFormatting.GOLD));
    }

    private static String abilityName(ServerPlayer player, AbilitySpec a) {
        // Clients whose language starts with "ru" get the Russian name; all others get the English
        // one.
        return player.clientInformation().language().startsWith("ru") ? a.nameRu() : a.nameEn();
    }

    // ===================== пул способностей и слоты =====================

    /** Способности для слотов: id, реально открытые на стадии. */
    public static List<String> knownAbilities(SoulData data) {
        GrowthData g = data.growth();
        List<String> ids = new ArrayList<>();
        // Not awakened yields an empty list, so assignSlots rejects any non-empty id.
        if (!data.isAwakened()) return ids;
        ids.add("primary");
        if (g.second != null) ids.add("second");
        if (g.ultimate != null) ids.add("ultimate");
        // The coop ability is always available once awakened.
        ids.add("coop");
        // Without a running server, time 0 is used for the suppression check.
        long now = ServerLifecycleHooks.getCurrentServer() == null ? 0
                : ServerLifecycleHooks.getCurrentServer().overworld().getGameTime();
        for (String d : g.deviations()) {
            // An underside is listed only for an enabled deviation that OvercomeService does not
            // suppress at that time.
            if (Tuo.DEVIATIONS.get(d).enabled() && !OvercomeService.suppressed(g, d, now)) {
                ids.add("underside:" + d);
            }
        }
        return ids;
    }

    /** Активируемая способность по id (null — нет/неизвестна). */
    public static AbilitySpec ability(SoulData data, String id) {
        SoulSpec spec = SoulSpecCache.get(data);
        GrowthData g = data.growth();
        // A null or empty id, or a missing spec, yields null.
        if (spec == null || id == null || id.isEmpty()) return null;
        return switch (id) {
            case "primary" -> spec.primary();
            case "second" -> g.second == null ? null : SoulSpecNbt.ability(g.second);
            case "ultimate" -> g.ultimate == null ? null : SoulSpecNbt.ability(g.ultimate);
            // The coop variant is derived from the primary ability.
            case "coop" -> CoopService.spec(spec.primary());
            default -> {
                if (!id.startsWith("underside:")) yield null;
                String d = id.substring("underside:".length());
                Tuo.Deviation def = Tuo.DEVIATIONS.get(d);
                // The deviation must be known, held by the player and enabled.
                if (def == null || !g.hasDeviation(d) || !def.enabled()) yield null;
                AbilitySpec raw = undersideRaw(data, d);
                // Transformed deviations return a scar variant with prefixed names.
                yield g.transformed.contains(d)
                        ? Transformation.scar(raw, "Шрам: ", "Scar: ") : raw;
            }
        };
    }

    /** Сырая изнанка отклонения: нагрузка и кулдаун из его определения. */
    public static AbilitySpec undersideRaw(SoulData data, String d) {
        SoulSpec spec = SoulSpecCache.get(data);
        Tuo.Deviation def = Tuo.DEVIATIONS.get(d);
        // An unknown deviation or a missing spec yields null.
        if (spec == null || def == null) return null;
        String[] names = Tuo.UNDERSIDE_NAMES.get(d);
        return Growth.underside(spec, d, def.undersideLoad(),
                def.undersideCooldownTicks(), names[0], names[1]);
    }

    /** Присвоить слоты (три указателя); пустые снимают слот. Null = успех, иначе код ошибки. */
    public static String assignSlots(ServerPlayer player, String[] ids) {
        SoulData data = SoulService.data(player);
        List<String> known = knownAbilities(data);
        Set<String> seen = new HashSet<>();
        for (String id : ids) {
            // Empty ids clear a slot. Non-empty ids must be known and unique, so ["primary",
            // "primary", ""] returns "invalid" and leaves the slots untouched.
            if (!id.isEmpty() && (!known.contains(id) || !seen.add(id))) return "invalid";
        }
        // At most three entries are copied. A shorter array leaves the remaining slots as they
        // were.
        System.arraycopy(ids, 0, data.growth().slots, 0, Math.min(3, ids.length));
        onChanged.accept(player);
        return null;
    }

    /** Изнанка автоматически занимает свободный слот, если её ещё нет в слотах. */
    private static void assignUnderside(GrowthData g, String deviation) {
        // Deviations that are not enabled get no slot.
        if (!Tuo.DEVIATIONS.get(deviation).enabled()) return;
        String id = "underside:" + deviation;
        // Does nothing if the underside is already in any slot.
        for (String s : g.slots) if (id.equals(s)) return;
        if (g.slots[2].isEmpty()) g.slots[2] = id; // только в свободный слот ультимейта
    }

    // ===================== приобретение =====================

    /** Приобретение отклонения, если правила Tuo его допускают; иначе — сообщение о сопротивлении. */
    public static boolean acquire(ServerPlayer player, String id) {
        SoulData data = SoulService.data(player);
        GrowthData g = data.growth();
        // A refused deviation sends the resisted message only when the player does not already
        // hold it; the result is false either way.
        if (!Tuo.canAdd(id, g.innate, g.acquired)) {
            if (!g.hasDeviation(id)) {
                player.sendSystemMessage(Component.translatable("uniquesoul.deviation.resisted")
                        .withStyle(ChatFormatting.GRAY));
            }
            return false;
        }
        Tuo.Deviation def = Tuo.DEVIATIONS.get(id);
        (def.innate() ? g.innate : g.acquired).add(id);
        // Toggleable deviations start enabled, as in sign.
        if (def.toggleable()) g.enabled.add(id);
        assignUnderside(g, id);

        player.sendSystemMessage(Component.translatable("uniquesoul.deviation.acquired",
                Component.translatable("uniquesoul.deviation." + id))
                .withStyle(ChatFormatting.DARK_PURPLE));
        // сообщение о цене отклонения
        player.sendSystemMessage(Component.translatable("uniquesoul.deviation." + id + ".cost")
                .withStyle(ChatFormatting.RED));
        // The caller gets true and listeners are notified immediately.
        onChanged.accept(player);
        return true;
    }

    /** Первое касание порога даёт предупреждение, последующие — бросок с шансом. */
    public static boolean brinkOrRoll(ServerPlayer player, String id, double chance) {
        GrowthData g = SoulService.data(player).growth();
        // Held or disallowed deviations are ignored before any warning or roll.
        if (g.hasDeviation(id) || !Tuo.canAdd(id, g.innate, g.acquired)) return false;
        // The first call only records the brink and warns, with no roll. Later calls roll, so a
        // chance of 0.10 acquires about one time in ten.
        if (g.brink.add(id)) {
            player.sendSystemMessage(Component.translatable("uniquesoul.deviation.brink",
                    Component.translatable("uniquesoul.deviation." + id))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            onChanged.accept(player);
            return false;
        }
        if (player.getRandom().nextDouble() < chance) return acquire(player, id);
        return false;
    }

    /** Проверки приобретения по трекерам. Возвращает, что что-то случилось. */
    private static boolean acquisitionChecks(ServerPlayer player, SoulData data) {
        GrowthData g = data.growth();
        boolean changed = false;
        long starvation = data.trackers().getOrDefault("starvation_damage", 0L);
        if (starvation >= 200) {                       // каждые 100 сверх порога — новая попытка
            // The counter starts at -1, so starvation 200 gives step 0 and a first attempt.
            // Starvation 350 gives step 1, and each new step triggers once.
            long step = (starvation - 200) / 100;
            long seen = g.counters.getOrDefault("o02_step", -1L);
            if (step > seen) { g.counters.put("o02_step", step); changed |= brinkOrRoll(player, "o02", 0.10); }
        }
        long bursts = data.trackers().getOrDefault("damage_bursts", 0L);
        if (bursts >= 3) {                             // каждый новый всплеск урона начиная с третьего
            // The default of 2 makes the third burst the first trigger. Storing the burst count
            // means a jump from 3 to 6 triggers only once.
            long seen = g.counters.getOrDefault("o04_seen", 2L);
            if (bursts > seen) { g.counters.put("o04_seen", bursts); changed |= brinkOrRoll(player, "o04", 0.10); }
        }
        return changed;
    }

    // ===================== перегрузка =====================

    private static void loadTick(ServerPlayer player, SoulData data) {
        GrowthData g = data.growth();
        // An empty load skips the decay and the effects entirely.
        if (g.load <= 0) return;
        long now = player.serverLevel().getGameTime();
        // Talent t05 while calm speeds decay by 20 percent.
        double speed = (g.talents.contains("t05") && TalentEffects.calm(player)) ? 1.2 : 1.0;
        double before = g.load;
        // Decay uses the time of the last ultimate and a 20-tick step, matching the cadence in
        // tick.
        g.load = LoadMath.decay(g.load, g.lastUltimateTick, now, 20, speed);
        if (g.load > LoadMath.MAX) {
            // The 40-tick effects outlast the 20-tick cadence, so they stay on continuously while
            // load is above MAX.
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0, false, true, true));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, true, true));
        }
        // Listeners are notified only when the integer part changes. Going from 5.9 to 5.4
        // notifies; going from 5.4 to 5.1 does not.
        if ((int) before != (int) g.load) onChanged.accept(player);
    }
}
