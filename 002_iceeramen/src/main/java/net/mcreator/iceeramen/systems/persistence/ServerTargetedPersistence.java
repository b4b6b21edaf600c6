package net.mcreator.iceeramen.systems.persistence;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import net.mcreator.iceeramen.mixin.PlayerListSinglePlayerSaveInvoker;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerList;
import net.minecraft.world.storage.FolderName;
import net.minecraft.world.storage.WorldSavedData;

/**
 * Centralizes server-targeted save writes for vanilla saved data and player data.
 *
 * <p>The vanilla save-data API uses supplied {@link File} objects as the real
 * backing files; this class resolves those files from the server's world folder.</p>
 */
public final class ServerTargetedPersistence {
    private static final net.minecraft.world.storage.FolderName DATA_FOLDER =
            new net.minecraft.world.storage.FolderName("data");

    private ServerTargetedPersistence() {
    }

    public static void saveWorldData(MinecraftServer server, WorldSavedData data) {
        if (server == null) {
            throw new IllegalArgumentException("server");
        }
        if (data == null) {
            throw new IllegalArgumentException("data");
        }
        // The file comes from worldDataFile using the value of data.func_195925_e(), so a null or
        // empty result throws there before anything is written.
        data.func_215158_a(worldDataFile(server, data.func_195925_e()));
    }

    public static void savePlayer(ServerPlayerEntity player) {
        // Only a player with a non-null func_184102_h() server is accepted; a missing player and a
        // missing server throw the same exception.
        if (player == null || player.func_184102_h() == null) {
            throw new IllegalArgumentException("online server player");
        }
        // This cast needs the PlayerListSinglePlayerSaveInvoker mixin applied to PlayerList;
        // without it the cast throws ClassCastException.
        PlayerList playerList = player.func_184102_h().func_184103_al();
        ((net.mcreator.iceeramen.mixin.PlayerListSinglePlayerSaveInvoker) playerList)
                .iceeramen$writePlayerData(player);
    }

    /**
     * Requests durable flushing of a completed file: the file data first, and
     * then its containing directory. Returns false if the file is missing, or
     * if either flush fails or is unsupported.
     */
    public static boolean forceFile(File file) {
        if (file == null) {
            return false;
        }
        Path path = file.toPath();
        if (!Files.isRegularFile(path)) {
            return false;
        }
        // WRITE without CREATE opens only an existing file. If the file vanishes after the
        // isRegularFile check, the IOException gives false rather than an empty new file.
        // force(true) also flushes metadata.
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
            channel.force(true);
        } catch (IOException | UnsupportedOperationException | SecurityException ignored) {
            return false;
        }
        // The directory is flushed only after the file succeeds, so the directory entry is made
        // durable only for content already on disk.
        return forceDirectory(path.getParent());
    }

    /**
     * Requests durable flushing of a directory. On Windows, where directory
     * channels cannot be forced, the flush is skipped and reported as success.
     */
    static boolean forceDirectory(Path directory) {
        if (directory == null || isWindows()) {
            return true;
        }
        // The directory is opened READ because a directory cannot be opened for writing.
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
            return true;
        } catch (IOException | UnsupportedOperationException | SecurityException ignored) {
            return false;
        }
    }

    private static boolean isWindows() {
        String operatingSystem = System.getProperty("os.name", "");
        // This is a case-insensitive prefix match, so "windows 10" counts. A missing property
        // gives "", which never matches.
        return operatingSystem.regionMatches(true, 0, "Windows", 0, "Windows".length());
    }

    /**
     * Returns the backing file for a vanilla world data object in the world's
     * data folder.
     */
    public static File worldDataFile(MinecraftServer server, String dataName) {
        if (server == null) {
            throw new IllegalArgumentException("server");
        }
        if (dataName == null || dataName.isEmpty()) {
            throw new IllegalArgumentException("dataName");
        }
        Path dataFolder = server.func_240776_a_(DATA_FOLDER);
        return dataFolder.resolve(dataName + ".dat").toFile();
    }

    /** Returns the UUID-keyed player data file. */
    public static File playerDataFile(MinecraftServer server, UUID playerId) {
        if (server == null) {
            throw new IllegalArgumentException("server");
        }
        if (playerId == null) {
            throw new IllegalArgumentException("playerId");
        }
        // Player files are named by the UUID's string form, e.g. "<uuid>.dat".
        return server.func_240776_a_(net.minecraft.world.storage.FolderName.field_237247_c_)
                .resolve(playerId.toString() + ".dat").toFile();
    }
}
