// A stand-in for the Fabric Loader's API: only the members the mod calls.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {

    ModMetadata getMetadata();

    ModOrigin getOrigin();
}
