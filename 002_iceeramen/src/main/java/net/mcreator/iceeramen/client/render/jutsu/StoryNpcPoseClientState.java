/*
 * Poses a living entity's model from a driver entity registered against the owner's entity id.
 * register stores the driver, and driver() checks it on each lookup and drops it once it goes
 * stale. driverRig chooses a float rig by the driver's type and age, and sample lays it over a war
 * fan rest rig when there is one. applyPose writes the rig into the head, body and arm parts, and
 * the extended path also moves the legs. The static maps record which parts were moved, so restore
 * and restoreLegs reset only those parts, and only once, after the pose ends.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.MizukiFumaShuriken;
import net.mcreator.iceeramen.systems.jutsu.MizukiFumaShurikenMath;
import net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsu;
import net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsuMath;
import net.mcreator.iceeramen.systems.jutsu.StoryNpcLimbRig;
import net.mcreator.iceeramen.systems.jutsu.StoryNpcPoseDriver;
import net.mcreator.iceeramen.systems.jutsu.TayuyaKitEntities;
import net.mcreator.iceeramen.systems.jutsu.TayuyaKitMath;
import net.mcreator.iceeramen.systems.jutsu.TemariWarFan;
import net.mcreator.iceeramen.systems.jutsu.TemariWarFanMath;
import net.mcreator.iceeramen.systems.jutsu.TentenTwinRisingDragons;
import net.mcreator.iceeramen.systems.jutsu.TentenWeaponScroll;
import net.mcreator.iceeramen.systems.jutsu.TentenWeaponScrollMath;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side pose hooks for story jutsu. Maps an owner's entity id to the driver entity whose
 * rig poses the owner's model, and applies that rig to the model parts.
 */
@OnlyIn(Dist.CLIENT)
public final class StoryNpcPoseClientState {
    /**
     * Keyed by owner entity id. An entry stays until a driver() lookup finds it stale, or until a
     * sweep in register removes it.
     */
    private static final Map<Integer, Entity> DRIVERS = new HashMap<>();
    /**
     * Marks body parts whose pivots this class changed. The weak keys let models that are thrown
     * away drop out without an explicit removal.
     */
    private static final Map<ModelRenderer, Boolean> MOVED = new WeakHashMap<>();
    /** Legs moved by the extended rig, restored once it no longer applies. */
    private static final Map<ModelRenderer, Boolean> MOVED_LEGS = new WeakHashMap<>();

    private StoryNpcPoseClientState() {}

    public static void register(int ownerId, Entity driver) {
        // Negative ids and null drivers are ignored. Registering a second driver for the same
        // owner replaces the first one.
        if (ownerId < 0 || driver == null) return;
        DRIVERS.put(ownerId, driver);
        // The sweep removes only drivers that fail func_70089_S, so the map can stay above 32
        // entries when every driver passes.
        if (DRIVERS.size() > 32) {
            Iterator<Map.Entry<Integer, Entity>> it = DRIVERS.entrySet().iterator();
            while (it.hasNext()) {
                Entity driver2 = it.next().getValue();
                if (driver2 == null || !driver2.func_70089_S()) it.remove();
            }
        }
    }

    @Nullable
    public static Entity driver(@Nullable LivingEntity owner) {
        if (owner == null || DRIVERS.isEmpty()) return null;
        Entity driver = DRIVERS.get(owner.func_145782_y());
        if (driver == null) return null;
        // A driver that fails func_70089_S, or whose field_70170_p is not the owner's (by
        // reference), is removed and reported as absent.
        if (!driver.func_70089_S() || driver.field_70170_p != owner.field_70170_p) {
            DRIVERS.remove(owner.func_145782_y());
            return null;
        }
        return driver;
    }

    @Nullable
    public static float[] sample(@Nullable LivingEntity owner, float partialTicks) {
        float[] rig = driverRig(owner, partialTicks);
        // A war fan rest rig, when present, is combined with the driver rig.
        float[] rest = TemariWarFan.restRig(owner, partialTicks);
        // With no rest rig the driver rig is returned unchanged, possibly null. Otherwise overRest
        // combines the two, even when rig is null.
        return rest == null ? rig : TemariWarFanMath.overRest(rest, rig);
    }

