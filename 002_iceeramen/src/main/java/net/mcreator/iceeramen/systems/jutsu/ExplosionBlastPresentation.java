package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Turns an {@link ExplosionBlastProfile} tier into its full world footprint in
 * one call: spawns the blast carrier, sends the visual burst
 * ({@link JutsuVisualBurstNetwork} kind {@code 58}) and camera shake, and plays
 * the tier's own sound set.
 *
 * <p>Viewer-private casts route everything (visual, shake, sound, flash)
 * through the explicit viewer list instead of world broadcasts.</p>
 */
public final class ExplosionBlastPresentation {
	/** C1 variants sampled by the blast seed. */
	static final ResourceLocation[] C1_POPS = {sound("explosion_c1_pop_1"), sound("explosion_c1_pop_2"),
			sound("explosion_c1_pop_3")};
	static final ResourceLocation C2_MISSILE = sound("explosion_c2_missile");

	static final ResourceLocation C2_MINE = sound("explosion_c2_mine");
	static final ResourceLocation C2_DIVE = sound("explosion_c2_dive");
	static final ResourceLocation C3_BLAST = sound("explosion_c3_blast");
	static final ResourceLocation C4_BURST = sound("explosion_c4_burst");
	static final ResourceLocation KATSU_POP = sound("explosion_katsu_pop");
	static final ResourceLocation KATSU_BOOM = sound("explosion_katsu_boom");
	static final ResourceLocation C3_FALL = sound("explosion_c3_fall");
	static final ResourceLocation C4_INFLATE = sound("explosion_c4_inflate");

	/** Surface normal handed to the renderer. */
	private static final Vector3d UP = new Vector3d(0.0, 1.0, 0.0);

	/**
	 * At most one sound suite per caster per tick. Weak-keyed so entries for
	 * casters that are gone can be collected.
	 */
	private static final Map<net.minecraft.entity.Entity, Long> SOUND_GATES = new WeakHashMap<>();

	/** Delayed second shake pulse for the biggest tiers. */
	static final int AFTERSHOCK_DELAY_TICKS = 34;
	static final int AFTERSHOCK_TICKS = 40;
	/** Deepest backlog of deferred C1 pops before further pops are dropped. */
	static final int SWARM_POP_MAX_DELAY_TICKS = 6;

	private ExplosionBlastPresentation() {
	}

