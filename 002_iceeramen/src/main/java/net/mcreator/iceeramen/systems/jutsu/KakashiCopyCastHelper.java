/*
 * Lets a player with an active Sharingan or Mangekyo reuse a move that an aimed-at entity cast
 * recently, by running that move's own registered handler under the player's slot. cast filters
 * targets through copyableEntry and isCopyable. It grants copy authority before the borrowed
 * onPress, revokes it on refusal or exception, and records a successful copy in cast history. A
 * copied move whose handler overrides onRelease is parked in HOLDS with a release tick, and the
 * player tick handler fires that release later; death, logout and server stop drop pending holds.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCastHandler;
import net.mcreator.iceeramen.systems.progression.JutsuCastHistory;
import net.mcreator.iceeramen.systems.progression.JutsuCastRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuExecutor;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Sharingan Copy: owns targeting, active-eye validation, copied cast invocation, cooldown, and
 * temporary holding for copied moves that have a release step.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KakashiCopyCastHelper {
	public static final String REQUIREMENT_ID = "uchiha_kakashi_copy";
	public static final String UNLOCK_ID = "iceeramen:" + REQUIREMENT_ID + "_unlock";
	public static final String SELECTED_MOVE = "Sharingan Copy";
	public static final String ICON = "textures/jutsu/kakashi/sharingan_copy.png";
	/**
	 * 600 ticks, which is 30 seconds at 20 ticks per second; it is set on the Sharingan Copy
	 * context, not on the copied move.
	 */
	public static final int COOLDOWN_TICKS = 20 * 30;
	public static final int JP_COST = 4;
	public static final double RANGE = 24.0D;
	/**
	 * 1200 ticks: how far back copyableEntry looks in a target's cast history.
	 */
	public static final int RECENT_CAST_TICKS = 60 * 20;
	public static final int DEFAULT_HOLD_TICKS = 2 * 20;
	static final String EYE_REQUIRED_MESSAGE = "Sharingan Copy needs your Sharingan active.";
	static final String NOTHING_MESSAGE = "No jutsu to copy: look at someone who recently used one.";

	/**
	 * Hold window per copied held move before it is force-released; moves not listed use
	 * {@link #DEFAULT_HOLD_TICKS}.
	 */
	private static final Map<String, Integer> HOLD_TICKS = new HashMap<>();
	static {
		// HOLD_TICKS is declared above this block, so the map already exists when these puts run
		// during class initialization.
		holdWindow("boil_skilled_mist", 100);
		holdWindow("dust_primitive_world_cube", 44);
		holdWindow("ice_shattering_ice_spear", 160);
		holdWindow("lava_release_scorching_stream_rock", 60);
		holdWindow("shino_aburame_kikaichu_sphere", 80);
		holdWindow("kaguya_finger_bullets", 80);
		holdWindow("rinnegan_flaming_arrow_warhead", 200);
		holdWindow("rinnegan_chakra_absorption", 160);
		holdWindow("rinnegan_almighty_push", 124);
		holdWindow("itachi_amatersu_fireball", 100);
		holdWindow("sasuke_uchiha_amaterasu_flame_control", 200);
		holdWindow("naruto_uzumaki_multi_shadow_clone", 72);
	}

	/**
	 * Press routes to cast. Release never ends a hold itself; it only reports true while a hold is
	 * pending, and onPlayerTick later calls the copied handler's onRelease.
	 */
	public static final JutsuCastHandler HANDLER = new JutsuCastHandler() {
		@Override
		public boolean onPress(JutsuCastContext context) {
			return KakashiCopyCastHelper.cast(context);
		}

		@Override
		public boolean onRelease(JutsuCastContext context) {
			return context != null && HOLDS.containsKey(context.getPlayer().func_110124_au());
		}
	};

	private KakashiCopyCastHelper() {
	}

	public static boolean cast(JutsuCastContext rawContext) {
		JutsuCastContext context = JutsuCastContext.require(rawContext, SELECTED_MOVE, REQUIREMENT_ID);
		ServerPlayerEntity player = context.getPlayer();
		// A new copy is refused while a previous copied move still waits for its forced release,
		// so a player has at most one hold.
		if (!KamuiIntangibilityCastHelper.isOwnerAuthorized(player, context.getRequirement())
				|| HOLDS.containsKey(player.func_110124_au())) {
			return false;
		}
		if (!hasCopyEye(player)) {
			return refuse(player, context, EYE_REQUIRED_MESSAGE);
		}

		// The filter admits only entities other than the caster that have a copyable recent cast,
		// so aiming passes over entities with nothing to copy.
		LivingEntity target = AimedTargetingSupport.findTarget(
				player, RANGE, 0.28D, 2.0D,
				candidate -> candidate != player && copyableEntry(candidate) != null);
		// copyableEntry is read again for the chosen entity because findTarget returns only the
		// entity.
		JutsuCastHistory.Entry recent = target == null ? null : copyableEntry(target);
		if (recent == null) {
			return refuse(player, context, NOTHING_MESSAGE);
		}

		JutsuRequirement copied = JutsuRequirementRegistry.get(recent.requirementId);
		JutsuCastHandler handler = JutsuCastRegistry.get(recent.requirementId);
		if (copied == null || handler == null) {
			return refuse(player, context, NOTHING_MESSAGE);
		}

		// Authority is granted before the borrowed onPress. It is revoked on refusal or exception,
		// and left in place after success.
		JutsuCopyAuthority.grant(player, copied.getId());
		// The copied context keeps the Sharingan Copy slot but carries the copied requirement.
		JutsuCastContext copiedContext = new JutsuCastContext(player, context.getSlot(), copied);
		boolean accepted;
		try {
			accepted = handler.onPress(copiedContext);
		} catch (RuntimeException exception) {
			JutsuCopyAuthority.revoke(player);
			throw exception;
		}
		if (!accepted) {
			JutsuCopyAuthority.revoke(player);
			// The generic line is skipped only if the copied handler already asked to suppress its
			// own failure message; the outer context is suppressed either way, so no second
			// message follows.
			if (!copiedContext.shouldSuppressFailureMessage()) {
				player.func_146105_b(new StringTextComponent(
						"Couldn't copy " + copied.getDisplayName() + "."), true);
			}
			context.suppressFailureMessage();
			return false;
		}

		context.setCooldown(COOLDOWN_TICKS);
		// Recording under the copier makes the copier a copyable target for others within the
		// recent-cast window.
		JutsuCastHistory.record(player, copied.getId());
		if (isHeld(handler)) {
			// Example: copying ice_shattering_ice_spear at game time 1000 gives releaseAt 1160; an
			// unlisted held move would get 1040.
			HOLDS.put(player.func_110124_au(), new Hold(context.getSlot(), copied,
					player.field_70170_p.func_82737_E() + holdTicks(copied.getId())));
		}
		player.func_146105_b(new StringTextComponent("Copied " + copied.getDisplayName() + "."), true);
		JutsuSoundHelper.playSharinganEquip(player);
		return true;
	}

	private static boolean refuse(ServerPlayerEntity player, JutsuCastContext context, String message) {
		player.func_146105_b(new StringTextComponent(message), true);
		context.suppressFailureMessage();
		return false;
	}

	static boolean hasCopyEye(ServerPlayerEntity player) {
		return DojutsuStateSystem.isBaseSharinganActive(player)
				|| UchihaJutsuCastHelper.isMangekyoActive(player);
	}

	@Nullable
	static JutsuCastHistory.Entry copyableEntry(LivingEntity target) {
		// Only the single entry lastWithin returns is checked, and it is rejected as a whole if it
		// is not copyable.
		JutsuCastHistory.Entry entry =
				JutsuCastHistory.lastWithin(target, RECENT_CAST_TICKS);
		return entry != null && isCopyable(entry.requirementId) ? entry : null;
	}

	public static boolean isCopyable(@Nullable String requirementId) {
		// Sharingan Copy itself is never copyable, so copiers cannot copy the copy move.
		if (requirementId == null || REQUIREMENT_ID.equals(requirementId)) return false;
		JutsuRequirement requirement = JutsuRequirementRegistry.get(requirementId);
		// The move needs a registered requirement and cast handler, a jutsu slot, and must be
		// active, implemented and not a placeholder.
		if (requirement == null
				|| JutsuCastRegistry.get(requirementId) == null
				|| !"jutsu".equals(requirement.getSlotType())
				|| requirement.isPassiveOnly()
				|| !requirement.isImplemented()
				|| requirement.isPlaceholder()) {
			return false;
		}
		String category = requirement.getCategory();
		if ("mode".equals(category)
				|| "tailed_beast".equals(category)
				|| "archived_clan".equals(category)) {
			return false;
		}
		if (JutsuTreeRegistry.getNodeForRequirement(requirementId) == null) {
			return false;
		}
		return !TailedBeastModeSystem.isTailedBeastRequirement(requirementId)
				&& !SusanooWeaponRegistry.isWeaponRequirement(requirementId)
				&& !isSummon(requirementId)
				&& !needsOwnMode(requirementId);
	}

	static boolean isSummon(String requirementId) {
		return "rinnegan_six_paths_technique".equals(requirementId)
				|| "rinnegan_gedo_mazo_summon".equals(requirementId)
				|| KingOfHellLifecycle.Variant.forId(requirementId) != null
				|| AnimalKind.forId(requirementId) != null
				|| "sage_gamakichi_summon".equals(requirementId)
				|| "sage_gamabunta_summon".equals(requirementId)
				|| "sage_manda_summon".equals(requirementId)
				|| "sage_dragon_summon".equals(requirementId)
				|| "sage_wood_golem_summon".equals(requirementId);
	}

	static boolean needsOwnMode(String requirementId) {
		return "susanoo".equals(requirementId)
				|| "tenseigan_silver_wheel_rebirth".equals(requirementId)
				|| "tenseigan_rebirth_barrage".equals(requirementId)
				|| "tenseigan_golden_wheel_rebirth".equals(requirementId)
				|| "iburi_smoke_fist".equals(requirementId);
	}

	/**
	 * getMethod finds the public onRelease on the handler's runtime class. A declaring class other
	 * than JutsuExecutor means something overrides it, which marks the move as having a release
	 * step. NoSuchMethodException is treated as not held.
	 */
	static boolean isHeld(JutsuExecutor handler) {
		try {
			return handler.getClass().getMethod("onRelease", JutsuCastContext.class)
					.getDeclaringClass() != JutsuExecutor.class;
		} catch (NoSuchMethodException impossible) {
			return false;
		}
	}

	static int holdTicks(String requirementId) {
		Integer ticks = HOLD_TICKS.get(requirementId);
		return ticks == null ? DEFAULT_HOLD_TICKS : ticks;
	}

	public static boolean isHoldingCopiedJutsu(@Nullable ServerPlayerEntity player) {
		return player != null && HOLDS.containsKey(player.func_110124_au());
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Work happens only in the END phase for server players; an empty HOLDS map exits before
		// any lookup.
		if (event.phase != TickEvent.Phase.END || HOLDS.isEmpty()
				|| !(event.player instanceof ServerPlayerEntity)) return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		Hold hold = HOLDS.get(player.func_110124_au());
		if (hold == null || player.field_70170_p.func_82737_E() < hold.releaseAt) return;
		// The hold is removed before onRelease runs, so the release sees no pending hold. A dead
		// player's hold is dropped without being released.
		HOLDS.remove(player.func_110124_au());
		JutsuCastHandler handler =
				JutsuCastRegistry.get(hold.requirement.getId());
		if (handler != null && player.func_70089_S()) {
			handler.onRelease(new JutsuCastContext(player, hold.slot, hold.requirement));
		}
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		// Removal by UUID does nothing for entities without a hold; a dying holder's release is
		// discarded unfired.
		if (event.getEntityLiving() != null) HOLDS.remove(event.getEntityLiving().func_110124_au());
	}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		HOLDS.remove(event.getPlayer().func_110124_au());
		JutsuCopyAuthority.revoke(event.getPlayer());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// HOLDS is static, so without this it would carry pending holds into the next server
		// started in the same process.
		HOLDS.clear();
	}

	/**
	 * Player UUID to pending forced release. It is used only from methods, so declaring it after
	 * the static initializer does not matter.
	 */
	private static final Map<UUID, Hold> HOLDS = new HashMap<>();

	static void holdWindow(String requirementId, int ticks) {
		HOLD_TICKS.put(requirementId, ticks);
	}

	/**
	 * slot and requirement rebuild the release context; releaseAt is the game-time tick from which
	 * onPlayerTick fires the release.
	 */
	private static final class Hold {
		private final int slot;
		private final JutsuRequirement requirement;
		private final long releaseAt;

		private Hold(int slot, JutsuRequirement requirement, long releaseAt) {
			this.slot = slot;
			this.requirement = requirement;
			this.releaseAt = releaseAt;
		}
	}
}
