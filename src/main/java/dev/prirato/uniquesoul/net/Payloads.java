/*
 * Defines the custom network payloads exchanged between client and server, each a record pairing a
 * namespaced type id with a stream codec that turns its components into bytes and back. The
 * private id helper builds the id for every record under one namespace, and each record returns
 * its TYPE from type() so the networking layer can find the matching codec. Codecs write
 * components in the order they are listed and read them back in the same order into the
 * constructor, so sender and receiver must agree on this class exactly. Records carry no state
 * beyond their immutable components.
 */
package dev.prirato.uniquesoul.net;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** All network payloads of the mod (server ↔ client). */
public final class Payloads {
    /**
     * The class only holds the nested records and the helper, so it is never instantiated.
     */
    private Payloads() {
    }

    /**
     * Builds a payload type id from the fixed namespace and the given path, so "ability_use"
     * becomes uniquesoul:ability_use. T is inferred from the field being assigned, which lets one
     * helper serve every record. Each record passes a distinct path, and that keeps payloads apart
     * on the wire.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> id(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("uniquesoul", path));
    }

    /** Client → Server: ability use in a slot. */
    public record AbilityUse(int slot, boolean peaceful, boolean overstrain) implements CustomPacketPayload {
        public static final Type<AbilityUse> TYPE = id("ability_use");
        /**
         * The slot goes first as a var-int, so slot 2 takes one byte, followed by two one-byte
         * booleans. Decoding reads them back in that order and calls the canonical constructor, so
         * adding or reordering components means changing both the record header and this list.
         */
        public static final StreamCodec<ByteBuf, AbilityUse> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, AbilityUse::slot,
                ByteBufCodecs.BOOL, AbilityUse::peaceful,
                ByteBufCodecs.BOOL, AbilityUse::overstrain,
                AbilityUse::new);

