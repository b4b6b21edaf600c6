/*
 * Registers the shinobi NPC entity types and defines the mob class they all share. One generic
 * type plus one type per template id from ShinobiNpcTemplateRegistry are built when the class
 * loads; the element hooks then register them, attach the same attribute defaults and set ground
 * spawn placement for each. A CustomEntity keeps its template, level, owner, encounter and mission
 * context in synced data parameters, writes and strictly re-reads them from NBT, and each server
 * tick hands off to the combat brain, water walking and cleanup checks. Mission, clan and boss
 * systems decide through the AI goals' guards when the NPC wanders, melees, opens doors or picks
 * targets.
 */
package net.mcreator.iceeramen.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.ShinobiNpcRenderer;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcCombatBrain;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcDojutsuVisual;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionInstance;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionSavedData;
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
import net.minecraft.network.IPacket;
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
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.registry.Registry;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Mod element that owns every shinobi NPC entity type. The constructor adds the renderer and
 * attribute handlers to the mod event bus, and initElements and init then register the types and
 * their spawn rules.
 */
@IceeramenModElements.ModElement.Tag
public class ShinobiNpcEntity extends IceeramenModElements.ModElement {
	/**
	 * Generic NPC type registered as shinobi_npc. It has no template of its own, so it is only
	 * usable through saved data or an explicit configure call. It uses the same size, tracking
	 * range and client factory as the template types.
	 */
	public static EntityType<CustomEntity> entity = (EntityType<CustomEntity>) (Object) EntityType.Builder
			.func_220322_a(CustomEntity::new, EntityClassification.MONSTER).setShouldReceiveVelocityUpdates(true).setTrackingRange(64)
			.setUpdateInterval(3).setCustomClientFactory(ShinobiNpcEntity::createClientEntity).func_220321_a(0.6f, 1.95f)
			.func_206830_a("shinobi_npc").setRegistryName("shinobi_npc");
	/**
	 * NBT tag type ids passed to the tag-type checks: 1 is a byte tag (booleans are saved this
	 * way), 8 is a string tag, and 99 matches any numeric tag type.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_ANY_NUMERIC = 99;
	private static final ResourceLocation SAMEHADA_ITEM_ID = new ResourceLocation("iceeramen", "samehada");
	/**
	 * Built at class load from the template registry, so the registry must already hold its ids
	 * when this class is first touched. The LinkedHashMap keeps types in the registry's iteration
	 * order.
	 */
	private static final Map<String, EntityType<CustomEntity>> TEMPLATE_ENTITIES = createTemplateEntities();

	/**
	 * The element id 12001 is passed to the base element. Both handlers are added to the mod bus
	 * here so that they exist before the renderer and attribute events fire.
	 */
	public ShinobiNpcEntity(IceeramenModElements instance) {
		super(instance, 12001);
		FMLJavaModLoadingContext.get().getModEventBus().register(new ShinobiNpcRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new EntityAttributesRegisterHandler());
	}

	/**
	 * Each type is added as its own supplier. The loop variable is effectively final, so each
	 * lambda captures a different type.
	 */
	@Override
	public void initElements() {
		elements.entities.add(() -> entity);
		for (EntityType<CustomEntity> templateEntity : TEMPLATE_ENTITIES.values())
			elements.entities.add(() -> templateEntity);
	}

	/**
	 * Every type, generic or template, gets the same ground placement rule, the same heightmap and
	 * the standard monster spawn predicate.
	 */
	@Override
	public void init(FMLCommonSetupEvent event) {
		for (EntityType<CustomEntity> type : entityTypes()) {
			EntitySpawnPlacementRegistry.func_209343_a(type, EntitySpawnPlacementRegistry.PlacementType.ON_GROUND,
					Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, MonsterEntity::func_223324_d);
		}
	}

	/**
	 * Builds a new list on each call, with the generic type first and then the template types in
	 * map order. Callers may change the list without affecting the map.
	 */
	public static Collection<EntityType<CustomEntity>> entityTypes() {
		ArrayList<EntityType<CustomEntity>> types = new ArrayList<>();
		types.add(entity);
		types.addAll(TEMPLATE_ENTITIES.values());
		return types;
	}

	/**
	 * Creates, but does not add to the world, an NPC of a registered template. Each step fails
	 * loudly rather than returning a mismatched entity. The type's constructor runs the
	 * FROM_ENTITY_TYPE path, so the returned NPC is already configured at the tier's minimum level
	 * with encounter type "summon".
	 */
	public static CustomEntity createForTemplate(ServerWorld world, String templateId) {
		if (world == null)
			throw new IllegalArgumentException("Template NPC creation requires a world.");
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.require(templateId, "Template NPC creation");
		EntityType<CustomEntity> type = TEMPLATE_ENTITIES.get(template.getId());
		// The lookup must succeed, and the type's registry path must equal the template id. The
		// constructor later resolves the template from that same path.
		if (type == null || type.getRegistryName() == null || !template.getId().equals(type.getRegistryName().func_110623_a()))
			throw new IllegalStateException("NPC template " + template.getId() + " has no matching registered entity type.");
		CustomEntity npc = type.func_200721_a(world);
		if (npc == null)
			throw new IllegalStateException("NPC entity factory returned null for template " + template.getId() + ".");
		// Confirms the constructor's default configuration used this template. A factory that
		// skipped configuration would leave the template id empty and fail here.
		if (!template.getId().equals(npc.getTemplateId()))
			throw new IllegalStateException("NPC entity factory initialized " + npc.getTemplateId() + " instead of " + template.getId() + ".");
		return npc;
	}

	/**
	 * One EntityType per template id, each using the id as both its builder key and its registry
	 * name, so the registry path leads back to the template.
	 */
	private static Map<String, EntityType<CustomEntity>> createTemplateEntities() {
		LinkedHashMap<String, EntityType<CustomEntity>> map = new LinkedHashMap<>();
		for (String templateId : ShinobiNpcTemplateRegistry.ids()) {
			// Null or empty ids are skipped, as is "shinobi_npc", which would clash with the
			// generic type's registry name.
			if (templateId == null || templateId.isEmpty() || "shinobi_npc".equals(templateId))
				continue;
			EntityType<CustomEntity> type = (EntityType<CustomEntity>) (Object) EntityType.Builder
					.func_220322_a(CustomEntity::new, EntityClassification.MONSTER).setShouldReceiveVelocityUpdates(true).setTrackingRange(64)
					.setUpdateInterval(3).setCustomClientFactory(ShinobiNpcEntity::createClientEntity).func_220321_a(0.6f, 1.95f)
					.func_206830_a(templateId).setRegistryName(templateId);
			map.put(templateId, type);
		}
		return map;
	}

