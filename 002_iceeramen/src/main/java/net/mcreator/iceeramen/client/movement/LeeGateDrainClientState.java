/*
 * Remembers, for a short time, a fraction of health the client expects to lose, and decides
 * whether a later health drop matches it. expect records or adds to the fraction, stamped with the
 * client world's func_82737_E value. consume checks one drop against it through
 * LeeClanMath.isSilentDrop and then forgets it, and both act only within EXPIRY_TICKS of the last
 * expect.
 */
package net.mcreator.iceeramen.client.movement;

import net.mcreator.iceeramen.systems.jutsu.LeeClanMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class LeeGateDrainClientState {
	private static final long EXPIRY_TICKS = 20L;

	private static double expectedFraction = 0.0;
	private static long expectedAt = Long.MIN_VALUE;

	private LeeGateDrainClientState() {
	}

	public static void expect(double fraction) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft.field_71441_e == null)
			return;
		// Fresh expectations add up, so 0.1 and then 0.2 within 20 ticks gives 0.3; a stale or
		// zero one is replaced.
		expectedFraction = expectedFraction > 0.0 && isFresh(minecraft) ? expectedFraction + fraction : fraction;
		expectedAt = minecraft.field_71441_e.func_82737_E();
	}

	public static boolean consume(ClientPlayerEntity player, float health) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (expectedFraction <= 0.0 || player == null || minecraft.field_71441_e == null || !isFresh(minecraft))
			return false;
		// A rise or no change returns false and keeps the expectation for a later drop.
		float drop = player.func_110143_aJ() - health;
		if (drop <= 0.0F)
			return false;
		boolean silent = LeeClanMath.isSilentDrop(drop, player.func_110138_aP(), expectedFraction);
		// Cleared after one check whether it matched or not, so each expectation covers a single
		// drop.
		expectedFraction = 0.0;
		return silent;
	}

	private static boolean isFresh(Minecraft minecraft) {
		long now = minecraft.field_71441_e.func_82737_E();
		// Rejects a clock that went backwards as well as anything older than 20 ticks.
		return now >= expectedAt && now - expectedAt <= EXPIRY_TICKS;
	}
}