        @Override
        public Type<AbilityUse> type() {
            // Returning the shared TYPE constant lets the networking layer map any instance back
            // to its id and codec.
            return TYPE;
        }
    }

    /** Client → Server: toggle the summon. */
    public record SummonToggle() implements CustomPacketPayload {
        public static final Type<SummonToggle> TYPE = id("summon_toggle");
        /**
         * A unit codec writes zero bytes, and decoding hands back this single instance. Encoding
         * compares the value with that instance, and any SummonToggle passes because a record with
         * no components equals every other one.
         */
        public static final StreamCodec<ByteBuf, SummonToggle> CODEC = StreamCodec.unit(new SummonToggle());

        @Override
        public Type<SummonToggle> type() {
            return TYPE;
        }
    }

    /** Client → Server: rename a target. */
    public record RenameRequest(String target, String name, boolean first) implements CustomPacketPayload {
        public static final Type<RenameRequest> TYPE = id("rename");
        /**
         * Target is capped at 32 characters and name at 256. A longer string fails on encode and
         * is rejected on decode instead of being truncated, which bounds what a peer can send.
         */
        public static final StreamCodec<ByteBuf, RenameRequest> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32), RenameRequest::target,
                ByteBufCodecs.stringUtf8(256), RenameRequest::name,
                ByteBufCodecs.BOOL, RenameRequest::first,
                RenameRequest::new);

        @Override
        public Type<RenameRequest> type() {
            return TYPE;
        }
    }

    /** Client → Server: choose the palette, 3 swatch RGB values. */
    public record PaletteRequest(int primary, int secondary, int glow) implements CustomPacketPayload {
        public static final Type<PaletteRequest> TYPE = id("palette");
        /**
         * Each colour is written as a fixed four-byte int, so the payload is always 12 bytes. Any
         * int fits, including negative values or values with the top byte set.
         */
        public static final StreamCodec<ByteBuf, PaletteRequest> CODEC = StreamCodec.composite(
                ByteBufCodecs.INT, PaletteRequest::primary,
                ByteBufCodecs.INT, PaletteRequest::secondary,
                ByteBufCodecs.INT, PaletteRequest::glow,
                PaletteRequest::new);

        @Override
        public Type<PaletteRequest> type() {
            return TYPE;
        }
    }

    /** Client → Server: trigger the Awakening. */
    public record AwakeningRequest() implements CustomPacketPayload {
        public static final Type<AwakeningRequest> TYPE = id("awakening_request");
        /**
         * The payload is empty, like SummonToggle, so the arrival of the message is itself the
         * whole request.
         */
        public static final StreamCodec<ByteBuf, AwakeningRequest> CODEC = StreamCodec.unit(new AwakeningRequest());

        @Override
        public Type<AwakeningRequest> type() {
            return TYPE;
        }
    }

    /** Server → Client: view of the soul data. */
    public record SoulSync(CompoundTag view) implements CustomPacketPayload {
        public static final Type<SoulSync> TYPE = id("soul_sync");
        /**
         * Wraps the compound-tag codec. Decoding reads one tag and passes it to the constructor,
         * encoding takes view() back out, and the record adds no bytes of its own around the tag.
         */
        public static final StreamCodec<ByteBuf, SoulSync> CODEC = ByteBufCodecs.COMPOUND_TAG
                .map(SoulSync::new, SoulSync::view);

        @Override
        public Type<SoulSync> type() {
            return TYPE;
        }
    }

    /** Server → Client: result of the Awakening. */
    public record AwakeningResult(CompoundTag view) implements CustomPacketPayload {
        public static final Type<AwakeningResult> TYPE = id("awakening_result");
        /**
         * The wire form is identical to SoulSync. Only TYPE tells the two apart, so the receiver
         * can handle an awakening outcome separately from a routine sync.
         */
        public static final StreamCodec<ByteBuf, AwakeningResult> CODEC = ByteBufCodecs.COMPOUND_TAG
                .map(AwakeningResult::new, AwakeningResult::view);

        @Override
        public Type<AwakeningResult> type() {
            return TYPE;
        }
    }

    /** Server → Client: result of an ability cast (ok/reason). */
    public record AbilityResult(int slot, boolean ok, String reason) implements CustomPacketPayload {
        public static final Type<AbilityResult> TYPE = id("ability_result");
        /**
         * Slot is a var-int and ok a boolean, and reason is capped at 64 characters. A reason
         * longer than that makes encoding fail, so senders must keep it within the cap.
         */
        public static final StreamCodec<ByteBuf, AbilityResult> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, AbilityResult::slot,
                ByteBufCodecs.BOOL, AbilityResult::ok,
                ByteBufCodecs.stringUtf8(64), AbilityResult::reason,
                AbilityResult::new);

        @Override
        public Type<AbilityResult> type() {
            return TYPE;
        }
    }

    /** Server → Client: cooldowns sync. */
    public record CooldownSync(CompoundTag cooldowns) implements CustomPacketPayload {
        public static final Type<CooldownSync> TYPE = id("cooldown_sync");
        /**
         * The whole cooldown tag travels as one payload, and the receiver gets exactly the tag the
         * sender built.
         */
        public static final StreamCodec<ByteBuf, CooldownSync> CODEC = ByteBufCodecs.COMPOUND_TAG
                .map(CooldownSync::new, CooldownSync::cooldowns);

        @Override
        public Type<CooldownSync> type() {
            return TYPE;
        }
    }

    /** Client → Server: trigger the selected talent. */
    public record TalentUse() implements CustomPacketPayload {
        public static final Type<TalentUse> TYPE = id("talent_use");
        /**
         * The payload has no components, so the talent is not named here. The message only signals
         * the use.
         */
        public static final StreamCodec<ByteBuf, TalentUse> CODEC = StreamCodec.unit(new TalentUse());

        @Override
        public Type<TalentUse> type() {
            return TYPE;
        }
    }

    /** Client → Server: choose one of the offered talents. */
    public record ChooseTalent(int offer, String talent) implements CustomPacketPayload {
        public static final Type<ChooseTalent> TYPE = id("choose_talent");
        /**
         * The order matches the constructor, with offer written as a var-int before talent. The
         * talent string is capped at 16 characters, and a longer one fails to encode.
         */
        public static final StreamCodec<ByteBuf, ChooseTalent> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ChooseTalent::offer,
                ByteBufCodecs.stringUtf8(16), ChooseTalent::talent,
                ChooseTalent::new);

        @Override
        public Type<ChooseTalent> type() {
            return TYPE;
        }
    }

    /** Client → Server: toggle a deviation. */
    public record ToggleDeviation(String deviation) implements CustomPacketPayload {
        public static final Type<ToggleDeviation> TYPE = id("toggle_deviation");
        /**
         * A single-component payload maps the bounded string codec directly instead of using
         * composite. Its wire form is just the string, at most 16 characters.
         */
        public static final StreamCodec<ByteBuf, ToggleDeviation> CODEC = ByteBufCodecs.stringUtf8(16)
                .map(ToggleDeviation::new, ToggleDeviation::deviation);

        @Override
        public Type<ToggleDeviation> type() {
            return TYPE;
        }
    }

    /** Client → Server: assign three slots. */
    public record AssignSlots(String first, String second, String third) implements CustomPacketPayload {
        public static final Type<AssignSlots> TYPE = id("assign_slots");
        /**
         * Three independent strings of up to 32 characters each, written first, second, third. The
         * order here fixes which slot each decoded string lands in, so swapping two lines would
         * silently exchange slots between sender and receiver.
         */
        public static final StreamCodec<ByteBuf, AssignSlots> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32), AssignSlots::first,
                ByteBufCodecs.stringUtf8(32), AssignSlots::second,
                ByteBufCodecs.stringUtf8(32), AssignSlots::third,
                AssignSlots::new);

        @Override
        public Type<AssignSlots> type() {
            return TYPE;
        }
    }

    /** Client → Server: consent invitation to another player. */
    public record ConsentInvite(int target, int purpose) implements CustomPacketPayload {
        public static final Type<ConsentInvite> TYPE = id("consent_invite");
        /**
         * Both values are var-ints. Here target is an int, whereas ConsentAnswer and ConsentRevoke
         * identify the other side by UUID.
         */
        public static final StreamCodec<ByteBuf, ConsentInvite> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ConsentInvite::target,
                ByteBufCodecs.VAR_INT, ConsentInvite::purpose,
                ConsentInvite::new);

        @Override
        public Type<ConsentInvite> type() {
            return TYPE;
        }
    }

    /** Answer to a consent card (accept/reject). */
    public record ConsentAnswer(UUID from, boolean accept) implements CustomPacketPayload {
        public static final Type<ConsentAnswer> TYPE = id("consent_answer");
        /**
         * The UUID is written as two longs, 16 bytes, followed by a one-byte boolean, so every
         * answer is 17 bytes.
         */
        public static final StreamCodec<ByteBuf, ConsentAnswer> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, ConsentAnswer::from,
                ByteBufCodecs.BOOL, ConsentAnswer::accept,
                ConsentAnswer::new);

        @Override
        public Type<ConsentAnswer> type() {
            return TYPE;
        }
    }

    /** Revoke a consent link. */
    public record ConsentRevoke(UUID partner) implements CustomPacketPayload {
        public static final Type<ConsentRevoke> TYPE = id("consent_revoke");
        /**
         * Maps the UUID codec directly, so the payload is exactly the partner's 16 UUID bytes.
         */
        public static final StreamCodec<ByteBuf, ConsentRevoke> CODEC = UUIDUtil.STREAM_CODEC
                .map(ConsentRevoke::new, ConsentRevoke::partner);

        @Override
        public Type<ConsentRevoke> type() {
            return TYPE;
        }
    }

    /** Client → Server: request a mirror of a target. */
    public record MirrorRequest(int target) implements CustomPacketPayload {
        public static final Type<MirrorRequest> TYPE = id("mirror_request");
        /**
         * The target alone is sent as a var-int, so a target of 100 takes one byte and 1000 takes
         * two.
         */
        public static final StreamCodec<ByteBuf, MirrorRequest> CODEC = ByteBufCodecs.VAR_INT
                .map(MirrorRequest::new, MirrorRequest::target);

        @Override
        public Type<MirrorRequest> type() {
            return TYPE;
        }
    }

    /** Server → Client: a consent card with countdown. */
    public record ConsentCard(UUID from, String name, int purpose, int seconds) implements CustomPacketPayload {
        public static final Type<ConsentCard> TYPE = id("consent_card");
        /**
         * Four fields in order: the sender UUID, a display name of up to 64 characters, then
         * purpose and seconds as var-ints. A countdown of 30 seconds costs one byte, and a name
         * over 64 characters fails to encode.
         */
        public static final StreamCodec<ByteBuf, ConsentCard> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, ConsentCard::from,
                ByteBufCodecs.stringUtf8(64), ConsentCard::name,
                ByteBufCodecs.VAR_INT, ConsentCard::purpose,
                ByteBufCodecs.VAR_INT, ConsentCard::seconds,
                ConsentCard::new);

        @Override
        public Type<ConsentCard> type() {
            return TYPE;
        }
    }

    /** Server → Client: freeze indicator. */
    public record FreezeState(int ticks, int mode) implements CustomPacketPayload {
        public static final Type<FreezeState> TYPE = id("freeze_state");
        /**
         * Both values are var-ints, and values below 128 take one byte. For example, 100 ticks
         * costs one byte and 200 ticks costs two.
         */
        public static final StreamCodec<ByteBuf, FreezeState> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, FreezeState::ticks,
                ByteBufCodecs.VAR_INT, FreezeState::mode,
                FreezeState::new);

        @Override
        public Type<FreezeState> type() {
            return TYPE;
        }
    }

    /** Server → Client: mirror data of a target. */
    public record MirrorData(CompoundTag data) implements CustomPacketPayload {
        public static final Type<MirrorData> TYPE = id("mirror_data");
        /**
         * Same tag wrapper shape as SoulSync, used for the mirror answer. The content is whatever
         * tag the sender supplies.
         */
        public static final StreamCodec<ByteBuf, MirrorData> CODEC = ByteBufCodecs.COMPOUND_TAG
                .map(MirrorData::new, MirrorData::data);

        @Override
        public Type<MirrorData> type() {
            return TYPE;
        }
    }

    /** Client → Server: user-defined look. */
    public record LookRequest(CompoundTag look) implements CustomPacketPayload {
        public static final Type<LookRequest> TYPE = id("look_request");
        /**
         * The client's whole look travels as one compound tag. The record adds no fields or checks
         * of its own around it.
         */
        public static final StreamCodec<ByteBuf, LookRequest> CODEC = ByteBufCodecs.COMPOUND_TAG
                .map(LookRequest::new, LookRequest::look);

        @Override
        public Type<LookRequest> type() {
            return TYPE;
        }
    }

    /** Client → Server: save a look as a preset at the given index. */
    public record LookPreset(int index, CompoundTag look) implements CustomPacketPayload {
        public static final Type<LookPreset> TYPE = id("look_preset");
        /**
         * The index is read first as a var-int, then the tag, and both must keep this order to
         * match the constructor (int, CompoundTag).
         */
        public static final StreamCodec<ByteBuf, LookPreset> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, LookPreset::index,
                ByteBufCodecs.COMPOUND_TAG, LookPreset::look,
                LookPreset::new);

        @Override
        public Type<LookPreset> type() {
            return TYPE;
        }
    }

    /** Client → Server: request the player's look data. */
    public record LookDataRequest() implements CustomPacketPayload {
        public static final Type<LookDataRequest> TYPE = id("look_data_request");
        /**
         * Another empty unit payload, where the request carries no parameters.
         */
        public static final StreamCodec<ByteBuf, LookDataRequest> CODEC = StreamCodec.unit(new LookDataRequest());

        @Override
        public Type<LookDataRequest> type() {
            return TYPE;
        }
    }

    /** Server → Client: look data. */
    public record LookData(CompoundTag data) implements CustomPacketPayload {
        public static final Type<LookData> TYPE = id("look_data");
        /**
         * Tag wrapper for the reply with look data, with the same shape as MirrorData.
         */
        public static final StreamCodec<ByteBuf, LookData> CODEC = ByteBufCodecs.COMPOUND_TAG
                .map(LookData::new, LookData::data);

        @Override
        public Type<LookData> type() {
            return TYPE;
        }
    }

    /** Client → Server: answer to a form choice. */
    public record FormAnswer(int choice) implements CustomPacketPayload {
        public static final Type<FormAnswer> TYPE = id("form_answer");
        /**
         * The choice travels as a single var-int. Small indices such as 0 to 127 cost one byte.
         */
        public static final StreamCodec<ByteBuf, FormAnswer> CODEC = ByteBufCodecs.VAR_INT
                .map(FormAnswer::new, FormAnswer::choice);

        @Override
        public Type<FormAnswer> type() {
            return TYPE;
        }
    }

    /** Client → Server: armor dressup for a target. */
    public record ArmorDress(int target) implements CustomPacketPayload {
        public static final Type<ArmorDress> TYPE = id("armor_dress");
        /**
         * The single target is a var-int, like MirrorRequest, and only TYPE tells the two apart on
         * the wire.
         */
        public static final StreamCodec<ByteBuf, ArmorDress> CODEC = ByteBufCodecs.VAR_INT
                .map(ArmorDress::new, ArmorDress::target);

        @Override
        public Type<ArmorDress> type() {
            return TYPE;
        }
    }

    /** Server → Client: a server-defined structured screen. */
    public record WorldScreen(CompoundTag data) implements CustomPacketPayload {
        public static final Type<WorldScreen> TYPE = id("world_screen");
        /**
         * The whole screen description arrives as one compound tag, so its layout depends entirely
         * on the tag the sender builds.
         */
        public static final StreamCodec<ByteBuf, WorldScreen> CODEC = ByteBufCodecs.COMPOUND_TAG
                .map(WorldScreen::new, WorldScreen::data);

        @Override
        public Type<WorldScreen> type() {
            return TYPE;
        }
    }

    /** Client → Server: a world action at a position. */
    public record WorldAction(String action, long pos, String arg) implements CustomPacketPayload {
        public static final Type<WorldAction> TYPE = id("world_action");
        /**
         * Action and arg are each capped at 32 characters, with pos written between them as a
         * var-long. A var-long takes 1 to 10 bytes, so a pos of 0 costs one byte while a negative
         * value always takes ten.
         */
        public static final StreamCodec<ByteBuf, WorldAction> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32), WorldAction::action,
                ByteBufCodecs.VAR_LONG, WorldAction::pos,
                ByteBufCodecs.stringUtf8(32), WorldAction::arg,
                WorldAction::new);

        @Override
        public Type<WorldAction> type() {
            // As in every record, type() returns the constant built once at class load.
            return TYPE;
        }
    }
}
