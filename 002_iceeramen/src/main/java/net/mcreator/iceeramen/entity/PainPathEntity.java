/*
 * Server-side Pain body that either mirrors an owning player as one of six role-based paths
 * (configurePath) or serves as a scaled boss body (configureBoss). Durable facts such as role,
 * squad, reveal time, published stats, chakra and the current action live in one synchronized
 * compound, STATE, which the client copies into its own build and chakra data. Each server tick
 * first honours the materializing and technique-active gates, then every tenth tick (offset by
 * role) resyncs chakra and equipment, and finally hands control to PainCombat.tick. Cooldowns and
 * timers are absolute world game times, so saving, restoring and copying between worlds converts
 * or shifts them. Ending goes through dismiss or remove, and the finished flag keeps
 * PainTechnique.bodyEnded to one call per instance.
 */
package net.mcreator.iceeramen.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.jutsu.AnimalKind;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.KingOfHellEntity;
import net.mcreator.iceeramen.systems.jutsu.NarakaPathJutsu;
import net.mcreator.iceeramen.systems.jutsu.OuterPathEntities;
import net.mcreator.iceeramen.systems.jutsu.OuterPathRules;
import net.mcreator.iceeramen.systems.jutsu.PainBossEncounter;
import net.mcreator.iceeramen.systems.jutsu.PainBossRules;
import net.mcreator.iceeramen.systems.jutsu.PainCombat;
import net.mcreator.iceeramen.systems.jutsu.PainRules;
import net.mcreator.iceeramen.systems.jutsu.PainTechnique;
import net.mcreator.iceeramen.systems.jutsu.RinneganCast;
import net.mcreator.iceeramen.systems.jutsu.RinneganJutsuEntities;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcFriendlyFireSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiProfile;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.goal.SwimGoal;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Data-driven projection of one Pain body. Its durable state is synchronized through a
 * DataParameter; transient combat timing is carried over when the body is copied to
 * another world.
 */
public class PainPathEntity extends ShinobiNpcEntity.CustomEntity {
	/**
	 * Every synchronized value shares this one compound; writers copy it before editing and set
	 * the copy back, because the data manager only resends a value that no longer equals the
	 * stored one, so editing the stored compound in place would never reach clients.
	 */
	private static final DataParameter<CompoundNBT> STATE = EntityDataManager.func_187226_a(
			PainPathEntity.class, DataSerializers.field_192734_n);

	/**
	 * Maps a technique id to the absolute game time at which it is usable again; a missing id
	 * counts as ready.
	 */
	private final Map<String, Long> cooldowns = new HashMap<>();
	public long selectAt;
	public long nextDecision;
	public long nextPath;
	public long returnSince = -1L;
	public long field_110153_bc = -100L;
	/**
	 * Absolute game-time deadlines; copyToWorld shifts substitution, melee and summon by the
	 * world-time difference, and the boss save and restore keep substitution and summon as
	 * remaining ticks.
	 */
	public long substitutionAt;
	public long meleeAt;
	public long pushAt = -1L;
	public long lastSeen;
	public long actionUntil;
	public long defenseAt;
	public long summonAt;
	public int pushCharge;
	public int passiveTicks;
	public int chargeTicks;
	public double pushPaid;
	public boolean charging;
	public boolean movingWorld;
	public Vector3d returnProgress = Vector3d.field_186680_a;
	public Vector3d tacticalGoal;
	public Vector3d tacticalOwner;
	public String tacticalKey = "";
	public long tacticalAt;
	public int animalCursor;
	public long animalSiteSince;
	public AnimalKind stagedAnimal;
	public KingOfHellEntity repairTarget;
	public RinneganJutsuEntities.UniversalPullEntity pull;
	/**
	 * Set once the body has ended; it stops ticking, damage, collision and pushing, and stops
	 * dismiss and remove from reporting the end twice.
	 */
	private boolean finished;
	/**
	 * Last resolved owner, refreshed by getOwnerPlayer whenever it is missing, flagged or its UUID
	 * no longer matches.
	 */
	private ServerPlayerEntity cachedOwner;