    @Nullable
    public static float[] driverRig(@Nullable LivingEntity owner, float partialTicks) {
        Entity driver = driver(owner);
        if (driver == null) return null;
        // age is field_70173_aa plus partialTicks clamped to [0, 1], so 12 ticks and 0.4 give
        // 12.4.
        float age = driver.field_70173_aa + MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
        if (driver instanceof RockLeeTaijutsu.LotusBandageEntity) {
            RockLeeTaijutsu.LotusBandageEntity carrier = (RockLeeTaijutsu.LotusBandageEntity) driver;
            // Only kind 3 poses, and only up to age 40 inclusive; later ages and other kinds fall
            // through to null.
            if (carrier.getKind() == 3 && !(age > 40.0F)) {
                return RockLeeTaijutsuMath.weightsOffRig(age);
            }
        } else if (driver instanceof TentenWeaponScroll.WeaponScrollEntity) {
            TentenWeaponScroll.WeaponScrollEntity scroll = (TentenWeaponScroll.WeaponScrollEntity) driver;
            return TentenWeaponScrollMath.holdRig(age, scroll.getVolleySize());
        } else if (driver instanceof MizukiFumaShuriken.FumaShurikenEntity) {
            // The throw pose ends after 30 ticks.
            if (age > 30.0F) return null;
            return MizukiFumaShurikenMath.throwRig(age);
        } else if (driver instanceof StoryNpcPoseDriver) {
            return ((StoryNpcPoseDriver) driver).storyPoseRig(age);
        }
        return null;
    }

    public static boolean isLeeWeightsOff(@Nullable LivingEntity owner) {
        // Only the sign of the age matters here, so partialTicks is passed as 0. weightsOffAge
        // returns -1 when there is no kind 3 bandage driver.
        return weightsOffAge(owner, 0.0F) >= 0.0F;
    }

    public static boolean applyPlayerPose(@Nullable LivingEntity player, float partialTicks,
                                          ModelRenderer head, ModelRenderer body,
                                          ModelRenderer rightArm, ModelRenderer leftArm) {
        if (!isPlayerStoryPose(player)) {
            // Reset happens only if this class marked the body, so it runs once per pose rather
            // than every frame.
            if (body != null && MOVED.containsKey(body)) {
                restore(head, body, rightArm, leftArm);
            }
            return false;
        }
        return applyPose(player, partialTicks, head, body, rightArm, leftArm);
    }

    public static boolean isPlayerStoryPose(@Nullable LivingEntity player) {
        if (isLeeWeightsOff(player)) return true;
        Entity driver = driver(player);
        // Fuma shuriken and StoryNpcPoseDriver drivers are absent from this list, so
        // applyPlayerPose does not pose a player for them.
        return driver instanceof TentenWeaponScroll.WeaponScrollEntity
                || driver instanceof TentenTwinRisingDragons.DragonScrollsEntity
                || driver instanceof TayuyaKitEntities.FluteEntity;
    }

    public static float weightsOffAge(@Nullable LivingEntity owner, float partialTicks) {
        Entity driver = driver(owner);
        if (driver instanceof RockLeeTaijutsu.LotusBandageEntity) {
            RockLeeTaijutsu.LotusBandageEntity carrier = (RockLeeTaijutsu.LotusBandageEntity) driver;
            if (carrier.getKind() == 3) {
                return driver.field_70173_aa + MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
            }
        }
        return -1.0F;
    }

    public static boolean applyPose(@Nullable LivingEntity owner, float partialTicks, ModelRenderer head, ModelRenderer body,
                                    ModelRenderer rightArm, ModelRenderer leftArm) {
        return applyPose(owner, partialTicks, head, body, rightArm, leftArm, null, null);
    }

