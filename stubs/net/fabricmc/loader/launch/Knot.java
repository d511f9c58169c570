package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for Fabric Loader's launcher. Bootstraps Mixin with the mixin configs of every
 * fabric.mod.json on the classpath, then runs the game and the mods through this class loader,
 * which applies Mixin's transformer to their classes as they load.
 */
public final class Knot extends ClassLoader {
    /** Libraries and the loader itself come from the parent; all else is defined here. */
    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "net.fabricmc.", "org.spongepowered.", "com.llamalad7.mixinextras.", "org.objectweb.asm.",
            "com.google.", "org.lwjgl.", "org.slf4j.", "org.junit.", "org.opentest4j.", "org.apiguardian.");
    private static final List<JsonObject> MODS = new ArrayList<>();
    private static Knot instance;

    private IMixinTransformer transformer;

    private Knot(ClassLoader parent) {
        super("Knot", parent);
    }

    public static void main(String[] args) throws Throwable {
        initMods();
        try {
            Class.forName("net.minecraft.client.main.Main", true, loader())
                    .getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * The loader of this JVM, set up on first use: Mixin's transformer can be created only once.
     */
    public static synchronized Knot loader() throws IOException, ReflectiveOperationException {
        if (instance == null) {
            instance = new Knot(Knot.class.getClassLoader());
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            for (URL url : Collections.list(instance.getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = new JsonParser().parse(in).getAsJsonObject();
                    MODS.add(mod);
                    // Here each mod needs a mixins array of plain strings. Fabric Loader treats
                    // the key as optional and also accepts object entries naming a config and an
                    // environment. In this stub, a missing key gives a NullPointerException and an
                    // object entry makes getAsString throw.
                    for (JsonElement config : mod.getAsJsonArray("mixins")) {
                        Mixins.addConfiguration(config.getAsString());
                    }
                }
            }
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            instance.transformer = ((MixinServiceKnot) MixinService.getService()).createTransformer();
            MixinExtrasBootstrap.init();
        }
        return instance;
    }

    /** Calls onInitialize() of each mod's "main" entrypoint. */
    public static void initMods() throws IOException, ReflectiveOperationException {
        Knot loader = loader();
        for (JsonObject mod : MODS) {
            // Here an entrypoints object with a main array is required and each entry must be a
            // plain class name. Fabric Loader treats entrypoints as optional and accepts object
            // entries with a value and an adapter. In this stub, a missing key gives a
            // NullPointerException and an object entry makes getAsString throw.
            for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entrypoint.getAsString(), true, loader)
                        .getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
    }

    static byte[] readClass(String name) throws IOException {
        try (InputStream in = instance.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (PARENT_FIRST.stream().anyMatch(name::startsWith)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try {
                    bytes = readClass(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                bytes = transformer.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }
}
