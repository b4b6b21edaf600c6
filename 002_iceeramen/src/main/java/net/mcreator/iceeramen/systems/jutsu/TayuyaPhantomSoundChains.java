package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcAllyController;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterAlliance;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.GenjutsuContestSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastHistory;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.item.ArmorStandEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Phantom Sound Chains: the flute plays a phrase around the caster, and every valid listener still
 * inside the radius when the phrase ends is caught in a {@link GenjutsuSessions.Kind#ILLUSION}
 * session. A wind jutsu aimed at the caster or a strong enough hit from an opponent breaks the
 * phrase; hits on a caught target shorten its session.
 * <p>
 * Reactions are handled by this class's own {@link LivingEvent.LivingUpdateEvent} and
 * {@link LivingHurtEvent} handlers.
 * </p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TayuyaPhantomSoundChains {
	public static final String ID = "npc_phantom_sound_chains";
	private static final ResourceLocation PHRASE_SOUND = new ResourceLocation("iceeramen",
			"tayuya_phantom_chains_phrase");
	private static final ResourceLocation JUTSU_CUE = new ResourceLocation("iceeramen", "sfx_jutsu");
	private static final ResourceLocation GUST_SOUND = new ResourceLocation("iceeramen",
			"tayuya_flute_crack");
	/**
	 * One phrase per caster, keyed by the caster entity. NPC and player casters share this map, so
	 * the wind and hit rules apply to both. A WeakHashMap entry goes away once its caster is no
	 * longer strongly referenced.
	 */
	private static final Map<LivingEntity, Phrase> PHRASES = new WeakHashMap<>();

	private TayuyaPhantomSoundChains() {
	}

	/**
	 * Caster state gate plus range and catchability of the target.
	 */
	public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		// Refuses while this caster already has a phrase, which keeps it to one phrase per caster.
		if (npc == null || target == null || !npc.func_70089_S() || !(npc.field_70170_p instanceof ServerWorld)
				|| PHRASES.containsKey(npc) || TayuyaCursedSeal.isTransforming(npc)
				|| NpcFightRuntime.isFightOver(npc)
				|| CombatControlStatusSystem.isFullyStunned(npc)
				|| CombatControlStatusSystem.isJutsuSilenced(npc)) {
			return false;
		}
		double radius = TayuyaFlute.genjutsuRadius(npc);
		// Compares squared distances, so no square root is needed. A radius of 6 admits targets up
		// to 36 squared blocks away.
		return target.func_70089_S() && target.field_70170_p == npc.field_70170_p
				&& npc.func_70068_e(target) <= radius * radius && canCatch(npc, target);
	}

	/**
	 * Start the phrase: the flute riff, the sound rings around her, and the catch once the phrase
	 * ends. Returns false when {@link #canCast} refuses.
	 */
	public static boolean cast(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		if (!canCast(npc, target)) {
			return false;
		}
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		long now = world.func_82737_E();
		double radius = TayuyaFlute.genjutsuRadius(npc);
		// The riff runs 44 ticks and the catch lands at 40. The rings run 52 ticks, so both
		// outlast the catch.
		TayuyaFlute.play(npc, 44, 1);
		TayuyaKitEntities.SoundEntity rings = TayuyaFlute.effect(npc, 0, (float) radius, npc.field_70759_as, 52,
				false);
		PHRASES.put(npc, new Phrase(now, now + 40L, radius, rings));
		// Math.max only ever raises the cooldown. 48 ticks covers the 40-tick phrase plus a
		// margin.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 48));
		npc.func_70661_as().func_75499_g();
		NpcFightRuntime.bark(npc, "phantom_phrase");
		playTo(npc, PHRASE_SOUND, 2.4F, 1.0F);
		return true;
	}

	/**
	 * Player lane: starts a phrase for a player caster. The wind and hit rules are shared; the
	 * catch itself is delegated to the given {@link PlayerPhrase}.
	 */
	static boolean startPlayerPhrase(ServerPlayerEntity caster, int riffTicks, double radius,
			PlayerPhrase player) {
		if (caster == null || !(caster.field_70170_p instanceof ServerWorld)
				|| PHRASES.containsKey(caster)) {
			return false;
		}
		long now = caster.field_70170_p.func_82737_E();
		// The riff gets 4 extra ticks and the rings 12, so both are still going when the catch
		// lands at riffTicks.
		TayuyaFlute.play(caster, riffTicks + 4, 1);
		TayuyaKitEntities.SoundEntity rings = TayuyaFlute.effect(caster, 0, (float) radius,
				caster.field_70759_as, riffTicks + 12, false);
		PHRASES.put(caster, new Phrase(now, now + riffTicks, radius, rings, player));
		playAt(caster, PHRASE_SOUND, 1.6F, 1.08F);
		return true;
	}

	/**
	 * Cancel a running phrase: the music stops and nobody is caught.
	 */
	public static void interrupt(@Nullable LivingEntity npc) {
		Phrase phrase = npc == null ? null : PHRASES.get(npc);
		if (phrase != null) {
			cancel(npc, phrase, null);
		}
	}

	public static boolean isPlayingPhrase(@Nullable LivingEntity npc) {
		return npc != null && PHRASES.containsKey(npc);
	}

	/**
	 * Ticks until this phrase's catch, or {@code -1} when {@code npc} is not playing one.
	 */
	public static int phraseTicksLeft(@Nullable LivingEntity npc) {
		Phrase phrase = npc == null ? null : PHRASES.get(npc);
		// Clamped at 0, so a phrase whose catch time has passed but which has not resolved yet
		// reports 0, not a negative value.
		return phrase == null ? -1 : (int) Math.max(0L, phrase.catchAt - npc.field_70170_p.func_82737_E());
	}

	/**
	 * Per-tick phrase update: keeps the caster standing, checks for an opponent's wind jutsu aimed at
	 * her (which blows the phrase away), and resolves the catch once the phrase ends.
	 */
	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity entity = event.getEntityLiving();
		// Phrases run on the server side only. Client entities leave before PHRASES is read, since
		// its weak keys purge on every read and would race the server thread's writes.
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
			return;
		}
		// This fires for every living entity every tick, so an empty map returns at once.
		if (PHRASES.isEmpty()) {
			return;
		}
		Phrase phrase = PHRASES.get(entity);
		if (phrase == null) {
			return;
		}
		// The player lane has its own rules and skips the NPC checks below.
		if (phrase.player != null) {
			tickPlayer(entity, phrase);
			return;
		}
		// A dead caster, or one that is not a shinobi NPC, drops the phrase without a catch.
		if (!(entity.func_70089_S() && entity instanceof ShinobiNpcEntity.CustomEntity)) {
			cancel(entity, phrase, null);
			return;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		long now = world.func_82737_E();
		if (CombatControlStatusSystem.isFullyStunned(npc)
				|| CombatControlStatusSystem.isJutsuSilenced(npc) || NpcFightRuntime.isFightOver(npc)) {
			cancel(npc, phrase, null);
			return;
		}
		// She stays put each tick. Navigation is cleared, horizontal motion is zeroed, and
		// vertical motion is kept only when it points down, so she can fall but not rise.
		npc.func_70661_as().func_75499_g();
		npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
		LivingEntity target = npc.func_70638_az();
		if (target != null) {
			npc.func_70671_ap().func_75651_a(target, 30.0F, 30.0F);
		}
		// Keeps at least 4 ticks of cooldown so no other cast starts mid-phrase.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 4));
		// Wind is checked before the catch, so a gust on the final tick still cancels it.
		LivingEntity gust = windCaster(npc, phrase, world);
		if (gust != null) {
			blownAway(npc, phrase, gust);
			return;
		}
		if (now < phrase.catchAt) {
			return;
		}
		// The entry is removed before the catch so this phrase resolves only once.
		PHRASES.remove(npc);
		int caught = catchListeners(npc, world, phrase.radius);
		if (phrase.rings != null && phrase.rings.func_70089_S()) {
			phrase.rings.fade();
		}
		TayuyaFlute.play(npc, 16, 1);
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 12));
		NpcFightRuntime.bark(npc, caught > 0 ? "phantom_caught" : "phantom_missed");
	}

	/**
	 * A hit from an opponent that is strong enough breaks the caster's phrase; any damage to a
	 * target held by this genjutsu shortens its session.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onHurt(LivingHurtEvent event) {
		// Runs at LOW priority, after normal-priority handlers, and ignores events they cancelled.
		if (event == null || event.isCanceled()) {
			return;
		}
		LivingEntity hurt = event.getEntityLiving();
		if (hurt == null || hurt.field_70170_p == null || hurt.field_70170_p.field_72995_K) {
			return;
		}
		if (!PHRASES.isEmpty()) {
			Phrase phrase = PHRASES.get(hurt);
			// Only hits that pass breaksPhrase can break a phrase. Weaker hits fall through to the
			// shortening step.
			if (phrase != null && TayuyaKitMath.breaksPhrase(event.getAmount())) {
				Entity source = event.getSource().func_76346_g();
				// On the NPC lane, self-damage and damage from allies never break the phrase.
				// Damage with no source entity does.
				boolean opponent = phrase.player != null
						? phrase.player.isOpponent(hurt, source)
						: source != hurt && (source == null || !sameSide(hurt, source));
				if (opponent) {
					// The player lane gets no bark; its break is reported through onBroken with
					// byWind false. The return below skips the shortening step.
					cancel(hurt, phrase, phrase.player != null ? null : "phrase_broken");
					if (phrase.player != null) {
						phrase.player.onBroken(hurt, false);
					}
					return;
				}
			}
		}
		// A target caught by this genjutsu has its session shortened by any damage it takes.
		if ("npc_phantom_sound_chains".equals(GenjutsuSessions.activeSourceKey(hurt))
				&& event.getAmount() > 0.0F) {
			// Only positive damage shortens; the amount and the target's max health set by how
			// much.
			GenjutsuSessions.shorten(hurt,
					TayuyaKitMath.shortenTicks(event.getAmount(), hurt.func_110138_aP()));
		}
	}

	/**
	 * Player-lane update: wind interrupt first, then the catch once the phrase ends. If the caster
	 * is no longer a living server player or stops holding the phrase, it is cancelled.
	 */
	private static void tickPlayer(LivingEntity caster, Phrase phrase) {
		// The player lane is re-validated every tick. Losing the hold cancels without a catch.
		if (!(caster instanceof ServerPlayerEntity) || !caster.func_70089_S()
				|| !(caster.field_70170_p instanceof ServerWorld)
				|| !phrase.player.holds((ServerPlayerEntity) caster)) {
			cancel(caster, phrase, null);
			return;
		}
		ServerWorld world = (ServerWorld) caster.field_70170_p;
		LivingEntity gust = windCaster(caster, phrase, world);
		if (gust != null) {
			PHRASES.remove(caster);
			if (phrase.rings != null && phrase.rings.func_70089_S()) {
				phrase.rings.fade();
			}
			TayuyaFlute.stop(caster);
			// Yaw from the wind caster toward the player, in degrees, offset by 90 so the effect
			// points away from the wind.
			float yaw = (float) (MathHelper.func_181159_b(
					caster.func_226281_cx_() - gust.func_226281_cx_(),
					caster.func_226277_ct_() - gust.func_226277_ct_()) * (180.0 / Math.PI)) - 90.0F;
			// The gust effect is capped at 8 blocks, whatever the phrase radius.
			TayuyaFlute.effect(caster, 1, (float) Math.min(phrase.radius, 8.0), yaw, 24, false);
			playAt(caster, GUST_SOUND, 1.0F, 1.0F);
			phrase.player.onBroken(caster, true);
			return;
		}
		if (world.func_82737_E() < phrase.catchAt) {
			return;
		}
		PHRASES.remove(caster);
		if (phrase.rings != null && phrase.rings.func_70089_S()) {
			phrase.rings.fade();
		}
		int caught = phrase.player.catchListeners((ServerPlayerEntity) caster, world, phrase.radius);
		TayuyaFlute.play(caster, 12, 1);
		if (caught > 0) {
			playAt(caster, JUTSU_CUE, 0.9F, 0.62F);
		}
	}

	/** Whether this caster is currently playing a player-lane phrase. */
	static boolean hasPlayerPhrase(@Nullable LivingEntity caster) {
		Phrase phrase = caster == null ? null : PHRASES.get(caster);
		return phrase != null && phrase.player != null;
	}

	/** World sound at the caster's upper body, heard by nearby clients. */
	static void playAt(LivingEntity caster, ResourceLocation id, float volume, float pitch) {
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(id);
		if (sound == null || caster.field_70170_p == null) {
			return;
		}
		// The null player means every nearby client hears it. The sound sits at 85% of the
		// caster's height.
		caster.field_70170_p.func_184148_a(null, caster.func_226277_ct_(),
				caster.func_226278_cu_() + caster.func_213302_cg() * 0.85, caster.func_226281_cx_(), sound,
				SoundCategory.PLAYERS, volume, pitch);
	}

	/**
	 * Ends the phrase without a catch; an NPC caster given a bark says it and gets a cast cooldown.
	 */
	private static void cancel(LivingEntity caster, Phrase phrase, @Nullable String bark) {
		PHRASES.remove(caster);
		if (phrase.rings != null && phrase.rings.func_70089_S()) {
			phrase.rings.fade();
		}
		TayuyaFlute.stop(caster);
		// Only an NPC caster given a bark gets one; the player lane always passes null. The NPC
		// then gets a 20-tick cooldown floor.
		if (bark != null && caster instanceof ShinobiNpcEntity.CustomEntity) {
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) caster;
			NpcFightRuntime.bark(npc, bark);
			npc.setCastCooldown(Math.max(npc.getCastCooldown(), 20));
		}
	}

	/**
	 * The gust: the music stops, a gust effect faces away from the wind caster, the flute may
	 * crack, and she gets a cast cooldown.
	 */
	private static void blownAway(ShinobiNpcEntity.CustomEntity npc, Phrase phrase, LivingEntity gust) {
		PHRASES.remove(npc);
		if (phrase.rings != null && phrase.rings.func_70089_S()) {
			phrase.rings.fade();
		}
		TayuyaFlute.stop(npc);
		float yaw = (float) (MathHelper.func_181159_b(
				npc.func_226281_cx_() - gust.func_226281_cx_(),
				npc.func_226277_ct_() - gust.func_226277_ct_()) * (180.0 / Math.PI)) - 90.0F;
		TayuyaFlute.effect(npc, 1, (float) Math.min(phrase.radius, 8.0), yaw, 24, false);
		boolean first = TayuyaFlute.crack(npc);
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 24));
		npc.func_70661_as().func_75499_g();
		NpcFightRuntime.bark(npc, first ? "flute_cracked" : "phrase_blown");
		playTo(npc, JUTSU_CUE, 1.0F, 0.7F);
		playTo(npc, GUST_SOUND, 1.4F, 1.0F);
	}

	/**
	 * The catch: every catchable entity inside the radius when the music ends gets a genjutsu
	 * session request. Returns the number of sessions started.
	 */
	static int catchListeners(ShinobiNpcEntity.CustomEntity npc, ServerWorld world, double radius) {
		// The sphere is centred at 80% of the caster's height. Each listener is measured from its
		// own mid-height. The expanded box is only a coarse filter before the exact distance test.
		Vector3d center = npc.func_213303_ch().func_72441_c(0.0, npc.func_213302_cg() * 0.8, 0.0);
		List<LivingEntity> listeners = world.func_175647_a(LivingEntity.class,
				new AxisAlignedBB(center, center).func_186662_g(radius),
				entity -> entity != npc && entity
						.func_213303_ch().func_72441_c(0.0, entity.func_213302_cg() * 0.5, 0.0)
						.func_72438_d(center) <= radius && canCatch(npc, entity));
		int contestTicks = 0;
		int caught = 0;
		for (LivingEntity listener : new ArrayList<>(listeners)) {
			// The session length comes from the genjutsu contest multiplier between caster and listener.
			double contest = GenjutsuContestSystem.getMultiplier(npc, listener);
			int hold = TayuyaKitMath.holdTicks(contest);
			GenjutsuSessions.Request request = new GenjutsuSessions.Request(npc, listener,
					"npc_phantom_sound_chains", GenjutsuSessions.Kind.ILLUSION, hold)
							.screen(GenjutsuReleaseRules.Screen.PHANTOM_SOUND_CHAINS);
			// The moveset row may carry a fixed press count (presses=N); the default asks for 2..6.
			int presses = (int) NpcFightRuntime.moveParam(npc, "npc_phantom_sound_chains", "presses", 0.0);
			if (presses > 0) {
				request.fixedPresses(presses);
			} else {
				request.pressRange(2, 6);
			}
			GenjutsuSessions.Started started = GenjutsuSessions.start(request);
			// Only a STARTED outcome counts as caught. Any other outcome leaves that listener
			// free.
			if (started.outcome == GenjutsuSessions.Outcome.STARTED) {
				caught++;
				contestTicks = Math.max(contestTicks, hold);
			}
		}
		if (caught > 0) {
			playTo(npc, JUTSU_CUE, 0.9F, 0.62F);
		}
		return caught;
	}

	/**
	 * Who the music can hold: a living player or shinobi NPC in the same world, not already in or
	 * immune to a genjutsu, not shackled, not allied or watching, and a legal target the caster
	 * can apply control to.
	 */
	static boolean canCatch(LivingEntity caster, @Nullable LivingEntity entity) {
		// Cheap entity checks run before the alliance and rule lookups.
		if (entity == null || entity == caster || !entity.func_70089_S() || entity.field_70128_L
				|| entity.func_175149_v() || entity instanceof ArmorStandEntity
				|| entity.field_70170_p != caster.field_70170_p
				|| GenjutsuSessions.isActive(entity) || GenjutsuSessions.isImmune(entity)
				|| ShacklingStakesStatusSystem.isActive(entity)) {
			return false;
		}
		// A null from resolve means no known alliance, so the entity is not treated as same side.
		Boolean sameSide = NpcEncounterAlliance.resolve(caster, entity);
		if (sameSide != null && sameSide) {
			return false;
		}
		if (NpcAllyController.isWatching(entity)) {
			return false;
		}
		return (entity instanceof ServerPlayerEntity || entity instanceof ShinobiNpcEntity.CustomEntity)
				&& NpcGenjutsuMoves.isFightLegalTarget(caster, entity)
				&& CombatControlStatusSystem.canApplyControlFrom(caster, entity);
	}

	/**
	 * Finds an opponent within 34 blocks whose last jutsu, cast during this phrase, is a wind jutsu
	 * that cancels it given the distance and aim at her; null if none.
	 */
	@Nullable
	private static LivingEntity windCaster(LivingEntity npc, Phrase phrase, ServerWorld world) {
		Vector3d her = npc.func_213303_ch().func_72441_c(0.0, npc.func_213302_cg() * 0.6, 0.0);
		List<LivingEntity> near = world.func_175647_a(LivingEntity.class,
				npc.func_174813_aQ().func_186662_g(34.0),
				entity -> entity != npc && entity.func_70089_S() && (phrase.player != null
						? phrase.player.isOpponent(npc, entity)
						: !sameSide(npc, entity)));
		for (LivingEntity caster : near) {
			JutsuCastHistory.Entry cast = JutsuCastHistory.last(caster);
			// Only casts made from the phrase's start tick through the current tick count.
			if (cast == null || cast.gameTime < phrase.startTick
					|| cast.gameTime > world.func_82737_E()) {
				continue;
			}
			// Aim is the cosine between the wind caster's look and the direction to her body point
			// at 60% height: 1 is dead on, -1 is facing away. Below 0.001 blocks it counts as dead
			// on.
			Vector3d eye = caster.func_174824_e(1.0F);
			Vector3d toHer = her.func_178788_d(eye);
			double distance = toHer.func_72433_c();
			Vector3d look = caster.func_70040_Z();
			double aim = distance < 0.001 ? 1.0 : look.func_72430_b(toHer.func_186678_a(1.0 / distance));
			if (TayuyaKitMath.windCancels(cast.requirementId, distance, aim)) {
				return caster;
			}
		}
		return null;
	}

	/**
	 * Non-living sources and unknown alliances count as not the same side.
	 */
	private static boolean sameSide(LivingEntity caster, Entity other) {
		if (!(other instanceof LivingEntity)) {
			return false;
		}
		Boolean side = NpcEncounterAlliance.resolve(caster, (LivingEntity) other);
		return side != null && side;
	}

	/**
	 * Sound for this NPC's boss-bar viewers only.
	 */
	static void playTo(LivingEntity caster, ResourceLocation id, float volume, float pitch) {
		// Only NPC casters have boss-bar viewers. A player caster gets no sound here, which is why
		// the player lane uses playAt.
		if (!(caster instanceof ShinobiNpcEntity.CustomEntity)) {
			return;
		}
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(id);
		if (sound == null) {
			return;
		}
		Vector3d at = caster.func_213303_ch().func_72441_c(0.0, caster.func_213302_cg() * 0.85, 0.0);
		for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers((ShinobiNpcEntity.CustomEntity) caster)) {
			// Sent as a separate packet to each viewer at 85% of the caster's height, under
			// HOSTILE.
			viewer.field_71135_a
					.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.HOSTILE, at.field_72450_a, at.field_72448_b,
							at.field_72449_c, volume, pitch));
		}
	}

	/** Player-lane callbacks: hold check, opponent test, catch and break handling. */
	interface PlayerPhrase {
		boolean holds(ServerPlayerEntity player);

		boolean isOpponent(LivingEntity self, @Nullable Entity other);

		int catchListeners(ServerPlayerEntity caster, ServerWorld world, double radius);

		void onBroken(LivingEntity caster, boolean byWind);
	}

	/**
	 * Times are world game ticks. The catch happens on the first tick at or past catchAt.
	 */
	private static final class Phrase {
		final long startTick;
		final long catchAt;
		final double radius;
		@Nullable
		final TayuyaKitEntities.SoundEntity rings;
		/** Non-null on the player lane. */
		@Nullable
		final PlayerPhrase player;

		Phrase(long startTick, long catchAt, double radius, @Nullable TayuyaKitEntities.SoundEntity rings) {
			this(startTick, catchAt, radius, rings, null);
		}

		Phrase(long startTick, long catchAt, double radius, @Nullable TayuyaKitEntities.SoundEntity rings,
				@Nullable PlayerPhrase player) {
			this.startTick = startTick;
			this.catchAt = catchAt;
			this.radius = radius;
			this.rings = rings;
			this.player = player;
		}
	}
}
