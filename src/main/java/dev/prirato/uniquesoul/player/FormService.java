package dev.prirato.uniquesoul.player;

import dev.prirato.uniquesoul.core.SoulConfig;
import dev.prirato.uniquesoul.data.SoulContent;
import dev.prirato.uniquesoul.embodiment.EmbodimentService;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.generator.Form;
import dev.prirato.uniquesoul.generator.FormReawakening;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.generator.SoulSpecNbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The form-reawakening flow, server-only: record one vote line per ~0.5 h of
 * play, have {@link FormReawakening} pick a candidate, offer it, and on accept
 * reshape the soul onto the new form.
 */
public final class FormService {

    private FormService() {}

    /** Hours the player has actually played (the accrual clock). */
    public static double playHours(ServerPlayer player) {
        // Playtime is counted in ticks at 20 per second, so 72000 ticks make one hour; 36000 ticks
        // give 0.5.
        return StatReader.playTicks(player) / 72000.0;
    }

    /** Votes count once per 0.5 h of play, not once per moment. */
    public static final double VOTE_HOURS = 0.5;

    /** Full evaluation: appends at most one vote line, maybe offers.
     *  Cheap outright-gates first. */
    public static boolean evaluate(ServerPlayer player) {
        SoulData data = SoulService.data(player);
        GrowthData g = data.growth();
        SoulSpec spec = SoulSpecCache.get(data);
        // These checks come before recordVote, so no vote lines are recorded while the feature is
        // disabled, offers are switched off, or an offer is still awaiting an answer.
        if (!SoulConfig.FORM_REAWAKENING_ENABLED.get()
                || spec == null
                || g.formOffersOff
                || !g.pendingForm.isEmpty()) return false;
        double now = playHours(player);
        // The vote is recorded before the cooldown check, so the log keeps filling during the
        // cooldown and a candidate can be picked as soon as the cooldown ends.
        recordVote(player, data, spec, now);
        if (!FormReawakening.cooldownOver(g.lastFormOfferHours, now)) return false;
        Form candidate = FormReawakening.candidate(votes(g), spec.form(), now);
        if (candidate == null) return false;
        offer(player, candidate);
        return true;
    }

    /** Current moment's vote line → the log. At most one per 30 min of play;
     *  the log keeps the newest {@link GrowthData#MAX_VOTES} lines. */
    static void recordVote(ServerPlayer player, SoulData data, SoulSpec spec, double now) {
        GrowthData g = data.growth();
        // Element 0 holds hours times 100. With a last line at 150 (1.5 h), nothing is recorded
        // until now reaches 2.0.
        if (!g.formVotes.isEmpty()
                && now - g.formVotes.getLast()[0] / 100.0 < VOTE_HOURS) return;
        FormReawakening.Vote v = FormReawakening.vote(spec.form(), now,
                SoulService.profile(player), SoulContent.get().content());
        // Packs the vote as ordinal times 100000 plus the ratio in thousandths, capped at 99999.
        // Ordinal 2 with ratio 1.2345 gives 201235. After adding, the oldest lines are dropped
        // beyond MAX_VOTES.
        g.formVotes.add(new int[] {(int) Math.round(now * 100),
                v.best().ordinal() * 100000
                        + (int) Math.min(99999, Math.round(v.ratio() * 1000))});
        while (g.formVotes.size() > GrowthData.MAX_VOTES) g.formVotes.removeFirst();
    }

    /**
     * Inverse of the packing in recordVote. The stored index goes through Form.values(), so
     * reordering Form constants changes what saved votes mean.
     */
    static List<FormReawakening.Vote> votes(GrowthData g) {
        List<FormReawakening.Vote> out = new ArrayList<>();
        for (int[] v : g.formVotes) {
            out.add(new FormReawakening.Vote(v[0] / 100.0,
                    Form.values()[v[1] / 100000], (v[1] % 100000) / 1000.0));
        }
        return out;
    }