	/**
	 * Presents one blast: carrier entity, visual, shake, sound — and for the
	 * heavier tiers a short core flash, plus a delayed second shake pulse for
	 * the biggest ones.
	 */
	public static void present(ServerWorld world, @Nullable LivingEntity owner, Vector3d center, ExplosionBlastProfile profile, int seed) {
		if (world == null || center == null || profile == null) {
			return;
		}

		ExplosionBlastProfile.Style style = profile.style;
		ExplosionBlastEntity carrier = new ExplosionBlastEntity(ExplosionBlastEntities.typeFor(style), world);
		carrier.configureBlast(owner, center, profile, groundDrop(world, center, ExplosionBlastTimeline.maxGroundDrop(style)), seed);
		world.func_217376_c(carrier);

		// The profile radius is bounded to 0.5–24 before it goes to the renderer. C3's 14.0 passes
		// through unchanged.
		float visualScale = (float) MathHelper.func_151237_a(profile.radius, 0.5, 24.0);
		int variant = style.ordinal();
		// Shake length is capped at AFTERSHOCK_TICKS (40). C3 and C4_BURST keep their full 40
		// ticks, and no tier runs longer.
		int shakeTicks = Math.min(AFTERSHOCK_TICKS, profile.shakeTicks);
		// Strength is capped at 2.0, and C3 sits exactly at that cap.
		float shakeStrength = Math.min(2.0F, profile.shakeStrength);

		// Several blasts from one caster in the same tick would otherwise stack
		// the full sound suite several times over.
		boolean audible = claimSoundGate(owner, world.func_82737_E());

		// Only a player owner gets the PLAYERS category. Mobs and a null owner both use HOSTILE.
		SoundCategory category = owner instanceof PlayerEntity ? SoundCategory.PLAYERS : SoundCategory.HOSTILE;
		SoundLayer[] layers = soundLayers(style, seed);
		List<ServerPlayerEntity> viewers = ExplosiveTagEntities.privateViewers(owner);
		// Only C1 pops that lose the sound gate are queued for a later tick. Heavier tiers that
		// lose the gate stay silent for this blast, though their visual and shake still go out.
		if (!audible && isSwarmPop(style)) {
			deferSwarmPop(world, owner, center, category, layers, viewers);
		}
		// A null list means a world-visible cast. Any non-null list, even an empty one, means only
		// the players in it see, feel or hear this blast.
		if (viewers != null) {
			for (ServerPlayerEntity viewer : viewers) {
				// Viewers standing in another world are skipped, because the packets carry this
				// world's coordinates.
				if (viewer.field_70170_p != world) {
					continue;
				}
				JutsuVisualBurstNetwork.sendTo(viewer, 58, center, UP, visualScale, variant, seed);
				if (profile.shakeReach > 0.0 && shakeTicks > 0) {
					JutsuCameraShake.sendTo(world, viewer, center, profile.shakeReach, shakeStrength, shakeTicks, seed);
				}
				if (audible) {
					for (SoundLayer layer : layers) {
						SoundEvent sound = layer.resolve();

						if (sound != null) {
							viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, category, center.field_72450_a, center.field_72448_b, center.field_72449_c, layer.volume, layer.pitch));
						}
					}
				}
			}
		} else {
			// The broadcast range is capped at 128 blocks, whatever the tier's render distance is.
			JutsuVisualBurstNetwork.send(world, 58, center, UP, visualScale, variant, seed, Math.min(128.0, ExplosionBlastTimeline.renderDistance(style)));
			if (profile.shakeReach > 0.0 && shakeTicks > 0) {
				JutsuCameraShake.send(world, center, profile.shakeReach, shakeStrength, shakeTicks, seed);
			}
			if (audible) {
				for (SoundLayer layer : layers) {
					SoundEvent sound = layer.resolve();

					if (sound != null) {
						world.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c, sound, category, layer.volume, layer.pitch);
					}
				}
			}
		}
		// This runs for both public and private casts. The viewer list captured here is reused
		// when the pulse fires.
		scheduleAftershock(world, owner, center, profile, seed, viewers);

		// Heavier tiers only: C1 bursts get no detonation flash.
		FlashSpec spec = detonationFlash(style);
		if (spec != null) {
			flash(world, owner, center, spec.reach, spec.peak, spec.ticks, seed);
		}
	}

	/**
	 * Presents a blast to an explicit viewer set only. The carrier follows the
	 * privacy source's visibility; damage and knockback remain the caller's
	 * business, this only delivers the visual, shake and sound.
	 */
	public static void presentTo(ServerWorld world, Vector3d center, ExplosionBlastProfile profile, int seed,
			net.minecraft.entity.Entity privacySource, List<ServerPlayerEntity> viewers) {
		if (world == null || center == null || profile == null || privacySource == null || viewers == null) {
			return;
		}

		ExplosionBlastProfile.Style style = profile.style;
		ExplosionBlastEntity carrier = new ExplosionBlastEntity(ExplosionBlastEntities.typeFor(style), world);
		carrier.configureBlast(null, center, profile, groundDrop(world, center, ExplosionBlastTimeline.maxGroundDrop(style)), seed);
		// The carrier's visibility follows privacySource, so it is spawned with no owner.
		net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy.followCaster(carrier, privacySource);
		world.func_217376_c(carrier);

		float visualScale = (float) MathHelper.func_151237_a(profile.radius, 0.5, 24.0);
		int shakeTicks = Math.min(AFTERSHOCK_TICKS, profile.shakeTicks);
		float shakeStrength = Math.min(2.0F, profile.shakeStrength);

		for (ServerPlayerEntity viewer : viewers) {
			if (viewer == null || viewer.field_70170_p != world) {
				continue;
			}
			JutsuVisualBurstNetwork.sendTo(viewer, 58, center, UP, visualScale, style.ordinal(), seed);

			if (profile.shakeReach > 0.0 && shakeTicks > 0) {
				JutsuCameraShake.sendTo(world, viewer, center, profile.shakeReach, shakeStrength, shakeTicks, seed);
			}
			// These sounds skip the per-caster gate. They always use HOSTILE, because no owner is
			// passed in.
			for (SoundLayer layer : soundLayers(style, seed)) {
				SoundEvent sound = layer.resolve();

				if (sound != null) {
					viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.HOSTILE, center.field_72450_a, center.field_72448_b, center.field_72449_c, layer.volume, layer.pitch));
				}
			}
		}
	}

	/**
	 * Extra boom and shake when a Katsu chain hits at least two victims; the
	 * shake grows with the victim count.
	 */
	public static void katsuBoom(ServerWorld world, @Nullable LivingEntity owner, Vector3d center, int victims, int seed) {
		if (world == null || center == null || victims < 2) {
			return;
		}

		SoundCategory category = owner instanceof PlayerEntity ? SoundCategory.PLAYERS : SoundCategory.HOSTILE;
		// Strength rises 0.08 per victim: 2 victims give 1.06 and 3 give 1.14. The 2.0 cap is
		// reached from 14 victims on.
		float strength = Math.min(2.0F, 0.9F + 0.08F * victims);
		List<ServerPlayerEntity> viewers = ExplosiveTagEntities.privateViewers(owner);
		if (viewers != null) {
			for (ServerPlayerEntity viewer : viewers) {
				if (viewer.field_70170_p != world) {
					continue;
				}
				JutsuCameraShake.sendTo(world, viewer, center, 40.0, strength, 12, seed);
				for (SoundLayer layer : katsuBoomLayers()) {
					SoundEvent sound = layer.resolve();

					if (sound != null) {
						viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, category, center.field_72450_a, center.field_72448_b, center.field_72449_c, layer.volume, layer.pitch));
					}
				}
			}
			// Private casts stop here, so the world broadcast below never fires as well.
			return;
		}

		JutsuCameraShake.send(world, center, 40.0, strength, 12, seed);
		for (SoundLayer layer : katsuBoomLayers()) {
			SoundEvent sound = layer.resolve();

			if (sound != null) {
				world.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c, sound, category, layer.volume, layer.pitch);
			}
		}
	}

	/**
	 * A distance-faded flash around {@code center} with no caster; see
	 * {@link #flash(ServerWorld, LivingEntity, Vector3d, double, float, int, int)}.
	 */
	public static void flash(ServerWorld world, Vector3d center, double reach, float peakAlpha, int ticks, int seed) {
		flash(world, null, center, reach, peakAlpha, ticks, seed);
	}

	/**
	 * Distance-faded flash: each player gets an alpha fading with eye distance
	 * from {@code center}, reach capped at 128 blocks. For viewer-private casts
	 * only the cast's viewers receive it; otherwise nearby players that may
	 * receive the caster's effects do.
	 */
	public static void flash(ServerWorld world, @Nullable LivingEntity caster, Vector3d center, double reach, float peakAlpha, int ticks, int seed) {
		if (world == null || center == null || reach <= 0.0 || peakAlpha <= 0.0F) {
			return;
		}

		// The proximity filter compares squared feet distance with limit squared. A reach of 40
		// gives 1600. The fade itself uses true eye distance.
		double limit = Math.min(128.0, reach);
		int variant = ExplosionBlastTimeline.flashVariant(ticks);
		List<ServerPlayerEntity> viewers = ExplosiveTagEntities.privateViewers(caster);
		// A viewer list replaces the proximity and DungeonIsolation filter entirely; no other
		// nearby player is added.
		List<ServerPlayerEntity> targets = viewers != null ? viewers
				: world.func_217490_a(p -> p.func_213303_ch().func_72436_e(center) < limit * limit
				&& DungeonIsolation.canReceive(p, caster, center.field_72450_a, center.field_72448_b, center.field_72449_c));

		for (ServerPlayerEntity player : targets) {
			if (player.field_70170_p != world) {
				continue;
			}
			double dist = player.func_174824_e(1.0F).func_72438_d(center);
			// peakAlpha is capped at 1. Players whose faded alpha falls below 0.05 get no packet
			// at all.
			float alpha = ExplosionBlastTimeline.flashAlphaAt(dist, limit, Math.min(1.0F, peakAlpha));
			if (alpha < 0.05F) {
				continue;
			}

			// The faded alpha travels in the scale slot of the burst packet.
			JutsuVisualBurstNetwork.sendTo(player, 58, center, UP, alpha, variant, seed);
		}
	}

	static final class FlashSpec {
		final double reach;
		final float peak;
		final int ticks;

		FlashSpec(double reach, float peak, int ticks) {
			this.reach = reach;
			this.peak = peak;
			this.ticks = ticks;
		}
	}

	/** Strength of the delayed shake pulse; zero for tiers without one. */
	static float aftershockStrength(ExplosionBlastProfile.Style style) {
		switch (style) {
		case C3:
			return 1.3F;
		case C4_BURST:
			return 1.2F;
		default:
			return 0.0F;
		}
	}

	private static void scheduleAftershock(ServerWorld world, @Nullable LivingEntity owner, Vector3d center, ExplosionBlastProfile profile, int seed, @Nullable List<ServerPlayerEntity> viewers) {
		float strength = aftershockStrength(profile.style);
		// Only C3 and C4_BURST have a nonzero strength. A null owner also skips, because the task
		// is scheduled against the owner.
		if (strength <= 0.0F || !(owner instanceof LivingEntity) || profile.shakeReach <= 0.0) {
			return;
		}

		// The pulse reaches 85% as far as the first shake: 80 becomes 68 blocks for C3, and 72
		// becomes 61.2 for C4_BURST.
		double reach = profile.shakeReach * 0.85;
		// XOR with a fixed constant gives the pulse a seed that differs from the first shake's.
		int aftershockSeed = seed ^ 0x5a17;
		JutsuTaskScheduler.schedule(world, owner.func_110124_au(), AFTERSHOCK_DELAY_TICKS, (w, o) -> {
			if (viewers != null) {
				for (ServerPlayerEntity viewer : viewers) {
					// Viewers no longer in the scheduled world are skipped. So are viewers
					// rejected by the second check.
					if (viewer.field_70170_p != w || viewer.func_193105_t()) {
						continue;
					}

					JutsuCameraShake.sendTo(w, viewer, center, reach, strength, AFTERSHOCK_TICKS, aftershockSeed);
				}
			} else {
				JutsuCameraShake.send(w, center, reach, strength, AFTERSHOCK_TICKS, aftershockSeed);
			}
			return -1;
		});
	}

	@Nullable
	static FlashSpec detonationFlash(ExplosionBlastProfile.Style style) {
		switch (style) {
		case C3:
			return new FlashSpec(40.0, 0.85F, 10);
		case C4_BURST:
			return new FlashSpec(32.0, 0.6F, 8);
		case C2_DIVE:
			return new FlashSpec(24.0, 0.5F, 6);
		case C2_MISSILE:
			// Short, nearby pops only.
			return new FlashSpec(9.0, 0.24F, 2);
		case C2_MINE:
			return new FlashSpec(7.0, 0.2F, 2);
		case C4_KATSU:
			return new FlashSpec(6.0, 0.3F, 3);
		default:
			// C1 bursts get no flash.
			return null;
		}
	}

	/**
	 * One audible layer of a tier's suite: a mod sound id, or a vanilla sound
	 * when no mod id is given, with its volume and pitch.
	 */
	static final class SoundLayer {
		@Nullable
		final ResourceLocation modSound;
		@Nullable
		final SoundEvent vanilla;
		final float volume;
		final float pitch;

		SoundLayer(@Nullable ResourceLocation modSound, @Nullable SoundEvent vanilla, float volume, float pitch) {
			this.modSound = modSound;
			this.vanilla = vanilla;
			this.volume = volume;
			this.pitch = pitch;
		}

		@Nullable
		SoundEvent resolve() {
			return modSound != null ? IceeramenModElements.sounds.get(modSound) : vanilla;
		}
	}

	static SoundLayer[] soundLayers(ExplosionBlastProfile.Style style, int seed) {
		// Each tier has its own cue; the C1 pops pick one of three variants and
		// a slightly varied pitch from the seed.
		switch (style) {
		case C1_SPIDER:
			return new SoundLayer[]{new SoundLayer(c1Pop(seed), null, 2.0F, c1Pitch(seed, 0.97F))};
		case C1_BIRD:
			return new SoundLayer[]{new SoundLayer(c1Pop(seed), null, 2.2F, c1Pitch(seed, 1.06F))};
		case C2_MISSILE:
			return new SoundLayer[]{new SoundLayer(C2_MISSILE, null, 2.0F, 1.0F)};
		case C2_MINE:
			return new SoundLayer[]{new SoundLayer(C2_MINE, null, 1.8F, 1.0F)};
		case C2_DIVE:
			return new SoundLayer[]{new SoundLayer(C2_DIVE, null, 3.5F, 1.0F)};
		case C3:
			return new SoundLayer[]{new SoundLayer(C3_BLAST, null, 6.5F, 1.0F)};
		case C4_BURST:
			return new SoundLayer[]{new SoundLayer(C4_BURST, null, 7.0F, 1.0F)};
		case C4_KATSU:
		default:
			return new SoundLayer[]{new SoundLayer(KATSU_POP, null, 2.0F, 1.0F)};
		}
	}

	/** The Katsu chain boom layered over the normal suite. */
	static SoundLayer[] katsuBoomLayers() {
		return new SoundLayer[]{new SoundLayer(KATSU_BOOM, null, 5.0F, 1.0F)};
	}

	static ResourceLocation c1Pop(int seed) {
		// floorMod keeps the index in 0..2 even for negative seeds; seed -1 picks index 2.
		return C1_POPS[Math.floorMod(seed, C1_POPS.length)];
	}

	/** Stable ±~5% pitch spread keyed off spare seed bits — bursts differ. */
	static float c1Pitch(int seed, float base) {
		// Bits 4–6 give 0..7, which shifts the pitch by -0.049 to +0.049. With base 0.97 the
		// spider pop ranges from 0.921 to 1.019.
		return base + (((seed >>> 4) & 7) - 3.5F) * 0.014F;
	}

	private static ResourceLocation sound(String path) {
		return new ResourceLocation("iceeramen", path);
	}

	/** Plays a mod sound cue at a point if it is registered. */
	static void playCue(World world, ResourceLocation id, double x, double y, double z, SoundCategory category, float volume, float pitch) {
		SoundEvent sound = IceeramenModElements.sounds.get(id);

		if (sound != null) {
			world.func_184148_a(null, x, y, z, sound, category, volume, pitch);
		}
	}

	private static final Map<net.minecraft.entity.Entity, Long> SWARM_POP_NEXT = new WeakHashMap<>();

	static boolean isSwarmPop(ExplosionBlastProfile.Style style) {
		return style == ExplosionBlastProfile.Style.C1_SPIDER || style == ExplosionBlastProfile.Style.C1_BIRD;
	}

	/**
	 * Same-tick C1 pops of one owner are queued one tick apart instead of
	 * stacking; once the backlog would exceed
	 * {@link #SWARM_POP_MAX_DELAY_TICKS} the pop's sound is dropped (the
	 * visuals are untouched either way).
	 */
	private static void deferSwarmPop(ServerWorld world, @Nullable LivingEntity owner, Vector3d center, SoundCategory category, SoundLayer[] layers, @Nullable List<ServerPlayerEntity> viewers) {
		// A null owner always passes claimSoundGate, so present() never sends one here.
		if (owner == null) {
			return;
		}
		long now = world.func_82737_E();
		Long next = SWARM_POP_NEXT.get(owner);
		// The slot is at least the next tick. A stored slot that is already past restarts the
		// queue at now+1.
		long when = Math.max(now + 1L, next == null ? now + 1L : next);
		// Within one tick, the gated pop plays at once and the next six land 1 to 6 ticks later. A
		// seventh pop loses its sound.
		if (when - now > SWARM_POP_MAX_DELAY_TICKS) {
			return;
		}
		// Reserves the following tick for the next deferred pop of this owner.
		SWARM_POP_NEXT.put(owner, when + 1L);
		JutsuTaskScheduler.schedule(world, owner.func_110124_au(), (int) (when - now), (w, o) -> {
			for (SoundLayer layer : layers) {
				SoundEvent sound = layer.resolve();

				if (sound == null) {
					continue;
				}
				if (viewers != null) {
					for (ServerPlayerEntity viewer : viewers) {
						if (viewer.field_70170_p != w || viewer.func_193105_t()) {
							continue;
						}
						viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, category, center.field_72450_a, center.field_72448_b, center.field_72449_c, layer.volume, layer.pitch));
					}
				} else {
					w.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c, sound, category, layer.volume, layer.pitch);
				}
			}
			return -1;
		});
	}

	/** True only for the first suite presentation per caster per tick. */
	private static boolean claimSoundGate(@Nullable net.minecraft.entity.Entity caster, long gameTime) {
		if (caster == null) {
			return true;
		}
		Long last = SOUND_GATES.get(caster);
		// An entry equal to the current game time means this caster already sounded in this tick.
		if (last != null && last == gameTime) {
			return false;
		}
		// Overwriting keeps a single entry per caster, holding its latest audible tick.
		SOUND_GATES.put(caster, gameTime);
		return true;
	}

	/**
	 * Vertical gap between {@code center} and the first collision surface
	 * below it, scanning from one block above down to {@code maxDrop} (plus
	 * one) blocks below. Returns -1 when {@code maxDrop} is not positive, no
	 * surface is found, or the gap exceeds {@code maxDrop}.
	 */
	static float groundDrop(World world, Vector3d center, float maxDrop) {
		// The negated test also returns -1 for NaN.
		if (!(maxDrop > 0.0F)) {
			return -1.0F;
		}
		BlockPos.Mutable pos = new BlockPos.Mutable();
		// A maxDrop of 2.5 rounds up to 3, giving lowScan -4. That scans dy = 1 down to -4, six
		// blocks.
		int lowScan = -MathHelper.func_76123_f(maxDrop) - 1;
		for (int dy = 1; dy >= lowScan; dy--) {
			pos.func_189532_c(center.field_72450_a, center.field_72448_b + dy, center.field_72449_c);
			BlockState state = world.func_180495_p(pos);
			VoxelShape shape = state.func_196952_d(world, pos);
			if (shape.func_197766_b()) {
				continue;
			}
			// A collision top well above the center is not the floor; keep
			// scanning downward.
			double top = pos.func_177956_o() + shape.func_197758_c(Direction.Axis.Y);
			// A top up to 0.75 above the center still counts as the floor.
			if (top > center.field_72448_b + 0.75) {
				continue;
			}
			// Surfaces between the center and 0.75 above it give a drop of 0.
			double drop = Math.max(0.0, center.field_72448_b - top);
			// The first floor found ends the scan. If it lies deeper than maxDrop, the result is
			// -1 rather than a search further down.
			return drop <= maxDrop ? (float) drop : -1.0F;
		}
		return -1.0F;
	}
}
