/*
 * Defines ten arrow-based projectile entity types, builds each into a public static field when the
 * class loads, and gives each its own entity class. A shared abstract base sends Forge's spawn
 * packet and returns ItemStack.field_190927_a from both item methods. Each tick override first
 * asks JutsuProjectileLifecycle.removeIfInvalid, then runs the arrow tick, then calls a
 * SixPathsJutsuCastHelper tick method, and calls func_70106_y once field_70254_i is set. The seven
 * numbered cycle types share one tick through CycleOrbProjectile and differ only in type, while
 * the two truth-seeking types also send hits to helper impact methods.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/** Projectile entities for Six Paths jutsu. */
public final class SixPathsProjectiles {
    /**
     * Fields initialize top to bottom at class load; each packet constructor below reads its
     * matching field, so a field must be set before a client spawn of that type is handled.
     */
    public static final EntityType<SixPathCycleProjectile> SIX_PATH_CYCLE = registerSixPathCycle();
    public static final EntityType<Cycle2Projectile> CYCLE_2 = registerCycle2();
    public static final EntityType<Cycle3Projectile> CYCLE_3 = registerCycle3();
    public static final EntityType<Cycle4Projectile> CYCLE_4 = registerCycle4();
    public static final EntityType<Cycle5Projectile> CYCLE_5 = registerCycle5();
    public static final EntityType<Cycle6Projectile> CYCLE_6 = registerCycle6();
    public static final EntityType<Cycle7Projectile> CYCLE_7 = registerCycle7();
    public static final EntityType<Cycle8Projectile> CYCLE_8 = registerCycle8();
    public static final EntityType<TruthSeekingBlastProjectile> TRUTH_SEEKING_BLAST = registerTruthSeekingBlast();
    public static final EntityType<TruthSeekingShieldProjectile> TRUTH_SEEKING_SHIELD = registerTruthSeekingShield();

    private SixPathsProjectiles() {
    }

