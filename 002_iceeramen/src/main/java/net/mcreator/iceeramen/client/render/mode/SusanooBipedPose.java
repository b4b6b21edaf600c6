/*
 * Holds an immutable posture for a six-part biped: a rotation triple and a position triple each
 * for body, head, two arms and two legs, plus five optional nested segments and two optional
 * weapon matrices. Poses start from of, identity or fromParts and are refined by with-methods,
 * each of which returns a new object and leaves the receiver unchanged. Because of yields
 * rotations only, callers that need positions, segments or weapon matrices chain withTranslations,
 * withArticulatedBody, withArticulatedLimbs and withWeaponTransforms after it. The head and arm
 * methods rebuild through that same chain and re-attach whatever optional parts the source
 * carried. Matrices are copied on the way in and on the way out, so no caller holds a reference
 * into a pose.
 */
package net.mcreator.iceeramen.client.render.mode;

import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.util.math.vector.Matrix4f;

/** Models the Susanoo's biped rig: body, head, and four limb pivots, with optional articulated segments. */
public final class SusanooBipedPose {
   /**
    * Shared all-zero pose with no segments and no weapon matrices. One instance can serve every
    * caller because no method changes a pose after construction.
    */
   private static final SusanooBipedPose IDENTITY = new SusanooBipedPose(
           0.0F, 0.0F, 0.0F,
           0.0F, 0.0F, 0.0F,
           0.0F, 0.0F, 0.0F,
           0.0F, 0.0F, 0.0F,
           0.0F, 0.0F, 0.0F,
           0.0F, 0.0F, 0.0F,
           0.0F, 0.0F, 0.0F,
           0.0F, 0.0F, 0.0F,
           0.0F, 0.0F, 0.0F,
           0.0F, 0.0F, 0.0F,
           0.0F, 0.0F, 0.0F,
           0.0F, 0.0F, 0.0F,
           null, null, null, null, null
   );
   /**
    * Rotation triples start here. The head and arm methods read these six groups back and rebuild
    * them through of, and fromParts fills them from the first three fields of each renderer.
    */
   public final float bodyX;
   public final float bodyY;
   public final float bodyZ;
   public final float headX;
   public final float headY;
   public final float headZ;
   public final float rightArmX;
   public final float rightArmY;
   public final float rightArmZ;
   public final float leftArmX;
   public final float leftArmY;
   public final float leftArmZ;
   public final float rightLegX;
   public final float rightLegY;
   public final float rightLegZ;
   public final float leftLegX;
   public final float leftLegY;
   public final float leftLegZ;
   /**
    * Position triples start here. of sets all eighteen to zero, and only withTranslations sets
    * other values, so a pose built from of alone has every part's position at zero.
    */
   public final float bodyPositionX;
   public final float bodyPositionY;
   public final float bodyPositionZ;
   public final float headPositionX;
   public final float headPositionY;
   public final float headPositionZ;
   public final float rightArmPositionX;
   public final float rightArmPositionY;
   public final float rightArmPositionZ;
   public final float leftArmPositionX;
   public final float leftArmPositionY;
   public final float leftArmPositionZ;
   public final float rightLegPositionX;
   public final float rightLegPositionY;
   public final float rightLegPositionZ;
   public final float leftLegPositionX;
   public final float leftLegPositionY;
   public final float leftLegPositionZ;
   /** Optional articulated lower torso; null when the body is rigid. */
   public final LimbSegment lowerTorso;
   /** Optional forearm segments. */
   public final LimbSegment rightForearm;
   public final LimbSegment leftForearm;
   /** Optional lower-leg segments. */
   public final LimbSegment rightLowerLeg;
   public final LimbSegment leftLowerLeg;
   /**
    * Optional per-hand matrices, kept private so they are reachable only through
    * getWeaponTransform, which hands out a copy. A null means that hand has no matrix.
    */
   private final Matrix4f rightWeaponTransform;
   private final Matrix4f leftWeaponTransform;

