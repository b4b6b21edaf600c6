package net.mcreator.iceeramen.client.render.obito;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client tick counter the Kamui lens and space effects age their animations by. */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class KamuiClientClock {
	private static long ticks;

	private KamuiClientClock() {
	}

	public static long ticks() {
		return ticks;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Advances once per client tick, at END only.
		if (event.phase == TickEvent.Phase.END)
			++ticks;
	}
}
