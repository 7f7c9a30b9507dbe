/*
 * Implements the gamemaster-only `/uniquesoul` debug and admin command tree. Most handlers resolve
 * a target player, read or change that player's soul record through `SoulService`, resync the
 * client with `ModNetwork.sync`, and report back in chat through `line` and `header`. Handlers
 * that change state follow a fixed order: change the stored data (often by saving a rebuilt
 * `SoulSpec` with `replaceSpec`), then dismiss or refresh embodiments, then sync. Profile export
 * writes JSON that `simulate` can read back through `rawFromJson`, so those two formats must stay
 * in step. Handlers return 1 on success and 0 on refusal, except `moments`, `simulate` and
 * `simulate-batch`, which return counts.
 */
package dev.prirato.uniquesoul.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.prirato.uniquesoul.ability.MarkService;
import dev.prirato.uniquesoul.consent.ConsentService;
import dev.prirato.uniquesoul.core.BalanceStats;
import dev.prirato.uniquesoul.core.SoulConfig;
import dev.prirato.uniquesoul.core.SoulProfiler;
import dev.prirato.uniquesoul.core.SoulRandom;
import dev.prirato.uniquesoul.data.SoulContent;
import dev.prirato.uniquesoul.embodiment.EmbodimentService;
import dev.prirato.uniquesoul.generator.AbilityAssembler;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.generator.AwakeningPath;
import dev.prirato.uniquesoul.generator.Condition;
import dev.prirato.uniquesoul.generator.ContentSet;
import dev.prirato.uniquesoul.generator.Form;
import dev.prirato.uniquesoul.generator.NameGenerator;
import dev.prirato.uniquesoul.generator.ObjectKind;
import dev.prirato.uniquesoul.generator.Principle;
import dev.prirato.uniquesoul.generator.Simulation;
import dev.prirato.uniquesoul.generator.SoulGenerator;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.generator.SoulSpecNbt;
import dev.prirato.uniquesoul.net.ModNetwork;
import dev.prirato.uniquesoul.net.Payloads;
import dev.prirato.uniquesoul.player.AwakeningService;
import dev.prirato.uniquesoul.player.Baselines;
import dev.prirato.uniquesoul.player.FormService;
import dev.prirato.uniquesoul.player.GameTags;
import dev.prirato.uniquesoul.player.GrowthData;
import dev.prirato.uniquesoul.player.GrowthService;
import dev.prirato.uniquesoul.player.LookService;
import dev.prirato.uniquesoul.player.Snapshot;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.player.SoulSpecCache;
import dev.prirato.uniquesoul.player.WorldData;
import dev.prirato.uniquesoul.profile.Axis;
import dev.prirato.uniquesoul.profile.CoreBias;
import dev.prirato.uniquesoul.profile.Element;
import dev.prirato.uniquesoul.profile.Polarity;
import dev.prirato.uniquesoul.profile.Profile;
import dev.prirato.uniquesoul.profile.ProfileCalculator;
import dev.prirato.uniquesoul.profile.RawData;
import dev.prirato.uniquesoul.profile.ReferenceProfiles;
import dev.prirato.uniquesoul.tuo.Tuo;
import dev.prirato.uniquesoul.world.Artifact;
import dev.prirato.uniquesoul.world.ArtifactService;
import dev.prirato.uniquesoul.world.Evidence;
import dev.prirato.uniquesoul.world.WorldService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Holds only static members: the command registration plus one handler per subcommand, with small
 * chat and formatting helpers shared by all of them.
 */
public final class SoulCommands {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Private so the class is never instantiated; everything is reached statically through
     * `register`.
     */
    private SoulCommands() {
    }