   /**
    * Constructor without weapon matrices, used by of and by IDENTITY. It forwards to the full
    * constructor with both transforms null.
    */
   private SusanooBipedPose(
           float bodyX,
           float bodyY,
           float bodyZ,
           float headX,
           float headY,
           float headZ,
           float rightArmX,
           float rightArmY,
           float rightArmZ,
           float leftArmX,
           float leftArmY,
           float leftArmZ,
           float rightLegX,
           float rightLegY,
           float rightLegZ,
           float leftLegX,
           float leftLegY,
           float leftLegZ,
           float bodyPositionX,
           float bodyPositionY,
           float bodyPositionZ,
           float headPositionX,
           float headPositionY,
           float headPositionZ,
           float rightArmPositionX,
           float rightArmPositionY,
           float rightArmPositionZ,
           float leftArmPositionX,
           float leftArmPositionY,
           float leftArmPositionZ,
           float rightLegPositionX,
           float rightLegPositionY,
           float rightLegPositionZ,
           float leftLegPositionX,
           float leftLegPositionY,
           float leftLegPositionZ,
           LimbSegment lowerTorso,
           LimbSegment rightForearm,
           LimbSegment leftForearm,
           LimbSegment rightLowerLeg,
           LimbSegment leftLowerLeg
   ) {
      this(
              bodyX, bodyY, bodyZ, headX, headY, headZ, rightArmX, rightArmY, rightArmZ, leftArmX, leftArmY, leftArmZ,
              rightLegX, rightLegY, rightLegZ, leftLegX, leftLegY, leftLegZ, bodyPositionX, bodyPositionY, bodyPositionZ,
              headPositionX, headPositionY, headPositionZ, rightArmPositionX, rightArmPositionY, rightArmPositionZ,
              leftArmPositionX, leftArmPositionY, leftArmPositionZ, rightLegPositionX, rightLegPositionY, rightLegPositionZ,
              leftLegPositionX, leftLegPositionY, leftLegPositionZ, lowerTorso, rightForearm, leftForearm,
              rightLowerLeg, leftLowerLeg, null, null
      );
   }

   /**
    * Full constructor; every construction route ends here. It does no validation, so finiteness
    * and completeness checks live in the public methods that call it.
    */
   private SusanooBipedPose(
           float bodyX,
           float bodyY,
           float bodyZ,
           float headX,
           float headY,
           float headZ,
           float rightArmX,
           float rightArmY,
           float rightArmZ,
           float leftArmX,
           float leftArmY,
           float leftArmZ,
           float rightLegX,
           float rightLegY,
           float rightLegZ,
           float leftLegX,
           float leftLegY,
           float leftLegZ,
           float bodyPositionX,
           float bodyPositionY,
           float bodyPositionZ,
           float headPositionX,
           float headPositionY,
           float headPositionZ,
           float rightArmPositionX,
           float rightArmPositionY,
           float rightArmPositionZ,
           float leftArmPositionX,
           float leftArmPositionY,
           float leftArmPositionZ,
           float rightLegPositionX,
           float rightLegPositionY,
           float rightLegPositionZ,
           float leftLegPositionX,
           float leftLegPositionY,
           float leftLegPositionZ,
           LimbSegment lowerTorso,
           LimbSegment rightForearm,
           LimbSegment leftForearm,
           LimbSegment rightLowerLeg,
           LimbSegment leftLowerLeg,
           Matrix4f rightWeaponTransform,
           Matrix4f leftWeaponTransform
   ) {
      // Floats and segments are stored as given. Segments need no copy because LimbSegment has
      // only final fields and copies its own matrices.
      this.bodyX = bodyX;
      this.bodyY = bodyY;
      this.bodyZ = bodyZ;
      this.headX = headX;
      this.headY = headY;
      this.headZ = headZ;
      this.rightArmX = rightArmX;
      this.rightArmY = rightArmY;
      this.rightArmZ = rightArmZ;
      this.leftArmX = leftArmX;
      this.leftArmY = leftArmY;
      this.leftArmZ = leftArmZ;
      this.rightLegX = rightLegX;
      this.rightLegY = rightLegY;
      this.rightLegZ = rightLegZ;
      this.leftLegX = leftLegX;
      this.leftLegY = leftLegY;
      this.leftLegZ = leftLegZ;
      this.bodyPositionX = bodyPositionX;
      this.bodyPositionY = bodyPositionY;
      this.bodyPositionZ = bodyPositionZ;
      this.headPositionX = headPositionX;
      this.headPositionY = headPositionY;
      this.headPositionZ = headPositionZ;
      this.rightArmPositionX = rightArmPositionX;
      this.rightArmPositionY = rightArmPositionY;
      this.rightArmPositionZ = rightArmPositionZ;
      this.leftArmPositionX = leftArmPositionX;
      this.leftArmPositionY = leftArmPositionY;
      this.leftArmPositionZ = leftArmPositionZ;
      this.rightLegPositionX = rightLegPositionX;
      this.rightLegPositionY = rightLegPositionY;
      this.rightLegPositionZ = rightLegPositionZ;
      this.leftLegPositionX = leftLegPositionX;
      this.leftLegPositionY = leftLegPositionY;
      this.leftLegPositionZ = leftLegPositionZ;
      this.lowerTorso = lowerTorso;
      this.rightForearm = rightForearm;
      this.leftForearm = leftForearm;
      this.rightLowerLeg = rightLowerLeg;
      this.leftLowerLeg = leftLowerLeg;
      // Copying the incoming matrix stops later edits to the caller's own Matrix4f from reaching
      // this pose; a null stays null.
      this.rightWeaponTransform = rightWeaponTransform == null ? null : new Matrix4f(rightWeaponTransform);
      this.leftWeaponTransform = leftWeaponTransform == null ? null : new Matrix4f(leftWeaponTransform);
   }