    /**
     * All ten builders use the same chain: MISC classification, velocity updates on, tracking
     * range 64, update interval 3, the packet constructor as client factory, the arguments 0.5F
     * and 0.5F to func_220321_a, and one id string given to both func_206830_a and
     * setRegistryName. Only the entity class and that string change between them, so a new type
     * should copy the whole chain to behave the same. The double cast re-types the result to the
     * field's generic type.
     */
    private static EntityType<SixPathCycleProjectile> registerSixPathCycle() {
        return (EntityType) (Object) EntityType.Builder.<SixPathCycleProjectile>func_220322_a(SixPathCycleProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(SixPathCycleProjectile::new).func_220321_a(0.5F, 0.5F).func_206830_a("projectile_six_paths_cycle").setRegistryName("projectile_six_paths_cycle");
    }

    private static EntityType<Cycle2Projectile> registerCycle2() {
        return (EntityType) (Object) EntityType.Builder.<Cycle2Projectile>func_220322_a(Cycle2Projectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(Cycle2Projectile::new).func_220321_a(0.5F, 0.5F).func_206830_a("projectile_cycle_2").setRegistryName("projectile_cycle_2");
    }

    private static EntityType<Cycle3Projectile> registerCycle3() {
        return (EntityType) (Object) EntityType.Builder.<Cycle3Projectile>func_220322_a(Cycle3Projectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(Cycle3Projectile::new).func_220321_a(0.5F, 0.5F).func_206830_a("projectile_cycle_3").setRegistryName("projectile_cycle_3");
    }

    private static EntityType<Cycle4Projectile> registerCycle4() {
        return (EntityType) (Object) EntityType.Builder.<Cycle4Projectile>func_220322_a(Cycle4Projectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(Cycle4Projectile::new).func_220321_a(0.5F, 0.5F).func_206830_a("projectile_cycle_4").setRegistryName("projectile_cycle_4");
    }

    private static EntityType<Cycle5Projectile> registerCycle5() {
        return (EntityType) (Object) EntityType.Builder.<Cycle5Projectile>func_220322_a(Cycle5Projectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(Cycle5Projectile::new).func_220321_a(0.5F, 0.5F).func_206830_a("projectile_cycle_5").setRegistryName("projectile_cycle_5");
    }

    private static EntityType<Cycle6Projectile> registerCycle6() {
        return (EntityType) (Object) EntityType.Builder.<Cycle6Projectile>func_220322_a(Cycle6Projectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(Cycle6Projectile::new).func_220321_a(0.5F, 0.5F).func_206830_a("projectile_cycle_6").setRegistryName("projectile_cycle_6");
    }

    private static EntityType<Cycle7Projectile> registerCycle7() {
        return (EntityType) (Object) EntityType.Builder.<Cycle7Projectile>func_220322_a(Cycle7Projectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(Cycle7Projectile::new).func_220321_a(0.5F, 0.5F).func_206830_a("projectile_cycle_7").setRegistryName("projectile_cycle_7");
    }

    private static EntityType<Cycle8Projectile> registerCycle8() {
        return (EntityType) (Object) EntityType.Builder.<Cycle8Projectile>func_220322_a(Cycle8Projectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(Cycle8Projectile::new).func_220321_a(0.5F, 0.5F).func_206830_a("projectile_cycle_8").setRegistryName("projectile_cycle_8");
    }

    private static EntityType<TruthSeekingBlastProjectile> registerTruthSeekingBlast() {
        return (EntityType) (Object) EntityType.Builder.<TruthSeekingBlastProjectile>func_220322_a(TruthSeekingBlastProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(TruthSeekingBlastProjectile::new).func_220321_a(0.5F, 0.5F).func_206830_a("projectile_truth_seeking_blast").setRegistryName("projectile_truth_seeking_blast");
    }

    private static EntityType<TruthSeekingShieldProjectile> registerTruthSeekingShield() {
        return (EntityType) (Object) EntityType.Builder.<TruthSeekingShieldProjectile>func_220322_a(TruthSeekingShieldProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(TruthSeekingShieldProjectile::new).func_220321_a(0.5F, 0.5F).func_206830_a("projectile_truth_seeking_shield").setRegistryName("projectile_truth_seeking_shield");
    }

    /**
     * Common parent of all ten classes; its constructors are private, which Java still lets the
     * nested subclasses in this file call, so no class outside SixPathsProjectiles can extend it.
     */
    private static abstract class BaseSixPathsProjectile extends AbstractArrowEntity {
        /**
         * The three constructors mirror AbstractArrowEntity's forms: type and world only, a given
         * x, y, z position, or a LivingEntity handed to the arrow constructor; each subclass
         * exposes the same three plus a packet form.
         */
        private BaseSixPathsProjectile(EntityType<? extends AbstractArrowEntity> type, World world) {
            super((EntityType)type, world);
        }

        private BaseSixPathsProjectile(EntityType<? extends AbstractArrowEntity> type, double x, double y, double z, World world) {
            super((EntityType)type, x, y, z, world);
        }

        private BaseSixPathsProjectile(EntityType<? extends AbstractArrowEntity> type, LivingEntity entity, World world) {
            super((EntityType)type, entity, world);
        }

        /**
         * Returns Forge's entity spawn packet, which makes the client create the entity through
         * the custom client factory set in the builder, that is, each class's
         * FMLPlayMessages.SpawnEntity constructor.
         */
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        /**
         * Marked client-only, so this method is absent on a dedicated server; it returns the same
         * stack as func_184550_j.
         */
        @OnlyIn(value=Dist.CLIENT)
        public ItemStack getItem() {
            return ItemStack.field_190927_a;
        }

        /**
         * Same stack as getItem, but present on both sides.
         */
        protected ItemStack func_184550_j() {
            return ItemStack.field_190927_a;
        }

        @Override
        protected void func_184548_a(LivingEntity entity) {
            super.func_184548_a(entity);
            // Runs after the arrow's own handling of the struck entity and sets that entity's
            // value to one less than func_85035_bI returned; no lower bound is checked here.
            entity.func_85034_r(entity.func_85035_bI() - 1);
        }
    }

    /**
     * Lead cycle projectile. Unlike CycleOrbProjectile, its tick does not test field_70128_L after
     * the arrow tick, so tickSixPathCycle runs whatever that flag holds.
     */
    public static class SixPathCycleProjectile extends BaseSixPathsProjectile {
        /**
         * Client factory target; the packet argument is not read and the type always comes from
         * SIX_PATH_CYCLE, so this works only once that field has been built.
         */
        public SixPathCycleProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(SIX_PATH_CYCLE, world);
        }

        public SixPathCycleProjectile(EntityType<? extends SixPathCycleProjectile> type, World world) {
            super(type, world);
        }

        public SixPathCycleProjectile(EntityType<? extends SixPathCycleProjectile> type, double x, double y, double z, World world) {
            super(type, x, y, z, world);
        }

        public SixPathCycleProjectile(EntityType<? extends SixPathCycleProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        @Override
        public void func_70071_h_() {
            // When removeIfInvalid returns true the tick ends here, before the arrow tick, the
            // helper and the func_70106_y check run.
            if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
                return;
            }
            super.func_70071_h_();
            // The helper is called after super so it works with the state the arrow tick just
            // produced; CycleOrbProjectile calls the same helper, so changes to it affect all
            // eight cycle types.
            SixPathsJutsuCastHelper.tickSixPathCycle(this);
            // func_70106_y is called at the end of the same tick in which field_70254_i is found
            // set, after the helper has already run once with it set.
            if (this.field_70254_i) {
                this.func_70106_y();
            }
        }
    }

    /**
     * Shared base for Cycle2Projectile through Cycle8Projectile, whose bodies add only
     * constructors; the private constructors keep subclasses within this file.
     */
    public static abstract class CycleOrbProjectile extends BaseSixPathsProjectile {
        private CycleOrbProjectile(EntityType<? extends CycleOrbProjectile> type, World world) {
            super(type, world);
        }

        private CycleOrbProjectile(EntityType<? extends CycleOrbProjectile> type, double x, double y, double z, World world) {
            super(type, x, y, z, world);
        }

        private CycleOrbProjectile(EntityType<? extends CycleOrbProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        @Override
        public void func_70071_h_() {
            if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
                return;
            }
            super.func_70071_h_();
            // A set field_70128_L after the arrow tick ends this tick early, so neither the helper
            // nor the func_70106_y check runs for that entity.
            if (this.field_70128_L) {
                return;
            }
            SixPathsJutsuCastHelper.tickSixPathCycle(this);
            if (this.field_70254_i) {
                this.func_70106_y();
            }
        }
    }

    /**
     * Each numbered class only ties its constructors to a type: the packet form uses CYCLE_2 here,
     * and the other forms pass on whatever type the caller gives. Cycle3 to Cycle8 repeat this
     * pattern with their own fields.
     */
    public static class Cycle2Projectile extends CycleOrbProjectile {
        public Cycle2Projectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(CYCLE_2, world);
        }

        public Cycle2Projectile(EntityType<? extends Cycle2Projectile> type, World world) {
            super(type, world);
        }

        public Cycle2Projectile(EntityType<? extends Cycle2Projectile> type, double x, double y, double z, World world) {
            super(type, x, y, z, world);
        }

        public Cycle2Projectile(EntityType<? extends Cycle2Projectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }
    }

    public static class Cycle3Projectile extends CycleOrbProjectile {
        public Cycle3Projectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(CYCLE_3, world);
        }

        public Cycle3Projectile(EntityType<? extends Cycle3Projectile> type, World world) {
            super(type, world);
        }

        public Cycle3Projectile(EntityType<? extends Cycle3Projectile> type, double x, double y, double z, World world) {
            super(type, x, y, z, world);
        }

        public Cycle3Projectile(EntityType<? extends Cycle3Projectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }
    }

    public static class Cycle4Projectile extends CycleOrbProjectile {
        public Cycle4Projectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(CYCLE_4, world);
        }

        public Cycle4Projectile(EntityType<? extends Cycle4Projectile> type, World world) {
            super(type, world);
        }

        public Cycle4Projectile(EntityType<? extends Cycle4Projectile> type, double x, double y, double z, World world) {
            super(type, x, y, z, world);
        }

        public Cycle4Projectile(EntityType<? extends Cycle4Projectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }
    }

    public static class Cycle5Projectile extends CycleOrbProjectile {
        public Cycle5Projectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(CYCLE_5, world);
        }

        public Cycle5Projectile(EntityType<? extends Cycle5Projectile> type, World world) {
            super(type, world);
        }

        public Cycle5Projectile(EntityType<? extends Cycle5Projectile> type, double x, double y, double z, World world) {
            super(type, x, y, z, world);
        }

        public Cycle5Projectile(EntityType<? extends Cycle5Projectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }
    }

    public static class Cycle6Projectile extends CycleOrbProjectile {
        public Cycle6Projectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(CYCLE_6, world);
        }

        public Cycle6Projectile(EntityType<? extends Cycle6Projectile> type, World world) {
            super(type, world);
        }

        public Cycle6Projectile(EntityType<? extends Cycle6Projectile> type, double x, double y, double z, World world) {
            super(type, x, y, z, world);
        }

        public Cycle6Projectile(EntityType<? extends Cycle6Projectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }
    }

    public static class Cycle7Projectile extends CycleOrbProjectile {
        public Cycle7Projectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(CYCLE_7, world);
        }

        public Cycle7Projectile(EntityType<? extends Cycle7Projectile> type, World world) {
            super(type, world);
        }

        public Cycle7Projectile(EntityType<? extends Cycle7Projectile> type, double x, double y, double z, World world) {
            super(type, x, y, z, world);
        }

        public Cycle7Projectile(EntityType<? extends Cycle7Projectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }
    }

    public static class Cycle8Projectile extends CycleOrbProjectile {
        public Cycle8Projectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(CYCLE_8, world);
        }

        public Cycle8Projectile(EntityType<? extends Cycle8Projectile> type, World world) {
            super(type, world);
        }

        public Cycle8Projectile(EntityType<? extends Cycle8Projectile> type, double x, double y, double z, World world) {
            super(type, x, y, z, world);
        }

        public Cycle8Projectile(EntityType<? extends Cycle8Projectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }
    }

    /**
     * Blast projectile; it calls the impact helper for both entity and block hits, and its tick
     * uses tickTruthSeekingBlast with the same early-exit order as CycleOrbProjectile.
     */
    public static class TruthSeekingBlastProjectile extends BaseSixPathsProjectile {
        public TruthSeekingBlastProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(TRUTH_SEEKING_BLAST, world);
        }

        public TruthSeekingBlastProjectile(EntityType<? extends TruthSeekingBlastProjectile> type, World world) {
            super(type, world);
        }

        public TruthSeekingBlastProjectile(EntityType<? extends TruthSeekingBlastProjectile> type, double x, double y, double z, World world) {
            super(type, x, y, z, world);
        }

        public TruthSeekingBlastProjectile(EntityType<? extends TruthSeekingBlastProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        @Override
        public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
            super.func_213868_a(entityRayTraceResult);
            // super runs first, then the helper gets this projectile's own func_213303_ch value as
            // its second argument.
            SixPathsJutsuCastHelper.applyTruthSeekingBlastImpact(this, this.func_213303_ch());
        }

        @Override
        public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
            super.func_230299_a_(blockRayTraceResult);
            // On a block hit the second argument is the ray trace's func_216347_e value instead,
            // so the two hit paths can pass different values.
            SixPathsJutsuCastHelper.applyTruthSeekingBlastImpact(this, blockRayTraceResult.func_216347_e());
        }

        @Override
        public void func_70071_h_() {
            if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
                return;
            }
            super.func_70071_h_();
            // Same early exit as the orb tick: a set field_70128_L skips tickTruthSeekingBlast and
            // the func_70106_y check.
            if (this.field_70128_L) {
                return;
            }
            SixPathsJutsuCastHelper.tickTruthSeekingBlast(this);
            if (this.field_70254_i) {
                this.func_70106_y();
            }
        }
    }

    /**
     * Shield overrides only the entity-hit method, so block hits get the arrow's default handling
     * and never call applyTruthSeekingShieldImpact from this class.
     */
    public static class TruthSeekingShieldProjectile extends BaseSixPathsProjectile {
        public TruthSeekingShieldProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(TRUTH_SEEKING_SHIELD, world);
        }

        public TruthSeekingShieldProjectile(EntityType<? extends TruthSeekingShieldProjectile> type, World world) {
            super(type, world);
        }

        public TruthSeekingShieldProjectile(EntityType<? extends TruthSeekingShieldProjectile> type, double x, double y, double z, World world) {
            super(type, x, y, z, world);
        }

        public TruthSeekingShieldProjectile(EntityType<? extends TruthSeekingShieldProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        @Override
        public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
            super.func_213868_a(entityRayTraceResult);
            SixPathsJutsuCastHelper.applyTruthSeekingShieldImpact(this, this.func_213303_ch());
        }

        @Override
        public void func_70071_h_() {
            if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
                return;
            }
            super.func_70071_h_();
            if (this.field_70128_L) {
                return;
            }
            // The shield tick matches the blast one, swapping in tickTruthSeekingShield as the
            // helper.
            SixPathsJutsuCastHelper.tickTruthSeekingShield(this);
            if (this.field_70254_i) {
                this.func_70106_y();
            }
        }
    }
}
