// A stand-in for the Fabric Loader's API: only the members the mod calls.
package net.fabricmc.api;

public interface ClientModInitializer {

    void onInitializeClient();
}