    public static boolean applyPose(@Nullable LivingEntity owner, float partialTicks, ModelRenderer head, ModelRenderer body,
                                    ModelRenderer rightArm, ModelRenderer leftArm,
                                    @Nullable ModelRenderer rightLeg, @Nullable ModelRenderer leftLeg) {
        // The four upper parts are required. The legs may be null, and then they are simply not
        // posed.
        if (head == null || body == null || rightArm == null || leftArm == null) return false;
        float[] rig = sample(owner, partialTicks);
        // rig[0] is the blend weight; at or below 0.001 it counts as no pose, and any moved parts
        // are put back.
        if (rig == null || rig[0] <= 0.001F) {
            restore(head, body, rightArm, leftArm);
            restoreLegs(rightLeg, leftLeg);
            return false;
        }
        if (StoryNpcLimbRig.extended(rig)) {
            applyExtended(rig, head, body, rightArm, leftArm, rightLeg, leftLeg);
            return true;
        }
        // The basic pose never moves legs, so legs left from an earlier extended pose are reset
        // here.
        restoreLegs(rightLeg, leftLeg);
        float w = MathHelper.func_76131_a(rig[0], 0.0F, 1.0F);
        float lean = (float) Math.toRadians(rig[1]);
        float abduct = (float) Math.toRadians(rig[2]);
        float flex = (float) Math.toRadians(rig[3]);
        float pivotLean = lean * w;
        // The body pivot swings on a circle of radius 12 about the hip. Lean 0 gives (0, 0), the
        // default pivot. Lean 90° at w 1 gives topY 12 and topZ -12, so the torso lies forward and
        // the shoulders land at (12, -10).
        float topY = 12.0F - 12.0F * MathHelper.func_76134_b(pivotLean);
        float topZ = -12.0F * MathHelper.func_76126_a(pivotLean);
        float shoulderY = topY + 2.0F * MathHelper.func_76134_b(pivotLean);
        float shoulderZ = topZ + 2.0F * MathHelper.func_76126_a(pivotLean);
        MOVED.put(body, Boolean.TRUE);
        body.func_78793_a(0.0F, topY, topZ);
        body.field_78795_f = pivotLean;
        body.field_78796_g = 0.0F;
        body.field_78808_h = 0.0F;
        head.func_78793_a(0.0F, topY, topZ);
        // The lean is added to the head's existing X angle, keeping the look angle the model
        // already set.
        head.field_78795_f += pivotLean * 0.7F;
        rightArm.func_78793_a(-5.0F, shoulderY, shoulderZ);
        leftArm.func_78793_a(5.0F, shoulderY, shoulderZ);
        // Arms follow the torso lean, minus the rig's flex.
        float armX = lean - flex;
        // When rig[5] is above 0.5, the left arm keeps the angles the model gave it.
        boolean rightOnly = rightOnly(rig);
        boolean ownLeft = TayuyaKitMath.hasLeftArm(rig);
        // With its own left arm values, the left arm uses rig[8] as flex and rig[7] as abduction;
        // otherwise it mirrors the right arm with the abduction negated.
        float leftX = ownLeft ? lean - (float) Math.toRadians(rig[8]) : armX;
        float leftZ = ownLeft ? -(float) Math.toRadians(rig[7]) : -abduct;
        // Yaw comes from TayuyaKitMath.yaw with side 1 for the right arm and -1 for the left, and
        // the two results take opposite signs.
        float rightY = -(float) Math.toRadians(TayuyaKitMath.yaw(rig, 1));
        float leftY = (float) Math.toRadians(TayuyaKitMath.yaw(rig, -1));
        // Angles blend by w from the model's current value, so w 0.5, from 0 and target 1 give
        // 0.5. Pivots set above are not blended.
        rightArm.field_78795_f = lerp(w, rightArm.field_78795_f, armX);
        if (!rightOnly) leftArm.field_78795_f = lerp(w, leftArm.field_78795_f, leftX);
        rightArm.field_78796_g = lerp(w, rightArm.field_78796_g, rightY);
        if (!rightOnly) leftArm.field_78796_g = lerp(w, leftArm.field_78796_g, leftY);
        rightArm.field_78808_h = lerp(w, rightArm.field_78808_h, abduct);
        if (!rightOnly) leftArm.field_78808_h = lerp(w, leftArm.field_78808_h, leftZ);
        return true;
    }

