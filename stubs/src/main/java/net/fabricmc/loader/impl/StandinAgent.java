// Stand-in for Fabric Loader's launcher: a Java agent that sets up Mixin and runs the mod entrypoints (Fabric Loader).
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class StandinAgent {
    private static boolean started;

    private StandinAgent() {
    }

    public static synchronized void premain(String args, Instrumentation instrumentation) throws Exception {
        if (started) {
            return;
        }
        started = true;
        ClassLoader loader = StandinAgent.class.getClassLoader();
        List<JsonObject> mods = readModFiles(loader);

        System.setProperty("mixin.service", StandinMixinService.class.getName());
        MixinBootstrap.init();
        for (JsonObject mod : mods) {
            // Object entries are read only for their config key, and any environment key is
            // ignored, so every listed config is added; Fabric Loader skips configs whose
            // environment names the other side.
            for (String config : strings(mod.get("mixins"), "config")) {
                Mixins.addConfiguration(config);
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        IMixinTransformer transformer = StandinMixinService.transformer();
        if (transformer == null) {
            throw new IllegalStateException("Mixin did not offer a transformer factory");
        }
        instrumentation.addTransformer(new MixinClassTransformer(transformer));

        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "main")) {
                ((ModInitializer) instantiate(loader, name)).onInitialize();
            }
        }
        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "client")) {
                ((ClientModInitializer) instantiate(loader, name)).onInitializeClient();
            }
        }
    }

    private static List<JsonObject> readModFiles(ClassLoader loader) throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        return mods;
    }

    private static List<String> entrypoints(JsonObject mod, String key) {
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        return entrypoints == null ? List.of() : strings(entrypoints.get(key), "value");
    }

    // Elements are plain strings or objects holding the string under objectKey.
    private static List<String> strings(JsonElement element, String objectKey) {
        List<String> result = new ArrayList<>();
        if (element == null || element.isJsonNull()) {
            return result;
        }
        JsonArray array = element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
        if (!element.isJsonArray()) {
            array.add(element);
        }
        for (JsonElement item : array) {
            result.add(item.isJsonObject() ? item.getAsJsonObject().get(objectKey).getAsString() : item.getAsString());
        }
        return result;
    }

    /**
     * Only a plain class name works here, built through its no-argument constructor; Fabric
     * Loader's default adapter also accepts the Class::method or Class::field form, and an entry's
     * adapter key is ignored here.
     */
    private static Object instantiate(ClassLoader loader, String className) throws ReflectiveOperationException {
        return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
    }
}