	/**
	 * Client-side factory for spawn packets. It resolves the numeric type id from the packet and
	 * accepts only types owned by this element, so a CustomEntity is never built for a foreign
	 * type.
	 */
	private static CustomEntity createClientEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		if (packet == null || world == null)
			throw new IllegalArgumentException("NPC client spawn requires packet and world context.");
		EntityType<?> packetType = Registry.field_212629_r.func_148745_a(packet.getTypeId());
		// Accepts the generic type or any value of TEMPLATE_ENTITIES. Anything else, including an
		// unknown id that resolves to null, throws instead of building the entity.
		if (packetType == null || (packetType != entity && !TEMPLATE_ENTITIES.containsValue(packetType)))
			throw new IllegalStateException("NPC client spawn references an unregistered entity type id " + packet.getTypeId() + ".");
		return new CustomEntity((EntityType<CustomEntity>) packetType, world);
	}

	/**
	 * Adds the default attribute set for every NPC type. configure later overrides speed, max
	 * health, attack and follow range per instance from the template and level.
	 */
	private static class EntityAttributesRegisterHandler {
		@SubscribeEvent
		public void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
			AttributeModifierMap.MutableAttribute attributes = MobEntity.func_233666_p_();
			attributes = attributes.func_233815_a_(Attributes.field_233821_d_, 0.30D);
			attributes = attributes.func_233815_a_(Attributes.field_233818_a_, 32);
			attributes = attributes.func_233815_a_(Attributes.field_233826_i_, 0);
			attributes = attributes.func_233815_a_(Attributes.field_233823_f_, 4);
			attributes = attributes.func_233815_a_(Attributes.field_233819_b_, 32);
			// A single built attribute map is shared by every type, so all types start from
			// identical base values.
			AttributeModifierMap attributesMap = attributes.func_233813_a_();
			for (EntityType<CustomEntity> type : ShinobiNpcEntity.entityTypes())
				event.put(type, attributesMap);
		}
	}

	/**
	 * The NPC mob shared by all types. Template data is mirrored into synced data parameters so
	 * that clients and saves see it. Cooldowns and collision scale live only in fields on the
	 * server instance.
	 */
	public static class CustomEntity extends MonsterEntity {
		public static final int MIN_NPC_LEVEL = 1;
		public static final int MAX_NPC_LEVEL = 100;
		public static final double MAX_HEALTH_ATTRIBUTE_VALUE = 1024.0D;

		/**
		 * String and integer keys synced to clients. Defaults are set in the data registration
		 * method below; an empty string means "unset" for the template, owner, encounter and
		 * mission keys.
		 */
		private static final DataParameter<String> TEMPLATE_ID = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187194_d);
		private static final DataParameter<String> DISPLAY_NAME = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187194_d);
		private static final DataParameter<String> SKIN_PATH = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187194_d);
		private static final DataParameter<Integer> NPC_LEVEL = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<String> TIER = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187194_d);
		private static final DataParameter<String> OWNER = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187194_d);
		private static final DataParameter<String> ENCOUNTER_TYPE = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187194_d);
		private static final DataParameter<String> ENCOUNTER_TEAM_ID = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187194_d);
		private static final DataParameter<String> MISSION_INSTANCE_ID = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187194_d);
		private static final DataParameter<String> MISSION_OBJECTIVE_ID = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187194_d);
		private static final DataParameter<String> MISSION_ROLE = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187194_d);
		private static final DataParameter<Boolean> BOSS = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187198_h);
		private static final DataParameter<String> DOJUTSU_VISUAL = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187194_d);

		/**
		 * Cast cooldown managed by outside callers through the getter and setter, which reject
		 * negative values. It is not saved to NBT.
		 */
		private int castCooldown;
		/**
		 * Remaining ticks per NPC jutsu id. Only positive values are stored, because a write of
		 * zero and a tick that reaches zero both remove the entry. It is not saved.
		 */
		private final Map<String, Integer> jutsuCooldowns = new HashMap<>();
		/**
		 * True when the last NBT read found a saved templateId string. It stays false for fresh
		 * spawns and for summons without templateId.
		 */
		private boolean loadedFromSavedData;
		/**
		 * Multiplier applied to the entity size. It is 1 after construction and is replaced by the
		 * template's value in configure and in the saved-data read.
		 */
		private float collisionScale = 1.0F;

		/**
		 * Client spawn path. The type comes from the packet, and the default template is then
		 * applied as for a normal spawn.
		 */
		public CustomEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(resolveSpawnEntityType(packet), world);
		}

		/**
		 * Same checks as createClientEntity. A static helper is used because the type has to be
		 * resolved before this(...) can be called.
		 */
		private static EntityType<CustomEntity> resolveSpawnEntityType(FMLPlayMessages.SpawnEntity packet) {
			if (packet == null)
				throw new IllegalArgumentException("NPC client spawn constructor requires a packet.");
			EntityType<?> packetType = Registry.field_212629_r.func_148745_a(packet.getTypeId());
			if (packetType == null || (packetType != entity && !TEMPLATE_ENTITIES.containsValue(packetType)))
				throw new IllegalStateException("NPC client spawn constructor references an unregistered entity type id " + packet.getTypeId() + ".");
			return (EntityType<CustomEntity>) packetType;
		}

		public CustomEntity(EntityType<CustomEntity> type, World world) {
			this(type, world, TemplateInitialization.FROM_ENTITY_TYPE);
		}

		/**
		 * The data parameters already exist here because the super constructor registers them, so
		 * configure can safely write to them. Experience is set to zero and water path nodes get
		 * no penalty before any template is applied.
		 */
		protected CustomEntity(EntityType<CustomEntity> type, World world, TemplateInitialization templateInitialization) {
			super(type, world);
			field_70728_aV = 0;
			func_94061_f(false);
			func_184644_a(PathNodeType.WATER, 0f);
			// The policy must be given. EXPLICIT_CONFIGURATION leaves all data at its registered
			// defaults, so the caller must call configure before the entity is used.
			if (templateInitialization == null)
				throw new IllegalArgumentException("NPC construction requires an explicit template initialization policy.");
			if (templateInitialization == TemplateInitialization.FROM_ENTITY_TYPE)
				applyDefaultTemplateForEntityType(type);
		}

		/**
		 * Replaces ground navigation with the escort-aware navigator below. The rest of the ground
		 * pathing is unchanged.
		 */
		@Override
		protected PathNavigator func_175447_b(World worldIn) {
			return new EscortAwareGroundPathNavigator(this, worldIn);
		}

		/**
		 * Ground navigator that, for village escort NPCs only, skips waypoints the escort has
		 * already reached or passed, so that it does not turn back toward a node behind it.
		 */
		private static final class EscortAwareGroundPathNavigator extends GroundPathNavigator {
			private final CustomEntity escort;

			private EscortAwareGroundPathNavigator(CustomEntity escort, World world) {
				super(escort, world);
				this.escort = escort;
			}

			@Override
			protected void func_75508_h() {
				// The path object and its current index are recorded before the base step, so the
				// code can tell whether the base step moved along the path.
				Path before = field_75514_c;
				int indexBefore = before == null ? -1 : before.func_75873_e();
				super.func_75508_h();
				Path path = field_75514_c;
				// Extra advancing happens only when the escort is village-mission controlled, the
				// path is unfinished, and the base step left both the same path and the same
				// index. Any base progress or path change skips it.
				if (!escort.isVillageMissionEscortControlled() || path == null || path.func_75879_b() || path != before
						|| path.func_75873_e() != indexBefore)
					return;
				// At most three waypoints are skipped per step, and the loop stops at the first
				// waypoint that is neither reached nor passed.
				for (int advanced = 0; advanced < 3 && !path.func_75879_b(); advanced++) {
					int index = path.func_75873_e();
					if (!shouldAdvanceWaypoint(path, index))
						break;
					path.func_75875_a();
				}
			}

			/**
			 * An index outside the path length counts as not reached. The height check is the same
			 * in both tests: the escort must be less than one block above or below the waypoint.
			 */
			private boolean shouldAdvanceWaypoint(Path path, int index) {
				if (index < 0 || index >= path.func_75874_d())
					return false;
				Vector3d waypoint = path.func_75881_a(escort, index);
				double deltaX = escort.func_226277_ct_() - waypoint.field_72450_a;
				double deltaY = Math.abs(escort.func_226278_cu_() - waypoint.field_72448_b);
				double deltaZ = escort.func_226281_cx_() - waypoint.field_72449_c;
				double horizontalDistanceSq = deltaX * deltaX + deltaZ * deltaZ;
				// The reach radius is the escort's speed plus 0.1, raised to at least the
				// inherited navigator threshold and capped at 0.85. Example: speed 0.30 with a
				// threshold of 0.3 gives max(0.3, 0.4) = 0.4, so the squared horizontal distance
				// must be at most 0.16.
				double reach = Math.min(0.85D, Math.max(field_188561_o, escort.func_70689_ay() + 0.1D));
				boolean reached = deltaY < 1.0D && horizontalDistanceSq <= reach * reach;
				// The first waypoint cannot be "passed" because it has no earlier segment, so it
				// can only be reached.
				boolean passed = deltaY < 1.0D && index > 0 && hasPassedWaypoint(path.func_75877_a(index - 1), path.func_75877_a(index));
				return reached || passed;
			}

			/**
			 * Projects the escort's horizontal offset from the current waypoint's block centre
			 * onto the direction from the previous node to the current one. The waypoint counts as
			 * passed when the escort is between 0 and 3 blocks beyond it along that direction and
			 * within 0.9 blocks to either side.
			 */
			private boolean hasPassedWaypoint(PathPoint previous, PathPoint current) {
				double segmentX = current.field_75839_a - previous.field_75839_a;
				double segmentZ = current.field_75838_c - previous.field_75838_c;
				double segmentLengthSq = segmentX * segmentX + segmentZ * segmentZ;
				// Two nodes in the same horizontal column have no direction, so passing cannot be
				// measured and the check returns false.
				if (segmentLengthSq < 0.000001D)
					return false;
				// The current node's block centre is used as the waypoint. The segment direction
				// is taken from raw node corners, but both ends share the same offset, so the
				// direction does not change.
				double waypointX = current.field_75839_a + 0.5D;
				double waypointZ = current.field_75838_c + 0.5D;
				double offsetX = escort.func_226277_ct_() - waypointX;
				double offsetZ = escort.func_226281_cx_() - waypointZ;
				double segmentLength = Math.sqrt(segmentLengthSq);
				// Example: nodes (0,0) to (1,0) give direction (1,0) and waypoint centre
				// (1.5,0.5). An escort at (2.0,0.7) has offset (0.5,0.2), so it is 0.5 forward and
				// 0.2 to the side, and the waypoint counts as passed.
				double forwardDistance = (offsetX * segmentX + offsetZ * segmentZ) / segmentLength;
				double crossTrackDistance = Math.abs(offsetX * segmentZ - offsetZ * segmentX) / segmentLength;
				// A forward distance of zero or less means the escort has not yet crossed the
				// waypoint. Distances over 3 or a side distance over 0.9 count as off the path.
				return forwardDistance > 0.0D && forwardDistance <= 3.0D && crossTrackDistance <= 0.9D;
			}
		}

		/**
		 * Chooses whether the constructor configures the NPC from its entity type's template or
		 * leaves configuration to the caller.
		 */
		protected enum TemplateInitialization {
			FROM_ENTITY_TYPE,
			EXPLICIT_CONFIGURATION
		}

		/**
		 * Registers the synced keys with defaults. The level defaults to 1, so getNpcLevel passes
		 * validation even before configure has run, and the dojutsu visual defaults to NONE.
		 */
		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(TEMPLATE_ID, "");
			this.field_70180_af.func_187214_a(DISPLAY_NAME, "");
			this.field_70180_af.func_187214_a(SKIN_PATH, "");
			this.field_70180_af.func_187214_a(NPC_LEVEL, 1);
			this.field_70180_af.func_187214_a(TIER, "");
			this.field_70180_af.func_187214_a(OWNER, "");
			this.field_70180_af.func_187214_a(ENCOUNTER_TYPE, "");
			this.field_70180_af.func_187214_a(ENCOUNTER_TEAM_ID, "");
			this.field_70180_af.func_187214_a(MISSION_INSTANCE_ID, "");
			this.field_70180_af.func_187214_a(MISSION_OBJECTIVE_ID, "");
			this.field_70180_af.func_187214_a(MISSION_ROLE, "");
			this.field_70180_af.func_187214_a(BOSS, false);
			this.field_70180_af.func_187214_a(DOJUTSU_VISUAL, ShinobiNpcDojutsuVisual.NONE.getSerializedId());
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Scales the base size by collisionScale. This can be called during the super constructor,
		 * before field initializers have run, while collisionScale still holds 0; the <= 0 check
		 * treats that as scale 1.
		 */
		@Override
		public EntitySize func_213305_a(Pose poseIn) {
			EntitySize base = super.func_213305_a(poseIn);
			float scale = this.collisionScale <= 0.0F ? 1.0F : this.collisionScale;
			return scale == 1.0F ? base : base.func_220313_a(scale);
		}

		/**
		 * Goal priorities: swimming at 0; door opening and melee both at 1 with mutually exclusive
		 * guards; random walking at 2; looking at 3 and 4. Targeting puts retaliation first, then
		 * mission NPCs, then players.
		 */
		@Override
		protected void func_184651_r() {
			super.func_184651_r();
			this.field_70714_bg.func_75776_a(0, new SwimGoal(this));
			// Only village-mission escorts open doors, and never while rooted by a control status.
			this.field_70714_bg.func_75776_a(1, new OpenDoorGoal(this, true) {
				@Override
				public boolean func_75250_a() {
					return isVillageMissionEscortControlled() && !CombatControlStatusSystem.isMovementRooted(CustomEntity.this)
							&& super.func_75250_a();
				}

				@Override
				public boolean func_75253_b() {
					return isVillageMissionEscortControlled() && !CombatControlStatusSystem.isMovementRooted(CustomEntity.this)
							&& super.func_75253_b();
				}
			});
			// Melee is suppressed while any mission escort control applies, while rooted, for
			// jutsu-only templates, or when the spacing controller prefers range. The same guard
			// is checked when starting and when continuing.
			this.field_70714_bg.func_75776_a(1, new MeleeAttackGoal(this, 1.12D, false) {
				@Override
				public boolean func_75250_a() {
					return !isMissionEscortControlled() && !CombatControlStatusSystem.isMovementRooted(CustomEntity.this)
							&& !CustomEntity.this.getTemplate().isJutsuOnly() && NpcTacticalSpacingController.shouldUseMeleeGoal(CustomEntity.this)
							&& super.func_75250_a();
				}

				@Override
				public boolean func_75253_b() {
					return !isMissionEscortControlled() && !CombatControlStatusSystem.isMovementRooted(CustomEntity.this)
							&& !CustomEntity.this.getTemplate().isJutsuOnly() && NpcTacticalSpacingController.shouldUseMeleeGoal(CustomEntity.this)
							&& super.func_75253_b();
				}

				// Squared melee reach is 4 plus the square of the target's width. Example: a
				// 0.6-wide target gives 4 + 0.36 = 4.36.
				@Override
				protected double func_179512_a(LivingEntity entity) {
					return 4.0D + entity.func_213311_cf() * entity.func_213311_cf();
				}
			});
			// Wandering stops for escort-controlled NPCs, rooted NPCs, and NPCs the clan boss
			// system flags through suppressesGenericNpcRewards.
			this.field_70714_bg.func_75776_a(2, new RandomWalkingGoal(this, 0.95D) {
				@Override
				public boolean func_75250_a() {
					return !EnhancedClanBossSystem.suppressesGenericNpcRewards(CustomEntity.this) && !isMissionEscortControlled()
							&& !CombatControlStatusSystem.isMovementRooted(CustomEntity.this) && super.func_75250_a();
				}

				@Override
				public boolean func_75253_b() {
					return !EnhancedClanBossSystem.suppressesGenericNpcRewards(CustomEntity.this) && !isMissionEscortControlled()
							&& !CombatControlStatusSystem.isMovementRooted(CustomEntity.this) && super.func_75253_b();
				}
			});
			this.field_70714_bg.func_75776_a(3, new LookAtGoal(this, PlayerEntity.class, 12.0F));
			this.field_70714_bg.func_75776_a(4, new LookRandomlyGoal(this));
			// Retaliation targeting uses the same boss-system flag as wandering. Other flagged
			// NPCs keep their current target only if it was set elsewhere.
			this.field_70715_bh.func_75776_a(1, new HurtByTargetGoal(this) {
				@Override
				public boolean func_75250_a() {
					return !EnhancedClanBossSystem.suppressesGenericNpcRewards(CustomEntity.this) && super.func_75250_a();
				}
			});
			// Other NPCs are considered as targets only by NPCs with a mission instance id, and
			// only when both the village mission engine and the clan mission system allow the
			// pairing.
			this.field_70715_bh.func_75776_a(2, new NearestAttackableTargetGoal<>(this, CustomEntity.class, 10, false, false,
					target -> !EnhancedClanBossSystem.suppressesGenericNpcRewards(this) && !getMissionInstanceId().isEmpty()
							&& VillageMissionEngine.canTarget(this, target) && ClanMissionSystem.canTarget(this, target)));
			// Player targeting needs no mission id, but the village mission engine and the clan
			// mission system can each veto a player.
			this.field_70715_bh.func_75776_a(3, new NearestAttackableTargetGoal<>(this, PlayerEntity.class, 10, false, false,
					target -> !EnhancedClanBossSystem.suppressesGenericNpcRewards(this) && VillageMissionEngine.canTarget(this, target)
							&& ClanMissionSystem.canTarget(this, target)));
		}

		/**
		 * Runs after the base per-tick update. All NPC logic runs only on the server and only for
		 * a live, non-removed entity.
		 */
		@Override
		public void func_70636_d() {
			super.func_70636_d();
			// Order matters: cooldowns drop before the combat brain reads them, and the two
			// cleanup checks run last, so an NPC removed by them has still acted this tick.
			if (!this.field_70170_p.field_72995_K && func_70089_S() && !this.field_70128_L) {
				ChakraWaterWalkSystem.tickEntity(this);
				tickJutsuCooldowns();
				ShinobiNpcCombatBrain.tick(this);
				cleanupOrphanMissionActor();
				cleanupIfOwnerGone();
			}
		}

		/**
		 * The boss system is notified before the swing whether or not it lands, and notified of an
		 * offensive action only when the base attack succeeds. The result is passed through
		 * unchanged.
		 */
		@Override
		public boolean func_70652_k(Entity entityIn) {
			if (entityIn instanceof LivingEntity)
				EnhancedClanBossSystem.onMeleeCommitment(this, (LivingEntity) entityIn);
			boolean successful = super.func_70652_k(entityIn);
			if (successful && entityIn instanceof LivingEntity)
				EnhancedClanBossSystem.onOffensiveAction(this, (LivingEntity) entityIn);
			return successful;
		}

		/**
		 * Applies a template to this NPC. The level is clamped to 1..100 before validation, so
		 * out-of-range input becomes 1 or 100 instead of throwing. An empty or null encounter type
		 * throws. Mission instance, objective and role are left as they were.
		 */
		public void configure(ShinobiNpcTemplate template, int level, @Nullable ServerPlayerEntity owner, String encounterType) {
			if (template == null)
				throw new IllegalArgumentException("Shinobi NPC configure requires a registered template.");
			// clampNpcLevel already forces the range, so requireNpcLevel cannot fail on this path.
			int npcLevel = requireNpcLevel(clampNpcLevel(level), "NPC configure level for " + template.getId());
			this.field_70180_af.func_187227_b(TEMPLATE_ID, template.getId());
			this.field_70180_af.func_187227_b(DISPLAY_NAME, template.getDisplayName());
			this.field_70180_af.func_187227_b(SKIN_PATH, template.getSkinPath());
			this.field_70180_af.func_187227_b(NPC_LEVEL, npcLevel);
			this.field_70180_af.func_187227_b(TIER, template.getTier().name());
			this.field_70180_af.func_187227_b(ENCOUNTER_TYPE, requireNonEmpty(encounterType, "NPC configure is missing encounter type for " + template.getId()));
			// The encounter team is cleared on every configure, so callers that need a team must
			// set it afterwards through setEncounterTeamId or setMissionContext.
			this.field_70180_af.func_187227_b(ENCOUNTER_TEAM_ID, "");
			this.field_70180_af.func_187227_b(BOSS, template.isBoss());
			this.field_70180_af.func_187227_b(DOJUTSU_VISUAL, template.getDojutsuVisual().getSerializedId());
			this.field_70180_af.func_187227_b(OWNER, owner == null ? "" : owner.func_110124_au().toString());
			this.func_200203_b(new StringTextComponent(template.getDisplayName() + " Lv. " + npcLevel));
			this.func_174805_g(template.isBoss());

			// Health grows 4.5% and attack 2.2% per level. Example: level 20 with health base 100
			// and attack base 10 gives 100 * 1.9 = 190 health and 10 * 1.44 = 14.4 attack. Health
			// is capped at 1024.
			double levelScale = 1.0D + (double) npcLevel * 0.045D;
			this.func_110148_a(Attributes.field_233818_a_).func_111128_a(Math.min(MAX_HEALTH_ATTRIBUTE_VALUE, (double) template.getHealthBase() * levelScale));
			this.func_110148_a(Attributes.field_233823_f_).func_111128_a((double) template.getAttackBase() * (1.0D + (double) npcLevel * 0.022D));
			this.func_110148_a(Attributes.field_233821_d_).func_111128_a(template.getSpeed());
			this.func_110148_a(Attributes.field_233819_b_).func_111128_a(template.isBoss() ? 48.0D : 32.0D);
			// Only the kisame_boss template holds an item, and it throws if that item is not
			// registered. Every other template's main hand is cleared.
			this.func_184201_a(EquipmentSlotType.MAINHAND, "kisame_boss".equals(template.getId())
					? new ItemStack(getRequiredItem(SAMEHADA_ITEM_ID, "kisame_boss loadout")) : ItemStack.field_190927_a);
			// The size is recomputed after the scale changes, and health is then set to the new
			// maximum, so reconfiguring an NPC fully heals it.
			this.collisionScale = template.getCollisionScale();
			this.func_213323_x_();
			this.func_70606_j(this.func_110138_aP());
		}

		/**
		 * Writes every synced field under fixed keys. readAdditional expects the same keys and
		 * types back, and a missing required key makes the load throw.
		 */
		@Override
		public void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74778_a("templateId", getTemplateId());
			compound.func_74778_a("displayName", getNpcDisplayName());
			compound.func_74778_a("skinPath", getSkinPath());
			compound.func_74768_a("npcLevel", getNpcLevel());
			compound.func_74778_a("tier", getTierName());
			compound.func_74778_a("owner", this.field_70180_af.func_187225_a(OWNER));
			compound.func_74778_a("encounterType", getEncounterType());
			compound.func_74778_a("encounterTeamId", getEncounterTeamId());
			compound.func_74778_a("missionInstanceId", getMissionInstanceId());
			compound.func_74778_a("missionObjectiveId", getMissionObjectiveId());
			compound.func_74778_a("missionRole", getMissionRole());
			compound.func_74757_a("boss", isBossTemplate());
			compound.func_74778_a("dojutsuVisual", getDojutsuVisual().getSerializedId());
		}

		/**
		 * Two paths. With a string templateId, every saved field is validated and restored without
		 * calling configure, so health and equipment come from the base read. Without one,
		 * template defaults are applied as a fresh summon.
		 */
		@Override
		public void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			// The flag is set before validation, so it is already true even if a later check in
			// this method throws.
			this.loadedFromSavedData = compound != null && compound.func_150297_b("templateId", TAG_STRING);
			if (compound != null && compound.func_150297_b("templateId", TAG_STRING)) {
				String templateId = requireNonEmpty(readRequiredString(compound, "templateId", "NPC save"),
						"NPC save is missing templateId for " + this.func_200600_R().getRegistryName());
				ShinobiNpcTemplate template = requireTemplate(templateId, "NPC save");
				this.field_70180_af.func_187227_b(TEMPLATE_ID, templateId);
				this.field_70180_af.func_187227_b(DISPLAY_NAME, requireNonEmpty(readRequiredString(compound, "displayName", "NPC save"),
						"NPC save is missing displayName for " + templateId));
				this.field_70180_af.func_187227_b(SKIN_PATH, requireNonEmpty(readRequiredString(compound, "skinPath", "NPC save"),
						"NPC save is missing skinPath for " + templateId));
				this.field_70180_af.func_187227_b(NPC_LEVEL,
						requireNpcLevel(readRequiredSavedInt(compound, "npcLevel", "NPC save for " + templateId), "NPC save level for " + templateId));
				this.field_70180_af.func_187227_b(TIER, requireTier(readRequiredString(compound, "tier", "NPC save"), templateId));
				// The owner may be an empty string, meaning no owner. A non-empty owner must parse
				// as a UUID or the load fails, but it is stored back as the original string.
				String owner = readRequiredString(compound, "owner", "NPC save");
				if (!owner.isEmpty())
					parseUuid(owner, "NPC save owner for " + templateId);
				this.field_70180_af.func_187227_b(OWNER, owner);
				this.field_70180_af.func_187227_b(ENCOUNTER_TYPE,
						requireNonEmpty(readRequiredString(compound, "encounterType", "NPC save"), "NPC save is missing encounterType for " + templateId));
				// Team and mission fields are optional and default to empty, so NPCs saved without
				// mission data load as non-mission NPCs.
				this.field_70180_af.func_187227_b(ENCOUNTER_TEAM_ID,
						compound.func_150297_b("encounterTeamId", TAG_STRING) ? compound.func_74779_i("encounterTeamId") : "");
				this.field_70180_af.func_187227_b(MISSION_INSTANCE_ID,
						compound.func_150297_b("missionInstanceId", TAG_STRING) ? compound.func_74779_i("missionInstanceId") : "");
				this.field_70180_af.func_187227_b(MISSION_OBJECTIVE_ID,
						compound.func_150297_b("missionObjectiveId", TAG_STRING) ? compound.func_74779_i("missionObjectiveId") : "");
				this.field_70180_af.func_187227_b(MISSION_ROLE, compound.func_150297_b("missionRole", TAG_STRING) ? compound.func_74779_i("missionRole") : "");
				// The boss flag must be present as a byte tag. Its absence is treated as a corrupt
				// save rather than defaulting to false.
				if (!compound.func_150297_b("boss", TAG_BYTE))
					throw new IllegalStateException("NPC save is missing boss flag for " + templateId);
				this.field_70180_af.func_187227_b(BOSS, compound.func_74767_n("boss"));
				// A missing visual falls back to the template's. A present value is passed through
				// fromSerializedId and back, so the stored id is always the one that mapping
				// yields.
				String dojutsuVisual = compound.func_150297_b("dojutsuVisual", TAG_STRING)
						? compound.func_74779_i("dojutsuVisual") : template.getDojutsuVisual().getSerializedId();
				this.field_70180_af.func_187227_b(DOJUTSU_VISUAL, ShinobiNpcDojutsuVisual.fromSerializedId(dojutsuVisual).getSerializedId());
				this.collisionScale = template.getCollisionScale();
				this.func_213323_x_();
				return;
			}
			// Reached for new entities read from NBT without templateId, such as summons carrying
			// extra data.
			applyTemplateDefaultsForUnsavedSummon(compound);
		}

		public boolean wasLoadedFromSavedData() {
			return this.loadedFromSavedData;
		}

		/**
		 * The generic type has no template of its own and throws. A template type is first set to
		 * its defaults, then reconfigured when a numeric npcLevel is given, so a summon with
		 * npcLevel 40 ends at level 40 with encounter type "summon".
		 */
		private void applyTemplateDefaultsForUnsavedSummon(@Nullable CompoundNBT compound) {
			if (this.func_200600_R() == ShinobiNpcEntity.entity)
				throw new IllegalStateException("Generic shinobi_npc summon requires a template-specific entity id or saved templateId.");
			applyDefaultTemplateForEntityType(this.func_200600_R());
			// An out-of-range npcLevel throws here even though configure would clamp it.
			if (compound != null && compound.func_150297_b("npcLevel", TAG_ANY_NUMERIC)) {
				ShinobiNpcTemplate template = getTemplate();
				int npcLevel = requireNpcLevel(readRequiredSavedInt(compound, "npcLevel", "NPC summon for " + template.getId()),
						"NPC summon level for " + template.getId());
				configure(template, npcLevel, null, "summon");
			}
		}

		public ShinobiNpcTemplate getTemplate() {
			return requireTemplate(getTemplateId(), "NPC runtime");
		}

		public String getTemplateId() {
			return this.field_70180_af.func_187225_a(TEMPLATE_ID);
		}

		public String getNpcDisplayName() {
			return this.field_70180_af.func_187225_a(DISPLAY_NAME);
		}

		public String getSkinPath() {
			return this.field_70180_af.func_187225_a(SKIN_PATH);
		}

		public ShinobiNpcDojutsuVisual getDojutsuVisual() {
			return ShinobiNpcDojutsuVisual.fromSerializedId(this.field_70180_af.func_187225_a(DOJUTSU_VISUAL));
		}

		public void setDojutsuVisual(ShinobiNpcDojutsuVisual dojutsuVisual) {
			if (dojutsuVisual == null)
				throw new IllegalArgumentException("NPC dojutsu visual cannot be null for " + getTemplateId());
			this.field_70180_af.func_187227_b(DOJUTSU_VISUAL, dojutsuVisual.getSerializedId());
		}

		public void applyCombatPhaseVisual(NpcCombatPhase phase) {
			if (phase == null)
				throw new IllegalArgumentException("NPC combat phase visual cannot be null for " + getTemplateId());
			setSkinPath(phase.getSkinPath());
			setDojutsuVisual(phase.getDojutsuVisual());
		}

		public void setSkinPath(String skinPath) {
			this.field_70180_af.func_187227_b(SKIN_PATH,
					requireNonEmpty(skinPath, "NPC skin path cannot be empty for " + getTemplateId()));
		}

		/**
		 * Validates on every read, so a synced level outside 1..100 throws instead of being
		 * returned.
		 */
		public int getNpcLevel() {
			return requireNpcLevel(this.field_70180_af.func_187225_a(NPC_LEVEL), "NPC runtime level for " + getTemplateId());
		}

		public static int clampNpcLevel(int level) {
			return Math.max(MIN_NPC_LEVEL, Math.min(MAX_NPC_LEVEL, level));
		}

		public String getTierName() {
			return this.field_70180_af.func_187225_a(TIER);
		}

		public String getEncounterType() {
			return this.field_70180_af.func_187225_a(ENCOUNTER_TYPE);
		}

		public String getEncounterTeamId() {
			return (String) this.field_70180_af.func_187225_a(ENCOUNTER_TEAM_ID);
		}

		/**
		 * Null becomes empty and other values are trimmed, so " team " and "team" are the same
		 * team.
		 */
		public void setEncounterTeamId(String encounterTeamId) {
			this.field_70180_af.func_187227_b(ENCOUNTER_TEAM_ID, encounterTeamId == null ? "" : encounterTeamId.trim());
		}

		public String getMissionInstanceId() {
			return this.field_70180_af.func_187225_a(MISSION_INSTANCE_ID);
		}

		public String getMissionObjectiveId() {
			return this.field_70180_af.func_187225_a(MISSION_OBJECTIVE_ID);
		}

		public String getMissionRole() {
			return this.field_70180_af.func_187225_a(MISSION_ROLE);
		}

		/**
		 * A null instance id clears mission ownership. Objective and role are trimmed, and the
		 * team goes through setEncounterTeamId.
		 */
		public void setMissionContext(UUID instanceId, String objectiveId, String role, String teamId) {
			this.field_70180_af.func_187227_b(MISSION_INSTANCE_ID, instanceId == null ? "" : instanceId.toString());
			this.field_70180_af.func_187227_b(MISSION_OBJECTIVE_ID, objectiveId == null ? "" : objectiveId.trim());
			this.field_70180_af.func_187227_b(MISSION_ROLE, role == null ? "" : role.trim());
			setEncounterTeamId(teamId);
		}

		public boolean belongsToMission(UUID instanceId) {
			return instanceId != null && instanceId.toString().equals(getMissionInstanceId());
		}

		/**
		 * Peaceful-difficulty removal is decided by shouldDespawnPeaceful on this NPC's mission
		 * and encounter values.
		 */
		@Override
		protected boolean func_225511_J_() {
			return shouldDespawnPeaceful(getMissionInstanceId(), getEncounterType());
		}

		/**
		 * Returns true only for NPCs outside any mission: a non-blank mission id, a coordinator
		 * encounter or the hourly world-boss encounter each return false. Example: ("", "summon")
		 * gives true; ("", "village_mission_coordinator") gives false.
		 */
		static boolean shouldDespawnPeaceful(String missionInstanceId, String encounterType) {
			boolean missionOwned = missionInstanceId != null && !missionInstanceId.trim().isEmpty();
			boolean coordinator = "village_mission_coordinator".equals(encounterType);
			boolean schedulerOwnedBoss = "hourly_sage_world_boss".equals(encounterType);
			return !missionOwned && !coordinator && !schedulerOwnedBoss;
		}

		/**
		 * Clan mission goal control counts as escort control here, so the melee and wandering
		 * guards stop for clan-controlled NPCs too, while door opening stays village-only.
		 */
		public boolean isMissionEscortControlled() {
			return isVillageMissionEscortControlled() || ClanMissionSystem.isNpcGoalControlled(this);
		}

		public boolean isVillageMissionEscortControlled() {
			return "village_mission_escort".equals(getEncounterType()) && !getMissionInstanceId().isEmpty();
		}

		@Override
		public void func_70108_f(Entity other) {
			if (ClanMissionSystem.shouldIgnoreSeveringCollision(this, other))
				return;
			super.func_70108_f(other);
		}

		/**
		 * Coordinators and the listed clan-mission actors cannot be pushed. Every other NPC defers
		 * to the base rule.
		 */
		@Override
		public boolean func_70104_M() {
			if ("village_mission_coordinator".equals(getEncounterType()))
				return false;
			if (ClanMissionSystem.isSeveringBondsActor(this) || ClanMissionSystem.isSurpassingSerpentOrochimaru(this)
					|| ClanMissionSystem.isHuntForItachiActor(this) || ClanMissionSystem.isFatedBrothersActor(this)
					|| ClanMissionSystem.isItachiAnbuActor(this) || ClanMissionSystem.isItachiNightActor(this)
					|| ClanMissionSystem.isItachiShisui(this) || ClanMissionSystem.isItachiFugaku(this)
					|| ClanMissionSystem.isItachiHiruzen(this) || ClanMissionSystem.isItachiDanzo(this))
				return false;
			return super.func_70104_M();
		}

		public boolean isBossTemplate() {
			return this.field_70180_af.func_187225_a(BOSS);
		}

		@Nullable
		public UUID getOwnerUUID() {
			String owner = this.field_70180_af.func_187225_a(OWNER);
			return owner == null || owner.isEmpty() ? null : parseUuid(owner, "NPC owner for " + getTemplateId());
		}

		public void setOwnerUUID(@Nullable UUID owner) {
			this.field_70180_af.func_187227_b(OWNER, owner == null ? "" : owner.toString());
		}

		/**
		 * Reads throw on a negative value, which the setter already rejects.
		 */
		public int getCastCooldown() {
			if (this.castCooldown < 0)
				throw new IllegalStateException("NPC cast cooldown cannot be negative: " + this.castCooldown + ".");
			return this.castCooldown;
		}

		public void setCastCooldown(int castCooldown) {
			if (castCooldown < 0)
				throw new IllegalArgumentException("NPC cast cooldown cannot be negative: " + castCooldown + ".");
			this.castCooldown = castCooldown;
		}

		/**
		 * Unknown or empty jutsu ids throw through NpcJutsuRegistry. An absent entry reads as 0,
		 * meaning ready.
		 */
		public int getJutsuCooldown(String jutsuId) {
			String id = requireNpcJutsuCooldownId(jutsuId, "NPC jutsu cooldown read");
			Integer cooldown = this.jutsuCooldowns.get(id);
			return cooldown == null ? 0 : requirePositiveCooldown(cooldown, "NPC jutsu cooldown read for " + id);
		}

		/**
		 * Zero removes the entry, which keeps the map free of non-positive values. Example:
		 * writing 3 lets the cooldown read 2 and then 1 on the next ticks, and the third tick
		 * removes it.
		 */
		public void setJutsuCooldown(String jutsuId, int cooldownTicks) {
			String id = requireNpcJutsuCooldownId(jutsuId, "NPC jutsu cooldown write");
			if (cooldownTicks < 0)
				throw new IllegalArgumentException("NPC jutsu cooldown cannot be negative for " + id + ": " + cooldownTicks + ".");
			if (cooldownTicks == 0)
				this.jutsuCooldowns.remove(id);
			else
				this.jutsuCooldowns.put(id, cooldownTicks);
		}

		/**
		 * Decrements every entry by one and removes it at zero through the iterator, which is the
		 * only way to delete entries while looping. An invalid id or value in the map throws.
		 */
		private void tickJutsuCooldowns() {
			if (this.jutsuCooldowns.isEmpty())
				return;
			Iterator<Map.Entry<String, Integer>> iterator = this.jutsuCooldowns.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Integer> entry = iterator.next();
				String id = requireNpcJutsuCooldownId(entry.getKey(), "NPC jutsu cooldown tick");
				int next = requirePositiveCooldown(entry.getValue(), "NPC jutsu cooldown tick for " + id) - 1;
				if (next <= 0) {
					iterator.remove();
				} else {
					entry.setValue(next);
				}
			}
		}

		@Override
		public CreatureAttribute func_70668_bt() {
			return CreatureAttribute.field_223222_a_;
		}

		@Override
		public SoundEvent func_184601_bQ(DamageSource ds) {
			return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.hurt"));
		}

		@Override
		public SoundEvent func_184615_bR() {
			return (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.death"));
		}

		/**
		 * Removes unowned-by-mission, non-boss, non-coordinator NPCs whose owner is offline or
		 * more than 96 blocks away. The check runs every 100 ticks once the NPC is at least 2400
		 * ticks old.
		 */
		private void cleanupIfOwnerGone() {
			if (isBossTemplate() || "village_mission_coordinator".equals(getEncounterType()) || this.field_70173_aa < 2400 || this.field_70173_aa % 100 != 0)
				return;
			if (!getMissionInstanceId().isEmpty())
				return;
			UUID ownerId = getOwnerUUID();
			if (ownerId == null || !(this.field_70170_p instanceof ServerWorld))
				return;
			ServerPlayerEntity owner = ((ServerWorld) this.field_70170_p).func_73046_m().func_184103_al().func_177451_a(ownerId);
			// Distance is compared squared, against 96 * 96 = 9216. An owner not in the server's
			// player list counts as gone.
			if (owner == null || owner.func_70068_e(this) > 96.0D * 96.0D)
				this.func_70106_y();
		}

		/**
		 * Every 100 ticks, removes NPCs whose village mission instance id does not parse, is
		 * missing from saved data, or is terminal. Clan mission actors are exempt even if they
		 * carry an instance id.
		 */
		private void cleanupOrphanMissionActor() {
			if (ClanMissionSystem.isClanMissionActor(this))
				return;
			if (this.field_70173_aa % 100 != 0 || getMissionInstanceId().isEmpty() || !(this.field_70170_p instanceof ServerWorld))
				return;
			UUID instanceId;
			try {
				instanceId = UUID.fromString(getMissionInstanceId());
			} catch (IllegalArgumentException exception) {
				this.func_70106_y();
				return;
			}
			VillageMissionInstance instance = VillageMissionSavedData.get((ServerWorld) this.field_70170_p).getInstance(instanceId);
			// An unknown instance and a finished instance are treated the same way: the actor is
			// removed.
			if (instance == null || instance.isTerminal())
				this.func_70106_y();
		}

		/**
		 * The generic type is skipped. Any other type must map, through its registry path, to a
		 * template, which is configured at the tier's minimum level with no owner.
		 */
		private void applyDefaultTemplateForEntityType(EntityType<?> type) {
			if (type == ShinobiNpcEntity.entity)
				return;
			String templateId = requireTemplateIdForEntityType(type);
			ShinobiNpcTemplate template = requireTemplate(templateId, "NPC entity type " + type.getRegistryName());
			configure(template, template.getTier().getMinLevel(), null, "summon");
		}

		/**
		 * The registry path must itself be a registered template id. The registry lookup is used
		 * only as a check, and the path is returned.
		 */
		private static String requireTemplateIdForEntityType(EntityType<?> type) {
			if (type == null || type.getRegistryName() == null)
				throw new IllegalStateException("NPC entity type has no registry name.");
			String path = type.getRegistryName().func_110623_a();
			ShinobiNpcTemplateRegistry.require(path, "NPC entity type " + type.getRegistryName());
			return path;
		}

		private static ShinobiNpcTemplate requireTemplate(String templateId, String source) {
			String id = requireNonEmpty(templateId, source + " is missing a template id.");
			return ShinobiNpcTemplateRegistry.require(id, source);
		}

		/**
		 * Requires a string-typed tag. A key stored under any other tag type counts as missing.
		 */
		private static String readRequiredString(CompoundNBT compound, String key, String source) {
			if (compound == null || !compound.func_150297_b(key, TAG_STRING))
				throw new IllegalStateException(source + " is missing string field " + key + ".");
			return compound.func_74779_i(key);
		}

		/**
		 * Accepts any numeric tag type and reads it as a double. Non-finite values, fractions and
		 * values outside the int range throw. Example: 12.0 becomes 12, while 12.5 throws.
		 */
		private static int readRequiredSavedInt(CompoundNBT compound, String key, String source) {
			if (compound == null || !compound.func_150297_b(key, TAG_ANY_NUMERIC))
				throw new IllegalStateException(source + " is missing numeric field " + key + ".");
			double value = compound.func_74769_h(key);
			if (!Double.isFinite(value) || value != Math.rint(value) || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
				throw new IllegalStateException(source + " has invalid integer field " + key + ": " + value + ".");
			return (int) value;
		}

		/**
		 * The saved tier must exactly match an enum constant name, as written by configure from
		 * getTier().name(). Other values throw, keeping the enum's error as the cause.
		 */
		private static String requireTier(String value, String templateId) {
			String tier = requireNonEmpty(value, "NPC save is missing tier for " + templateId);
			try {
				ShinobiRankTier.valueOf(tier);
			} catch (IllegalArgumentException error) {
				throw new IllegalStateException("NPC save has unknown tier " + tier + " for " + templateId, error);
			}
			return tier;
		}

		private static int requireNpcLevel(int level, String source) {
			if (level < MIN_NPC_LEVEL || level > MAX_NPC_LEVEL)
				throw new IllegalStateException(source + " must be between " + MIN_NPC_LEVEL + " and " + MAX_NPC_LEVEL + ", got " + level + ".");
			return level;
		}

		/**
		 * The id must be non-blank and known to NpcJutsuRegistry, both when writing a cooldown and
		 * when ticking one.
		 */
		private static String requireNpcJutsuCooldownId(String jutsuId, String source) {
			String id = requireNonEmpty(jutsuId, source + " is missing a jutsu id.");
			NpcJutsuRegistry.require(id, source);
			return id;
		}

		/**
		 * Rejects null, zero and negatives, since the map may only hold positive remaining ticks.
		 */
		private static int requirePositiveCooldown(Integer cooldown, String source) {
			if (cooldown == null || cooldown.intValue() <= 0)
				throw new IllegalStateException(source + " has invalid cooldown " + cooldown + ".");
			return cooldown.intValue();
		}

		private static String requireNonEmpty(String value, String message) {
			if (value == null || value.trim().isEmpty())
				throw new IllegalStateException(message);
			return value;
		}

		/**
		 * Turns a parse failure into IllegalStateException with the source, so UUID errors in
		 * saves and runtime reads fail like the other checks.
		 */
		private static UUID parseUuid(String value, String source) {
			try {
				return UUID.fromString(value);
			} catch (IllegalArgumentException error) {
				throw new IllegalStateException(source + " has invalid UUID " + value + ".", error);
			}
		}

		/**
		 * Looks the item up by id and throws if no item is found, so a missing loadout item fails
		 * configure instead of equipping nothing.
		 */
		private static Item getRequiredItem(ResourceLocation itemId, String sourceId) {
			if (itemId == null)
				throw new IllegalArgumentException(sourceId + " requires an item id.");
			Item item = ForgeRegistries.ITEMS.getValue(itemId);
			if (item == null)
				throw new IllegalStateException(sourceId + " is missing registered item " + itemId + ".");
			return item;
		}
	}
}
