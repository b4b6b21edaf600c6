/*
 * Links each player to a live SusanooPilotEntity rig in the current client world, and uses that
 * link to hide the seated player, adjust the camera and drive the rig from local input. Forge join
 * and leave events keep TRACKED_PROXIES (entity id to rig) and PROXY_IDS_BY_OWNER (owner UUID to
 * entity id) up to date, and world unload, logout and respawn empty both maps. Lookups try the
 * owner's cached id first, check that rig again, and otherwise scan the tracked rigs and store the
 * hit. Each input update stores one sampled control frame. The end of each client tick consumes
 * that frame, steps the owned rig, sends the frame to the server when the client has authority,
 * and snaps the local player to the cockpit.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.input.PerfectSusanooFlightClientKeyHandler;
import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiPinnedPlayerRenderPolicy;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.mixin.EntityOnGroundAccessor;
import net.mcreator.iceeramen.systems.jutsu.PerfectSusanooFlightOrientation;
import net.mcreator.iceeramen.systems.jutsu.PerfectSusanooFlightRenderTransform;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooMovementFrame;
import net.mcreator.iceeramen.systems.jutsu.SusanooMovementNetwork;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotCockpitPosition;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotLifecycle;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfiles;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.Pose;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.InputUpdateEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameplateEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Presentation/input view over real SusanooPilotEntity rigs. */
@OnlyIn(Dist.CLIENT)
public final class SusanooPilotClientView {
    /** Stage Three adds 20% distance to the normal vertical third-person view. */
    public static final double STAGE_THREE_CAMERA_DISTANCE_MULTIPLIER = 1.20D;
    /** Upward camera shift applied at Stage Three. */
    public static final double STAGE_THREE_CAMERA_HEIGHT_OFFSET = 3.0D;
    private static final int PILOT_INPUT_HEARTBEAT_TICKS = 1;
    /**
     * Guards register so that the lock validator and the event subscription are installed once per
     * class load.
     */
    private static boolean registered;
    /**
     * Last sequence number handed out by takePilotInputSequence; starts at 0, so the first frame
     * gets 1.
     */
    private static int nextPilotInputSequence;
    /**
     * Holds only rigs whose world was trackedWorld when they joined; filled solely by trackProxy
     * from join events.
     */
    private static final Map<Integer, SusanooPilotEntity> TRACKED_PROXIES = new HashMap<>();
    /**
     * A hint, not a guarantee: every reader checks the referenced rig again and removes or
     * rewrites the entry when it no longer matches.
     */
    private static final Map<UUID, Integer> PROXY_IDS_BY_OWNER = new HashMap<>();
    /**
     * World the two maps describe; a lookup or join from a different ClientWorld instance empties
     * both maps through synchronizeWorld.
     */
    private static ClientWorld trackedWorld;
    /**
     * Entity id of the rig that sampledControls was taken for; -1 means none, so a sample taken
     * for one rig is never applied to another.
     */
    private static int lastInputProxyId = -1;
    private static int lastStrafeBits;
    private static int lastForwardBits;
    private static boolean lastJumping;
    private static boolean lastCrouching;
    private static boolean lastSprinting;
    private static boolean lastFlightTogglePressed;
    private static long lastInputTick = Long.MIN_VALUE;
    /**
     * Latest frame from onPilotInput; stepOwnedBody reads it and sets it back to null, so each
     * sample drives at most one tick.
     */
    private static SusanooMovementFrame sampledControls;

    private SusanooPilotClientView() {}

