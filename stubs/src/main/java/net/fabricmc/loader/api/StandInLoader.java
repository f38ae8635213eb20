// A stand-in for the Fabric Loader's host part, started with the game dir as its argument.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/**
 * Finds each fabric.mod.json on the classpath and in the jars of {@code <game dir>/mods}, then calls
 * the {@code client} entrypoints they name, as the loader does when the client starts.
 */
public class StandInLoader {

    record Mod(String id, Path origin) implements ModContainer, ModMetadata, ModOrigin {
        public ModMetadata getMetadata() { return this; }
        public ModOrigin getOrigin() { return this; }
        public String getId() { return id; }
        public List<Path> getPaths() { return List.of(origin); }
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args[0]);
        List<URL> jars = new ArrayList<>();
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> stream = Files.list(modsDir)) {
                for (Path p : stream.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    jars.add(p.toUri().toURL());
                }
            }
        }

        // Unlike the Fabric Loader, this stub lists only mods whose fabric.mod.json it finds, with
        // no builtin mods such as minecraft or java and no jars nested inside jars.
        List<ModContainer> mods = new ArrayList<>();
        List<String> clientEntrypoints = new ArrayList<>();
        try (URLClassLoader classLoader = new URLClassLoader(jars.toArray(URL[]::new), StandInLoader.class.getClassLoader())) {
            for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
                JsonObject json;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }
                // The origin is the jar for a jar, and the folder holding fabric.mod.json otherwise.
                String path = url.getPath();
                Path origin = url.getProtocol().equals("jar")
                        ? Path.of(URI.create(path.substring(0, path.indexOf("!/"))))
                        : Path.of(url.toURI()).getParent();
                // A duplicate id is added again here, whereas the Fabric Loader stops with an
                // error.
                mods.add(new Mod(json.get("id").getAsString(), origin));

                JsonObject entrypoints = json.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("client")) continue;
                for (JsonElement name : entrypoints.getAsJsonArray("client")) {
                    clientEntrypoints.add(name.getAsString());
                }
            }

            FabricLoader.instance = new FabricLoader(mods, gameDir);
            // Only client entrypoints run, whereas the Fabric Loader runs main entrypoints before
            // them.
            for (String name : clientEntrypoints) {
                ((ClientModInitializer) classLoader.loadClass(name).getDeclaredConstructor().newInstance())
                        .onInitializeClient();
            }
        }
    }
}
