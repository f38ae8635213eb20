// A stand-in for the Fabric Loader's API: only the members the mod calls.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {

    List<Path> getPaths();
}
