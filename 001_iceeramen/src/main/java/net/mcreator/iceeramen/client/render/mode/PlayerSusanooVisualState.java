/*
 * Keeps the client-side record of which players have an active Susanoo and with what stage, color
 * and timing; accept feeds it and the render layer reads it through get. Three maps keyed by
 * entity id hold the snapshot, the tick the id was first seen missing, and the UUID it was bound
 * to. Every path that drops an id from ACTIVE also drops it from the other two maps and clears it
 * from PlayerSusanooAuraClientEmitter. A client tick pass prunes snapshots whose entity is gone or
 * replaced. A world change, client world unload, logout or respawn wipes all state.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.SusanooColor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class PlayerSusanooVisualState {

    public static final class Snapshot {

        private final int entityId;
        private final String requirementId;
        private final int stage;
        private final SusanooColor color;
        private final long activationGameTick;
        private final long visualSeed;

        private Snapshot(
                int entityId,
                String requirementId,
                int stage,
                SusanooColor color,
                long activationGameTick,
                long visualSeed) {
            this.entityId = entityId;
            this.requirementId = requirementId;
            this.stage = stage;
            this.color = color;
            this.activationGameTick = activationGameTick;
            this.visualSeed = visualSeed;
        }

        public int getEntityId() {
            return entityId;
        }

        public String getRequirementId() {
            return requirementId;
        }

        public int getStage() {
            return stage;
        }

        public SusanooColor getColor() {
            return color;
        }

        public long getActivationGameTick() {
            return activationGameTick;
        }

        public long getVisualSeed() {
            return visualSeed;
        }
    }

    /**
     * Cap on ACTIVE; trim evicts entries beyond it after each accept.
     */
    private static final int MAX_TRACKED = 256;
    /**
     * Ticks an id that never resolved to any entity may stay unresolved before onClientTick drops
     * it.
     */
    private static final long MISSING_GRACE_TICKS = 40L;
    /**
     * Access-ordered: get and put move an id to the end, so the first key is the least recently
     * read or updated one, which trim evicts. Calling ACTIVE.get while iterating its keys would
     * reorder the map and break the iteration.
     */
    private static final Map<Integer, Snapshot> ACTIVE =
            new LinkedHashMap<Integer, Snapshot>(32, 0.75f, true);
    private static final Map<Integer, Long> MISSING_SINCE = new LinkedHashMap<Integer, Long>();
    private static final Map<Integer, UUID> ENTITY_UUIDS = new LinkedHashMap<Integer, UUID>();

    /**
     * The world the maps belong to, compared by identity in synchronizeWorld.
     */
    private static ClientWorld activeWorld;

    private PlayerSusanooVisualState() {
    }

    /**
     * Validation runs before any state changes, so a rejected call leaves every map untouched. The
     * UUID is recorded only when the id already resolves to a loaded player; otherwise
     * onClientTick binds it later or drops the id after the grace period.
     */
    public static void accept(
            int entityId,
            boolean active,
            String requirementId,
            int stage,
            String colorId,
            long activationGameTick,
            long visualSeed) {
        validate(entityId, active, requirementId, stage, colorId, activationGameTick, visualSeed);
        // A world switch since the last call empties all maps before this update is applied.
        synchronizeWorld(currentWorld());
        if (!active) {
            clearEntity(entityId);
            return;
        }
        Entity loaded = currentWorld() == null ? null : currentWorld().func_73045_a(entityId);
        if (loaded instanceof AbstractClientPlayerEntity) {
            ENTITY_UUIDS.put(Integer.valueOf(entityId), loaded.func_110124_au());
        }
        // A fresh active update removes any pending missing mark, so a still-missing entity
        // restarts its grace period on the next tick.
        MISSING_SINCE.remove(Integer.valueOf(entityId));
        ACTIVE.put(Integer.valueOf(entityId), new Snapshot(entityId, requirementId, stage,
                SusanooColor.requireById(colorId, "Susanoo client snapshot"),
                activationGameTick, visualSeed));
        trim();
    }

    /**
     * Returns null for a null player or an untracked id; a hit also counts as an access and moves
     * the id to the end of ACTIVE.
     */
    public static Snapshot get(AbstractClientPlayerEntity player) {
        return player == null ? null : ACTIVE.get(Integer.valueOf(player.func_145782_y()));
    }

    public static void clearEntity(int entityId) {
        ACTIVE.remove(Integer.valueOf(entityId));
        MISSING_SINCE.remove(Integer.valueOf(entityId));
        ENTITY_UUIDS.remove(Integer.valueOf(entityId));
        PlayerSusanooAuraClientEmitter.forget(entityId);
    }

    public static void clearAll() {
        ACTIVE.clear();
        MISSING_SINCE.clear();
        ENTITY_UUIDS.clear();
        PlayerSusanooAuraClientEmitter.clearAll();
        activeWorld = null;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Pruning runs only in the END phase, so it happens once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientWorld world = currentWorld();
        synchronizeWorld(world);
        if (world == null) {
            return;
        }
        long now = world.func_82737_E();
        Iterator<Integer> iterator = ACTIVE.keySet().iterator();
        while (iterator.hasNext()) {
            Integer entityId = iterator.next();
            Entity entity = world.func_73045_a(entityId.intValue());
            UUID expected = ENTITY_UUIDS.get(entityId);
            // The id is kept when it resolves to a live player whose UUID matches the bound one,
            // or when none is bound yet, in which case it is bound now; from then on, losing the
            // entity removes the id at once because expected is no longer null.
            if (entity instanceof AbstractClientPlayerEntity && !entity.field_70128_L
                    && entity.func_70089_S()
                    && (expected == null || expected.equals(entity.func_110124_au()))) {
                ENTITY_UUIDS.put(entityId, entity.func_110124_au());
                MISSING_SINCE.remove(entityId);
                continue;
            }
            Long missing = MISSING_SINCE.get(entityId);
            // && binds tighter than ||, so the id is dropped if a UUID was bound, if another or
            // dead entity holds the id, or if it was marked missing more than 40 ticks ago.
            // Example: marked at tick 100, it is dropped on the first pass where now is 141 or
            // later.
            if (expected != null || entity != null || missing != null
                    && now - missing.longValue() > MISSING_GRACE_TICKS) {
                iterator.remove();
                MISSING_SINCE.remove(entityId);
                ENTITY_UUIDS.remove(entityId);
                PlayerSusanooAuraClientEmitter.forget(entityId.intValue());
            } else if (missing == null) {
                MISSING_SINCE.put(entityId, Long.valueOf(now));
            }
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Only client world unloads clear state; unloads of any other world type are ignored.
        if (event != null && event.getWorld() instanceof ClientWorld) {
            clearAll();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        clearAll();
    }

    @SubscribeEvent
    public static void onRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
        clearAll();
    }

    private static void validate(
            int entityId,
            boolean active,
            String requirementId,
            int stage,
            String colorId,
            long activationGameTick,
            long visualSeed) {
        // An inactive update must carry stage 0, null or empty requirement and color ids, and zero
        // tick and seed. An active one needs the requirement id for its stage (e.g. stage 2 with
        // "susanoo_stage_2"), a known color id and a non-negative activation tick.
        if (entityId <= 0) {
            throw new IllegalArgumentException("Susanoo client entity id must be positive.");
        }
        if (!active) {
            if (stage == 0 && (requirementId == null || requirementId.isEmpty())
                    && (colorId == null || colorId.isEmpty())
                    && activationGameTick == 0L && visualSeed == 0L) {
                return;
            }
            throw new IllegalArgumentException("Inactive Susanoo client state must be canonical.");
        }
        String expected = stage == 1 ? "susanoo_stage_1"
                : stage == 2 ? "susanoo_stage_2"
                : stage == 3 ? "susanoo_stage_3" : "";
        if (!expected.equals(requirementId) || SusanooColor.findById(colorId) == null
                || activationGameTick < 0L) {
            throw new IllegalArgumentException("Active Susanoo client state is invalid.");
        }
    }

    private static ClientWorld currentWorld() {
        Minecraft minecraft = Minecraft.func_71410_x();
        return minecraft == null ? null : minecraft.field_71441_e;
    }

    /**
     * Also triggers when the world becomes null, so leaving a world clears state on the next tick
     * or accept.
     */
    private static void synchronizeWorld(ClientWorld world) {
        if (activeWorld != world) {
            ACTIVE.clear();
            MISSING_SINCE.clear();
            ENTITY_UUIDS.clear();
            PlayerSusanooAuraClientEmitter.clearAll();
            activeWorld = world;
        }
    }

    /**
     * Example: adding the 257th id makes the size 257, so one pass evicts the least recently
     * accessed id and its related entries; the id just added sits at the end and survives.
     */
    private static void trim() {
        while (ACTIVE.size() > MAX_TRACKED) {
            Iterator<Integer> iterator = ACTIVE.keySet().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            int id = iterator.next().intValue();
            iterator.remove();
            MISSING_SINCE.remove(Integer.valueOf(id));
            ENTITY_UUIDS.remove(Integer.valueOf(id));
            PlayerSusanooAuraClientEmitter.forget(id);
        }
    }
}
