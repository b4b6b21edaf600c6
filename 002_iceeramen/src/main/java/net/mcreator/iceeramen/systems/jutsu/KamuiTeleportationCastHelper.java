package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.UchihaKakashiObitoCombo;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Obito's Kamui: Teleportation. After a wind-up the caster enters the Kamui space, taking pull targets
 * along when crouching. Recasting while crouched inside the Kamui space opens an exit vortex.
 *
 * Costs 300 chakra after the cast gates pass and starts a 2-minute cooldown at cast. A cancelled
 * wind-up or a failed entry puts the slot on a 30-second cancel cooldown instead.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KamuiTeleportationCastHelper {
	private KamuiTeleportationCastHelper() {
	}

	public static final String REQUIREMENT_ID = "uchiha_obito_kamui_teleportation";
	public static final String UNLOCK_ID = "iceeramen:uchiha_obito_kamui_teleportation_unlock";
	public static final String SELECTED_MOVE = "Kamui Teleportation";
	public static final String ICON = "textures/jutsu/obito/kamui_teleportation.png";

	public static final String VORTEX_STATUS_ID = "kamui_vortex";
	public static final double CHAKRA_COST = 300.0;
	public static final int COOLDOWN_TICKS = 2400; // 2 minutes
	// If the wind-up is cancelled, the slot goes on this shorter cooldown.
	public static final int CANCEL_COOLDOWN_TICKS = 600; // 30 seconds
	public static final int ACTIVATION_TICKS = 100;
	// The first 2 seconds of the 5-second wind-up leave the caster vulnerable; phasing covers the rest.
	// The share stays 40% when the wind-up is shortened.
	public static final int VULNERABLE_TICKS = 40;
	// Obito/Kakashi combo wind-up: 3.75s instead of 5s, with the vulnerable opening shrinking to 1.5s.
	public static final int QUICK_ACTIVATION_TICKS = 75;
	public static final String QUICK_VORTEX_STATUS_ID = "kamui_vortex_quick";
	public static final int JP_COST = 6;
	static final String FORMING_MESSAGE = "The Kamui space is still forming. Try again in a moment.";

	private static final class Activation {
		private final long startTick;
		private final int slot;
		private boolean pullArmed;
		private boolean phasing;
		private final int windUpTicks;
		private final int vulnerableTicks;

		private final KamuiFieldAbsorption.Tracker fields = new KamuiFieldAbsorption.Tracker();

		private Activation(long startTick, int slot, boolean pullArmed, int windUpTicks) {
			this.startTick = startTick;
			this.slot = slot;
			this.pullArmed = pullArmed;
			this.windUpTicks = windUpTicks;
			// Scales the vulnerable opening with the wind-up, 40 * 75 / 100 = 30 ticks for the
			// quick wind-up. The product stays within int range before the float division.
			this.vulnerableTicks = Math.round(VULNERABLE_TICKS * windUpTicks / (float) ACTIVATION_TICKS);
		}

		private boolean quick() {
			// Any wind-up shorter than the standard 100 ticks counts as quick. Quick casts get the
			// extra status visual and the quick sound.
			return windUpTicks < ACTIVATION_TICKS;
		}
	}

	/** Keyed by the caster's UUID. */
	private static final Map<UUID, Activation> ACTIVATIONS = new HashMap<>();

	// Recasting Kamui Teleportation while inside the Kamui space opens an exit vortex.
	public static final String EXIT_VORTEX_STATUS_ID = "kamui_vortex_exit";
	public static final int EXIT_TICKS = 40;
	// The first second of the exit vortex leaves the caster vulnerable; phasing covers the rest.
	public static final int EXIT_VULNERABLE_TICKS = 20;

	private static final class Exit {
		private final long startTick;
		private boolean phasing;

		private Exit(long startTick) {
			this.startTick = startTick;
		}
	}

	/** Keyed by the caster's UUID. */
	private static final Map<UUID, Exit> EXITS = new HashMap<>();

	static final String LEAVE_EARLY_HINT =
			"Crouch and cast Kamui Teleportation to leave the Kamui space early.";

	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext cast = JutsuCastContext.require(context, SELECTED_MOVE, REQUIREMENT_ID);
		ServerPlayerEntity owner = cast.getPlayer();
		// These gates refuse without a message of their own, so the caller's generic failure
		// message still shows.
		if (!KamuiIntangibilityCastHelper.isOwnerAuthorized(owner, cast.getRequirement())
				|| DeepForestEmergenceCastHelper.isCastingAnchored(owner)
				|| JutsuCombatService.blocksJutsuForLiveExclusiveLockout(owner, REQUIREMENT_ID) || KamuiPhasing.isPhased(owner)
				|| isActivating(owner)) {
			return false;
		}
		if (!KamuiIntangibilityCastHelper.hasKamuiEye(owner, REQUIREMENT_ID)) {
			return refuse(owner, cast, "Kamui requires your Mangekyo Sharingan to be active.");
		}
		String blocked = KamuiSpace.blockedReason(owner);
		if (blocked != null) return refuse(owner, cast, blocked);
		ServerWorld world = (ServerWorld) owner.field_70170_p;
		if (!KamuiArenaBuilder.isReady(world)) {
			return refuse(owner, cast, FORMING_MESSAGE);
		}
		// Charge only once every cast-time gate has passed.
		if (!cast.spendChakra(CHAKRA_COST)) return false;
		cast.setCooldown(COOLDOWN_TICKS);

		Activation activation = new Activation(
				world.func_82737_E(), cast.getSlot(), owner.func_225608_bj_(), windUpTicks(owner));
		ACTIVATIONS.put(owner.func_110124_au(), activation);
		// The first hold covers the whole wind-up plus a 40-tick margin, 140 ticks normally or 115
		// for the quick wind-up.
		KamuiArenaBuilder.holdChunks(world, activation.windUpTicks + VULNERABLE_TICKS);
		if (activation.quick()) {
			// The quick status is sent alongside the standard one, never instead of it. Commit and
			// cancel clear both.
			IceeMenuNetwork.sendStatusVisual(owner, QUICK_VORTEX_STATUS_ID, true, 0);
		}
		IceeMenuNetwork.sendStatusVisual(owner, VORTEX_STATUS_ID, true, 0);
		KamuiSounds.playOn(owner, windUpSound(activation), 2.0F, 1.0F);
		return true;
	}

	private static boolean refuse(ServerPlayerEntity owner, JutsuCastContext cast, String message) {
		owner.func_146105_b(new StringTextComponent(message), true);
		// The exact reason was already shown, so skip the generic failure message.
		cast.suppressFailureMessage();
		return false;
	}

	/**
	 * Recasting while inside the Kamui space starts the exit vortex (crouching required). Returns true
	 * when the recast was handled here.
	 */
	public static boolean dismissRecast(ServerPlayerEntity player, String requirementId) {
		// Only the server side handles the recast; the client side always falls through.
		if (!REQUIREMENT_ID.equals(requirementId) || player == null || player.field_70170_p == null
				|| player.field_70170_p.field_72995_K) return false;
		// A recast during a running exit is consumed, so it neither restarts the exit nor casts
		// again.
		if (EXITS.containsKey(player.func_110124_au())) return true;
		// Returning false outside the Kamui space lets the normal cast path run.
		if (!KamuiSpace.isInKamui(player)) return false;
		if (!player.func_225608_bj_()) {
			player.func_146105_b(new StringTextComponent(LEAVE_EARLY_HINT), true);
			return true;
		}
		// An unauthorized player falls through to the normal cast, which refuses on the same
		// check.
		if (!KamuiIntangibilityCastHelper.isOwnerAuthorized(player,
				JutsuRequirementRegistry.get(REQUIREMENT_ID))) return false;
		if (CombatControlStatusSystem.isJutsuSilenced(player)) {
			player.func_146105_b(new StringTextComponent(
					CombatControlStatusSystem.getSilenceMessage(player)), true);
			return true;
		}
		if (!UchihaJutsuCastHelper.isObitoMangekyoOrEmsActive(player)) {
			player.func_146105_b(new StringTextComponent("Kamui requires your Mangekyo Sharingan to be active."), true);
			return true;
		}
		// Opening the exit costs no chakra and sets no cooldown.
		EXITS.put(player.func_110124_au(), new Exit(player.field_70170_p.func_82737_E()));
		IceeMenuNetwork.sendStatusVisual(player, EXIT_VORTEX_STATUS_ID, true, 0);
		KamuiSounds.playOn(player, KamuiSounds.VORTEX_EXIT, 1.5F, 1.0F);
		return true;
	}

	/** True while the entity's exit vortex is running on the server. */
	public static boolean isExiting(@Nullable Entity entity) {
		return entity != null && !entity.field_70170_p.field_72995_K && EXITS.containsKey(entity.func_110124_au());
	}

	public static boolean blocksOtherCasts(@Nullable Entity entity) {
		return isActivating(entity) || isExiting(entity);
	}

	/**
	 * Runs the exit vortex: phasing starts after the vulnerable first second, and the caster leaves
	 * the Kamui space once the exit has elapsed.
	 */
	@SubscribeEvent
	public static void onExitTick(TickEvent.PlayerTickEvent event) {
		// Bails out cheaply while no exit is running anywhere.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity) || EXITS.isEmpty()) return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		Exit exit = EXITS.get(player.func_110124_au());
		if (exit == null) return;
		// The caster left the Kamui space some other way, so the exit ends with no message.
		if (!KamuiSpace.isInKamui(player)) {
			endExit(player, exit, "");
			return;
		}
		String interrupt = exitInterruptReason(player);
		if (interrupt != null) {
			endExit(player, exit, interrupt);
			return;
		}
		long elapsed = player.field_70170_p.func_82737_E() - exit.startTick;
		// Phasing lasts a little past the remaining exit time.
		if (!exit.phasing && elapsed >= EXIT_VULNERABLE_TICKS) {
			exit.phasing = true;
			// Phasing starts at tick 20 and lasts 40 - 20 + 10 = 30 ticks, so it outlives the exit
			// at tick 40 and is ended explicitly there.
			KamuiPhasing.begin(player, EXIT_TICKS - EXIT_VULNERABLE_TICKS + 10, REQUIREMENT_ID);
		}
		if (elapsed >= EXIT_TICKS) {
			EXITS.remove(player.func_110124_au());
			IceeMenuNetwork.sendStatusVisual(player, EXIT_VORTEX_STATUS_ID, false, 0);
			// Phasing ends before the caster is moved out.
			KamuiPhasing.end(player);
			KamuiSpace.leaveEarly(player);
		}
	}

	/** Empty means the player is dead or disconnected; null means the exit may continue. */
	@Nullable
	static String exitInterruptReason(ServerPlayerEntity player) {
		// A dead or disconnected player gets an empty reason, and endExit then shows nothing.
		if (player.field_70128_L || !player.func_70089_S() || player.field_71135_a == null) return "";
		if (CombatControlStatusSystem.isJutsuSilenced(player)) return "Kamui was interrupted.";
		if (!UchihaJutsuCastHelper.isObitoMangekyoOrEmsActive(player)) return "Kamui requires your Mangekyo Sharingan to be active.";
		return null;
	}

	private static void endExit(ServerPlayerEntity player, Exit exit, String message) {
		EXITS.remove(player.func_110124_au());
		IceeMenuNetwork.sendStatusVisual(player, EXIT_VORTEX_STATUS_ID, false, 0);
		KamuiSounds.stop(player, KamuiSounds.VORTEX_EXIT);
		if (exit.phasing) KamuiPhasing.end(player);
		if (message != null && !message.isEmpty() && player.func_70089_S() && player.field_71135_a != null) {
			player.func_146105_b(new StringTextComponent(message), true);
		}
	}

	public static boolean isActivating(@Nullable Entity entity) {
		return entity != null && !entity.field_70170_p.field_72995_K && ACTIVATIONS.containsKey(entity.func_110124_au());
	}

	/** Wind-up age in ticks; -1 while not winding up. */
	public static int activationTicks(@Nullable Entity entity) {
		Activation activation = entity == null ? null : ACTIVATIONS.get(entity.func_110124_au());
		// Clamped so the age is never negative, even if world time is below the start tick.
		return activation == null ? -1 : (int) Math.max(0L, entity.field_70170_p.func_82737_E() - activation.startTick);
	}

	/** Wind-up length, shorter when the caster owns the Obito/Kakashi combo. */
	public static int windUpTicks(@Nullable Entity entity) {
		return UchihaKakashiObitoCombo.ownsBoth(entity) ? QUICK_ACTIVATION_TICKS : ACTIVATION_TICKS;
	}

	/** True once the vulnerable opening of the wind-up has passed. */
	public static boolean isAbsorbing(@Nullable Entity entity) {
		Activation activation = entity == null ? null : ACTIVATIONS.get(entity.func_110124_au());
		// Absorbing starts at tick 40 of a standard wind-up and tick 30 of a quick one.
		return activation != null && activationTicks(entity) >= activation.vulnerableTicks;
	}

	/**
	 * Empty means a normal teardown (dead or disconnected), non-empty is a real in-world interrupt and
	 * null means the wind-up may continue.
	 */
	@Nullable
	static String interruptReason(ServerPlayerEntity owner) {
		// Teardown gives an empty string so cancel skips both the message and the cancel cooldown.
		if (owner.field_70128_L || !owner.func_70089_S() || owner.field_71135_a == null) return "";
		if (CombatControlStatusSystem.isJutsuSilenced(owner)) return "Kamui was interrupted.";
		if (!KamuiIntangibilityCastHelper.hasKamuiEye(owner, REQUIREMENT_ID)) return "Kamui requires your Mangekyo Sharingan to be active.";
		// A location that now blocks Kamui cancels the wind-up.
		return KamuiSpace.blockedReason(owner);
	}

	/**
	 * Runs each tick of a wind-up: checks interrupts, starts phasing after the vulnerable opening,
	 * absorbs nearby fields and enters the Kamui space when the wind-up ends.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Phase END with an empty map returns at once, so players not winding up cost one map
		// check.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity) || ACTIVATIONS.isEmpty()) return;
		ServerPlayerEntity owner = (ServerPlayerEntity) event.player;
		Activation activation = ACTIVATIONS.get(owner.func_110124_au());
		if (activation == null) return;

		String interrupt = interruptReason(owner);
		if (interrupt != null) {
			cancel(owner, activation, interrupt);
			return;
		}

		// Crouching at any point during the wind-up arms the pull.
		if (owner.func_225608_bj_()) activation.pullArmed = true;
		ServerWorld world = (ServerWorld) owner.field_70170_p;
		// Keep the arena chunks loaded while winding up.
		KamuiArenaBuilder.holdChunks(world, VULNERABLE_TICKS);
		long elapsed = world.func_82737_E() - activation.startTick;
		if (!activation.phasing && elapsed >= activation.vulnerableTicks) {
			activation.phasing = true;
			// Phasing lasts 100 - 40 + 10 = 70 ticks, or 75 - 30 + 10 = 55 for the quick wind-up.
			// Commit ends it explicitly.
			KamuiPhasing.begin(
					owner, activation.windUpTicks - activation.vulnerableTicks + 10,
					REQUIREMENT_ID);
		}

		// Fields are absorbed within 2 blocks of the centre of the caster's bounding box.
		Vector3d watchZone = owner.func_174813_aQ().func_189972_c();
		KamuiFieldAbsorption.tick(world, owner, watchZone, 2.0D, activation.fields);

		// Enter the Kamui space once the wind-up has elapsed.
		if (elapsed >= activation.windUpTicks) commit(owner, activation);
	}

	private static void commit(ServerPlayerEntity owner, Activation activation) {
		// Removed first, so isActivating is already false while the Kamui space is entered.
		ACTIVATIONS.remove(owner.func_110124_au());
		IceeMenuNetwork.sendStatusVisual(owner, VORTEX_STATUS_ID, false, 0);
		if (activation.quick()) {
			IceeMenuNetwork.sendStatusVisual(owner, QUICK_VORTEX_STATUS_ID, false, 0);
		}
		// Phasing ends before entry, so the caster is not still phased inside the Kamui space.
		KamuiPhasing.end(owner);
		// Pull targets are collected only if the caster crouched at some point in the wind-up.
		Map<ServerPlayerEntity, KamuiSpace.Role> pulled = activation.pullArmed
				? KamuiSpace.collectPullTargets(owner)
				: Collections.<ServerPlayerEntity, KamuiSpace.Role>emptyMap();
		// A failed entry still costs the cancel cooldown.
		if (!KamuiSpace.enter(owner, pulled)) {
			owner.func_146105_b(new StringTextComponent("Kamui failed to open."), true);
			// Only the slot cooldown is shortened here; the 300 chakra stays spent.
			applyCancelCooldown(owner, activation);
		}
	}

	private static void cancel(ServerPlayerEntity owner, Activation activation, String message) {
		ACTIVATIONS.remove(owner.func_110124_au());
		// Visuals and sounds go out only from the server side.
		if (owner.field_70170_p != null && !owner.field_70170_p.field_72995_K) {
			IceeMenuNetwork.sendStatusVisual(owner, VORTEX_STATUS_ID, false, 0);
			if (activation.quick()) {
				IceeMenuNetwork.sendStatusVisual(owner, QUICK_VORTEX_STATUS_ID, false, 0);
			}
			KamuiSounds.stop(owner, windUpSound(activation));
		}
		if (activation.phasing) KamuiPhasing.end(owner);
		// A dead or disconnected caster keeps the full cast cooldown and gets no message.
		if (!owner.func_70089_S() || owner.field_71135_a == null) return;
		applyCancelCooldown(owner, activation);
		if (message != null && !message.isEmpty()) owner.func_146105_b(new StringTextComponent(message), true);
	}

	private static ResourceLocation windUpSound(Activation activation) {
		return activation.quick() ? KamuiSounds.VORTEX_WINDUP_QUICK : KamuiSounds.VORTEX_WINDUP;
	}

	/** Puts the cast's slot on the shorter cancel cooldown. */
	private static void applyCancelCooldown(ServerPlayerEntity owner, Activation activation) {
		JutsuRequirement requirement = JutsuRequirementRegistry.get(REQUIREMENT_ID);
		// With no registered requirement the slot keeps its existing cooldown.
		if (requirement != null) {
			JutsuCombatService.setModernCooldown(owner, activation.slot, requirement, CANCEL_COOLDOWN_TICKS);
		}
	}

	/** Sends running vortex visuals to players who start tracking the caster. */
	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		Entity target = event.getTarget();
		if (event.getPlayer() instanceof ServerPlayerEntity && isActivating(target)) {
			// The quick status goes out first, matching the order used at cast.
			if (ACTIVATIONS.get(target.func_110124_au()).quick()) {
				IceeMenuNetwork.sendStatusVisualTo((ServerPlayerEntity) event.getPlayer(), target,
						QUICK_VORTEX_STATUS_ID, true, 0);
			}
			// Sends the wind-up age so the late watcher's visual joins mid-wind-up.
			IceeMenuNetwork.sendStatusVisualTo(
					(ServerPlayerEntity) event.getPlayer(), target, VORTEX_STATUS_ID, true,
					Math.max(0, activationTicks(target)));
		}
		Exit exit = target == null ? null : EXITS.get(target.func_110124_au());
		if (event.getPlayer() instanceof ServerPlayerEntity && exit != null) {
			IceeMenuNetwork.sendStatusVisualTo(
					(ServerPlayerEntity) event.getPlayer(), target, EXIT_VORTEX_STATUS_ID, true,
					(int) Math.max(0L, Math.min(EXIT_TICKS, target.field_70170_p.func_82737_E() - exit.startTick)));
		}
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		// A cancelled death keeps the wind-up or exit running.
		if (!(event.getEntityLiving() instanceof ServerPlayerEntity) || event.isCanceled()) return;
		// Death drops the state with no cancel cooldown, leaving the full cast cooldown in place.
		Activation activation = ACTIVATIONS.remove(event.getEntityLiving().func_110124_au());
		if (activation != null) {
			IceeMenuNetwork.sendStatusVisual(event.getEntityLiving(), VORTEX_STATUS_ID, false, 0);
			if (activation.quick()) {
				IceeMenuNetwork.sendStatusVisual(event.getEntityLiving(), QUICK_VORTEX_STATUS_ID, false, 0);
			}
			KamuiSounds.stop(event.getEntityLiving(), windUpSound(activation));
		}
		if (EXITS.remove(event.getEntityLiving().func_110124_au()) != null) {
			IceeMenuNetwork.sendStatusVisual(event.getEntityLiving(), EXIT_VORTEX_STATUS_ID, false, 0);
			KamuiSounds.stop(event.getEntityLiving(), KamuiSounds.VORTEX_EXIT);
		}
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// A disconnect just drops the tracked state, without a cancel cooldown.
		ACTIVATIONS.remove(event.getPlayer().func_110124_au());
		EXITS.remove(event.getPlayer().func_110124_au());
	}

	/** Leaving for any dimension other than the overworld cancels a wind-up in progress. */
	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity)) return;
		// A move into the overworld keeps the wind-up running.
		if (event.getTo() == World.field_234918_g_) return;
		Activation activation = ACTIVATIONS.get(event.getPlayer().func_110124_au());
		// An empty message cancels silently but still applies the cancel cooldown to a live,
		// connected caster.
		if (activation != null) cancel((ServerPlayerEntity) event.getPlayer(), activation, "");
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// The static maps would otherwise keep entries from a stopped server into the next one in
		// the same process.
		ACTIVATIONS.clear();
		EXITS.clear();
	}
}
