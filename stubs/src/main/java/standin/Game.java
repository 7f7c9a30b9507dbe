// Stand-in for the game and its loader (not Minecraft): loads the mod as FML does and plays one world from console lines.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The start: {@code java standin.Game} with the stand-in and the mod on the class path. It plays the loader (finds
 * the mod by its {@code META-INF/neoforge.mods.toml}, builds it, wires its subscribers, posts the registration
 * events, loads the configs) and the game (one overworld, the data reload, the commands, the player "Dev"), then
 * reads console lines. One game per JVM, as the registries are global: {@link #get()}.
 */
public final class Game {
    private static Game instance;

    public final List<Path> roots = new ArrayList<>();
    /** The data packs: the stand-in's vanilla data (its tags), then the mods'. */
    private final List<Path> packs = new ArrayList<>();
    public final ModContainer container;
    public final IEventBus modBus;
    public final MinecraftServer server;
    public final Commands commands;
    public final Minecraft mc = Minecraft.getInstance();
    public final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabs = new LinkedHashMap<>();
    public final List<KeyMapping> keys = new ArrayList<>();
    public Map<net.minecraft.world.item.Item, net.neoforged.neoforge.client.extensions.common.IClientItemExtensions> itemExtensions;
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    /** The screen each player's client had open when it left the keyboard. */
    private final Map<ServerPlayer, net.minecraft.client.gui.screens.Screen> screens = new HashMap<>();
    /** The structures the world's generation data defines, each by the template of its start pool. */
    private final Map<ResourceLocation, ResourceLocation> templates = new HashMap<>();
    /** The recipes the last data reload kept (their conditions passed), as their JSON. */
    private final Map<ResourceLocation, JsonObject> recipes = new HashMap<>();
    /** The server's resources since the last data reload. */
    private Data data;
    /** The player at the keyboard (server side); {@code mc.player} is its client side. */
    public ServerPlayer player;

    public static void main(String[] args) throws IOException {
        Game game = get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) {
            game.run(line);
        }
        game.stop();
    }

    public static synchronized Game get() {
        if (instance == null) instance = new Game();
        return instance;
    }

    private Game() {
        BuiltInRegistries.bootStrap();
        try {
            var urls = Game.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (urls.hasMoreElements()) roots.add(root(urls.nextElement(), 2));
            packs.add(root(Game.class.getResource("/data/minecraft/tags"), 3));
            packs.addAll(roots);
        } catch (Exception e) {
            throw new IllegalStateException("cannot find the mod", e);
        }
        List<Class<?>> classes = roots.stream().flatMap(Game::classes).toList();
        // Only the first class carrying @Mod is built; FML builds every @Mod class it finds.
        Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class)).findFirst()
                .orElseThrow(() -> new IllegalStateException("no @Mod class"));
        String modId = modClass.getAnnotation(Mod.class).value();
        container = new ModContainer(modId);
        modBus = container.getEventBus();
        try {
            // Only a public constructor taking exactly (IEventBus, ModContainer) is looked up; FML
            // also accepts constructors with other combinations of these parameters, or with none.
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + modClass.getName(), e);
        }
        for (Class<?> c : classes) {
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            // The annotation's dist sides are not checked, so client-only subscriber classes are
            // wired on this one JVM as well; FML skips a class whose sides exclude the running
            // one.
            if (s != null && (s.modid().isEmpty() || s.modid().equals(modId))) subscribe(c);
        }
        loadMod();
        server = new MinecraftServer();
        ServerLifecycleHooks.handleServerAboutToStart(server);
        reload();
        loadWorldgen();
        CommandBuildContext context = new CommandBuildContext() {};
        commands = new Commands(Commands.CommandSelection.ALL, context);
        commands.getDispatcher().register(Commands.literal("reload").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS)).executes(c -> {
            c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal("Reloading!"), true);
            // Only the data is reloaded here: the commands stay as registered once at the start,
            // while the game builds its commands again on each reload and posts
            // RegisterCommandsEvent anew.
            reload();
            return 1;
        }));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), context));
        join("Dev", 4);
        switchTo("Dev");
    }

    /** The mod-bus part of the load: registries, configs, payloads, creative tabs and the client registrations. */
    private void loadMod() {
        net.neoforged.neoforge.registries.RegisterEvent.postAll(modBus);
        container.loadConfigs();
        modBus.post(new RegisterPayloadHandlersEvent());
        for (ResourceKey<CreativeModeTab> tab : List.of(CreativeModeTabs.BUILDING_BLOCKS, CreativeModeTabs.FUNCTIONAL_BLOCKS,
                CreativeModeTabs.TOOLS_AND_UTILITIES, CreativeModeTabs.COMBAT, CreativeModeTabs.INGREDIENTS)) {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab);
            modBus.post(event);
            creativeTabs.put(tab, event.getEntries());
        }
        RegisterKeyMappingsEvent keyEvent = modBus.post(new RegisterKeyMappingsEvent());
        keys.addAll(keyEvent.mappings);
        modBus.post(new RegisterColorHandlersEvent.Item());
        RegisterGuiLayersEvent layers = modBus.post(new RegisterGuiLayersEvent());
        layers.layers.forEach(l -> mc.gui.layers.add(l.layer()));
        EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        var dispatcher = mc.getEntityRenderDispatcher();
        var context = new EntityRendererProvider.Context(dispatcher, mc.getEntityModels());
        renderers.entityRenderers.forEach((type, provider) -> dispatcher.renderers.put(type, provider.create(context)));
        Map<PlayerSkin.Model, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> skins = new HashMap<>();
        for (PlayerSkin.Model model : PlayerSkin.Model.values()) {
            PlayerRenderer renderer = new PlayerRenderer(context, model == PlayerSkin.Model.SLIM);
            dispatcher.playerRenderers.put(model, renderer);
            skins.put(model, renderer);
        }
        modBus.post(new EntityRenderersEvent.AddLayers(skins));
        modBus.post(new RegisterParticleProvidersEvent(mc.particleEngine));
        itemExtensions = modBus.post(new RegisterClientExtensionsEvent()).items;
    }

    /** The data reload: every reload listener the mod adds runs over the data packs, the world's ({@code world/datapacks/<pack>/data}) last. */
    public void reload() {
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        List<Path> all = new ArrayList<>(packs);
        try (Stream<Path> world = Files.list(net.neoforged.fml.loading.FMLPaths.GAMEDIR.get().resolve("world/datapacks"))) {
            world.filter(Files::isDirectory).sorted().forEach(all::add);
        } catch (IOException none) {
            // a world without data packs
        }
        data = new Data(all);
        for (var listener : event.getListeners()) {
            // Each listener runs to completion in turn on this thread, with an already-completed
            // barrier and direct executors; the game runs reload listeners on worker threads that
            // wait at a shared barrier between preparing and applying.
            listener.reload(CompletableFuture::completedFuture, data, InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE,
                    Runnable::run, Runnable::run).join();
        }
        // Recipes are kept only as their JSON with conditions checked; the game decodes each into
        // a recipe object and rejects files that do not decode.
        recipes.clear();
        data.listResources("recipe", rl -> rl.getPath().endsWith(".json")).forEach((rl, res) -> {
            JsonObject recipe = json(res);
            if (conditionsPass(recipe, rl)) recipes.put(rl.withPath(rl.getPath().substring(7, rl.getPath().length() - 5)), recipe);
        });
        // Tags are bound only for blocks, items, entity types and biomes; the game loads the tag
        // files of every registry.
        bindTags(data, BuiltInRegistries.BLOCK, "block");
        bindTags(data, BuiltInRegistries.ITEM, "item");
        bindTags(data, BuiltInRegistries.ENTITY_TYPE, "entity_type");
        // the world's biomes are data: a biome a tag names exists, as the game's worldgen data makes it
        Registry<Biome> biomes = server.overworld().registryAccess().registryOrThrow(Registries.BIOME);
        bindTags(data, biomes, "worldgen/biome", id -> Optional.of(biomes.getHolder(id).orElseGet(() ->
                ((WritableRegistry<Biome>) biomes).register(ResourceKey.create(Registries.BIOME, id), new Biome(0.8F)))));
    }

    /** A data file's {@code neoforge:conditions}, each decoded by its registered condition codec; an unknown one drops the file, as in the game. */
    private static boolean conditionsPass(JsonObject file, ResourceLocation rl) {
        for (var c : file.has("neoforge:conditions") ? file.getAsJsonArray("neoforge:conditions") : new com.google.gson.JsonArray()) {
            ResourceLocation type = ResourceLocation.parse(c.getAsJsonObject().get("type").getAsString());
            var codec = net.neoforged.neoforge.registries.NeoForgeRegistries.CONDITION_SERIALIZERS.get(type);
            if (codec == null) {
                System.err.println("[game] Couldn't parse data file " + rl + ": unknown condition type " + type);
                return false;
            }
            if (!codec.codec().parse(com.mojang.serialization.JsonOps.INSTANCE, c).getOrThrow()
                    .test(net.neoforged.neoforge.common.conditions.ICondition.IContext.EMPTY)) return false;
        }
        return true;
    }

    /**
     * The world's generation data, read once at the start as the game does: each structure (its start pool's first
     * template) and each structure set, whose placement is decoded by the codec of its registered placement type.
     */
    @SuppressWarnings("unchecked")
    private void loadWorldgen() {
        var structures = (WritableRegistry<Structure>) server.overworld().registryAccess().registryOrThrow(Registries.STRUCTURE);
        data.listResources("worldgen/structure", rl -> rl.getPath().endsWith(".json")).forEach((rl, res) -> {
            ResourceLocation id = rl.withPath(rl.getPath().substring(19, rl.getPath().length() - 5));
            ResourceLocation pool = ResourceLocation.parse(json(res).get("start_pool").getAsString());
            // Only the first element of the start pool is read, and only its location; the game
            // picks among all the pool's weighted elements.
            JsonObject element = json(data.getResource(pool.withPath("worldgen/template_pool/" + pool.getPath() + ".json"))
                    .orElseThrow(() -> new IllegalStateException(rl + ": no template pool " + pool))).getAsJsonArray("elements")
                    .get(0).getAsJsonObject().getAsJsonObject("element");
            templates.put(id, ResourceLocation.parse(element.get("location").getAsString()));
            structures.register(ResourceKey.create(Registries.STRUCTURE, id), new Structure());
        });
        data.listResources("worldgen/structure_set", rl -> rl.getPath().endsWith(".json")).forEach((rl, res) -> {
            JsonObject set = json(res);
            set.getAsJsonArray("structures").forEach(e -> {
                if (!templates.containsKey(ResourceLocation.parse(e.getAsJsonObject().get("structure").getAsString()))) throw new IllegalStateException(rl + ": unknown structure " + e);
            });
            JsonObject placement = set.getAsJsonObject("placement");
            ResourceLocation type = ResourceLocation.parse(placement.get("type").getAsString());
            if (!BuiltInRegistries.STRUCTURE_PLACEMENT.containsKey(type)) throw new IllegalStateException(rl + ": unknown placement type " + type);
            // The placement is decoded only to check it; nothing here uses it to place structures,
            // which appear only through the structure console line.
            BuiltInRegistries.STRUCTURE_PLACEMENT.get(type).codec().codec().parse(com.mojang.serialization.JsonOps.INSTANCE, placement)
                    .getOrThrow(e -> new IllegalStateException(rl + ": " + e));
        });
    }

    private static JsonObject json(Resource res) {
        try (var reader = res.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static <T> void bindTags(Data data, Registry<T> registry, String folder) {
        bindTags(data, registry, folder, id -> registry.getHolder(id).map(h -> h));
    }

    /** Binds the packs' tags ({@code data/<ns>/tags/<folder>/<path>.json}, {@code #} for nested tags), as the game's tag loader. */
    private static <T> void bindTags(Data data, Registry<T> registry, String folder, Function<ResourceLocation, Optional<Holder<T>>> entry) {
        String prefix = "tags/" + folder + "/";
        Map<ResourceLocation, List<String>> raw = new HashMap<>();
        data.listResources("tags/" + folder, rl -> rl.getPath().endsWith(".json")).forEach((rl, res) -> {
            String path = rl.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(rl.getNamespace(), path.substring(prefix.length(), path.length() - 5));
            // Each entry is read as a plain string, and the files of all packs are merged without
            // regard to "replace"; the game also accepts entries given as objects with an id and a
            // required flag, and lets "replace": true drop the entries of earlier packs.
            json(res).getAsJsonArray("values").forEach(v -> raw.computeIfAbsent(id, k -> new ArrayList<>()).add(v.getAsString()));
        });
        Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();
        raw.keySet().forEach(id -> tags.put(TagKey.create(registry.key(), id), members(entry, raw, id, new java.util.HashSet<>())));
        registry.bindTags(tags);
    }

    private static <T> List<Holder<T>> members(Function<ResourceLocation, Optional<Holder<T>>> entry, Map<ResourceLocation, List<String>> raw, ResourceLocation id, Set<ResourceLocation> seen) {
        List<Holder<T>> out = new ArrayList<>();
        if (!seen.add(id)) return out;
        for (String v : raw.getOrDefault(id, List.of())) {
            if (v.startsWith("#")) out.addAll(members(entry, raw, ResourceLocation.parse(v.substring(1)), seen));
            else entry.apply(ResourceLocation.parse(v)).ifPresent(out::add);
        }
        return out;
    }

    /** Registers each static {@code @SubscribeEvent} method on the bus its event belongs to, as FML's scan does. */
    @SuppressWarnings("unchecked")
    private void subscribe(Class<?> c) {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
            if (s == null || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) continue;
            Class<Event> type = (Class<Event>) m.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            m.setAccessible(true);
            bus.addListener(s.priority(), s.receiveCanceled(), type, event -> {
                try {
                    m.invoke(null, event);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** Logs a player in with the given permission level, in survival, two blocks east of the last one. */
    public ServerPlayer join(String name, int permission) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerLevel level = server.overworld();
        ServerPlayer p = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        p.moveTo(0.5 + 2 * players.size(), 64, 0.5);
        if (permission > 0) server.getPlayerList().setPermissionLevel(profile, permission);
        players.put(name, p);
        server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    /**
     * Puts another logged-in player's client at the keyboard. The one client of this JVM becomes that player's: it
     * drops the last player's client state and gets again all that player's client got, so it holds what it held;
     * its screen is the one it had open; then what the server sent that player meanwhile arrives. The server sees no
     * logout or login.
     */
    public void switchTo(String name) {
        ServerPlayer p = players.get(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        if (p == player) return;
        if (mc.player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
        if (player != null) screens.put(player, mc.screen);
        mc.screen = null;
        player = p;
        NetworkRegistry.clientSender = () -> player;
        mc.level = new ClientLevel(Level.OVERWORLD);
        mc.player = new LocalPlayer(mc.level, p.getGameProfile());
        syncClient();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.player));
        PrintStream out = System.out;
        System.setOut(new PrintStream(java.io.OutputStream.nullOutputStream())); // already seen by this client
        try {
            NetworkRegistry.replay(p);
        } finally {
            System.setOut(out);
        }
        mc.screen = screens.remove(p);
        NetworkRegistry.arrived(p);
    }

    /** What the real game keeps in step between the server player and the client's: position, hands, mode, time. */
    private void syncClient() {
        LocalPlayer c = mc.player;
        c.setPos(player.position());
        c.setYRot(player.getYRot());
        c.setShiftKeyDown(player.isShiftKeyDown());
        c.setXRot(player.getXRot());
        c.setId(player.getId());
        c.gameMode = player.gameMode.getGameModeForPlayer();
        var abilities = player.getAbilities(); // the abilities packet
        c.getAbilities().instabuild = abilities.instabuild; c.getAbilities().mayfly = abilities.mayfly; c.getAbilities().invulnerable = abilities.invulnerable; c.getAbilities().mayBuild = abilities.mayBuild;
        for (InteractionHand hand : InteractionHand.values()) c.setItemInHand(hand, player.getItemInHand(hand).copy());
        for (int i = 0; i < player.getInventory().armor.size(); i++) c.getInventory().armor.set(i, player.getInventory().armor.get(i).copy());
        mc.level.setGameTime(player.level().getGameTime());
        // The crosshair entity is simply the nearest pickable one within 8 blocks, whichever way
        // the player faces; the game finds it by tracing a ray along the view.
        mc.crosshairPickEntity = nearest(Entity.class, 8);
    }

    private <T extends Entity> T nearest(Class<T> type, double range) {
        return player.level().getEntitiesOfClass(type, player.getBoundingBox().inflate(range), e -> e != player && e.isAlive() && e.isPickable()).stream()
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(player))).orElse(null);
    }

    /** Runs one console line; returns what it printed (it is printed to standard output as well). */
    public String run(String line) {
        PrintStream out = System.out;
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new Tee(out, copy), true, StandardCharsets.UTF_8));
        try {
            perform(line.strip());
        } catch (RuntimeException e) {
            System.out.println("[game] " + line + ": " + e);
        } finally {
            System.out.flush();
            System.setOut(out);
        }
        return copy.toString(StandardCharsets.UTF_8);
    }

    private void perform(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            int level = server.getProfilePermissions(player.getGameProfile());
            commands.performPrefixedCommand(new CommandSourceStack(server, player.serverLevel(), player, level), line);
            NetworkRegistry.flush();
            return;
        }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "give" -> give(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1);
            case "use" -> use();
            case "useon" -> useOn(pos(a, 1));
            case "place" -> place(a[1], pos(a, 2));
            case "spawn" -> spawn(a[1], pos(a, 2));
            case "attack" -> attack();
            case "hurt" -> hurt(Float.parseFloat(a[1]), a.length > 2 ? a[2] : "generic");
            case "stat" -> player.awardStat(BuiltInRegistries.CUSTOM_STAT.get(id(a[1], "minecraft")), Integer.parseInt(a[2]));
            case "key" -> key(line.substring(4).strip());
            case "screen" -> printScreen();
            case "click" -> click(line.substring(6).strip());
            case "type" -> type(line.substring(5));
            case "close" -> { if (mc.screen != null) mc.screen.onClose(); else player.closeContainer(); } // a container menu has no screen here
            case "put" -> put();
            case "hud" -> printHud();
            case "structure" -> structure(a[1], pos(a, 2));
            case "biome" -> player.level().declareBiome(ResourceKey.create(Registries.BIOME, id(a[1], "minecraft")), new AABB(pos(a, 2)).inflate(24, 12, 24));
            case "select" -> player.getInventory().selected = Integer.parseInt(a[1]);
            case "tp" -> player.teleportTo(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "join" -> join(a[1], 0);
            case "as" -> switchTo(a[1]);
            case "respawn" -> server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
            case "gamemode" -> player.setGameMode(GameType.byName(a[1], GameType.SURVIVAL));
            case "turn" -> player.setYRot(Float.parseFloat(a[1])); // the mouse: yaw in degrees (-90 faces east)
            case "sneak" -> player.setShiftKeyDown(a.length < 2 || !a[1].equals("off")); // "sneak [off]": Shift held or let go
            case "drop" -> player.drop(player.getInventory().removeItem(player.getInventory().selected, 1), false); // Q
            case "struck" -> struck(Float.parseFloat(a[1]));
            case "leave" -> server.getPlayerList().remove(players.remove(a[1])); // another player logs out
            case "useat" -> useAt();
            case "tabs" -> tabs();
            case "craft" -> craft(a[1]);
            case "near" -> near(a.length > 1 ? Double.parseDouble(a[1]) : 16);
            default -> System.out.println("[game] unknown line: " + line);
        }
        NetworkRegistry.flush();
        syncClient();
    }

    /** n game ticks: the server tick (levels, entities, players) and the client tick (keys, screens, particles). */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer(() -> true);
            NetworkRegistry.flush();
            syncClient();
            mc.tick();
            NetworkRegistry.flush();
        }
    }

    private void give(String item, int count) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id(item, "minecraft")), count);
        if (stack.isEmpty()) throw new IllegalArgumentException("unknown item " + item);
        String name = stack.getHoverName().getString();
        if (player.getMainHandItem().isEmpty()) player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        else player.getInventory().add(stack);
        System.out.println("[game] gave " + count + " " + name);
    }

    /** Right-click with the held item: the client side first (client hooks, screens), then the server side. */
    private void use() {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        syncClient();
        mc.player.getItemInHand(hand).use(mc.level, mc.player, hand);
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return;
        InteractionResultHolder<ItemStack> result = player.getItemInHand(hand).use(player.level(), player, hand);
        if (result.getObject() != player.getItemInHand(hand)) player.setItemInHand(hand, result.getObject());
        System.out.println("[game] use: " + result.getResult());
    }

    /** Right-click a block with the held item, as the game does: the item on the block, then the block itself. */
    private void useOn(BlockPos pos) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        Level level = player.level();
        // The hit is always the top face at the block's centre, wherever the player stands or
        // looks.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit)).isCanceled()) return;
        BlockState state = level.getBlockState(pos);
        ItemStack stack = player.getItemInHand(hand);
        // The block is asked first even when the player sneaks with an item in hand, and
        // NeoForge's onItemUseFirst hook is not called; the game skips the block for a sneaking
        // player holding an item.
        ItemInteractionResult r = state.useItemOn(stack, level, player, hand, hit);
        InteractionResult result = r.result();
        if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) result = state.useWithoutItem(level, player, hit);
        if (!result.consumesAction() && !stack.isEmpty()) result = stack.useOn(new UseOnContext(player, hand, hit));
        System.out.println("[game] useon " + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + ": " + result);
    }

    /** Shift-click on the held stack in an open container's screen: it moves into the container's first empty slot. */
    private void put() {
        Slot slot = player.containerMenu.slots.stream().filter(s -> s.container != player.getInventory() && !s.hasItem()).findFirst()
                .orElseThrow(() -> new IllegalStateException("no open container with a free slot"));
        // The whole main-hand stack goes in through Slot.set, so neither the slot's mayPlace nor
        // its stack limit is consulted, unlike the game's shift-click.
        slot.set(player.getInventory().removeItem(player.getInventory().selected, player.getMainHandItem().getCount()));
        System.out.println("[game] put " + slot.getItem().getHoverName().getString() + " into slot " + slot.index);
    }

    /** Places a block, with state values as in {@code /setblock}: {@code uniquesoul:signal_stone[index=2]}. */
    private void place(String block, BlockPos pos) {
        String[] parts = block.split("[\\[\\]]");
        Block b = BuiltInRegistries.BLOCK.get(id(parts[0], "minecraft"));
        BlockState state = b.defaultBlockState();
        for (String kv : parts.length > 1 ? parts[1].split(",") : new String[0]) state = with(state, kv.split("=")[0], kv.split("=")[1]);
        Level level = player.level();
        level.setBlock(pos, state, Block.UPDATE_ALL);
        EventHooks.onBlockPlace(player, BlockSnapshot.create(level.dimension(), level, pos), Direction.UP);
        System.out.println("[game] placed " + BuiltInRegistries.BLOCK.getKey(b) + " at " + (pos.getX() + " " + pos.getY() + " " + pos.getZ()));
    }

    private static BlockState with(BlockState s, String name, String value) {
        var p = s.getBlock().getStateDefinition().getProperties().stream().filter(x -> x.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no property " + name));
        return set(s, p, value);
    }

    private static <T extends Comparable<T>> BlockState set(BlockState s, net.minecraft.world.level.block.state.properties.Property<T> p, String v) {
        return s.setValue(p, p.getValue(v).orElseThrow(() -> new IllegalArgumentException("bad value " + v)));
    }

    private void spawn(String type, BlockPos pos) {
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id(type, "minecraft"))) throw new IllegalArgumentException("Unknown entity: " + type);
        EntityType<?> t = BuiltInRegistries.ENTITY_TYPE.get(id(type, "minecraft"));
        Entity e = t.create(player.level());
        if (e == null) throw new IllegalArgumentException("cannot spawn " + type);
        e.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        player.level().addFreshEntity(e);
        System.out.println("[game] spawned " + BuiltInRegistries.ENTITY_TYPE.getKey(t) + " #" + e.getId());
    }

    private void attack() {
        Entity target = mc.crosshairPickEntity != null ? mc.crosshairPickEntity : nearest(LivingEntity.class, 16);
        if (target == null) {
            System.out.println("[game] nothing to attack");
            return;
        }
        player.attack(target);
        System.out.println("[game] attacked " + target.getName().getString()
                + (target instanceof LivingEntity l ? " (health " + l.getHealth() + ")" : ""));
    }

    /** Right-click the entity under the crosshair with the held item: the interact event, then the entity itself. */
    private void useAt() {
        Entity target = mc.crosshairPickEntity;
        if (target == null) throw new IllegalStateException("no entity under the crosshair");
        InteractionHand hand = InteractionHand.MAIN_HAND;
        boolean cancelled = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target)).isCanceled();
        System.out.println("[game] useat " + target.getName().getString() + ": " + (cancelled ? "cancelled" : target.interact(player, hand)));
    }

    /** Damage of a damage type ({@code in_fire}, {@code lightning_bolt}, {@code out_of_world}, ...; default generic). */
    private void hurt(float amount, String type) {
        player.hurt(player.damageSources().source(ResourceKey.create(Registries.DAMAGE_TYPE, id(type, "minecraft"))), amount);
        System.out.println("[game] " + player.getGameProfile().getName() + " hurt by " + type + " (health " + player.getHealth() + ")");
    }

    /** The creative inventory's tabs: what the mods added to each. Only a player in creative mode can open it. */
    private void tabs() {
        if (!player.isCreative()) throw new IllegalStateException("the creative inventory opens only in creative mode");
        creativeTabs.forEach((tab, entries) -> {
            if (!entries.isEmpty()) System.out.println("[tab] " + tab.location().getPath() + ": "
                    + String.join(", ", entries.stream().map(e -> e.getHoverName().getString()).toList()));
        });
    }

    /** The player and the living entities around it: health and active effects (what the eye would see). */
    private void near(double range) {
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(range), Entity::isAlive)) {
            List<String> effects = e.getActiveEffects().stream().map(x -> x.getEffect().getRegisteredName().replace("minecraft:", "")
                    + " " + (x.getAmplifier() + 1) + " (" + x.getDuration() + " ticks)").toList();
            BlockPos at = e.blockPosition();
            System.out.println("[near] " + e.getName().getString() + " #" + e.getId() + " at " + at.getX() + " " + at.getY() + " " + at.getZ()
                    + ": health " + e.getHealth() + "/" + e.getMaxHealth() + (effects.isEmpty() ? "" : ", " + String.join(", ", effects)));
        }
    }

    /** The nearest mob turns on the player at the keyboard and strikes it for the amount. */
    private void struck(float amount) {
        net.minecraft.world.entity.Mob mob = nearest(net.minecraft.world.entity.Mob.class, 16);
        if (mob == null) throw new IllegalStateException("no mob near");
        mob.setTarget(player);
        player.hurt(player.damageSources().mobAttack(mob), amount);
        System.out.println("[game] " + mob.getName().getString() + " strikes " + player.getGameProfile().getName()
                + " (health " + player.getHealth() + ")");
    }

    /** Presses a key mapping by its name (soul_menu, key.uniquesoul.summon) or by its key (V); a client tick follows. */
    private void key(String name) {
        if (mc.screen != null && name.equalsIgnoreCase("backspace")) { mc.screen.keyPressed(259, 0, 0); return; } // GLFW_KEY_BACKSPACE, for a text field
        KeyMapping key = keys.stream().filter(k -> k.getName().equals(name) || k.getName().endsWith("." + name)
                || k.getTranslatedKeyMessage().getString().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no key " + name));
        syncClient();
        if (mc.screen != null) mc.screen.keyPressed(key.getKey().getValue(), 0, 0);
        else key.press();
        mc.tick();
    }

    private void printScreen() {
        if (mc.screen == null) {
            System.out.println("[screen] none");
            return;
        }
        GuiGraphics g = new GuiGraphics(mc);
        mc.screen.render(g, -1, -1, 0f);
        System.out.println("[screen] " + mc.screen.getClass().getSimpleName() + " \"" + mc.screen.getTitle().getString() + "\"");
        g.lines.forEach(l -> System.out.println("  " + l));
        if (g.bufferSource().vertexCount() > 0) System.out.println("  (models: " + g.bufferSource().vertexCount() + " vertices)");
    }

    private void click(String label) {
        String[] nth = label.split(" (?=\\d+$)");
        AbstractWidget w = widgets().filter(x -> x.getMessage().getString().equalsIgnoreCase(label)).findFirst()
                .or(() -> widgets().filter(x -> x.getMessage().getString().toLowerCase().contains(label.toLowerCase())).findFirst())
                .or(() -> nth.length < 2 ? Optional.empty() // "click <label> <n>": the n-th of several widgets with that label
                        : widgets().filter(x -> x.getMessage().getString().equalsIgnoreCase(nth[0])).skip(Integer.parseInt(nth[1]) - 1).findFirst())
                .or(() -> widgets().filter(x -> x.describe().toLowerCase().contains(label.toLowerCase())).findFirst()) // an icon by its tooltip
                .orElseThrow(() -> new IllegalArgumentException("no widget " + label));
        double x = w.getX() + w.getWidth() / 2.0, y = w.getY() + w.getHeight() / 2.0;
        mc.screen.mouseClicked(x, y, 0);
        if (mc.screen != null) mc.screen.mouseReleased(x, y, 0);
    }

    private void type(String text) {
        EditBox box = mc.screen.getFocused() instanceof EditBox f ? f
                : widgets().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no text field"));
        mc.screen.setFocused(box);
        for (char ch : text.toCharArray()) mc.screen.charTyped(ch, 0);
    }

    private Stream<AbstractWidget> widgets() {
        if (mc.screen == null) throw new IllegalStateException("no screen open");
        List<? extends GuiEventListener> children = mc.screen.children();
        return children.stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).filter(w -> w.visible);
    }

    private void printHud() {
        renderWorld();
        GuiGraphics g = new GuiGraphics(mc);
        mc.gui.render(g, DeltaTracker.ONE);
        System.out.println("[hud]");
        g.lines.forEach(l -> System.out.println("  " + l));
    }

    /** The world part of a frame, drawn before the HUD: the entities near the player (the player as in third person) and the held item. */
    private void renderWorld() {
        var buffers = new net.minecraft.client.renderer.MultiBufferSource.BufferSource();
        for (Entity e : player.level().getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(64), Entity::isAlive)) {
            Entity shown = e == player ? mc.player : e;
            int before = buffers.vertexCount();
            mc.getEntityRenderDispatcher().render(shown, e.getX() - player.getX(), e.getY() - player.getY(), e.getZ() - player.getZ(),
                    e.getYRot(), 1f, new com.mojang.blaze3d.vertex.PoseStack(), buffers, 0xF000F0);
            if (buffers.vertexCount() > before) System.out.println("[frame] " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " " + e.getName().getString() + ": " + (buffers.vertexCount() - before) + " vertices");
        }
        ItemStack held = mc.player.getMainHandItem();
        var ext = itemExtensions.get(held.getItem());
        if (ext != null && ext.getCustomRenderer() != null && builtinEntity(held)) {
            int before = buffers.vertexCount();
            ext.getCustomRenderer().renderByItem(held, net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                    new com.mojang.blaze3d.vertex.PoseStack(), buffers, 0xF000F0, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
            System.out.println("[frame] held " + held.getHoverName().getString() + ": " + (buffers.vertexCount() - before) + " vertices");
        }
        buffers.endBatch();
        if (!mc.particleEngine.particles.isEmpty()) System.out.println("[frame] particles: " + mc.particleEngine.particles.size());
    }

    /** Whether the game draws the item with its own renderer: its model ({@code assets/<ns>/models/item/<path>.json}) says {@code builtin/entity}. */
    private static boolean builtinEntity(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        var in = Game.class.getResourceAsStream("/assets/" + id.getNamespace() + "/models/item/" + id.getPath() + ".json");
        if (in == null) return false;
        try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject model = JsonParser.parseReader(reader).getAsJsonObject();
            return model.has("parent") && ResourceLocation.parse(model.get("parent").getAsString()).equals(ResourceLocation.withDefaultNamespace("builtin/entity"));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Places a structure's template (gzipped NBT under {@code structure/}) with its corner at pos; the structure stands in the template's box. */
    private void structure(String id, BlockPos pos) {
        ResourceLocation rl = id(id, "uniquesoul");
        ResourceLocation template = templates.get(rl);
        if (template == null) throw new IllegalArgumentException("no structure " + rl + " in the world's data");
        Resource res = data.getResource(template.withPath("structure/" + template.getPath() + ".nbt"))
                .orElseThrow(() -> new IllegalStateException("no template " + template));
        CompoundTag nbt;
        try (var in = new java.io.DataInputStream(new java.util.zip.GZIPInputStream(res.open()))) {
            nbt = NbtIo.read(in);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        ListTag size = nbt.getList("size", Tag.TAG_INT), palette = nbt.getList("palette", Tag.TAG_COMPOUND), blocks = nbt.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            ListTag at = blocks.getCompound(i).getList("pos", Tag.TAG_INT);
            CompoundTag entry = palette.getCompound(blocks.getCompound(i).getInt("state"));
            BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(entry.getString("Name"))).defaultBlockState();
            for (String k : entry.getCompound("Properties").getAllKeys()) state = with(state, k, entry.getCompound("Properties").getString(k));
            // Only block states are set: the template's block entity data and its entities are not
            // placed, and the template is neither rotated nor mirrored.
            player.level().setBlock(pos.offset(at.getInt(0), at.getInt(1), at.getInt(2)), state, Block.UPDATE_ALL);
        }
        player.level().declareStructure(rl, new AABB(pos.getX(), pos.getY(), pos.getZ(),
                pos.getX() + size.getInt(0), pos.getY() + size.getInt(1), pos.getZ() + size.getInt(2)));
        System.out.println("[game] structure " + rl + " placed at " + (pos.getX() + " " + pos.getY() + " " + pos.getZ())
                + " (" + size.getInt(0) + "x" + size.getInt(1) + "x" + size.getInt(2) + ")");
    }

    /** The crafting grid filled from the inventory: a loaded recipe's ingredients are taken and its result given. */
    private void craft(String name) {
        ResourceLocation id = id(name, "uniquesoul");
        JsonObject recipe = recipes.get(id);
        if (recipe == null) throw new IllegalArgumentException("no recipe " + id);
        Map<net.minecraft.world.item.Item, Integer> need = new LinkedHashMap<>();
        List<com.google.gson.JsonElement> slots = new ArrayList<>();
        // The recipe's type is not checked: any recipe with a pattern or an ingredients list is
        // crafted here. Spaces in pattern rows are dropped, so each non-space character counts as
        // one ingredient.
        if (recipe.has("pattern")) {
            for (var row : recipe.getAsJsonArray("pattern")) {
                for (char c : row.getAsString().replace(" ", "").toCharArray()) slots.add(recipe.getAsJsonObject("key").get(String.valueOf(c)));
            }
        } else recipe.getAsJsonArray("ingredients").forEach(slots::add);
        // Each ingredient must name an item; ingredients given by tag, which the game accepts, are
        // not read.
        slots.forEach(i -> need.merge(BuiltInRegistries.ITEM.get(ResourceLocation.parse(i.getAsJsonObject().get("item").getAsString())), 1, Integer::sum));
        need.forEach((item, n) -> {
            if (player.getInventory().countItem(item) < n) throw new IllegalStateException("missing " + n + " " + new ItemStack(item).getHoverName().getString());
        });
        need.forEach((item, n) -> {
            // For each item, n counts down as split takes up to n from each matching stack, so the
            // items are taken from the first matching stacks in inventory order. For example,
            // needing 3 with stacks of 2 and 5 takes 2 from the first and 1 from the second.
            for (ItemStack stack : player.getInventory().items) n -= stack.is(item) ? stack.split(n).getCount() : 0;
        });
        JsonObject result = recipe.getAsJsonObject("result");
        ItemStack made = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(result.get("id").getAsString())),
                result.has("count") ? result.get("count").getAsInt() : 1);
        player.awardStat(net.minecraft.stats.Stats.ITEM_CRAFTED.get(made.getItem()), made.getCount());
        System.out.println("[game] crafted " + made.getCount() + " " + made.getHoverName().getString());
        if (!player.getInventory().add(made)) player.drop(made, false);
    }

    /** Stops the server: ServerStoppingEvent, every player logs out. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer p : List.copyOf(players.values())) server.getPlayerList().remove(p);
        ServerLifecycleHooks.handleServerStopped(server);
    }

    private static BlockPos pos(String[] a, int from) {
        return BlockPos.containing(Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]), Double.parseDouble(a[from + 2]));
    }

    private static ResourceLocation id(String id, String namespace) {
        return id.contains(":") ? ResourceLocation.parse(id) : ResourceLocation.fromNamespaceAndPath(namespace, id);
    }

    /** The folder or jar a resource stands in, {@code depth} levels above it. */
    private static Path root(URL resource, int depth) throws Exception {
        if (resource.getProtocol().equals("jar")) {
            String jar = resource.getPath().substring("file:".length(), resource.getPath().indexOf('!'));
            return FileSystems.newFileSystem(Path.of(jar)).getPath("/");
        }
        Path path = Path.of(resource.toURI());
        for (int i = 0; i < depth; i++) path = path.getParent();
        return path;
    }

    private static Stream<Class<?>> classes(Path root) {
        try (Stream<Path> files = Files.walk(root)) {
            List<Class<?>> found = new ArrayList<>();
            for (Path f : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = root.relativize(f).toString().replace('\\', '/').replace(".class", "").replace('/', '.');
                if (name.endsWith("package-info") || name.endsWith("module-info")) continue;
                found.add(Class.forName(name, false, Game.class.getClassLoader()));
            }
            return found.stream();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server's resource manager: the {@code data/} folders of the mods found. */
    private record Data(List<Path> roots) implements ResourceManager {
        @Override
        public Set<String> getNamespaces() {
            Set<String> out = new TreeSet<>();
            for (Path r : roots) {
                try (Stream<Path> s = Files.list(r.resolve("data"))) {
                    s.forEach(p -> out.add(p.getFileName().toString().replace("/", "")));
                } catch (IOException ignored) {
                    // a mod without data
                }
            }
            return out;
        }

        @Override
        public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> out = new java.util.TreeMap<>();
            for (Path r : roots) {
                for (String ns : getNamespaces()) {
                    Path base = r.resolve("data").resolve(ns);
                    Path dir = base.resolve(path);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> s = Files.walk(dir)) {
                        s.filter(Files::isRegularFile).forEach(f -> {
                            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(ns, base.relativize(f).toString().replace('\\', '/'));
                            if (filter.test(rl)) out.put(rl, new Resource(r.toString(), () -> Files.newInputStream(f)));
                        });
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return out;
        }

        @Override
        public Optional<Resource> getResource(ResourceLocation location) {
            for (Path r : roots) {
                Path f = r.resolve("data").resolve(location.getNamespace()).resolve(location.getPath());
                // The first root that holds the file wins here, whereas listResources lets the
                // last root win for the same id; the game's resource manager gives the file of the
                // highest-priority pack.
                if (Files.isRegularFile(f)) return Optional.of(new Resource(r.toString(), () -> Files.newInputStream(f)));
            }
            return Optional.empty();
        }
    }

    /** Writes to the console and to a copy that {@link #run} returns. */
    private static final class Tee extends java.io.OutputStream {
        private final PrintStream a;
        private final ByteArrayOutputStream b;

        Tee(PrintStream a, ByteArrayOutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int x) {
            a.write(x);
            b.write(x);
        }

        @Override
        public void write(byte[] x, int off, int len) {
            a.write(x, off, len);
            b.write(x, off, len);
        }
    }
}
