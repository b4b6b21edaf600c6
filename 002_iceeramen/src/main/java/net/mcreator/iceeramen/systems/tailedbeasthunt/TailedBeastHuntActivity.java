/*
 * Tracks how long each server player who owns at least one tailed beast spends actively playing,
 * and sends idle owners back near their home village. The player tick handler calls sample every
 * 20 ticks of field_70173_aa. sample keeps one Session per player UUID in SESSIONS, feeds the
 * elapsed time to that session's clock and writes any credited milliseconds into each owned
 * beast's ledger in the saved data. The interaction, crafting, item-use and damage handlers all go
 * through active, which samples before it records input. Logout samples one last time before
 * dropping the session, and server stop clears the map.
 */
package net.mcreator.iceeramen.systems.tailedbeasthunt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.TailedBeastCollectionService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TailedBeastHuntActivity {
    /**
     * Keyed by player UUID. An entry lives only while the player owns a beast, and an entry
     * holding a different player object is replaced rather than reused.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private TailedBeastHuntActivity() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on a multiple of 20 ticks samples. The clock credits nothing for a
        // gap over five seconds, so samples must keep to roughly this pace.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayerEntity
                && event.player.field_70173_aa % 20 == 0)
            sample((ServerPlayerEntity) event.player);
    }

    public static void sample(ServerPlayerEntity player) {
        // Returns early without a world, when field_72995_K is true, or when func_184102_h is
        // null, since the saved-data lookup below needs that server.
        if (player.field_70170_p == null || player.field_70170_p.field_72995_K || player.func_184102_h() == null)
            return;
        // Wall time places credit into calendar weeks in the ledger, while nanoTime alone measures
        // the intervals the clock credits.
        long current = System.currentTimeMillis();
        long nanos = System.nanoTime();
        TailedBeastHuntOwnership.sync(player, current);
        List<String> owned = TailedBeastCollectionService.getOwnedIds(player);
        Session session = SESSIONS.get(player.func_110124_au());
        // Dropping the session means a later beast starts a fresh clock with no input seen, so
        // nothing is credited until the player acts again.
        if (owned.isEmpty()) {
            SESSIONS.remove(player.func_110124_au());
            return;
        }
        // A different ServerPlayerEntity object under the same UUID gets a fresh session whose
        // clock starts now.
        if (session == null || session.player != player) {
            session = new Session(player, nanos);
            SESSIONS.put(player.func_110124_au(), session);
        }
        boolean eligible = player.func_70089_S() && !player.func_175149_v() && !player.field_70128_L;
        // Eligibility is passed even when false so the clock's sample time still moves and the
        // ineligible stretch is never credited later.
        long credited = session.clock.advance(nanos, TailedBeastHuntConfig.afkMillis(), eligible);
        if (credited > 0L) {
            TailedBeastHuntActivitySavedData data = TailedBeastHuntActivitySavedData.get(player.func_184102_h());
            for (String beast : owned)
                data.record(player.func_110124_au(), beast).activity.credit(Math.max(0L, current - credited), current);
            data.func_76185_a();
        }
        // Movement is checked only after advance, so the interval just credited is measured
        // against the previous input time; a move then restarts the idle timer and re-arms the AFK
        // return.
        if (eligible && session.moved()) {
            session.clock.input(nanos);
            session.returnedHome = false;
        }
        // A return home is tried at most once per idle stretch and at most once per 60 seconds of
        // nanoTime, even when teleportAfkHome fails.
        if (eligible && !session.returnedHome
                && session.clock.idle(nanos, TailedBeastHuntConfig.afkMillis())
                && nanos - session.lastReturnAttempt >= 60_000_000_000L) {
            session.lastReturnAttempt = nanos;
            if (TailedBeastHuntArena.teleportAfkHome(player, TailedBeastHuntConfig.afkHomeRadius())) {
                // Capturing the new position keeps a short teleport from counting as movement on
                // the next sample.
                session.capture();
                session.returnedHome = true;
                player.func_145747_a(new StringTextComponent(
                        "You were returned near your home village after being AFK with a lore Tailed Beast."), player.func_110124_au());
            }
        }
    }

    /**
     * Does nothing unless the player already has a live session, so players without beasts are
     * ignored. Sampling first credits the time since the last sample under the old input time;
     * only then does input restart the idle timer.
     */
    public static void active(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K || !player.func_70089_S())
            return;
        Session session = SESSIONS.get(player.func_110124_au());
        if (session == null || session.player != player)
            return;
        sample(player);
        session.clock.input(System.nanoTime());
        session.returnedHome = false;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity))
            return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        Session session = SESSIONS.get(player.func_110124_au());
        if (session != null && session.player == player) {
            sample(player);
            SESSIONS.remove(player.func_110124_au());
        }
    }

    @SubscribeEvent
    public static void stop(FMLServerStoppedEvent event) {
        // Clears every session so none keeps a player object from the stopped server.
        SESSIONS.clear();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void blockBroken(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity)
            active((ServerPlayerEntity) event.getPlayer());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void blockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayerEntity)
            active((ServerPlayerEntity) event.getEntity());
    }

    @SubscribeEvent
    public static void crafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity)
            active((ServerPlayerEntity) event.getPlayer());
    }

    @SubscribeEvent
    public static void smelted(PlayerEvent.ItemSmeltedEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity)
            active((ServerPlayerEntity) event.getPlayer());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void blockInteracted(PlayerInteractEvent.RightClickBlock event) {
        // A right click counts unless both block use and item use are denied.
        if (event.getPlayer() instanceof ServerPlayerEntity
                && (event.getUseBlock() != Event.Result.DENY || event.getUseItem() != Event.Result.DENY))
            active((ServerPlayerEntity) event.getPlayer());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void itemInteracted(PlayerInteractEvent.RightClickItem event) {
        // Counts only when func_190926_b is false for the held stack.
        if (event.getPlayer() instanceof ServerPlayerEntity && !event.getItemStack().func_190926_b())
            active((ServerPlayerEntity) event.getPlayer());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void entityInteracted(PlayerInteractEvent.EntityInteract event) {
        if (event.getPlayer() instanceof ServerPlayerEntity)
            active((ServerPlayerEntity) event.getPlayer());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void itemFinished(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntityLiving() instanceof ServerPlayerEntity)
            active((ServerPlayerEntity) event.getEntityLiving());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void damage(LivingDamageEvent event) {
        // Ignores damage outside a ServerWorld and any non-finite or non-positive amount.
        if (!(event.getEntityLiving().field_70170_p instanceof ServerWorld)
                || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0F)
            return;
        ServerPlayerEntity player = ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(
                event.getSource(), event.getEntityLiving(), (ServerWorld) event.getEntityLiving().field_70170_p);
        // The responsible player counts only when it is not the damaged entity, so self-inflicted
        // damage is not input; a null result passes here and is dropped by active's null check.
        if (player != event.getEntityLiving())
            active(player);
    }

    /**
     * Per-player state: the clock, the last captured position, rotation and dimension that moved
     * compares against, and the AFK return flags.
     */
    private static final class Session {
        final ServerPlayerEntity player;
        final TailedBeastHuntActivityClock clock;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        String dimension;
        boolean returnedHome;
        long lastReturnAttempt;

        Session(ServerPlayerEntity player, long nanos) {
            this.player = player;
            clock = new TailedBeastHuntActivityClock(nanos);
            // Backdating by 60 seconds lets the first return home be tried as soon as the player
            // goes idle.
            lastReturnAttempt = nanos - 60_000_000_000L;
            capture();
        }

        void capture() {
            x = player.func_226277_ct_();
            y = player.func_226278_cu_();
            z = player.func_226281_cx_();
            yaw = player.field_70177_z;
            pitch = player.field_70125_A;
            dimension = player.field_70170_p.func_234923_W_().func_240901_a_().toString();
        }

        /**
         * Reports movement since the last capture. A dimension change, a non-finite or
         * over-64-block jump, or func_184218_aH being true re-captures and returns false, so none
         * of these counts as input.
         */
        boolean moved() {
            double dx = player.func_226277_ct_() - x;
            double dy = player.func_226278_cu_() - y;
            double dz = player.func_226281_cx_() - z;
            // distance is squared and compared with squared limits: a move of 0.2 on both x and z
            // gives 0.08, above 0.0625, so it counts.
            double distance = dx * dx + dy * dy + dz * dz;
            if (!dimension.equals(player.field_70170_p.func_234923_W_().func_240901_a_().toString())
                    || !Double.isFinite(distance) || distance > 64D * 64D || player.func_184218_aH()) {
                capture();
                return false;
            }
            float yawDelta = player.field_70177_z - yaw;
            float pitchDelta = player.field_70125_A - pitch;
            boolean looked = Float.isFinite(yawDelta) && Float.isFinite(pitchDelta)
                    && (Math.abs(yawDelta) >= 1F || Math.abs(pitchDelta) >= 1F);
            // Small drift is not re-captured, so it keeps adding up against the old capture across
            // samples until it passes a limit.
            if (distance < 0.25D * 0.25D && !looked)
                return false;
            capture();
            return true;
        }
    }
}
