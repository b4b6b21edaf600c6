/*
 * Keeps the latest accepted Chunin event snapshot and enforces it through Forge input, GUI and
 * tick handlers. While the event is active it can cancel mouse clicks and zero the local player's
 * movement. It also keeps the event screen open while a selection is required, and opens it on the
 * DETAILS key. accept drops stale revisions. The countdown is derived from client ticks counted
 * since the snapshot was accepted. All state is cleared on logout and on any tick without a world
 * or player, and Setup registers the key binding during client setup.
 */
package net.mcreator.iceeramen.client.exams;

import net.mcreator.iceeramen.gui.shinobi.LoreChuninEventScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.util.MovementInput;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.InputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class LoreChuninEventClientState {
	/**
	 * Polled once per END tick; each press opens the event screen.
	 */
	private static final KeyBinding DETAILS = new KeyBinding("key.iceeramen.chunin_event", 297, "key.categories.iceeramen");
	private static LoreChuninEventClientSnapshot snapshot;
	/**
	 * readyIdentity of the last ready prompt the player dismissed; empty means none.
	 */
	private static String dismissedReady = "";
	/**
	 * clientTick value when the current snapshot was accepted, used as the base for
	 * remainingSeconds.
	 */
	private static int receivedClientTick;
	private static int clientTick;

	private LoreChuninEventClientState() {
	}

	public static LoreChuninEventClientSnapshot getSnapshot() {
		return snapshot;
	}

	public static boolean accept(LoreChuninEventClientSnapshot next) {
		// Only a strictly older revision of the same event is rejected. An equal revision is
		// accepted again, and a snapshot with a different eventId is always accepted.
		if (next == null || snapshot != null && snapshot.eventId.equals(next.eventId) && next.revision < snapshot.revision)
			return false;
		// A different event forgets any earlier dismissal.
		if (snapshot == null || !snapshot.eventId.equals(next.eventId))
			dismissedReady = "";
		snapshot = next;
		receivedClientTick = clientTick;
		return true;
	}

	public static int remainingSeconds() {
		if (snapshot == null)
			return 0;
		// Counts down at 20 ticks a second with integer division. With seconds 30, 45 ticks later
		// gives 30 - 2 = 28, and the result is never below 0.
		return Math.max(0, snapshot.seconds - Math.max(0, clientTick - receivedClientTick) / 20);
	}

	public static boolean isActionsLocked() {
		return snapshot != null && snapshot.isActive() && !snapshot.canAct;
	}

	public static boolean isMovementLocked() {
		return snapshot != null && snapshot.isActive() && snapshot.movementLocked;
	}

	public static boolean shouldPromptReady() {
		return snapshot != null && snapshot.readyRequired && !snapshot.readyIdentity().equals(dismissedReady);
	}

	public static void dismissReady() {
		if (snapshot != null && snapshot.readyRequired)
			dismissedReady = snapshot.readyIdentity();
	}

	public static void clear() {
		snapshot = null;
		dismissedReady = "";
		receivedClientTick = clientTick;
	}

	/**
	 * Lowest priority with receiveCanceled, so this clearing of the input runs after the other
	 * handlers.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void movement(InputUpdateEvent event) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft != null && event.getPlayer() == minecraft.field_71439_g && isMovementLocked())
			clearMovement(event.getMovementInput());
	}

	/**
	 * Highest priority cancels the click before other handlers see it, and stops the hand swing.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void click(InputEvent.ClickInputEvent event) {
		if (isActionsLocked()) {
			event.setCanceled(true);
			event.setSwingHand(false);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void rawMouse(InputEvent.RawMouseEvent event) {
		Minecraft minecraft = Minecraft.func_71410_x();
		// Cancels only buttons 0 and 1, and only while no screen is open, so open screens still
		// get their clicks.
		if (isActionsLocked() && minecraft != null && minecraft.field_71462_r == null && (event.getButton() == 0 || event.getButton() == 1))
			event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void gui(GuiOpenEvent event) {
		Minecraft minecraft = Minecraft.func_71410_x();
		// Any other screen, including a close (null gui), is replaced while a selection is
		// required. An event screen already showing is reused rather than rebuilt.
		if (snapshot != null && snapshot.isActive() && snapshot.selectionRequired && minecraft != null && minecraft.field_71439_g != null && minecraft.field_71441_e != null
				&& !(event.getGui() instanceof LoreChuninEventScreen))
			event.setGui(minecraft.field_71462_r instanceof LoreChuninEventScreen ? minecraft.field_71462_r : new LoreChuninEventScreen(snapshot));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void tick(TickEvent.ClientTickEvent event) {
		Minecraft minecraft = Minecraft.func_71410_x();
		// Without a world or player the state is cleared on every tick.
		if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null) {
			clear();
			return;
		}
		// clientTick advances once per tick, on END, because this handler runs for both phases.
		if (event.phase == TickEvent.Phase.END)
			clientTick++;
		if (snapshot == null || !snapshot.isActive())
			return;
		// Releases both bindings and drains their pending presses, so queued clicks do not fire
		// once the lock lifts.
		if (isActionsLocked()) {
			minecraft.field_71474_y.field_74312_F.func_225593_a_(false);
			minecraft.field_71474_y.field_74313_G.func_225593_a_(false);
			while (minecraft.field_71474_y.field_74312_F.func_151468_f()) {
			}
			while (minecraft.field_71474_y.field_74313_G.func_151468_f()) {
			}
		}
		// The movement lock runs in both phases, clearing input and zeroing the player's motion
		// fields.
		if (isMovementLocked()) {
			clearMovement(minecraft.field_71439_g.field_71158_b);
			minecraft.field_71439_g.field_191988_bg = 0.0F;
			minecraft.field_71439_g.field_70702_br = 0.0F;
			minecraft.field_71439_g.func_213317_d(Vector3d.field_186680_a);
			minecraft.field_71439_g.func_70031_b(false);
		}
		// The forced screen and the DETAILS key are handled once per tick, at END.
		if (event.phase != TickEvent.Phase.END)
			return;
		if (snapshot.selectionRequired && !(minecraft.field_71462_r instanceof LoreChuninEventScreen))
			minecraft.func_147108_a(new LoreChuninEventScreen(snapshot));
		// Drains every queued press; each one opens a fresh screen.
		while (DETAILS.func_151468_f())
			minecraft.func_147108_a(new LoreChuninEventScreen(snapshot));
	}

	private static void clearMovement(MovementInput input) {
		if (input == null)
			return;
		input.field_78902_a = 0.0F;
		input.field_192832_b = 0.0F;
		input.field_187258_f = false;
		input.field_187257_e = false;
		input.field_187256_d = false;
		input.field_187255_c = false;
		input.field_228350_h_ = false;
		input.field_78901_c = false;
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
		clear();
	}

	@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Setup {
		@SubscribeEvent
		public static void setup(FMLClientSetupEvent event) {
			// enqueueWork defers the registration to the main thread instead of the parallel setup
			// thread.
			event.enqueueWork(() -> ClientRegistry.registerKeyBinding(DETAILS));
		}
	}
}
