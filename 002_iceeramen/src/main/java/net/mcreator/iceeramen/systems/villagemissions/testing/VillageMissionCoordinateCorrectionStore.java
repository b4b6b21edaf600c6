/*
 * Records corrected mission coordinates in a pretty-printed JSON file under the server's save
 * folder. save reads the current file, or starts from an empty root, and resolves the block the
 * correction should point at. It then builds one entry holding the original point, the corrected
 * point, the operator and the time. That entry replaces any entry with the same key or is
 * appended, and the whole file is rewritten through a temporary sibling. count reads the same file
 * to report how many entries it holds. Read and position failures surface as IOException before
 * anything is written.
 */
package net.mcreator.iceeramen.systems.villagemissions.testing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;

import net.mcreator.iceeramen.systems.villagemissions.VillageMissionDefinition;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.FolderName;

final class VillageMissionCoordinateCorrectionStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String DIRECTORY = "iceeramen";
    private static final String FILE_NAME = "mission-coordinate-corrections.json";

    private VillageMissionCoordinateCorrectionStore() {}

    static SaveResult save(ServerPlayerEntity player, String catalogHash, String stableKey, String missionId, String missionTitle,
            String village, String rank, String objectiveId, String coordinateType, String field, int index,
            int actorIndex, String actorKey, VillageMissionDefinition.Point original) throws IOException {
        // The parent folder is created first so the later temporary write in that folder can
        // succeed; read returns a root with an empty corrections array when no file exists yet.
        Path target = path(player);
        Files.createDirectories(target.getParent());
        JsonObject root = read(target);
        JsonArray corrections = root.getAsJsonArray("corrections");
        if (corrections == null) {
            corrections = new JsonArray();
            root.add("corrections", corrections);
        }
        // The position is resolved before any JSON is built, so an obstructed or unrecoverable
        // spot throws here and leaves the file as it was.
        BlockPos correctedPosition = resolveRecordedPosition(player);

        JsonObject correction = new JsonObject();
        correction.addProperty("key", stableKey);
        correction.addProperty("missionId", missionId);
        correction.addProperty("missionTitle", missionTitle);
        correction.addProperty("village", village);
        correction.addProperty("rank", rank);
        correction.addProperty("objectiveId", objectiveId);
        correction.addProperty("coordinateType", coordinateType);
        correction.addProperty("field", field);
        correction.addProperty("index", index);
        // Optional actor data is written only when set: a negative actorIndex or a null or empty
        // actorKey omits that property.
        if (actorIndex >= 0) correction.addProperty("actorIndex", actorIndex);
        if (actorKey != null && !actorKey.isEmpty()) correction.addProperty("actorKey", actorKey);
        correction.add("original", point(original.dimension, original.x, original.y, original.z));
        // The corrected dimension comes from the player's current world, not from
        // original.dimension, so a correction made from another dimension records that other
        // dimension.
        correction.add("corrected", point(player.func_71121_q().func_234923_W_().func_240901_a_().toString(),
                correctedPosition.func_177958_n(), correctedPosition.func_177956_o(), correctedPosition.func_177952_p()));
        correction.addProperty("operatorUuid", player.func_110124_au().toString());
        correction.addProperty("operatorName", player.func_146103_bH().getName());
        correction.addProperty("recordedAtUtc", Instant.now().toString());

        // Entries match on their key field only, and the first match is overwritten in place.
        // Saving key A again over [A, B] yields [A', B] with a total of 2, while a new key C
        // yields [A, B, C] with a total of 3.
        boolean replaced = false;
        for (int entryIndex = 0; entryIndex < corrections.size(); entryIndex++) {
            JsonObject existing = corrections.get(entryIndex).getAsJsonObject();
            if (stableKey.equals(text(existing, "key"))) {
                corrections.set(entryIndex, correction);
                replaced = true;
                break;
            }
        }
        if (!replaced) corrections.add(correction);

        // Root metadata is rewritten on every save, so catalogHash reflects the most recent save,
        // not the one each older entry was recorded under.
        root.addProperty("schemaVersion", 1);
        root.addProperty("catalogHash", catalogHash);
        root.addProperty("updatedAtUtc", Instant.now().toString());
        writeAtomically(target, root);
        return new SaveResult(target, corrections.size(), replaced,
                correctedPosition.func_177958_n(), correctedPosition.func_177956_o(), correctedPosition.func_177952_p());
    }

    /**
     * Tries three sources in order: the origin block itself; the block above it when the origin is
     * a walkable surface under the player; and, only for water- or tree-affected spots, a nearby
     * search. Any other obstructed spot throws rather than shifting Y.
     */
    private static BlockPos resolveRecordedPosition(ServerPlayerEntity player) throws IOException {
        ServerWorld world = player.func_71121_q();
        BlockPos origin = player.func_233580_cy_();
        if (isRecordedPositionSafe(world, origin)) {
            return origin;
        }
        // A player may be standing on the walkable dry surface above the water
        // or tree-affected floor being corrected. In that case the supported
        // feet position itself IS the intended recovery position; do not blend
        // the terrain Y back to ground/head level.
        BlockPos supportedPosition = origin.func_177984_a();
        // The player's exact Y must lie strictly above the origin block's Y. For example, standing
        // on a half-height block at Y 64 gives player Y 64.5, which passes.
        if (isWalkableSurfaceAtRecordedFeet(world, origin, player.func_226278_cu_())
                && isRecordedPositionSafe(world, supportedPosition)) {
            return supportedPosition;
        }

        // A spot that fails the world check also counts as not affected, so it gets the obstructed
        // error instead of a search.
        if (!isWaterOrTreeAffected(world, origin)) {
            throw new IOException("The exact recorded position is obstructed. Its Y was not moved to another surface; stand at the intended spawn block and try again.");
        }

        // Search near the original XZ only. Prefer the recorded Y, including
        // the two-block air column that exists above a valid water surface, then
        // search upward and downward in nested coordinate rings.
        int[] recoveryYOffsets = new int[] { 0, 1, -1, 2, -2, 3, -3, 4, -4 };
        for (int ring = 0; ring <= 16; ring++) {
            for (int offsetX = -ring; offsetX <= ring; offsetX++) {
                for (int offsetZ = -ring; offsetZ <= ring; offsetZ++) {
                    if (ring > 0 && Math.abs(offsetX) != ring && Math.abs(offsetZ) != ring) {
                        continue;
                    }
                    int x = origin.func_177958_n() + offsetX;
                    int z = origin.func_177952_p() + offsetZ;
                    for (int offsetY : recoveryYOffsets) {
                        BlockPos candidate = new BlockPos(x, origin.func_177956_o() + offsetY, z);
                        if (!world.func_175723_af().func_177746_a(candidate) || !world.func_175667_e(candidate)) continue;
                        if (isRecordedPositionSafe(world, candidate)) return candidate;
                    }
                }
            }
        }
        throw new IOException("No dry, non-tree recovery position was found near the recorded water/tree location.");
    }

    /**
     * Floor, feet and head must each pass the world check first. None of the three may hold fluid,
     * and the floor may not carry either of the two tree-affected tags. Feet and head must pass
     * the shape test that the floor must fail, unless the floor is the block compared in
     * barrierFloor.
     */
    private static boolean isRecordedPositionSafe(ServerWorld world, BlockPos position) {
        if (!world.func_175667_e(position) || !world.func_175667_e(position.func_177984_a())
                || !world.func_175667_e(position.func_177977_b())) {
            return false;
        }
        BlockState feet = world.func_180495_p(position);
        BlockState head = world.func_180495_p(position.func_177984_a());
        BlockState floor = world.func_180495_p(position.func_177977_b());
        boolean barrierFloor = floor.func_177230_c() == Blocks.field_180401_cv;
        return feet.func_204520_s().func_206888_e() && head.func_204520_s().func_206888_e()
                && floor.func_204520_s().func_206888_e()
                && !floor.func_235714_a_(BlockTags.field_200031_h)
                && !floor.func_235714_a_(BlockTags.field_206952_E)
                && feet.func_196952_d(world, position).func_197766_b()
                && head.func_196952_d(world, position.func_177984_a()).func_197766_b()
                && (barrierFloor || !floor.func_196952_d(world, position.func_177977_b()).func_197766_b());
    }

    /**
     * Treats the origin block as a floor under the player: dry, without either tree-affected tag,
     * failing the shape test, and below the player's exact Y.
     */
    private static boolean isWalkableSurfaceAtRecordedFeet(ServerWorld world, BlockPos position, double playerY) {
        if (!world.func_175667_e(position)) return false;
        BlockState surface = world.func_180495_p(position);
        return playerY > position.func_177956_o() && surface.func_204520_s().func_206888_e()
                && !surface.func_235714_a_(BlockTags.field_200031_h)
                && !surface.func_235714_a_(BlockTags.field_206952_E)
                && !surface.func_196952_d(world, position).func_197766_b();
    }

    /**
     * Returns true when any of floor, feet or head holds fluid or carries either tree-affected
     * tag.
     */
    private static boolean isWaterOrTreeAffected(ServerWorld world, BlockPos position) {
        if (!world.func_175667_e(position) || !world.func_175667_e(position.func_177984_a())
                || !world.func_175667_e(position.func_177977_b())) {
            return false;
        }
        BlockState feet = world.func_180495_p(position);
        BlockState head = world.func_180495_p(position.func_177984_a());
        BlockState floor = world.func_180495_p(position.func_177977_b());
        return !feet.func_204520_s().func_206888_e() || !head.func_204520_s().func_206888_e()
                || !floor.func_204520_s().func_206888_e()
                || feet.func_235714_a_(BlockTags.field_200031_h) || feet.func_235714_a_(BlockTags.field_206952_E)
                || head.func_235714_a_(BlockTags.field_200031_h) || head.func_235714_a_(BlockTags.field_206952_E)
                || floor.func_235714_a_(BlockTags.field_200031_h) || floor.func_235714_a_(BlockTags.field_206952_E);
    }

    /**
     * The path is normalized and absolute, so the path reported in SaveResult is the same on every
     * call for a given server.
     */
    static Path path(ServerPlayerEntity player) {
        return player.func_184102_h().func_240776_a_(FolderName.field_237253_i_)
                .resolve(DIRECTORY).resolve(FILE_NAME).toAbsolutePath().normalize();
    }

    /**
     * A missing file counts as 0 without being created; a file that is present but unreadable
     * throws through read.
     */
    static int count(ServerPlayerEntity player) throws IOException {
        Path target = path(player);
        if (!Files.exists(target)) {
            return 0;
        }
        JsonArray entries = read(target).getAsJsonArray("corrections");
        return entries == null ? 0 : entries.size();
    }

    /**
     * A parse failure becomes an IOException, so save stops before writeAtomically could replace
     * an unreadable file with one holding only the new entry.
     */
    private static JsonObject read(Path target) throws IOException {
        if (!Files.exists(target)) {
            JsonObject root = new JsonObject();
            root.add("corrections", new JsonArray());
            return root;
        }
        try {
            JsonElement parsed = new JsonParser().parse(new String(Files.readAllBytes(target), StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) {
                throw new IOException("Correction file root is not a JSON object: " + target);
            }
            return parsed.getAsJsonObject();
        } catch (RuntimeException exception) {
            throw new IOException("Could not read existing correction file without risking its contents: " + target, exception);
        }
    }

    /**
     * Writes the full JSON, plus a trailing line separator, to a .tmp sibling of the target and
     * then moves it over the target. It falls back to a plain replacing move when ATOMIC_MOVE is
     * not supported. If the write itself fails, the target is untouched.
     */
    private static void writeAtomically(Path target, JsonObject root) throws IOException {
        Path temporary = target.resolveSibling(target.getFileName().toString() + ".tmp");
        Files.write(temporary, (GSON.toJson(root) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The coordinates are passed as doubles, so Gson writes whole block coordinates with a
     * fractional part, for example 12.0 rather than 12.
     */
    private static JsonObject point(String dimension, double x, double y, double z) {
        JsonObject point = new JsonObject();
        point.addProperty("dimension", dimension);
        point.addProperty("x", x);
        point.addProperty("y", y);
        point.addProperty("z", z);
        return point;
    }

    /**
     * Returns a non-null string for a missing or non-primitive key, so the equals check in save
     * never receives null.
     */
    private static String text(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    /**
     * What save hands back to its caller: the file path, the entry total after this save, whether
     * an existing key was overwritten, and the corrected block coordinates.
     */
    static final class SaveResult {
        final Path path;
        final int totalCorrections;
        final boolean replaced;
        final int x;
        final int y;
        final int z;

        private SaveResult(Path path, int totalCorrections, boolean replaced, int x, int y, int z) {
            this.path = path;
            this.totalCorrections = totalCorrections;
            this.replaced = replaced;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
