/*
 * When the client initializes, builds a JSON config that lists every non-builtin mod loaded from a
 * regular file and every resource pack in the game directory, each paired with a SHA-256 hex hash,
 * and writes it pretty-printed to xaiacserver.json in the game directory. A mod's hash covers its
 * whole jar. A pack's hash comes from packHash, which hashes a zip directly or a folder's files
 * joined in sorted path order. Fixed timing values, an all-"kick" punishment table and empty ban
 * and bypass lists fill out the object. Any exception is caught and logged in onInitializeClient,
 * so client startup continues.
 */
package xai.xaiacconfiggenerator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XaiAcconfiggenerator implements ClientModInitializer {

    public static final String MOD_ID = "xaiac-config-generator";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static final String DEFAULT_EC_KEY = "4744073bafe08da674a95b4ee07610260fec08cd1cae57fab6d36cd19848dae6b3203ccdfebc1a661c7eb0c67845deaa3b3c2d0d20a2f15596e79788d77e6f27";
    /**
     * Each name becomes a key in punishment_modes with the value "kick", so adding a name here
     * adds an entry to the output.
     */
    private static final String[] PUNISHMENT_FLAGS = {
        "MOD_UNLISTED", "MOD_HASH_MISMATCH",
        "PACK_BLACKLISTED", "PACK_NOT_WHITELISTED", "PACK_HASH_MISMATCH",
        "MODULE_NO_PATH", "MODULE_TEMP_PATH",
        "SELF_HASH_MISMATCH", "BYTECODE_TAMPERED", "DLL_CODE_TAMPERED",
        "CRYPTO_INVALID"
    };

    @Override
    public void onInitializeClient() {
        try {
            generateConfig();
        } catch (Exception e) {
            LOGGER.error("[XaiAC Config Generator] Failed to generate config", e);
        }
    }

    private static void generateConfig() throws Exception {
        JsonObject root = new JsonObject();

        root.addProperty("kick_timeout_seconds", 10);
        root.addProperty("recheck_interval_seconds", 60);
        root.addProperty("timestamp_tolerance_seconds", 30);
        root.addProperty("client_ec_public_key_hex", DEFAULT_EC_KEY);
        root.addProperty("mod_mode", "whitelist");
        root.addProperty("pack_mode", "whitelist");

        JsonArray allowedMods = new JsonArray();
        JsonObject modHashes = new JsonObject();

        // A mod is left out of both allowed_mods and mod_hashes if isBuiltinMod matches it, if its
        // origin cannot report paths, or if none of its paths is a regular file, so the two always
        // list the same ids.
        for (ModContainer container : FabricLoader.getInstance().getAllMods()) {
            String modId = container.getMetadata().getId();
            if (isBuiltinMod(modId)) continue;

            Path jarPath;
            try {
                jarPath = container.getOrigin().getPaths().stream()
                        .filter(Files::isRegularFile)
                        .findFirst()
                        .orElse(null);
            } catch (UnsupportedOperationException e) {
                // getPaths throws this for origins without a path list, and such mods are skipped.
                continue;
            }

            if (jarPath == null) continue;

            // A read failure here escapes generateConfig and stops the whole file from being
            // written, unlike packs, where a failure skips only that pack.
            String hash = sha256Hex(Files.readAllBytes(jarPath));

            allowedMods.add(modId);
            modHashes.addProperty(modId, hash);
        }

        root.add("allowed_mods", allowedMods);
        root.add("mod_hashes", modHashes);
        root.add("banned_mods", new JsonArray());

        JsonArray allowedPacks = new JsonArray();
        // Default is listed without a hash and is not read from the resourcepacks folder.
        allowedPacks.add("Default");
        JsonObject packHashes = new JsonObject();

        Path packDir = FabricLoader.getInstance().getGameDir().resolve("resourcepacks");
        if (Files.isDirectory(packDir)) {
            try (Stream<Path> stream = Files.list(packDir)) {
                // Only folders and .zip files count, and sorting keeps the output order stable
                // between runs.
                for (Path p : stream
                        .filter(p -> Files.isDirectory(p) || p.getFileName().toString().endsWith(".zip"))
                        .sorted()
                        .toList()) {
                    String packName = p.getFileName().toString();
                    String hash = packHash(p);
                    // A pack that could not be read is left out entirely rather than listed
                    // without a hash.
                    if (hash == null) continue;
                    allowedPacks.add(packName);
                    packHashes.addProperty(packName, hash);
                }
            }
        }

        root.add("allowed_packs", allowedPacks);
        root.add("banned_packs", new JsonArray());
        root.add("pack_hashes", packHashes);

        JsonObject punishments = new JsonObject();
        for (String flag : PUNISHMENT_FLAGS) {
            punishments.addProperty(flag, "kick");
        }
        root.add("punishment_modes", punishments);
        root.add("bypassed_players", new JsonObject());

        Path outPath = FabricLoader.getInstance().getGameDir().resolve("xaiacserver.json");
        Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        // Default write options create the file or truncate an existing one, so each launch
        // replaces the previous config.
        Files.writeString(outPath, gson.toJson(root));

        LOGGER.info("[XaiAC Config Generator] Config written to: {}", outPath.toAbsolutePath());
    }

    /**
     * Matches exact ids plus the fabric- and fabricloader prefixes, so fabric-api-base is skipped
     * while a mod named fabricated is kept.
     */
    private static boolean isBuiltinMod(String id) {
        return id.equals("minecraft") || id.equals("java")
            || id.equals("fabricloader") || id.equals("mixinextras")
            || id.startsWith("fabric-") || id.startsWith("fabricloader");
    }

    private static String sha256Hex(byte[] data) throws Exception {
        return HexFormat.of().formatHex(
            MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static String packHash(Path p) {
        try {
            if (Files.isRegularFile(p)) {
                return sha256Hex(Files.readAllBytes(p));
            }

            // Directory pack: hash the contents of all files concatenated in sorted path order
            byte[][] buffers;
            // File names and boundaries are not hashed, only content in path order. A file a
            // holding "ab" with an empty b hashes the same as a holding "a" and b holding "b".
            try (Stream<Path> walk = Files.walk(p)) {
                buffers = walk.filter(Files::isRegularFile)
                        .sorted()
                        .map(fp -> {
                            // Checked read errors are wrapped so the lambda compiles, and the
                            // outer catch turns them into null.
                            try { return Files.readAllBytes(fp); } catch (Exception e) { throw new RuntimeException(e); }
                        })
                        .toArray(byte[][]::new);
            }

            // The summed size must fit in an int, and the pack's bytes are held twice in memory,
            // once in buffers and once in combined.
            int totalLen = 0;
            for (byte[] b : buffers) totalLen += b.length;
            byte[] combined = new byte[totalLen];
            int pos = 0;
            for (byte[] b : buffers) {
                System.arraycopy(b, 0, combined, pos, b.length);
                pos += b.length;
            }
            return sha256Hex(combined);
        } catch (Exception e) {
            // Null tells generateConfig to skip this pack.
            return null;
        }
    }
}
