/*
 * Turns the local player's keys and mouse buttons into numbered form inputs sent to the server,
 * and predicts the bomb locally until synced state confirms it. Key presses are drained in the
 * end-of-tick handler, while raw mouse and click events run at highest priority. Those events
 * claim the left button for melee (input 4) and the right button for the bomb (input 3) or for
 * remounting (input 9), cancelling vanilla handling. Every input goes through send, which stamps
 * the form's activation tick, seed and a sequence kept at or above the synced one. Static fields
 * carry the pending bomb prediction, the position the bomb freeze holds and a briefly queued melee
 * that the tick handler replays.
 */
package net.mcreator.iceeramen.client.input;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.render.mode.TailedBeastBombClientClock;
import net.mcreator.iceeramen.client.render.mode.TailedBeastFormClientState;
import net.mcreator.iceeramen.client.render.mode.TailedBeastFormClock;
import net.mcreator.iceeramen.client.render.mode.TailedBeastFormRenderer;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastCompanionEntity;
import net.mcreator.iceeramen.systems.jutsu.MultipartCombatTargets;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastFormNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.network.play.client.CPlayerPacket;
import net.minecraft.util.Hand;
import net.minecraft.util.MovementInput;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.InputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.ClientRegistry;

public final class TailedBeastFormClientInput {
	/**
	 * rightHeld latches once a right press has sent a bomb, so holding the button sends input 3
	 * only once until release or loss of the claim.
	 */
	private static boolean registered, rightHeld;
	private static KeyBinding advance;
	private static KeyBinding roar;
	private static boolean flightHeld;
	/**
	 * Last input sequence sent; send first raises it to the synced value, and tick resets it to
	 * zero when there is no player.
	 */
	private static int sequence;
	/**
	 * World tick of the last bomb request; click compares against it so a press already sent this
	 * tick is not sent again.
	 */
	private static long lastBombTick = Long.MIN_VALUE;
	/**
	 * Player, action tick and position that the freeze holds once the synced state has taken over
	 * from the local prediction.
	 */
	private static ClientPlayerEntity anchoredPlayer;
	private static long anchoredActionTick;
	private static Vector3d bombAnchor;
	/**
	 * Local bomb prediction: who sent it, where they stood, the world tick it was sent, the form
	 * identity and the sequence the server must reach to confirm it.
	 */
	private static ClientPlayerEntity pendingBombPlayer;
	private static Vector3d pendingBombPosition;
	private static long pendingBombTick = Long.MIN_VALUE;
	private static long pendingBombActivation;
	private static long pendingBombSeed;
	private static int pendingBombSequence;
	/**
	 * Set by a left press while the form owns the mouse and cleared on release; while set, the
	 * tick handler keeps retrying melee.
	 */
	private static boolean meleeHeld;
	/**
	 * World tick of the last melee input sent; it blocks a repeat for one melee duration.
	 */
	private static long lastMeleeRequest = Long.MIN_VALUE;
	private static long meleeActivation = Long.MIN_VALUE;
	private static long meleeSeed;
	/**
	 * The request a follow-up melee was already sent for below stage four, so each busy window
	 * sends at most one extra.
	 */
	private static long bufferedFor = Long.MIN_VALUE;
	/**
	 * A stage-four press held back while busy, valid until queuedMeleeUntil and only for the same
	 * activation and seed.
	 */
	private static ClientPlayerEntity queuedMeleePlayer;
	private static long queuedMeleeUntil = Long.MIN_VALUE;
	private static long queuedMeleeActivation, queuedMeleeSeed;

	private TailedBeastFormClientInput() {
	}

	/**
	 * Guarded so repeated calls do not register the key bindings or event handlers twice.
	 */
	public static void register() {
		if (registered)
			return;
		registered = true;
		advance = new KeyBinding("key.iceeramen.advance_tailed_beast_form", 61, "key.categories.misc");
		ClientRegistry.registerKeyBinding(advance);
		roar = new KeyBinding("key.iceeramen.full_tailed_beast_roar", -1, "key.categories.misc");
		ClientRegistry.registerKeyBinding(roar);
		MinecraftForge.EVENT_BUS.register(TailedBeastFormClientInput.class);
		MinecraftForge.EVENT_BUS.register(TailedBeastFormRenderer.class);
	}