	public PainPathEntity(
			EntityType<? extends PainPathEntity> type, World world) {
		// The double cast through a wildcard lets the narrower PainPathEntity type be passed to
		// the parent constructor, which expects the CustomEntity type.
		super((EntityType<ShinobiNpcEntity.CustomEntity>) (EntityType<?>) type, world,
				ShinobiNpcEntity.CustomEntity.TemplateInitialization.EXPLICIT_CONFIGURATION);
		field_70728_aV = 0;
		for (EquipmentSlotType slot : EquipmentSlotType.values()) {
			// Equipment is never dropped.
			func_184642_a(slot, 0.0F);
		}
		field_70138_W = 1.0F; // steps up full blocks
	}

	public PainPathEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		// The spawn packet's contents are ignored; the client body always uses the PAIN type and
		// gets its state later through STATE.
		this(OuterPathEntities.PAIN, world);
	}

	protected void func_70088_a() {
		super.func_70088_a();
		// Until a configure method runs, STATE is empty, so role() reads 0, squadId() returns null
		// and materializing() is false.
		field_70180_af.func_187214_a(STATE, new CompoundNBT());
	}

	/**
	 * Only a swim goal is registered at priority 0; all other movement comes from PainCombat.tick.
	 */
	protected void func_184651_r() { field_70714_bg.func_75776_a(0, new SwimGoal(this)); }

	public boolean isClanMissionGoalControlled() {
		// Pain pathing is directly driven by its technique AI.
		return true;
	}

	/**
	 * Order matters here: the owner's stats must be copied into this body's build data before
	 * effective Fortitude, max chakra and health are computed from them, and max health must be
	 * set before health is filled to that maximum.
	 */
	public void configurePath(
			ServerPlayerEntity owner, PainRules.Role role, UUID squad, long revealedAt) {
		super.configure(
				ShinobiNpcTemplateRegistry.require("shadow_clone", "Six Paths body"),
				ProgressionSystem.getLevel(owner), owner, "six_paths_technique");
		this.cachedOwner = owner;
		CompoundNBT state = new CompoundNBT();
		state.func_74768_a("role", role.ordinal());
		state.func_186854_a("squad", squad);
		state.func_74772_a("reveal", revealedAt);
		state.func_74778_a("ownerName", owner.func_200200_C_().getString());
		field_70180_af.func_187227_b(STATE, state);
		CompoundNBT from = ShinobiBuildSystem.getData(owner);
		CompoundNBT to = ShinobiBuildSystem.getData(this);
		for (String stat : ShinobiBuildSystem.getStatKeys()) {
			to.func_74780_a("stat_" + stat, from.func_74769_h("stat_" + stat));
			to.func_74780_a("archetype_modifier_" + stat,
					from.func_74769_h("archetype_modifier_" + stat));
		}
		// Max health follows the ordinary player's Fortitude-derived maximum health;
		// movement speed is the owner's normal speed +50%.
		func_110148_a(Attributes.field_233818_a_)
				.func_111128_a(ShinobiBuildSystem.calculateFortitudeDerivedPlayerMaxHealth(
						ShinobiBuildSystem.getEffectiveStat(this, "fortitude"),
						ProgressionSystem.getLevel(owner)));
		// For example, an owner whose normal derived speed is 0.10 gives this body 0.15.
		func_110148_a(Attributes.field_233821_d_).func_111128_a(
				ShinobiBuildSystem.getNormalDerivedMovementSpeed(owner) * 1.5D);
		func_110148_a(Attributes.field_233823_f_).func_111128_a(1.0D);
		func_110148_a(Attributes.field_233826_i_).func_111128_a(0.0D);
		func_110148_a(Attributes.field_233819_b_).func_111128_a(64.0D);
		// Re-reads a copy of STATE so the role, squad, reveal and owner name written above stay in
		// the compound that now also carries stats and chakra.
		state = field_70180_af.func_187225_a(STATE).func_74737_b();
		CompoundNBT publicStats = new CompoundNBT();
		for (String key : ShinobiBuildSystem.getStatKeys()) {
			publicStats.func_74780_a("stat_" + key, to.func_74769_h("stat_" + key));
			publicStats.func_74780_a("archetype_modifier_" + key,
					to.func_74769_h("archetype_modifier_" + key));
		}
		state.func_218657_a("stats", publicStats);
		state.func_74780_a("maxChakra", ShinobiBuildSystem.getMaxChakra(this));
		// Bodies start with full chakra; the same value is then written into the combat service so
		// server and synchronized state agree.
		state.func_74780_a("chakra", state.func_74769_h("maxChakra"));
		field_70180_af.func_187227_b(STATE, state);
		func_70606_j(func_110138_aP());
		JutsuCombatService.setRawChakra(this,
				ShinobiBuildSystem.getMaxChakra(this),
				ShinobiBuildSystem.getMaxChakra(this), "rinnegan_six_paths_technique");
		// The role's enum name keeps its first letter and lowercases the rest, so a constant
		// spelled EXAMPLE would give "<owner name> — Example Path".
		func_200203_b(new StringTextComponent(
				owner.func_200200_C_().getString() + " — "
						+ role.name().substring(0, 1)
						+ role.name().substring(1)
								.toLowerCase()
						+ " Path"));
		func_174805_g(false);
		copyEquipment(owner);
		func_110163_bv();
	}

	public void configureBoss(int index, UUID encounter, int level, int players, long reveal) {
		configureBoss(index, encounter, level, players, reveal, false);
	}

	/**
	 * Boss bodies have no owner; natural selects the world template instead of the encounter
	 * template, and boss stats come from level rather than from any player.
	 */
	public void configureBoss(int index, UUID encounter, int level, int players, long reveal, boolean natural) {
		super.configure(ShinobiNpcTemplateRegistry.require(natural ? "pain_world_body" : "pain_encounter_body", "Pain encounter"),
				level, null, "pain_boss_encounter");
		CompoundNBT s = new CompoundNBT();
		s.func_74757_a("boss", true);
		s.func_74768_a("bossRole", index);
		// bossRole keeps the raw index, up to 6 for the Outer Path controller, while role is
		// capped at 5 so role() always maps to one of the six path roles.
		s.func_74768_a("role", Math.min(5, index));
		s.func_186854_a("squad", encounter);
		s.func_74772_a("reveal", reveal);
		CompoundNBT stats = ShinobiBuildSystem.getData(this);
		CompoundNBT publicStats = new CompoundNBT();
		for (String key : ShinobiBuildSystem.getStatKeys()) {
			// Every stat is level × 0.6 capped at 60: level 50 gives 30, level 100 gives 60, and
			// level 150 still gives 60.
			double v = Math.min(60.0D, level * 0.6D); stats.func_74780_a("stat_" + key, v);
			publicStats.func_74780_a("stat_" + key, v);
		}
		s.func_218657_a("stats", publicStats);
		s.func_74780_a("maxChakra", ShinobiBuildSystem.getMaxChakra(this));
		s.func_74780_a("chakra", s.func_74769_h("maxChakra"));
		field_70180_af.func_187227_b(STATE, s);
		double healthBase = PainBossRules.healthBase();
		double hp = EnhancedClanBossSystem.storedBossHealth(healthBase,level,players);
		// Health and the incoming-damage divisor both scale with level and player count; the
		// divisor is stored here and exposed by bossDamageDivisor().
		bossDamageDivisor = EnhancedClanBossSystem.incomingDamageMultiplier(healthBase,level,players);
		func_110148_a(Attributes.field_233818_a_).func_111128_a(hp);
		func_110148_a(Attributes.field_233819_b_).func_111128_a(64.0D);
		func_70606_j(func_110138_aP());
		JutsuCombatService.setRawChakra(this, s.func_74769_h("maxChakra"), s.func_74769_h("maxChakra"), "rinnegan_six_paths_technique");
		// role() reads the capped role written into STATE just above, so naming has to come after
		// that write; index 6 gets a fixed controller name instead.
		func_200203_b(new StringTextComponent(index == 6
		? "Nagato - Outer Path"
		: role().name().substring(0,1) + role().name().substring(1).toLowerCase()
			+ " Path"));
		func_174805_g(true);
		func_110163_bv();
		// Bosses carry nothing but the chakra rod.
		for (EquipmentSlotType slot : EquipmentSlotType.values())
			func_184201_a(slot, ItemStack.field_190927_a);
		// The main hand always holds the chakra rod, looked up by registry id.
		func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(ForgeRegistries.ITEMS.getValue(
				new ResourceLocation("iceeramen","chakra_rod"))));
	}

	private double bossDamageDivisor=1.0D;
	public double bossDamageDivisor(){return bossDamageDivisor;}
	public boolean isPainBoss() {
		return field_70180_af.func_187225_a(STATE).func_74767_n("boss");
	}
	public boolean isOuterController() {
	return isPainBoss()&&field_70180_af.func_187225_a(STATE)
	.func_74762_e("bossRole")==6;
	}
	public ResourceLocation bossSkin() {
		// Clamping to 0..6 means an out-of-range stored index picks the nearest end of the skin
		// table instead of throwing.
		int r = Math.max(0, Math.min(6, field_70180_af.func_187225_a(STATE)
				.func_74762_e("bossRole")));
		return new ResourceLocation("iceeramen", "textures/entity/shinobi_imported/" + PainBossRules.SKINS[r] + ".png");
	}

	public CompoundNBT saveBossRuntime() {
		CompoundNBT n = new CompoundNBT();
		// Timers are saved as remaining ticks, floored at 0, not as absolute times: a cooldown
		// ending at 1200 saved at game time 1000 is stored as 200.
		n.func_74768_a("role", isOuterController()?6:role().ordinal()); n.func_186854_a("id", func_110124_au());
		n.func_74776_a("health", func_110143_aJ());
		n.func_74780_a("chakra", JutsuCombatService.getRawChakra(this, "rinnegan_six_paths_technique"));
		n.func_74780_a("x", func_226277_ct_()); n.func_74780_a("y", func_226278_cu_()); n.func_74780_a("z", func_226281_cx_());
		n.func_74776_a("yaw", field_70177_z);
		CompoundNBT c=new CompoundNBT(); cooldowns.forEach((k,v)->c.func_74772_a(k,Math.max(0,v-field_70170_p.func_82737_E())));
		n.func_218657_a("cooldowns",c); n.func_74772_a("substitution",Math.max(0,substitutionAt-field_70170_p.func_82737_E()));
		n.func_74772_a("summon",Math.max(0,summonAt-field_70170_p.func_82737_E())); n.func_74772_a("recovery",Math.max(0,actionUntil-field_70170_p.func_82737_E()));
		n.func_74768_a("animalCursor", animalCursor); return n;
	}
	public void restoreBossRuntime(CompoundNBT n) {
		// Restoring adds the remaining ticks to the current game time, so the stored 200 read back
		// at time 5000 ends at 5200; health is capped at current max health and chakra is clamped
		// to 0..max.
		func_184221_a(n.func_186857_a("id")); func_70606_j(Math.min(func_110138_aP(), n.func_74760_g("health")));
		JutsuCombatService.setRawChakra(this,
				Math.max(0.0D, Math.min(ShinobiBuildSystem.getMaxChakra(this), n.func_74769_h("chakra"))),
				ShinobiBuildSystem.getMaxChakra(this), "rinnegan_six_paths_technique");
		CompoundNBT c=n.func_74775_l("cooldowns"); for (String id:c.func_150296_c())
			fixedCooldown(id,(int)Math.min(Integer.MAX_VALUE,Math.max(0,c.func_74763_f(id))));
		substitutionAt=field_70170_p.func_82737_E()+Math.max(0,n.func_74763_f("substitution"));
		summonAt=field_70170_p.func_82737_E()+Math.max(0,n.func_74763_f("summon"));
		actionUntil=field_70170_p.func_82737_E()+Math.max(0,n.func_74763_f("recovery")); animalCursor=n.func_74762_e("animalCursor");
		field_70177_z=n.func_74760_g("yaw");
	}
	/**
	 * Returns whole ticks left, never negative; an unknown id gives 0.
	 */
	public int remainingCooldown(String id){return(int)Math.max(0,cooldowns.getOrDefault(id,0L)-field_70170_p.func_82737_E());}
	/**
	 * Unlike cooldown(), this takes the tick count exactly as given, with no build-based scaling;
	 * negative input becomes 0.
	 */
	public void fixedCooldown(String id,int ticks){cooldowns.put(id,field_70170_p.func_82737_E()+Math.max(0,ticks));}

	public void func_184206_a(DataParameter<?> key) {
		super.func_184206_a(key);
		// Only on the client: each STATE update is copied into the local build data, max-chakra
		// mirror and current chakra, so client-side reads follow the server's values.
		if (STATE.equals(key) && field_70170_p != null && field_70170_p.field_72995_K) {
			CompoundNBT s = field_70180_af.func_187225_a(STATE);
			if (s.func_74764_b("stats")) ShinobiBuildSystem.getData(this) // client mirrors synchronized definitions
					.func_197643_a(s.func_74775_l("stats"));
			if (s.func_74764_b("maxChakra"))
				ShinobiBuildSystem.updateClientMaxChakraMirror(this,
						s.func_74769_h("maxChakra"));
			if (s.func_74764_b("chakra"))
				ShinobiProfile.setCurrentChakra(this,
						s.func_74769_h("chakra"), "rinnegan_six_paths_technique");
		}
	}

	/**
	 * Stored ordinals are clamped to 0..5, so missing or bad data falls back to the first or last
	 * role instead of failing.
	 */
	public PainRules.Role role() { return PainRules.Role.values()[Math.max(0,Math.min(5, field_70180_af.func_187225_a(STATE).func_74762_e("role")))]; }
	public UUID squadId() { return field_70180_af.func_187225_a(STATE).func_186855_b("squad")
			? field_70180_af.func_187225_a(STATE).func_186857_a("squad") : null; }
	/**
	 * True only while game time is below the reveal time; copyToWorld sets reveal to the current
	 * time, so a copied body is active at once.
	 */
	public boolean materializing() { return field_70170_p.func_82737_E() < field_70180_af.func_187225_a(STATE)
			.func_74763_f("reveal"); }
	public long revealAt() { return field_70180_af.func_187225_a(STATE).func_74763_f("reveal"); }
	public ServerPlayerEntity getOwnerPlayer() {
		// Returns null on the client, when there is no owner UUID, or when the player list has no
		// online player with that UUID.
		if (!(field_70170_p instanceof ServerWorld) || getOwnerUUID() == null) return null;
		if (cachedOwner == null || cachedOwner.field_70128_L
		|| !cachedOwner.func_110124_au().equals(getOwnerUUID())) {
			cachedOwner=((ServerWorld)field_70170_p).func_73046_m()
			.func_184103_al().func_177451_a(getOwnerUUID());
		}
		return cachedOwner;
	}
	/**
	 * The client has no server player list, so it searches the loaded world's players by UUID
	 * instead.
	 */
	public PlayerEntity getOwner() { return field_70170_p.field_72995_K ? field_70170_p.func_217371_b(getOwnerUUID()) : getOwnerPlayer(); }

	/**
	 * The Outer Path controller uses its own ability table; every other body is limited by its
	 * role.
	 */
	public boolean allows(String id) { return isOuterController()
	? OuterPathRules.ability(id):PainRules.allows(role(),id); }
	public boolean canCast(String id) {
		// All checks must pass; rooting blocks casting only for boss bodies, and player-owned
		// paths can still cast while rooted.
		return !materializing() && func_70089_S() && !field_70128_L && PainTechnique.active(this)
				&& RinneganCast.rinnegan(this) && RinneganCast.learned(this, id) && ready(id)
				&& !CombatControlStatusSystem.isJutsuSilenced(this)
				&& !NarakaPathJutsu.isOccupant(this)
				&& (!isPainBoss()
				|| (!CombatControlStatusSystem.isMovementRooted(this)
				&& !StatusController.isActive(this,
				"movement_root")));
	}
	public boolean ready(String id) { return cooldowns.getOrDefault(id, 0L) <= field_70170_p.func_82737_E(); }
	/**
	 * The base tick count is scaled by this body's build for that technique's requirements before
	 * it is turned into an absolute deadline.
	 */
	public void cooldown(String id, int baseTicks) {
		cooldowns.put(id, field_70170_p.func_82737_E()
				+ ShinobiBuildSystem.scaleCooldownTicks(this,
						JutsuRequirementRegistry.get(id), baseTicks));
	}
	public void action(String id, long start, int value) {
		// The action goes into synchronized state so the client can see it; func_184585_cz reports
		// "guard" for 8 ticks after it starts, e.g. from tick 100 through 107.
		CompoundNBT s = field_70180_af.func_187225_a(STATE).func_74737_b();
		s.func_74778_a("action", id); s.func_74772_a("actionAt", start); s.func_74768_a("actionValue", value);
		field_70180_af.func_187227_b(STATE, s);
	}
	public String action() { return field_70180_af.func_187225_a(STATE).func_74779_i("action"); }
	public long actionAt() { return field_70180_af.func_187225_a(STATE).func_74763_f("actionAt"); }

	public void copyEquipment(ServerPlayerEntity owner) {
		for (EquipmentSlotType slot : EquipmentSlotType.values()) {
			// The main hand is always the chakra rod and every other slot mirrors the owner; a
			// slot is replaced only when the stacks differ, and then with a copy so the owner's
			// stack object is never shared.
			ItemStack wanted = slot==EquipmentSlotType.MAINHAND
			? new ItemStack(ForgeRegistries.ITEMS.getValue(
			new ResourceLocation("iceeramen","chakra_rod")))
			: owner.func_184582_a(slot);
			if (!ItemStack.func_77989_b(func_184582_a(slot),wanted)) func_184201_a(slot, wanted.func_77946_l());
		}
	}

	/** Copies the body into the owner's world, keeping its UUID, role, health, chakra and cooldowns. */
	public PainPathEntity copyToWorld(ServerPlayerEntity owner) {
		PainPathEntity copy = new PainPathEntity(OuterPathEntities.PAIN, owner.field_70170_p);
		// configurePath rebuilds a fresh body, and the lines after it overwrite that body's UUID,
		// build data, attributes, state, health and chakra with this body's values.
		copy.configurePath(owner, role(), squadId(), owner.field_70170_p.func_82737_E());
		copy.func_184221_a(func_110124_au());
		ShinobiBuildSystem.getData(copy).func_197643_a(ShinobiBuildSystem.getData(this).func_74737_b());
		for (Attribute a : new Attribute[] { Attributes.field_233818_a_,
		Attributes.field_233821_d_, Attributes.field_233823_f_ })
			copy.func_110148_a(a).func_111128_a(func_110148_a(a).func_111125_b());
		CompoundNBT s = field_70180_af.func_187225_a(STATE).func_74737_b();
		// Reveal is reset to the target world's current time and the action is cleared, so the
		// copy neither plays a materialization nor resumes a half-finished action.
		s.func_74772_a("reveal", owner.field_70170_p.func_82737_E()); s.func_74778_a("action", "");
		copy.field_70180_af.func_187227_b(STATE, s);
		// Health is copied after the attributes so this body's max health already applies to the
		// copy.
		copy.func_70606_j(func_110143_aJ());
		JutsuCombatService.setRawChakra(copy, JutsuCombatService.getRawChakra(this, "rinnegan_six_paths_technique"),
				ShinobiBuildSystem.getMaxChakra(copy), "rinnegan_six_paths_technique");
		// Worlds can have different game times: with source time 1000 and target time 4000 the
		// shift is 3000, so a cooldown ending at 1050 becomes 4050 and still has 50 ticks left.
		long shift = owner.field_70170_p.func_82737_E() - field_70170_p.func_82737_E();
		cooldowns.forEach((id, until) -> copy.cooldowns.put(id, until + shift));
		copy.substitutionAt = substitutionAt + shift; copy.meleeAt = meleeAt + shift;
		copy.summonAt = summonAt + shift; copy.animalCursor = animalCursor; return copy;
	}

	public void func_70636_d() {
		super.func_70636_d();
		if (field_70170_p.field_72995_K || finished) return;
		// While materializing, navigation is cleared and motion zeroed every tick so the body
		// stays put until its reveal time.
		if (materializing()) { func_70661_as().func_75499_g(); func_213317_d(Vector3d.field_186680_a); return; }
		if (!PainTechnique.active(this)) { dismiss(); return; }
		// Spreading the work by role ordinal (0 to 5) puts each body's sync on a different tick
		// out of every ten; boss bodies share role 5's slot with the controller.
		if (field_70173_aa % 10 == role().ordinal()) {
			if (!isPainBoss()) copyEquipment(getOwnerPlayer());
			CompoundNBT s = field_70180_af.func_187225_a(STATE).func_74737_b();
			s.func_74780_a("chakra", JutsuCombatService.getRawChakra(this, "rinnegan_six_paths_technique"));
			// STATE is only rewritten when the chakra value actually changed, so an unchanged body
			// sends no update.
			if (!s.equals(field_70180_af.func_187225_a(STATE))) field_70180_af.func_187227_b(STATE, s);
		}
		PainCombat.tick(this);
	}

	public boolean func_184198_c(CompoundNBT nbt) { return false; }
	public boolean func_82150_aj() { return materializing() || super.func_82150_aj(); }
	public boolean func_184585_cz() { return "guard".equals(action()) && field_70170_p.func_82737_E() < actionAt() + 8
	&&!CombatControlStatusSystem.isMovementRooted(this); }
	public boolean func_70097_a(DamageSource source, float amount) {
		// Damage is refused while materializing or after ending; blocked friendly fire and
		// PainCombat.defend also cancel the hit before the parent damage logic runs.
		if (materializing() || finished || !func_70089_S()) return false;
		Entity attacker=source.func_76346_g(); if(attacker!=null&&
		ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(attacker,this)) return false;
		if (PainCombat.defend(this, source)) return false;
		boolean accepted=super.func_70097_a(source,amount);
		// The hit time is recorded and the boss encounter notified only when the parent accepted
		// the damage.
		if(accepted){field_110153_bc=field_70170_p.func_82737_E();
		if(isPainBoss())PainBossEncounter.attacked(this,source.func_76346_g());}
		return accepted;
	}
	protected void func_70609_aI() { dismiss(); } // dismissed instead of the normal death sequence
	protected void func_213333_a(DamageSource source, int looting, boolean recentlyHit) {}
	protected int func_70693_a(PlayerEntity player) { return 0; }
	public boolean func_70067_L() { return !materializing() && !finished && super.func_70067_L(); }
	public boolean func_70104_M() { return !materializing() && !finished; }
	public void dismiss() {
		// The finished flag makes repeated calls do nothing; on the server the technique is told
		// the body ended and its effect plays before the entity is removed.
		if (finished) return; finished = true;
		if (!field_70170_p.field_72995_K) { PainTechnique.bodyEnded(this); PainTechnique.poof(this); }
		func_184210_p(); func_70661_as().func_75499_g(); func_70106_y();
	}

	public void remove(boolean keepData) {
		// Catches removals that did not go through dismiss; a world move (movingWorld) is skipped,
		// and a boss still alive when removed is reported to its encounter as an unexpected
		// removal.
		if (!field_70170_p.field_72995_K && !movingWorld && !finished) {
			if (isPainBoss() && func_70089_S()) PainBossEncounter.unexpectedRemoval(this);
			if (!finished) { finished = true; PainTechnique.bodyEnded(this); }
		}
		super.remove(keepData);
	}
}