    /**
     * Repeated calls return at once. The validator reports a player as locked exactly when
     * linkedProxy finds a rig for them.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        SusanooPilotLifecycle.installClientLockValidator(player -> linkedProxy(player) != null);
        MinecraftForge.EVENT_BUS.register(SusanooPilotClientView.class);
    }

    @Nullable
    public static synchronized SusanooPilotEntity linkedProxy(PlayerEntity player) {
        // Only client worlds are served, and a world change empties the caches before any lookup.
        if (player == null || !(player.field_70170_p instanceof ClientWorld)) return null;
        synchronizeWorld((ClientWorld) player.field_70170_p);
        // Stage 0 and a null type act as wildcards in isLinkedProxy and stay that way for players
        // that are not AbstractClientPlayerEntity.
        int expectedStage = 0;
        SusanooType expectedType = null;
        if (player instanceof AbstractClientPlayerEntity) {
            PlayerSusanooVisualState.Snapshot snapshot =
                    PlayerSusanooVisualState.get((AbstractClientPlayerEntity) player);
            // When the visual snapshot is missing, not a piloted stage, or not supported, the
            // owner's cache entry is dropped so a later lookup rescans.
            if (snapshot == null || !SusanooModeSystem.usesPilotedHumanoidRuntime(snapshot.getStage())
                    || !SusanooPilotedRigProfiles.isSupported(snapshot.getType(), snapshot.getStage())) {
                PROXY_IDS_BY_OWNER.remove(player.func_110124_au());
                return null;
            }
            expectedStage = snapshot.getStage();
            expectedType = snapshot.getType();
        }
        UUID ownerId = player.func_110124_au();
        // The cached rig may have died, begun its dismissal fade or changed stage since it was
        // stored, so it is checked again before it is returned.
        Integer cachedProxyId = PROXY_IDS_BY_OWNER.get(ownerId);
        if (cachedProxyId != null) {
            Entity cached = TRACKED_PROXIES.get(cachedProxyId);
            if (isLinkedProxy(cached, ownerId, expectedType, expectedStage)) {
                return (SusanooPilotEntity) cached;
            }
            PROXY_IDS_BY_OWNER.remove(ownerId);
        }
        // HashMap order is unspecified, so if several rigs of one owner match, which one is picked
        // is not defined.
        for (SusanooPilotEntity candidate : TRACKED_PROXIES.values()) {
            if (isLinkedProxy(candidate, ownerId, expectedType, expectedStage)) {
                PROXY_IDS_BY_OWNER.put(ownerId, candidate.func_145782_y());
                return candidate;
            }
        }
        return null;
    }

    /** The currently present entity anchoring the owner for the next frame. */
    @Nullable
    public static synchronized SusanooPilotEntity currentlyRenderedProxy(PlayerEntity player) {
        // Order of preference: the fully linked rig, then any non-fading rig of the same type at
        // any stage, then a rig at stage 5, then one at stage 4. The last two may be fading. For
        // example, while a dismissed stage 5 rig fades out, the player stays anchored to it.
        SusanooPilotEntity linked = linkedProxy(player);
        if (linked != null) return linked;
        if (!(player instanceof AbstractClientPlayerEntity)) return null;
        PlayerSusanooVisualState.Snapshot snapshot =
                PlayerSusanooVisualState.get((AbstractClientPlayerEntity) player);
        if (snapshot == null || snapshot.getType() == null) return null;
        SusanooType type = snapshot.getType();
        SusanooPilotEntity transition = transitionAnchorProxy(player, type);
        if (transition != null) return transition;
        SusanooPilotEntity dismissal = stageDownSourceProxy(player, type, 5);
        return dismissal != null ? dismissal
                : stageDownSourceProxy(player, type, 4);
    }