	/**
	 * Returns the synced form state only when no screen is open and the local player exists, is
	 * alive and is not a spectator; otherwise null, which turns off every claim below.
	 */
	private static TailedBeastFormClientState.State state() {
		Minecraft mc = Minecraft.func_71410_x();
		return mc.field_71462_r == null && mc.field_71439_g != null && mc.field_71439_g.func_70089_S() && !mc.field_71439_g.func_175149_v()
				? TailedBeastFormClientState.get(mc.field_71439_g) : null;
	}

	/**
	 * Same gate as state(), but reads the session; send uses it for inputs 2, 5, 6 and 9.
	 */
	private static TailedBeastFormClientState.State session() {
		Minecraft mc = Minecraft.func_71410_x();
		return mc.field_71462_r == null && mc.field_71439_g != null && mc.field_71439_g.func_70089_S() && !mc.field_71439_g.func_175149_v()
				? TailedBeastFormClientState.session(mc.field_71439_g) : null;
	}

	/**
	 * True from stage two up; the left button then goes to melee, and ownsUseItem builds on this
	 * for the right button.
	 */
	public static boolean ownsRightClick() {
		TailedBeastFormClientState.State state = state();
		return state != null && state.form.stage >= 2;
	}

	/**
	 * Food in the main hand leaves the right button to vanilla.
	 */
	public static boolean ownsUseItem() {
		return ownsRightClick() && !holdsFoodInMainHand(Minecraft.func_71410_x().field_71439_g);
	}

	static boolean holdsFoodInMainHand(PlayerEntity player) {
		return player != null && player.func_184614_ca().func_222117_E();
	}

	/**
	 * Entry point for press events; only this path may buffer or queue a melee while one is still
	 * running.
	 */
	public static boolean handleMelee() {
		return handleMelee(true);
	}

	private static void clearQueuedMelee() {
		queuedMeleePlayer = null;
		queuedMeleeUntil = Long.MIN_VALUE;
	}

	/**
	 * Returns true whenever the form claims the attack, even when nothing is sent, so callers
	 * cancel the vanilla attack.
	 */
	private static boolean handleMelee(boolean canQueue) {
		TailedBeastFormClientState.State state = state();
		if (state == null || state.form.stage < 2) {
			clearQueuedMelee();
			return false;
		}
		if (M1JutsuClientInputRouter.armedTechniqueOwnsM1(Minecraft.func_71410_x())) {
			clearQueuedMelee();
			return false;
		}
		long now = Minecraft.func_71410_x().field_71441_e.func_82737_E();
		int duration = TailedBeastFormClientState.meleeDuration(state);
		// A new activation or seed means a new form instance, so the busy window and the queue
		// from the previous one are dropped.
		if (state.activationTick != meleeActivation || state.seed != meleeSeed) {
			meleeActivation = state.activationTick;
			meleeSeed = state.seed;
			lastMeleeRequest = Long.MIN_VALUE;
			clearQueuedMelee();
		}
		// During the bomb the attack is swallowed without sending.
		if (isBombPlaying()) {
			clearQueuedMelee();
			return true;
		}
		// Age of the synced action in form-clock ticks; for example, a clock of 105.7 floors to
		// 105, minus actionTick 100, gives 5.
		long actionAge = (long) Math.floor(TailedBeastFormClock.now(Minecraft.func_71410_x().field_71439_g, 0)) - state.actionTick;
		// Busy while synced action 3 or the last local request is younger than the duration; with
		// duration 10 and a request at tick 200, presses up to tick 209 land here.
		if (state.action == 3 && actionAge < duration || lastMeleeRequest != Long.MIN_VALUE && now - lastMeleeRequest < duration) {
			// Below stage four, one follow-up is sent straight away per request.
			if (canQueue && state.form.stage < 4 && lastMeleeRequest != Long.MIN_VALUE && bufferedFor != lastMeleeRequest) {
				bufferedFor = lastMeleeRequest;
				send(4);
			} else if (canQueue && state.form.stage == 4 && (state.action != 3 || actionAge >= duration - 4)) {
				queuedMeleePlayer = Minecraft.func_71410_x().field_71439_g;
				queuedMeleeUntil = now + 4;
				queuedMeleeActivation = state.activationTick;
				queuedMeleeSeed = state.seed;
			}
			return true;
		}
		// Idle: record the request tick so repeats within the duration are blocked, then send
		// input 4.
		clearQueuedMelee();
		lastMeleeRequest = now;
		send(4);
		return true;
	}