    /**
     * Builds the whole tree under one root literal. The permission check sits on the root, so
     * every subcommand inherits it. Numeric arguments are bounded by Brigadier before any handler
     * runs: simulate n is 1..100000 (default 100), simulate-batch n is 1..200000 (default 10000),
     * load is 0..130, and form units is 0..SWARM_MAX. Omitting units passes -1, which `formSet`
     * reads as "change the form only".
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        // Suggestion providers only offer completions. The word arguments accept any text, so each
        // handler re-checks its ids itself, for example through `formById` returning null or a Tuo
        // map lookup missing.
        dispatcher.register(literal("uniquesoul")
            .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .then(literal("profile")
                .then(argument("player", EntityArgument.player())
                    .executes(c -> profile(c, false))
                    .then(literal("export").executes(c -> profile(c, true)))))
            .then(literal("moments")
                .then(argument("player", EntityArgument.player()).executes(SoulCommands::moments)))
            .then(literal("snapshot")
                .then(argument("player", EntityArgument.player()).executes(SoulCommands::snapshot)))
            .then(literal("core")
                .then(argument("player", EntityArgument.player()).executes(SoulCommands::core)))
            .then(literal("reset")
                .then(argument("player", EntityArgument.player())
                    .then(literal("confirm").executes(SoulCommands::reset))))
            .then(literal("simulate")
                .then(argument("file", StringArgumentType.string())
                    .executes(c -> simulate(c, 100))
                    .then(argument("n", IntegerArgumentType.integer(1, 100000))
                        .executes(c -> simulate(c, IntegerArgumentType.getInteger(c, "n"))))))
            .then(literal("simulate-batch")
                .executes(c -> batch(c, 10_000))
                .then(argument("n", IntegerArgumentType.integer(1, 200_000))
                    .executes(c -> batch(c, IntegerArgumentType.getInteger(c, "n")))))
            .then(literal("awaken")
                .then(argument("player", EntityArgument.player()).executes(SoulCommands::awaken)))
            .then(literal("soul")
                .then(argument("player", EntityArgument.player()).executes(SoulCommands::soul)))
            .then(literal("growth")
                .then(argument("player", EntityArgument.player()).executes(SoulCommands::growth)))
            .then(literal("stage")
                .then(argument("player", EntityArgument.player())
                    .then(argument("stage", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("sign", "mastery", "awareness"), b))
                        .executes(SoulCommands::stage))))
            .then(literal("talent")
                .then(argument("player", EntityArgument.player())
                    .then(literal("grant")
                        .then(argument("id", StringArgumentType.word())
                            .suggests((c, b) -> SharedSuggestionProvider.suggest(Tuo.TALENTS.keySet(), b))
                            .executes(SoulCommands::talent)))))
            .then(literal("deviation")
                .then(argument("player", EntityArgument.player())
                    .then(literal("grant")
                        .then(argument("id", StringArgumentType.word())
                            .suggests((c, b) -> SharedSuggestionProvider.suggest(Tuo.DEVIATIONS.keySet(), b))
                            .executes(c -> deviation(c, true))))
                    .then(literal("remove")
                        .then(argument("id", StringArgumentType.word())
                            .executes(c -> deviation(c, false))))))
            .then(literal("load")
                .then(argument("player", EntityArgument.player())
                    .then(argument("value", IntegerArgumentType.integer(0, 130))
                        .executes(SoulCommands::load))))
            .then(literal("mirror")
                .executes(c -> mirror(c, c.getSource().getPlayerOrException()))
                .then(argument("player", EntityArgument.player())
                    .executes(c -> mirror(c, EntityArgument.getPlayer(c, "player")))))
            .then(literal("form")
                .then(argument("player", EntityArgument.player())
                    .then(literal("offer")
                        .then(argument("form", StringArgumentType.word())
                            .suggests((c, b) -> SharedSuggestionProvider.suggest(formIds(), b))
                            .executes(c -> form(c, false))))
                    .then(literal("set")
                        .then(argument("form", StringArgumentType.word())
                            .suggests((c, b) -> SharedSuggestionProvider.suggest(formIds(), b))
                            .executes(c -> formSet(c, -1))
                            .then(argument("units", IntegerArgumentType.integer(0, SoulGenerator.SWARM_MAX))
                                .executes(c -> formSet(c, IntegerArgumentType.getInteger(c, "units"))))))))
            .then(literal("forge")
                .then(argument("player", EntityArgument.player())
                    .then(argument("principle", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(Arrays.stream(Principle.values()).map(Principle::id), b))
                        .then(argument("object", StringArgumentType.word())
                            .suggests((c, b) -> SharedSuggestionProvider.suggest(Arrays.stream(ObjectKind.values()).map(ObjectKind::id), b))
                            .executes(c -> forge(c, null, null))
                            .then(argument("element", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(elementIds(), b))
                                .executes(c -> forge(c, StringArgumentType.getString(c, "element"), null))
                                .then(argument("condition", StringArgumentType.word())
                                    .suggests((c, b) -> SharedSuggestionProvider.suggest(Arrays.stream(Condition.values()).map(Condition::id), b))
                                    .executes(c -> forge(c, StringArgumentType.getString(c, "element"),
                                        StringArgumentType.getString(c, "condition")))))))))
            .then(literal("material")
                .then(argument("player", EntityArgument.player())
                    .then(argument("block", StringArgumentType.string())
                        .then(argument("count", IntegerArgumentType.integer(1, 100000))
                            .executes(SoulCommands::material)))))
            .then(literal("marks")
                .then(argument("player", EntityArgument.player()).executes(SoulCommands::marks)))
            .then(literal("perf").executes(SoulCommands::perf))
            .then(literal("balance-report").executes(c -> {
                // Server-wide report: prints one header, then each line `BalanceStats.report`
                // returns. No player argument is needed.
                header(c, "Баланс сервера");
                BalanceStats.report(c.getSource().getServer()).forEach(l -> line(c, l));
                return 1;
            }))
            .then(literal("artifact")
                .then(argument("player", EntityArgument.player())
                    .executes(SoulCommands::artifacts)
                    .then(literal("grant")
                        .then(argument("id", StringArgumentType.word())
                            .executes(c -> artifact(c, true))))
                    .then(literal("remove")
                        .then(argument("id", StringArgumentType.word())
                            .executes(c -> artifact(c, false))))))
            .then(literal("world")
                .then(argument("player", EntityArgument.player())
                    .executes(SoulCommands::world)
                    .then(literal("visit")
                        .then(argument("structure", StringArgumentType.word())
                            .suggests((c, b) -> SharedSuggestionProvider.suggest(WorldService.STRUCTURES, b))
                            .executes(SoulCommands::worldVisit)))
                    .then(literal("condition").executes(SoulCommands::worldCondition))
                    .then(literal("schematic").executes(c -> {
                        // Delegates entirely to `WorldService.studySchematic`. This branch sends
                        // no chat reply and calls no sync of its own.
                        WorldService.studySchematic(EntityArgument.getPlayer(c, "player"));
                        return 1;
                    }))
                    .then(literal("evidence").executes(SoulCommands::worldEvidence))))
            .then(literal("path")
                .then(argument("player", EntityArgument.player())
                    .then(argument("path", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                            List.of("sanctuary", "condition", "synthesis", "small_sanctuary"), b))
                        .executes(c -> path(c, null))
                        .then(argument("form", StringArgumentType.word())
                            .suggests((c, b) -> SharedSuggestionProvider.suggest(formIds(), b))
                            .executes(c -> path(c, StringArgumentType.getString(c, "form")))))))
        );
    }

    /**
     * Read-only dump of the soul world record and the growth evidence state. Nothing here changes
     * data, so no sync is sent.
     */
    private static int world(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        SoulData data = SoulService.data(player);
        WorldData w = data.world();
        // The stage comes from `SoulData`, while the counters on the next line come from its
        // `WorldData` part.
        header(c, "Мир души " + player.getGameProfile().getName() + ", этап " + data.stage());
        line(c, "Найдено: " + w.visited + ", пути: " + w.paths + ", записей: " + w.records
            + ", резонансов: " + w.explored.size() + ", элементов узора: " + w.sockets.size()
            + ", схема: " + w.schematic);
        // The condition compound is read only when `conditionKnown()` is true. Progress prints as
        // progress/count, for example 3/5, followed by the active and done markers. The trial
        // action is appended only when it is non-empty.
        line(c, "Условие: " + (w.conditionKnown()
            ? w.condition.getString("template") + " " + w.progress + "/" + w.condition.getInt("count")
                + (w.conditionActive ? " идёт" : "") + (w.conditionDone ? " выполнено" : "")
            : "неизвестно") + (w.trialAction.isEmpty() ? "" : ", испытание: " + w.trialAction));
        GrowthData g = data.growth();
        // Only the keys of the suppressed map are shown, not their values.
        line(c, "Свидетельства: " + g.evidence + ", подавлены: " + g.suppressed.keySet()
            + ", преобразованы: " + g.transformed);
        return 1;
    }