    /** Finds a live, same-world proxy of the owner with the given type, at any stage. */
    @Nullable
    static synchronized SusanooPilotEntity transitionAnchorProxy(
            PlayerEntity player,
            SusanooType expectedType) {
        // Passes stage 0 so that any supported stage matches, but the type must match and rigs in
        // their dismissal fade are rejected.
        if (player == null || expectedType == null || !(player.field_70170_p instanceof ClientWorld)) return null;
        synchronizeWorld((ClientWorld) player.field_70170_p);
        UUID ownerId = player.func_110124_au();
        Integer cachedProxyId = PROXY_IDS_BY_OWNER.get(ownerId);
        if (cachedProxyId != null) {
            Entity cached = TRACKED_PROXIES.get(cachedProxyId);
            if (isLinkedProxy(cached, ownerId, expectedType, 0)) {
                return (SusanooPilotEntity) cached;
            }
            PROXY_IDS_BY_OWNER.remove(ownerId);
        }
        for (SusanooPilotEntity candidate : TRACKED_PROXIES.values()) {
            if (isLinkedProxy(candidate, ownerId, expectedType, 0)) {
                PROXY_IDS_BY_OWNER.put(ownerId, candidate.func_145782_y());
                return candidate;
            }
        }
        return null;
    }

    /** Finds the owner's proxy at the given source stage (4 or 5), falling back to any other matching proxy. */
    @Nullable
    static synchronized SusanooPilotEntity stageDownSourceProxy(
            PlayerEntity player,
            SusanooType expectedType,
            int expectedSourceStage) {
        // Only source stages 4 and 5 are accepted; any other value returns null before the world
        // is touched.
        if (player == null || expectedType == null
                || expectedSourceStage < 4 || expectedSourceStage > 5
                || !(player.field_70170_p instanceof ClientWorld)) return null;
        synchronizeWorld((ClientWorld) player.field_70170_p);
        UUID ownerId = player.func_110124_au();
        // First matching rig at the wrong stage. The cached rig takes precedence over scanned
        // ones. Example: the cache points at a stage 4 rig and stage 5 is asked for, so the stage
        // 4 rig is returned unless the scan finds a stage 5 rig.
        SusanooPilotEntity fallback = null;
        Integer cachedProxyId = PROXY_IDS_BY_OWNER.get(ownerId);
        if (cachedProxyId != null) {
            Entity cached = TRACKED_PROXIES.get(cachedProxyId);
            if (isStageDownSourceProxy(cached, ownerId, expectedType)) {
                SusanooPilotEntity proxy = (SusanooPilotEntity) cached;
                if (proxy.getLogicalStage() == expectedSourceStage) return proxy;
                fallback = proxy;
            } else {
                // The cache entry is dropped only when the cached rig fails to match at all, not
                // when it merely has the wrong stage.
                PROXY_IDS_BY_OWNER.remove(ownerId);
            }
        }
        for (SusanooPilotEntity candidate : TRACKED_PROXIES.values()) {
            if (isStageDownSourceProxy(candidate, ownerId, expectedType)) {
                if (candidate.getLogicalStage() == expectedSourceStage) {
                    PROXY_IDS_BY_OWNER.put(ownerId, candidate.func_145782_y());
                    return candidate;
                }
                if (fallback == null) fallback = candidate;
            }
        }
        // The cache is pointed at the fallback so the next lookup starts from it.
        if (fallback != null) PROXY_IDS_BY_OWNER.put(ownerId, fallback.func_145782_y());
        return fallback;
    }

    /**
     * Unlike isLinkedProxy, this does not reject rigs in their dismissal fade and always requires
     * the type to match, so a fading rig can still anchor its owner.
     */
    private static boolean isStageDownSourceProxy(
            Entity candidate,
            UUID ownerId,
            SusanooType expectedType) {
        if (!(candidate instanceof SusanooPilotEntity) || ownerId == null) return false;
        SusanooPilotEntity proxy = (SusanooPilotEntity) candidate;
        return proxy.func_70089_S()
                && !proxy.field_70128_L
                && proxy.field_70170_p == trackedWorld
                && ownerId.equals(proxy.getOwnerUuid())
                && proxy.getSusanooType() == expectedType
                && SusanooPilotedRigProfiles.isSupported(
                proxy.getSusanooType(),
                proxy.getLogicalStage());
    }