   /**
    * Returns the same shared instance on every call, not a fresh pose.
    */
   public static SusanooBipedPose identity() {
      return IDENTITY;
   }

   /**
    * Builds a pose from the eighteen rotations alone: all positions are zero, all five segments
    * are null and both weapon matrices are null. Anything beyond rotations must be added by
    * chaining with-methods on the result.
    */
   public static SusanooBipedPose of(
           float bodyX,
           float bodyY,
           float bodyZ,
           float headX,
           float headY,
           float headZ,
           float rightArmX,
           float rightArmY,
           float rightArmZ,
           float leftArmX,
           float leftArmY,
           float leftArmZ,
           float rightLegX,
           float rightLegY,
           float rightLegZ,
           float leftLegX,
           float leftLegY,
           float leftLegZ
   ) {
      return new SusanooBipedPose(
              bodyX, bodyY, bodyZ, headX, headY, headZ, rightArmX, rightArmY, rightArmZ, leftArmX, leftArmY, leftArmZ,
              rightLegX, rightLegY, rightLegZ, leftLegX, leftLegY, leftLegZ, 0.0F, 0.0F, 0.0F,
              0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,
              0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, null, null, null, null,
              null
      );
   }

   /**
    * Returns a copy whose rotations, segments and weapon matrices come from this pose, while all
    * eighteen arguments go into the position fields. Despite the parameter names, the first
    * argument becomes bodyPositionX, not bodyX, and likewise for the rest.
    */
   public SusanooBipedPose withTranslations(
           float bodyX,
           float bodyY,
           float bodyZ,
           float headX,
           float headY,
           float headZ,
           float rightArmX,
           float rightArmY,
           float rightArmZ,
           float leftArmX,
           float leftArmY,
           float leftArmZ,
           float rightLegX,
           float rightLegY,
           float rightLegZ,
           float leftLegX,
           float leftLegY,
           float leftLegZ
   ) {
      return new SusanooBipedPose(
              this.bodyX, this.bodyY, this.bodyZ, this.headX, this.headY, this.headZ, this.rightArmX, this.rightArmY,
              this.rightArmZ, this.leftArmX, this.leftArmY, this.leftArmZ, this.rightLegX, this.rightLegY, this.rightLegZ,
              this.leftLegX, this.leftLegY, this.leftLegZ, bodyX, bodyY, bodyZ, headX, headY, headZ,
              rightArmX, rightArmY, rightArmZ, leftArmX, leftArmY, leftArmZ, rightLegX, rightLegY, rightLegZ,
              leftLegX, leftLegY, leftLegZ, lowerTorso, rightForearm, leftForearm, rightLowerLeg, leftLowerLeg,
              rightWeaponTransform, leftWeaponTransform
      );
   }

   /**
    * Attaches the lower torso and keeps everything else, including the limb segments and weapon
    * matrices. Passing null throws, and none of the with-methods clears the torso, so a pose
    * without one must be started again from of, fromParts or identity.
    */
   public SusanooBipedPose withArticulatedBody(LimbSegment lowerTorso) {
      if (lowerTorso == null) {
         throw new IllegalArgumentException("Articulated Susanoo body requires a lower torso.");
      } else {
         return new SusanooBipedPose(
                 bodyX, bodyY, bodyZ, headX, headY, headZ, rightArmX, rightArmY, rightArmZ, leftArmX, leftArmY, leftArmZ,
                 rightLegX, rightLegY, rightLegZ, leftLegX, leftLegY, leftLegZ, bodyPositionX, bodyPositionY, bodyPositionZ,
                 headPositionX, headPositionY, headPositionZ, rightArmPositionX, rightArmPositionY, rightArmPositionZ,
                 leftArmPositionX, leftArmPositionY, leftArmPositionZ, rightLegPositionX, rightLegPositionY, rightLegPositionZ,
                 leftLegPositionX, leftLegPositionY, leftLegPositionZ, lowerTorso, this.rightForearm, leftForearm, rightLowerLeg, leftLowerLeg,
                 rightWeaponTransform, leftWeaponTransform
         );
      }
   }