    /**
     * Marks a structure as found without the player visiting it. The id must be one of
     * `WorldService.STRUCTURES`; otherwise the handler fails and changes nothing.
     */
    private static int worldVisit(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        String id = StringArgumentType.getString(c, "structure");
        if (!WorldService.STRUCTURES.contains(id)) {
            c.getSource().sendFailure(Component.literal("Структуры: hall, court, workshop"));
            return 0;
        }
        // The id is added before `promoteSearch` runs, so that step works on the record that
        // already contains the new visit.
        SoulService.data(player).world().visited.add(id);
        // After the search state is promoted, the client is synced so its view matches the server
        // record.
        WorldService.promoteSearch(player);
        ModNetwork.sync(player);
        line(c, "Отмечено как найденное: " + id);
        return 1;
    }

    /**
     * Forces the personal condition open. The search state is promoted first, then the condition
     * is revealed, and only then is the client synced and the template read back for the reply.
     */
    private static int worldCondition(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        WorldService.promoteSearch(player);
        WorldService.revealCondition(player);
        ModNetwork.sync(player);
        line(c, "Личное условие открыто: " + SoulService.data(player).world().condition.getString("template"));
        return 1;
    }

    /**
     * Grants every evidence entry for each deviation the player currently has. Entries are looked
     * up in the loaded content by deviation id, and deviations with no evidence set are skipped.
     */
    private static int worldEvidence(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        GrowthData g = SoulService.data(player).growth();
        for (String d : g.deviations()) {
            Evidence.Set3 set =
                SoulContent.get().evidence().get(d);
            // Only the entry ids are added to the growth evidence collection, not whole entry
            // objects.
            if (set != null) set.entries().forEach(e -> g.evidence.add(e.id()));
        }
        ModNetwork.sync(player);
        line(c, "Все свидетельства найдены для: " + g.deviations());
        return 1;
    }