    /**
     * The extended pose: the torso bends at the pelvis, which may drop, and each limb takes its
     * flex and abduction from the rig, converted into the vanilla model's angles through
     * {@link StoryNpcLimbRig}.
     */
    private static void applyExtended(float[] rig, ModelRenderer head, ModelRenderer body, ModelRenderer rightArm,
                                      ModelRenderer leftArm, @Nullable ModelRenderer rightLeg, @Nullable ModelRenderer leftLeg) {
        float w = MathHelper.func_76131_a(rig[0], 0.0F, 1.0F);
        float lean = (float) Math.toRadians(rig[1]);
        float pivotLean = lean * w;
        // rig[25] times 16 times w lowers the hip. For example, 0.5 at w 1 moves it 8 units down,
        // so hipY is 20.
        float drop = rig[25] * 16.0F * w; // pelvis drop, scaled to model units
        float hipY = 12.0F + drop;
        // With no lean, topY equals the drop, so the whole torso slides down with the pelvis.
        float topY = hipY - 12.0F * MathHelper.func_76134_b(pivotLean);
        float topZ = -12.0F * MathHelper.func_76126_a(pivotLean);
        float shoulderY = topY + 2.0F * MathHelper.func_76134_b(pivotLean);
        float shoulderZ = topZ + 2.0F * MathHelper.func_76126_a(pivotLean);
        MOVED.put(body, Boolean.TRUE);
        body.func_78793_a(0.0F, topY, topZ);
        body.field_78795_f = pivotLean;
        body.field_78796_g = 0.0F;
        body.field_78808_h = 0.0F;
        head.func_78793_a(0.0F, topY, topZ);
        head.field_78795_f += pivotLean * 0.7F;
        rightArm.func_78793_a(-5.0F, shoulderY, shoulderZ);
        leftArm.func_78793_a(5.0F, shoulderY, shoulderZ);
        // Right arm reads rig[13..15], left arm rig[16..18], right leg rig[19..21] and left leg
        // rig[22..24]. The middle index of each group is abduction, negated on the left side.
        float rFlex = (float) Math.toRadians(StoryNpcLimbRig.vanillaArmFlex(rig[13], rig[15]));
        float lFlex = (float) Math.toRadians(StoryNpcLimbRig.vanillaArmFlex(rig[16], rig[18]));
        rightArm.field_78795_f = lerp(w, rightArm.field_78795_f, lean - rFlex);
        leftArm.field_78795_f = lerp(w, leftArm.field_78795_f, lean - lFlex);
        // Arm yaw eases toward 0 by w.
        rightArm.field_78796_g = lerp(w, rightArm.field_78796_g, 0.0F);
        leftArm.field_78796_g = lerp(w, leftArm.field_78796_g, 0.0F);
        rightArm.field_78808_h = lerp(w, rightArm.field_78808_h, (float) Math.toRadians(rig[14]));
        leftArm.field_78808_h = lerp(w, leftArm.field_78808_h, -(float) Math.toRadians(rig[17]));
        // Legs move only when both are given, so a model that passes one leg keeps both legs
        // unposed.
        if (rightLeg != null && leftLeg != null) {
            MOVED_LEGS.put(rightLeg, Boolean.TRUE);
            MOVED_LEGS.put(leftLeg, Boolean.TRUE);
            // Hip pivots ride the lowered pelvis; leg flex is applied as a negative X rotation.
            rightLeg.func_78793_a(-1.9F, hipY, 0.0F);
            leftLeg.func_78793_a(1.9F, hipY, 0.0F);
            float rlFlex = (float) Math.toRadians(StoryNpcLimbRig.vanillaLegFlex(rig[19], rig[21]));
            float llFlex = (float) Math.toRadians(StoryNpcLimbRig.vanillaLegFlex(rig[22], rig[24]));
            rightLeg.field_78795_f = lerp(w, rightLeg.field_78795_f, -rlFlex);
            leftLeg.field_78795_f = lerp(w, leftLeg.field_78795_f, -llFlex);
            rightLeg.field_78796_g = lerp(w, rightLeg.field_78796_g, 0.0F);
            leftLeg.field_78796_g = lerp(w, leftLeg.field_78796_g, 0.0F);
            rightLeg.field_78808_h = lerp(w, rightLeg.field_78808_h, (float) Math.toRadians(rig[20]));
            leftLeg.field_78808_h = lerp(w, leftLeg.field_78808_h, -(float) Math.toRadians(rig[23]));
        }
    }

    /**
     * Only leg pivots go back to their default hip height of 12. Leg angles are left for the
     * model's own animation to overwrite.
     */
    private static void restoreLegs(@Nullable ModelRenderer rightLeg, @Nullable ModelRenderer leftLeg) {
        if (rightLeg != null && MOVED_LEGS.remove(rightLeg) != null) rightLeg.func_78793_a(-1.9F, 12.0F, 0.0F);
        if (leftLeg != null && MOVED_LEGS.remove(leftLeg) != null) leftLeg.func_78793_a(1.9F, 12.0F, 0.0F);
    }

    public static boolean rightOnly(@Nullable float[] rig) {
        // The length check makes a short rig read as not right-only instead of failing on rig[5].
        return rig != null && rig.length > 5 && rig[5] > 0.5F;
    }

    private static void restore(ModelRenderer head, ModelRenderer body, ModelRenderer rightArm, ModelRenderer leftArm) {
        // Only the body's pivot and angles are cleared. Head and arms get back their default
        // pivots, while their angles stay as they are.
        if (MOVED.remove(body) == null) return;
        body.func_78793_a(0.0F, 0.0F, 0.0F);
        body.field_78795_f = 0.0F;
        body.field_78796_g = 0.0F;
        body.field_78808_h = 0.0F;
        head.func_78793_a(0.0F, 0.0F, 0.0F);
        rightArm.func_78793_a(-5.0F, 2.0F, 0.0F);
        leftArm.func_78793_a(5.0F, 2.0F, 0.0F);
    }

    private static float lerp(float w, float from, float to) {
        // There is no clamping here; every caller in this class clamps w to [0, 1] first.
        return from + (to - from) * w;
    }
}