   /**
    * Attaches all four lower-limb segments at once and keeps the lower torso and weapon matrices.
    * Any null throws, and no other method sets them singly, so a pose holds either all four limb
    * segments or none.
    */
   public SusanooBipedPose withArticulatedLimbs(
           LimbSegment rightForearm,
           LimbSegment leftForearm,
           LimbSegment rightLowerLeg,
           LimbSegment leftLowerLeg
   ) {
      if (rightForearm == null || leftForearm == null || rightLowerLeg == null || leftLowerLeg == null) {
         throw new IllegalArgumentException("Articulated Susanoo poses require all four lower limbs.");
      } else {
         return new SusanooBipedPose(
                 bodyX, bodyY, bodyZ, headX, headY, headZ, rightArmX, rightArmY, rightArmZ, leftArmX, leftArmY, leftArmZ,
                 rightLegX, rightLegY, rightLegZ, leftLegX, leftLegY, leftLegZ, bodyPositionX, bodyPositionY, bodyPositionZ,
                 headPositionX, headPositionY, headPositionZ, rightArmPositionX, rightArmPositionY, rightArmPositionZ,
                 leftArmPositionX, leftArmPositionY, leftArmPositionZ, rightLegPositionX, rightLegPositionY, rightLegPositionZ,
                 leftLegPositionX, leftLegPositionY, leftLegPositionZ, this.lowerTorso, rightForearm, leftForearm,
                 rightLowerLeg, leftLowerLeg, rightWeaponTransform, leftWeaponTransform
         );
      }
   }

   /**
    * Replaces both weapon matrices together and keeps all segments. Either argument may be null,
    * which clears that hand, so to change one hand pass the other hand's current matrix too, taken
    * from getWeaponTransform.
    */
   public SusanooBipedPose withWeaponTransforms(Matrix4f rightWeaponTransform, Matrix4f leftWeaponTransform) {
      return new SusanooBipedPose(
              bodyX, bodyY, bodyZ, headX, headY, headZ, rightArmX, rightArmY, rightArmZ, leftArmX, leftArmY, leftArmZ,
              rightLegX, rightLegY, rightLegZ, leftLegX, leftLegY, leftLegZ, bodyPositionX, bodyPositionY, bodyPositionZ,
              headPositionX, headPositionY, headPositionZ, rightArmPositionX, rightArmPositionY, rightArmPositionZ,
              leftArmPositionX, leftArmPositionY, leftArmPositionZ, rightLegPositionX, rightLegPositionY, rightLegPositionZ,
              leftLegPositionX, leftLegPositionY, leftLegPositionZ, lowerTorso, this.rightForearm, leftForearm, rightLowerLeg,
              leftLowerLeg, rightWeaponTransform, leftWeaponTransform
      );
   }

   /**
    * True when the chosen hand has a matrix; true selects the left hand, false the right.
    */
   public boolean hasWeaponTransform(boolean left) {
      return left ? leftWeaponTransform != null : rightWeaponTransform != null;
   }

   /**
    * Returns a fresh copy on each call, so editing the result does not alter the pose. Returns
    * null when that hand has no matrix, so check hasWeaponTransform first.
    */
   public Matrix4f getWeaponTransform(boolean left) {
      Matrix4f transform = left ? leftWeaponTransform : rightWeaponTransform;
      return transform == null ? null : new Matrix4f(transform);
   }

   public boolean hasArticulatedBody() {
      return lowerTorso != null;
   }

   /**
    * All four must be present. Because withArticulatedLimbs never allows a partial set, this is
    * also true whenever any one of them is present.
    */
   public boolean hasArticulatedLimbs() {
      return rightForearm != null
              && leftForearm != null
              && rightLowerLeg != null
              && leftLowerLeg != null;
   }