    /**
     * Completes an awakening path directly. The form argument is optional. A form id that
     * `formById` does not recognise becomes null, so the path then runs with no form rather than
     * failing.
     */
    private static int path(CommandContext<CommandSourceStack> c, String formId) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        AwakeningPath path =
            AwakeningPath.byId(StringArgumentType.getString(c, "path"));
        Form form = formId == null ? null : formById(formId);
        // A path resolving to `TEMPORARY` is refused with the list of accepted path ids; every
        // other path goes to `WorldService.completePath`.
        if (path == AwakeningPath.TEMPORARY) {
            c.getSource().sendFailure(Component.literal("Пути: sanctuary, condition, synthesis, small_sanctuary"));
            return 0;
        }
        WorldService.completePath(player, path, form);
        // The reply reads `isAwakened()` after `completePath` returns, so it reports the state the
        // path actually produced.
        line(c, "Путь " + path.id() + (form != null ? " с формой " + form.id() : "")
            + ": душа " + (SoulService.data(player).isAwakened() ? "пробуждена" : "не пробуждена"));
        return 1;
    }

    /**
     * Ids of all `Form` constants in declaration order. Suggestions and the error messages use
     * this list.
     */
    private static List<String> formIds() {
        return Arrays.stream(Form.values())
            .map(Form::id).toList();
    }

    /**
     * Linear scan by id. Returns null when nothing matches, and every caller checks for that null.
     */
    private static Form formById(String id) {
        for (Form f : Form.values()) {
            if (f.id().equals(id)) return f;
        }
        return null;
    }

    /**
     * Offers a second form awakening. The soul must already be awakened and the form id must
     * resolve; if either check fails, nothing is offered. The boolean parameter is not read.
     */
    private static int form(CommandContext<CommandSourceStack> c, boolean unused) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        Form form =
            formById(StringArgumentType.getString(c, "form"));
        if (form == null || !SoulService.data(player).isAwakened()) {
            c.getSource().sendFailure(Component.literal("Нужна пробуждённая душа и форма: " + formIds()));
            return 0;
        }
        FormService.offer(player, form);
        line(c, "Предложено второе пробуждение формы: " + form.id());
        return 1;
    }

    /**
     * Lists the element ids plus the extra "pure", which `forge` turns into a null element meaning
     * no element. The stream result is copied into an `ArrayList` because `Stream.toList()`
     * returns an unmodifiable list that would reject the `add`.
     */
    private static List<String> elementIds() {
        List<String> ids = new ArrayList<>(
            Arrays.stream(Element.values())
                .map(Element::id).toList());
        ids.add("pure");
        return ids;
    }

    /**
     * Sets a player's form and, when units is 0 or more, rebuilds the primary ability for that
     * form and unit count. A units value of -1 only switches the form. It needs an awakened soul,
     * detected as a non-null cached spec.
     */
    private static int formSet(CommandContext<CommandSourceStack> c, int units)
        throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        Form form =
            formById(StringArgumentType.getString(c, "form"));
        SoulData data =
            SoulService.data(player);
        SoulSpec spec =
            SoulSpecCache.get(data);
        if (form == null || spec == null) {
            c.getSource().sendFailure(Component.literal("Нужна пробуждённая душа и форма: " + formIds()));
            return 0;
        }
        // `FormService.apply` runs only when the form actually changes. Afterwards the spec is
        // fetched from the cache again so the rebuild below starts from the record written by the
        // form change, not the one read earlier.
        if (form != spec.form()) {
            FormService.apply(player, form);
            spec = SoulSpecCache.get(data);
        }
        if (units >= 0) {
            // Swarm mode needs both a unit count of at least `SWARM_MIN` and a form that
            // `ContentSet` allows to swarm. For example, a count below `SWARM_MIN`, or a non-swarm
            // form, gives swarm false and 0 units in both the assembler call and the new spec.
            boolean swarm = units >= SoulGenerator.SWARM_MIN && ContentSet.swarmForm(form);
            SoulContent.Loaded content =
                SoulContent.get();
            AbilitySpec a = spec.primary();
            // Reassembles the primary with the spec's principle, object, elements, range and
            // condition, but with the chosen form and unit count. The old primary's resonance and
            // names are kept. Randomness comes from a stream derived from the soul seed under the
            // "dev_units" label.
            AbilitySpec primary = AbilityAssembler.assemble(
                "primary", spec.principle(), spec.object(), spec.primaryElement(), spec.secondElement(),
                form, spec.range(), spec.condition(), a.resonance(), swarm ? units : 0, 0,
                content.prices(), SoulRandom.stream(spec.seed(), "dev_units"),
                a.nameRu(), a.nameEn());
            // `withForm` stores the new form, swarm flag, units and primary, and keeps the range,
            // condition and passives as they were.
            SoulSpec next = spec.withForm(form, swarm,
                swarm ? units : 0, spec.range(), spec.condition(), primary, spec.passives());
            // Any live embodiment is dismissed before the new spec is saved as NBT.
            EmbodimentService.dismiss(player);
            data.replaceSpec(SoulSpecNbt.save(next));
        }
        ModNetwork.sync(player);
        // Re-reads the stored spec so the reply shows what was actually saved. This applies to
        // both the form-only branch and the rebuild branch.
        var now = SoulSpecCache.get(data);
        line(c, "Форма " + now.formKind() + (now.swarm() ? " (" + now.swarmUnits() + " ед.)" : "")
            + ", дальность " + now.range().id());
        return 1;
    }

    /**
     * Replaces the primary ability with a chosen principle × object pair, optionally with an
     * element and a condition. It requires an awakened soul. The pair must appear in the content
     * compatibility table, or nothing changes.
     */
    private static int forge(CommandContext<CommandSourceStack> c, String elementId,
                             String conditionId) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        SoulData data =
            SoulService.data(player);
        SoulSpec spec =
            SoulSpecCache.get(data);
        if (spec == null) {
            c.getSource().sendFailure(Component.literal("Душа ещё не пробуждена."));
            return 0;
        }
        Principle principle = null;
        // Principle and object are matched by exact id. Each stays null when no constant matches,
        // and that null fails the check below.
        for (Principle p : Principle.values()) {
            if (p.id().equals(StringArgumentType.getString(c, "principle"))) principle = p;
        }
        ObjectKind object = null;
        for (ObjectKind o : ObjectKind.values()) {
            if (o.id().equals(StringArgumentType.getString(c, "object"))) object = o;
        }
        SoulContent.Loaded content =
            SoulContent.get();
        if (principle == null || object == null
            || !content.content().objectsFor(principle).contains(object)) {
            c.getSource().sendFailure(Component.literal("Такой пары нет в таблице совместимости."));
            return 0;
        }
        // With no element argument, the spec's primary element is kept; "pure" gives null, meaning
        // no element; any other id goes through `Element.byId`.
        Element element = elementId == null
            ? spec.primaryElement()
            : "pure".equals(elementId) ? null
            : Element.byId(elementId);
        // The condition defaults to the spec's current one. A condition id that matches no
        // constant therefore keeps the old condition without any error.
        Condition condition = spec.condition();
        if (conditionId != null) {
            for (Condition x : Condition.values()) {
                if (x.id().equals(conditionId)) condition = x;
            }
        }
        // The resonance depends on the principle and element pair and may be null. It feeds the
        // ability names in both languages and the assembler. The reply omits it when it is null.
        String resonance = content.content().resonance(principle, element);
        String ru = NameGenerator.abilityName(
            content.namesRu(), principle, object, element, resonance, spec.seed(), 1, "primary");
        String en = NameGenerator.abilityName(
            content.namesEn(), principle, object, element, resonance, spec.seed(), 1, "primary");
        AbilitySpec primary =
            AbilityAssembler.assemble("primary", principle, object,
                element, null, spec.form(), spec.range(), condition, resonance,
                spec.swarm() ? spec.swarmUnits() : 0, 0, content.prices(),
                SoulRandom.stream(spec.seed(), "dev_forge"), ru, en);
        // Positional copy of the whole spec. The argument order must match the `SoulSpec`
        // constructor exactly. Only principle, object, primary element, condition, primary ability
        // and passives differ from the old spec. Passives are recomputed from the new element.
        SoulSpec next = new SoulSpec(
            spec.generatorVersion(), spec.seed(), spec.awakeningIndex(), spec.path(), spec.inputShares(),
            spec.inputPolarities(), spec.inputBreadth(), spec.inputElementShares(), spec.form(),
            spec.swarm(), spec.swarmChance(), spec.swarmUnits(), spec.range(), principle, object,
            element, spec.secondElement(), condition, spec.manner(), spec.spark(), primary,
            SoulGenerator.passives(element, spec.secondElement(),
                spec.form(), spec.manner()), spec.look(), spec.namesRu(), spec.namesEn(),
            spec.attempts(), spec.fallback());
        // The rebuilt spec is persisted first. All stored cooldown ends are then cleared, the
        // embodiment is refreshed to the new spec, and finally the client is synced.
        data.replaceSpec(SoulSpecNbt.save(next));
        data.cooldownEnds().clear();
        EmbodimentService.refresh(player);
        ModNetwork.sync(player);
        line(c, "Основной приём: " + principle.id() + " × " + object.id()
            + ", " + (element == null ? "pure" : element.id()) + ", " + condition.id()
            + (resonance != null ? ", резонанс " + resonance : ""));
        return 1;
    }

    /**
     * Inflates the "item used" statistic for a block so material unlocking can be tested. The
     * block id goes through `ResourceLocation.tryParse`.
     */
    private static int material(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        ResourceLocation key = ResourceLocation.tryParse(StringArgumentType.getString(c, "block"));
        // An unparsable id becomes air. An unknown but well-formed id resolves to the registry's
        // default item. Neither is a `BlockItem`, so both end in the failure message.
        Item item = key == null ? Items.AIR : BuiltInRegistries.ITEM.get(key);
        if (!(item instanceof BlockItem)) {
            c.getSource().sendFailure(Component.literal("Нужен блок, например minecraft:oak_log"));
            return 0;
        }
        // The count, 1..100000, is added to the player's `ITEM_USED` stat for that block item. The
        // reply then asks `LookService` whether the material is now open.
        player.awardStat(Stats.ITEM_USED.get(item),
            IntegerArgumentType.getInteger(c, "count"));
        line(c, "Установлено " + IntegerArgumentType.getInteger(c, "count") + " × " + key
            + "; материал открыт: " + LookService.materialOpen(player, key.toString()));
        return 1;
    }

    /**
     * Lists the player's marks with position, kind and the bound entity's name when there is one.
     * The header always shows a fixed cap of 3 next to the actual count.
     */
    private static int marks(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        List<MarkService.Mark> marks = MarkService.marks(player);
        header(c, "Личные метки: " + marks.size() + " из 3");
        for (MarkService.Mark m : marks) {
            Vec3 pos = m.position();
            // Coordinates use one decimal and `Locale.ROOT`, so a position such as x = 12.345
            // prints as 12.3 with a dot on every server locale.
            line(c, m.kind() + " " + String.format(Locale.ROOT, "%.1f %.1f %.1f",
                pos.x, pos.y, pos.z) + (m.entity() != null
                    ? " на " + m.entity().getName().getString() : ""));
        }
        return 1;
    }

    /**
     * Prints the average and peak mod time per tick from `SoulProfiler`, with three decimals, and
     * the server-wide count of embodiment entities.
     */
    private static int perf(CommandContext<CommandSourceStack> c) {
        header(c, "Системы мода: " + String.format(Locale.ROOT,
            "%.3f мс/тик (пик %.3f)", SoulProfiler.averageMs(), SoulProfiler.peakMs()));
        line(c, "Сущностей воплощений: " + EmbodimentService.serverUnitCount());
        return 1;
    }

    /**
     * For each `Artifact` constant: when it is owned, prints the compound stored under its id in
     * `w.artifacts`; otherwise prints the have/need progress from `ArtifactService`.
     */
    private static int artifacts(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        header(c, "Артефакты " + player.getGameProfile().getName());
        WorldData w = SoulService.data(player).world();
        for (Artifact a : Artifact.values()) {
            ArtifactService.Progress p = ArtifactService.progress(player, a);
            line(c, a.id() + ": " + (w.artifacts.contains(a.id())
                ? "получен " + w.artifacts.getCompound(a.id())
                : "путь " + p.have() + "/" + p.need()));
        }
        return 1;
    }

    /**
     * Grants an artifact through `ArtifactService`, or removes it. Removal deletes the id from the
     * world record directly and then fires `WorldService.onChanged` for the player. Unknown ids
     * fail before either branch runs.
     */
    private static int artifact(CommandContext<CommandSourceStack> c, boolean grant)
        throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        Artifact a = Artifact.byId(StringArgumentType.getString(c, "id"));
        if (a == null) {
            c.getSource().sendFailure(Component.literal(
                "Артефакты: mirror, needle, bell, compass, crown, weight"));
            return 0;
        }
        if (grant) ArtifactService.grant(player, a);
        else {
            SoulService.data(player).world().artifacts.remove(a.id());
            WorldService.onChanged.accept(player);
        }
        line(c, (grant ? "Выдан: " : "Убран: ") + a.id());
        return 1;
    }

    /**
     * Plain chat reply to the command source. The false flag keeps the message from being
     * broadcast to other operators.
     */
    private static void line(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().sendSuccess(() -> Component.literal(text), false);
    }

    /**
     * Same as `line`, but coloured aqua to mark the start of a block of output.
     */
    private static void header(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().sendSuccess(() -> Component.literal(text).withStyle(ChatFormatting.AQUA),
            false);
    }

    /**
     * Formats a fraction as a percentage with one decimal, for example 0.1234 gives "12.3%".
     * `Locale.ROOT` keeps the dot as the separator.
     */
    private static String pct(double v) {
        return String.format(Locale.ROOT, "%.1f%%", v * 100);
    }

    /**
     * Two-decimal number with a dot separator, for example 3.14159 gives "3.14".
     */
    private static String num(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    // ---------- profile ----------

    private static int profile(CommandContext<CommandSourceStack> c, boolean export) throws CommandSyntaxException {
        // Shows the computed profile: alpha and play hours in the header, then one line per axis,
        // then polarities, breadth and element traces. With export set, it also writes the JSON
        // file.
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        Profile p = SoulService.profile(player);
        header(c, "Профиль души " + player.getGameProfile().getName() + " · α = " + num(p.alpha())
            + " · " + num(p.playHours()) + " ч");
        for (Axis axis : Axis.values()) {
            StringBuilder top = new StringBuilder();
            // The top contributing sources per axis; an axis with none prints an empty tail.
            for (Profile.Contribution t : p.topSources().getOrDefault(axis, List.of())) {
                top.append(t.label()).append(' ').append(pct(t.share())).append("; ");
            }
            // Per axis: id left-aligned in 10 chars, share as a percentage, and raw axis value.
            // The raw value is indexed by the axis ordinal, so the `rawAxes` array must follow
            // `Axis` declaration order.
            line(c, String.format(Locale.ROOT, "%-10s %6s  A=%5s  %s",
                axis.id(), pct(p.share(axis)), num(p.rawAxes()[axis.ordinal()]), top));
        }
        StringBuilder pol = new StringBuilder("Полярности: ");
        // Polarities print signed with two decimals, for example -0.3 gives "-0.30" and 0.25 gives
        // "+0.25".
        for (Polarity polarity : Polarity.values()) pol.append(polarity.id()).append(' ')
            .append(String.format(Locale.ROOT, "%+.2f", p.polarity(polarity))).append("  ");
        line(c, pol.toString());
        line(c, "Широта: " + num(p.breadth()));
        StringBuilder el = new StringBuilder("Стихийные следы: ");
        for (Element e : Element.values()) el.append(e.id()).append(' ')
            .append(num(p.trace(e))).append(" (").append(pct(p.elementShare(e))).append(")  ");
        line(c, el.toString());
        if (export) {
            Path file = exportProfile(player, p);
            line(c, "Экспорт: " + file);
        }
        return 1;
    }

    /**
     * Writes one JSON file holding the player name, seed, derived profile and raw data. The file
     * name is the player name plus a yyyyMMdd-HHmmss timestamp, so two exports for one player in
     * the same second overwrite each other. `simulate` can load this file because it reads the
     * "raw" member.
     */
    private static Path exportProfile(ServerPlayer player, Profile p) {
        RawData raw = SoulService.raw(player);
        JsonObject root = new JsonObject();
        root.addProperty("player", player.getGameProfile().getName());
        root.addProperty("seed", SoulService.data(player).seed());
        root.add("profile", profileJson(p));
        root.add("raw", rawJson(raw));
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path file = FMLPaths.CONFIGDIR.get().resolve("uniquesoul/exports/"
            + player.getGameProfile().getName() + "-" + stamp + ".json");
        write(file, GSON.toJson(root));
        return file;
    }

    /**
     * Derived values only: axis shares, polarities, breadth, traces and alpha. `rawFromJson` never
     * reads this part back.
     */
    private static JsonObject profileJson(Profile p) {
        JsonObject o = new JsonObject();
        JsonObject axes = new JsonObject();
        for (Axis a : Axis.values()) axes.addProperty(a.id(), p.share(a));
        o.add("shares", axes);
        JsonObject pol = new JsonObject();
        for (Polarity x : Polarity.values()) pol.addProperty(x.id(), p.polarity(x));
        o.add("polarities", pol);
        o.addProperty("breadth", p.breadth());
        JsonObject traces = new JsonObject();
        for (Element e : Element.values()) traces.addProperty(e.id(), p.trace(e));
        o.add("traces", traces);
        o.addProperty("alpha", p.alpha());
        return o;
    }

    /**
     * Key names here (stats, trackers, advancements, moments, play_ticks) must match those
     * `rawFromJson` reads, or exported files stop loading in `simulate`.
     */
    private static JsonObject rawJson(RawData raw) {
        JsonObject o = new JsonObject();
        JsonObject stats = new JsonObject();
        raw.stats().forEach((type, values) -> {
            JsonObject v = new JsonObject();
            values.forEach(v::addProperty);
            stats.add(type, v);
        });
        o.add("stats", stats);
        JsonObject trackers = new JsonObject();
        raw.trackers().forEach(trackers::addProperty);
        o.add("trackers", trackers);
        JsonArray adv = new JsonArray();
        raw.advancements().forEach(adv::add);
        o.add("advancements", adv);
        JsonObject moments = new JsonObject();
        raw.moments().forEach(moments::addProperty);
        o.add("moments", moments);
        o.addProperty("play_ticks", raw.playTicks());
        return o;
    }

    /**
     * Rebuilds `RawData` from the export layout or a hand-written profile. "stats" is required:
     * when it is absent, `getAsJsonObject` yields null and the call fails, and `simulate` catches
     * that and reports it. The other members are optional and default to empty or 0. Any
     * non-numeric value throws during parsing.
     */
    private static RawData rawFromJson(JsonObject o) {
        Map<String, Map<String, Long>> stats = new HashMap<>();
        o.getAsJsonObject("stats").entrySet().forEach(e -> {
            Map<String, Long> values = new HashMap<>();
            e.getValue().getAsJsonObject().entrySet()
                .forEach(v -> values.put(v.getKey(), v.getValue().getAsLong()));
            stats.put(e.getKey(), values);
        });
        Map<String, Long> trackers = new HashMap<>();
        if (o.has("trackers")) o.getAsJsonObject("trackers").entrySet()
            .forEach(e -> trackers.put(e.getKey(), e.getValue().getAsLong()));
        Set<String> adv = new HashSet<>();
        if (o.has("advancements")) o.getAsJsonArray("advancements")
            .forEach(e -> adv.add(e.getAsString()));
        Map<String, Integer> moments = new HashMap<>();
        if (o.has("moments")) o.getAsJsonObject("moments").entrySet()
            .forEach(e -> moments.put(e.getKey(), e.getValue().getAsInt()));
        return new RawData(stats, trackers, adv, moments,
            o.has("play_ticks") ? o.get("play_ticks").getAsLong() : 0);
    }

    /**
     * `ensureCore` is used so the core record exists before the moments are read. The command's
     * result value is the number of moments, which execute-store can capture.
     */
    private static int moments(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        SoulData data = SoulService.ensureCore(player);
        header(c, "Моменты " + player.getGameProfile().getName() + ": " + data.moments().size());
        // One line per moment id with its count; the placeholder line is added only when there are
        // no moments.
        data.momentCounts().forEach((id, count) -> line(c, "  " + id + " ×" + count));
        if (data.moments().isEmpty()) line(c, "  (пока нет)");
        return data.moments().size();
    }

    /**
     * Takes a new snapshot through `SoulService` and reports its game time together with the total
     * number of snapshots now stored.
     */
    private static int snapshot(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        Snapshot s = SoulService.snapshot(player);
        line(c, "Снимок сделан: игровое время " + s.gameTime()
            + ", снимков всего " + SoulService.data(player).snapshots().size());
        return 1;
    }

    /**
     * Shows the seed in hex, the first-join game time, the innate deviation flag and the per-axis
     * core biases. The biases are derived from the seed and indexed by the axis ordinal.
     */
    private static int core(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        SoulData data = SoulService.ensureCore(player);
        double[] bias = CoreBias.fromSeed(data.seed());
        header(c, "Ядро " + player.getGameProfile().getName());
        line(c, "Зерно: " + Long.toHexString(data.seed()) + " · первый вход: "
            + data.firstJoinGameTime() + " · врождённое Отклонение: "
            + (data.innateDeviation() ? "да" : "нет"));
        StringBuilder b = new StringBuilder("Смещения: ");
        for (Axis a : Axis.values()) b.append(a.id()).append(' ').append(num(bias[a.ordinal()])).append("  ");
        line(c, b.toString());
        return 1;
    }

    /**
     * Recreates a soul record from scratch; it is reachable only through the extra "confirm"
     * literal. The embodiment is dismissed while the old record still exists. The data is then
     * cleared, the player's baseline is dropped by UUID, a fresh core is created, and the client
     * is synced.
     */
    private static int reset(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        EmbodimentService.dismiss(player);
        SoulService.data(player).clear();
        Baselines.get(player.server).remove(player.getUUID());
        SoulService.ensureCore(player);
        ModNetwork.sync(player);
        line(c, "Запись души " + player.getGameProfile().getName()
            + " пересоздана (техническое восстановление).");
        return 1;
    }

    // ---------- simulation ----------

    private static int simulate(CommandContext<CommandSourceStack> c, int n) {
        // The name gets ".json" appended unless it already ends with it. The profiles folder is
        // preferred; the exports folder is used only when the profile file is absent and the
        // export exists. For example, "alex" tries profiles/alex.json, then exports/alex.json.
        String name = StringArgumentType.getString(c, "file");
        Path file = FMLPaths.CONFIGDIR.get().resolve("uniquesoul/profiles")
            .resolve(name.endsWith(".json") ? name : name + ".json");
        Path exported = FMLPaths.CONFIGDIR.get().resolve("uniquesoul/exports")
            .resolve(name.endsWith(".json") ? name : name + ".json");
        if (!Files.exists(file) && Files.exists(exported)) file = exported;
        RawData raw;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // Export files wrap the data under "raw"; a plain profile file is the raw object
            // itself. Any read or parse error becomes a failure message with the path.
            JsonObject rawJson = root.has("raw") ? root.getAsJsonObject("raw") : root;
            raw = rawFromJson(rawJson);
        } catch (Exception e) {
            c.getSource().sendFailure(Component.literal("Не удалось прочитать " + file + ": " + e.getMessage()));
            return 0;
        }
        // Copied into a final local because the lambda below can only capture effectively final
        // variables, and `raw` is assigned inside the try.
        final RawData data = raw;
        // Runs n simulated souls from a `System.nanoTime()` base seed, so repeated runs differ.
        // For each seed, the same raw data is profiled with that seed's core bias and turned into
        // awakening input with index 1 and an empty list.
        Simulation.Report report = Simulation.run(n, System.nanoTime(), seed -> {
            Profile p = ProfileCalculator.compute(data, SoulContent.get().sources(),
                GameTags.INSTANCE, CoreBias.fromSeed(seed));
            return AwakeningService.input(seed, p, 1, List.of());
        });
        header(c, "Симуляция " + n + " душ на " + file.getFileName());
        report.summaryLines().forEach(l -> line(c, l));
        return n;
    }

    /**
     * Runs a large simulation over random souls and the reference profiles. Each reference gets a
     * core bias from seeds 42, 43, 44 and so on, in the iteration order of
     * `ReferenceProfiles.all()`.
     */
    private static int batch(CommandContext<CommandSourceStack> c, int n) {
        List<Profile> references = new ArrayList<>();
        long seed = 42;
        for (RawData raw : ReferenceProfiles.all().values()) {
            references.add(ProfileCalculator.compute(raw, SoulContent.get().sources(),
                GameTags.INSTANCE, CoreBias.fromSeed(seed++)));
        }
        // The batch itself starts from a nanoTime seed. Each soul's input is built the same way as
        // in `simulate`: index 1 and an empty list.
        Simulation.Report report = Simulation.batch(n, System.nanoTime(), references,
            (s, p) -> AwakeningService.input(s, p, 1, List.of()));
        // One timestamp names both report files and the path in the reply, so the JSON and CSV
        // from one run share a name. A write failure throws from `write` and aborts the command
        // before any summary is sent.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path dir = FMLPaths.CONFIGDIR.get().resolve("uniquesoul/reports");
        write(dir.resolve("batch-" + stamp + ".json"), report.toJson());
        write(dir.resolve("batch-" + stamp + ".csv"), report.toCsv());
        header(c, "Пакет " + n + " душ (случайные и 8 эталонных профилей). Отчёт: "
            + dir.resolve("batch-" + stamp + ".json"));
        report.summaryLines().forEach(l -> line(c, l));
        line(c, "Стихии Поток, Камень, Рост, Эхо, Пустота выключены до слоя 3: такие "
            + "души получают Чистый резонанс или другую стихию.");
        return n;
    }

    private static int awaken(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        // Uses the same awakening route as the network layer, passing null as the second argument.
        // The switch expression has no default branch, so adding an `Outcome` constant makes this
        // code fail to compile until the new case is handled.
        AwakeningService.Outcome outcome = ModNetwork.awaken(player, null);
        line(c, switch (outcome) {
            case AWAKENED -> "Душа " + player.getGameProfile().getName() + " пробуждена.";
            case ALREADY_AWAKENED -> "Душа уже пробуждена: повторное пробуждение ничего не перегенерирует.";
            case UNAVAILABLE -> "Запись души из будущей версии мода: пробуждение недоступно.";
        });
        // Only a fresh awakening counts as success. An already awakened soul and an unavailable
        // record both return 0.
        return outcome == AwakeningService.Outcome.AWAKENED ? 1 : 0;
    }

    /**
     * Dumps the generated spec and its primary ability. A null cached spec means the soul is not
     * awakened, and the handler stops there with result 0.
     */
    private static int soul(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        SoulData data = SoulService.data(player);
        var s = SoulSpecCache.get(data);
        if (s == null) {
            line(c, "Душа " + player.getGameProfile().getName() + " ещё не пробуждена.");
            return 0;
        }
        header(c, "SoulSpec " + player.getGameProfile().getName() + " · «" + data.currentName()
            + "» (первое имя «" + data.firstName() + "»)");
        line(c, "Форма " + s.form().id() + " · дальность " + s.range().id()
            + " · принцип " + s.principle().id() + " · объект " + s.object().id());
        // A null primary element prints as pure resonance; a null second element is simply left
        // out.
        line(c, "Стихии " + (s.primaryElement() == null ? "чистый резонанс"
            : s.primaryElement().id()) + (s.secondElement() == null ? ""
            : " + " + s.secondElement().id()) + " · условие " + s.condition().id()
            + " · манера " + s.manner().id());
        line(c, "Искра: " + s.spark().param() + " " + s.spark().from() + " → " + s.spark().to()
            + " (нижняя половина " + s.spark().lowerHalf() + ")");
        var a = s.primary();
        // Cooldowns are stored in ticks and shown in seconds at 20 ticks per second, for example
        // 100 ticks shows as 5.0 s; the peaceful cooldown is converted the same way.
        line(c, "Приём «" + a.nameRu() + "»" + (a.resonance() != null
            ? " [резонанс " + a.resonance() + "]" : "") + ": урон " + num(a.damage())
            + ", стоп " + num(a.stopSeconds()) + " с, контроль "
            + num(a.controlSeconds()) + " с, радиус " + num(a.radius())
            + ", длит. " + num(a.durationSeconds()) + " с, целей " + a.targets()
            + ", досягаемость " + num(a.reach()) + ", КД " + (a.cooldownTicks() / 20.0)
            + " с, мир КД " + (a.peacefulCooldownTicks() / 20.0) + " с");
        // Budget spent versus budget, the limit tags only when the ability is ultimate, and a
        // fallback marker when generation fell back.
        line(c, "Бюджет " + num(a.spent()) + " / " + num(a.budget())
            + " · Предельный: " + (a.isUltimate() ? a.limitTags() : "нет")
            + " · попыток " + s.attempts() + (s.fallback() ? " · ЗАПАСНОЙ ВАРИАНТ" : ""));
        line(c, "Пассивы " + s.passives() + " · материал " + s.look().materialBlock()
            + " (" + s.look().materialClass() + ") · вероятность роя "
            + pct(s.swarmChance()) + " (рой выключен до слоя 3)");
        line(c, "Версия генератора " + s.generatorVersion() + " · предложенные имена "
            + s.namesRu());
        return 1;
    }

    /**
     * Shows the growth state. Mastery progress is printed against the configured use and situation
     * thresholds read from `SoulConfig` at call time.
     */
    private static int growth(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        SoulData data =
            SoulService.data(player);
        GrowthData g = data.growth();
        header(c, "Рост души " + player.getGameProfile().getName()
            + ": этап " + data.stage());
        line(c, "Освоение: применений " + g.abilityUses + "/"
            + SoulConfig.MASTERY_USES.get()
            + ", ситуаций " + g.situations.size() + "/"
            + SoulConfig.MASTERY_SITUATIONS.get()
            + ", моментов после пробуждения " + g.momentsAfterAwakening);
        line(c, "Ячейки " + Arrays.toString(g.slots)
            + " · Нагрузка " + num(g.load));
        line(c, "Таланты " + g.talents + " (активный " + g.activeTalent + ")"
            + " · предложения " + g.offers.size());
        line(c, "Отклонения: врождённые " + g.innate + ", приобретённые " + g.acquired
            + ", дар включён " + g.enabled + ", на грани " + g.brink);
        line(c, "Известные приёмы " + GrowthService
            .knownAbilities(data));
        return 1;
    }

    /**
     * Forces a growth stage. "sign" runs for any soul. "mastery" and "awareness" need an awakened
     * soul. Unknown stage names fail before anything is changed or synced.
     */
    private static int stage(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        SoulData data =
            SoulService.data(player);
        String stage = StringArgumentType.getString(c, "stage");
        Profile profile =
            SoulService.profile(player);
        switch (stage) {
            case "sign" -> GrowthService.sign(player, profile);
            case "mastery", "awareness" -> {
                if (!data.isAwakened()) {
                    c.getSource().sendFailure(Component.literal("Душа ещё не пробуждена."));
                    return 0;
                }
                // Mastery runs only when no second ability exists yet, so repeating the command
                // does not run it twice.
                if (data.growth().second == null) {
                    GrowthService.mastery(player, profile);
                }
                // "awareness" first goes through the mastery step above. On an awakened soul with
                // neither stage, it therefore performs mastery and then awareness, in that order.
                // Awareness is skipped when an ultimate already exists.
                if ("awareness".equals(stage) && data.growth().ultimate == null) {
                    GrowthService.awareness(player, profile);
                }
            }
            default -> {
                c.getSource().sendFailure(Component.literal("Этапы: sign, mastery, awareness"));
                return 0;
            }
        }
        ModNetwork.sync(player);
        line(c, "Этап " + data.stage() + " у " + player.getGameProfile().getName());
        return 1;
    }

    /**
     * Grants a talent from `Tuo.TALENTS`. Granting an owned talent changes nothing.
     */
    private static int talent(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        String id = StringArgumentType.getString(c, "id");
        Tuo.Talent t =
            Tuo.TALENTS.get(id);
        if (t == null) {
            c.getSource().sendFailure(Component.literal("Нет такого Таланта: " + id));
            return 0;
        }
        GrowthData g =
            SoulService.data(player).growth();
        if (!g.talents.contains(id)) {
            g.talents.add(id);
            // An active talent becomes the selected one only when no talent is selected yet (an
            // empty id), so an existing choice is never replaced.
            if (t.active() && g.activeTalent.isEmpty()) g.activeTalent = id;
        }
        ModNetwork.sync(player);
        line(c, "Талант " + id + " выдан" + (t.wip()
            ? " (его механика появится в следующих слоях)" : ""));
        return 1;
    }

    /**
     * Grant goes through `GrowthService.acquire`, which can refuse because of limits or
     * incompatibility. Remove strips the id from the innate, acquired and enabled collections and
     * empties matching slots. Removal does not check the id against `Tuo`. Both paths sync at the
     * end.
     */
    private static int deviation(CommandContext<CommandSourceStack> c, boolean grant)
        throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        String id = StringArgumentType.getString(c, "id");
        GrowthData g =
            SoulService.data(player).growth();
        if (grant) {
            Tuo.Deviation d =
                Tuo.DEVIATIONS.get(id);
            // A deviation must both exist in `Tuo.DEVIATIONS` and be enabled to be granted.
            if (d == null || !d.enabled()) {
                c.getSource().sendFailure(Component.literal(
                    "Отклонение недоступно в этом слое: " + id));
                return 0;
            }
            boolean ok = GrowthService.acquire(player, id);
            line(c, ok ? "Отклонение " + id + " получено."
                : "Пределы или несовместимость не позволили добавить " + id + ".");
        } else {
            g.innate.remove(id);
            g.acquired.remove(id);
            g.enabled.remove(id);
            // Slots store deviation entries as "underside:" plus the id. Each matching slot is
            // reset to an empty string rather than removed, so the slot array keeps its length.
            for (int i = 0; i < g.slots.length; i++) {
                if (("underside:" + id).equals(g.slots[i])) g.slots[i] = "";
            }
            line(c, "Отклонение " + id + " снято (техническая команда, не лечение).");
        }
        ModNetwork.sync(player);
        return 1;
    }

    /**
     * Sets the load directly to 0..130. It also stamps `lastUltimateTick` with the current game
     * time of the player's level.
     */
    private static int load(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        GrowthData g =
            SoulService.data(player).growth();
        g.load = IntegerArgumentType.getInteger(c, "value");
        g.lastUltimateTick = player.serverLevel().getGameTime();
        ModNetwork.sync(player);
        line(c, "Нагрузка " + player.getGameProfile().getName() + " = " + num(g.load));
        return 1;
    }

    /**
     * A viewer looking at themselves gets the mirror data sent straight to their own client. Any
     * other target requires a consent invite; a null problem string means the invite went out.
     * Both forms need a player as the source, because `getPlayerOrException` throws for the
     * console.
     */
    private static int mirror(CommandContext<CommandSourceStack> c, ServerPlayer target)
        throws CommandSyntaxException {
        ServerPlayer viewer = c.getSource().getPlayerOrException();
        if (viewer == target) {
            ModNetwork.send(viewer, new Payloads.MirrorData(
                ModNetwork.mirror(viewer)));
            return 1;
        } else {
            String problem = ConsentService.invite(
                viewer, target, ConsentService.Purpose.MIRROR);
            line(c, problem == null
                ? "Запрос Отпечатка отправлен: нужно согласие "
                    + target.getGameProfile().getName()
                : "Не отправлено: " + problem);
            return problem == null ? 1 : 0;
        }
    }

    /**
     * Creates any missing parent folders, then writes the text as UTF-8, replacing an existing
     * file. An `IOException` is rethrown as unchecked, carrying the path.
     */
    private static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
