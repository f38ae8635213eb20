// A stand-in for the Fabric Loader's API: only the members the mod calls. StandInLoader sets the instance.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;

public class FabricLoader {

    static FabricLoader instance;

    private final Collection<ModContainer> mods;
    private final Path gameDir;

    FabricLoader(Collection<ModContainer> mods, Path gameDir) {
        this.mods = mods;
        this.gameDir = gameDir;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Collection<ModContainer> getAllMods() {
        return mods;
    }

    public Path getGameDir() {
        return gameDir;
    }
}