   /** Converts a complete rigid renderer posture into the logical pivot-translation posture. */
   public static SusanooBipedPose fromParts(
           ModelRenderer body,
           ModelRenderer head,
           ModelRenderer rightArm,
           ModelRenderer leftArm,
           ModelRenderer rightLeg,
           ModelRenderer leftLeg
   ) {
      // All six parts are required because each one supplies both a rotation triple and a position
      // triple.
      if (body == null
              || head == null
              || rightArm == null
              || leftArm == null
              || rightLeg == null
              || leftLeg == null) {
         throw new IllegalArgumentException("Susanoo biped pose requires all six rigid body parts.");
      } else {
         // The first three fields of each part feed of as rotations, then the other three feed
         // withTranslations as positions. Position Y is always negated. Arms also shift X by 5 (+5
         // right, -5 left) and Y by 2, and legs shift X by 1.9 and Y by 12. Example: a right arm
         // reading -5 and 2 maps to X 0 and Y 0, and a leg whose second position field reads 10
         // maps to Y -(10 - 12) = 2. The result has no segments and no weapon matrices.
         return of(
                 body.field_78795_f, body.field_78796_g, body.field_78808_h,
                 head.field_78795_f, head.field_78796_g, head.field_78808_h,
                 rightArm.field_78795_f, rightArm.field_78796_g, rightArm.field_78808_h,
                 leftArm.field_78795_f, leftArm.field_78796_g, leftArm.field_78808_h,
                 rightLeg.field_78795_f, rightLeg.field_78796_g, rightLeg.field_78808_h,
                 leftLeg.field_78795_f, leftLeg.field_78796_g, leftLeg.field_78808_h
         ).withTranslations(
                 body.field_78800_c, -body.field_78797_d, body.field_78798_e,
                 head.field_78800_c, -head.field_78797_d, head.field_78798_e,
                 rightArm.field_78800_c + 5.0F, -(rightArm.field_78797_d - 2.0F), rightArm.field_78798_e,
                 leftArm.field_78800_c - 5.0F, -(leftArm.field_78797_d - 2.0F), leftArm.field_78798_e,
                 rightLeg.field_78800_c + 1.9F, -(rightLeg.field_78797_d - 12.0F), rightLeg.field_78798_e,
                 leftLeg.field_78800_c - 1.9F, -(leftLeg.field_78797_d - 12.0F), leftLeg.field_78798_e
         );
      }
   }

   /** Adds a relative look to the head rotation, keeping everything else. */
   public SusanooBipedPose withAdditiveHeadLook(float pitchRadians, float relativeYawRadians) {
      // NaN or infinite deltas are rejected before any pose is built.
      if (!Float.isFinite(pitchRadians) || !Float.isFinite(relativeYawRadians)) {
         throw new IllegalArgumentException("Susanoo head look angles must be finite.");
      } else {
         // Adds the deltas to the current head pitch and yaw and keeps roll; for example, headY
         // 0.5 plus 0.25 gives 0.75. It then re-applies the current positions. The call to of has
         // dropped segments and weapon matrices, and the steps below restore them.
         SusanooBipedPose adjusted = of(
                 bodyX, bodyY, bodyZ, headX + pitchRadians, headY + relativeYawRadians, headZ,
                 rightArmX, rightArmY, rightArmZ, leftArmX, leftArmY, leftArmZ,
                 rightLegX, rightLegY, rightLegZ, leftLegX, leftLegY, leftLegZ
         ).withTranslations(
                 bodyPositionX, bodyPositionY, bodyPositionZ, headPositionX, headPositionY, headPositionZ,
                 rightArmPositionX, rightArmPositionY, rightArmPositionZ,
                 leftArmPositionX, leftArmPositionY, leftArmPositionZ,
                 rightLegPositionX, rightLegPositionY, rightLegPositionZ,
                 leftLegPositionX, leftLegPositionY, leftLegPositionZ
         );
         // The torso is re-attached on its own because withArticulatedBody throws on null, so a
         // pose without a lower torso must skip the call.
         if (lowerTorso != null) {
            adjusted = adjusted.withArticulatedBody(lowerTorso);
         }
         // Limbs are re-attached only when all four are present, since withArticulatedLimbs throws
         // if any one is null.
         if (hasArticulatedLimbs()) {
            adjusted = adjusted.withArticulatedLimbs(
                    rightForearm, leftForearm, rightLowerLeg, leftLowerLeg
            );
         }
         // Weapon matrices are re-applied when at least one hand has one. withWeaponTransforms
         // accepts null for the other hand, so a one-handed pose stays one-handed; each matrix is
         // copied again on this pass.
         if (rightWeaponTransform != null || leftWeaponTransform != null) {
            adjusted = adjusted.withWeaponTransforms(rightWeaponTransform, leftWeaponTransform);
         }
         return adjusted;
      }
   }