	/**
	 * Reads the synced state directly, so unlike state() the result does not depend on an open
	 * screen.
	 */
	public static boolean isBombPlaying() {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71439_g == null || !mc.field_71439_g.func_70089_S()) {
			clearPendingBomb();
			return false;
		}
		TailedBeastFormClientState.State state = TailedBeastFormClientState.get(mc.field_71439_g);
		if (state == null || state.form.stage < 2) {
			clearPendingBomb();
			return false;
		}
		double age = TailedBeastBombClientClock.age(mc.field_71439_g, state, mc.field_71439_g.field_70170_p.func_82737_E());
		// A synced action 2 counts as playing from age 0 up to 112; once it is visible, the local
		// prediction is no longer needed.
		if (state.action == 2 && age >= 0 && age < 112.0) {
			clearPendingBomb();
			return true;
		}
		long pendingAge = mc.field_71439_g.field_70170_p.func_82737_E() - pendingBombTick;
		// The synced state may not show the bomb yet; treat the locally sent bomb as playing
		// until the state catches up or the prediction expires.
		if (pendingBombPlayer == mc.field_71439_g && pendingBombTick != Long.MIN_VALUE && pendingAge >= 0 && pendingAge < 40
				&& state.activationTick == pendingBombActivation && state.seed == pendingBombSeed
				&& state.sequence < pendingBombSequence)
			return true;
		// A prediction that is older than 40 ticks, belongs to another form instance or has been
		// reached by the synced sequence is discarded.
		clearPendingBomb();
		return false;
	}

	/**
	 * While the bomb is only predicted, movement is always locked; once synced, only the charging
	 * part of the bomb locks it.
	 */
	public static boolean isBombMovementLocked() {
		if (!isBombPlaying())
			return false;
		Minecraft mc = Minecraft.func_71410_x();
		if (pendingBombPlayer == mc.field_71439_g)
			return true;
		TailedBeastFormClientState.State state = TailedBeastFormClientState.get(mc.field_71439_g);
		return TailedBeastBombClientClock.charging(mc.field_71439_g, state, mc.field_71441_e.func_82737_E());
	}

	private static void clearPendingBomb() {
		pendingBombPlayer = null;
		pendingBombPosition = null;
		pendingBombTick = Long.MIN_VALUE;
	}

	/**
	 * Places the player at the position with no motion, no sprint and no fall distance, so nothing
	 * builds up while held.
	 */
	private static void freezeAt(ClientPlayerEntity player, Vector3d position) {
		player.func_70107_b(position.field_72450_a, position.field_72448_b, position.field_72449_c);
		player.func_213317_d(Vector3d.field_186680_a);
		player.func_70031_b(false);
		player.field_70143_R = 0;
	}

	/**
	 * Lowest priority lets this zeroing of forward, strafe and every key flag override other
	 * handlers' changes.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void movement(InputUpdateEvent event) {
		if (event.getPlayer() != Minecraft.func_71410_x().field_71439_g || !isBombMovementLocked())
			return;
		MovementInput input = event.getMovementInput();
		input.field_192832_b = 0;
		input.field_78902_a = 0;
		input.field_187255_c = input.field_187256_d = input.field_187257_e = input.field_187258_f = input.field_78901_c = input.field_228350_h_ = false;
		event.getPlayer().func_213317_d(Vector3d.field_186680_a);
		event.getPlayer().func_70031_b(false);
	}

	/**
	 * While the bomb is predicted, this holds the sent position; once synced, it captures the
	 * position on the first locked tick of each action tick and holds it until the action changes
	 * or the lock ends.
	 */
	private static void anchorBomb() {
		Minecraft mc = Minecraft.func_71410_x();
		if (!isBombMovementLocked()) {
			anchoredPlayer = null;
			bombAnchor = null;
			return;
		}
		if (pendingBombPlayer == mc.field_71439_g) {
			freezeAt(mc.field_71439_g, pendingBombPosition);
			return;
		}
		long actionTick = TailedBeastFormClientState.get(mc.field_71439_g).actionTick;
		if (anchoredPlayer != mc.field_71439_g || anchoredActionTick != actionTick || bombAnchor == null) {
			anchoredPlayer = mc.field_71439_g;
			anchoredActionTick = actionTick;
			bombAnchor = mc.field_71439_g.func_213303_ch();
		}
		freezeAt(mc.field_71439_g, bombAnchor);
	}

	/**
	 * With no state or session for the chosen gate, nothing is sent and the sequence is untouched.
	 */
	private static void send(int action) {
		TailedBeastFormClientState.State state =
				action == 2 || action == 5 || action == 6 || action == 9 ? session() : state();
		if (state == null)
			return;
		// For example, a local value of 5 and a synced value of 7 give 7 here, and the packet
		// carries 8.
		sequence = Math.max(sequence, state.sequence);
		// Stops at the maximum so ++sequence cannot wrap negative.
		if (sequence == Integer.MAX_VALUE)
			return;
		if (action == 3) {
			if (isBombPlaying())
				return;
			ClientPlayerEntity player = Minecraft.func_71410_x().field_71439_g;
			// Sync the exact position to the server before the bomb locks movement.
			player.field_71174_a.func_147297_a(new CPlayerPacket.PositionRotationPacket(
					player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_(), player.field_70177_z, player.field_70125_A,
					player.func_233570_aj_()));
			// pendingBombSequence equals the number the packet below carries; the prediction holds
			// until the synced sequence reaches it.
			pendingBombPlayer = player;
			pendingBombPosition = player.func_213303_ch();
			pendingBombTick = player.field_70170_p.func_82737_E();
			pendingBombActivation = state.activationTick;
			pendingBombSeed = state.seed;
			pendingBombSequence = sequence + 1;
			// Anchor cleared so the synced phase captures a fresh position.
			anchoredPlayer = null;
			bombAnchor = null;
			freezeAt(player, pendingBombPosition);
		}
		IceeramenMod.PACKET_HANDLER.sendToServer(new TailedBeastFormNetwork.Input(
				state.activationTick, state.seed, ++sequence, action));
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Runs in both phases, so the freeze is applied at the start and at the end of each tick.
		anchorBomb();
		if (event.phase != TickEvent.Phase.END)
			return;
		// Drains every queued press; shift selects input 2 instead of 1.
		while (advance.func_151468_f())
			send(Screen.func_231173_s_() ? 2 : 1);
		// Roar only at stage four while not detached; shift selects 6 over 5.
		while (roar.func_151468_f()) {
			TailedBeastFormClientState.State live = session();
			if (live != null && live.form.stage == 4 && !live.detached)
				send(Screen.func_231173_s_() ? 6 : 5);
		}
		boolean flight = PerfectSusanooFlightClientKeyHandler.isFlightKeyDown();
		TailedBeastFormClientState.State live = state();
		// A fresh flight key press in Chomei's full form sends the flight action.
		if (flight && !flightHeld && live != null && live.form.stage == 4 && "chomei".equals(live.beastId)
				&& Minecraft.func_71410_x().func_195544_aj() && !isBombMovementLocked())
			send(7);
		// Stored every tick so only the press edge sends.
		flightHeld = flight;
		// A held left button keeps calling handleMelee without queueing, which sends again once
		// the busy window ends; otherwise a queued press is replayed until it fires, expires after
		// 4 ticks or the form changes.
		if (!ownsRightClick()) {
			meleeHeld = false;
		} else if (meleeHeld || Minecraft.func_71410_x().field_71474_y.field_74312_F.func_151470_d()) {
			handleMelee(false);
		} else if (queuedMeleePlayer != null) {
			if (queuedMeleePlayer == Minecraft.func_71410_x().field_71439_g && live != null && live.form.stage == 4
					&& live.activationTick == queuedMeleeActivation && live.seed == queuedMeleeSeed
					&& Minecraft.func_71410_x().field_71441_e.func_82737_E() <= queuedMeleeUntil)
				handleMelee(false);
			else
				clearQueuedMelee();
		}
		// Without a player, the sequence and the bomb latches are reset.
		if (Minecraft.func_71410_x().field_71439_g == null) {
			sequence = 0;
			rightHeld = false;
			lastBombTick = Long.MIN_VALUE;
		}
		// Releasing the use key or losing the claim re-arms the bomb press.
		if (!ownsUseItem() || !Minecraft.func_71410_x().field_71474_y.field_74313_G.func_151470_d())
			rightHeld = false;
	}

	// Swallow the right button press when it re-mounts the beast, before vanilla handling reads it.
	// The click event is swallowed as well.
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void remountPress(InputEvent.RawMouseEvent event) {
		if (event.getButton() != 1 || event.getAction() != 1)
			return;
		if (tryRemount())
			event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void remount(InputEvent.ClickInputEvent event) {
		if (!event.isUseItem() || event.getHand() != Hand.MAIN_HAND)
			return;
		// Cancelled with no swing, so the click neither uses the item nor swings the hand.
		if (tryRemount()) {
			event.setCanceled(true);
			event.setSwingHand(false);
		}
	}

	private static long lastRemountTick = Long.MIN_VALUE;

	// Several events carry one click, so re-mounting is sent only once per tick.
	private static boolean tryRemount() {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71439_g == null || mc.field_71441_e == null || mc.field_71462_r != null || mc.field_71439_g.func_184218_aH())
			return false;
		TailedBeastFormClientState.State live = session();
		// The right button is claimed only when mounting would actually happen: dismounted,
		// stage four, and aiming at one of the player's own creatures. Everything else keeps the
		// vanilla right click.
		if (live == null || live.form.stage != 4 || !live.detached || !aimingAtOwnBeast(mc))
			return false;
		long now = mc.field_71441_e.func_82737_E();
		// The first event in a tick sends input 9; later ones in that tick only cancel.
		if (now != lastRemountTick) {
			lastRemountTick = now;
			send(9);
		}
		return true;
	}

	// Casts a 6 block ray from the eyes against the hitboxes of the player's own living beasts.
	private static boolean aimingAtOwnBeast(Minecraft mc) {
		// Segment from the eyes to 6 blocks along the look vector.
		Vector3d eye = mc.field_71439_g.func_174824_e(1.0F);
		Vector3d end = eye.func_178787_e(mc.field_71439_g.func_70676_i(1.0F).func_186678_a(6.0D));
		// Candidates are alive beasts owned by this player within 96 blocks of its bounding box.
		for (TailedBeastCompanionEntity beast : mc.field_71441_e
				.func_175647_a(TailedBeastCompanionEntity.class,
						mc.field_71439_g.func_174813_aQ().func_186662_g(96.0D),
						b -> b.func_70089_S() && mc.field_71439_g.func_110124_au().equals(b.ownerUuid()))) {
			for (AxisAlignedBB part : MultipartCombatTargets.bounds(beast)) {
				// A hit counts when the eyes are inside a part or the segment crosses it.
				if (part.func_72318_a(eye) || part.func_216365_b(eye, end).isPresent())
					return true;
			}
		}
		return false;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void raw(InputEvent.RawMouseEvent event) {
		// Left release ends the hold; a left press while the form owns clicks starts melee and
		// cancels the raw event.
		if (event.getButton() == 0) {
			if (event.getAction() == 0)
				meleeHeld = false;
			else if (event.getAction() == 1 && ownsRightClick()) {
				// Holding is not tracked while a bomb is playing.
				meleeHeld = !isBombPlaying();
				handleMelee();
				event.setCanceled(true);
			}
			return;
		}
		if (event.getButton() != 1)
			return;
		// Right release re-arms the bomb press.
		if (event.getAction() == 0) {
			rightHeld = false;
			return;
		}
		if (event.getAction() != 1)
			return;
		if (!ownsUseItem())
			return;
		event.setCanceled(true);
		// Only the first press of a hold sends input 3.
		if (!rightHeld) {
			rightHeld = true;
			lastBombTick = Minecraft.func_71410_x().field_71441_e.func_82737_E();
			send(3);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void click(InputEvent.ClickInputEvent event) {
		// Attack clicks claimed by the form are cancelled with no swing.
		if (event.isAttack() && handleMelee()) {
			event.setCanceled(true);
			event.setSwingHand(false);
			return;
		}
		if (!event.isUseItem() || !ownsUseItem())
			return;
		event.setCanceled(true);
		event.setSwingHand(false);
		// Also skipped when a bomb was already requested this tick, so a press that reaches both
		// raw and click is sent once.
		if (!rightHeld && Minecraft.func_71410_x().field_71441_e.func_82737_E() != lastBombTick) {
			rightHeld = true;
			lastBombTick = Minecraft.func_71410_x().field_71441_e.func_82737_E();
			send(3);
		}
	}
}
