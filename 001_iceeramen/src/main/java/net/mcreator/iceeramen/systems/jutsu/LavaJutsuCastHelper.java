/*
 * Starts, stops and cleans up the two Lava Release casts on the server. The held stream is tracked
 * per player by storing its channel entity's id in the player's persistent data under one key.
 * Every read of that key goes through getStoredActiveScorchingStreamRockId, which treats a missing
 * key as "no stream" and rejects non-numeric or non-positive values. Quicklime is a single shot:
 * it spends chakra, spawns a projectile, plays a sound, sends an animation and starts the
 * cooldown. Forge death, logout, dimension-change and clone events force-stop any stream and drop
 * its record.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Cast, stop and cleanup helpers for the Lava Release techniques. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class LavaJutsuCastHelper {
    /**
     * Each requirement id is passed to JutsuCastContext.require, so each entry point accepts only
     * a context for its own technique; the selected-move strings are not read in this class.
     */
    public static final String SCORCHING_STREAM_ROCK_REQUIREMENT_ID = "lava_release_scorching_stream_rock";
    public static final String SCORCHING_STREAM_ROCK_SELECTED_MOVE = "Scorching Stream Rock";
    public static final String QUICKLIME_CONGEALING_REQUIREMENT_ID = "lava_release_quicklime_congealing";
    public static final String QUICKLIME_CONGEALING_SELECTED_MOVE = "Quicklime Congealing";

    /**
     * Key in the player's persistent data that holds the current stream channel's entity id; a
     * missing key means no stream, and a stored value must be a positive number.
     */
    private static final String ACTIVE_SCORCHING_STREAM_ROCK_KEY = "iceeramen_active_scorching_stream_rock";
    private static final int TAG_ANY_NUMERIC = 99;

    private LavaJutsuCastHelper() {
    }

    /** Starts the hold-to-channel rock stream unless one is already active. */
    public static boolean startScorchingStreamRock(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context,
                "Scorching Stream Rock cast", SCORCHING_STREAM_ROCK_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        // One stream per player: casting again while a channel still resolves returns false
        // without spawning anything. No chakra is spent in this method, unlike the quicklime cast.
        if (getActiveScorchingStreamRock(player) != null) {
            return false;
        }

        LavaJutsuEntities.ScorchingStreamRockChannelEntity channel = new LavaJutsuEntities.ScorchingStreamRockChannelEntity(
                LavaJutsuEntities.SCORCHING_STREAM_ROCK_CHANNEL, player.field_70170_p);
        channel.configure(player, castContext.getSlot(), castContext.getRequirement().getId());
        player.field_70170_p.func_217376_c(channel);
        // The id is recorded before the first rock is fired. If firing fails, the record is
        // cleared and the new channel is passed to func_70106_y, so neither a dangling record nor
        // an idle channel is left behind.
        setActiveScorchingStreamRock(player, channel);
        if (!channel.fireInitialRock()) {
            clearScorchingStreamRock(player, channel);
            channel.func_70106_y();
            return false;
        }
        IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 1);
        return true;
    }

    /** Asks the active held stream to stop; returns false when none is active. */
    public static boolean stopScorchingStreamRock(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context,
                "Scorching Stream Rock stop", SCORCHING_STREAM_ROCK_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        LavaJutsuEntities.ScorchingStreamRockChannelEntity channel = getActiveScorchingStreamRock(player);
        if (channel == null) {
            return false;
        }
        // Stopping is only a request to the channel; the stored record is not touched here.
        channel.requestStop();
        return true;
    }

    /** Spends the one-shot cost and launches the configured quicklime projectile. */
    public static boolean castQuicklimeCongealing(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context,
                "Quicklime Congealing cast", QUICKLIME_CONGEALING_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        // Chakra is checked and spent first; when spendChakra returns false nothing is spawned, no
        // sound plays and no cooldown starts.
        if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
            return false;
        }

        String requirementId = castContext.getRequirement().getId();
        LavaJutsuEntities.QuicklimeProjectileEntity projectile = new LavaJutsuEntities.QuicklimeProjectileEntity(
                LavaJutsuEntities.QUICKLIME_PROJECTILE, player.field_70170_p);
        projectile.configure(player, castContext.getSlot(), requirementId);
        player.field_70170_p.func_217376_c(projectile);
        player.field_70170_p.func_184148_a(null, player.func_226277_ct_(), player.func_226280_cw_(),
                player.func_226281_cx_(), SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.42F, 1.42F);
        IceeMenuNetwork.sendCombatSlotAnimation(player, castContext.getSlot(), 0);
        // The cooldown comes from the requirement, and finishModernChannel receives the same
        // requirement id the projectile was configured with.
        JutsuCombatService.finishModernChannel(player, requirementId, castContext.getSlot(),
                castContext.getRequirement().getCooldownTicks());
        return true;
    }

    /** Immediately force-stops this player's active stream, if any. */
    public static void stopAllActiveLava(ServerPlayerEntity player) {
        LavaJutsuEntities.ScorchingStreamRockChannelEntity channel = getActiveScorchingStreamRock(player);
        if (channel != null) {
            // Passes true to forceStop, whereas the lifecycle cleanup passes false; this method
            // does not remove the stored key itself.
            channel.forceStop(true);
        }
    }

    /**
     * Clears the record only while it still holds this channel's id, so an older channel that ends
     * late cannot erase a newer stream's record. Example: the record holds 57 and channel 42 ends,
     * so the key is kept. Non-server owners and null channels are ignored.
     */
    static void clearScorchingStreamRock(LivingEntity owner,
            LavaJutsuEntities.ScorchingStreamRockChannelEntity channel) {
        if (!(owner instanceof ServerPlayerEntity) || channel == null) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        if (getStoredActiveScorchingStreamRockId(player,
                "Scorching Stream Rock active state") == channel.func_145782_y()) {
            player.getPersistentData().func_82580_o(ACTIVE_SCORCHING_STREAM_ROCK_KEY);
        }
    }

    /**
     * Death, logout, dimension change and clone all go through cleanupActiveLava, so the stream is
     * force-stopped and its record dropped in each of these cases.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayerEntity) {
            cleanupActiveLava((ServerPlayerEntity) event.getEntityLiving());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            cleanupActiveLava((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            cleanupActiveLava((ServerPlayerEntity) event.getPlayer());
        }
    }

    /** Drops any active stream reference on the cloned player. */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            cleanupActiveLava((ServerPlayerEntity) event.getPlayer());
        }
    }

    /**
     * Force-stops any channel that still resolves, then removes the key in every case. This also
     * drops a record whose entity can no longer be found.
     */
    private static void cleanupActiveLava(ServerPlayerEntity player) {
        LavaJutsuEntities.ScorchingStreamRockChannelEntity channel = getActiveScorchingStreamRock(player);
        if (channel != null) {
            channel.forceStop(false);
        }
        if (player != null) {
            player.getPersistentData().func_82580_o(ACTIVE_SCORCHING_STREAM_ROCK_KEY);
        }
    }

    private static void setActiveScorchingStreamRock(ServerPlayerEntity player,
            LavaJutsuEntities.ScorchingStreamRockChannelEntity channel) {
        requireServerPlayer(player, "Scorching Stream Rock active state");
        if (channel == null) {
            throw new IllegalArgumentException("Scorching Stream Rock active state requires a channel entity.");
        }
        setStoredActiveScorchingStreamRockId(player, channel.func_145782_y(),
                "Scorching Stream Rock active state");
    }

    /**
     * Resolves the record to a channel in the player's current world. If the id finds no entity,
     * finds an entity of another type, or fails func_70089_S, the key is removed and null is
     * returned, so a stale record is cleared on the next lookup.
     */
    private static LavaJutsuEntities.ScorchingStreamRockChannelEntity getActiveScorchingStreamRock(
            ServerPlayerEntity player) {
        int entityId = getStoredActiveScorchingStreamRockId(player,
                "Scorching Stream Rock active lookup");
        if (entityId == 0) {
            return null;
        }
        Entity entity = player.field_70170_p.func_73045_a(entityId);
        if (!(entity instanceof LavaJutsuEntities.ScorchingStreamRockChannelEntity) || !entity.func_70089_S()) {
            player.getPersistentData().func_82580_o(ACTIVE_SCORCHING_STREAM_ROCK_KEY);
            return null;
        }
        return (LavaJutsuEntities.ScorchingStreamRockChannelEntity) entity;
    }

    /**
     * Returns 0 for a missing key and throws IllegalStateException for a non-numeric or
     * non-positive value, so 0 can only mean "no stream". The source label only names the caller
     * in error messages.
     */
    private static int getStoredActiveScorchingStreamRockId(ServerPlayerEntity player, String source) {
        requireServerPlayer(player, source);
        CompoundNBT data = player.getPersistentData();
        if (!data.func_74764_b(ACTIVE_SCORCHING_STREAM_ROCK_KEY)) {
            return 0;
        }
        if (!data.func_150297_b(ACTIVE_SCORCHING_STREAM_ROCK_KEY, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source + " must store a numeric entity id.");
        }
        int entityId = data.func_74762_e(ACTIVE_SCORCHING_STREAM_ROCK_KEY);
        if (entityId <= 0) {
            throw new IllegalStateException(source + " contains invalid entity id " + entityId + ".");
        }
        return entityId;
    }

    private static void setStoredActiveScorchingStreamRockId(ServerPlayerEntity player, int entityId,
            String source) {
        requireServerPlayer(player, source);
        // Rejecting non-positive ids keeps the reader's rule that 0 means "none" unambiguous.
        if (entityId <= 0) {
            throw new IllegalArgumentException(
                    source + " requires a positive entity id, received " + entityId + ".");
        }
        player.getPersistentData().func_74768_a(ACTIVE_SCORCHING_STREAM_ROCK_KEY, entityId);
    }

    /**
     * Every accessor runs this check, so calling one for a null player, a player without a world,
     * or, as the message states, from a non-server player throws IllegalArgumentException.
     */
    private static void requireServerPlayer(ServerPlayerEntity player, String source) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(source + " requires a server player with a world.");
        }
    }
}