   /** Replaces the head rotation while retaining the body and limbs. */
   public SusanooBipedPose withHeadRotation(float pitchRadians, float yawRadians, float rollRadians) {
      // Same rebuild as withAdditiveHeadLook, but the three angles replace the head rotation
      // outright. Roll therefore changes too, and the previous head angles are discarded.
      if (!Float.isFinite(pitchRadians) || !Float.isFinite(yawRadians) || !Float.isFinite(rollRadians)) {
         throw new IllegalArgumentException("Susanoo head rotation angles must be finite.");
      } else {
         SusanooBipedPose adjusted = of(
                 bodyX, bodyY, bodyZ, pitchRadians, yawRadians, rollRadians,
                 rightArmX, rightArmY, rightArmZ, leftArmX, leftArmY, leftArmZ,
                 rightLegX, rightLegY, rightLegZ, leftLegX, leftLegY, leftLegZ
         ).withTranslations(
                 bodyPositionX, bodyPositionY, bodyPositionZ, headPositionX, headPositionY, headPositionZ,
                 rightArmPositionX, rightArmPositionY, rightArmPositionZ,
                 leftArmPositionX, leftArmPositionY, leftArmPositionZ,
                 rightLegPositionX, rightLegPositionY, rightLegPositionZ,
                 leftLegPositionX, leftLegPositionY, leftLegPositionZ
         );
         if (lowerTorso != null) {
            adjusted = adjusted.withArticulatedBody(lowerTorso);
         }
         if (hasArticulatedLimbs()) {
            adjusted = adjusted.withArticulatedLimbs(
                    rightForearm, leftForearm, rightLowerLeg, leftLowerLeg
            );
         }
         if (rightWeaponTransform != null || leftWeaponTransform != null) {
            adjusted = adjusted.withWeaponTransforms(rightWeaponTransform, leftWeaponTransform);
         }
         return adjusted;
      }
   }

   /** Replaces the upper-arm rotations without altering the rest of the pose. */
   public SusanooBipedPose withArmRotations(
           float rightX,
           float rightY,
           float rightZ,
           float leftX,
           float leftY,
           float leftZ
   ) {
      // Only the six new angles are validated; the existing fields carry over unchecked.
      if (!Float.isFinite(rightX) || !Float.isFinite(rightY) || !Float.isFinite(rightZ)
              || !Float.isFinite(leftX) || !Float.isFinite(leftY) || !Float.isFinite(leftZ)) {
         throw new IllegalArgumentException("Susanoo arm rotation angles must be finite.");
      }
      // Only the arm rotations change. Arm positions, legs, head and body carry over, and the
      // three re-attachment steps below restore segments and weapon matrices as in the head
      // methods.
      SusanooBipedPose adjusted = of(
              bodyX, bodyY, bodyZ, headX, headY, headZ,
              rightX, rightY, rightZ, leftX, leftY, leftZ,
              rightLegX, rightLegY, rightLegZ, leftLegX, leftLegY, leftLegZ
      ).withTranslations(
              bodyPositionX, bodyPositionY, bodyPositionZ, headPositionX, headPositionY, headPositionZ,
              rightArmPositionX, rightArmPositionY, rightArmPositionZ,
              leftArmPositionX, leftArmPositionY, leftArmPositionZ,
              rightLegPositionX, rightLegPositionY, rightLegPositionZ,
              leftLegPositionX, leftLegPositionY, leftLegPositionZ
      );
      if (lowerTorso != null) {
         adjusted = adjusted.withArticulatedBody(lowerTorso);
      }
      if (hasArticulatedLimbs()) {
         adjusted = adjusted.withArticulatedLimbs(rightForearm, leftForearm, rightLowerLeg, leftLowerLeg);
      }
      if (rightWeaponTransform != null || leftWeaponTransform != null) {
         adjusted = adjusted.withWeaponTransforms(rightWeaponTransform, leftWeaponTransform);
      }
      return adjusted;
   }