    /** Present the offer. */
    public static void offer(ServerPlayer player, Form form) {
        GrowthData g = SoulService.data(player).growth();
        // Stored by enum name and read back with valueOf, so renaming a Form constant affects
        // saved pending offers.
        g.pendingForm = form.name();
        // The cooldown counts from when an offer is made, whatever the answer.
        g.lastFormOfferHours = playHours(player);
        player.sendSystemMessage(Component.translatable("uniquesoul.form.offer",
                Component.translatable("uniquesoul.form." + form.id()))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        GrowthService.onChanged.accept(player);
    }

    /** The preview answer shape: the spec as it would be re-rolled onto the
     *  candidate form. Null when no offer is pending. */
    public static SoulSpec preview(ServerPlayer player) {
        SoulData data = SoulService.data(player);
        SoulSpec base = SoulSpecCache.get(data);
        String pending = data.growth().pendingForm;
        // Read-only. This computes the reshaped spec without storing it or clearing the offer.
        if (base == null || pending.isEmpty()) return null;
        return reshape(data, base, Form.valueOf(pending));
    }

    private static SoulSpec reshape(SoulData data, SoulSpec base, Form form) {
        SoulContent.Loaded content = SoulContent.get();
        return FormReawakening.apply(base, form, content.content(), content.prices(),
                data.growth().tuo());
    }

    /** Answer: 0 transform, 1 dismiss, 2 don't ask again. */
    public static String answer(ServerPlayer player, int choice) {
        SoulData data = SoulService.data(player);
        GrowthData g = data.growth();
        // Returns "invalid" when nothing is pending, and null otherwise.
        if (g.pendingForm.isEmpty()) return "invalid";
        Form target = Form.valueOf(g.pendingForm);
        // The offer is cleared before the choice is handled, so every answer consumes it. Unknown
        // choice values act as a dismiss.
        g.pendingForm = "";
        switch (choice) {
            case 0 -> apply(player, target);
            case 2 -> g.formOffersOff = true;
            default -> { /* dismiss: votes keep their data; revote may re-offer */ }
        }
        GrowthService.onChanged.accept(player);
        return null;
    }

    /** The actual transition: reshape the soul onto the new form, re-deliver
     *  the second and ultimate powers, record the flip, reset the vote log
     *  and drop the look override. */
    public static void apply(ServerPlayer player, Form form) {
        SoulData data = SoulService.data(player);
        SoulSpec base = SoulSpecCache.get(data);
        // Does nothing without a spec, or when the target is already the current form. An answer
        // of 0 has still consumed the offer by then.
        if (base == null || base.form() == form) return;
        // The embodiment is dismissed before reshaping and summoned again at the end only if it
        // was out, so it comes back built from the new spec.
        boolean summoned = EmbodimentService.isSummoned(player);
        EmbodimentService.dismiss(player);
        SoulSpec reshaped = reshape(data, base, form);

        GrowthData g = data.growth();
        // Per-power delivery recomputed for the new form.
        if (g.second != null) g.second = SoulSpecNbt.ability(
                withDelivery(g.second, form));
        if (g.ultimate != null) g.ultimate = SoulSpecNbt.ability(
                withDelivery(g.ultimate, form));

        // Record the flip as "from>to@hours", then start a fresh vote log.
        g.formHistory.add(base.formKind() + ">" + reshaped.formKind()
                + "@" + String.format(Locale.ROOT, "%.2f", playHours(player)));
        // Votes gathered under the old form are dropped so they cannot drive the next candidate.
        g.formVotes.clear();
        data.replaceSpec(SoulSpecNbt.save(reshaped));
        // An empty tag clears any look override.
        data.setLookOverride(new CompoundTag());
        player.sendSystemMessage(Component.translatable("uniquesoul.form.changed",
                Component.translatable("uniquesoul.form." + form.id()))
                .withStyle(ChatFormatting.AQUA));
        if (summoned) EmbodimentService.summon(player);
    }

    /**
     * Decodes the saved ability and recomputes its delivery for the form. The caller encodes it
     * back to NBT.
     */
    private static AbilitySpec withDelivery(CompoundTag tag, Form form) {
        return SoulSpecNbt.ability(tag)
                .withDelivery(form);
    }
}
