/*
 * Registers the shinobi NPC entity types and defines the mob class they all build. There is one
 * generic type, plus one type for each other template id the template registry yields. Each mob is
 * driven by a template: configure, or loading a save, fills synced data parameters (template,
 * level, tier, owner, encounter and mission context, combat phase and Susanoo presentation), and
 * the getters read them back through cached template and owner lookups. The server tick runs the
 * phase, combat-brain and cleanup hooks. Collision size, a separate Susanoo hitbox entity and a
 * damage ledger follow the current Susanoo stage. Saved data is checked strictly, and bad values
 * throw instead of being repaired.
 */
package net.mcreator.iceeramen.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.ShinobiNpcRenderer;
import net.mcreator.iceeramen.systems.bosses.EmsUchihaBossHitboxEntities;
import net.mcreator.iceeramen.systems.bosses.EmsUchihaHitboxDamageLedger;
import net.mcreator.iceeramen.systems.bosses.EmsUchihaNpcHitboxPolicy;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenderBalancePolicy;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseActorControl;
import net.mcreator.iceeramen.systems.items.NpcCharacterOutfits;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.StoryNpcFastMotion;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeService;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeService;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.missions.NpcSusanooPhasePolicy;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcCombatBrain;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcDojutsuVisual;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcMeleeCombo;
import net.mcreator.iceeramen.systems.missions.fight.NpcPhaseDirector;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.mcreator.iceeramen.systems.singleplayer.SinglePlayerEncounterMarkers;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleActors;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionInstance;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionSavedData;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.CreatureAttribute;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.EntitySpawnPlacementRegistry;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.Pose;
import net.minecraft.entity.ai.attributes.AttributeModifierMap;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.goal.HurtByTargetGoal;
import net.minecraft.entity.ai.goal.LookAtGoal;
import net.minecraft.entity.ai.goal.LookRandomlyGoal;
import net.minecraft.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.entity.ai.goal.NearestAttackableTargetGoal;
import net.minecraft.entity.ai.goal.OpenDoorGoal;
import net.minecraft.entity.ai.goal.RandomWalkingGoal;
import net.minecraft.entity.ai.goal.SwimGoal;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.pathfinding.GroundPathNavigator;
import net.minecraft.pathfinding.Path;
import net.minecraft.pathfinding.PathNavigator;
import net.minecraft.pathfinding.PathNodeType;
import net.minecraft.pathfinding.PathPoint;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.registry.Registry;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Mod element that owns every shinobi NPC entity type. It hooks their renderer, attributes and
 * spawn placement into mod loading.
 */
@IceeramenModElements.ModElement.Tag
public class ShinobiNpcEntity extends IceeramenModElements.ModElement {
	/**
	 * Both handlers go on the mod event bus while the element is built, so they are in place for
	 * the model and attribute events fired later during loading.
	 */
	public ShinobiNpcEntity(IceeramenModElements instance) {
		super(instance, 12001);

		FMLJavaModLoadingContext.get().getModEventBus().register(new ShinobiNpcRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new EntityAttributesRegisterHandler());
	}

	@Override
	public void initElements() {
		// Every type needs its own supplier. The enhanced-for variable is a fresh
		// effectively-final local on each pass, so each lambda captures its own template type, not
		// the last one.
		elements.entities.add(() -> entity);
		for (EntityType<CustomEntity> templateEntity : TEMPLATE_ENTITIES.values()) {
			elements.entities.add(() -> templateEntity);
		}
	}

	@Override
	public void init(FMLCommonSetupEvent event) {
		// Uses entityTypes(), so the generic type and every template type get the same on-ground
		// placement rule with the motion-blocking-no-leaves heightmap and the monster class's
		// spawn predicate.
		for (EntityType<CustomEntity> type : entityTypes()) {
			EntitySpawnPlacementRegistry.func_209343_a(type, EntitySpawnPlacementRegistry.PlacementType.ON_GROUND,
					Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, MonsterEntity::func_223324_d);
		}
	}

	/**
	 * Generic type registered as "shinobi_npc". Its builder chain matches the one in
	 * createTemplateEntities, so it differs from the template types only in registry name. It has
	 * no template of its own: applyDefaultTemplateForEntityType skips it, and an unsaved summon of
	 * it throws.
	 */
	public static EntityType<CustomEntity> entity = (EntityType) EntityType.Builder
			.<CustomEntity>func_220322_a(CustomEntity::new, EntityClassification.MONSTER).setShouldReceiveVelocityUpdates(true)
			.setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(ShinobiNpcEntity::createClientEntity)
					.func_220321_a(0.6f, 1.95f).func_206830_a("shinobi_npc").setRegistryName("shinobi_npc");
	/**
	 * NBT tag type ids passed to the contains checks. 99 matches any numeric tag, so a value saved
	 * as byte, short, int, long, float or double is all accepted where a number is read.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Keys of the facility-defender cooldown list. Each row holds a jutsu id and the ticks still
	 * remaining.
	 */
	private static final String FACILITY_JUTSU_COOLDOWNS = "facilityJutsuCooldowns";
	private static final String FACILITY_JUTSU_COOLDOWN_ID = "id";
	private static final String FACILITY_JUTSU_COOLDOWN_REMAINING = "remaining";
	/**
	 * Caps the number of cooldown rows written and read, so one save cannot carry an unbounded
	 * list.
	 */
	private static final int MAX_PERSISTED_FACILITY_JUTSU_COOLDOWNS = 128;
	/**
	 * Built once during class initialization, after entity. The LinkedHashMap keeps the order in
	 * which ShinobiNpcTemplateRegistry.ids() returned the ids, so registration and entityTypes()
	 * walk the template types in that order.
	 */
	private static final Map<String, EntityType<CustomEntity>> TEMPLATE_ENTITIES = createTemplateEntities();

	/**
	 * Returns a new list on every call, generic type first. Callers can change the list without
	 * touching TEMPLATE_ENTITIES.
	 */
	public static Collection<EntityType<CustomEntity>> entityTypes() {
		ArrayList<EntityType<CustomEntity>> types = new ArrayList<>();
		types.add(entity);
		types.addAll(TEMPLATE_ENTITIES.values());
		return types;
	}

	/**
	 * Builds an NPC for a template but does not add it to the world. Creation goes through the
	 * type's factory, so the FROM_ENTITY_TYPE constructor path configures the NPC at its tier's
	 * minimum level with encounter type "summon". The caller then configures or places it. Each
	 * mismatch between template, type and result throws, so a caller never gets an NPC built from
	 * the wrong template.
	 */
	public static CustomEntity createForTemplate(ServerWorld world, String templateId) {
		if (world == null) {
			throw new IllegalArgumentException("Template NPC creation requires a world.");
		}
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.require(templateId, "Template NPC creation");
		// Looks up the type by the template's own id, not by the raw argument, so the same key is
		// used as in createTemplateEntities.
		EntityType<CustomEntity> type = TEMPLATE_ENTITIES.get(template.getId());
		// The registry path must equal the template id, because the constructor finds the NPC's
		// template again from that path. A mismatch would configure a different template than the
		// one asked for.
		if (type == null || type.getRegistryName() == null
				|| !template.getId().equals(type.getRegistryName().func_110623_a())) {
			throw new IllegalStateException("NPC template " + template.getId()
					+ " has no matching registered entity type.");
		}
		CustomEntity npc = type.func_200721_a(world);
		if (npc == null) {
			throw new IllegalStateException("NPC entity factory returned null for template " + template.getId()
					+ ".");
		}
		// Verifies the result of the whole chain: type to constructor, constructor to default
		// template, template to synced TEMPLATE_ID.
		if (!template.getId().equals(npc.getTemplateId())) {
			throw new IllegalStateException("NPC entity factory initialized " + npc.getTemplateId()
					+ " instead of " + template.getId() + ".");
		}
		return npc;
	}

	private static Map<String, EntityType<CustomEntity>> createTemplateEntities() {
		Map<String, EntityType<CustomEntity>> map = new LinkedHashMap<>();
		for (String templateId : ShinobiNpcTemplateRegistry.ids()) {
			// Null and empty ids cannot name an entity type. "shinobi_npc" is skipped because that
			// name already belongs to the generic type.
			if (templateId == null || templateId.isEmpty() || "shinobi_npc".equals(templateId)) {
				continue;
			}
			// Same builder settings as the generic type. Only the id passed to the last two calls
			// changes.
			EntityType<CustomEntity> type = (EntityType) EntityType.Builder
					.<CustomEntity>func_220322_a(CustomEntity::new, EntityClassification.MONSTER)
					.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
					.setCustomClientFactory(ShinobiNpcEntity::createClientEntity).func_220321_a(0.6f, 1.95f)
					.func_206830_a(templateId).setRegistryName(templateId);
			map.put(templateId, type);
		}
		return map;
	}