    /**
     * An expectedStage of 0 and an expectedType of null each match anything; every other check
     * must pass.
     */
    private static boolean isLinkedProxy(
            Entity candidate,
            UUID ownerId,
            @Nullable SusanooType expectedType,
            int expectedStage) {
        if (!(candidate instanceof SusanooPilotEntity) || ownerId == null) return false;
        SusanooPilotEntity proxy = (SusanooPilotEntity) candidate;
        return proxy.func_70089_S()
                && !proxy.field_70128_L
                && !proxy.isDismissalFading()
                && proxy.field_70170_p == trackedWorld
                && ownerId.equals(proxy.getOwnerUuid())
                && SusanooPilotedRigProfiles.isSupported(
                proxy.getSusanooType(),
                proxy.getLogicalStage())
                && (expectedStage == 0 || expectedStage == proxy.getLogicalStage())
                && (expectedType == null || expectedType == proxy.getSusanooType());
    }

    @SubscribeEvent
    public static synchronized void onProxyJoinWorld(EntityJoinWorldEvent event) {
        // Non-client worlds and other entity types are ignored.
        if (event == null
                || !(event.getWorld() instanceof ClientWorld)
                || !(event.getEntity() instanceof SusanooPilotEntity)) return;
        // Syncing before tracking makes the joining rig's world the tracked one, so the first rig
        // seen in a new world is kept rather than rejected.
        synchronizeWorld((ClientWorld) event.getWorld());
        trackProxy((SusanooPilotEntity) event.getEntity());
    }

    @SubscribeEvent
    public static synchronized void onProxyLeaveWorld(EntityLeaveWorldEvent event) {
        // Leave events from any world other than the tracked one are ignored, because its entries
        // were already cleared on the switch.
        if (event == null
                || event.getWorld() != trackedWorld
                || !(event.getEntity() instanceof SusanooPilotEntity)) return;
        untrackProxy((SusanooPilotEntity) event.getEntity());
    }

    @SubscribeEvent
    public static synchronized void onWorldUnload(WorldEvent.Unload event) {
        // Unloading some other world leaves the caches untouched.
        if (event != null && event.getWorld() == trackedWorld) clearProxyCache();
    }

