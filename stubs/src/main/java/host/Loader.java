// Stand-in host, the loader's part: finds the mod on the classpath and loads it as the loader does (@Mod construction,
// @EventBusSubscriber classes, mixin config, configs, registration events).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

final class Loader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private Loader() {
    }

    /** Loads every @Mod class found next to the mods.toml (or this host); returns the containers. */
    static List<ModContainer> load(Path gameDir, PrintStream out) throws Exception {
        // The side is fixed to the client here, whereas NeoForge takes it from the environment the
        // game is launched in.
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.setGameDir(gameDir);
        // The mod list gets a fixed "create" entry here rather than the mods NeoForge discovers.
        ModList.get().add("create");
        com.simibubi.create.AllEntityTypes.load();
        ragdolls.RagdollParts.load();
        ClassLoader cl = Loader.class.getClassLoader();
        URL toml = cl.getResource(MODS_TOML);
        Config mods = null;
        if (toml == null) {
            out.println("[loader] no " + MODS_TOML + " on the classpath: no mixins applied");
        } else {
            try (Reader r = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
                mods = TomlFormat.instance().createParser().parse(r);
            }
        }
        List<Class<?>> classes = scan(toml != null ? root(toml, MODS_TOML) : root(
                Loader.class.getProtectionDomain().getCodeSource().getLocation(), ""), cl);
        if (mods != null) applyMixins(mods, cl, out);

        List<ModContainer> containers = new ArrayList<>();
        for (Class<?> modClass : classes) {
            Mod mod = modClass.getAnnotation(Mod.class);
            if (mod == null) continue;
            ModContainer container = new ModContainer(mod.value());
            construct(modClass, container);
            for (Class<?> c : classes) subscribe(c, container, out);
            containers.add(container);
        }
        if (containers.isEmpty()) throw new IllegalStateException("No @Mod class on the classpath");
        ModConfig.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        ModConfig.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        // Only these four registries get a RegisterEvent here, in this order, whereas NeoForge
        // fires one for every registry.
        for (ResourceKey<?> key : List.of(Registries.BLOCK, Registries.ITEM, Registries.ENTITY_TYPE, Registries.CREATIVE_MODE_TAB)) {
            Registry<?> registry = BuiltInRegistries.byKey(key);
            for (ModContainer c : containers) c.getEventBus().post(new RegisterEvent(key, (id, value) -> register(registry, id, value)));
        }
        for (ModContainer c : containers) c.getEventBus().post(new RegisterPayloadHandlersEvent());
        return containers;
    }

    @SuppressWarnings("unchecked")
    private static <T> void register(Registry<T> registry, ResourceLocation id, Object value) {
        registry.register(ResourceKey.create(registry.key(), id), (T) value);
    }

    /** The classpath entry (folder or jar) a resource was found in. */
    private static Path root(URL url, String resource) throws IOException, URISyntaxException {
        String s = url.toString();
        if (s.startsWith("jar:")) {
            return FileSystems.newFileSystem(Path.of(new URL(s.substring(4, s.indexOf("!/"))).toURI())).getPath("/");
        }
        Path p = Path.of(url.toURI());
        if (Files.isRegularFile(p) && resource.isEmpty()) return FileSystems.newFileSystem(p).getPath("/");
        for (int i = resource.isEmpty() ? 0 : resource.split("/").length; i > 0; i--) p = p.getParent();
        return p;
    }

    private static List<Class<?>> scan(Path root, ClassLoader cl) throws IOException {
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = root.relativize(f).toString().replace('\\', '/').replace('/', '.');
                name = name.substring(0, name.length() - ".class".length());
                if (name.endsWith("module-info") || name.startsWith("host.")) continue;
                try {
                    out.add(Class.forName(name, false, cl));
                } catch (ClassNotFoundException | LinkageError e) {
                    // not loadable here (an optional dependency is absent): the loader skips it too
                }
            }
        }
        return out;
    }

    private static void construct(Class<?> modClass, ModContainer container) throws Exception {
        // The first declared constructor is taken, and any parameter of another type gets null.
        // NeoForge instead looks for a constructor whose parameters are all of its injectable
        // types and fails otherwise.
        Constructor<?> ctor = modClass.getDeclaredConstructors()[0];
        Object[] args = new Object[ctor.getParameterCount()];
        Class<?>[] types = ctor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            args[i] = types[i] == IEventBus.class ? container.getEventBus()
                    : types[i] == ModContainer.class ? container
                    : types[i] == Dist.class ? FMLEnvironment.dist : null;
        }
        ctor.setAccessible(true);
        try {
            ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", e.getCause());
        }
    }

    private static void subscribe(Class<?> c, ModContainer container, PrintStream out) {
        EventBusSubscriber sub;
        try {
            sub = c.getAnnotation(EventBusSubscriber.class);
        } catch (LinkageError e) {
            return;
        }
        if (sub == null || !sub.modid().isEmpty() && !sub.modid().equals(container.getModId())) return;
        if (!Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) return;
        (sub.bus() == EventBusSubscriber.Bus.MOD ? container.getEventBus() : NeoForge.EVENT_BUS).register(c);
    }

    // ---- mixins: each @WrapMethod goes into the hook its target's stand-in holds (a static <method>Wrapper field)

    private static void applyMixins(Config mods, ClassLoader cl, PrintStream out) throws IOException {
        // No mixin is woven into bytecode here. Only @WrapMethod handlers are hooked, through
        // static fields on the target classes, and every other injector kind is ignored, unlike
        // Mixin, which applies them all.
        List<Config> entries = mods.getOrElse("mixins", List.of());
        for (Config entry : entries) {
            String name = entry.get("config");
            InputStream in = name == null ? null : cl.getResourceAsStream(name);
            if (in == null) {
                out.println("[loader] mixin config " + name + " not found");
                continue;
            }
            JsonObject json;
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(r).getAsJsonObject();
            }
            String pkg = json.get("package").getAsString();
            for (String side : List.of("mixins", FMLEnvironment.dist.isClient() ? "client" : "server")) {
                JsonArray list = json.has(side) ? json.getAsJsonArray(side) : new JsonArray();
                for (JsonElement m : list) applyMixin(pkg + "." + m.getAsString(), cl, out);
            }
        }
    }

    private static void applyMixin(String mixinName, ClassLoader cl, PrintStream out) throws IOException {
        List<String> targets = new ArrayList<>();
        boolean[] pseudo = new boolean[1];
        try (InputStream in = cl.getResourceAsStream(mixinName.replace('.', '/') + ".class")) {
            if (in == null) {
                out.println("[loader] mixin class " + mixinName + " not found");
                return;
            }
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                    if (desc.equals("Lorg/spongepowered/asm/mixin/Pseudo;")) pseudo[0] = true;
                    if (!desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String n, Object value) {
                                    targets.add(value instanceof Type t ? t.getClassName() : ((String) value).replace('/', '.'));
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        Class<?> mixin;
        try {
            mixin = Class.forName(mixinName, false, cl);
        } catch (ClassNotFoundException | LinkageError e) {
            out.println("[loader] mixin " + mixinName + " can't load: " + e);
            return;
        }
        for (String targetName : targets) {
            Class<?> target;
            try {
                target = Class.forName(targetName, false, cl);
            } catch (ClassNotFoundException | LinkageError e) {
                out.println("[loader] mixin " + mixin.getSimpleName() + " skipped: " + targetName + " is absent"
                        + (pseudo[0] ? " (@Pseudo)" : ""));
                continue;
            }
            for (Method m : mixin.getDeclaredMethods()) {
                WrapMethod wrap = m.getAnnotation(WrapMethod.class);
                if (wrap != null) for (String method : wrap.method()) hook(target, method, m, wrap.require(), out);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void hook(Class<?> target, String method, Method wrapper, int require, PrintStream out) {
        Field field;
        try {
            field = target.getField(method + "Wrapper");
        } catch (NoSuchFieldException e) {
            field = null;
        }
        // A hook that cannot be applied is only reported, whatever require says. Mixin instead
        // fails the load when an injector with a require count above zero finds fewer targets than
        // that.
        if (field == null || !Modifier.isStatic(wrapper.getModifiers()) || field.getType() != BiFunction.class) {
            out.println("[loader] @WrapMethod " + target.getSimpleName() + "." + method + " not applied: the stand-in has no hook"
                    + (require == 0 ? " (require = 0)" : ""));
            return;
        }
        wrapper.setAccessible(true);
        try {
            BiFunction inner = (BiFunction) field.get(null);
            BiFunction<Object[], Operation<Object>, Object> outer = (args, original) -> {
                Operation<Object> next = inner == null ? original : a -> inner.apply(a, original);
                Object[] all = Arrays.copyOf(args, args.length + 1);
                all[args.length] = next;
                try {
                    return wrapper.invoke(null, all);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException r) throw r;
                    if (e.getCause() instanceof Error err) throw err;
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            };
            field.set(null, outer);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        out.println("[loader] applied " + wrapper.getDeclaringClass().getSimpleName() + " to " + target.getSimpleName() + "." + method);
    }
}
