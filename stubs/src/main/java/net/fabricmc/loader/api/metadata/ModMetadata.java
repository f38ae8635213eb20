// A stand-in for the Fabric Loader's API: only the members the mod calls.
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {

    String getId();
}
