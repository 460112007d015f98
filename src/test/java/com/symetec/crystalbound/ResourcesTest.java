/*
 * Checks the shipped resources against the code. Every JSON file under src/main/resources must
 * parse strictly. fabric.mod.json must name entrypoints of the expected types and exactly the two
 * mixin configs. Every compiled @Mixin class must be listed exactly once across those configs. The
 * ids the code looks up must resolve: damage types, dimensions and their types, structure tags,
 * sounds, particles and shader files. Paths are relative to the working directory, so the tests
 * must run from the project root with classes compiled into target/classes. One host, started with
 * true, serves all three tests.
 */
package com.symetec.crystalbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.symetec.crystalbound.challenge.ChallengeKind;
import com.symetec.crystalbound.challenge.ConstellationRecoveryTrial;
import com.symetec.crystalbound.power.ConstellationPower;
import com.symetec.crystalbound.power.EvolutionPowers;
import com.symetec.crystalbound.power.FuryLeap;
import com.symetec.crystalbound.power.ShadowPower;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.launch.Host;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/** Issue 7: the shipped resources parse, name the mod's parts, list every mixin, and hold what the code looks up by id. */
class ResourcesTest {
    /**
     * A relative path, resolved against the working directory.
     */
    private static final Path RESOURCES = Path.of("src/main/resources");
    private static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(true);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static JsonElement parse(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonReader json = new JsonReader(reader);
            // STRICT keeps parseReader from falling back to lenient parsing, so comments, unquoted
            // names and similar syntax fail the test.
            json.setStrictness(Strictness.STRICT);
            return JsonParser.parseReader(json);
        }
    }

    /**
     * Expects an object at the top level; getAsJsonObject throws on any other JSON type.
     */
    private static JsonObject resource(String path) throws IOException {
        return parse(RESOURCES.resolve(path)).getAsJsonObject();
    }

    /**
     * Only regular files count, so a directory with the same path is not treated as shipped.
     */
    private static boolean shipped(String path) {
        return Files.isRegularFile(RESOURCES.resolve(path));
    }

    @Test
    void everyJsonParsesAndModJsonNamesTheEntrypointsAndMixinConfigs() throws Exception {
        try (Stream<Path> files = Files.walk(RESOURCES)) {
            // Each file is only parsed; any syntax error throws and fails the test.
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) parse(file);
        }
        JsonObject mod = resource("fabric.mod.json");
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        Map<String, Class<?>> kinds = Map.of("main", ModInitializer.class, "client", ClientModInitializer.class,
                "voicechat", VoicechatPlugin.class);
        // The key sets must match exactly, so an extra or missing entrypoint kind fails.
        assertEquals(kinds.keySet(), entrypoints.keySet());
        for (var kind : kinds.entrySet()) {
            // Only the first class listed per kind is checked. Passing false loads it without
            // running its static initialisers.
            Class<?> entry = Class.forName(entrypoints.getAsJsonArray(kind.getKey()).get(0).getAsString(), false, getClass().getClassLoader());
            assertTrue(kind.getValue().isAssignableFrom(entry), kind.getKey());
        }
        List<String> configs = new ArrayList<>();
        mod.getAsJsonArray("mixins").forEach(config -> configs.add(config.getAsString()));
        // List equality also fixes the order of the two configs.
        assertEquals(List.of("crystalbound.mixins.json", "crystalbound.compat.mixins.json"), configs);
        for (String config : configs) assertTrue(shipped(config), config);
    }

    @Test
    void everyMixinClassIsListedExactlyOnce() throws IOException {
        // Counts how often each fully qualified class name appears across both configs and all
        // sides; a count above one is a duplicate.
        Map<String, Integer> listed = new HashMap<>();
        for (String config : List.of("crystalbound.mixins.json", "crystalbound.compat.mixins.json")) {
            JsonObject json = resource(config);
            // A config may omit any of the three side arrays, and a missing one is skipped.
            for (String side : List.of("mixins", "client", "server")) {
                if (!json.has(side)) continue;
                // An entry's full name is the config's package plus "." plus the entry.
                json.getAsJsonArray(side).forEach(name -> listed.merge(json.get("package").getAsString() + "." + name.getAsString(), 1, Integer::sum));
            }
        }
        Set<String> annotated = new TreeSet<>();
        // The compiled classes are read as bytecode with ASM, so none of them is loaded or
        // initialised.
        Path classes = Path.of("target/classes");
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                try (InputStream in = Files.newInputStream(file)) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                        private String name;
                        @Override public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                            // ASM gives internal names with slashes; dots make them comparable
                            // with the config entries.
                            this.name = name.replace('/', '.');
                        }
                        @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            // Only class-level annotations reach this visitor, matched by the
                            // descriptor of Mixin.
                            if (descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) annotated.add(name);
                            return null;
                        }
                    }, ClassReader.SKIP_CODE);
                }
            }
        }
        // A floor of more than 100, so an empty or wrong directory cannot pass the checks below
        // with nothing found.
        assertTrue(annotated.size() > 100, "mixins found: " + annotated.size());
        // unlisted becomes annotated minus listed, and stray becomes listed minus annotated, each
        // checked separately below.
        Set<String> unlisted = new TreeSet<>(annotated), stray = new TreeSet<>(listed.keySet());
        unlisted.removeAll(listed.keySet());
        stray.removeAll(annotated);
        assertEquals(Set.of(), unlisted, "@Mixin classes not in a config");
        assertEquals(Set.of(), stray, "config entries that are no @Mixin class");
        // Names that appear in both configs or in two sides of one config show up here with a
        // count of 2 or more.
        listed.forEach((name, count) -> assertEquals(1, count, name));
    }

    /** The static ResourceKey fields of the given classes that point into the given registry. */
    private static List<ResourceKey<?>> keys(ResourceKey<?> registry, Class<?>... owners) throws IllegalAccessException {
        // Only static fields whose declared type is exactly ResourceKey are read. setAccessible
        // lets private ones be read, and get(null) works because they are static. A key is kept
        // when its registry id equals the given registry's id.
        List<ResourceKey<?>> keys = new ArrayList<>();
        for (Class<?> owner : owners) for (Field field : owner.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != ResourceKey.class) continue;
            field.setAccessible(true);
            ResourceKey<?> key = (ResourceKey<?>) field.get(null);
            if (key.registry().equals(registry.identifier())) keys.add(key);
        }
        return keys;
    }

    @Test
    @SuppressWarnings("unchecked")
    void idsTheCodeLooksUpResolveToShippedFiles() throws Exception {
        var access = host.server.registryAccess();
        var damage = keys(Registries.DAMAGE_TYPE, ConstellationPower.class, EvolutionPowers.class, FuryLeap.class);
        // The count pins down how many damage keys the three classes declare, so adding or
        // removing one means updating it.
        assertEquals(3, damage.size());
        for (ResourceKey<?> key : damage) assertTrue(access.lookupOrThrow(Registries.DAMAGE_TYPE).containsKey(key.identifier()), key.toString());
        var dimensions = keys(Registries.DIMENSION, ShadowPower.class, ConstellationRecoveryTrial.class);
        assertEquals(2, dimensions.size());
        for (ResourceKey<?> key : dimensions) {
            // The cast is unchecked; the keys were filtered to the dimension registry, and
            // getLevel must find a loaded level for each.
            assertNotNull(host.server.getLevel((ResourceKey<net.minecraft.world.level.Level>) key), key.toString());
            // Each dimension's JSON must name a type that is either in the minecraft namespace or
            // shipped under that namespace's dimension_type folder.
            String type = resource("data/crystalbound/dimension/" + key.identifier().getPath() + ".json").get("type").getAsString();
            Identifier typeId = Identifier.parse(type);
            assertTrue(typeId.getNamespace().equals("minecraft") || shipped("data/" + typeId.getNamespace() + "/dimension_type/" + typeId.getPath() + ".json"), type);
        }

        var structures = access.lookupOrThrow(Registries.STRUCTURE);
        // Collects the structure id of every entry in every structure set.
        var sets = Host.data("worldgen/structure_set").values().stream()
                .flatMap(set -> set.getAsJsonObject().getAsJsonArray("structures").asList().stream())
                .map(entry -> entry.getAsJsonObject().get("structure").getAsString()).toList();
        for (ChallengeKind kind : ChallengeKind.values()) {
            List<String> members = new ArrayList<>();
            // Each challenge kind's structure tag must have members, and every member must appear
            // in some structure set.
            for (Holder<?> holder : structures.getTagOrEmpty(kind.structureTag())) members.add(holder.getRegisteredName());
            assertFalse(members.isEmpty(), "structure tag " + kind.id);
            for (String member : members) assertTrue(sets.contains(member), "structure set for " + member);
        }

        Set<String> sounds = new TreeSet<>(), particles = new TreeSet<>(), particleFiles = new TreeSet<>();
        // Registered sound ids in the mod namespace must equal the keys of sounds.json in both
        // directions.
        BuiltInRegistries.SOUND_EVENT.keySet().stream().filter(id -> id.getNamespace().equals(Crystalbound.MOD_ID)).forEach(id -> sounds.add(id.getPath()));
        assertEquals(sounds, new TreeSet<>(resource("assets/crystalbound/sounds.json").keySet()), "sounds.json events");
        BuiltInRegistries.PARTICLE_TYPE.keySet().stream().filter(id -> id.getNamespace().equals(Crystalbound.MOD_ID)).forEach(id -> particles.add(id.getPath()));
        try (Stream<Path> files = Files.list(RESOURCES.resolve("assets/crystalbound/particles"))) {
            // The file name minus ".json" is the particle id expected to match a registered
            // particle type.
            files.forEach(file -> particleFiles.add(file.getFileName().toString().replace(".json", "")));
        }
        assertEquals(particles, particleFiles, "particle descriptions");
        int shaders = 0;
        // Only shader stages in the mod's namespace are checked. Stage 0 is the vertex shader
        // (.vsh) and stage 1 the fragment shader (.fsh).
        for (var pipeline : RenderPipelines.getStaticPipelines()) {
            Identifier[] stages = {pipeline.getVertexShader(), pipeline.getFragmentShader()};
            for (int stage = 0; stage < 2; stage++) {
                if (stages[stage] == null || !stages[stage].getNamespace().equals(Crystalbound.MOD_ID)) continue;
                String file = "assets/crystalbound/shaders/" + stages[stage].getPath() + (stage == 0 ? ".vsh" : ".fsh");
                assertTrue(shipped(file), pipeline + " " + file);
                shaders++;
            }
        }
        // At least one mod shader must be found, so the check above is not vacuous.
        assertTrue(shaders > 0);
    }
}