   /** A lower-limb segment: pivot, position and rotation, or optional skinning matrices. */
   public static final class LimbSegment {
      /**
       * Pivot triple, supplied by both factories. Position and rotation, by contrast, are fixed at
       * zero by ofSkinningMatrices.
       */
      public final float pivotX;
      public final float pivotY;
      public final float pivotZ;
      public final float positionX;
      public final float positionY;
      public final float positionZ;
      public final float rotationX;
      public final float rotationY;
      public final float rotationZ;
      /**
       * Optional pair of matrices. The factories set both or neither, so hasSkinningMatrices tells
       * the two kinds of segment apart.
       */
      private final Matrix4f upperSkinningMatrix;
      private final Matrix4f lowerSkinningMatrix;

      /**
       * Every route to a segment passes through here, so all nine floats are checked for NaN and
       * infinity before any field is set. The matrices are copied just as the pose's weapon
       * matrices are.
       */
      private LimbSegment(
              float pivotX,
              float pivotY,
              float pivotZ,
              float positionX,
              float positionY,
              float positionZ,
              float rotationX,
              float rotationY,
              float rotationZ,
              Matrix4f upperSkinningMatrix,
              Matrix4f lowerSkinningMatrix
      ) {
         requireFinite(pivotX, pivotY, pivotZ, "pivot");
         requireFinite(positionX, positionY, positionZ, "position");
         requireFinite(rotationX, rotationY, rotationZ, "rotation");
         this.pivotX = pivotX;
         this.pivotY = pivotY;
         this.pivotZ = pivotZ;
         this.positionX = positionX;
         this.positionY = positionY;
         this.positionZ = positionZ;
         this.rotationX = rotationX;
         this.rotationY = rotationY;
         this.rotationZ = rotationZ;
         this.upperSkinningMatrix = upperSkinningMatrix == null ? null : new Matrix4f(upperSkinningMatrix);
         this.lowerSkinningMatrix = lowerSkinningMatrix == null ? null : new Matrix4f(lowerSkinningMatrix);
      }

      /**
       * Builds a segment from explicit position and rotation, with no skinning matrices.
       */
      public static LimbSegment of(
              float pivotX,
              float pivotY,
              float pivotZ,
              float positionX,
              float positionY,
              float positionZ,
              float rotationX,
              float rotationY,
              float rotationZ
      ) {
         return new LimbSegment(
                 pivotX,
                 pivotY,
                 pivotZ,
                 positionX,
                 positionY,
                 positionZ,
                 rotationX,
                 rotationY,
                 rotationZ,
                 null,
                 null
         );
      }

      /**
       * Builds a matrix-driven segment. Both matrices must be non-null, and position and rotation
       * are fixed at zero, leaving the pivot as the only float data.
       */
      public static LimbSegment ofSkinningMatrices(
              float pivotX,
              float pivotY,
              float pivotZ,
              Matrix4f upperSkinningMatrix,
              Matrix4f lowerSkinningMatrix
      ) {
         if (upperSkinningMatrix == null || lowerSkinningMatrix == null) {
            throw new IllegalArgumentException("Susanoo articulation requires both skinning matrices.");
         }
         return new LimbSegment(
                 pivotX,
                 pivotY,
                 pivotZ,
                 0.0F,
                 0.0F,
                 0.0F,
                 0.0F,
                 0.0F,
                 0.0F,
                 upperSkinningMatrix,
                 lowerSkinningMatrix
         );
      }

      /**
       * True only for segments made by ofSkinningMatrices.
       */
      public boolean hasSkinningMatrices() {
         return upperSkinningMatrix != null && lowerSkinningMatrix != null;
      }

      /**
       * Returns a copy, or null for segments made by of; getLowerSkinningMatrix behaves the same
       * way.
       */
      public Matrix4f getUpperSkinningMatrix() {
         return upperSkinningMatrix == null ? null : new Matrix4f(upperSkinningMatrix);
      }

      public Matrix4f getLowerSkinningMatrix() {
         return lowerSkinningMatrix == null ? null : new Matrix4f(lowerSkinningMatrix);
      }

      /**
       * Shared check for the constructor. The channel string only shapes the error message; for
       * example, a NaN rotationY yields "Susanoo lower-limb rotation must be finite."
       */
      private static void requireFinite(float x, float y, float z, String channel) {
         if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
            throw new IllegalArgumentException("Susanoo lower-limb " + channel + " must be finite.");
         }
      }
   }
}