    @SubscribeEvent
    public static synchronized void onClientLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        // Logout and respawn also reset the input state through clearProxyCache.
        clearProxyCache();
    }

    @SubscribeEvent
    public static synchronized void onClientRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
        clearProxyCache();
    }

    /**
     * Compares by identity: any different ClientWorld instance empties both maps.
     */
    private static void synchronizeWorld(ClientWorld world) {
        if (trackedWorld == world) return;
        TRACKED_PROXIES.clear();
        PROXY_IDS_BY_OWNER.clear();
        trackedWorld = world;
    }

    private static void trackProxy(SusanooPilotEntity proxy) {
        // Rigs that are already removed or that sit in another world are not tracked. The most
        // recently joined rig per owner becomes that owner's cached entry.
        if (proxy == null || proxy.field_70128_L || proxy.field_70170_p != trackedWorld) return;
        TRACKED_PROXIES.put(proxy.func_145782_y(), proxy);
        UUID ownerId = proxy.getOwnerUuid();
        if (ownerId != null) PROXY_IDS_BY_OWNER.put(ownerId, proxy.func_145782_y());
    }

    private static void untrackProxy(SusanooPilotEntity proxy) {
        if (proxy == null) return;
        int proxyId = proxy.func_145782_y();
        // The two-argument remove only deletes the entry while it still maps to this exact
        // instance, so a newer entity under the same id is kept.
        TRACKED_PROXIES.remove(proxyId, proxy);
        UUID ownerId = proxy.getOwnerUuid();
        if (ownerId != null) PROXY_IDS_BY_OWNER.remove(ownerId, proxyId);
        // Also removes any owner entry still naming this id, even one stored under a UUID other
        // than the rig's current owner.
        PROXY_IDS_BY_OWNER.values().removeIf(id -> id == proxyId);
    }

    private static void clearProxyCache() {
        TRACKED_PROXIES.clear();
        PROXY_IDS_BY_OWNER.clear();
        // Until new join events arrive, TRACKED_PROXIES stays empty and every lookup returns null,
        // because nothing else refills it.
        trackedWorld = null;
        resetInputCache();
    }

    /**
     * A rig profile with a pilot room bone puts the player inside the rig model, so the player's
     * own model, nameplate and similar parts are hidden.
     */
    private static boolean usesRenderedPilotRoom(PlayerEntity player) {
        SusanooPilotEntity proxy = linkedProxy(player);
        if (proxy == null) return false;
        SusanooPilotedRigProfile profile = proxy.getPilotedRigProfile();
        return profile != null && profile.getPilotRoomBoneName() != null;
    }

    /**
     * Runs at HIGHEST priority even on events that are already cancelled. The HUD preview and
     * Tsukuyomi-pinned players are exempt, so they still draw.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onRenderPilotPlayer(RenderPlayerEvent.Pre event) {
        PlayerEntity player = event == null ? null : event.getPlayer();
        if (!IceeHudPreviewRenderContext.isActive()
                && !TsukuyomiPinnedPlayerRenderPolicy.isPinnedPlayer(player)
                && usesRenderedPilotRoom(player)) event.setCanceled(true);
    }

    /**
     * Applies the same hide rule at the RenderLivingEvent stage, for player entities only.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onRenderPilotLiving(RenderLivingEvent.Pre<?, ?> event) {
        if (event == null || !(event.getEntity() instanceof PlayerEntity)) return;
        PlayerEntity player = (PlayerEntity) event.getEntity();
        if (!IceeHudPreviewRenderContext.isActive()
                && !TsukuyomiPinnedPlayerRenderPolicy.isPinnedPlayer(player)
                && usesRenderedPilotRoom(player)) event.setCanceled(true);
    }

    /** Hides the nameplate of a player seated in a rendered pilot room. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEmbeddedPilotNameplate(RenderNameplateEvent event) {
        // A DENY result suppresses the nameplate; there is no HUD-preview or pinned-player
        // exemption here.
        if (event != null && event.getEntity() instanceof PlayerEntity
                && usesRenderedPilotRoom((PlayerEntity) event.getEntity())) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * True only for the local player, and only while a rig is linked.
     */
    public static boolean isLocalCockpit(PlayerEntity player) {
        Minecraft minecraft = Minecraft.func_71410_x();
        return minecraft != null && minecraft.field_71439_g == player && linkedProxy(player) != null;
    }

    /**
     * Held items, weapon effects and melee animation are all suppressed by the same test: a linked
     * rig exists.
     */
    public static boolean shouldSuppressPilotHeldItems(PlayerEntity player) {
        return player != null && linkedProxy(player) != null;
    }

    public static boolean shouldSuppressPilotWeaponEffects(LivingEntity effectOwner) {
        return effectOwner instanceof PlayerEntity
                && shouldSuppressPilotHeldItems((PlayerEntity) effectOwner);
    }

    public static boolean shouldSuppressPilotMeleeAnimation(PlayerEntity player) {
        return player != null && linkedProxy(player) != null;
    }

    /** Camera distance from the linked proxy's rig profile; 0 when no proxy is linked. */
    public static double thirdPersonDistance(PlayerEntity player) {
        // Reads the profile through forStage with the rig's current type and logical stage, rather
        // than through the rig's own profile getter.
        SusanooPilotEntity proxy = linkedProxy(player);
        if (proxy == null) return 0.0D;
        SusanooPilotedRigProfile profile = SusanooPilotedRigProfiles
                .forStage(proxy.getSusanooType(), proxy.getLogicalStage());
        return profile == null ? 0.0D : profile.getCameraDistance();
    }

    public static double adjustStageThreeCameraDistance(PlayerEntity player, double baseDistance) {
        // Players that are not client players keep the base distance, and a missing snapshot
        // counts as stage 0, so nothing changes.
        if (!(player instanceof AbstractClientPlayerEntity)) return baseDistance;
        PlayerSusanooVisualState.Snapshot visual = PlayerSusanooVisualState.get((AbstractClientPlayerEntity) player);
        return adjustStageThreeCameraDistance(
                baseDistance, visual == null ? 0 : visual.getStage());
    }

    /**
     * Example: a base distance of 4.0 at visible stage 3 gives 4.8; every other stage returns the
     * base unchanged.
     */
    public static double adjustStageThreeCameraDistance(double baseDistance, int visibleStage) {
        return visibleStage == 3
                ? baseDistance * STAGE_THREE_CAMERA_DISTANCE_MULTIPLIER
                : baseDistance;
    }

    public static double adjustStageThreeCameraHeight(PlayerEntity player, double baseHeight) {
        if (!(player instanceof AbstractClientPlayerEntity)) return baseHeight;
        PlayerSusanooVisualState.Snapshot visual = PlayerSusanooVisualState.get((AbstractClientPlayerEntity) player);
        return adjustStageThreeCameraHeight(
                baseHeight, visual == null ? 0 : visual.getStage());
    }

    /** Stage Three camera is solely a 3.0-block upward shift of the normal vertical view. */
    public static double adjustStageThreeCameraHeight(double baseHeight, int visibleStage) {
        // Example: a base height of 1.5 at stage 3 becomes 4.5.
        return visibleStage == 3 ? baseHeight + STAGE_THREE_CAMERA_HEIGHT_OFFSET : baseHeight;
    }

    /**
     * LOWEST priority with receiveCanceled means this runs last and cancels the first-person hand
     * while the local player sits in a cockpit, whatever earlier listeners did.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft != null && isLocalCockpit(minecraft.field_71439_g)) event.setCanceled(true);
    }

    /**
     * Acts only for the local player with no screen open, func_195544_aj true, and a linked stage
     * 5 rig in active perfect flight.
     */
    public static synchronized void observePerfectFlightMouseLook(ClientPlayerEntity player) {
        Minecraft minecraft = Minecraft.func_71410_x();
        SusanooPilotEntity proxy = player == null ? null : linkedProxy(player);
        if (minecraft == null || minecraft.field_71439_g != player
                || minecraft.field_71462_r != null || !minecraft.func_195544_aj()
                || proxy == null || !proxy.isPerfectFlightActive()
                || proxy.getLogicalStage() != 5) return;

        float yaw = player.field_70177_z;
        float pitch = player.field_70125_A;
        double bank = proxy.getPerfectFlightBankDegrees();
        // Non-finite yaw, pitch or bank are skipped, so the prediction is never fed NaN or
        // infinity.
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch) || !Double.isFinite(bank)) return;
        /* Feed the local look and the proxy's bank back as the predicted flight orientation. */
        PerfectSusanooFlightOrientation preview =
                PerfectSusanooFlightOrientation.fromMinecraftLookAndBank(yaw, pitch, bank);
        proxy.setPerfectFlightOrientationForPrediction(preview);
    }

    /** Adds the perfect-flight bank to the camera roll while flight is applied. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPerfectFlightCameraSetup(EntityViewRenderEvent.CameraSetup event) {
        Minecraft minecraft = Minecraft.func_71410_x();
        // Any missing client, local player, options or camera info ends the handler with the roll
        // unchanged.
        if (event == null || minecraft == null
                || minecraft.field_71439_g == null || minecraft.field_71474_y == null
                || event.getInfo() == null) return;
        // The rig may be null here; whether anything is applied is decided by the sample's
        // isApplied flag.
        SusanooPilotEntity proxy = linkedProxy(minecraft.field_71439_g);
        PerfectSusanooFlightRenderTransform.Rotation flight = PerfectSusanooFlightRenderTransform.sample(
                proxy, (float) event.getRenderPartialTicks());
        if (!flight.isApplied()) return;

        // The bank is added to the roll already set by earlier listeners; for example, a roll of 2
        // plus a bank of 15 gives 17.
        float completeRoll = event.getRoll() + flight.getCameraBankDegrees();
        event.setRoll(completeRoll);
        // If the camera info also implements the flight camera access interface, the final yaw,
        // pitch and roll are pushed into it directly.
        if (event.getInfo() instanceof PerfectSusanooFlightCameraAccess) {
            ((PerfectSusanooFlightCameraAccess) event.getInfo())
                    .iceeramen$applyPerfectSusanooFlightAngles(
                            event.getYaw(), event.getPitch(), completeRoll);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onPilotInput(InputUpdateEvent event) {
        PlayerEntity player = event == null ? null : event.getPlayer();
        // The toggle is consumed on every input update, even with no rig, so a press made while
        // not piloting is discarded.
        boolean flightTogglePressed = PerfectSusanooFlightClientKeyHandler.consumeFlightTogglePressed();
        SusanooPilotEntity proxy = linkedProxy(player);
        // Without a rig or movement input, every pending sample and input-cache field is reset.
        if (proxy == null || event.getMovementInput() == null) {
            resetInputCache();
            return;
        }
        // Without gameplay focus the axes are zero and jump and crouch are false, yet a pending
        // toggle still carries through.
        boolean gameplayFocus = hasGameplayFocus();
        float strafe = gameplayFocus
                ? MathHelper.func_76131_a(event.getMovementInput().field_78902_a, -1.0F, 1.0F) : 0.0F;
        float forward = gameplayFocus
                ? MathHelper.func_76131_a(event.getMovementInput().field_192832_b, -1.0F, 1.0F) : 0.0F;
        boolean jumping = gameplayFocus && event.getMovementInput().field_78901_c;
        boolean crouching = gameplayFocus && event.getMovementInput().field_228350_h_;
        // A toggle sampled earlier for the same rig, but not yet consumed by a tick, is kept, so a
        // second input update before the tick cannot lose it.
        boolean pendingToggle = flightTogglePressed
                || (sampledControls != null
                && lastInputProxyId == proxy.func_145782_y()
                && sampledControls.toggle);
        // Strafe and forward are clamped to -1..1, yaw is wrapped and pitch clamped to -90..90.
        // The sequence of 1 and sprint false are not used, because stepOwnedBody rebuilds the
        // frame.
        sampledControls = new SusanooMovementFrame(
                1, strafe, forward,
                MathHelper.func_76142_g(player.field_70177_z),
                MathHelper.func_76131_a(player.field_70125_A, -90.0F, 90.0F),
                jumping, crouching, false, pendingToggle);
        lastInputProxyId = proxy.func_145782_y();
    }

    @SubscribeEvent
    public static void onLocalPlayerTick(TickEvent.PlayerTickEvent event) {
        Minecraft minecraft = Minecraft.func_71410_x();
        // Only the END phase of the local player's own tick; the player is re-snapped after their
        // own movement so the position follows the rig.
        if (event == null || event.phase != TickEvent.Phase.END
                || minecraft == null || event.player != minecraft.field_71439_g) return;
        SusanooPilotEntity proxy = linkedProxy(event.player);
        if (proxy == null) return;
        anchorLocalPlayer(event.player, proxy);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event == null || event.phase != TickEvent.Phase.END) return;
        // Runs every tick end, before and regardless of the local-player and rig checks.
        PerfectSusanooFlightClientKeyHandler.observeBlockedInputState();
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71439_g == null) return;
        SusanooPilotEntity proxy = linkedProxy(minecraft.field_71439_g);
        if (proxy == null) return;
        // Order matters: the rig is stepped first, then the player is anchored to its new
        // position, then mouse look is sampled again for the flight prediction.
        stepOwnedBody(minecraft.field_71439_g, proxy);
        anchorLocalPlayer(minecraft.field_71439_g, proxy);
        /* Re-sample the mouse look after the body has been stepped and the player anchored. */
        if (proxy.isPerfectFlightActive()) observePerfectFlightMouseLook(minecraft.field_71439_g);
    }

    private static void stepOwnedBody(PlayerEntity player, SusanooPilotEntity proxy) {
        // A sample is used only if it was taken for this same rig id; otherwise the axes and
        // buttons fall to zero and false.
        SusanooMovementFrame sample = lastInputProxyId == proxy.func_145782_y() ? sampledControls : null;
        boolean focused = hasGameplayFocus();
        SusanooMovementFrame frame = new SusanooMovementFrame(
                takePilotInputSequence(),
                focused && sample != null ? sample.strafe : 0.0F,
                focused && sample != null ? sample.forward : 0.0F,
                MathHelper.func_76142_g(player.field_70177_z),
                MathHelper.func_76131_a(player.field_70125_A, -90.0F, 90.0F),
                focused && sample != null && sample.jump,
                focused && sample != null && sample.crouch,
                focused && player.func_70051_ag(),
                focused && sample != null && sample.toggle);
        // Cleared so that a tick with no new input update sends zeroed controls instead of
        // repeating the last ones.
        sampledControls = null;
        proxy.acceptMovementFrame(frame);
        // Without local owner authority, the frame is still given to the rig but the tick is
        // neither completed nor sent.
        if (!proxy.isLocalOwnerAuthority()) return;
        proxy.completeLocalMovementTick();
        // The report is captured after completeLocalMovementTick, so it reflects the tick just
        // stepped.
        IceeramenMod.PACKET_HANDLER.sendToServer(
                new SusanooMovementNetwork.OwnerMove(
                frame, proxy.captureOwnerMovementReport()));
    }

    public static void anchorLocalPlayer(PlayerEntity player, SusanooPilotEntity proxy) {
        // The cockpit position depends on the player's yaw, head yaw and pitch, and on whether the
        // rig is crouching.
        Vector3d cockpit = SusanooPilotCockpitPosition.resolve(
                proxy, player.field_70177_z, player.field_70759_as, player.field_70125_A,
                proxy.func_213283_Z() == Pose.CROUCHING);
        player.func_70107_b(cockpit.field_72450_a, cockpit.field_72448_b, cockpit.field_72449_c);
        // Copies the rig's motion and ground flag, so the snapped player does not keep motion or
        // ground state of their own.
        player.func_213317_d(proxy.func_213322_ci());
        ((EntityOnGroundAccessor) player).iceeramen$setOnGround(proxy.func_233570_aj_());
        // The rig's crouch is mirrored onto the player, except during perfect flight, where the
        // player always stands.
        boolean crouching = !proxy.isPerfectFlightActive()
                && proxy.func_213283_Z() == Pose.CROUCHING;
        player.func_213301_b(crouching ? Pose.CROUCHING : Pose.STANDING);
        player.func_226284_e_(crouching);
        // Fall distance is zeroed on each snap so repeated teleports never build up fall damage.
        player.field_70143_R = 0.0F;
    }

    private static boolean hasGameplayFocus() {
        Minecraft minecraft = Minecraft.func_71410_x();
        return minecraft != null && minecraft.field_71462_r == null
                && minecraft.func_195544_aj();
    }

    private static void resetInputCache() {
        lastInputProxyId = -1;
        lastStrafeBits = 0;
        lastForwardBits = 0;
        lastJumping = false;
        lastCrouching = false;
        lastSprinting = false;
        lastFlightTogglePressed = false;
        lastInputTick = Long.MIN_VALUE;
        // Dropping the sample keeps a stale toggle or axis from being applied to the next rig.
        sampledControls = null;
    }

    private static int takePilotInputSequence() {
        // Wraps at one billion: after 1000000000 the next value is 1, so the counter never
        // overflows and never returns 0 or a negative value.
        nextPilotInputSequence = nextPilotInputSequence >= 1000000000
                ? 1 : nextPilotInputSequence + 1;
        return nextPilotInputSequence;
    }

}
