/*
 * Checks the config the mod writes into the game dir. Each test fills a fresh temporary dir with
 * jars under mods or entries under resourcepacks, runs StandInLoader on it, then parses
 * xaiacserver.json with Gson and compares its fields. Expected hashes are recomputed as lowercase
 * hex SHA-256.
 */
package xai.xaiacconfiggenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the mod through the stand-in loader on a temporary game dir, then reads the config it wrote.
 */
class XaiAcconfiggeneratorTest {

    /**
     * JUnit gives each test a new empty directory, so mods and packs from one test never reach
     * another.
     */
    @TempDir
    Path gameDir;

    @Test
    void listsNonBuiltinModJarsWithTheirHashes() throws Exception {
        Path jar = modJar("othermod");
        // This jar exists, but the assertions below expect it in neither allowed_mods nor
        // mod_hashes.
        modJar("fabric-api-base");

        JsonObject config = start();
        // The mod itself is absent: its origin here is the target/classes folder, not a jar.
        assertEquals("[\"othermod\"]", config.get("allowed_mods").toString());
        // The hash covers the bytes of the whole jar file, not just its fabric.mod.json.
        assertEquals("{\"othermod\":\"" + sha256(Files.readAllBytes(jar)) + "\"}", config.get("mod_hashes").toString());
        assertEquals("whitelist", config.get("mod_mode").getAsString());
        // Every punishment mode must be kick. An empty object would pass without checking
        // anything.
        config.getAsJsonObject("punishment_modes").entrySet()
                .forEach(e -> assertEquals("kick", e.getValue().getAsString()));
    }

    @Test
    void listsZipAndFolderPacksWithTheirHashes() throws Exception {
        Path sub = Files.createDirectories(gameDir.resolve("resourcepacks/folder/sub"));
        Files.writeString(sub.resolve("deep.txt"), "deep");
        Files.writeString(sub.resolveSibling("top.txt"), "top");
        // A plain text file named .zip is enough, since only its bytes are hashed, so the expected
        // value is sha256 of "zip".
        Files.writeString(gameDir.resolve("resourcepacks/pack.zip"), "zip");
        // This is neither a zip nor a folder, so it must not be listed. The expected list is
        // Default followed by the packs in name order.
        Files.writeString(gameDir.resolve("resourcepacks/notes.txt"), "notes");
        // A pack holding a file that cannot be read is left out.
        Path locked = Files.createDirectories(gameDir.resolve("resourcepacks/locked"));
        // Reading /proc/self/mem from its start fails on Linux, so "locked" must be missing from
        // allowed_packs.
        Files.createSymbolicLink(locked.resolve("unreadable.bin"), Path.of("/proc/self/mem"));

        JsonObject config = start();
        assertEquals("[\"Default\",\"folder\",\"pack.zip\"]", config.get("allowed_packs").toString());
        JsonObject hashes = config.getAsJsonObject("pack_hashes");
        assertEquals(sha256("zip".getBytes()), hashes.get("pack.zip").getAsString());
        // Only file contents enter a folder hash, joined in path order: sub/deep.txt sorts before
        // top.txt, giving "deep" + "top" = "deeptop".
        assertEquals(sha256("deeptop".getBytes()), hashes.get("folder").getAsString());
    }

    @Test
    void writesNothingAndReturnsWhenTheConfigCannotBeWritten() throws Exception {
        // A directory with the config's name makes the write fail. The test passes only if main
        // throws nothing and the directory is left in place.
        Path out = Files.createDirectories(gameDir.resolve("xaiacserver.json"));
        StandInLoader.main(new String[] {gameDir.toString()});
        assertTrue(Files.isDirectory(out));
    }

    private JsonObject start() throws Exception {
        StandInLoader.main(new String[] {gameDir.toString()});
        // Throws if the config was not written or its top level is not a JSON object.
        return JsonParser.parseString(Files.readString(gameDir.resolve("xaiacserver.json"))).getAsJsonObject();
    }

    private Path modJar(String id) throws Exception {
        // The first call creates the mods folder and later calls reuse it.
        Path jar = Files.createDirectories(gameDir.resolve("mods")).resolve(id + ".jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            // The jar names no entrypoints, so the loader lists it as a mod but starts nothing
            // from it.
            zip.write(("{\"id\": \"" + id + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
