/*
 * Provides a short client-side trace of use-key input aimed at summons. Typing
 * /summonmountclientdebug opens a 200-tick window. During that window, the raw mouse, key and
 * use-click hooks, plus boardingDecision, all feed trace. trace writes a detailed log line only
 * when the crosshair targets a summon, with at most 64 lines per window. The tick handler counts
 * the window down and posts a chat notice with the line count when it runs out.
 */
package net.mcreator.iceeramen.client.input;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.exams.LoreChuninEventClientState;
import net.mcreator.iceeramen.client.render.mode.TailedBeastFormClientState;
import net.mcreator.iceeramen.systems.jutsu.AnimalSummonEntity;
import net.mcreator.iceeramen.systems.jutsu.SageSummonRules;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Short client-side trace of use-key input aimed at summons, logged while boarding them. */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class SummonMountClientDebug {
	private static int remaining;
	private static int lines;

	private SummonMountClientDebug() {
	}

	@SubscribeEvent
	public static void chat(ClientChatEvent event) {
		// The command is matched after trimming, and the event is cancelled so the text is never
		// sent as chat.
		if (!"/summonmountclientdebug".equals(event.getMessage().trim()))
			return;
		event.setCanceled(true);
		// Both counters are reset, so typing the command again restarts a full window and the
		// 64-line allowance.
		remaining = 200;
		lines = 0;
		notice("Summon mount input trace enabled for 10 seconds. Try boarding, then check logs/latest.log for [summon-mount-client].");
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END || remaining <= 0)
			return;
		Minecraft mc = Minecraft.func_71410_x();
		// Leaving the world ends the trace at once, without the finishing notice.
		if (mc.field_71439_g == null || mc.field_71441_e == null) {
			remaining = 0;
			return;
		}
		// Counted only at the END phase, so typing the command gives 200 decrements, and the
		// notice appears on the tick that reaches 0.
		if (--remaining == 0)
			notice("Summon mount input trace finished (" + lines + " lines). See logs/latest.log.");
	}

	/**
	 * LOWEST priority with receiveCanceled lets this hook see mouse events after other handlers
	 * have run, including whether they cancelled them.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void raw(InputEvent.RawMouseEvent event) {
		Minecraft mc = Minecraft.func_71410_x();
		if (event.getAction() == 1 && mc.field_71474_y.field_74313_G.func_197984_a(event.getButton()))
			trace("raw canceled=" + event.isCanceled());
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void key(InputEvent.KeyInputEvent event) {
		Minecraft mc = Minecraft.func_71410_x();
		// This hook lacks receiveCanceled, so key presses that other handlers cancel are not
		// traced.
		if (event.getAction() == 1 && mc.field_71474_y.field_74313_G.func_197976_a(event.getKey(), event.getScanCode()))
			trace("key");
	}

	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void click(InputEvent.ClickInputEvent event) {
		if (event.isUseItem())
			trace("use hand=" + event.getHand() + " canceled=" + event.isCanceled());
	}

	/**
	 * Called from other input code to record whether boarding accepted the press, along with the
	 * recorded entity id and press age.
	 */
	static void boardingDecision(boolean accepted, int recordedEntity, int pressAge) {
		trace("boarding freshPress=" + accepted + " recordedEntity=" + recordedEntity
				+ " pressAge=" + pressAge);
	}

	private static void trace(String source) {
		Minecraft mc = Minecraft.func_71410_x();
		// The 64-line cap bounds log output even if input fires every tick for the whole window.
		if (remaining <= 0 || lines >= 64 || mc.field_71439_g == null || mc.field_71441_e == null)
			return;
		Entity hit = mc.field_71476_x instanceof EntityRayTraceResult ? ((EntityRayTraceResult) mc.field_71476_x).func_216348_a() : null;
		// Hits on a part entity are redirected to the parent, so multipart summons still match the
		// checks below.
		if (hit instanceof PartEntity)
			hit = ((PartEntity<?>) hit).getParent();
		// A null hit fails both tests, so nothing is logged unless a summon is targeted.
		if (!(SageSummonRules.isSummon(hit) || hit instanceof AnimalSummonEntity))
			return;
		Entity vehicle = mc.field_71439_g.func_184187_bx();
		TailedBeastFormClientState.State form = TailedBeastFormClientState.get(mc.field_71439_g);
		IceeramenMod.LOGGER.info("[summon-mount-client] " + source
				+ " tick=" + mc.field_71439_g.field_70173_aa
				+ " target=" + hit.getClass().getSimpleName() + "#" + hit.func_145782_y()
				+ " focused=" + mc.func_195544_aj()
				+ " screen=" + (mc.field_71462_r != null)
				+ " sneaking=" + mc.field_71439_g.func_225608_bj_()
				+ " sneakBinding=" + mc.field_71474_y.field_228046_af_.func_151470_d()
				+ " sneakKey=" + mc.field_71474_y.field_228046_af_.getKey().func_197938_b() + ":" + mc.field_71474_y.field_228046_af_.getKey().func_197937_c()
				+ " useKey=" + mc.field_71474_y.field_74313_G.getKey().func_197938_b() + ":" + mc.field_71474_y.field_74313_G.getKey().func_197937_c()
				+ " vehicle=" + (vehicle == null ? "none" : vehicle.getClass().getSimpleName()
						+ "#" + vehicle.func_145782_y() + ",removed=" + vehicle.field_70128_L)
				+ " ownedRide=" + AnimalMountInput.riding(mc)
				+ " examLocked=" + LoreChuninEventClientState.isActionsLocked()
				+ " beastStage=" + (form == null ? 0 : form.form.stage));
		// Only lines that were actually logged count toward the cap and the finishing notice.
		lines++;
	}

	private static void notice(String message) {
		Minecraft mc = Minecraft.func_71410_x();
		// Messages are dropped when there is no player to show them to.
		if (mc.field_71439_g != null)
			mc.field_71456_v.func_146158_b().func_146227_a(new StringTextComponent(message));
	}
}