	/**
	 * Client factory for every type. The type id in the packet is checked against the known types
	 * before the cast, so the client never builds this class for an unrelated type.
	 */
	private static CustomEntity createClientEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		if (packet == null || world == null) {
			throw new IllegalArgumentException("NPC client spawn requires packet and world context.");
		}
		EntityType<?> packetType = Registry.field_212629_r.func_148745_a(packet.getTypeId());
		// && binds tighter than ||. A type is rejected when it is null, or when it is neither the
		// generic type nor one of the template types.
		if (packetType == null || packetType != entity && !TEMPLATE_ENTITIES.containsValue(packetType)) {
			throw new IllegalStateException("NPC client spawn references an unregistered entity type id "
					+ packet.getTypeId() + ".");
		}
		return new CustomEntity((EntityType<CustomEntity>) packetType, world);
	}

	/**
	 * Builds one attribute map from the mob defaults plus five fixed base values and registers
	 * that single map for every type. configure later rewrites four of those bases for each
	 * instance from the template and level.
	 */
	private static class EntityAttributesRegisterHandler {
		@SubscribeEvent
		public void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
			AttributeModifierMap.MutableAttribute attributes = MobEntity.func_233666_p_();
			attributes = attributes.func_233815_a_(Attributes.field_233821_d_, 0.3);
			attributes = attributes.func_233815_a_(Attributes.field_233818_a_, 32.0);
			attributes = attributes.func_233815_a_(Attributes.field_233826_i_, 0.0);
			attributes = attributes.func_233815_a_(Attributes.field_233823_f_, 4.0);
			attributes = attributes.func_233815_a_(Attributes.field_233819_b_, 32.0);
			AttributeModifierMap attributesMap = attributes.func_233813_a_();
			// Uses entityTypes() so that no template type is left without attributes. A type with
			// none would lack the attributes that configure reads and writes.
			for (EntityType<CustomEntity> type : entityTypes()) {
				event.put(type, attributesMap);
			}
		}
	}

	/**
	 * Mob class shared by every shinobi NPC type. Template-driven state lives in synced data
	 * parameters so that clients render name, skin, phase and Susanoo. The actor scale also
	 * travels in the spawn packet through the additional spawn data hooks.
	 */
	public static class CustomEntity extends MonsterEntity implements IEntityAdditionalSpawnData {
		/**
		 * Valid level range. configure clamps into it. Saves and synced values outside it throw
		 * through requireNpcLevel.
		 */
		public static final int MIN_NPC_LEVEL = 1;
		public static final int MAX_NPC_LEVEL = 100;
		/**
		 * Upper limit for the health attribute base that configure computes from template health
		 * and level.
		 */
		public static final double MAX_HEALTH_ATTRIBUTE_VALUE = 1024.0D;
		/**
		 * Synced parameters, all registered with defaults in the data-registration override below.
		 * An empty string means unset: for example, an empty MISSION_INSTANCE_ID means the NPC
		 * belongs to no mission.
		 */
		private static final DataParameter<String> TEMPLATE_ID = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187194_d);
		private static final DataParameter<String> DISPLAY_NAME = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187194_d);
		private static final DataParameter<String> SKIN_PATH = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187194_d);
		private static final DataParameter<Integer> NPC_LEVEL = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<String> TIER = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187194_d);
		private static final DataParameter<String> OWNER = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187194_d);
		private static final DataParameter<String> ENCOUNTER_TYPE = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187194_d);
		private static final DataParameter<String> ENCOUNTER_TEAM_ID = EntityDataManager
				.func_187226_a(CustomEntity.class, DataSerializers.field_187194_d);
		private static final DataParameter<String> MISSION_INSTANCE_ID = EntityDataManager
				.func_187226_a(CustomEntity.class, DataSerializers.field_187194_d);
		private static final DataParameter<String> MISSION_OBJECTIVE_ID = EntityDataManager
				.func_187226_a(CustomEntity.class, DataSerializers.field_187194_d);
		private static final DataParameter<String> MISSION_ROLE = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187194_d);
		private static final DataParameter<Boolean> BOSS = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187198_h);
		private static final DataParameter<String> DOJUTSU_VISUAL = EntityDataManager
				.func_187226_a(CustomEntity.class, DataSerializers.field_187194_d);
		private static final DataParameter<Integer> COMBAT_PHASE = EntityDataManager
				.func_187226_a(CustomEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> SUSANOO_STAGE = EntityDataManager
				.func_187226_a(CustomEntity.class, DataSerializers.field_187192_b);
		/**
		 * Holds the world game time at which the current Susanoo stage began. It is stored as an
		 * int, clamped by requireVisualGameTick.
		 */
		private static final DataParameter<Integer> SUSANOO_ACTIVATION_TICK = EntityDataManager
				.func_187226_a(CustomEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<String> SUSANOO_TYPE = EntityDataManager
				.func_187226_a(CustomEntity.class, DataSerializers.field_187194_d);
		private static final DataParameter<Integer> SUSANOO_COLOR_RGB = EntityDataManager
				.func_187226_a(CustomEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> KEKKEI_FORGE_TIER = EntityDataManager
				.func_187226_a(CustomEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> ACTOR_SCALE = EntityDataManager
				.func_187226_a(CustomEntity.class, DataSerializers.field_187193_c);
		/**
		 * Range enforced by clampActorScale on every read and write of ACTOR_SCALE.
		 */
		public static final float MIN_ACTOR_SCALE = 0.55F;
		public static final float MAX_ACTOR_SCALE = 1.0F;
		/**
		 * Generic cast cooldown kept by callers. The setter rejects negative values, and the
		 * getter throws if one is ever present.
		 */
		private int castCooldown;
		/**
		 * Maps a jutsu id to the value of this entity's tick counter at which the jutsu is ready
		 * again. Ready ticks are stored instead of countdowns, so nothing has to decrement each
		 * tick. Expired entries are removed lazily on reads, writes and saves.
		 */
		private final Map<String, Long> jutsuCooldownReadyTicks = new HashMap<>();
		/**
		 * Template cache keyed by the synced TEMPLATE_ID string. When the synced value changes,
		 * the key no longer matches and getTemplate resolves the template again.
		 */
		private String cachedTemplateId;
		private ShinobiNpcTemplate cachedTemplate;
		/**
		 * Owner cache keyed by the synced OWNER string, so the UUID is parsed only when that
		 * string changes.
		 */
		private String cachedOwnerValue;
		private UUID cachedOwnerUuid;
		/**
		 * Tick on which cachedClanMissionControl was computed. Integer.MIN_VALUE marks it stale,
		 * so the next call recomputes it.
		 */
		private int clanMissionControlCacheTick = Integer.MIN_VALUE;
		private boolean cachedClanMissionControl;
		/**
		 * True only when the last NBT read found a string templateId, meaning the NPC came from a
		 * full save and not from a bare summon.
		 */
		private boolean loadedFromSavedData;
		/**
		 * Per-template collision multiplier. A value of zero or below is treated as 1 when the
		 * size is computed.
		 */
		private float collisionScale = 1.0F;
		/**
		 * Server-side hitbox entity bound to this NPC while a Susanoo profile applies. It is
		 * recreated if it disappears or ends up in another world.
		 */
		@Nullable
		private EmsUchihaSusanooHitboxEntity emsSusanooHitbox;
		/**
		 * Created on the first qualifying hit and dropped when the profile goes away. It decides
		 * per game tick, source and route whether a hit may land.
		 */
		private EmsUchihaHitboxDamageLedger emsSusanooDamageLedger;
		/**
		 * Set only while attackEmsSusanooHitboxFrom forwards shell damage, so the damage handler
		 * can tell shell hits from body hits.
		 */
		private boolean forwardingEmsSusanooShellDamage;

		/**
		 * Client-side constructor. The type comes from the spawn packet and is checked the same
		 * way createClientEntity checks it.
		 */
		public CustomEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(resolveSpawnEntityType(packet), world);
		}

		private static EntityType<CustomEntity> resolveSpawnEntityType(FMLPlayMessages.SpawnEntity packet) {
			if (packet == null) {
				throw new IllegalArgumentException("NPC client spawn constructor requires a packet.");
			}
			EntityType<?> packetType = Registry.field_212629_r.func_148745_a(packet.getTypeId());
			if (packetType == null || packetType != entity && !TEMPLATE_ENTITIES.containsValue(packetType)) {
				throw new IllegalStateException("NPC client spawn constructor references an unregistered entity type id "
						+ packet.getTypeId() + ".");
			}
			return (EntityType<CustomEntity>) packetType;
		}

		/**
		 * Constructor used by the entity type factories. It applies the default template that
		 * belongs to the type.
		 */
		public CustomEntity(EntityType<CustomEntity> type, World world) {
			this(type, world, TemplateInitialization.FROM_ENTITY_TYPE);
		}

		/**
		 * The policy must be explicit. EXPLICIT_CONFIGURATION leaves the data parameters at their
		 * registered defaults so the caller can configure the NPC itself. Data registration has
		 * already run inside super, so configure can write parameters here. Field initializers
		 * have also run, so collisionScale starts at 1 before configure sets it.
		 */
		protected CustomEntity(EntityType<CustomEntity> type, World world,
				TemplateInitialization templateInitialization) {
			super(type, world);
			field_70728_aV = 0;
			func_94061_f(false);
			func_184644_a(PathNodeType.WATER, 0.0F);
			if (templateInitialization == null) {
				throw new IllegalArgumentException("NPC construction requires an explicit template initialization policy.");
			}
			if (templateInitialization == TemplateInitialization.FROM_ENTITY_TYPE) {
				applyDefaultTemplateForEntityType(type);
			}
		}

		/**
		 * Replaces the default navigator with one that can push escort NPCs past waypoints they
		 * have already reached.
		 */
		@Override
		protected PathNavigator func_175447_b(World worldIn) {
			return new EscortAwareGroundPathNavigator(this, worldIn);
		}

		/**
		 * Ground navigator that acts only while its NPC is under escort movement control. After
		 * the base path-follow step, if the path and node index did not change, it advances
		 * through waypoints the escort is already at or has passed.
		 */
		private static final class EscortAwareGroundPathNavigator extends GroundPathNavigator {
			private final CustomEntity escort;

			private EscortAwareGroundPathNavigator(CustomEntity escort, World world) {
				super(escort, world);
				this.escort = escort;
			}

			/**
			 * The path and index from before the base step are kept so that only a step which left
			 * the same path on the same node triggers the extra advance. A new path or an index
			 * that moved is left to the base logic.
			 */
			@Override
			protected void func_75508_h() {
				Path before = field_75514_c;
				int indexBefore = before == null ? -1 : before.func_75873_e();
				super.func_75508_h();
				Path path = field_75514_c;
				if (!escort.isEscortMovementControlled() || path == null || path.func_75879_b()
						|| path != before || path.func_75873_e() != indexBefore) {
					return;
				}
				// The base navigator did not advance: skip up to three waypoints the escort already reached or passed.
				for (int advanced = 0; advanced < 3 && !path.func_75879_b(); advanced++) {
					int index = path.func_75873_e();
					if (!shouldAdvanceWaypoint(path, index)) {
						break;
					}
					path.func_75875_a();
				}
			}

			/**
			 * A waypoint counts as done when it is under one block away vertically and either
			 * reached or passed. The reach radius is the escort's func_70689_ay() value plus 0.10,
			 * at least the navigator's field_188561_o and at most 0.85. For example, a value of
			 * 0.30 with a smaller field gives 0.40, so the horizontal squared distance must be at
			 * most 0.16. A value of 0.90 is capped to 0.85.
			 */
			private boolean shouldAdvanceWaypoint(Path path, int index) {
				// An index outside the path returns false, which stops the advance loop.
				if (index < 0 || index >= path.func_75874_d()) {
					return false;
				}
				Vector3d waypoint = path.func_75881_a(escort, index);
				double deltaX = escort.func_226277_ct_() - waypoint.field_72450_a;
				double deltaY = Math.abs(escort.func_226278_cu_() - waypoint.field_72448_b);
				double deltaZ = escort.func_226281_cx_() - waypoint.field_72449_c;
				double horizontalDistanceSq = deltaX * deltaX + deltaZ * deltaZ;
				double reach = Math.min(0.85D, Math.max(field_188561_o, escort.func_70689_ay() + 0.10D));
				boolean reached = deltaY < 1.0D && horizontalDistanceSq <= reach * reach;
				// Index 0 has no earlier point to build a direction from, so it can only count as
				// reached.
				boolean passed = deltaY < 1.0D && index > 0
						&& hasPassedWaypoint(path.func_75877_a(index - 1), path.func_75877_a(index));
				return reached || passed;
			}

			/**
			 * Projects the escort's horizontal offset from the current waypoint's block centre
			 * onto the direction from the previous point to the current one. It is passed when 0 <
			 * forward ≤ 3 and the sideways distance is ≤ 0.90. Example: previous (0,0), current
			 * (2,0), escort at (3.5, 0.6). The centre is (2.5, 0.5), the offset (1.0, 0.1), the
			 * length 2, forward = 2/2 = 1.0 and sideways = 0.2/2 = 0.1, so it is passed.
			 */
			private boolean hasPassedWaypoint(PathPoint previous, PathPoint current) {
				double segmentX = current.field_75839_a - previous.field_75839_a;
				double segmentZ = current.field_75838_c - previous.field_75838_c;
				double segmentLengthSq = segmentX * segmentX + segmentZ * segmentZ;
				// Two points in the same column, such as a straight vertical step, have no
				// horizontal direction. Returning false also avoids dividing by zero.
				if (segmentLengthSq < 0.000001D) {
					return false;
				}
				double waypointX = current.field_75839_a + 0.5D;
				double waypointZ = current.field_75838_c + 0.5D;
				double offsetX = escort.func_226277_ct_() - waypointX;
				double offsetZ = escort.func_226281_cx_() - waypointZ;
				double segmentLength = Math.sqrt(segmentLengthSq);
				double forwardDistance = (offsetX * segmentX + offsetZ * segmentZ) / segmentLength;
				double crossTrackDistance = Math.abs(offsetX * segmentZ - offsetZ * segmentX) / segmentLength;
				return forwardDistance > 0.0D && forwardDistance <= 3.0D && crossTrackDistance <= 0.90D;
			}
		}

		/**
		 * Tells the protected constructor whether to apply the entity type's default template or
		 * leave configuration to the caller.
		 */
		protected enum TemplateInitialization {
			FROM_ENTITY_TYPE, EXPLICIT_CONFIGURATION
		}

		/**
		 * Registers every synced parameter with its default. The super call must come first. These
		 * defaults are what an EXPLICIT_CONFIGURATION NPC shows until configure runs: level 1,
		 * phase 1, Susanoo stage 0, scale 1.0.
		 */
		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			field_70180_af.func_187214_a(TEMPLATE_ID, "");
			field_70180_af.func_187214_a(DISPLAY_NAME, "");
			field_70180_af.func_187214_a(SKIN_PATH, "");
			field_70180_af.func_187214_a(NPC_LEVEL, 1);
			field_70180_af.func_187214_a(TIER, "");
			field_70180_af.func_187214_a(OWNER, "");
			field_70180_af.func_187214_a(ENCOUNTER_TYPE, "");
			field_70180_af.func_187214_a(ENCOUNTER_TEAM_ID, "");
			field_70180_af.func_187214_a(MISSION_INSTANCE_ID, "");
			field_70180_af.func_187214_a(MISSION_OBJECTIVE_ID, "");
			field_70180_af.func_187214_a(MISSION_ROLE, "");
			field_70180_af.func_187214_a(BOSS, false);
			field_70180_af.func_187214_a(DOJUTSU_VISUAL, ShinobiNpcDojutsuVisual.NONE.getSerializedId());
			field_70180_af.func_187214_a(COMBAT_PHASE, 1);
			field_70180_af.func_187214_a(SUSANOO_STAGE, 0);
			field_70180_af.func_187214_a(SUSANOO_ACTIVATION_TICK, 0);
			field_70180_af.func_187214_a(SUSANOO_TYPE, "");
			field_70180_af.func_187214_a(SUSANOO_COLOR_RGB, 0);
			field_70180_af.func_187214_a(KEKKEI_FORGE_TIER, 0);
			field_70180_af.func_187214_a(ACTOR_SCALE, 1.0F);
		}

		/**
		 * Uses the Forge spawning packet so that writeSpawnData's payload reaches the client's
		 * readSpawnData.
		 */
		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Multiplies the base size by collisionScale (1 when not positive) times the clamped actor
		 * scale. Example: collisionScale 1.5 and actor scale 0.8 give 1.2. At exactly 1.0 the base
		 * size is returned unchanged.
		 */
		@Override
		public EntitySize func_213305_a(Pose poseIn) {
			EntitySize base = super.func_213305_a(poseIn);
			float scale = (this.collisionScale <= 0.0F ? 1.0F : this.collisionScale) * getActorScale();
			return scale == 1.0F ? base : base.func_220313_a(scale);
		}

		/**
		 * Clamps on read too, so a raw out-of-range synced value never reaches the size or
		 * renderer code.
		 */
		public float getActorScale() {
			return clampActorScale(field_70180_af.func_187225_a(ACTOR_SCALE));
		}

		public void setActorScale(float scale) {
			field_70180_af.func_187227_b(ACTOR_SCALE, clampActorScale(scale));
		}

		/**
		 * Non-finite input becomes 1.0. Anything else is held in [0.55, 1.0]: 1.3 gives 1.0, 0.2
		 * gives 0.55, and NaN gives 1.0.
		 */
		public static float clampActorScale(float scale) {
			if (!Float.isFinite(scale)) {
				return 1.0F;
			}
			return Math.max(MIN_ACTOR_SCALE, Math.min(MAX_ACTOR_SCALE, scale));
		}

		/**
		 * Spawn payload is exactly one float. readSpawnData must read the same layout.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.writeFloat(getActorScale());
		}

		/**
		 * After the float, any leftover byte is rejected as malformed. The size is then refreshed
		 * with the same call that runs when ACTOR_SCALE changes, so the client hitbox matches the
		 * scale at once.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			setActorScale(buffer.readFloat());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Shinobi NPC spawn data");
			func_213323_x_();
		}

		/**
		 * Accepts damage only from the hitbox currently stored, still an active shell and bound to
		 * this NPC, so stale or foreign hitboxes return false. The flag is saved and restored in
		 * finally, so an exception or a nested call cannot leave the SHELL route switched on.
		 */
		public boolean attackEmsSusanooHitboxFrom(EmsUchihaSusanooHitboxEntity hitbox, DamageSource source,
				float amount) {
			if (hitbox == null || hitbox != emsSusanooHitbox || !hitbox.isActiveShell()
					|| !hitbox.isBoundTo(this)) {
				return false;
			}
			boolean previous = forwardingEmsSusanooShellDamage;
			forwardingEmsSusanooShellDamage = true;
			try {
				return func_70097_a(source, amount);
			} finally {
				forwardingEmsSusanooShellDamage = previous;
			}
		}

		/**
		 * On the server, while a Susanoo profile applies and the amount is positive and finite,
		 * every hit first needs a claim from the ledger for the current game time, source and
		 * route. A refused claim returns false before the base damage handling. Client calls, a
		 * null source and zero or non-finite amounts skip the ledger.
		 */
		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			SusanooPilotedRigProfile profile = emsSusanooHitboxProfile();
			if (!field_70170_p.field_72995_K && profile != null && source != null
					&& Float.isFinite(amount) && amount > 0.0F) {
				if (emsSusanooDamageLedger == null) {
					emsSusanooDamageLedger = new EmsUchihaHitboxDamageLedger();
				}
				EmsUchihaHitboxDamageLedger.Route route = forwardingEmsSusanooShellDamage
						? EmsUchihaHitboxDamageLedger.Route.SHELL
						: EmsUchihaHitboxDamageLedger.Route.BODY;
				if (!emsSusanooDamageLedger.claim(field_70170_p.func_82737_E(), source, route)) {
					return false;
				}
			}
			return super.func_70097_a(source, amount);
		}

		/**
		 * While a Susanoo profile applies, the render box grows to the rig's box around the
		 * current position and body yaw, so the large shell is not culled when the NPC body is out
		 * of view.
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			SusanooPilotedRigProfile profile = emsSusanooHitboxProfile();
			return profile == null ? super.func_184177_bl()
					: SusanooPilotEntity.calculateRenderBoundingBox(func_213303_ch(), field_70761_aq, profile);
		}

		/**
		 * Runs on each change of a synced parameter. Template and Susanoo stage or type changes
		 * need the full refresh (size, query radius, hitbox). A scale change only needs the size
		 * refresh.
		 */
		@Override
		public void func_184206_a(DataParameter<?> key) {
			super.func_184206_a(key);
			if (TEMPLATE_ID.equals(key) || SUSANOO_STAGE.equals(key) || SUSANOO_TYPE.equals(key)) {
				refreshCollisionSizeAndQueryRadius();
				return;
			}
			if (ACTOR_SCALE.equals(key)) {
				func_213323_x_();
			}
		}

		/**
		 * Returns null when the phase policy reports no Susanoo state or when the stage and type
		 * map to no hitbox profile. Every Susanoo-dependent path treats null as "no shell".
		 */
		@Nullable
		private SusanooPilotedRigProfile emsSusanooHitboxProfile() {
			NpcSusanooPhasePolicy.State state = NpcSusanooPhasePolicy.resolve(this);
			return state == null ? null : EmsUchihaNpcHitboxPolicy.profileForStage(
					state.getStage(), state.getType());
		}

		/**
		 * The size is always refreshed first. Without a profile, the ledger and hitbox are
		 * dropped. With one, the world's maximum entity radius is raised so entity queries near
		 * this NPC still find its large box. The hitbox is only reconciled on the server once the
		 * NPC is in the world, because spawning it earlier would have no world entry to bind to.
		 */
		private void refreshCollisionSizeAndQueryRadius() {
			func_213323_x_();
			SusanooPilotedRigProfile profile = emsSusanooHitboxProfile();
			if (profile == null) {
				emsSusanooDamageLedger = null;
				removeEmsSusanooHitbox();
				return;
			}
			if (field_70170_p != null) {
				field_70170_p.increaseMaxEntityRadius(profile.getRequiredEntityQueryRadius());
			}
			if (!field_70170_p.field_72995_K && isAddedToWorld()) {
				reconcileEmsSusanooHitbox();
			}
		}

		/**
		 * Called every server tick and from the refresh. A missing profile, a dead NPC or a
		 * removed NPC removes the hitbox. A missing, removed or other-world hitbox is replaced by
		 * a new bound one. An existing hitbox is rebound each time.
		 */
		private void reconcileEmsSusanooHitbox() {
			if (field_70170_p.field_72995_K) {
				return;
			}
			SusanooPilotedRigProfile profile = emsSusanooHitboxProfile();
			if (profile == null || !func_70089_S() || field_70128_L) {
				removeEmsSusanooHitbox();
				return;
			}
			EmsUchihaSusanooHitboxEntity hitbox = emsSusanooHitbox;
			if (hitbox == null || hitbox.field_70128_L || hitbox.field_70170_p != field_70170_p) {
				hitbox = new EmsUchihaSusanooHitboxEntity(EmsUchihaBossHitboxEntities.SUSANOO_HITBOX,
						field_70170_p);
				hitbox.bind(this);
				// If the world refuses the new hitbox, it is discarded and the field keeps its old
				// value, so the next tick tries again.
				if (!((ServerWorld) field_70170_p).func_217376_c(hitbox)) {
					hitbox.func_70106_y();
					return;
				}
				emsSusanooHitbox = hitbox;
				return;
			}
			hitbox.bind(this);
		}

		/**
		 * The field is cleared before the old hitbox is removed, and a hitbox already marked
		 * removed is not removed twice.
		 */
		private void removeEmsSusanooHitbox() {
			EmsUchihaSusanooHitboxEntity hitbox = emsSusanooHitbox;
			emsSusanooHitbox = null;
			if (hitbox != null && !hitbox.field_70128_L) {
				hitbox.func_70106_y();
			}
		}

		/**
		 * Goal priorities: swim 0; door and melee 1; wander 2; look 3 and 4. Target priorities:
		 * revenge 1, mission NPC targets 2, players 3. The anonymous overrides add gates for
		 * escort, mission, rooted, jutsu-only, facility-defender and boss-reward state to the base
		 * start and continue checks.
		 */
		@Override
		protected void func_184651_r() {
			super.func_184651_r();
			this.field_70714_bg.func_75776_a(0, new SwimGoal(this));
			// Doors are opened only while escort movement is controlled and the NPC is not rooted.
			// Other NPCs never use this goal.
			this.field_70714_bg.func_75776_a(1, new OpenDoorGoal(this, true) {
				@Override
				public boolean func_75250_a() {
					return isEscortMovementControlled() && !CombatControlStatusSystem.isMovementRooted(CustomEntity.this)
							&& super.func_75250_a();
				}

				@Override
				public boolean func_75253_b() {
					return isEscortMovementControlled() && !CombatControlStatusSystem.isMovementRooted(CustomEntity.this)
							&& super.func_75253_b();
				}
			});
			// Melee runs only when no mission or escort control applies, the NPC is not rooted,
			// the template is not jutsu-only and the spacing controller allows melee. The same
			// checks repeat on continue, so the goal stops as soon as one becomes false.
			this.field_70714_bg.func_75776_a(1, new MeleeAttackGoal(this, 1.12D, false) {
				@Override
				public boolean func_75250_a() {
					return !isMissionEscortControlled()
							&& !CombatControlStatusSystem.isMovementRooted(CustomEntity.this)
							&& !getTemplate().isJutsuOnly() && NpcTacticalSpacingController.shouldUseMeleeGoal(CustomEntity.this)
							&& super.func_75250_a();
				}

				@Override
				public boolean func_75253_b() {
					return !isMissionEscortControlled()
							&& !CombatControlStatusSystem.isMovementRooted(CustomEntity.this)
							&& !getTemplate().isJutsuOnly() && NpcTacticalSpacingController.shouldUseMeleeGoal(CustomEntity.this)
							&& super.func_75253_b();
				}

				// Attack reach squared is (2 × size multiplier)² plus the square of the target's
				// func_213311_cf() value. With multiplier 1 and a value of 0.6 this gives 4 + 0.36
				// = 4.36, about 2.09 blocks. A multiplier of 2 gives 16.36.
				@Override
				protected double func_179512_a(LivingEntity entity) {
					double reach = 2.0D * AkimichiJutsuSystem.getSizeMultiplier(CustomEntity.this);
					return reach * reach + (double) (entity.func_213311_cf() * entity.func_213311_cf());
				}

				// When the melee combo owns melee, the goal still moves the NPC but leaves the
				// hits to the combo.
				@Override
				protected void func_190102_a(LivingEntity enemy, double distToEnemySqr) {
					if (NpcMeleeCombo.ownsMelee(CustomEntity.this)) {
						return;
					}
					super.func_190102_a(enemy, distToEnemySqr);
				}
			});
			// Wandering is off for boss-reward-suppressed NPCs, facility defenders, mission or
			// escort-controlled NPCs and rooted NPCs, so those stay where their systems place
			// them.
			this.field_70714_bg.func_75776_a(2, new RandomWalkingGoal(this, 0.95D) {
				@Override
				public boolean func_75250_a() {
					return !EnhancedClanBossSystem.suppressesGenericNpcRewards(CustomEntity.this)
							&& !FacilityDefenseActorControl.isDefender(CustomEntity.this)
							&& !isMissionEscortControlled() && !CombatControlStatusSystem.isMovementRooted(CustomEntity.this)
							&& super.func_75250_a();
				}

				@Override
				public boolean func_75253_b() {
					return !EnhancedClanBossSystem.suppressesGenericNpcRewards(CustomEntity.this)
							&& !FacilityDefenseActorControl.isDefender(CustomEntity.this)
							&& !isMissionEscortControlled() && !CombatControlStatusSystem.isMovementRooted(CustomEntity.this)
							&& super.func_75253_b();
				}
			});
			this.field_70714_bg.func_75776_a(3, new LookAtGoal(this, PlayerEntity.class, 12.0F));
			this.field_70714_bg.func_75776_a(4, new LookRandomlyGoal(this));
			this.field_70715_bh.func_75776_a(1, new HurtByTargetGoal(this) {
				@Override
				public boolean func_75250_a() {
					return !EnhancedClanBossSystem.suppressesGenericNpcRewards(CustomEntity.this)
							&& !FacilityDefenseActorControl.isDefender(CustomEntity.this)
							&& super.func_75250_a();
				}
			});
			// Other shinobi NPCs are only targeted by NPCs that have a mission instance id, and
			// only when both the village and the clan mission rules allow that target.
			this.field_70715_bh.func_75776_a(2,
					new NearestAttackableTargetGoal<>(this, CustomEntity.class, 10, false, false,
							target -> !EnhancedClanBossSystem.suppressesGenericNpcRewards(this)
									&& !FacilityDefenseActorControl.isDefender(this)
									&& !getMissionInstanceId().isEmpty()
									&& VillageMissionEngine.canTarget(this, target)
									&& ClanMissionSystem.canTarget(this, target)));
			// Player targeting uses the same gates except for the mission id, so ordinary NPCs may
			// attack players.
			this.field_70715_bh.func_75776_a(3,
					new NearestAttackableTargetGoal<>(this, PlayerEntity.class, 10, false, false,
							target -> !EnhancedClanBossSystem.suppressesGenericNpcRewards(this)
									&& !FacilityDefenseActorControl.isDefender(this)
									&& VillageMissionEngine.canTarget(this, target)
									&& ClanMissionSystem.canTarget(this, target)));
		}

		/**
		 * The client only runs the base logic. On the server, coordinator NPCs are removed at
		 * once. Otherwise the tick runs inside a diagnostics scope that try-with-resources closes.
		 * The NPC systems run only while it is alive and not removed. The hitbox reconcile runs
		 * afterwards in every case, so a dead NPC's hitbox is removed on this same tick.
		 */
		@Override
		public void func_70636_d() {
			if (field_70170_p.field_72995_K) {
				super.func_70636_d();
				return;
			}
			if ("village_mission_coordinator".equals(getEncounterType())) {
				func_70106_y();
				return;
			}
			try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
					"npc.shinobi_tick", 1L, field_70170_p instanceof ServerWorld ? (ServerWorld) field_70170_p : null)) {
				super.func_70636_d();
				if (func_70089_S() && !field_70128_L) {
					ChakraWaterWalkSystem.tickEntity(this);
					NpcPhaseDirector.tick(this);
					ShinobiNpcCombatBrain.tick(this);
					cleanupOrphanMissionActor();
					cleanupIfOwnerGone();
				}
				reconcileEmsSusanooHitbox();
			}
		}

		/**
		 * The hitbox is removed and the boss bars are closed before the base removal, so neither
		 * outlives the NPC.
		 */
		@Override
		public void remove(boolean keepData) {
			removeEmsSusanooHitbox();
			NpcEncounterBossBars.close(this);
			super.remove(keepData);
		}

		/**
		 * The melee commitment is reported before the swing whatever its result. Only a successful
		 * hit on a living target is recorded with the combat brain, the clan boss system and
		 * facility defense.
		 */
		@Override
		public boolean func_70652_k(Entity entityIn) {
			if (entityIn instanceof LivingEntity) {
				EnhancedClanBossSystem.onMeleeCommitment(this, (LivingEntity) entityIn);
			}
			boolean successful = super.func_70652_k(entityIn);
			if (successful && entityIn instanceof LivingEntity) {
				ShinobiNpcCombatBrain.recordSuccessfulMelee(this);
				EnhancedClanBossSystem.onOffensiveAction(this, (LivingEntity) entityIn);
				FacilityDefenseActorControl.onOffensiveAction(this, (LivingEntity) entityIn);
			}
			return successful;
		}

		/**
		 * Applies a template at a level and rewrites every template-derived parameter. The team id
		 * is reset, phase 1's presentation is applied without the facility notice, the caches are
		 * refreshed, and attributes, equipment and size follow. Level 150 clamps to 100 and −5
		 * clamps to 1, so the later range check cannot fail here. A null or blank encounter type
		 * throws.
		 */
		public void configure(ShinobiNpcTemplate template, int level, @Nullable ServerPlayerEntity owner,
				String encounterType) {
			if (template == null) {
				throw new IllegalArgumentException("Shinobi NPC configure requires a registered template.");
			}
			int npcLevel = requireNpcLevel(clampNpcLevel(level), "NPC configure level for " + template.getId());
			String templateId = template.getId();
			String ownerValue = owner == null ? "" : owner.func_110124_au().toString();
			field_70180_af.func_187227_b(TEMPLATE_ID, templateId);
			field_70180_af.func_187227_b(DISPLAY_NAME, template.getDisplayName());
			field_70180_af.func_187227_b(SKIN_PATH, template.getSkinPath());
			field_70180_af.func_187227_b(NPC_LEVEL, npcLevel);
			field_70180_af.func_187227_b(TIER, template.getTier().name());
			field_70180_af.func_187227_b(ENCOUNTER_TYPE,
					requireNonEmpty(encounterType, "NPC configure is missing encounter type for " + template.getId()));
			field_70180_af.func_187227_b(ENCOUNTER_TEAM_ID, "");
			field_70180_af.func_187227_b(BOSS, template.isBoss());
			field_70180_af.func_187227_b(DOJUTSU_VISUAL, template.getDojutsuVisual().getSerializedId());
			applyCombatPhasePresentation(template.getCombatPhase(1), false);
			field_70180_af.func_187227_b(OWNER, ownerValue);
			this.cachedTemplateId = templateId;
			this.cachedTemplate = template;
			this.cachedOwnerValue = ownerValue;
			this.cachedOwnerUuid = owner == null ? null : owner.func_110124_au();
			// Clears the clan control cache, since the new encounter and owner may change that
			// result.
			invalidateClanMissionControlCache();
			func_200203_b(new StringTextComponent(template.getDisplayName() + " Lv. " + npcLevel));
			func_174805_g(template.isBoss());
			// Worked example at level 20: health scale 1 + 20 × 0.045 = 1.9, so a health base of
			// 300 gives 570 and 600 would give 1140, capped to 1024. Attack scale 1 + 20 × 0.022 =
			// 1.44, so an attack base of 10 gives 14.4. The next attributes take the template
			// speed, then 48 for bosses and 32 otherwise.
			double levelScale = 1.0D + npcLevel * 0.045D;
			func_110148_a(Attributes.field_233818_a_)
					.func_111128_a(Math.min(MAX_HEALTH_ATTRIBUTE_VALUE,
							template.getHealthBase() * levelScale));
			func_110148_a(Attributes.field_233823_f_).func_111128_a(template.getAttackBase() * (1.0D + npcLevel * 0.022D));
			func_110148_a(Attributes.field_233821_d_).func_111128_a(template.getSpeed());
			func_110148_a(Attributes.field_233819_b_).func_111128_a(template.isBoss() ? 48.0D : 32.0D);
			configureTemplateMainHandEquipment(template.getId());
			enforceTemplateEquipmentDropRules();
			this.collisionScale = template.getCollisionScale();
			refreshCollisionSizeAndQueryRadius();
			// Runs last, after every attribute base has been written.
			func_70606_j(func_110138_aP());
		}

		/**
		 * Writes every synced field under its own key, plus defender cooldowns. The phase passes
		 * through NpcFightRuntime.persistablePhase, so the saved number can differ from the live
		 * one. The activation tick is written as a long although it is synced as an int.
		 */
		@Override
		public void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74778_a("templateId", getTemplateId());
			compound.func_74778_a("displayName", getNpcDisplayName());
			compound.func_74778_a("skinPath", getSkinPath());
			compound.func_74768_a("npcLevel", getNpcLevel());
			compound.func_74778_a("tier", getTierName());
			compound.func_74778_a("owner", field_70180_af.func_187225_a(OWNER));
			compound.func_74778_a("encounterType", getEncounterType());
			compound.func_74778_a("encounterTeamId", getEncounterTeamId());
			compound.func_74778_a("missionInstanceId", getMissionInstanceId());
			compound.func_74778_a("missionObjectiveId", getMissionObjectiveId());
			compound.func_74778_a("missionRole", getMissionRole());
			compound.func_74757_a("boss", isBossTemplate());
			compound.func_74778_a("dojutsuVisual", getDojutsuVisual().getSerializedId());
			compound.func_74768_a("combatPhase", NpcFightRuntime.persistablePhase(this, getCombatPhaseNumber()));
			compound.func_74768_a("susanooStage", getSusanooStage());
			compound.func_74772_a("susanooActivationTick", getSusanooActivationGameTick());
			compound.func_74778_a("susanooType", field_70180_af.func_187225_a(SUSANOO_TYPE));
			compound.func_74768_a("susanooColorRgb", getSusanooColorRgb());
			compound.func_74768_a("kekkeiForgeTier", getKekkeiForgeTier());
			compound.func_74776_a("actorScale", getActorScale());
			writeFacilityJutsuCooldowns(compound);
		}

		/**
		 * With a string templateId, the save is rebuilt field by field. Missing required fields
		 * throw, as do an unknown template or tier, an out-of-range level, phase, Susanoo stage or
		 * forge tier, a Susanoo type missing while the stage is above 0, or a malformed owner
		 * UUID. Optional fields fall back to empty strings or to the saved phase. Without
		 * templateId, the unsaved-summon path runs.
		 */
		@Override
		public void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.loadedFromSavedData = compound != null && compound.func_150297_b("templateId", TAG_STRING);
			if (compound != null && compound.func_150297_b("templateId", TAG_STRING)) {
				String templateId = requireNonEmpty(readRequiredString(compound, "templateId", "NPC save"),
						"NPC save is missing templateId for " + func_200600_R().getRegistryName());
				ShinobiNpcTemplate template = requireTemplate(templateId, "NPC save");
				field_70180_af.func_187227_b(TEMPLATE_ID, templateId);
				this.cachedTemplateId = templateId;
				this.cachedTemplate = template;
				field_70180_af.func_187227_b(DISPLAY_NAME, requireNonEmpty(
						readRequiredString(compound, "displayName", "NPC save"),
						"NPC save is missing displayName for " + templateId));
				field_70180_af.func_187227_b(SKIN_PATH, requireNonEmpty(
						readRequiredString(compound, "skinPath", "NPC save"),
						"NPC save is missing skinPath for " + templateId));
				field_70180_af.func_187227_b(NPC_LEVEL, requireNpcLevel(
						readRequiredSavedInt(compound, "npcLevel", "NPC save for " + templateId),
						"NPC save level for " + templateId));
				field_70180_af.func_187227_b(TIER, requireTier(
						readRequiredString(compound, "tier", "NPC save"), templateId));
				String owner = readRequiredString(compound, "owner", "NPC save");
				UUID ownerId = null;
				if (!owner.isEmpty()) {
					ownerId = parseUuid(owner, "NPC save owner for " + templateId);
				}
				field_70180_af.func_187227_b(OWNER, owner);
				this.cachedOwnerValue = owner;
				this.cachedOwnerUuid = ownerId;
				field_70180_af.func_187227_b(ENCOUNTER_TYPE,
						requireNonEmpty(readRequiredString(compound, "encounterType", "NPC save"),
								"NPC save is missing encounterType for " + templateId));
				// Team, mission instance, objective and role are optional and default to empty, so
				// a save without them loads as an NPC with no mission.
				field_70180_af.func_187227_b(ENCOUNTER_TEAM_ID,
						compound.func_150297_b("encounterTeamId", TAG_STRING)
								? compound.func_74779_i("encounterTeamId")
								: "");
				field_70180_af.func_187227_b(MISSION_INSTANCE_ID,
						compound.func_150297_b("missionInstanceId", TAG_STRING)
								? compound.func_74779_i("missionInstanceId")
								: "");
				field_70180_af.func_187227_b(MISSION_OBJECTIVE_ID,
						compound.func_150297_b("missionObjectiveId", TAG_STRING)
								? compound.func_74779_i("missionObjectiveId")
								: "");
				field_70180_af.func_187227_b(MISSION_ROLE,
						compound.func_150297_b("missionRole", TAG_STRING)
								? compound.func_74779_i("missionRole")
								: "");
				if (!compound.func_150297_b("boss", TAG_BYTE)) {
					throw new IllegalStateException("NPC save is missing boss flag for " + templateId);
				}
				field_70180_af.func_187227_b(BOSS, compound.func_74767_n("boss"));
				// An unknown saved dojutsu id still goes through fromSerializedId, and the id that
				// comes back is what gets stored.
				String dojutsuVisual = compound.func_150297_b("dojutsuVisual", TAG_STRING)
						? compound.func_74779_i("dojutsuVisual")
						: template.getDojutsuVisual().getSerializedId();
				field_70180_af.func_187227_b(DOJUTSU_VISUAL,
						ShinobiNpcDojutsuVisual.fromSerializedId(dojutsuVisual).getSerializedId());
				NpcCombatPhase defaultPhase = template.getCombatPhase(1);
				int savedCombatPhase = compound.func_150297_b("combatPhase", TAG_ANY_NUMERIC)
						? compound.func_74762_e("combatPhase")
						: defaultPhase.getPhaseNumber();
				// The phase must fall in 1 through the template's phase count. For a template with
				// 3 phases, saved 0 or 4 throws.
				if (savedCombatPhase < 1 || savedCombatPhase > template.getCombatPhases().size()) {
					throw new IllegalStateException("NPC save has invalid combat phase "
							+ savedCombatPhase + " for " + templateId + ".");
				}
				NpcCombatPhase savedPhase = template.getCombatPhase(savedCombatPhase);
				field_70180_af.func_187227_b(COMBAT_PHASE, savedCombatPhase);
				// For "ems_uchiha_world_boss", the saved stage, type, colour and forge tier are
				// ignored and taken from the saved phase, so a reload always matches that phase.
				boolean managedEmsBoss = "ems_uchiha_world_boss".equals(templateId);
				int savedSusanooStage = managedEmsBoss ? savedPhase.getSusanooStage()
						: compound.func_150297_b("susanooStage", TAG_ANY_NUMERIC)
								? compound.func_74762_e("susanooStage")
								: savedPhase.getSusanooStage();
				if (savedSusanooStage < 0 || savedSusanooStage > 5) {
					throw new IllegalStateException("NPC save has invalid Susanoo stage "
							+ savedSusanooStage + " for " + templateId + ".");
				}
				String phaseSusanooType = savedPhase.getSusanooType() == null ? ""
						: savedPhase.getSusanooType().getId();
				String savedSusanooType = managedEmsBoss ? phaseSusanooType
						: compound.func_150297_b("susanooType", TAG_STRING) ? compound.func_74779_i("susanooType")
								: phaseSusanooType;
				if (savedSusanooStage > 0 && SusanooType.findById(savedSusanooType) == null) {
					throw new IllegalStateException("NPC save has invalid Susanoo type "
							+ savedSusanooType + " for " + templateId + ".");
				}
				int savedSusanooColor = managedEmsBoss ? savedPhase.getSusanooColorRgb()
						: compound.func_150297_b("susanooColorRgb", TAG_ANY_NUMERIC)
								? compound.func_74762_e("susanooColorRgb") : savedPhase.getSusanooColorRgb();
				SusanooColorValue.ofPackedRgb(savedSusanooColor);
				int savedForgeTier = managedEmsBoss ? savedPhase.getKekkeiForgeTier()
						: compound.func_150297_b("kekkeiForgeTier", TAG_ANY_NUMERIC)
								? compound.func_74762_e("kekkeiForgeTier") : savedPhase.getKekkeiForgeTier();
				if (savedForgeTier < 0 || savedForgeTier > 3) {
					throw new IllegalStateException("NPC save has invalid KG Forge tier "
							+ savedForgeTier + " for " + templateId + ".");
				}
				field_70180_af.func_187227_b(SUSANOO_STAGE, savedSusanooStage);
				// A save without an activation tick uses the current world time, or 0 without a
				// world. A negative value throws, and anything above the int maximum is clamped.
				long savedActivationTick = compound.func_150297_b("susanooActivationTick", TAG_ANY_NUMERIC)
						? compound.func_74763_f("susanooActivationTick")
						: field_70170_p == null ? 0L : field_70170_p.func_82737_E();
				field_70180_af.func_187227_b(SUSANOO_ACTIVATION_TICK,
						requireVisualGameTick(savedActivationTick));
				field_70180_af.func_187227_b(SUSANOO_TYPE, savedSusanooType);
				field_70180_af.func_187227_b(SUSANOO_COLOR_RGB, savedSusanooColor);
				field_70180_af.func_187227_b(KEKKEI_FORGE_TIER, savedForgeTier);
				synchronizeScriptedKekkeiForgeTier(savedForgeTier);
				invalidateClanMissionControlCache();
				this.collisionScale = template.getCollisionScale();
				// Actor scale is applied only when saved. Otherwise the value already present is
				// kept.
				if (compound.func_150297_b("actorScale", TAG_ANY_NUMERIC)) {
					setActorScale(compound.func_74760_g("actorScale"));
				}
				// The size and hitbox refresh runs after every Susanoo field and collisionScale
				// are set, so it sees the loaded state.
				refreshCollisionSizeAndQueryRadius();
				ensureLockedTemplateMainHandEquipment();
				enforceTemplateEquipmentDropRules();
				// Runs last, because isDefender reads the encounter state that the lines above
				// have just restored.
				readFacilityJutsuCooldowns(compound);
				return;
			}
			applyTemplateDefaultsForUnsavedSummon(compound);
		}

		public boolean wasLoadedFromSavedData() {
			return loadedFromSavedData;
		}

		/**
		 * Path for NBT without a templateId. The generic type throws, since it has no template. A
		 * template type gets its default template at the tier's minimum level. A numeric npcLevel
		 * then reconfigures it at that level. A fractional or out-of-range level throws instead of
		 * being clamped: 12.0 is accepted, while 12.5 and 0 throw.
		 */
		private void applyTemplateDefaultsForUnsavedSummon(@Nullable CompoundNBT compound) {
			if (func_200600_R() == ShinobiNpcEntity.entity) {
				throw new IllegalStateException("Generic shinobi_npc summon requires a template-specific entity id or saved templateId.");
			}
			applyDefaultTemplateForEntityType(func_200600_R());
			if (compound != null && compound.func_150297_b("npcLevel", TAG_ANY_NUMERIC)) {
				ShinobiNpcTemplate template = getTemplate();
				int npcLevel = requireNpcLevel(readRequiredSavedInt(compound, "npcLevel",
						"NPC summon for " + template.getId()), "NPC summon level for " + template.getId());
				configure(template, npcLevel, null, "summon");
			}
		}

		/**
		 * Returns the cached template while the synced id still matches. Otherwise the id is
		 * resolved again through the registry, which throws for an empty or unknown id.
		 */
		public ShinobiNpcTemplate getTemplate() {
			String templateId = getTemplateId();
			if (cachedTemplate != null && templateId.equals(cachedTemplateId)) {
				return cachedTemplate;
			}
			ShinobiNpcTemplate template = requireTemplate(templateId, "NPC runtime");
			this.cachedTemplateId = templateId;
			this.cachedTemplate = template;
			return template;
		}

		public String getTemplateId() {
			return field_70180_af.func_187225_a(TEMPLATE_ID);
		}

		public String getNpcDisplayName() {
			return field_70180_af.func_187225_a(DISPLAY_NAME);
		}

		public String getSkinPath() {
			return field_70180_af.func_187225_a(SKIN_PATH);
		}

		/**
		 * Parsed from the synced id on every call and not cached.
		 */
		public ShinobiNpcDojutsuVisual getDojutsuVisual() {
			return ShinobiNpcDojutsuVisual.fromSerializedId(field_70180_af.func_187225_a(DOJUTSU_VISUAL));
		}

		public void setDojutsuVisual(ShinobiNpcDojutsuVisual dojutsuVisual) {
			if (dojutsuVisual == null) {
				throw new IllegalArgumentException("NPC dojutsu visual cannot be null for " + getTemplateId());
			}
			field_70180_af.func_187227_b(DOJUTSU_VISUAL, dojutsuVisual.getSerializedId());
		}

		/**
		 * Public path for phase changes. Unlike configure, it notifies facility defense after
		 * applying the visuals.
		 */
		public void applyCombatPhaseVisual(NpcCombatPhase phase) {
			if (phase == null) {
				throw new IllegalArgumentException("NPC combat phase visual cannot be null for " + getTemplateId());
			}
			applyCombatPhasePresentation(phase, true);
		}

		/**
		 * Copies skin, dojutsu, phase number, Susanoo fields and forge tier from the phase, then
		 * refreshes size and hitbox. The activation tick is reset only when the stage changes.
		 * Example: stage 0 to 2 at world time 5000 stores 5000, and applying stage 2 again later
		 * keeps 5000.
		 */
		private void applyCombatPhasePresentation(NpcCombatPhase phase,
				boolean notifyFacilityRuntime) {
			setSkinPath(phase.getSkinPath());
			setDojutsuVisual(phase.getDojutsuVisual());
			field_70180_af.func_187227_b(COMBAT_PHASE, phase.getPhaseNumber());
			if (field_70180_af.func_187225_a(SUSANOO_STAGE).intValue() != phase.getSusanooStage()) {
				field_70180_af.func_187227_b(SUSANOO_ACTIVATION_TICK,
						requireVisualGameTick(field_70170_p == null ? 0L : field_70170_p.func_82737_E()));
			}
			field_70180_af.func_187227_b(SUSANOO_STAGE, phase.getSusanooStage());
			field_70180_af.func_187227_b(SUSANOO_TYPE,
					phase.getSusanooType() == null ? "" : phase.getSusanooType().getId());
			field_70180_af.func_187227_b(SUSANOO_COLOR_RGB, phase.getSusanooColorRgb());
			field_70180_af.func_187227_b(KEKKEI_FORGE_TIER, phase.getKekkeiForgeTier());
			synchronizeScriptedKekkeiForgeTier(phase.getKekkeiForgeTier());
			refreshCollisionSizeAndQueryRadius();
			if (notifyFacilityRuntime) {
				FacilityDefenseActorControl.onCombatPhaseVisualApplied(this);
			}
		}

		public int getCombatPhaseNumber() {
			return field_70180_af.func_187225_a(COMBAT_PHASE);
		}

		public int getSusanooStage() {
			return field_70180_af.func_187225_a(SUSANOO_STAGE);
		}

		/**
		 * Synced as an int and widened here. Values were clamped to the int maximum when stored.
		 */
		public long getSusanooActivationGameTick() {
			return field_70180_af.func_187225_a(SUSANOO_ACTIVATION_TICK).intValue();
		}

		@Nullable
		public SusanooType getSusanooType() {
			return SusanooType.findById(field_70180_af.func_187225_a(SUSANOO_TYPE));
		}

		public int getSusanooColorRgb() {
			return field_70180_af.func_187225_a(SUSANOO_COLOR_RGB);
		}

		public int getKekkeiForgeTier() {
			return field_70180_af.func_187225_a(KEKKEI_FORGE_TIER);
		}

		/**
		 * Server only. Tier 0 removes both scripted tier keys from persistent data. A positive
		 * tier is handed to both upgrade services.
		 */
		private void synchronizeScriptedKekkeiForgeTier(int tier) {
			if (this.field_70170_p == null || this.field_70170_p.field_72995_K) {
				return;
			}
			if (tier == 0) {
				this.getPersistentData().func_82580_o("iceeramen_scripted_kekkei_forge_tier");
				this.getPersistentData().func_82580_o("iceeramen_scripted_nature_forge_tier");
				return;
			}
			KekkeiJutsuUpgradeService.setScriptedNpcTier(this, tier);
			NatureJutsuUpgradeService.setScriptedNpcTier(this, tier);
		}

		/**
		 * A blank skin throws. Outfits are reapplied after every skin change, so equipment follows
		 * the current skin.
		 */
		public void setSkinPath(String skinPath) {
			field_70180_af.func_187227_b(SKIN_PATH,
					requireNonEmpty(skinPath, "NPC skin path cannot be empty for " + getTemplateId()));
			NpcCharacterOutfits.apply(this);
		}

		/**
		 * Checks the range on every read, so a synced level outside 1–100 throws here instead of
		 * scaling anything.
		 */
		public int getNpcLevel() {
			return requireNpcLevel(field_70180_af.func_187225_a(NPC_LEVEL),
					"NPC runtime level for " + getTemplateId());
		}

		/**
		 * Example: 0 gives 1, 250 gives 100 and 42 stays 42.
		 */
		public static int clampNpcLevel(int level) {
			return Math.max(MIN_NPC_LEVEL, Math.min(MAX_NPC_LEVEL, level));
		}

		public String getTierName() {
			return field_70180_af.func_187225_a(TIER);
		}

		public String getEncounterType() {
			return field_70180_af.func_187225_a(ENCOUNTER_TYPE);
		}

		public String getEncounterTeamId() {
			return field_70180_af.func_187225_a(ENCOUNTER_TEAM_ID);
		}

		/**
		 * Null becomes empty. Other values are trimmed, so " red " is stored as "red".
		 */
		public void setEncounterTeamId(String encounterTeamId) {
			field_70180_af.func_187227_b(ENCOUNTER_TEAM_ID,
					encounterTeamId == null ? "" : encounterTeamId.trim());
		}

		public String getMissionInstanceId() {
			return field_70180_af.func_187225_a(MISSION_INSTANCE_ID);
		}

		public String getMissionObjectiveId() {
			return field_70180_af.func_187225_a(MISSION_OBJECTIVE_ID);
		}

		public String getMissionRole() {
			return field_70180_af.func_187225_a(MISSION_ROLE);
		}

		/**
		 * Null parts become empty strings and text parts are trimmed. The clan control cache is
		 * cleared, so the next isClanMissionGoalControlled call recomputes against the new
		 * context.
		 */
		public void setMissionContext(UUID instanceId, String objectiveId, String role, String teamId) {
			field_70180_af.func_187227_b(MISSION_INSTANCE_ID, instanceId == null ? "" : instanceId.toString());
			field_70180_af.func_187227_b(MISSION_OBJECTIVE_ID, objectiveId == null ? "" : objectiveId.trim());
			field_70180_af.func_187227_b(MISSION_ROLE, role == null ? "" : role.trim());
			setEncounterTeamId(teamId);
			invalidateClanMissionControlCache();
		}

		/**
		 * Compares the UUID's string form with the synced id. A null UUID never matches.
		 */
		public boolean belongsToMission(UUID instanceId) {
			return instanceId != null && instanceId.toString().equals(getMissionInstanceId());
		}

		/**
		 * Marked single-player encounters whose type starts with "singleplayer_" return false
		 * here. Every other NPC defers to shouldDespawnPeaceful.
		 */
		@Override
		protected boolean func_225511_J_() {
			if (SinglePlayerEncounterMarkers.isMarked(this)
					&& getEncounterType().startsWith("singleplayer_")) {
				return false;
			}
			return shouldDespawnPeaceful(getMissionInstanceId(), getEncounterType());
		}

		/**
		 * Returns true only for NPCs owned by no system. A non-blank mission id, the coordinator,
		 * the hourly sage boss, the clan wave types and facility-defense types all return false.
		 * Example: mission id "  " with type "summon" trims to empty and returns true.
		 */
		static boolean shouldDespawnPeaceful(String missionInstanceId, String encounterType) {
			boolean missionOwned = missionInstanceId != null && !missionInstanceId.trim().isEmpty();
			boolean coordinator = "village_mission_coordinator".equals(encounterType);
			boolean schedulerOwnedBoss = "hourly_sage_world_boss".equals(encounterType);
			boolean enhancedClanWaveService = "enhanced_clan_wave".equals(encounterType)
					|| "enhanced_clan_wave_keeper".equals(encounterType);
			boolean facilityDefender = FacilityDefenseActorControl.isFacilityDefenseEncounterType(encounterType);
			return !missionOwned && !coordinator && !schedulerOwnedBoss && !facilityDefender
					&& !enhancedClanWaveService;
		}

		/**
		 * True for village escorts, for clan-goal-controlled NPCs and for chronicle non-combat
		 * actors. These switch off melee and wandering in the goals above.
		 */
		public boolean isMissionEscortControlled() {
			return isVillageMissionEscortControlled() || isClanMissionGoalControlled()
					|| ChronicleActors.isNonCombat(this);
		}

		/**
		 * Recomputed at most once per value of the tick counter. Repeated goal checks within a
		 * tick reuse the cached answer.
		 */
		public boolean isClanMissionGoalControlled() {
			if (clanMissionControlCacheTick != field_70173_aa) {
				cachedClanMissionControl = ClanMissionSystem.isNpcGoalControlled(this);
				clanMissionControlCacheTick = field_70173_aa;
			}
			return cachedClanMissionControl;
		}

		public boolean isEscortMovementControlled() {
			return isVillageMissionEscortControlled() || ChronicleActors.isEscort(this);
		}

		/**
		 * Needs both the escort encounter type and a non-empty mission id.
		 */
		public boolean isVillageMissionEscortControlled() {
			return "village_mission_escort".equals(getEncounterType()) && !getMissionInstanceId().isEmpty();
		}

		@Override
		public void func_70108_f(Entity other) {
			if (ClanMissionSystem.shouldIgnoreSeveringCollision(this, other)) {
				return;
			}
			super.func_70108_f(other);
		}

		/**
		 * Coordinators and the listed clan mission actors return false. Every other NPC uses the
		 * base result.
		 */
		@Override
		public boolean func_70104_M() {
			if ("village_mission_coordinator".equals(getEncounterType())) {
				return false;
			}
			if (ClanMissionSystem.isSeveringBondsActor(this)
					|| ClanMissionSystem.isSurpassingSerpentOrochimaru(this)
					|| ClanMissionSystem.isHuntForItachiActor(this)
					|| ClanMissionSystem.isFatedBrothersActor(this)
					|| ClanMissionSystem.isItachiAnbuActor(this) || ClanMissionSystem.isItachiNightActor(this)
					|| ClanMissionSystem.isItachiShisui(this) || ClanMissionSystem.isItachiFugaku(this)
					|| ClanMissionSystem.isItachiHiruzen(this) || ClanMissionSystem.isItachiDanzo(this)) {
				return false;
			}
			return super.func_70104_M();
		}

		public boolean isBossTemplate() {
			return field_70180_af.func_187225_a(BOSS);
		}

		/**
		 * The UUID is parsed only when the synced string differs from the cached one. An empty
		 * owner gives null, and a malformed one throws IllegalStateException.
		 */
		@Nullable
		public UUID getOwnerUUID() {
			String owner = field_70180_af.func_187225_a(OWNER);
			if (owner != null && owner.equals(cachedOwnerValue)) {
				return cachedOwnerUuid;
			}
			if (owner == null || owner.isEmpty()) {
				this.cachedOwnerValue = owner;
				this.cachedOwnerUuid = null;
				return null;
			}
			UUID ownerId = parseUuid(owner, "NPC owner for " + getTemplateId());
			this.cachedOwnerValue = owner;
			this.cachedOwnerUuid = ownerId;
			return ownerId;
		}

		/**
		 * Updates the synced string and both cache fields together, so the next getOwnerUUID call
		 * needs no parsing.
		 */
		public void setOwnerUUID(@Nullable UUID owner) {
			String ownerValue = owner == null ? "" : owner.toString();
			field_70180_af.func_187227_b(OWNER, ownerValue);
			this.cachedOwnerValue = ownerValue;
			this.cachedOwnerUuid = owner;
		}

		/**
		 * On the client, NPCs marked for fast motion use at most one interpolation step, so they
		 * reach each new server position at once instead of easing toward it.
		 */
		@Override
		public void func_180426_a(double x, double y, double z, float yaw, float pitch,
				int posRotationIncrements, boolean teleport) {
			int increments = posRotationIncrements;
			if (field_70170_p != null && field_70170_p.field_72995_K && StoryNpcFastMotion.isMarked(this)) {
				increments = Math.min(increments, 1);
			}
			super.func_180426_a(x, y, z, yaw, pitch, increments, teleport);
		}

		public int getCastCooldown() {
			if (castCooldown < 0) {
				throw new IllegalStateException("NPC cast cooldown cannot be negative: " + castCooldown + ".");
			}
			return castCooldown;
		}

		public void setCastCooldown(int castCooldown) {
			if (castCooldown < 0) {
				throw new IllegalArgumentException("NPC cast cooldown cannot be negative: " + castCooldown + ".");
			}
			this.castCooldown = castCooldown;
		}

		/**
		 * The id must be a registered jutsu. Example: ready at tick 250; at tick 200 the result is
		 * 50, and at tick 260 the entry is removed and 0 is returned. Results are capped at
		 * Integer.MAX_VALUE.
		 */
		public int getJutsuCooldown(String jutsuId) {
			String id = requireNpcJutsuCooldownId(jutsuId, "NPC jutsu cooldown read");
			Long readyTick = jutsuCooldownReadyTicks.get(id);
			if (readyTick == null) {
				return 0;
			}
			long remaining = readyTick.longValue() - field_70173_aa;
			if (remaining <= 0L) {
				jutsuCooldownReadyTicks.remove(id);
				return 0;
			}
			return (int) Math.min(Integer.MAX_VALUE, remaining);
		}

		/**
		 * Expired entries are pruned first. Zero clears the jutsu, and a negative value throws. A
		 * positive value passes through the facility balance policy, which may change it, before
		 * it is stored as an absolute ready tick. Example: 100 ticks at tick 500 with no change
		 * stores 600.
		 */
		public void setJutsuCooldown(String jutsuId, int cooldownTicks) {
			String id = requireNpcJutsuCooldownId(jutsuId, "NPC jutsu cooldown write");
			if (cooldownTicks < 0) {
				throw new IllegalArgumentException("NPC jutsu cooldown cannot be negative for "
						+ id + ": " + cooldownTicks + ".");
			}
			pruneExpiredJutsuCooldowns();
			if (cooldownTicks == 0) {
				jutsuCooldownReadyTicks.remove(id);
			} else {
				int effectiveTicks = FacilityDefenderBalancePolicy.effectiveJutsuCooldownTicks(
						this, id, cooldownTicks);
				jutsuCooldownReadyTicks.put(id, (long) field_70173_aa + effectiveTicks);
			}
		}

		/**
		 * Only a cooldown still running is rescaled, counting from now. Remaining 40 with
		 * multiplier 3 becomes ready 120 ticks from now. multiplyExact throws ArithmeticException
		 * when the product overflows an int.
		 */
		public void multiplyRemainingJutsuCooldown(String jutsuId, int multiplier) {
			if (multiplier < 1) {
				throw new IllegalArgumentException("NPC cooldown multiplier must be positive.");
			}
			int remaining = getJutsuCooldown(jutsuId);
			if (remaining > 0) {
				jutsuCooldownReadyTicks.put(jutsuId,
						(long) field_70173_aa + Math.multiplyExact(remaining, multiplier));
			}
		}

		/**
		 * Only facility defenders save cooldowns. Rows hold remaining ticks, not ready ticks, so
		 * loading can rebuild ready ticks from the loading entity's own tick counter. HashMap
		 * order decides which entries fit under the 128-row cap when there are more.
		 */
		private void writeFacilityJutsuCooldowns(CompoundNBT compound) {
			if (compound == null || !FacilityDefenseActorControl.isDefender(this)) {
				return;
			}
			pruneExpiredJutsuCooldowns();
			ListNBT rows = new ListNBT();
			for (Map.Entry<String, Long> entry : jutsuCooldownReadyTicks.entrySet()) {
				if (rows.size() >= MAX_PERSISTED_FACILITY_JUTSU_COOLDOWNS) {
					break;
				}
				Long readyTick = entry.getValue();
				if (readyTick == null) {
					continue;
				}
				long remaining = readyTick.longValue() - field_70173_aa;
				if (remaining <= 0L) {
					continue;
				}
				CompoundNBT row = new CompoundNBT();
				row.func_74778_a(FACILITY_JUTSU_COOLDOWN_ID, entry.getKey());
				row.func_74772_a(FACILITY_JUTSU_COOLDOWN_REMAINING,
						Math.min(Integer.MAX_VALUE, remaining));
				rows.add(row);
			}
			if (!rows.isEmpty()) {
				compound.func_218657_a(FACILITY_JUTSU_COOLDOWNS, rows);
			}
		}

		/**
		 * The map is always cleared first, so a non-defender or a save without the list starts
		 * with no cooldowns. Malformed, unregistered or non-positive rows are skipped, not
		 * rejected. For duplicate ids, the later ready tick wins.
		 */
		private void readFacilityJutsuCooldowns(CompoundNBT compound) {
			jutsuCooldownReadyTicks.clear();
			if (compound == null || !FacilityDefenseActorControl.isDefender(this)
					|| !compound.func_150297_b(FACILITY_JUTSU_COOLDOWNS, TAG_LIST)) {
				return;
			}
			ListNBT rows = compound.func_150295_c(FACILITY_JUTSU_COOLDOWNS, TAG_COMPOUND);
			int maximum = Math.min(rows.size(), MAX_PERSISTED_FACILITY_JUTSU_COOLDOWNS);
			for (int index = 0; index < maximum; index++) {
				CompoundNBT row = rows.func_150305_b(index);
				if (!row.func_150297_b(FACILITY_JUTSU_COOLDOWN_ID, TAG_STRING)
						|| !row.func_150297_b(FACILITY_JUTSU_COOLDOWN_REMAINING, TAG_ANY_NUMERIC)) {
					continue;
				}
				String id;
				try {
					id = requireNpcJutsuCooldownId(row.func_74779_i(FACILITY_JUTSU_COOLDOWN_ID),
							"Saved facility NPC jutsu cooldown");
				} catch (IllegalArgumentException | IllegalStateException invalid) {
					continue;
				}
				long remaining = row.func_74763_f(FACILITY_JUTSU_COOLDOWN_REMAINING);
				if (remaining <= 0L) {
					continue;
				}
				remaining = Math.min(Integer.MAX_VALUE, remaining);
				long readyTick = field_70173_aa + remaining;
				Long prior = jutsuCooldownReadyTicks.get(id);
				if (prior == null || readyTick > prior.longValue()) {
					jutsuCooldownReadyTicks.put(id, readyTick);
				}
			}
		}

		/**
		 * Removes null values and every entry whose ready tick is at or before the current tick.
		 */
		private void pruneExpiredJutsuCooldowns() {
			long now = field_70173_aa;
			Iterator<Map.Entry<String, Long>> iterator = jutsuCooldownReadyTicks.entrySet().iterator();
			while (iterator.hasNext()) {
				Long readyTick = iterator.next().getValue();
				if (readyTick != null && readyTick.longValue() > now) {
					continue;
				}
				iterator.remove();
			}
		}

		@Override
		public CreatureAttribute func_70668_bt() {
			return CreatureAttribute.field_223222_a_;
		}

		/**
		 * Sets the locked item from the equipment policy, or an empty stack when the template has
		 * none. An item id the registry does not return throws.
		 */
		private void configureTemplateMainHandEquipment(String templateId) {
			ResourceLocation required = requiredLockedMainHandItem(templateId);
			func_184201_a(EquipmentSlotType.MAINHAND,
					required == null ? ItemStack.field_190927_a
							: new ItemStack(getRequiredItem(required, templateId + " main-hand loadout")));
		}

		/**
		 * Used after loading. The locked item is restored only when the policy says the current
		 * main-hand item needs repair.
		 */
		private void ensureLockedTemplateMainHandEquipment() {
			ResourceLocation required = requiredLockedMainHandItem(getTemplateId());
			if (required == null) {
				return;
			}
			Item requiredItem = getRequiredItem(required, getTemplateId() + " persisted main-hand loadout");
			ItemStack current = func_184582_a(EquipmentSlotType.MAINHAND);
			ResourceLocation currentId = current.func_190926_b() ? null : current.func_77973_b().getRegistryName();
			if (ShinobiNpcEquipmentPolicy.shouldRepairMainHand(getTemplateId(), currentId)) {
				func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(requiredItem));
			}
		}

		@Nullable
		static ResourceLocation requiredLockedMainHandItem(String templateId) {
			return ShinobiNpcEquipmentPolicy.requiredMainHandItem(templateId);
		}

		/**
		 * A negative tick throws. Larger values are clamped to fit the int data parameter.
		 */
		private static int requireVisualGameTick(long gameTick) {
			if (gameTick < 0L) {
				throw new IllegalArgumentException("NPC Susanoo activation tick cannot be negative.");
			}
			return (int) Math.min(Integer.MAX_VALUE, gameTick);
		}

		/**
		 * Locked main-hand items get a zero drop chance. equipmentDropChance below also forces
		 * zero for the same case.
		 */
		private void enforceTemplateEquipmentDropRules() {
			if (hasLockedMainHand(getTemplateId())) {
				func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
			}
		}

		@Override
		protected float func_205712_c(EquipmentSlotType slotIn) {
			return equipmentDropChance(getTemplateId(), slotIn, super.func_205712_c(slotIn));
		}

		/**
		 * Example: MAINHAND on a locked template gives 0.0. Any other slot, or an unlocked
		 * template, keeps the inherited chance.
		 */
		static float equipmentDropChance(String templateId, EquipmentSlotType slot, float inheritedChance) {
			return slot == EquipmentSlotType.MAINHAND && hasLockedMainHand(templateId) ? 0.0F : inheritedChance;
		}

		private static boolean hasLockedMainHand(String templateId) {
			return ShinobiNpcEquipmentPolicy.hasLockedMainHand(templateId);
		}

		/**
		 * Both sounds are looked up in the registry by name on every call.
		 */
		@Override
		public SoundEvent func_184601_bQ(DamageSource ds) {
			return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
		}

		@Override
		public SoundEvent func_184615_bR() {
			return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
		}

		/**
		 * Removes player-owned NPCs whose owner is offline or more than 96 blocks away (squared
		 * distance over 9216). The check runs once the tick counter reaches 2400 and then every
		 * 100 ticks (2400, 2500 and so on). Pain Path entities, bosses, coordinators, mission NPCs
		 * and unowned NPCs are skipped.
		 */
		private void cleanupIfOwnerGone() {
			if (this instanceof PainPathEntity) {
				return;
			}
			if (isBossTemplate() || "village_mission_coordinator".equals(getEncounterType())
					|| field_70173_aa < 2400 || field_70173_aa % 100 != 0) {
				return;
			}
			if (!getMissionInstanceId().isEmpty()) {
				return;
			}
			UUID ownerId = getOwnerUUID();
			if (ownerId == null || !(field_70170_p instanceof ServerWorld)) {
				return;
			}
			ServerPlayerEntity owner = ((ServerWorld) field_70170_p).func_73046_m().func_184103_al()
					.func_177451_a(ownerId);
			if (owner == null || owner.func_70068_e(this) > 96.0D * 96.0D) {
				func_70106_y();
			}
		}

		/**
		 * Every 100 ticks, a server NPC with a mission id that is not a clan mission actor is
		 * removed when the id is not a valid UUID, or when the saved village mission instance is
		 * missing or terminal.
		 */
		private void cleanupOrphanMissionActor() {
			if (field_70173_aa % 100 != 0 || getMissionInstanceId().isEmpty()
					|| !(field_70170_p instanceof ServerWorld)) {
				return;
			}
			if (ClanMissionSystem.isClanMissionActor(this)) {
				return;
			}
			UUID instanceId;
			try {
				instanceId = UUID.fromString(getMissionInstanceId());
			} catch (IllegalArgumentException exception) {
				func_70106_y();
				return;
			}
			VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) field_70170_p)
					.getInstance(instanceId);
			if (instance == null || instance.isTerminal()) {
				func_70106_y();
			}
		}

		/**
		 * The generic type has no template and is skipped. Other types take their template from
		 * the registry path and are configured at the tier's minimum level as a "summon".
		 */
		private void applyDefaultTemplateForEntityType(EntityType<?> type) {
			if (type == ShinobiNpcEntity.entity) {
				return;
			}
			String templateId = requireTemplateIdForEntityType(type);
			ShinobiNpcTemplate template = requireTemplate(templateId,
					"NPC entity type " + type.getRegistryName());
			configure(template, template.getTier().getMinLevel(), null, "summon");
		}

		/**
		 * The registry path itself is the template id. ShinobiNpcTemplateRegistry.require is
		 * called so that an unknown path fails here, before any configuration.
		 */
		private static String requireTemplateIdForEntityType(EntityType<?> type) {
			if (type == null || type.getRegistryName() == null) {
				throw new IllegalStateException("NPC entity type has no registry name.");
			}
			String path = type.getRegistryName().func_110623_a();
			ShinobiNpcTemplateRegistry.require(path, "NPC entity type " + type.getRegistryName());
			return path;
		}

		private static ShinobiNpcTemplate requireTemplate(String templateId, String source) {
			String id = requireNonEmpty(templateId, source + " is missing a template id.");
			return ShinobiNpcTemplateRegistry.require(id, source);
		}

		private static String readRequiredString(CompoundNBT compound, String key, String source) {
			if (compound == null || !compound.func_150297_b(key, TAG_STRING)) {
				throw new IllegalStateException(source + " is missing string field " + key + ".");
			}
			return compound.func_74779_i(key);
		}

		/**
		 * The value is read as a double so that fractional or out-of-range saved numbers can be
		 * rejected. 7.0 gives 7, while 7.5, NaN and 3e10 throw.
		 */
		private static int readRequiredSavedInt(CompoundNBT compound, String key, String source) {
			if (compound == null || !compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
				throw new IllegalStateException(source + " is missing numeric field " + key + ".");
			}
			double value = compound.func_74769_h(key);
			if (!Double.isFinite(value) || value != Math.rint(value)
					|| value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
				throw new IllegalStateException(source + " has invalid integer field " + key + ": " + value + ".");
			}
			return (int) value;
		}

		/**
		 * The name must exactly match a ShinobiRankTier constant, since valueOf is case-sensitive.
		 * An unknown name is rethrown as IllegalStateException with the template id.
		 */
		private static String requireTier(String value, String templateId) {
			String tier = requireNonEmpty(value, "NPC save is missing tier for " + templateId);
			try {
				ShinobiRankTier.valueOf(tier);
				return tier;
			} catch (IllegalArgumentException error) {
				throw new IllegalStateException("NPC save has unknown tier " + tier + " for " + templateId, error);
			}
		}

		private static int requireNpcLevel(int level, String source) {
			if (level < MIN_NPC_LEVEL || level > MAX_NPC_LEVEL) {
				throw new IllegalStateException(source + " must be between " + MIN_NPC_LEVEL + " and "
						+ MAX_NPC_LEVEL + ", got " + level + ".");
			}
			return level;
		}

		/**
		 * Every cooldown key is a non-blank, registered jutsu id. Reads and writes of unknown ids
		 * throw instead of creating entries.
		 */
		private static String requireNpcJutsuCooldownId(String jutsuId, String source) {
			String id = requireNonEmpty(jutsuId, source + " is missing a jutsu id.");
			NpcJutsuRegistry.require(id, source);
			return id;
		}

		private void invalidateClanMissionControlCache() {
			clanMissionControlCacheTick = Integer.MIN_VALUE;
		}

		/**
		 * Whitespace-only text counts as empty. The value is returned untrimmed.
		 */
		private static String requireNonEmpty(String value, String message) {
			if (value == null || value.trim().isEmpty()) {
				throw new IllegalStateException(message);
			}
			return value;
		}

		/**
		 * Turns a malformed UUID string into IllegalStateException, keeping the source label and
		 * the original exception.
		 */
		private static UUID parseUuid(String value, String source) {
			try {
				return UUID.fromString(value);
			} catch (IllegalArgumentException error) {
				throw new IllegalStateException(source + " has invalid UUID " + value + ".", error);
			}
		}

		/**
		 * A null id throws IllegalArgumentException, and a null registry result throws
		 * IllegalStateException naming the id.
		 */
		private static Item getRequiredItem(ResourceLocation itemId, String sourceId) {
			if (itemId == null) {
				throw new IllegalArgumentException(sourceId + " requires an item id.");
			}
			Item item = ForgeRegistries.ITEMS.getValue(itemId);
			if (item == null) {
				throw new IllegalStateException(sourceId + " is missing registered item " + itemId + ".");
			}
			return item;
		}

	}
}
