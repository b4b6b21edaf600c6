/*
 * Runs a scroll volley jutsu for both players and shinobi NPCs. A cast spawns a scroll entity in
 * front of the caster and stores a Volley keyed by that caster. Each server-side living update
 * then advances the Volley, firing homing kunai or shuriken from points spread across the scroll
 * until its shot count or lifetime runs out. NPC casts stash the caster's mainhand item and give
 * it back when the volley ends or when the NPC's chunk, world or server unloads. Every fired
 * weapon is also kept in a weak map, which each server world tick scans for vacuum wave
 * projectiles whose path crosses it; a crossed weapon is handed to the wave's caster and sent back
 * at its first owner. Both maps are static, weakly keyed and cleared when the server stops.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.TentenWeaponScrollRenderer;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Tenten's weapon scroll: an unrolled scroll follows the caster and looses a fan of kunai/shuriken.
 *
 * {@link WeaponScrollEntity} carries the scroll for rendering and gives each shot its origin;
 * every fired weapon is a {@link ScrollWeaponProjectile}, an arrow entity that sticks in blocks
 * and homes toward its locked target with one turn-limited steer per tick.
 */
@IceeramenModElements.ModElement.Tag
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TentenWeaponScroll extends IceeramenModElements.ModElement {

    /** Caster → live volley, advanced from {@link #onLivingUpdate}. */
    private static final Map<LivingEntity, Volley> VOLLEYS = new WeakHashMap<>();
    /** Every live scroll weapon and the UUID of who fired it, checked each world tick for deflection. */
    private static final Map<Entity, UUID> WEAPONS = new WeakHashMap<>();
    /**
     * Persistent-data key holding the game time before which an NPC may not bark again on casting.
     * Reading an absent long key yields 0, so an NPC's first cast always barks.
     */
    private static final String CAST_BARK_KEY = "iceeramen_weapon_scroll_cast_bark";
    /**
     * Same cooldown scheme as the cast key, used for the bark an NPC gives when one of its weapons
     * is deflected.
     */
    private static final String DEFLECT_BARK_KEY = "iceeramen_weapon_scroll_deflect_bark";

    /**
     * Scroll entity type: a 0.1 by 0.1 box tracked to 64 blocks, with velocity updates off because
     * follow sets its position directly instead of through motion.
     */
    public static final EntityType<WeaponScrollEntity> WEAPON_SCROLL = (EntityType<WeaponScrollEntity>) (Object) EntityType.Builder
            .<WeaponScrollEntity>func_220322_a(WeaponScrollEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false).setTrackingRange(64).setUpdateInterval(3)
            .setCustomClientFactory(WeaponScrollEntity::new).func_220321_a(0.1F, 0.1F)
            .func_206830_a("npc_weapon_scroll").setRegistryName("npc_weapon_scroll");

    /**
     * Projectile type: 0.3 by 0.3, with velocity updates on so the per-tick homing steer reaches
     * clients.
     */
    public static final EntityType<ScrollWeaponProjectile> SCROLL_WEAPON = (EntityType<ScrollWeaponProjectile>) (Object) EntityType.Builder
            .<ScrollWeaponProjectile>func_220322_a(ScrollWeaponProjectile::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
            .setCustomClientFactory(ScrollWeaponProjectile::new).func_220321_a(0.3F, 0.3F)
            .func_206830_a("npc_scroll_weapon").setRegistryName("npc_scroll_weapon");

    public TentenWeaponScroll(IceeramenModElements instance) {
        super(instance, 2621);
        // The renderer's model handler is registered only when running on the client, so a
        // dedicated server does not load the renderer class here.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FMLJavaModLoadingContext.get().getModEventBus().register(
                        new TentenWeaponScrollRenderer.ModelRegisterHandler()));
    }

    @Override
    public void initElements() {
        // Registers this class's two entity types and also the dragon scroll type held by
        // TentenTwinRisingDragons.
        this.elements.entities.add(() -> WEAPON_SCROLL);
        this.elements.entities.add(() -> SCROLL_WEAPON);
        this.elements.entities.add(() -> TentenTwinRisingDragons.DRAGON_SCROLLS);
    }

    /** Registers a weapon fired elsewhere so it takes part in the deflection checks. */
    static void trackWeapon(@Nullable Entity weapon, UUID ownerId) {
        // A null weapon or a null owner id is silently ignored: nothing is tracked and no error is
        // raised.
        if (weapon != null && ownerId != null) {
            WEAPONS.put(weapon, ownerId);
        }
    }

    // ---------------------------------------------------------------------------------
    // The volley — kept server-side, advanced by onLivingUpdate.
    // ---------------------------------------------------------------------------------

    private static final class Volley {
        /**
         * Game time of the cast. The shot schedule and the lifetime are both measured in ticks
         * since this value.
         */
        final long start;
        /**
         * UUID of the NPC's target, looked up again on each update. Player volleys leave it null
         * and use playerTargetId instead.
         */
        final UUID targetId;
        /**
         * Number of shots to fire; also passed to scrollLifetime and paperSlot.
         */
        final int size;
        /**
         * Index of the next shot. It is set straight to size when the volley must stop firing
         * early.
         */
        int fired;
        /**
         * Scroll the shots originate from; once it is gone the volley fires nothing more.
         */
        WeaponScrollEntity scroll;
        /** NPC's real mainhand weapon, stashed while Tenten holds the scroll, restored at the end. */
        ItemStack stashedWeapon = ItemStack.field_190927_a;
        /**
         * Non-null only for player casts. onLivingUpdate uses it to route the volley to
         * tickPlayer, and it is passed to the owner authorization check and onto each weapon.
         */
        String requirementId;
        /**
         * Per-shot damage for kind 0 and for every other kind, used only by player volleys; NPC
         * weapons take TentenWeaponScrollMath.damage instead.
         */
        float kunaiDamage;
        float shurikenDamage;
        /**
         * Targeting radius handed to keepOrAcquire and aimPoint.
         */
        double range;
        /**
         * Current target of a player volley. It is re-resolved before every shot so a lost target
         * can be replaced, and is null when nothing is in range.
         */
        UUID playerTargetId;

        Volley(long start, UUID targetId, int size) {
            this.start = start;
            this.targetId = targetId;
            this.size = size;
        }
    }

    /**
     * Starts a player volley of 7 shots. It returns false with no side effects for a null player,
     * a client world, a player already firing, a null requirement id, or a scroll that fails to
     * spawn. On success the Volley is registered and a cast sound plays at the scroll.
     */
    static boolean castPlayer(ServerPlayerEntity player, String requirementId, float kunaiDamage,
            float shurikenDamage, double range, @Nullable LivingEntity target) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld) || isFiring(player)
                || requirementId == null) {
            return false;
        }
        int size = 7;
        WeaponScrollEntity scroll = WeaponScrollEntity.spawn(player, player.field_70759_as, size);
        if (scroll == null)
            return false;
        // A null targetId leaves NPC targeting unused; the player's target goes into
        // playerTargetId below.
        Volley volley = new Volley(player.field_70170_p.func_82737_E(), null, size);
        volley.scroll = scroll;
        volley.requirementId = requirementId;
        volley.kunaiDamage = kunaiDamage;
        volley.shurikenDamage = shurikenDamage;
        volley.range = range;
        volley.playerTargetId = target == null ? null : target.func_110124_au();
        VOLLEYS.put(player, volley);
        RockLeeTaijutsu.sound(player, SoundEvents.field_219617_ah, scroll.func_213303_ch(), 1.0F, 0.8F);
        return true;
    }

    /**
     * Ends a player volley early. NPC volleys, which carry no requirement id, are left alone and
     * return false. Otherwise the Volley is dropped, and a live scroll is removed with a burst at
     * its position.
     */
    static boolean cancelPlayer(@Nullable LivingEntity player) {
        Volley volley = player == null ? null : VOLLEYS.get(player);
        if (volley == null || volley.requirementId == null)
            return false;
        VOLLEYS.remove(player);
        if (volley.scroll != null && volley.scroll.func_70089_S()) {
            RockLeeTaijutsu.burstAt(player, 54, volley.scroll.func_213303_ch(),
                    new Vector3d(0.0, 1.0, 0.0), 0.6F, 0);
            volley.scroll.func_70106_y();
        }
        return true;
    }

    /**
     * Drops the volley as soon as the caster is no longer a live server player or loses
     * authorization for the requirement id; this is checked on every update.
     */
    private static void tickPlayer(LivingEntity entity, Volley volley) {
        if (!(entity instanceof ServerPlayerEntity) || !entity.func_70089_S() || entity.field_70128_L
                || !TentenClanJutsu.isOwnerAuthorized(entity, volley.requirementId)) {
            cancelPlayer(entity);
            VOLLEYS.remove(entity);
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) entity;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        // Ticks since the cast; the cast tick itself has age 0.
        int age = (int) (world.func_82737_E() - volley.start);
        // Moves the scroll to the player's current head yaw before any shot reads its slot points.
        if (volley.scroll != null && volley.scroll.func_70089_S())
            volley.scroll.follow(player, player.field_70759_as);
        // The loop catches up: if several scheduled shot ticks have passed since the last update,
        // each of those shots fires in this one call, in index order.
        while (volley.fired < volley.size && age >= TentenWeaponScrollMath.shotTick(volley.fired)) {
            if (volley.scroll == null || !volley.scroll.func_70089_S()) {
                // Losing the scroll mid-volley marks all remaining shots as done instead of firing
                // them.
                volley.fired = volley.size;
                break;
            }
            firePlayer(player, volley, volley.fired);
            volley.fired++;
        }
        boolean scrollGone = volley.scroll == null || !volley.scroll.func_70089_S();
        // The volley ends when the scroll lifetime is reached, or earlier once all shots are out
        // and the scroll is gone. A scroll still alive after the last shot keeps the volley
        // registered, and isFiring true, until the lifetime passes.
        if (age >= TentenWeaponScrollMath.scrollLifetime(volley.size) || (scrollGone && volley.fired >= volley.size)) {
            VOLLEYS.remove(player);
        }
    }

    /**
     * Fires one shot of a player volley. The origin is the scroll slot for that index, kind and
     * speed follow from the index, and the target is kept or reacquired within range before each
     * shot.
     */
    private static void firePlayer(ServerPlayerEntity player, Volley volley, int index) {
        WeaponScrollEntity scroll = volley.scroll;
        Vector3d origin = scroll.slotPoint(TentenWeaponScrollMath.paperSlot(index, volley.size));
        int kind = TentenWeaponScrollMath.weaponKind(index);
        float velocity = TentenWeaponScrollMath.velocity(kind);
        LivingEntity target = TentenClanJutsu.keepOrAcquire(player, volley.playerTargetId, volley.range);
        volley.playerTargetId = target == null ? null : target.func_110124_au();
        Vector3d aim;
        if (target != null) {
            // Aims at 55% of the target's height, for example 0.99 above the feet of a 1.8-tall
            // target.
            Vector3d chest = target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.55, 0.0);
            // Lead ticks come from the origin-to-chest distance and the shot speed. The aim then
            // shifts by the target's X and Z motion times the lead, so a motion x of 0.2 with a
            // lead of 5 moves it 1 block along X. Vertical motion is ignored.
            double lead = TentenWeaponScrollMath.leadTicks(origin.func_72438_d(chest), velocity);
            aim = chest.func_72441_c(target.func_213322_ci().field_72450_a * lead, 0.0,
                    target.func_213322_ci().field_72449_c * lead);
        } else {
            // Without a target, the shot goes toward the player's aim point within range.
            aim = TentenClanJutsu.aimPoint(player, volley.range);
        }
        Vector3d direction = aim.func_178788_d(origin);
        // If the aim point sits on the origin, the direction cannot be normalized, so the player's
        // look vector is used instead. The NPC path skips the shot in this case.
        if (direction.func_189985_c() < 1.0E-6)
            direction = player.func_70040_Z();
        // Each index gets its own fan angle around the normalized aim, so the volley spreads out
        // instead of stacking on one line.
        direction = TentenWeaponScrollMath.fan(direction.func_72432_b(), TentenWeaponScrollMath.fanDegrees(index));
        // Kind 0 takes the kunai damage; any other kind takes the shuriken damage.
        float damage = kind == 0 ? volley.kunaiDamage : volley.shurikenDamage;
        ScrollWeaponProjectile weapon = ScrollWeaponProjectile.shoot(player, origin, direction, kind, target,
                volley.requirementId, damage);
        // A weapon the world refused to add is neither tracked nor given effects, but tickPlayer
        // still counts the shot as fired.
        if (weapon == null)
            return;
        // Tracked under the player's UUID so findWind skips the player's own vacuum waves, and so
        // a later change of shooter reads as a deflection.
        WEAPONS.put(weapon, player.func_110124_au());
        RockLeeTaijutsu.burstAt(player, 54, origin, direction, 0.36F, 0);
        if (kind == 0) {
            // Pitch rises 0.03 per shot index; a kunai at index 6 plays at 1.15 + 0.18 = 1.33.
            RockLeeTaijutsu.sound(player, SoundEvents.field_187737_v, origin, 0.9F, 1.15F + index * 0.03F);
        } else {
            RockLeeTaijutsu.sound(player, SoundEvents.field_203274_ip, origin, 0.5F, 1.7F + index * 0.03F);
        }
        RockLeeTaijutsu.sound(player, SoundEvents.field_187730_dW, origin, 0.35F, 1.7F);
    }

    /** True while this entity is mid-volley. */
    public static boolean isFiring(@Nullable LivingEntity npc) {
        // Any registered volley counts, including a player volley whose shots are all out but
        // whose scroll lifetime has not yet run.
        return npc != null && VOLLEYS.containsKey(npc);
    }

    /** Shared gate for the NPC choosing to start this volley. */
    public static boolean canCastNpc(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        // Refuses when either side is null or dead, the two are in different worlds, the world is
        // not a server world, the NPC is already firing or riding something, or it is rooted or
        // silenced.
        if (npc == null || target == null || !npc.func_70089_S() || !target.func_70089_S()
                || target.field_70170_p != npc.field_70170_p || !(npc.field_70170_p instanceof ServerWorld)
                || isFiring(npc) || npc.func_184218_aH()
                || CombatControlStatusSystem.isMovementRooted(npc)
                || CombatControlStatusSystem.isJutsuSilenced(npc)) {
            return false;
        }
        // The range window is inclusive: 5.0 and 22.0 both pass while 4.9 fails, and the NPC must
        // also be able to see the target.
        double distance = npc.func_70032_d(target);
        return distance >= 5.0 && distance <= 22.0 && npc.func_70685_l(target);
    }

    public static boolean castNpc(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canCastNpc(npc, target))
            return false;
        // NPC shot count scales with the NPC's combat phase through volleySize.
        int size = TentenWeaponScrollMath.volleySize(npc.getCombatPhaseNumber());
        // The scroll opens facing the target's position, not the NPC's current facing.
        float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
        WeaponScrollEntity scroll = WeaponScrollEntity.spawn(npc, yaw, size);
        if (scroll == null)
            return false;
        Volley volley = new Volley(npc.field_70170_p.func_82737_E(), target.func_110124_au(), size);
        volley.scroll = scroll;
        // Tenten holds the scroll instead of her weapon for the duration.
        ItemStack held = npc.func_184582_a(EquipmentSlotType.MAINHAND);
        // The held item is copied into the Volley and the mainhand emptied. An empty hand stashes
        // nothing, so nothing is restored later.
        if (!held.func_190926_b()) {
            volley.stashedWeapon = held.func_77946_l();
            npc.func_184201_a(EquipmentSlotType.MAINHAND, ItemStack.field_190927_a);
        }
        VOLLEYS.put(npc, volley);
        // The path is cleared here and again on every update so the NPC does not walk during the
        // volley.
        npc.func_70661_as().func_75499_g();
        // Raises the cast cooldown to at least the scroll lifetime, without shortening a longer
        // cooldown that is already set.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), TentenWeaponScrollMath.scrollLifetime(size)));
        long now = npc.field_70170_p.func_82737_E();
        // Barks are limited to one per 400 ticks per NPC through persistent data; a cast at game
        // time 1000 sets the next allowed bark to 1400.
        if (now >= npc.getPersistentData().func_74763_f(CAST_BARK_KEY)) {
            npc.getPersistentData().func_74772_a(CAST_BARK_KEY, now + 400L);
            NpcFightRuntime.bark(npc, "weapon_scroll");
        }
        RockLeeTaijutsu.sound(npc, SoundEvents.field_219617_ah, scroll.func_213303_ch(), 1.0F, 0.8F);
        return true;
    }

    /** Advances every live volley on its caster's server-side update. */
    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        // Only server-side updates advance volleys; client copies of the same entities return
        // here.
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
            return;
        // Cheap early exit, since this handler runs for every living entity on every tick.
        if (VOLLEYS.isEmpty())
            return;
        Volley volley = VOLLEYS.get(entity);
        if (volley == null)
            return;
        // Player casts carry a requirement id; NPC volleys never do.
        if (volley.requirementId != null) {
            tickPlayer(entity, volley);
            return;
        }
        // Drops the volley once its owner is no longer a live shinobi NPC.
        if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || !entity.func_70089_S()) {
            VOLLEYS.remove(entity);
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        int age = (int) (world.func_82737_E() - volley.start);
        // The target is resolved by UUID on each update; a missing, dead or non-living entity
        // becomes null.
        Entity found = world.func_217461_a(volley.targetId);
        LivingEntity target = found instanceof LivingEntity && found.func_70089_S() ? (LivingEntity) found : null;
        // Hold the NPC still while it fires: no path, no horizontal drift.
        npc.func_70661_as().func_75499_g();
        // Horizontal motion is zeroed. Vertical motion is kept only when it points down, so the
        // NPC can fall but not rise.
        npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
        // Body, render and head yaw all snap toward the target so the NPC and the scroll face it.
        // Without a target the scroll stays where it last was.
        if (target != null) {
            float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
            npc.field_70177_z = yaw;
            npc.field_70761_aq = yaw;
            npc.field_70759_as = yaw;
            if (volley.scroll != null)
                volley.scroll.follow(npc, yaw);
        }
        while (volley.fired < volley.size && age >= TentenWeaponScrollMath.shotTick(volley.fired)) {
            // A lost target ends the firing; unlike the player path, the NPC path does not
            // reacquire one.
            if (target == null || volley.scroll == null || !volley.scroll.func_70089_S()) {
                volley.fired = volley.size;
                break;
            }
            fire(npc, volley, target, volley.fired);
            volley.fired++;
        }
        boolean scrollGone = volley.scroll == null || !volley.scroll.func_70089_S();
        if (age >= TentenWeaponScrollMath.scrollLifetime(volley.size)
                || (scrollGone && volley.fired >= volley.size)) {
            VOLLEYS.remove(npc);
            // The weapon goes back on a normal end, or from restoreAndDrop before the NPC is saved.
            // An NPC dropped at the check above is not given it back.
            restoreWeapon(npc, volley);
        }
    }

    /**
     * Puts the stash back only into the empty mainhand of a live NPC. When the NPC is alive the
     * stash is cleared afterward, so a second call does nothing; if the mainhand was filled in the
     * meantime, the stash is discarded rather than overwriting that item.
     */
    private static void restoreWeapon(ShinobiNpcEntity.CustomEntity npc, Volley volley) {
        if (volley.stashedWeapon.func_190926_b() || !npc.func_70089_S())
            return;
        if (npc.func_184582_a(EquipmentSlotType.MAINHAND).func_190926_b()) {
            npc.func_184201_a(EquipmentSlotType.MAINHAND, volley.stashedWeapon);
        }
        volley.stashedWeapon = ItemStack.field_190927_a;
    }

    /**
     * NPC counterpart of firePlayer, with a fixed target and the default damage for each kind.
     */
    private static void fire(ShinobiNpcEntity.CustomEntity npc, Volley volley, LivingEntity target, int index) {
        WeaponScrollEntity scroll = volley.scroll;
        Vector3d origin = scroll.slotPoint(TentenWeaponScrollMath.paperSlot(index, volley.size));
        int kind = TentenWeaponScrollMath.weaponKind(index);
        float velocity = TentenWeaponScrollMath.velocity(kind);
        Vector3d chest = target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.55, 0.0);
        double lead = TentenWeaponScrollMath.leadTicks(origin.func_72438_d(chest), velocity);
        Vector3d aim = chest.func_72441_c(target.func_213322_ci().field_72450_a * lead, 0.0,
                target.func_213322_ci().field_72449_c * lead);
        Vector3d direction = aim.func_178788_d(origin);
        // A degenerate aim skips this shot, but the caller still advances fired, so the volley
        // ends one shot short.
        if (direction.func_189985_c() < 1.0E-6)
            return;
        direction = TentenWeaponScrollMath.fan(direction.func_72432_b(), TentenWeaponScrollMath.fanDegrees(index));
        ScrollWeaponProjectile weapon = ScrollWeaponProjectile.shoot(npc, origin, direction, kind, target);
        // Tracked under the NPC's UUID for the deflection scan.
        WEAPONS.put(weapon, npc.func_110124_au());
        RockLeeTaijutsu.burstAt(npc, 54, origin, direction, 0.36F, 0);
        if (kind == 0) {
            RockLeeTaijutsu.sound(npc, SoundEvents.field_187737_v, origin, 0.9F, 1.15F + index * 0.03F);
        } else {
            RockLeeTaijutsu.sound(npc, SoundEvents.field_203274_ip, origin, 0.5F, 1.7F + index * 0.03F);
        }
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187730_dW, origin, 0.35F, 1.7F);
    }

    // ---------------------------------------------------------------------------------
    // Defense — a vacuum wave crossing a tracked weapon sends it back toward its shooter.
    // ---------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onWorldTick(TickEvent.WorldTickEvent event) {
        // Client worlds leave before WEAPONS is read: its weak keys purge on every read, which the
        // client thread must not race with the server thread's writes.
        if (event.phase != TickEvent.Phase.END || !(event.world instanceof ServerWorld)
                || WEAPONS.isEmpty())
            return;
        ServerWorld world = (ServerWorld) event.world;
        // Iterates a snapshot of the keys because entries are removed inside the loop; removing
        // from the live key set while iterating it would throw ConcurrentModificationException.
        List<Entity> live = new ArrayList<>(WEAPONS.keySet());
        for (Entity weapon : live) {
            // Weapons in other worlds are left for that world's own tick.
            if (weapon == null || weapon.field_70170_p != world)
                continue;
            UUID ownerId = WEAPONS.get(weapon);
            // Prunes entries whose weapon is dead, ownerless, already spent or not a scroll
            // projectile, so any other entity added through trackWeapon is dropped here.
            if (!weapon.func_70089_S() || ownerId == null || !(weapon instanceof ScrollWeaponProjectile)
                    || ((ScrollWeaponProjectile) weapon).isSpent()) {
                WEAPONS.remove(weapon);
                continue;
            }
            ScrollWeaponProjectile projectile = (ScrollWeaponProjectile) weapon;
            // The owner may be null if it has left the world; deflect and onDeflected both accept
            // that.
            Entity owner = world.func_217461_a(ownerId);
            Entity shooter = projectile.func_234616_v_();
            // A shooter that differs from the recorded owner means the weapon has already been
            // redirected to someone else.
            if (shooter != null && !shooter.func_110124_au().equals(ownerId)) {
                // Someone else already took the weapon over; treat it as deflected.
                onDeflected(owner, projectile);
                continue;
            }
            LivingEntity wind = findWind(world, projectile, ownerId);
            if (wind != null)
                deflect(owner, projectile, wind);
        }
    }

    /** The caster of a vacuum wave whose path crosses the weapon's path this tick. */
    @Nullable
    private static LivingEntity findWind(ServerWorld world, ProjectileEntity projectile, UUID ownerId) {
        // Crossing distance: the weapon's and the wave's movement segments for this tick must pass
        // within 1.9 blocks of each other.
        final double radius = 1.9;
        // Previous-tick positions give the segment each entity moved along this tick, so a fast
        // crossing between two ticks is still caught.
        Vector3d weaponFrom = new Vector3d(projectile.field_70169_q, projectile.field_70167_r, projectile.field_70166_s);
        Vector3d weaponTo = projectile.func_213303_ch();
        // The search box grows by the radius, the weapon's step this tick and a further 3.75, so a
        // nearby wave's segment falls inside it. A weapon that moved 2 blocks gets a box grown by
        // 7.65.
        double reach = radius + weaponTo.func_72438_d(weaponFrom) + 3.25 + 0.5;
        for (VacuumWaveProjectiles.VacuumWaveProjectile wave : world.func_175647_a(
                VacuumWaveProjectiles.VacuumWaveProjectile.class,
                projectile.func_174813_aQ().func_186662_g(reach), candidate -> candidate.func_70089_S())) {
            LivingEntity caster = wave.getVacuumWaveCaster();
            // Waves with no caster are skipped, and so are the owner's own waves, so owners never
            // deflect their own weapons.
            if (caster == null || caster.func_110124_au().equals(ownerId))
                continue;
            Vector3d waveFrom = new Vector3d(wave.field_70169_q, wave.field_70167_r, wave.field_70166_s);
            // The first wave whose segment comes within the radius wins, and its caster is
            // returned.
            if (TentenWeaponScrollMath.closestApproach(weaponFrom, weaponTo, waveFrom, wave.func_213303_ch()) <= radius)
                return caster;
        }
        return null;
    }

    /** Hands the weapon to the wind's caster and sends it back toward its original owner. */
    private static void deflect(@Nullable Entity owner, ScrollWeaponProjectile projectile, LivingEntity wind) {
        Vector3d center = projectile.func_213303_ch();
        // Aims back at the original owner's chest while that owner is alive; otherwise it just
        // reverses the current motion.
        Vector3d back = owner == null || !owner.func_70089_S()
                ? projectile.func_213322_ci().func_186678_a(-1.0)
                : owner.func_213303_ch().func_72441_c(0.0, owner.func_213302_cg() * 0.55, 0.0).func_178788_d(center);
        // Return speed is 1.1 times the current speed, clamped to 1.6..3.0. A speed of 1.0 returns
        // at 1.6, 2.5 at 2.75 and 3.0 at 3.0.
        double speed = MathHelper.func_151237_a(projectile.func_213322_ci().func_72433_c() * 1.1, 1.6, 3.0);
        // A refused redirect, for example on a weapon stuck in a block, only stops tracking, with
        // no effect or bark.
        if (!projectile.redirectJutsuProjectile(wind, back, speed)) {
            WEAPONS.remove(projectile);
            return;
        }
        // The wind took it — from this moment the weapon is the enemy's.
        onDeflected(owner, projectile);
    }

    /** A diverted weapon is no longer tracked: visibly on its original owner's side too, and barky. */
    private static void onDeflected(@Nullable Entity owner, ScrollWeaponProjectile projectile) {
        // Untracked first, so later world ticks no longer scan this weapon.
        WEAPONS.remove(projectile);
        // Only NPC owners and server-player owners get the burst and sound, and only NPCs bark; a
        // missing owner just untracks the weapon.
        if (owner instanceof ShinobiNpcEntity.CustomEntity) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) owner;
            RockLeeTaijutsu.burstAt(npc, 5, projectile.func_213303_ch(),
                    projectile.func_213322_ci(), 1.0F, 0);
            RockLeeTaijutsu.sound(npc, SoundEvents.field_187730_dW, projectile.func_213303_ch(), 0.6F, 1.7F);
            barkDeflected(npc);
        } else if (owner instanceof ServerPlayerEntity) {
            RockLeeTaijutsu.burstAt((LivingEntity) owner, 5, projectile.func_213303_ch(),
                    projectile.func_213322_ci(), 1.0F, 0);
            RockLeeTaijutsu.sound((LivingEntity) owner, SoundEvents.field_187730_dW, projectile.func_213303_ch(),
                    0.6F, 1.7F);
        }
    }

    /**
     * Same 400-tick persistent-data cooldown as the cast bark, kept under its own key so the two
     * barks do not block each other.
     */
    private static void barkDeflected(ShinobiNpcEntity.CustomEntity npc) {
        long now = npc.field_70170_p.func_82737_E();
        if (now >= npc.getPersistentData().func_74763_f(DEFLECT_BARK_KEY)) {
            npc.getPersistentData().func_74772_a(DEFLECT_BARK_KEY, now + 400L);
            NpcFightRuntime.bark(npc, "deflected");
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Client worlds are skipped, since only server state lives in these maps.
        if (event.getWorld() == null || event.getWorld().func_201670_d())
            return;
        // Volleys owned by entities in the unloading world end with their stashed weapons
        // restored, and then that world's weapons are untracked.
        restoreAndDrop(entity -> entity.field_70170_p == event.getWorld());
        WEAPONS.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // Final clear once the server has stopped; onServerStopping has already handed NPC stashes
        // back.
        VOLLEYS.clear();
        WEAPONS.clear();
    }

    @SubscribeEvent
    public static void onServerStopping(FMLServerStoppingEvent event) {
        // Ends every volley and gives each NPC caster its stashed weapon back.
        restoreAndDrop(entity -> true);
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        // Skipped on clients and when no volley is live.
        if (event.getWorld() == null || event.getWorld().func_201670_d() || VOLLEYS.isEmpty())
            return;
        ChunkPos pos = event.getChunk().func_76632_l();
        // Each NPC's chunk is found by flooring its coordinates and shifting right by 4, which
        // handles negatives: x = -1.5 floors to -2, and -2 >> 4 is -1, the chunk west of chunk 0;
        // x = 17.3 gives 17 >> 4 = 1.
        restoreAndDrop(entity -> entity instanceof ShinobiNpcEntity.CustomEntity
                && entity.field_70170_p == event.getWorld()
                && (MathHelper.func_76128_c(entity.func_226277_ct_()) >> 4) == pos.field_77276_a
                && (MathHelper.func_76128_c(entity.func_226281_cx_()) >> 4) == pos.field_77275_b);
    }

    /** Hands stashed weapons back to matching NPC casters and ends their volleys. */
    private static void restoreAndDrop(Predicate<LivingEntity> matches) {
        // Removes matching entries in one pass over the entry set. Only NPC owners have a stash to
        // restore; player volleys are simply dropped, leaving their scroll to expire through its
        // own tick.
        VOLLEYS.entrySet().removeIf(entry -> {
            if (!matches.test(entry.getKey()))
                return false;
            if (entry.getKey() instanceof ShinobiNpcEntity.CustomEntity)
                restoreWeapon((ShinobiNpcEntity.CustomEntity) entry.getKey(), entry.getValue());
            return true;
        });
    }

    // ---------------------------------------------------------------------------------
    // Entities
    // ---------------------------------------------------------------------------------

    /**
     * Source of the open animation. Follows the caster; one per cast, removed once its
     * owner is gone or its lifetime runs out.
     */
    public static final class WeaponScrollEntity extends Entity implements IEntityAdditionalSpawnData,
            JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {
        /**
         * Network id of the owner, used on both sides to find the holder; -1 until spawn sets it.
         */
        private static final DataParameter<Integer> OWNER_ID = EntityDataManager
                .func_187226_a(WeaponScrollEntity.class, DataSerializers.field_187192_b);
        /**
         * Yaw the scroll faces, written by follow and read by slotPoint.
         */
        private static final DataParameter<Float> YAW = EntityDataManager
                .func_187226_a(WeaponScrollEntity.class, DataSerializers.field_187193_c);
        /**
         * Shot count; it drives both the lifetime and the open animation.
         */
        private static final DataParameter<Integer> SIZE = EntityDataManager
                .func_187226_a(WeaponScrollEntity.class, DataSerializers.field_187192_b);
        /** The server-side age, synced so the client's open animation never runs behind it. */
        private static final DataParameter<Integer> SERVER_AGE = EntityDataManager
                .func_187226_a(WeaponScrollEntity.class, DataSerializers.field_187192_b);

        public WeaponScrollEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(WEAPON_SCROLL, world);
        }

        public WeaponScrollEntity(EntityType<? extends WeaponScrollEntity> type, World world) {
            super(type, world);
            // No clipping, no gravity, and drawn even when its box is off screen.
            this.field_70145_X = true;
            this.func_189654_d(true);
            this.field_70158_ak = true;
        }

        /**
         * Sets the owner and size, then places the scroll, all before it is added, so
         * writeSpawnData sends them. Returns null if the world rejects the entity.
         */
        @Nullable
        static WeaponScrollEntity spawn(LivingEntity owner, float yaw, int size) {
            WeaponScrollEntity scroll = new WeaponScrollEntity(WEAPON_SCROLL, owner.field_70170_p);
            scroll.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
            scroll.field_70180_af.func_187227_b(SIZE, size);
            scroll.follow(owner, yaw);
            return owner.field_70170_p.func_217376_c(scroll) ? scroll : null;
        }

        void follow(LivingEntity owner, float yaw) {
            this.field_70180_af.func_187227_b(YAW, yaw);
            // Pitch 0 keeps the scroll level whatever the owner's head pitch; at yaw 0 the facing
            // is +Z.
            Vector3d facing = Vector3d.func_189986_a(0.0F, yaw);
            // Held out in front of the owner at chest height, scaled to the owner's size.
            double scale = owner.func_213302_cg() / 1.8;
            this.func_70107_b(owner.func_226277_ct_() + facing.field_72450_a * 0.56 * scale,
                    owner.func_226278_cu_() + 1.14 * scale,
                    owner.func_226281_cx_() + facing.field_72449_c * 0.56 * scale);
        }

        /**
         * Where one of the volley's shots originates, spread sideways across the open paper
         * and slightly in front of it.
         */
        public Vector3d slotPoint(double slot) {
            float yaw = getScrollYaw();
            Vector3d facing = Vector3d.func_189986_a(0.0F, yaw);
            double rad = Math.toRadians(yaw);
            // Right-hand vector for the yaw: yaw 0 gives (-1, 0, 0), perpendicular to the +Z
            // facing.
            Vector3d right = new Vector3d(-Math.cos(rad), 0.0, -Math.sin(rad));
            // Slot 0.5 sits at the centre, and slots 0 and 1 sit half a block to either side along
            // the right vector. Every origin is also moved 0.16 in front of the paper.
            double across = (slot - 0.5) * 1.0;
            return func_213303_ch().func_178787_e(right.func_186678_a(across)).func_178787_e(facing.func_186678_a(0.16));
        }

        public float getScrollYaw() {
            return this.field_70180_af.func_187225_a(YAW);
        }

        public int getVolleySize() {
            return this.field_70180_af.func_187225_a(SIZE);
        }

        /** Open-animation progress at a given partial tick. */
        public float openAt(float partialTicks) {
            // Uses ticks existed plus the partial tick, so the animation is smooth between ticks
            // and, on clients, follows the age clamped to the server's.
            return TentenWeaponScrollMath.openAt(this.field_70173_aa + partialTicks, getVolleySize());
        }

        @Nullable
        public LivingEntity getOwnerEntity() {
            // Resolved by network id on each call; a missing or non-living entity gives null.
            Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
            return entity instanceof LivingEntity ? (LivingEntity) entity : null;
        }

        @Override
        protected void func_70088_a() {
            // Defaults until real values are set: no owner, yaw 0, size 4, age 0.
            this.field_70180_af.func_187214_a(OWNER_ID, -1);
            this.field_70180_af.func_187214_a(YAW, 0.0F);
            this.field_70180_af.func_187214_a(SIZE, 4);
            this.field_70180_af.func_187214_a(SERVER_AGE, 0);
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            // Motion is zeroed every tick; the position comes only from follow.
            this.func_213317_d(Vector3d.field_186680_a);
            if (this.field_70170_p.field_72995_K) {
                // Never run behind the server's age.
                this.field_70173_aa = Math.max(this.field_70173_aa, this.field_70180_af.func_187225_a(SERVER_AGE));
                // On clients, a player holder's scroll follows that player's head yaw locally;
                // other holders rely on position updates from the server.
                LivingEntity holder = getOwnerEntity();
                if (holder instanceof PlayerEntity) {
                    follow(holder, holder.field_70759_as);
                }
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TentenWeaponScrollRenderer.tickScroll(this));
                return;
            }
            // Publishes the server age every tick for the client clamp above.
            this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
            LivingEntity owner = getOwnerEntity();
            int lifetime = TentenWeaponScrollMath.scrollLifetime(getVolleySize());
            // Removed when the owner is gone, dead or removed, or when the lifetime for its size
            // has passed, independently of the Volley's own end check.
            if (owner == null || !owner.func_70089_S() || owner.field_70128_L || this.field_70173_aa >= lifetime) {
                // The closing burst needs an NPC or server-player owner; a missing owner removes
                // the scroll without a burst.
                if (owner instanceof ShinobiNpcEntity.CustomEntity
                        || owner instanceof ServerPlayerEntity) {
                    RockLeeTaijutsu.burstAt(owner, 54, this.func_213303_ch(),
                            new Vector3d(0.0, 1.0, 0.0), 0.6F, 0);
                }
                this.func_70106_y();
            }
        }

        @Override
        @Nullable
        public Entity privacyCaster() {
            LivingEntity owner = getOwnerEntity();
            // Only NPC-owned scrolls report a privacy caster; player scrolls return null.
            return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
        }

        @Override
        public boolean func_70097_a(DamageSource source, float amount) {
            // Takes no damage; the two overrides below also make it neither collidable nor
            // pushable.
            return false;
        }

        @Override
        public boolean func_70067_L() {
            return false;
        }

        @Override
        public boolean func_70104_M() {
            return false;
        }

        @Override
        protected void func_70037_a(CompoundNBT compound) {
            // A scroll read from save data removes itself, so none survive a reload.
            this.func_70106_y();
        }

        @Override
        protected void func_213281_b(CompoundNBT compound) {
        }

        @Override
        public boolean func_184198_c(CompoundNBT compound) {
            // Returning false keeps the scroll out of the save.
            return false;
        }

        @Override
        public IPacket<?> func_213297_N() {
            // Uses Forge's spawn packet so that writeSpawnData and readSpawnData run.
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            // Field order must match readSpawnData: owner id, yaw, size, then age.
            buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
            buffer.writeFloat(getScrollYaw());
            buffer.func_150787_b(getVolleySize());
            buffer.func_150787_b(this.field_70173_aa);
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            // Rejects an empty payload and, at the end, any trailing bytes. Size is clamped to
            // 1..7 and age floored at 0, so a size of 12 reads as 7.
            StrictPacketValidator.requirePayload(buffer, "Weapon scroll spawn data");
            this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
            this.field_70180_af.func_187227_b(YAW, buffer.readFloat());
            this.field_70180_af.func_187227_b(SIZE, MathHelper.func_76125_a(buffer.func_150792_a(), 1, 7));
            this.field_70173_aa = Math.max(0, buffer.func_150792_a());
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Weapon scroll spawn data");
        }
    }

    /**
     * A loosed kunai (kind 0) or shuriken (kind 1): an arrow entity that sticks in blocks,
     * with one turn-limited homing steer applied before each tick moves it.
     */
    public static final class ScrollWeaponProjectile extends AbstractArrowEntity implements IEntityAdditionalSpawnData,
            RedirectableJutsuProjectile,
            NpcEncounterPrivacy.FollowsCasterPrivacy,
            ElementalJutsuEntity {
        /**
         * Network id of the homing target, or -1 when not homing; synced so clients steer too.
         */
        private static final DataParameter<Integer> HOMING_TARGET = EntityDataManager
                .func_187226_a(ScrollWeaponProjectile.class, DataSerializers.field_187192_b);

        /** 0 = kunai, anything else = shuriken. */
        private int kind = 0;
        /** Set once the weapon has struck and stopped being a threat. */
        private boolean spent;
        /** UUID of the caster, kept instead of an entity reference. */
        private UUID tentenId;
        /**
         * Set only by the player shoot overload. When non-null it turns on lifecycle checks,
         * player hit rules, dispelling and owner UUID reporting.
         */
        private String requirementId;
        /**
         * Negative means unset, and getHitDamage then falls back to the per-kind damage.
         */
        private float authoredDamage = -1F;
        /** Last non-zero travel direction, kept after the weapon sticks. */
        private Vector3d lastDirection;

        public ScrollWeaponProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            this(SCROLL_WEAPON, world);
        }

        public ScrollWeaponProjectile(EntityType<? extends ScrollWeaponProjectile> type, World world) {
            super(type, world);
            // Silent, without gravity, and never pickable.
            this.func_174810_b(true);
            this.func_189654_d(true);
            this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        }

        /**
         * NPC shot: records the NPC's UUID, homing target and kind, then launches at the kind's
         * speed with no inaccuracy and with the kind's default damage.
         */
        static ScrollWeaponProjectile shoot(ShinobiNpcEntity.CustomEntity tenten, Vector3d origin,
                Vector3d direction, int kind, @Nullable LivingEntity target) {
            ScrollWeaponProjectile weapon = new ScrollWeaponProjectile(SCROLL_WEAPON, tenten.field_70170_p);
            weapon.kind = kind;
            weapon.field_70180_af.func_187227_b(HOMING_TARGET, target == null ? -1 : target.func_145782_y());
            weapon.tentenId = tenten.func_110124_au();
            weapon.func_212361_a(tenten);
            weapon.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
            weapon.func_70186_c(direction.field_72450_a, direction.field_72448_b, direction.field_72449_c,
                    TentenWeaponScrollMath.velocity(kind), 0F);
            weapon.func_70239_b(TentenWeaponScrollMath.damage(kind));
            tenten.field_70170_p.func_217376_c(weapon);
            return weapon;
        }

        /**
         * Player shot: also records the requirement id and the authored damage, which becomes the
         * base damage. Returns null when the world rejects the weapon.
         */
        @Nullable
        static ScrollWeaponProjectile shoot(ServerPlayerEntity player, Vector3d origin, Vector3d direction,
                int kind, @Nullable LivingEntity target, String requirementId, float damage) {
            ScrollWeaponProjectile weapon = new ScrollWeaponProjectile(SCROLL_WEAPON, player.field_70170_p);
            weapon.requirementId = requirementId;
            weapon.authoredDamage = damage;
            weapon.kind = kind;
            weapon.field_70180_af.func_187227_b(HOMING_TARGET, target == null ? -1 : target.func_145782_y());
            weapon.tentenId = player.func_110124_au();
            weapon.func_212361_a(player);
            weapon.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
            weapon.func_70186_c(direction.field_72450_a, direction.field_72448_b, direction.field_72449_c,
                    TentenWeaponScrollMath.velocity(kind), 0F);
            weapon.func_70239_b(damage);
            return player.field_70170_p.func_217376_c(weapon) ? weapon : null;
        }

        public int getKind() {
            return kind;
        }

        public boolean isSpent() {
            return spent;
        }

        public float getHitDamage() {
            // An authored damage of 0 is kept; only negative values fall back to the kind default.
            return authoredDamage >= 0F ? authoredDamage
                    : TentenWeaponScrollMath.damage(kind);
        }

        private boolean usesPlayerRules(@Nullable Entity shooter) {
            // Player rules hold only while the current shooter is still the player who fired. Once
            // a wave hands the weapon to someone else they lapse, and landHit is used instead.
            return requirementId != null && shooter instanceof PlayerEntity && tentenId != null
                    && tentenId.equals(shooter.func_110124_au());
        }

        /** Current flight direction; falls back to the last one after the weapon sticks. */
        @Nullable
        public Vector3d drawDirection() {
            Vector3d motion = this.func_213322_ci();
            // A stuck or nearly still weapon (squared speed at most 0.0001, which is speed 0.01)
            // returns the last direction; that is null if the weapon never moved.
            if (this.field_70254_i || motion.func_189985_c() <= 0.0001D) {
                return lastDirection;
            }
            return motion.func_72432_b();
        }

        /** Whether the weapon is stuck in a block. */
        public boolean isStuck() {
            return this.field_70254_i;
        }

        @Override
        protected void func_70088_a() {
            super.func_70088_a();
            this.field_70180_af.func_187214_a(HOMING_TARGET, -1);
        }

        public int getHomingTargetId() {
            return this.field_70180_af.func_187225_a(HOMING_TARGET);
        }

        /** One steer per tick, before super() moves the arrow on this motion vector. */
        private void steer() {
            int targetId = this.field_70180_af.func_187225_a(HOMING_TARGET);
            // No homing when the target is unset, or the weapon is stuck or spent.
            if (targetId < 0 || this.field_70254_i || this.spent)
                return;
            Entity target = this.field_70170_p.func_73045_a(targetId);
            Vector3d motion = this.func_213322_ci();
            // Homes on 55% of the target's height, limited by a per-kind maximum turn.
            Vector3d steered = target instanceof LivingEntity && target.func_70089_S()
                    ? TentenWeaponScrollMath.steer(motion, this.func_213303_ch(),
                            target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.55, 0.0),
                            TentenWeaponScrollMath.maxTurnDegrees(kind))
                    : null;
            if (steered == null) {
                // Losing the target clears it on the server only; clients follow the synced value.
                if (!this.field_70170_p.field_72995_K)
                    this.field_70180_af.func_187227_b(HOMING_TARGET, -1);
                return;
            }
            this.func_213317_d(steered);
            // Push the steered velocity to clients.
            if (!this.field_70170_p.field_72995_K)
                this.field_70133_I = true;
        }

        @Override
        public void func_70071_h_() {
            // Removal happens on the server only; clients just skip ticking the weapon until the
            // removal reaches them.
            if (this.func_70090_H()) {
                // Water stops a thrown weapon dead.
                if (!this.field_70170_p.field_72995_K)
                    this.func_70106_y();
                return;
            }
            // Player-fired weapons are checked by the shared jutsu lifecycle before they move.
            if (!this.field_70170_p.field_72995_K && requirementId != null
                    && JutsuProjectileLifecycle.removeIfInvalid(this)) {
                return;
            }
            // Steering runs before the arrow tick, so the new motion is used for this tick's move
            // and collision.
            steer();
            super.func_70071_h_();
            Vector3d motion = this.func_213322_ci();
            // The direction is recorded after the move, so drawDirection still has one once the
            // weapon sticks.
            if (!this.field_70254_i && motion.func_189985_c() > 0.0001D) {
                lastDirection = motion.func_72432_b();
            }
            if (this.field_70170_p.field_72995_K)
                return;
            // Stuck weapons linger briefly; flying ones expire after 40 ticks, or 80 once spent.
            if (this.field_70254_i ? this.field_184552_b >= 30 : this.field_70173_aa > 40 + (spent ? 40 : 0)) {
                this.func_70106_y();
            }
        }

        @Override
        protected boolean func_230298_a_(Entity entity) {
            // For player-fired weapons, the shooter and any target the player may not harm are
            // passed through; non-living hits are first mapped through
            // MultipartCombatTargets.livingTarget.
            if (!this.field_70170_p.field_72995_K && requirementId != null) {
                net.minecraft.entity.Entity shooter = this.func_234616_v_();
                if (usesPlayerRules(shooter)) {
                    LivingEntity living = entity instanceof LivingEntity
                            ? (LivingEntity) entity
                            : MultipartCombatTargets.livingTarget(entity);
                    if (living == shooter || (living != null && !net.mcreator.iceeramen.systems
                            .jutsu.JutsuRadialCombat.canAffectHostileTarget(shooter, living))) {
                        return false;
                    }
                }
            }
            // Spent weapons hit nothing further.
            return !spent && super.func_230298_a_(entity);
        }

        @Override
        protected void func_213868_a(EntityRayTraceResult result) {
            if (this.field_70170_p.field_72995_K || spent)
                return;
            Entity hit = result.func_216348_a();
            net.minecraft.entity.Entity shooter = this.func_234616_v_();
            // Marked spent before damage is dealt, so a second hit in the same tick returns at the
            // guard above.
            spent = true;
            float damage = getHitDamage();
            // Player rules go through landPlayerHit; everything else, including a weapon after
            // deflection, goes through landHit.
            boolean landed = usesPlayerRules(shooter)
                    ? landPlayerHit((LivingEntity) shooter, hit, damage)
                    : landHit(shooter, hit, damage);
            if (landed) {
                playToViewers(kind == 0 ? SoundEvents.field_187734_u : SoundEvents.field_187721_dT,
                        0.7F, 1.3F);
                this.func_70106_y();
                return;
            }
            // The hit did not land: stop homing and let the weapon drop where it struck.
            this.field_70180_af.func_187227_b(HOMING_TARGET, -1);
            playToViewers(SoundEvents.field_187767_eL, 0.6F, 1.6F);
            // Knocks the weapon back and up with gravity on, so motion (0, 0, 2) becomes (0, 0.16,
            // -0.24).
            this.func_213317_d(this.func_213322_ci().func_186678_a(-0.12).func_72441_c(0.0, 0.16, 0.0));
            this.func_189654_d(false);
            this.field_70133_I = true;
        }

        private boolean landPlayerHit(LivingEntity owner, @Nullable Entity hit, float damage) {
            LivingEntity target = hit instanceof LivingEntity
                    ? (LivingEntity) hit
                    : MultipartCombatTargets.livingTarget(hit);
            // A missing, self, dead or disallowed target counts as not landed.
            if (target == null || target == owner || !target.func_70089_S() || !legalHit(owner, target)) {
                return false;
            }
            // The damage source is chosen from the requirement id.
            DamageSource source = ElementalJutsuDamage
                    .forRequirement(requirementId, owner);
            // Hurt immunity is zeroed so each shot of a fast volley can land, then restored if the
            // attack failed so a miss does not wipe it.
            int previous = target.field_70172_ad;
            target.field_70172_ad = 0;
            boolean landed = ShinobiDamageFeedbackAttribution.attack(owner, target, source, damage);
            if (!landed) {
                target.field_70172_ad = previous;
            }
            return landed;
        }

        private boolean landHit(@Nullable net.minecraft.entity.Entity shooter, @Nullable Entity hit, float damage) {
            // Thrown damage attributed to the shooter, or to the weapon itself when there is no
            // shooter.
            DamageSource source = DamageSource.func_76356_a(this,
                    shooter == null ? this : shooter);
            boolean landed = false;
            if (hit instanceof LivingEntity) {
                LivingEntity target = (LivingEntity) hit;
                if (legalHit(shooter, target)) {
                    int previous = target.field_70172_ad;
                    target.field_70172_ad = 0;
                    landed = shooter != null
                            ? ShinobiDamageFeedbackAttribution.attack(shooter, target, source, damage)
                            : target.func_70097_a(source, damage);
                    if (!landed) target.field_70172_ad = previous;
                }
            } else if (hit != null) {
                // Non-living entities take the damage directly, without the legality checks.
                landed = hit.func_70097_a(source, damage);
            }
            return landed;
        }

        @Override
        protected void func_230299_a_(BlockRayTraceResult result) {
            super.func_230299_a_(result); // sticks in place
            if (!this.field_70170_p.field_72995_K)
                playToViewers(SoundEvents.field_187731_t, 0.7F, 1.5F);
        }

        private static boolean legalHit(@Nullable net.minecraft.entity.Entity shooter, LivingEntity target) {
            // With no shooter, any living target is allowed; otherwise all three hostility and
            // barrier checks must pass.
            if (shooter == null) {
                return true;
            }
            return net.mcreator.iceeramen.systems.jutsu.JutsuRadialCombat
                    .canAffectHostileTarget(shooter, target)
                    && net.mcreator.iceeramen.systems.jutsu.YamatoWoodClonePassiveSystem
                            .isLegalHostileImpact(shooter, target)
                    && !net.mcreator.iceeramen.systems.jutsu.YamatoWoodLockingWallCastHelper
                            .isOutsideEffectBlocked(shooter, target);
        }

        private void playToViewers(SoundEvent sound, float volume, float pitch) {
            // Sounds for NPC-owned weapons go through RockLeeTaijutsu.sound. Any other owner, a
            // player included, gets a world sound at the weapon with no excluded player, in the
            // hostile category.
            Entity tenten = tentenId != null && this.field_70170_p instanceof ServerWorld
                    ? ((ServerWorld) this.field_70170_p).func_217461_a(tentenId) : null;
            if (tenten instanceof ShinobiNpcEntity.CustomEntity) {
                RockLeeTaijutsu.sound((ShinobiNpcEntity.CustomEntity) tenten, sound, this.func_213303_ch(), volume,
                        pitch);
            } else {
                this.field_70170_p.func_184148_a(null, this.func_226277_ct_(), this.func_226278_cu_(),
                        this.func_226281_cx_(), sound, SoundCategory.HOSTILE, volume, pitch);
            }
        }

        @Override
        public ElementalJutsuEntity.Element getJutsuElement() {
            return ElementalJutsuEntity.Element.NONE;
        }

        @Override
        @Nullable
        public UUID getJutsuOwnerUuid() {
            // Reports the owner UUID only on the server and only under player rules; NPC or
            // deflected weapons give null.
            return !this.field_70170_p.field_72995_K && usesPlayerRules(this.func_234616_v_())
                    ? tentenId : null;
        }

        @Override
        public boolean canBeDispelledBy(ElementalJutsuEntity.Element element) {
            // Only player-fired weapons can be dispelled, and then only when the interface's
            // default rule also allows it.
            return requirementId != null
                    && ElementalJutsuEntity.super.canBeDispelledBy(element);
        }

        @Override
        @Nullable
        public net.minecraft.entity.Entity getJutsuProjectileOwner() {
            return this.func_234616_v_();
        }

        @Override
        public boolean redirectJutsuProjectile(LivingEntity newOwner, Vector3d direction, double speed) {
            // Refuses a null owner, a near-zero direction, or a weapon stuck in a block.
            if (newOwner == null || direction == null || direction.func_189985_c() < 1.0E-6 || this.field_70254_i)
                return false;
            this.field_70180_af.func_187227_b(HOMING_TARGET, -1);
            this.func_212361_a(newOwner);
            // Resetting spent re-arms the weapon so it can strike for its new owner.
            this.spent = false;
            this.func_189654_d(true);
            this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
            // The new speed is at least 0.6 along the normalized direction.
            this.func_213317_d(direction.func_72432_b().func_186678_a(Math.max(0.6, speed)));
            this.field_70160_al = true;
            this.field_70133_I = true;
            return true;
        }

        @Override
        @Nullable
        public net.minecraft.entity.Entity privacyCaster() {
            net.minecraft.entity.Entity shooter = this.func_234616_v_();
            // Privacy follows the current shooter, so a weapon handed to a non-NPC stops reporting
            // an NPC caster.
            return shooter instanceof ShinobiNpcEntity.CustomEntity ? shooter : null;
        }

        @Override
        protected ItemStack func_184550_j() {
            // There is no item to pick up.
            return ItemStack.field_190927_a;
        }

        @Override
        protected void func_184548_a(LivingEntity living) {
        }

        @Override
        public void func_70037_a(CompoundNBT compound) {
            // A weapon read from save data removes itself, and the override below keeps it out of
            // saves.
            this.func_70106_y();
        }

        @Override
        public void func_213281_b(CompoundNBT compound) {
        }

        @Override
        public boolean func_184198_c(CompoundNBT compound) {
            return false;
        }

        @Override
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            // Order must match readSpawnData: kind, age, then motion as three floats, so the
            // client starts with the server's velocity.
            buffer.func_150787_b(kind);
            buffer.func_150787_b(this.field_70173_aa);
            Vector3d motion = this.func_213322_ci();
            buffer.writeFloat((float) motion.field_72450_a);
            buffer.writeFloat((float) motion.field_72448_b);
            buffer.writeFloat((float) motion.field_72449_c);
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(buffer, "Scroll weapon spawn data");
            // Kind is clamped to 0..1 and age floored at 0. Non-finite motion is ignored, leaving
            // the weapon with its default motion and no last direction.
            this.kind = MathHelper.func_76125_a(buffer.func_150792_a(), 0, 1);
            this.field_70173_aa = Math.max(0, buffer.func_150792_a());
            Vector3d motion = new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
            StrictPacketValidator.requireNoTrailingBytes(buffer,
                    "Scroll weapon spawn data");
            if (Double.isFinite(motion.field_72450_a) && Double.isFinite(motion.field_72448_b)
                    && Double.isFinite(motion.field_72449_c)) {
                this.func_213317_d(motion);
                if (motion.func_189985_c() > 0.0001D) lastDirection = motion.func_72432_b();
            }
        }
    }
}
