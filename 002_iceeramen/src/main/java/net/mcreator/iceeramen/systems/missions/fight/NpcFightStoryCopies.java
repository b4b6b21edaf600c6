package net.mcreator.iceeramen.systems.missions.fight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.AkamaruPupEntity;
import net.mcreator.iceeramen.systems.jutsu.FourLegsTechnique;
import net.mcreator.iceeramen.systems.jutsu.InuzukaStoryVisuals;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.StoryWalkMap;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Story clones in fights: shadow clones and beast clones (Akamaru) that poof on
 * a fatal hit, and mist-servant phantoms whose attacks are cancelled and which
 * dissolve when they are hit.
 *
 * Every copy is a full {@link ShinobiNpcEntity.CustomEntity} attached to the
 * encounter as an ADD. Copies are marked with persistentData; an absent mark
 * means the NPC is real.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class NpcFightStoryCopies {
	private NpcFightStoryCopies() {
	}

	static final String COPY_KEY = "iceeramen_fight_story_copy";
	static final String COPY_OWNER_KEY = "iceeramen_fight_story_copy_owner";
	static final String COPY_EXPIRES_KEY = "iceeramen_fight_story_copy_expires";

	public static final String PHANTOM = "phantom";
	public static final String BEAST = "beast";

	// ---- constants ----

	public static final String MIST_SERVANT_ID = "npc_mist_servant";

	public static final String BEAST_HUMAN_CLONE_ID = "npc_beast_human_clone";

	public static final int PHANTOM_MIN = 2;
	public static final int PHANTOM_MAX = 4;
	public static final int PHANTOM_DEFAULT = 3;
	public static final int PHANTOM_ENCOUNTER_CAP = 4;
	public static final int PHANTOM_LIFETIME_TICKS = 400;
	public static final int MIST_SERVANT_COOLDOWN_TICKS = 560;
	/** Beast clone max health as a fraction of the caster's. */
	public static final double BEAST_HEALTH_FRACTION = 0.40D;
	public static final float BEAST_DAMAGE_SCALE = 0.75F;
	public static final int BEAST_HUMAN_CLONE_COOLDOWN_TICKS = 900;
	public static final String BEAST_NAME = "Akamaru";
	/** Radius of the ring of copy slots around the caster. */
	static final double SLOT_RADIUS = 2.6D;

	public static final String SHADOW = "shadow";
	public static final String SHADOW_CLONE_ID = "npc_shadow_clone";
	public static final int SHADOW_MIN = 1;
	public static final int SHADOW_MAX = 3;
	public static final int SHADOW_DEFAULT = 2;
	/** Duel clones start at this fraction of the caster's pool. */
	public static final double SHADOW_HEALTH_FRACTION = 0.20D;
	/** Damage dealt by shadow clones is scaled by this. */
	public static final float SHADOW_DAMAGE_SCALE = 0.60F;
	public static final int SHADOW_CLONE_COOLDOWN_TICKS = 900;

	public static boolean isCopy(@Nullable Entity entity) {
		// Any value under the key marks a copy, whatever its kind.
		return entity instanceof ShinobiNpcEntity.CustomEntity
				&& entity.getPersistentData().func_74764_b(COPY_KEY);
	}

	public static boolean isPhantom(@Nullable Entity entity) {
		// A missing key reads as an empty string, which matches no kind; isCopy has already
		// required the key.
		return isCopy(entity) && PHANTOM.equals(entity.getPersistentData().func_74779_i(COPY_KEY));
	}

	public static boolean isBeastClone(@Nullable Entity entity) {
		return isCopy(entity) && BEAST.equals(entity.getPersistentData().func_74779_i(COPY_KEY));
	}

	// ---- shadow clones ----

	public static boolean isShadowClone(@Nullable Entity entity) {
		return isCopy(entity) && SHADOW.equals(entity.getPersistentData().func_74779_i(COPY_KEY));
	}

	/** Clamp a requested clone count to the shadow-clone band. */
	public static int shadowCount(double requested) {
		// Example: 2.5 rounds to 3, 0 becomes 1, and 7 becomes 3.
		return MathHelper.func_76125_a((int) Math.round(requested), SHADOW_MIN, SHADOW_MAX);
	}

	/** A duel clone's max health: a fraction of the caster's, with a floor of 4. */
	public static double shadowHealth(double casterMaxHealth) {
		// Example: a caster with 100 max gets a 20-health clone; a caster with 10 max gets 2,
		// raised to the floor of 4.
		return Math.max(4.0D, casterMaxHealth * SHADOW_HEALTH_FRACTION);
	}

	/** The caster's live shadow clones, found by scanning its own encounter. */
	public static List<ShinobiNpcEntity.CustomEntity> shadowClonesOf(
			@Nullable ShinobiNpcEntity.CustomEntity caster) {
		return copiesOf(caster, SHADOW);
	}

	/** Clamp a requested phantom count between the technique's minimum and maximum. */
	public static int phantomCount(double requested) {
		return MathHelper.func_76125_a((int) Math.round(requested), PHANTOM_MIN, PHANTOM_MAX);
	}

	/**
	 * How many phantoms a cast summons: the technique's count, bounded by the
	 * encounter cap minus the phantoms already alive, and by the room for adds.
	 */
	public static int phantomsAllowed(double requested, int phantomsAlive, int addRoom) {
		// Example: a request of 3.4 rounds to 3; with 1 phantom alive the cap leaves 3; with room
		// for 2 adds the result is 2. A negative room or an over-full cap gives 0, never a
		// negative count.
		return Math.max(0, Math.min(phantomCount(requested), Math.min(PHANTOM_ENCOUNTER_CAP - Math.max(0, phantomsAlive), addRoom)));
	}

	public static boolean scriptsMistServant(@Nullable NpcFightSpec spec) {
		return spec != null && spec.referencedMoves().contains(MIST_SERVANT_ID);
	}

	/** Phantoms of this encounter alive right now. */
	static int phantomsIn(NpcFightRuntime.Encounter encounter) {
		int alive = 0;
		for (ShinobiNpcEntity.CustomEntity npc : NpcFightRuntime.liveMembers(encounter)) {
			if (PHANTOM.equals(npc.getPersistentData().func_74779_i(COPY_KEY))) {
				alive++;
			}
		}
		return alive;
	}

	/** A beast clone's max health: a fraction of the caster's, with a floor of 4. */
	public static double beastHealth(double casterMaxHealth) {
		// Example: a caster with 100 max gets a 40-health clone; a caster with 8 max gets 3.2,
		// raised to 4.
		return Math.max(4.0D, casterMaxHealth * BEAST_HEALTH_FRACTION);
	}

	/** All beast clones this caster currently owns. */
	public static List<ShinobiNpcEntity.CustomEntity> beastClonesOf(
			@Nullable ShinobiNpcEntity.CustomEntity caster) {
		return copiesOf(caster, BEAST);
	}

	public static List<ShinobiNpcEntity.CustomEntity> phantomsOf(
			@Nullable ShinobiNpcEntity.CustomEntity caster) {
		return copiesOf(caster, PHANTOM);
	}

	/** All copies of a kind one caster owns inside its own encounter. */
	static List<ShinobiNpcEntity.CustomEntity> copiesOf(@Nullable ShinobiNpcEntity.CustomEntity caster,
			String kind) {
		// A caster outside an encounter gets an empty, unmodifiable list.
		NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(caster);
		if (encounter == null) {
			return Collections.emptyList();
		}
		String owner = caster.func_110124_au().toString();
		List<ShinobiNpcEntity.CustomEntity> copies = new ArrayList<>();
		for (ShinobiNpcEntity.CustomEntity npc : NpcFightRuntime.liveMembers(encounter)) {
			// Copies match by kind and by the owner's UUID string. Only the caster's own encounter
			// is searched.
			if (kind.equals(npc.getPersistentData().func_74779_i(COPY_KEY))
					&& owner.equals(npc.getPersistentData().func_74779_i(COPY_OWNER_KEY))) {
				copies.add(npc);
			}
		}
		return copies;
	}

	/** Open slots for non-boss members of the encounter. */
	private static int roomForAdds(NpcFightRuntime.Encounter encounter) {
		int adds = 0;
		for (NpcFightRuntime.Role role : encounter.members.values()) {
			if (role != NpcFightRuntime.Role.BOSS) {
				adds++;
			}
		}
		// Allies and adds both use up the six non-boss places. The result goes negative when more
		// than six are present, and callers test for a value above 0.
		return 6 - adds;
	}

	// ---- casting ----

	/** Shared precondition: a live caster with a template in an unfinished fight
	 *  that has room for adds, and not itself a copy. */
	private static boolean canCopy(@Nullable ShinobiNpcEntity.CustomEntity caster) {
		NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(caster);
		return encounter != null
				&& !encounter.isFinished()
				&& !isCopy(caster)
				&& caster.getTemplate() != null
				&& caster.func_70089_S()
				&& roomForAdds(encounter) > 0;
	}

	public static boolean canCastMistServant(@Nullable ShinobiNpcEntity.CustomEntity caster,
			@Nullable LivingEntity target) {
		if (!canCopy(caster) || target == null || !target.func_70089_S()) {
			return false;
		}
		NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(caster);
		// A boss casts the next volley only after all of its current phantoms are gone.
		return NpcFightRuntime.role(caster) == NpcFightRuntime.Role.BOSS
				&& scriptsMistServant(encounter.spec)
				&& phantomsOf(caster).isEmpty()
				&& allowedFor(caster, encounter) > 0;
	}

	private static int allowedFor(ShinobiNpcEntity.CustomEntity caster,
			NpcFightRuntime.Encounter encounter) {
		double requested = NpcFightRuntime.moveParam(caster, MIST_SERVANT_ID, "count", PHANTOM_DEFAULT);
		return phantomsAllowed(requested, phantomsIn(encounter), roomForAdds(encounter));
	}

	/** The real caster takes a random ring slot; phantoms fill the rest. */
	public static boolean castMistServant(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		if (!canCastMistServant(caster, target)) {
			return false;
		}
		NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(caster);
		ServerWorld world = (ServerWorld) caster.field_70170_p;
		int wanted = allowedFor(caster, encounter);
		// One open ring slot for the real caster, one per phantom.
		List<Vector3d> slots = slots(world, caster, wanted + 1);
		// Slot 0 belongs to the caster, so fewer than 2 slots leaves no place for any phantom.
		// Between 2 and wanted + 1 slots, fewer phantoms spawn than allowed.
		if (slots.size() < 2) {
			return false;
		}
		// Shuffle so the caster's own slot is unpredictable.
		Collections.shuffle(slots, new Random(caster.func_70681_au().nextLong()));
		int spawned = 0;
		for (int i = 1; i < slots.size(); i++) {
			ShinobiNpcEntity.CustomEntity copy = spawnCopy(encounter, caster, target, PHANTOM,
					slots.get(i), caster.func_110138_aP(), caster.func_110143_aJ(),
					world.func_82737_E() + PHANTOM_LIFETIME_TICKS, caster.func_200201_e());
			if (copy != null) {
				spawned++;
			}
		}
		if (spawned == 0) {
			return false;
		}
		// The caster steps to its own slot through smoke.
		Vector3d own = slots.get(0);
		// Smoke plays at both the old and the new position.
		InuzukaStoryVisuals.cloneSmoke(caster, true);
		caster.func_70634_a(own.field_72450_a, own.field_72448_b, own.field_72449_c);
		InuzukaStoryVisuals.cloneSmoke(caster, true);
		// Pending actions are cancelled because they were aimed from the old position.
		NpcActionDirector.cancel(caster);
		NpcFightRuntime.bark(caster, "mist_servant");
		return true;
	}

	/** The duel clone: bosses and allies may cast it. One set of clones per
	 *  caster at a time. */
	public static boolean canCastShadowClone(@Nullable ShinobiNpcEntity.CustomEntity caster,
			@Nullable LivingEntity target) {
		NpcFightRuntime.Role role = canCopy(caster) ? NpcFightRuntime.role(caster) : null;
		return role != null
				&& (role == NpcFightRuntime.Role.BOSS || role == NpcFightRuntime.Role.ALLY)
				&& target != null
				&& target.func_70089_S()
				&& shadowClonesOf(caster).isEmpty();
	}

	/**
	 * Clones ring the caster and go for the target; each disperses on a fatal
	 * hit. They have no lifetime.
	 */
	public static boolean castShadowClone(ShinobiNpcEntity.CustomEntity caster,
			@Nullable LivingEntity target) {
		if (!canCastShadowClone(caster, target)) {
			return false;
		}
		NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(caster);
		ServerWorld world = (ServerWorld) caster.field_70170_p;
		// canCopy already guaranteed room above 0, so the count is at least 1.
		int wanted = Math.min(shadowCount(
						NpcFightRuntime.moveParam(caster, SHADOW_CLONE_ID, "count", SHADOW_DEFAULT)),
				roomForAdds(encounter));
		List<Vector3d> slots = slots(world, caster, wanted + 1);
		if (slots.size() < 2) {
			return false;
		}
		Collections.shuffle(slots, new Random(caster.func_70681_au().nextLong()));
		double maxHealth = shadowHealth(caster.func_110138_aP());
		int spawned = 0;
		for (int i = 1; i < slots.size(); i++) {
			ShinobiNpcEntity.CustomEntity copy = spawnCopy(encounter, caster, target, SHADOW,
					slots.get(i), maxHealth, (float) maxHealth, Long.MAX_VALUE, caster.func_200201_e());
			if (copy != null) {
				// spawnCopy registered the clone as an ADD. Here an ally's clone is registered
				// again, as an ALLY.
				if (NpcFightRuntime.role(caster) == NpcFightRuntime.Role.ALLY) {
					// An ally's clones join the encounter as allies.
					NpcFightRuntime.register(encounter, copy, NpcFightRuntime.Role.ALLY);
					NpcAllyController.registerClone(copy);
				}
				spawned++;
			}
		}
		if (spawned == 0) {
			return false;
		}
		Vector3d own = slots.get(0);
		InuzukaStoryVisuals.cloneSmoke(caster, true);
		caster.func_70634_a(own.field_72450_a, own.field_72448_b, own.field_72449_c);
		InuzukaStoryVisuals.cloneSmoke(caster, true);
		NpcActionDirector.cancel(caster);
		NpcFightRuntime.bark(caster, "shadow_clone");
		return true;
	}

	public static boolean canCastBeastHumanClone(@Nullable ShinobiNpcEntity.CustomEntity caster) {
		return canCopy(caster)
				&& beastClonesOf(caster).isEmpty()
				&& !AkamaruPupEntity.busy(caster);
	}

	/**
	 * The beast clone is Akamaru: first the pup tries to transform on screen;
	 * if that cannot start, the clone spawns directly beside the caster.
	 */
	public static boolean castBeastHumanClone(ShinobiNpcEntity.CustomEntity caster,
			@Nullable LivingEntity target) {
		if (!canCastBeastHumanClone(caster)) {
			return false;
		}
		LivingEntity aim = target != null ? target : NpcFightRuntime.storyOwner(caster);
		if (AkamaruPupEntity.beginTransform(caster, aim)) {
			NpcFightRuntime.bark(caster, "clone");
			return true;
		}
		// Three slots are asked for, but the clone uses only the first one found.
		List<Vector3d> slots = slots((ServerWorld) caster.field_70170_p, caster, 3);
		if (slots.isEmpty()
				|| spawnBeastCloneAt(caster, aim, slots.get(0)) == null) {
			return false;
		}
		NpcFightRuntime.bark(caster, "clone");
		return true;
	}

	/** Spawns the beast clone directly at the given position. */
	@Nullable
	public static ShinobiNpcEntity.CustomEntity spawnBeastCloneAt(
			@Nullable ShinobiNpcEntity.CustomEntity caster, @Nullable LivingEntity target, Vector3d at) {
		if (!canCopy(caster) || !beastClonesOf(caster).isEmpty() || at == null) {
			return null;
		}
		NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(caster);
		double hp = beastHealth(caster.func_110138_aP());
		ShinobiNpcEntity.CustomEntity beast = spawnCopy(encounter, caster, target, BEAST, at, hp,
				(float) hp, Long.MAX_VALUE, new StringTextComponent(BEAST_NAME));
		if (beast == null) {
			return null;
		}
		FourLegsTechnique.shareWith(caster, beast);
		return beast;
	}

	/** Whether this NPC is the real boss of a live fight whose script uses the
	 *  beast human clone. */
	public static boolean summonsAkamaru(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(npc);
		if (encounter == null || encounter.isFinished() || isCopy(npc)
				|| NpcFightRuntime.role(npc) != NpcFightRuntime.Role.BOSS) {
			return false;
		}
		for (NpcFightSpec.PhaseSpec phase : encounter.spec.phases) {
			// A move in a phase's list, or one fired on entering a phase, both count.
			if (phase.moves.contains(BEAST_HUMAN_CLONE_ID)) {
				return true;
			}
			for (NpcFightSpec.EventSpec event : phase.onEnter) {
				if (BEAST_HUMAN_CLONE_ID.equals(event.move)) {
					return true;
				}
			}
		}
		return false;
	}

	// ---- slots ----

	/** Ring positions for copies: grounded, reachable from the caster and spread
	 *  around it; the first pass only accepts spots matching the caster's
	 *  indoor/outdoor state. */
	private static List<Vector3d> slots(ServerWorld world, ShinobiNpcEntity.CustomEntity caster, int wanted) {
		List<Vector3d> result = new ArrayList<>();
		StoryWalkMap walk = StoryWalkMap.build(world, caster.func_233580_cy_(),
				(int) Math.ceil(SLOT_RADIUS) + 6, 1500);
		double offset = caster.func_70681_au().nextDouble() * Math.PI * 2.0D;
		double step = (Math.PI * 2.0D) / Math.max(1, wanted);
		boolean cover = !world.func_226660_f_(caster.func_233580_cy_().func_177984_a());
		for (int pass = 0; pass < 2 && result.size() < wanted; pass++) {
			for (int i = 0; i < wanted * 2 && result.size() < wanted; i++) {
				// Example with wanted = 4: the first round tries offset +0°, 90°, 180° and 270°;
				// the second round tries the half-step angles 45°, 135°, 225° and 315°. So up to 2
				// × wanted candidates are tried per pass.
				double angle = offset + step * (i % wanted) + (i >= wanted ? step * 0.5D : 0.0D);
				Vector3d ground = NpcSubstitutionReaction.groundAt(world,
						caster.func_226277_ct_() + Math.cos(angle) * SLOT_RADIUS,
						caster.func_226278_cu_(),
						caster.func_226281_cx_() + Math.sin(angle) * SLOT_RADIUS);
				// Two angles can settle on the same ground point. Duplicates are skipped so no two
				// copies share a slot.
				if (ground == null || result.contains(ground)) {
					continue;
				}
				BlockPos at = new BlockPos(ground);
				// On pass 0, spots whose sky visibility differs from the caster's are skipped, so
				// an indoor caster keeps its copies indoors. Pass 1 drops this rule to fill the
				// remaining slots.
				if (pass == 0 && world.func_226660_f_(at.func_177984_a()) == cover) {
					continue;
				}
				boolean ok = walk != null ? walk.reaches(at)
						: Math.abs(ground.field_72448_b - caster.func_226278_cu_()) <= 3.0D;
				if (ok) {
					result.add(ground);
				}
			}
		}
		return result;
	}

	// ---- spawning & poofing ----

	/** Spawn one copy wired into the encounter with private visibility, the
	 *  caster's look and weapon, a name, and the copy, owner and expiry marks.
	 *  Returns null on any failure. */
	@Nullable
	private static ShinobiNpcEntity.CustomEntity spawnCopy(NpcFightRuntime.Encounter encounter,
			ShinobiNpcEntity.CustomEntity caster, @Nullable LivingEntity target, String kind,
			Vector3d at, double maxHealth, float health, long expiresTick, @Nullable ITextComponent name) {
		ShinobiNpcTemplate template = caster.getTemplate();
		ServerWorld world = (ServerWorld) caster.field_70170_p;
		ShinobiNpcEntity.CustomEntity copy;
		try {
			copy = ShinobiNpcEntity.createForTemplate(world, template.getId());
		} catch (RuntimeException invalid) {
			IceeramenMod.LOGGER.warn("Story copy of {} failed: {}", template.getId(), invalid.getMessage());
			return null;
		}
		ServerPlayerEntity owner =
				world.func_73046_m().func_184103_al().func_177451_a(encounter.owner);
		copy.configure(template, caster.getNpcLevel(), owner, "story_fight");
		// Max health is clamped to [1, 1024].
		double clampedMax = Math.min(1024.0D, Math.max(1.0D, maxHealth));
		copy.func_110148_a(Attributes.field_233818_a_).func_111128_a(clampedMax);
		copy.func_70606_j(MathHelper.func_76131_a(health, 1.0F, (float) clampedMax));
		ModifiableAttributeInstance speed =
				caster.func_110148_a(Attributes.field_233821_d_);
		if (speed != null) {
			copy.func_110148_a(Attributes.field_233821_d_).func_111128_a(speed.func_111125_b());
		}
		// Copies look like the caster and hold a copy of its main-hand item,
		// which never drops.
		copy.setSkinPath(caster.getSkinPath());
		copy.setActorScale(caster.getActorScale());
		copy.func_184201_a(EquipmentSlotType.MAINHAND,
				caster.func_184614_ca().func_77946_l());
		// A zero drop chance keeps the copied weapon from dropping when the copy dies.
		copy.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
		if (name != null) {
			copy.func_200203_b(new StringTextComponent(name.getString()));
		}
		// Name tag visibility follows the caster's.
		copy.func_174805_g(caster.func_174833_aM());
		copy.getPersistentData().func_74778_a(COPY_KEY, kind);
		copy.getPersistentData().func_74778_a(COPY_OWNER_KEY, caster.func_110124_au().toString());
		copy.getPersistentData().func_74772_a(COPY_EXPIRES_KEY, expiresTick);
		NpcEncounterPrivacy.makePrivate(copy, encounter.owner, encounter.allowlist);
		// The copy joins the encounter before it is positioned or added to the world, so every
		// later failure path must unregister it again.
		NpcFightRuntime.register(encounter, copy, NpcFightRuntime.Role.ADD);
		copy.func_70012_b(at.field_72450_a, at.field_72448_b, at.field_72449_c, caster.field_70177_z, 0.0F);
		// If the spot collides, try a safe placement nearby; give up if that fails too.
		if (!world.func_226669_j_(copy)
				&& !(ShinobiNpcSpawnSafety.placeForMissionSpawn(world, copy, new BlockPos(at))
						&& world.func_226669_j_(copy))) {
			NpcFightRuntime.unregister(copy);
			return null;
		}
		if (target != null) {
			copy.func_70624_b(target);
		}
		if (!world.func_217376_c(copy)) {
			NpcFightRuntime.unregister(copy);
			return null;
		}
		InuzukaStoryVisuals.cloneSmoke(copy, true);
		return copy;
	}

	/** Dissolve a copy in smoke and remove it from its encounter. */
	static void poof(ShinobiNpcEntity.CustomEntity copy) {
		// A copy can be poofed twice in one tick, for example by a hit and by expiry. The removed
		// flag makes the second call do nothing.
		if (copy.field_70128_L) {
			return;
		}
		InuzukaStoryVisuals.cloneSmoke(copy, true);
		if (isBeastClone(copy)) {
			AkamaruPupEntity.onCloneGone(parse(copy.getPersistentData()
					.func_74779_i(COPY_OWNER_KEY)), copy.func_213303_ch());
		}
		// Report the death while the copy is still registered, then unregister it. The other order
		// would report a member the encounter no longer holds.
		NpcFightRuntime.onMemberDeath(copy);
		NpcFightRuntime.unregister(copy);
		NpcEncounterBossBars.close(copy);
		copy.func_70106_y();
	}

	// ---- events ----

	/**
	 * Phantoms hit nothing: their attacks are cancelled. A phantom that is hit
	 * by anything but the void dissolves, and a hit by a player allowed in the
	 * encounter is reported to it.
	 */
	@SubscribeEvent
	public static void onAttack(LivingAttackEvent event) {
		LivingEntity target = event.getEntityLiving();
		DamageSource source = event.getSource();
		if (target == null || target.field_70170_p.field_72995_K || source == null) {
			return;
		}
		// The entity responsible for the damage is preferred over the direct one, so a phantom's
		// projectile is cancelled as well as its melee hit.
		Entity direct = source.func_76346_g() != null ? source.func_76346_g() : source.func_76364_f();
		// Self-inflicted damage on a phantom is not cancelled here; it goes on to the dissolve
		// path.
		if (direct != target && isPhantom(direct)) {
			event.setCanceled(true);
			return;
		}
		// Void damage is let through so that a phantom which falls out of the world still dies.
		if (!isPhantom(target) || source == DamageSource.field_76380_i) {
			return;
		}
		event.setCanceled(true);
		ShinobiNpcEntity.CustomEntity phantom = (ShinobiNpcEntity.CustomEntity) target;
		if (phantom.field_70128_L) {
			return;
		}
		// Read the encounter before poofing, because poof unregisters the phantom and a later
		// lookup would miss it.
		NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(phantom);
		ServerPlayerEntity hitter = direct == null ? null
				: ShinobiPartyRelations.resolveResponsiblePlayer(direct, (ServerWorld) target.field_70170_p);
		poof(phantom);
		if (encounter != null && hitter != null && encounter.allows(hitter.func_110124_au())) {
			NpcFightRuntime.onPhantomHit(encounter);
		}
	}

	/** Blows dealt by beast clones and shadow clones land softened. */
	@SubscribeEvent
	public static void onHurt(LivingHurtEvent event) {
		if (event.getSource() == null || event.getEntityLiving() == null
				|| event.getEntityLiving().field_70170_p.field_72995_K) {
			return;
		}
		Entity attacker = event.getSource().func_76346_g();
		if (attacker != null && attacker != event.getEntityLiving()
				&& isBeastClone(attacker)) {
			// Example: an 8-damage blow lands as 6 from a beast clone and as 4.8 from a shadow
			// clone.
			event.setAmount(event.getAmount() * BEAST_DAMAGE_SCALE);
		} else if (attacker != null && attacker != event.getEntityLiving()
				&& isShadowClone(attacker)) {
			event.setAmount(event.getAmount() * SHADOW_DAMAGE_SCALE);
		}
	}

	/** A fatal hit disperses a shadow clone instead of killing it, and the
	 *  encounter is told. */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onShadowCloneDamage(LivingDamageEvent event) {
		LivingEntity target = event.getEntityLiving();
		if (target == null || target.field_70170_p.field_72995_K || event.isCanceled()
				|| !isShadowClone(target) || event.getAmount() < target.func_110143_aJ()) {
			return;
		}
		event.setCanceled(true);
		// Read the encounter before poofing, because poof unregisters the clone.
		NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter((ShinobiNpcEntity.CustomEntity) target);
		poof((ShinobiNpcEntity.CustomEntity) target);
		if (encounter != null) {
			NpcFightRuntime.onShadowCloneDispersed(encounter);
		}
	}

	/** A fatal hit makes a beast clone poof instead of dying. */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onDamage(LivingDamageEvent event) {
		LivingEntity target = event.getEntityLiving();
		if (target == null || target.field_70170_p.field_72995_K || !isBeastClone(target)) {
			return;
		}
		// A blow exactly equal to the current health counts as fatal.
		if (event.getAmount() < target.func_110143_aJ()) {
			return; // a survivable blow does not break the clone
		}
		event.setCanceled(true);
		poof((ShinobiNpcEntity.CustomEntity) target);
	}

	/** Pup upkeep for bosses, plus expiry, caster-death dissolve and phantom
	 *  health tracking for copies, in one server loop. */
	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity living = event.getEntityLiving();
		if (living == null || living.field_70170_p.field_72995_K) {
			return;
		}
		// Bosses whose script uses the beast clone keep their pup around.
		if (living instanceof ShinobiNpcEntity.CustomEntity && living.field_70173_aa % 10 == 0
				&& !isCopy(living) && summonsAkamaru((ShinobiNpcEntity.CustomEntity) living)) {
			AkamaruPupEntity.ensureFor((ShinobiNpcEntity.CustomEntity) living);
		}
		if (!isCopy(living)) {
			return;
		}
		ShinobiNpcEntity.CustomEntity copy = (ShinobiNpcEntity.CustomEntity) living;
		if (!NpcFightRuntime.isAttached(copy)
				|| copy.field_70170_p.func_82737_E() >= copy.getPersistentData().func_74763_f(COPY_EXPIRES_KEY)) {
			poof(copy);
			return;
		}
		if (isPhantom(copy)) {
			// Phantom health is mirrored every tick, while the caster-alive check below runs only
			// every 10 ticks.
			mirrorCasterHealth(copy);
		}
		// Phantoms and shadow clones vanish once their caster is gone.
		if ((isPhantom(copy) || isShadowClone(copy)) && copy.field_70173_aa % 10 == 0) {
			Entity caster = ((ServerWorld) copy.field_70170_p).func_217461_a(
					parse(copy.getPersistentData().func_74779_i(COPY_OWNER_KEY)));
			if (caster == null || !caster.func_70089_S()) {
				poof(copy);
			}
		}
	}

	/** A phantom tracks its caster's health fraction live, so copies and the
	 *  original lose health at the same rate. */
	static void mirrorCasterHealth(ShinobiNpcEntity.CustomEntity phantom) {
		Entity caster = ((ServerWorld) phantom.field_70170_p).func_217461_a(
				parse(phantom.getPersistentData().func_74779_i(COPY_OWNER_KEY)));
		if (!(caster instanceof LivingEntity) || !caster.func_70089_S()) {
			return;
		}
		LivingEntity real = (LivingEntity) caster;
		float target = mirroredHealth(real.func_110143_aJ(), real.func_110138_aP(),
				phantom.func_110138_aP());
		// The 0.01 tolerance avoids rewriting health each tick over float rounding.
		if (Math.abs(phantom.func_110143_aJ() - target) > 0.01F) {
			phantom.func_70606_j(target);
		}
	}

	public static float mirroredHealth(float health, float max, float phantomMax) {
		if (max <= 0.0F || phantomMax <= 0.0F) {
			// With a zero or negative max, the phantom is held at full health, and at least 1.
			return Math.max(1.0F, phantomMax);
		}
		// Example: a caster at 30/60 gives a phantom with max 60 a health of 30. A caster at
		// 0.5/60 gives 0.5, which is raised to 1, so mirroring never kills a phantom.
		return MathHelper.func_76131_a(health / max * phantomMax, 1.0F, phantomMax);
	}

	@Nullable
	private static UUID parse(String value) {
		try {
			// Empty, absent or malformed owner strings all give null.
			return value == null || value.isEmpty() ? null : UUID.fromString(value);
		} catch (IllegalArgumentException invalid) {
			return null;
		}
	}
}
