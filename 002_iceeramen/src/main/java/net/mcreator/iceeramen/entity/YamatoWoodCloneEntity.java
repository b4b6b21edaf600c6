package net.mcreator.iceeramen.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.SenjuJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.WoodArmBranchGeometry;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodCloneEntities;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodClonePassiveSystem;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodCloneRetaliationEvent;
import net.mcreator.iceeramen.systems.progression.PlayerCloneModeVisualSnapshot;
import net.minecraft.entity.CreatureEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.CrossbowItem;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.item.UseAction;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Frozen copy of a player. Once committed, a hit during its attack window turns it
 * into wood, lets a retaliation arm emerge toward the killer and then fades it out.
 */
public final class YamatoWoodCloneEntity extends CreatureEntity {

    public static final float MAX_HEALTH = 50.0F;
    public static final int LIVE_WINDOW_TICKS = 40;
    /**
     * Durations of the death phases, counted in server living updates by
     * advanceKilledPresentation. From the lethal hit to removal takes 10 + 12 + 8 = 30 updates,
     * unless a hostile-test clone holds at the end of the fade phase.
     */
    public static final int WOOD_TRANSFORM_TICKS = 10;
    public static final int ARM_EMERGENCE_TICKS = 12;
    public static final int FADE_TICKS = 8;

    /**
     * Values stored in PRESENTATION_PHASE. They only move forward, 0 to 1 to 2 to 3, and the
     * progress helpers compare them with < and >, so their order matters. Loading clamps a saved
     * phase into this 0..3 range.
     */
    public static final int PHASE_ALIVE = 0;
    public static final int PHASE_WOOD_TRANSFORM = 1;
    public static final int PHASE_ARM_EMERGENCE = 2;
    public static final int PHASE_FADE = 3;

    /**
     * NBT tag type ids for the type-checking key lookups, so a key stored with the wrong type
     * counts as absent and the default is used instead.
     */
    private static final int TAG_STRING = 8;
    private static final int TAG_LIST = 9;
    private static final int TAG_COMPOUND = 10;

    /**
     * Mask that keeps the low seven bits. It is the default synced value and the fallback when the
     * owner's value cannot be read, and it is applied again on every read and every load.
     */
    private static final int ALL_SKIN_PARTS = 0x7F;
    /**
     * Upper bound on how many matching inventory stacks snapshotOwnerBodyItems stores.
     */
    private static final int MAX_BODY_ITEM_SNAPSHOTS = 8;

    // Synced arm pose values, also stored in NBT.
    public static final int ARM_POSE_EMPTY = 0;
    public static final int ARM_POSE_ITEM = 1;
    public static final int ARM_POSE_BLOCK = 2;
    public static final int ARM_POSE_BOW = 3;
    public static final int ARM_POSE_SPEAR = 4;
    public static final int ARM_POSE_CROSSBOW_CHARGE = 5;
    public static final int ARM_POSE_CROSSBOW_HOLD = 6;

    /**
     * Item paths copied by snapshotOwnerBodyItems, matched only when the item's namespace is
     * "iceeramen"; stacks with any other id are skipped.
     */
    private static final Set<String> BODY_ITEM_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "gunbai",
            "gunbai_madara",
            "hashirama_sword",
            "hiramekarei",
            "hiramekarei_chakra_infused",
            "kubikiribocho",
            "nuibari",
            "samehada",
            "shibuki",
            "kusanagi_sword",
            "ice_sword",
            "itachi_katana",
            "kiba_blades",
            "kabutowari",
            "leaf_village_flag",
            "sand_village_flag",
            "rain_village_flag",
            "mist_village_flag",
            "cloud_village_flag",
            "stone_village_flag",
            "protected_leaf_village_flag",
            "protected_sand_village_flag",
            "protected_rain_village_flag",
            "protected_mist_village_flag",
            "protected_cloud_village_flag",
            "protected_stone_village_flag",
            "stone_katana",
            "wood_katana",
            "drago_blade",
            "drago_blade_core")));

    /**
     * UUIDs are synced as strings in which "" means none, and parseOptionalUuid turns an empty or
     * malformed string into null. Every parameter gets its default in func_70088_a.
     */
    private static final DataParameter<String> OWNER =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187194_d);
    private static final DataParameter<String> KILLER =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187194_d);
    /**
     * Profile, equipment, body items and mode visuals travel as compounds. Getters hand out copies
     * or decoded objects, so callers cannot change the synced compound.
     */
    private static final DataParameter<CompoundNBT> APPEARANCE_PROFILE =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_192734_n);
    private static final DataParameter<CompoundNBT> BODY_ITEMS =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_192734_n);
    private static final DataParameter<CompoundNBT> VISUAL_EQUIPMENT =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_192734_n);
    private static final DataParameter<CompoundNBT> MODE_VISUALS =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_192734_n);
    private static final DataParameter<Boolean> SLIM_MODEL =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187198_h);
    private static final DataParameter<Boolean> COMMITTED =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187198_h);
    private static final DataParameter<Boolean> COMMAND_CREATED =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187198_h);
    private static final DataParameter<String> HOSTILE_TEST_TARGET =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187194_d);
    private static final DataParameter<Integer> SKIN_PARTS =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> PRIMARY_HAND =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187192_b);
    /**
     * Written only by the server during the death presentation and read by clients to compute
     * wood, arm and fade progress for the frame.
     */
    private static final DataParameter<Integer> PRESENTATION_PHASE =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> PHASE_TICKS =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187192_b);
    /**
     * Vectors are synced as compounds with x, y and z doubles; see encodeSyncedVector and
     * decodeSyncedVector.
     */
    private static final DataParameter<CompoundNBT> ORIGIN =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_192734_n);
    private static final DataParameter<CompoundNBT> ARM_TARGET =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_192734_n);
    private static final DataParameter<Float> SNAPSHOT_HEAD_YAW =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> SNAPSHOT_BODY_YAW =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> SNAPSHOT_PITCH =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> SNAPSHOT_SWING_PROGRESS =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> SNAPSHOT_LIMB_SWING =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Float> SNAPSHOT_LIMB_SWING_AMOUNT =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187193_c);
    private static final DataParameter<Integer> SNAPSHOT_ANIMATION_AGE =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> MAIN_ARM_POSE =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> OFF_ARM_POSE =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187192_b);
    /**
     * Hand encoding shared by SWINGING_HAND and ACTIVE_HAND_SNAPSHOT: -1 for none, 0 for the main
     * hand, 1 for the off hand.
     */
    private static final DataParameter<Integer> SWINGING_HAND =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> ACTIVE_HAND_SNAPSHOT =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> ITEM_USE_COUNT_SNAPSHOT =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> ITEM_USE_MAX_COUNT_SNAPSHOT =
            EntityDataManager.func_187226_a(YamatoWoodCloneEntity.class, DataSerializers.field_187192_b);

    /**
     * Game time at which the attack window closes. Long.MIN_VALUE keeps the window closed for
     * every game time until commitSubstitution stores a real value.
     */
    private long activeUntil = Long.MIN_VALUE;
    /**
     * Once true, postRetaliationOnce does nothing. Every removal path sets it before removing, so
     * a dismissed or discarded clone never posts a retaliation.
     */
    private boolean retaliationPosted;
    /**
     * Copied from the retaliation event after posting. Only hostile-test clones read it, to decide
     * whether to hold in the fade phase while their arm is alive.
     */
    private boolean retaliationControllerCommitted;
    /**
     * Set when removal starts. It makes removePresentation idempotent and turns the damage, death
     * and living-update logic into no-ops.
     */
    private boolean removalCommitted;
    /**
     * Tells onRemovedFromWorld that removePresentation caused the removal, so the external-removal
     * notice is skipped.
     */
    private boolean intentionalWorldRemoval;
    private boolean externalRemovalNotified;
    /**
     * Holds the attacker only between the damage checks and the death override. It is cleared
     * again after a non-lethal hit and at the end of the death handling.
     */
    @Nullable
    private UUID pendingResponsibleKiller;
    @Nullable
    private Vector3d pendingKillerPosition;

    // Velocity used to smooth the arm target toward the killer while the arm emerges.
    private Vector3d presentationAimVelocity = Vector3d.field_186680_a;

    /**
     * Network-spawn constructor; the packet itself is not read, and the clone's state reaches the
     * client through the synced data parameters.
     */
    public YamatoWoodCloneEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        this(YamatoWoodCloneEntities.WOOD_CLONE, world);
    }

    public YamatoWoodCloneEntity(EntityType<? extends YamatoWoodCloneEntity> type, World world) {
        super(type, world);
        // No experience reward, AI disabled and gravity disabled, so nothing but freezeAtOrigin
        // and the death presentation changes the clone's state.
        this.field_70728_aV = 0;
        this.func_94061_f(true);
        this.func_189654_d(true);

        for (EquipmentSlotType slot : EquipmentSlotType.values()) {
            // The clone never drops equipment.
            this.func_184642_a(slot, 0.0F);
        }
    }

    @Nullable
    public static YamatoWoodCloneEntity spawn(ServerPlayerEntity owner) {
        // Returns null for a missing or dead owner or one not in a server world, so callers must
        // handle a null clone.
        if (owner == null || !owner.func_70089_S() || !(owner.field_70170_p instanceof ServerWorld)) {
            return null;
        }

        ServerWorld world = (ServerWorld) owner.field_70170_p;
        YamatoWoodCloneEntity clone = new YamatoWoodCloneEntity(YamatoWoodCloneEntities.WOOD_CLONE, world);
        // Current and previous head and body yaw are both copied, so interpolation between them
        // starts with no turn.
        clone.func_82149_j(owner);
        clone.field_70759_as = owner.field_70759_as;
        clone.field_70758_at = owner.field_70758_at;
        clone.field_70761_aq = owner.field_70761_aq;
        clone.field_70760_ar = owner.field_70760_ar;
        clone.func_213301_b(owner.func_213283_Z());
        // configure runs before the world add, so the clone enters the world with its snapshot
        // already in the synced data.
        clone.configure(owner);

        // If the world refuses the entity, the configured clone is dropped and null is returned.
        return world.func_217376_c(clone) ? clone : null;
    }

    @Override
    protected void func_70088_a() {
        // Defaults for a clone that has not been configured or loaded: empty owner and killer
        // strings read as null, hands -1 read as none, arm poses are empty and both vectors sit at
        // the origin.
        super.func_70088_a();
        this.field_70180_af.func_187214_a(OWNER, "");
        this.field_70180_af.func_187214_a(KILLER, "");
        this.field_70180_af.func_187214_a(APPEARANCE_PROFILE, new CompoundNBT());
        this.field_70180_af.func_187214_a(BODY_ITEMS, new CompoundNBT());
        this.field_70180_af.func_187214_a(VISUAL_EQUIPMENT, new CompoundNBT());
        this.field_70180_af.func_187214_a(MODE_VISUALS, new CompoundNBT());
        this.field_70180_af.func_187214_a(SLIM_MODEL, Boolean.FALSE);
        this.field_70180_af.func_187214_a(COMMITTED, Boolean.FALSE);
        this.field_70180_af.func_187214_a(COMMAND_CREATED, Boolean.FALSE);
        this.field_70180_af.func_187214_a(HOSTILE_TEST_TARGET, "");
        this.field_70180_af.func_187214_a(SKIN_PARTS, ALL_SKIN_PARTS);
        this.field_70180_af.func_187214_a(PRIMARY_HAND, 0);
        this.field_70180_af.func_187214_a(PRESENTATION_PHASE, PHASE_ALIVE);
        this.field_70180_af.func_187214_a(PHASE_TICKS, 0);
        this.field_70180_af.func_187214_a(ORIGIN, encodeSyncedVector(Vector3d.field_186680_a));
        this.field_70180_af.func_187214_a(ARM_TARGET, encodeSyncedVector(Vector3d.field_186680_a));
        this.field_70180_af.func_187214_a(SNAPSHOT_HEAD_YAW, 0.0F);
        this.field_70180_af.func_187214_a(SNAPSHOT_BODY_YAW, 0.0F);
        this.field_70180_af.func_187214_a(SNAPSHOT_PITCH, 0.0F);
        this.field_70180_af.func_187214_a(SNAPSHOT_SWING_PROGRESS, 0.0F);
        this.field_70180_af.func_187214_a(SNAPSHOT_LIMB_SWING, 0.0F);
        this.field_70180_af.func_187214_a(SNAPSHOT_LIMB_SWING_AMOUNT, 0.0F);
        this.field_70180_af.func_187214_a(SNAPSHOT_ANIMATION_AGE, 0);
        this.field_70180_af.func_187214_a(MAIN_ARM_POSE, ARM_POSE_EMPTY);
        this.field_70180_af.func_187214_a(OFF_ARM_POSE, ARM_POSE_EMPTY);
        this.field_70180_af.func_187214_a(SWINGING_HAND, -1);
        this.field_70180_af.func_187214_a(ACTIVE_HAND_SNAPSHOT, -1);
        this.field_70180_af.func_187214_a(ITEM_USE_COUNT_SNAPSHOT, 0);
        this.field_70180_af.func_187214_a(ITEM_USE_MAX_COUNT_SNAPSHOT, 0);
    }

    @Override
    protected void func_184651_r() {
        // The clone has no AI goals.
    }

    /**
     * Copies everything rendering needs from the owner at this one moment. None of these values is
     * refreshed from the owner later.
     */
    private void configure(ServerPlayerEntity owner) {
        UUID ownerId = owner.func_110124_au();
        this.field_70180_af.func_187227_b(OWNER, ownerId.toString());
        this.field_70180_af.func_187227_b(APPEARANCE_PROFILE, NBTUtil.func_180708_a(new CompoundNBT(), owner.func_146103_bH()));
        // Slim when the profile's texture metadata says so; with no "textures" property, the UUID
        // hash decides. For example, a hash of 5 (5 & 1 = 1) gives slim and a hash of 4 gives the
        // wide model.
        this.field_70180_af.func_187227_b(SLIM_MODEL, profileUsesSlimModel(owner.func_146103_bH())
                || (!owner.func_146103_bH().getProperties().containsKey("textures") && (ownerId.hashCode() & 1) == 1));
        this.field_70180_af.func_187227_b(SKIN_PARTS, snapshotSkinParts(owner));
        this.field_70180_af.func_187227_b(PRIMARY_HAND, owner.func_184591_cq() == HandSide.LEFT ? 1 : 0);
        this.field_70180_af.func_187227_b(ORIGIN, encodeSyncedVector(owner.func_213303_ch()));
        // The first arm target is the owner's position raised by half its height. The same
        // mid-body offset is used later for attackers and killers.
        this.field_70180_af.func_187227_b(ARM_TARGET, encodeSyncedVector(owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.5D, 0.0D)));
        this.field_70180_af.func_187227_b(SNAPSHOT_HEAD_YAW, owner.field_70759_as);
        this.field_70180_af.func_187227_b(SNAPSHOT_BODY_YAW, owner.field_70761_aq);
        this.field_70180_af.func_187227_b(SNAPSHOT_PITCH, owner.field_70125_A);
        // Swing progress and limb-swing amount are clamped to 0..1 so a stray value cannot distort
        // the frozen pose.
        this.field_70180_af.func_187227_b(SNAPSHOT_SWING_PROGRESS, MathHelper.func_76131_a(owner.field_70733_aJ, 0.0F, 1.0F));
        this.field_70180_af.func_187227_b(SNAPSHOT_LIMB_SWING, owner.field_184619_aG);
        this.field_70180_af.func_187227_b(SNAPSHOT_LIMB_SWING_AMOUNT, MathHelper.func_76131_a(owner.field_70721_aZ, 0.0F, 1.0F));
        this.field_70180_af.func_187227_b(SNAPSHOT_ANIMATION_AGE, Math.max(0, owner.field_70173_aa));
        this.field_70180_af.func_187227_b(MAIN_ARM_POSE, snapshotArmPose(owner, Hand.MAIN_HAND));
        this.field_70180_af.func_187227_b(OFF_ARM_POSE, snapshotArmPose(owner, Hand.OFF_HAND));
        // With no swing in progress the value is -1, otherwise 1 for the off hand and 0 for the
        // main hand.
        this.field_70180_af.func_187227_b(SWINGING_HAND, owner.field_82175_bq
                ? (owner.field_184622_au == Hand.OFF_HAND ? 1 : 0)
                : -1);
        this.field_70180_af.func_187227_b(ACTIVE_HAND_SNAPSHOT, owner.func_184587_cr()
                ? (owner.func_184600_cs() == Hand.OFF_HAND ? 1 : 0)
                : -1);
        // Use counts are recorded only while the owner is using an item, and negative counts
        // become 0.
        this.field_70180_af.func_187227_b(ITEM_USE_COUNT_SNAPSHOT, owner.func_184587_cr() ? Math.max(0, owner.func_184605_cv()) : 0);
        this.field_70180_af.func_187227_b(ITEM_USE_MAX_COUNT_SNAPSHOT, owner.func_184587_cr() ? Math.max(0, owner.func_184612_cw()) : 0);
        this.field_70180_af.func_187227_b(MODE_VISUALS, PlayerCloneModeVisualSnapshot.capture(owner));

        // The display name is copied as plain text at spawn and is not updated if the owner's name
        // changes.
        this.func_200203_b(new StringTextComponent(owner.func_145748_c_().getString()));
        this.func_174805_g(false);
        // The maximum is set before current health is filled to it, so the health fill is not
        // capped by the default maximum.
        this.func_110148_a(Attributes.field_233818_a_).func_111128_a(MAX_HEALTH);
        // The clone deals no damage and does not move.
        this.func_110148_a(Attributes.field_233826_i_).func_111128_a(0.0D);
        this.func_110148_a(Attributes.field_233821_d_).func_111128_a(0.0D);
        this.func_70606_j(MAX_HEALTH);
        // Equipment and body items are serialized into synced compounds, and motion is zeroed so
        // the clone starts at rest.
        snapshotOwnerEquipment(owner);
        snapshotOwnerBodyItems(owner);
        this.func_213317_d(Vector3d.field_186680_a);
    }

    @Override
    public void func_70071_h_() {
        // Runs after the superclass tick, so any movement or rotation that tick produced is
        // overwritten with the snapshot until removal begins.
        super.func_70071_h_();
        if (!this.field_70128_L && !this.removalCommitted) {
            freezeAtOrigin();
        }
    }

    @Override
    public void func_70636_d() {
        // Lifecycle decisions are made only on the server and stop once removal has started.
        super.func_70636_d();
        if (this.field_70170_p.field_72995_K || this.removalCommitted) {
            return;
        }

        // An uncommitted clone is discarded on the first server living update that sees it, so
        // spawn and commitSubstitution must happen before that update.
        if (!isCommitted()) {
            discardForOwnerCleanup();
            return;
        }

        // This uses the appearance owner even for hostile tests, so every committed clone ends as
        // soon as that player leaves, dies or changes world.
        ServerPlayerEntity owner = getAppearanceOwnerPlayer();
        if (owner == null || !owner.func_70089_S() || owner.field_70170_p != this.field_70170_p) {
            discardForOwnerCleanup();
            return;
        }

        if (getPresentationPhase() == PHASE_ALIVE) {
            // Strict comparison: with activeUntil 1040, the update at game time 1040 already
            // dismisses the clone.
            if (!isAttackWindowOpen(this.field_70170_p.func_82737_E(), this.activeUntil)) {
                dismissWithoutRetaliation();
            }
            return;
        }

        // Only reached once a lethal hit has moved the phase past PHASE_ALIVE.
        advanceKilledPresentation();
    }

    /**
     * Copies each snapshot angle into both the current and previous fields, so rendering
     * interpolates between equal values and shows no motion. The swing counter is reset and the
     * swing flag cleared each update while swing progress is reloaded, so the arm stays at its
     * captured swing angle.
     */
    private void freezeAtOrigin() {
        Vector3d origin = getRetaliationOrigin();
        this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
        this.func_213317_d(Vector3d.field_186680_a);
        this.field_70143_R = 0.0F;
        this.field_70759_as = this.field_70180_af.func_187225_a(SNAPSHOT_HEAD_YAW);
        this.field_70758_at = this.field_70759_as;
        this.field_70761_aq = this.field_70180_af.func_187225_a(SNAPSHOT_BODY_YAW);
        this.field_70760_ar = this.field_70761_aq;
        this.field_70125_A = this.field_70180_af.func_187225_a(SNAPSHOT_PITCH);
        this.field_70127_C = this.field_70125_A;
        this.field_70733_aJ = this.field_70180_af.func_187225_a(SNAPSHOT_SWING_PROGRESS);
        this.field_70732_aI = this.field_70733_aJ;
        this.field_184619_aG = this.field_70180_af.func_187225_a(SNAPSHOT_LIMB_SWING);
        this.field_70721_aZ = this.field_70180_af.func_187225_a(SNAPSHOT_LIMB_SWING_AMOUNT);
        this.field_184618_aE = this.field_70721_aZ;
        int hand = this.field_70180_af.func_187225_a(SWINGING_HAND);
        this.field_110158_av = 0;
        this.field_82175_bq = false;
        this.field_184622_au = hand == 1 ? Hand.OFF_HAND : Hand.MAIN_HAND;
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // Hits are rejected on the client, after removal, before commit, outside the attack window
        // and after the death presentation has begun.
        if (this.field_70170_p.field_72995_K || this.removalCommitted || !isCommitted()) {
            return false;
        }
        if (!isAttackWindowOpen(this.field_70170_p.func_82737_E(), this.activeUntil)) {
            return false;
        }
        if (getPresentationPhase() != PHASE_ALIVE) {
            return false;
        }

        // For hostile tests, the passive system's allowance for the resolved attacker decides
        // whether this hit counts.
        LivingEntity livingResponsible = YamatoWoodClonePassiveSystem.resolveResponsibleKiller(source, this);
        if (isCommandHostileTest()
                && !YamatoWoodClonePassiveSystem.isCommandHostileTestDamageAllowed(livingResponsible, this)) {
            return false;
        }

        // getOwnerPlayer is null for hostile tests and for an offline owner; in either case the
        // legality check is skipped.
        ServerPlayerEntity owner = getOwnerPlayer();
        // Command-created clones skip the owner legality check.
        if (shouldEnforceOwnerDamageLegality(isCommandCreated())
                && livingResponsible != null && owner != null
                && (!YamatoWoodClonePassiveSystem.isLegalHostileImpact(source, owner)
                || !YamatoWoodClonePassiveSystem.isLegalHostileImpact(livingResponsible, owner))) {
            return false;
        }

        // Remember the attacker so a lethal hit can aim the retaliation at it.
        this.pendingResponsibleKiller = livingResponsible == null ? null : livingResponsible.func_110124_au();
        this.pendingKillerPosition = livingResponsible == null
                ? null
                : livingResponsible.func_213303_ch().func_72441_c(0.0D, livingResponsible.func_213302_cg() * 0.5D, 0.0D);

        // The superclass damage path runs the death override when health reaches zero, and that
        // override consumes the pending values. If the phase is still alive afterwards, the hit
        // was not lethal or was refused.
        boolean accepted = super.func_70097_a(source, amount);
        if (getPresentationPhase() == PHASE_ALIVE) {
            // Not killed: drop the pending attacker.
            this.pendingResponsibleKiller = null;
            this.pendingKillerPosition = null;
        }
        return accepted;
    }

    /**
     * Applies an already accepted damage amount directly to the clone's health and
     * starts the death presentation when it runs out. Returns whether it was applied.
     */
    public boolean applyAcceptedSubstitutionDamage(DamageSource source, float acceptedAmount) {
        // Same gates as the damage override, plus a non-null source and a finite, positive amount;
        // NaN, infinity, 0 and negatives are refused.
        if (source == null || !Float.isFinite(acceptedAmount) || acceptedAmount <= 0.0F
                || this.field_70170_p.field_72995_K || this.removalCommitted || !isCommitted()
                || !isAttackWindowOpen(this.field_70170_p.func_82737_E(), this.activeUntil)
                || getPresentationPhase() != PHASE_ALIVE) {
            return false;
        }

        LivingEntity livingResponsible = YamatoWoodClonePassiveSystem.resolveResponsibleKiller(source, this);
        if (isCommandHostileTest()
                && !YamatoWoodClonePassiveSystem.isCommandHostileTestDamageAllowed(livingResponsible, this)) {
            return false;
        }

        ServerPlayerEntity owner = getOwnerPlayer();
        if (shouldEnforceOwnerDamageLegality(isCommandCreated())
                && livingResponsible != null && owner != null
                && (!YamatoWoodClonePassiveSystem.isLegalHostileImpact(source, owner)
                || !YamatoWoodClonePassiveSystem.isLegalHostileImpact(livingResponsible, owner))) {
            return false;
        }

        this.pendingResponsibleKiller = livingResponsible == null ? null : livingResponsible.func_110124_au();
        this.pendingKillerPosition = livingResponsible == null
                ? null
                : livingResponsible.func_213303_ch().func_72441_c(0.0D, livingResponsible.func_213302_cg() * 0.5D, 0.0D);

        // The amount is taken straight off health. With 50 health, 20 leaves 30 and clears the
        // pending attacker; a following 30 leaves 0 and enters the death override with that
        // attacker pending.
        float remaining = this.func_110143_aJ() - acceptedAmount;
        if (remaining <= 0.0F) {
            // Health is not lowered to zero here, because the death override resets it to 1 for
            // the presentation.
            func_70645_a(source);
        } else {
            this.func_70606_j(remaining);
            // Sets the hurt timers the way a normal hit would, so the non-lethal hit still shows
            // its hurt effect.
            this.field_70737_aN = 10;
            this.field_70738_aO = 10;
            this.pendingResponsibleKiller = null;
            this.pendingKillerPosition = null;
        }
        return true;
    }

    @Override
    public void func_70645_a(DamageSource cause) {
        // Only the first lethal event of a committed, living server clone starts the presentation;
        // later calls return at the phase check.
        if (this.field_70170_p.field_72995_K || this.removalCommitted || !isCommitted()
                || getPresentationPhase() != PHASE_ALIVE) {
            return;
        }

        // When no attacker was pending, for example a death not routed through the damage gates
        // above, the killer is resolved from the cause here.
        if (this.pendingResponsibleKiller == null) {
            LivingEntity killer = YamatoWoodClonePassiveSystem.resolveResponsibleKiller(cause, this);
            if (killer != null) {
                this.pendingResponsibleKiller = killer.func_110124_au();
                this.pendingKillerPosition = killer.func_213303_ch().func_72441_c(0.0D, killer.func_213302_cg() * 0.5D, 0.0D);
            }
        }

        // KILLER is written only when a killer is known, otherwise it keeps its earlier value,
        // which is "" unless loaded otherwise.
        if (this.pendingResponsibleKiller != null) {
            this.field_70180_af.func_187227_b(KILLER, this.pendingResponsibleKiller.toString());
        }

        Vector3d target = this.pendingKillerPosition;
        if (target == null) {
            // No known killer: aim the arm in front of the clone.
            float yaw = this.field_70180_af.func_187225_a(SNAPSHOT_BODY_YAW);
            double radians = Math.toRadians(yaw);
            Vector3d origin = getRetaliationOrigin();
            target = origin.func_72441_c(-Math.sin(radians) * 1.5D, 1.0D, Math.cos(radians) * 1.5D);
        }
        this.field_70180_af.func_187227_b(ARM_TARGET, encodeSyncedVector(target));
        // Entering the wood phase with the counter at 0 lets advanceKilledPresentation take over
        // from the next living update.
        this.field_70180_af.func_187227_b(PRESENTATION_PHASE, PHASE_WOOD_TRANSFORM);
        this.field_70180_af.func_187227_b(PHASE_TICKS, 0);
        // Health is set back to 1 and the death and hurt timers are zeroed, so the clone keeps
        // living through the scripted phases. Gravity and motion stay off so it does not drop or
        // slide.
        this.func_70606_j(1.0F);
        this.field_70725_aQ = 0;
        this.field_70737_aN = 0;
        this.field_70738_aO = 0;
        this.func_189654_d(true);
        this.func_213317_d(Vector3d.field_186680_a);
        this.pendingResponsibleKiller = null;
        this.pendingKillerPosition = null;
    }

    /**
     * Refreshes the arm target first, then counts one update and switches phase when the count
     * reaches that phase's length. For example, on the tenth update after death the counter hits
     * 10, the arm phase starts at 0 and the retaliation is posted.
     */
    private void advanceKilledPresentation() {
        int phase = getPresentationPhase();
        if (phase == PHASE_WOOD_TRANSFORM || phase == PHASE_ARM_EMERGENCE) {
            refreshArmPresentationTarget();
        }

        int ticks = getPhaseTicks() + 1;
        this.field_70180_af.func_187227_b(PHASE_TICKS, ticks);

        if (phase == PHASE_WOOD_TRANSFORM && ticks >= WOOD_TRANSFORM_TICKS) {
            this.field_70180_af.func_187227_b(PRESENTATION_PHASE, PHASE_ARM_EMERGENCE);
            this.field_70180_af.func_187227_b(PHASE_TICKS, 0);
            // Posted after the phase switch and exactly once, guarded by retaliationPosted.
            postRetaliationOnce();
        } else if (phase == PHASE_ARM_EMERGENCE && ticks >= ARM_EMERGENCE_TICKS) {
            this.field_70180_af.func_187227_b(PRESENTATION_PHASE, PHASE_FADE);
            this.field_70180_af.func_187227_b(PHASE_TICKS, 0);
        } else if (phase == PHASE_FADE && ticks >= FADE_TICKS) {
            // A hostile-test clone whose retaliation arm is still alive pins the counter at
            // FADE_TICKS. Fade progress therefore stays at 1 and the removal check runs again on
            // every update until the arm is gone.
            if (isCommandHostileTest() && hasLiveHostileTestRetaliation()) {
                // Stay invisible until the retaliation arm has finished.
                this.field_70180_af.func_187227_b(PHASE_TICKS, FADE_TICKS);
                this.func_82142_c(true);
                return;
            }
            // Reached on the eighth fade update, or as soon as a hostile test's arm is no longer
            // found.
            removePresentation();
        }
    }

    /**
     * Whether a retaliation arm owned by this clone is still alive nearby.
     */
    private boolean hasLiveHostileTestRetaliation() {
        // Without a committed controller from the retaliation event, no arm is looked for and the
        // clone removes itself normally.
        if (!this.retaliationControllerCommitted || !(this.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        // The search box is the clone's bounding box grown 64 blocks in every direction, and an
        // arm counts only if its jutsu owner UUID is this clone's UUID.
        double searchRadius = 64.0D;
        return !this.field_70170_p.func_175647_a(
                SenjuJutsuEntities.WoodArmExtensionEntity.class,
                this.func_174813_aQ().func_186662_g(searchRadius),
                arm -> arm != null && !arm.field_70128_L
                        && arm.isWoodCloneRetaliation()
                        && this.func_110124_au().equals(arm.getJutsuOwnerUuid()))
                .isEmpty();
    }

    /**
     * Every early return below leaves ARM_TARGET at its last value, so the arm keeps pointing
     * where it last aimed.
     */
    private void refreshArmPresentationTarget() {
        if (!(this.field_70170_p instanceof ServerWorld)) {
            return;
        }
        UUID killerId = getResponsibleKillerUUID();
        if (killerId == null) {
            return;
        }
        Entity candidate = ((ServerWorld) this.field_70170_p).func_217461_a(killerId);
        if (!(candidate instanceof LivingEntity)) {
            return;
        }
        LivingEntity killer = (LivingEntity) candidate;
        // For hostile tests the clone itself must be allowed to hit the killer, and the killer
        // must be the test target. Otherwise the online owner must be; with the owner offline,
        // nothing updates.
        LivingEntity retaliationAuthority = isCommandHostileTest() ? this : getOwnerPlayer();
        if (retaliationAuthority == null || !killer.func_70089_S() || killer.field_70128_L
                || killer.field_70170_p != this.field_70170_p
                || (isCommandHostileTest() && !isHostileTestTarget(killer))
                || !YamatoWoodClonePassiveSystem.isLegalHostileImpact(retaliationAuthority, killer)) {
            return;
        }
        Vector3d target = killer.func_213303_ch().func_72441_c(0.0D, killer.func_213302_cg() * 0.5D, 0.0D);
        Vector3d origin = getRetaliationOrigin();
        // Targets more than 24 blocks from the origin are ignored, compared with squared distance.
        // A killer 30 blocks away gives 900 > 576, so the target is not moved.
        double maxRange = 24.0D;
        if (!isFinite(target) || !isFinite(origin) || origin.func_72436_e(target) > maxRange * maxRange) {
            return;
        }
        // Steering applies only in the arm phase after the event is posted. On the update that
        // leaves the wood phase, this method still sees the wood phase, so the target snaps once
        // and steering begins on the next update.
        if (getPresentationPhase() == PHASE_ARM_EMERGENCE && this.retaliationPosted) {
            // Steer the arm toward the moving killer instead of snapping to it.
            WoodArmBranchGeometry.TrackingStep step = WoodArmBranchGeometry.steerTrackingPoint(
                    origin, getArmPresentationTarget(), target,
                    this.presentationAimVelocity, maxRange);
            this.presentationAimVelocity = step.getVelocity();
            target = step.getPoint();
        } else {
            this.presentationAimVelocity = Vector3d.field_186680_a;
        }
        this.field_70180_af.func_187227_b(ARM_TARGET, encodeSyncedVector(target));
    }

    private void postRetaliationOnce() {
        if (this.retaliationPosted || this.field_70170_p.field_72995_K
                || this.removalCommitted || !isCommitted()) {
            return;
        }
        // The flag is set before posting, so any call made while the event is being handled
        // returns early. If the owner UUID cannot be parsed, the flag is still set but no event is
        // posted.
        this.retaliationPosted = true;
        UUID ownerId = getAppearanceOwnerUUID();
        if (ownerId != null) {
            YamatoWoodCloneRetaliationEvent event = new YamatoWoodCloneRetaliationEvent(
                    this, ownerId, getResponsibleKillerUUID(), getRetaliationOrigin());
            MinecraftForge.EVENT_BUS.post(event);
            // Handlers set the committed result while the event is posted, so it is read
            // immediately after the post returns.
            this.retaliationControllerCommitted = event.wasRetaliationCommitted();
        }
    }

    public void dismissWithoutRetaliation() {
        // Does nothing on the client and does nothing once the death presentation runs, so the
        // window closing cannot cut short a retaliation already in progress.
        if (this.field_70170_p.field_72995_K) {
            return;
        }
        if (isDeathPresentationActive()) {
            return;
        }
        this.retaliationPosted = true;
        removePresentation();
    }

    /**
     * Whether this clone is alive, not yet committed, still in its first phase and
     * its owner is online in the same world.
     */
    public boolean canCommitSubstitution() {
        // The clone must be alive on the server, uncommitted, not removed and still in
        // PHASE_ALIVE.
        if (this.field_70170_p.field_72995_K || this.field_70128_L || this.removalCommitted
                || isCommitted() || getPresentationPhase() != PHASE_ALIVE || !func_70089_S()) {
            return false;
        }
        ServerPlayerEntity owner = getAppearanceOwnerPlayer();
        return owner != null && owner.func_70089_S() && owner.field_70170_p == this.field_70170_p;
    }

    public boolean commitSubstitution(long activeUntil) {
        // activeUntil must be later than the current game time. At game time 1000, passing 1000 is
        // refused and passing 1040 opens a 40-update window.
        if (!canCommitSubstitution() || !isAttackWindowOpen(this.field_70170_p.func_82737_E(), activeUntil)) {
            return false;
        }
        this.activeUntil = activeUntil;
        // Committing is one-way: once COMMITTED is true, canCommitSubstitution and the command
        // markers refuse.
        this.field_70180_af.func_187227_b(COMMITTED, Boolean.TRUE);
        return true;
    }

    /**
     * Marks this clone as created by a command. Only possible before it is committed.
     */
    public boolean markCommandCreated() {
        // Command flags can only be set on a live server clone before commit.
        if (this.field_70170_p.field_72995_K || this.field_70128_L
                || this.removalCommitted || isCommitted()) {
            return false;
        }
        this.field_70180_af.func_187227_b(COMMAND_CREATED, Boolean.TRUE);
        return true;
    }

    /**
     * Marks this clone as a command-created hostile test aimed at the given player.
     */
    public boolean markCommandHostileTest(ServerPlayerEntity target) {
        // The target must be alive and in the same world as the clone at the moment of marking.
        if (target == null || target.field_70170_p != this.field_70170_p || !target.func_70089_S()
                || this.field_70170_p.field_72995_K || this.field_70128_L
                || this.removalCommitted || isCommitted()) {
            return false;
        }
        // Sets COMMAND_CREATED as well, so isCommandHostileTest becomes true and the owner
        // legality checks are skipped.
        this.field_70180_af.func_187227_b(COMMAND_CREATED, Boolean.TRUE);
        this.field_70180_af.func_187227_b(HOSTILE_TEST_TARGET, target.func_110124_au().toString());
        return true;
    }

    public boolean isCommandCreated() {
        return this.field_70180_af.func_187225_a(COMMAND_CREATED);
    }

    public boolean isCommandHostileTest() {
        // A target string that fails to parse makes this false even on a command-created clone.
        return isCommandCreated() && getHostileTestTargetUUID() != null;
    }

    @Nullable
    public UUID getHostileTestTargetUUID() {
        return parseOptionalUuid(this.field_70180_af.func_187225_a(HOSTILE_TEST_TARGET));
    }

    public boolean isHostileTestTarget(@Nullable Entity entity) {
        UUID targetId = getHostileTestTargetUUID();
        // The entity must also be in the clone's world; a matching UUID in another dimension does
        // not count.
        return targetId != null && entity != null
                && targetId.equals(entity.func_110124_au())
                && entity.field_70170_p == this.field_70170_p;
    }

    static boolean isAttackWindowOpen(long now, long activeUntil) {
        // Strictly less than: the window is already closed at the tick equal to activeUntil.
        return now < activeUntil;
    }

    /**
     * Command-created clones skip the owner damage legality checks.
     */
    static boolean shouldEnforceOwnerDamageLegality(boolean commandCreated) {
        return !commandCreated;
    }

    public boolean isCommitted() {
        return this.field_70180_af.func_187225_a(COMMITTED);
    }

    public void discardProvisional() {
        // Only an uncommitted clone on the server can be dropped this way; committed clones end
        // through dismissal, death or owner cleanup.
        if (this.field_70170_p.field_72995_K || isCommitted()) {
            return;
        }
        this.retaliationPosted = true;
        removePresentation();
    }

    public boolean isDeathPresentationActive() {
        // True from the wood phase until removal starts.
        return getPresentationPhase() != PHASE_ALIVE && !this.removalCommitted;
    }

    /**
     * Works whether or not the clone is committed. Hostile-test arms are cancelled and the
     * controller flag cleared before removal, and retaliationPosted blocks any later event.
     */
    public void discardForOwnerCleanup() {
        if (this.field_70170_p.field_72995_K) {
            return;
        }
        this.retaliationPosted = true;
        cancelHostileTestRetaliations();
        this.retaliationControllerCommitted = false;
        removePresentation();
    }

    private void cancelHostileTestRetaliations() {
        // Only hostile-test clones cancel arms; retaliation arms from other clones are left to
        // run.
        if (!isCommandHostileTest() || this.field_70170_p == null || this.field_70170_p.field_72995_K) {
            return;
        }
        double searchRadius = 64.0D;
        // Same 64-block search and ownership match as hasLiveHostileTestRetaliation. Each matching
        // arm is cancelled immediately.
        List<SenjuJutsuEntities.WoodArmExtensionEntity> controllers = new ArrayList<>(
                this.field_70170_p.func_175647_a(
                        SenjuJutsuEntities.WoodArmExtensionEntity.class,
                        this.func_174813_aQ().func_186662_g(searchRadius),
                        arm -> arm != null && !arm.field_70128_L && arm.isWoodCloneRetaliation()
                                && this.func_110124_au().equals(arm.getJutsuOwnerUuid())));
        for (SenjuJutsuEntities.WoodArmExtensionEntity controller : controllers) {
            controller.cancelImmediately();
        }
        this.retaliationControllerCommitted = false;
    }

    private void removePresentation() {
        if (this.removalCommitted) {
            return;
        }
        // Both flags are set before the world removal, so onRemovedFromWorld sees this as the
        // clone's own removal and the per-tick logic stops.
        this.removalCommitted = true;
        this.intentionalWorldRemoval = true;
        this.func_213317_d(Vector3d.field_186680_a);
        YamatoWoodClonePassiveSystem.onCommandCloneRemoved(this);
        this.func_70106_y();
    }

    @Override
    public void onRemovedFromWorld() {
        // Runs for every removal, including the clone's own. The command-clone notice and
        // hostile-test cancellation therefore run here too, even after removePresentation already
        // ran them.
        super.onRemovedFromWorld();
        YamatoWoodClonePassiveSystem.onCommandCloneRemoved(this);
        cancelHostileTestRetaliations();
        // The external-removal notice is server-only and fires at most once, and only when
        // removePresentation did not start the removal.
        if (this.field_70170_p == null || this.field_70170_p.field_72995_K
                || this.intentionalWorldRemoval || this.externalRemovalNotified) {
            return;
        }
        // Removed by something other than removePresentation(): end without retaliation.
        this.externalRemovalNotified = true;
        this.removalCommitted = true;
        this.retaliationPosted = true;
        YamatoWoodClonePassiveSystem.onCloneRemovedExternally(this);
    }

    @Nullable
    public UUID getWoodCloneOwnerUUID() {
        // Hostile tests have no wood-clone owner, even though they keep an appearance owner.
        return isCommandHostileTest() ? null : getAppearanceOwnerUUID();
    }

    @Nullable
    public UUID getAppearanceOwnerUUID() {
        return parseOptionalUuid(this.field_70180_af.func_187225_a(OWNER));
    }

    @Nullable
    public UUID getCommandCleanupOwnerUUID() {
        // For hostile tests, cleanup is keyed to the targeted player instead of the appearance
        // owner.
        UUID hostileTarget = getHostileTestTargetUUID();
        return hostileTarget == null ? getAppearanceOwnerUUID() : hostileTarget;
    }

    @Nullable
    public ServerPlayerEntity getOwnerPlayer() {
        // Null for hostile tests, so owner-based legality checks and retaliation authority do not
        // apply to them.
        return isCommandHostileTest() ? null : getAppearanceOwnerPlayer();
    }

    @Nullable
    public ServerPlayerEntity getAppearanceOwnerPlayer() {
        if (!(this.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        UUID ownerId = getAppearanceOwnerUUID();
        // Looks the owner up in the server's player list, so it is null when the owner is offline
        // and null on the client.
        return ownerId == null ? null : ((ServerWorld) this.field_70170_p).func_73046_m()
                .func_184103_al().func_177451_a(ownerId);
    }

    @Nullable
    public UUID getResponsibleKillerUUID() {
        return parseOptionalUuid(this.field_70180_af.func_187225_a(KILLER));
    }

    public Vector3d getRetaliationOrigin() {
        return decodeSyncedVector(this.field_70180_af.func_187225_a(ORIGIN));
    }

    public Vector3d getArmPresentationTarget() {
        return decodeSyncedVector(this.field_70180_af.func_187225_a(ARM_TARGET));
    }

    @Nullable
    public GameProfile getAppearanceProfile() {
        CompoundNBT compound = this.field_70180_af.func_187225_a(APPEARANCE_PROFILE);
        // An empty compound, the default before configure or load, yields null. Otherwise the
        // profile is read from a copy of the synced compound.
        return compound == null || compound.isEmpty() ? null : NBTUtil.func_152459_a(compound.func_74737_b());
    }

    public boolean isSlimModel() {
        return this.field_70180_af.func_187225_a(SLIM_MODEL);
    }

    public int getSkinPartsMask() {
        // Masked on read as well, so a bad synced value cannot set bits beyond the low seven.
        return this.field_70180_af.func_187225_a(SKIN_PARTS).intValue() & ALL_SKIN_PARTS;
    }

    @Override
    public HandSide func_184591_cq() {
        // 1 in PRIMARY_HAND means left; any other value reads as right.
        return this.field_70180_af.func_187225_a(PRIMARY_HAND).intValue() == 1 ? HandSide.LEFT : HandSide.RIGHT;
    }

    public int getPresentationPhase() {
        return this.field_70180_af.func_187225_a(PRESENTATION_PHASE);
    }

    public int getPhaseTicks() {
        return this.field_70180_af.func_187225_a(PHASE_TICKS);
    }

    public int getSnapshotArmPose(Hand hand) {
        return this.field_70180_af.func_187225_a(hand == Hand.OFF_HAND ? OFF_ARM_POSE : MAIN_ARM_POSE);
    }

    public float getSnapshotAnimationAge() {
        // Stored as an int; negative values are floored to 0 before being returned as a float.
        return Math.max(0, this.field_70180_af.func_187225_a(SNAPSHOT_ANIMATION_AGE));
    }

    public CompoundNBT getModeVisualSnapshot() {
        // Returns a copy, so callers can edit it without changing the synced compound.
        return this.field_70180_af.func_187225_a(MODE_VISUALS).func_74737_b();
    }

    public boolean hasModeVisual(String statusId) {
        return PlayerCloneModeVisualSnapshot.hasMode(this.field_70180_af.func_187225_a(MODE_VISUALS), statusId);
    }

    public boolean shouldRenderSnapshotDefaultEyes() {
        return PlayerCloneModeVisualSnapshot.shouldRenderDefaultEyes(this.field_70180_af.func_187225_a(MODE_VISUALS));
    }

    public int getSnapshotEyeHeightStep() {
        return PlayerCloneModeVisualSnapshot.getEyeHeightStep(this.field_70180_af.func_187225_a(MODE_VISUALS));
    }

    public float getSnapshotRockArmorRatio() {
        return PlayerCloneModeVisualSnapshot.getRockArmorRatio(this.field_70180_af.func_187225_a(MODE_VISUALS));
    }

    public float getSnapshotTenseiganIntensity() {
        return PlayerCloneModeVisualSnapshot.getTenseiganIntensity(this.field_70180_af.func_187225_a(MODE_VISUALS));
    }

    public int getSnapshotTenseiganOrbMask() {
        return PlayerCloneModeVisualSnapshot.getTenseiganOrbMask(this.field_70180_af.func_187225_a(MODE_VISUALS));
    }

    public float getSnapshotTenseiganOrbAlpha(int orbIndex) {
        return PlayerCloneModeVisualSnapshot.getTenseiganOrbAlpha(this.field_70180_af.func_187225_a(MODE_VISUALS), orbIndex);
    }

    public float getWoodProgress(float partialTicks) {
        // These three wrap the static helpers using the synced phase and counter, and partialTicks
        // smooths the value between updates.
        return woodProgressFor(getPresentationPhase(), getPhaseTicks(), partialTicks);
    }

    public float getArmEmergenceProgress(float partialTicks) {
        return armProgressFor(getPresentationPhase(), getPhaseTicks(), partialTicks);
    }

    public float getFadeProgress(float partialTicks) {
        return fadeProgressFor(getPresentationPhase(), getPhaseTicks(), partialTicks);
    }

    /**
     * Returns 0 before the wood phase, 1 after it, and in between (ticks + partial) / 10 clamped.
     * For example, counter 4 and partial 0.5 give 0.45.
     */
    public static float woodProgressFor(int phase, int phaseTicks, float partialTicks) {
        if (phase < PHASE_WOOD_TRANSFORM) {
            return 0.0F;
        }
        if (phase > PHASE_WOOD_TRANSFORM) {
            return 1.0F;
        }
        return MathHelper.func_76131_a((phaseTicks + partialTicks) / WOOD_TRANSFORM_TICKS, 0.0F, 1.0F);
    }

    /**
     * Same shape over 12 updates: counter 6 with partial 0 gives 0.5, and any phase past the arm
     * phase gives 1.
     */
    public static float armProgressFor(int phase, int phaseTicks, float partialTicks) {
        if (phase < PHASE_ARM_EMERGENCE) {
            return 0.0F;
        }
        if (phase > PHASE_ARM_EMERGENCE) {
            return 1.0F;
        }
        return MathHelper.func_76131_a((phaseTicks + partialTicks) / ARM_EMERGENCE_TICKS, 0.0F, 1.0F);
    }

    /**
     * No upper-phase case is needed because fade is last. The pinned hostile-test counter of 8
     * keeps this at 1.
     */
    public static float fadeProgressFor(int phase, int phaseTicks, float partialTicks) {
        if (phase < PHASE_FADE) {
            return 0.0F;
        }
        return MathHelper.func_76131_a((phaseTicks + partialTicks) / FADE_TICKS, 0.0F, 1.0F);
    }

    /**
     * Returns an empty list when the snapshot has no item list, skips stacks that read back empty,
     * and returns a read-only list.
     */
    public List<ItemStack> getBodyItemSnapshots() {
        CompoundNBT snapshot = this.field_70180_af.func_187225_a(BODY_ITEMS);
        if (snapshot == null || !snapshot.func_150297_b("items", TAG_LIST)) {
            return Collections.emptyList();
        }
        ListNBT savedItems = snapshot.func_150295_c("items", TAG_COMPOUND);
        List<ItemStack> items = new ArrayList<>(savedItems.size());
        for (int index = 0; index < savedItems.size(); index++) {
            ItemStack stack = ItemStack.func_199557_a(savedItems.func_150305_b(index));
            if (!stack.func_190926_b()) {
                items.add(stack);
            }
        }
        return Collections.unmodifiableList(items);
    }

    /**
     * Each non-empty slot is stored under its slot name from a copy of the stack; empty slots have
     * no key.
     */
    private void snapshotOwnerEquipment(ServerPlayerEntity owner) {
        CompoundNBT equipment = new CompoundNBT();
        for (EquipmentSlotType slot : EquipmentSlotType.values()) {
            ItemStack stack = owner.func_184582_a(slot);
            if (!stack.func_190926_b()) {
                equipment.func_218657_a(slot.func_188450_d(), stack.func_77946_l().func_77955_b(new CompoundNBT()));
            }
        }
        this.field_70180_af.func_187227_b(VISUAL_EQUIPMENT, equipment);
    }

    /**
     * Equipment copied from the owner at spawn, used for rendering.
     */
    public ItemStack getVisualEquipment(EquipmentSlotType slot) {
        CompoundNBT equipment = this.field_70180_af.func_187225_a(VISUAL_EQUIPMENT);
        // A null slot, or a slot with no stored compound, gives the empty stack.
        if (slot == null || equipment == null || !equipment.func_150297_b(slot.func_188450_d(), TAG_COMPOUND)) {
            return ItemStack.field_190927_a;
        }
        return ItemStack.func_199557_a(equipment.func_74775_l(slot.func_188450_d()));
    }

    /**
     * On the client, shows the owner's copied equipment where there is any.
     */
    @Override
    public ItemStack func_184582_a(EquipmentSlotType slot) {
        // On the client, the copied equipment wins whenever it has an item for that slot; the
        // server always uses the real equipment.
        if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
            ItemStack visual = getVisualEquipment(slot);
            if (!visual.func_190926_b()) {
                return visual;
            }
        }
        return super.func_184582_a(slot);
    }

    /**
     * On the client, the item-use state comes from the owner's snapshot so held
     * item poses render as they were.
     */
    @Override
    public boolean func_184587_cr() {
        // On the client, the clone counts as using an item whenever the snapshot recorded an
        // active hand, 0 or 1.
        return this.field_70170_p != null && this.field_70170_p.field_72995_K
                ? this.field_70180_af.func_187225_a(ACTIVE_HAND_SNAPSHOT) >= 0
                : super.func_184587_cr();
    }

    @Override
    public Hand func_184600_cs() {
        // The snapshot hand is used only when one was recorded; otherwise the superclass answers.
        if (this.field_70170_p != null && this.field_70170_p.field_72995_K
                && this.field_70180_af.func_187225_a(ACTIVE_HAND_SNAPSHOT) >= 0) {
            return this.field_70180_af.func_187225_a(ACTIVE_HAND_SNAPSHOT) == 1 ? Hand.OFF_HAND : Hand.MAIN_HAND;
        }
        return super.func_184600_cs();
    }

    /**
     * On the client, the item in use is the one held in the snapshot's active hand.
     */
    @Override
    public ItemStack func_184607_cu() {
        // On the client, the item in use is whatever the clone holds in the snapshot's active
        // hand.
        if (this.field_70170_p != null && this.field_70170_p.field_72995_K && func_184587_cr()) {
            return func_184586_b(func_184600_cs());
        }
        return super.func_184607_cu();
    }

    @Override
    public int func_184605_cv() {
        // Both use counts come from the snapshot only while the client reports an active hand, and
        // they are floored at 0.
        return this.field_70170_p != null && this.field_70170_p.field_72995_K && func_184587_cr()
                ? Math.max(0, this.field_70180_af.func_187225_a(ITEM_USE_COUNT_SNAPSHOT))
                : super.func_184605_cv();
    }

    @Override
    public int func_184612_cw() {
        return this.field_70170_p != null && this.field_70170_p.field_72995_K
                && func_184587_cr()
                ? Math.max(0, this.field_70180_af.func_187225_a(ITEM_USE_MAX_COUNT_SNAPSHOT))
                : super.func_184612_cw();
    }

    /**
     * An empty hand is EMPTY. The hand currently in use with a positive count gets its use-action
     * pose. A charged crossbow not being used, held while the owner is not swinging, is
     * CROSSBOW_HOLD. Anything else, including other use actions, is ITEM.
     */
    private static int snapshotArmPose(ServerPlayerEntity owner, Hand hand) {
        ItemStack stack = owner.func_184586_b(hand);
        if (stack.func_190926_b()) {
            return ARM_POSE_EMPTY;
        }
        if (owner.func_184600_cs() == hand && owner.func_184605_cv() > 0) {
            UseAction action = stack.func_77975_n();
            if (action == UseAction.BLOCK) {
                return ARM_POSE_BLOCK;
            }
            if (action == UseAction.BOW) {
                return ARM_POSE_BOW;
            }
            if (action == UseAction.SPEAR) {
                return ARM_POSE_SPEAR;
            }
            if (action == UseAction.CROSSBOW) {
                return ARM_POSE_CROSSBOW_CHARGE;
            }
        } else if (!owner.field_82175_bq
                && stack.func_77973_b() == Items.field_222114_py
                && CrossbowItem.func_220012_d(stack)) {
            return ARM_POSE_CROSSBOW_HOLD;
        }
        return ARM_POSE_ITEM;
    }

    private void snapshotOwnerBodyItems(ServerPlayerEntity owner) {
        ListNBT items = new ListNBT();
        // Scans the main inventory in slot order and stops once 8 stacks are stored. If nine slots
        // match, the ninth is never reached.
        for (int slot = 0; slot < owner.field_71071_by.field_70462_a.size() && items.size() < MAX_BODY_ITEM_SNAPSHOTS; slot++) {
            // The selected hotbar slot is skipped, since that item already shows as the held item.
            if (slot == owner.field_71071_by.field_70461_c) {
                continue;
            }
            ItemStack stack = owner.field_71071_by.field_70462_a.get(slot);
            ResourceLocation itemId = stack.func_190926_b()
                    ? null
                    : ForgeRegistries.ITEMS.getKey(stack.func_77973_b());
            // Empty stacks, unregistered items, other namespaces and paths not in BODY_ITEM_IDS
            // are all skipped.
            if (itemId == null || !"iceeramen".equals(itemId.func_110624_b())
                    || !BODY_ITEM_IDS.contains(itemId.func_110623_a())) {
                continue;
            }
            // Full stack NBT is stored, and getBodyItemSnapshots rebuilds each stack from it.
            items.add(stack.func_77955_b(new CompoundNBT()));
        }
        CompoundNBT snapshot = new CompoundNBT();
        // The list is always written, even when empty, so getBodyItemSnapshots finds a list and
        // returns no items.
        snapshot.func_218657_a("items", items);
        this.field_70180_af.func_187227_b(BODY_ITEMS, snapshot);
    }

    @SuppressWarnings("unchecked")
    private static int snapshotSkinParts(PlayerEntity owner) {
        try {
            // Finds a static byte data parameter on PlayerEntity by its field name and reads the
            // owner's value for it, keeping the low seven bits. Any reflection or runtime failure
            // falls back to all bits set.
            Field field = ObfuscationReflectionHelper.findField(PlayerEntity.class, "field_184827_bp");
            DataParameter<Byte> parameter = (DataParameter<Byte>) field.get(null);
            return owner.func_184212_Q().func_187225_a(parameter) & ALL_SKIN_PARTS;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return ALL_SKIN_PARTS;
        }
    }

    private static boolean profileUsesSlimModel(GameProfile profile) {
        if (profile == null) {
            return false;
        }
        try {
            // Each "textures" property value is Base64-decoded to UTF-8 JSON and walked through
            // textures, SKIN and metadata. A "model" of "slim", in any letter case, returns true.
            for (Property property : profile.getProperties().get("textures")) {
                String decoded = new String(Base64.getDecoder().decode(property.getValue()), StandardCharsets.UTF_8);
                JsonElement parsed = new JsonParser().parse(decoded);
                if (!parsed.isJsonObject()) {
                    continue;
                }
                JsonObject textures = parsed.getAsJsonObject().getAsJsonObject("textures");
                JsonObject skin = textures == null ? null : textures.getAsJsonObject("SKIN");
                JsonObject metadata = skin == null ? null : skin.getAsJsonObject("metadata");
                if (metadata != null && metadata.has("model")
                        && "slim".equalsIgnoreCase(metadata.get("model").getAsString())) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
            // Malformed texture data counts as not slim.
        }
        return false;
    }

    @Nullable
    private static UUID parseOptionalUuid(String value) {
        // Null, empty and malformed strings all map to null, so callers only need a null check.
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException invalidPersistence) {
            return null;
        }
    }

    @Override
    public boolean func_213397_c(double distanceToClosestPlayer) {
        // Distance-based despawning is refused; only the lifecycle in this class removes the
        // clone.
        return false;
    }

    @Override
    public boolean func_70104_M() {
        // Not pushable, matching the position pinning in freezeAtOrigin.
        return false;
    }

    @Override
    public boolean func_70067_L() {
        // Stops being collidable once the death presentation starts, even though the entity is
        // kept alive until removal.
        return getPresentationPhase() == PHASE_ALIVE && super.func_70067_L();
    }

    @Override
    protected boolean func_146066_aG() {
        // No loot drops, in line with the zero drop chances set in the constructor.
        return false;
    }

    @Override
    protected int func_70693_a(PlayerEntity player) {
        // No experience is awarded to a player who kills the clone.
        return 0;
    }

    @Override
    protected void func_213354_a(DamageSource source, boolean attackedRecently) {
        // Drops nothing.
    }

    @Override
    protected void func_213333_a(DamageSource source, int looting, boolean recentlyHit) {
        // Drops nothing.
    }

    @Override
    public boolean func_184198_c(CompoundNBT compound) {
        // Returns false for the write used when storing the entity with its chunk, so the clone is
        // not persisted there. The additional-data methods below still define its NBT layout.
        return false;
    }

    @Override
    public void func_213281_b(CompoundNBT compound) {
        // Writes every synced value under its own key, plus the attack window and the retaliation
        // flag. The controller flag and the removal flags are not written.
        super.func_213281_b(compound);
        compound.func_74778_a("woodCloneOwner", this.field_70180_af.func_187225_a(OWNER));
        compound.func_74778_a("responsibleKiller", this.field_70180_af.func_187225_a(KILLER));
        compound.func_218657_a("appearanceProfile", this.field_70180_af.func_187225_a(APPEARANCE_PROFILE).func_74737_b());
        compound.func_218657_a("bodyItems", this.field_70180_af.func_187225_a(BODY_ITEMS).func_74737_b());
        compound.func_218657_a("visualEquipment", this.field_70180_af.func_187225_a(VISUAL_EQUIPMENT).func_74737_b());
        compound.func_218657_a("modeVisuals", this.field_70180_af.func_187225_a(MODE_VISUALS).func_74737_b());
        compound.func_74757_a("slimModel", isSlimModel());
        compound.func_74757_a("committed", isCommitted());
        compound.func_74757_a("commandCreated", isCommandCreated());
        compound.func_74778_a("hostileTestTarget", this.field_70180_af.func_187225_a(HOSTILE_TEST_TARGET));
        compound.func_74768_a("skinParts", getSkinPartsMask());
        compound.func_74768_a("primaryHand", func_184591_cq() == HandSide.LEFT ? 1 : 0);
        compound.func_74768_a("presentationPhase", getPresentationPhase());
        compound.func_74768_a("phaseTicks", getPhaseTicks());
        compound.func_74776_a("snapshotHeadYaw", this.field_70180_af.func_187225_a(SNAPSHOT_HEAD_YAW));
        compound.func_74776_a("snapshotBodyYaw", this.field_70180_af.func_187225_a(SNAPSHOT_BODY_YAW));
        compound.func_74776_a("snapshotPitch", this.field_70180_af.func_187225_a(SNAPSHOT_PITCH));
        compound.func_74776_a("snapshotSwingProgress", this.field_70180_af.func_187225_a(SNAPSHOT_SWING_PROGRESS));
        compound.func_74776_a("snapshotLimbSwing", this.field_70180_af.func_187225_a(SNAPSHOT_LIMB_SWING));
        compound.func_74776_a("snapshotLimbSwingAmount", this.field_70180_af.func_187225_a(SNAPSHOT_LIMB_SWING_AMOUNT));
        compound.func_74768_a("snapshotAnimationAge", this.field_70180_af.func_187225_a(SNAPSHOT_ANIMATION_AGE));
        compound.func_74768_a("mainArmPose", this.field_70180_af.func_187225_a(MAIN_ARM_POSE));
        compound.func_74768_a("offArmPose", this.field_70180_af.func_187225_a(OFF_ARM_POSE));
        compound.func_74768_a("swingingHand", this.field_70180_af.func_187225_a(SWINGING_HAND));
        compound.func_74768_a("activeHandSnapshot", this.field_70180_af.func_187225_a(ACTIVE_HAND_SNAPSHOT));
        compound.func_74768_a("itemUseCountSnapshot", this.field_70180_af.func_187225_a(ITEM_USE_COUNT_SNAPSHOT));
        compound.func_74768_a("itemUseMaxCountSnapshot", this.field_70180_af.func_187225_a(ITEM_USE_MAX_COUNT_SNAPSHOT));
        compound.func_74772_a("activeUntil", this.activeUntil);
        compound.func_74757_a("retaliationPosted", this.retaliationPosted);
        // Vectors are written as sub-compounds with x, y and z doubles, the same layout readVector
        // expects.
        putVector(compound, "origin", getRetaliationOrigin());
        putVector(compound, "armTarget", getArmPresentationTarget());
    }

    @Override
    public void func_70037_a(CompoundNBT compound) {
        // Each value is read back with a default or a sanitizing step, so a missing or corrupt key
        // cannot leave an out-of-range synced value.
        super.func_70037_a(compound);
        this.field_70180_af.func_187227_b(OWNER, compound.func_150297_b("woodCloneOwner", TAG_STRING)
                ? compound.func_74779_i("woodCloneOwner") : "");
        this.field_70180_af.func_187227_b(KILLER, compound.func_150297_b("responsibleKiller", TAG_STRING)
                ? compound.func_74779_i("responsibleKiller") : "");
        this.field_70180_af.func_187227_b(APPEARANCE_PROFILE, compound.func_150297_b("appearanceProfile", TAG_COMPOUND)
                ? compound.func_74775_l("appearanceProfile").func_74737_b() : new CompoundNBT());
        this.field_70180_af.func_187227_b(BODY_ITEMS, compound.func_150297_b("bodyItems", TAG_COMPOUND)
                ? compound.func_74775_l("bodyItems").func_74737_b() : new CompoundNBT());
        this.field_70180_af.func_187227_b(VISUAL_EQUIPMENT, compound.func_150297_b("visualEquipment", TAG_COMPOUND)
                ? compound.func_74775_l("visualEquipment").func_74737_b() : new CompoundNBT());
        this.field_70180_af.func_187227_b(MODE_VISUALS, compound.func_150297_b("modeVisuals", TAG_COMPOUND)
                ? compound.func_74775_l("modeVisuals").func_74737_b() : new CompoundNBT());
        this.field_70180_af.func_187227_b(SLIM_MODEL, compound.func_74767_n("slimModel"));
        this.field_70180_af.func_187227_b(COMMITTED, compound.func_74767_n("committed"));
        this.field_70180_af.func_187227_b(COMMAND_CREATED, compound.func_74767_n("commandCreated"));
        this.field_70180_af.func_187227_b(HOSTILE_TEST_TARGET, compound.func_150297_b("hostileTestTarget", TAG_STRING)
                ? compound.func_74779_i("hostileTestTarget") : "");
        this.field_70180_af.func_187227_b(SKIN_PARTS, compound.func_74762_e("skinParts") & ALL_SKIN_PARTS);
        this.field_70180_af.func_187227_b(PRIMARY_HAND, compound.func_74762_e("primaryHand") == 1 ? 1 : 0);
        // The phase is clamped to 0..3, so a saved 7 loads as the fade phase and a negative value
        // loads as alive.
        this.field_70180_af.func_187227_b(PRESENTATION_PHASE, MathHelper.func_76125_a(compound.func_74762_e("presentationPhase"), PHASE_ALIVE, PHASE_FADE));
        this.field_70180_af.func_187227_b(PHASE_TICKS, Math.max(0, compound.func_74762_e("phaseTicks")));
        // The yaws are replaced only when present, keeping their current values otherwise. A
        // missing pitch, by contrast, reads as 0.
        if (compound.func_74764_b("snapshotHeadYaw")) {
            this.field_70180_af.func_187227_b(SNAPSHOT_HEAD_YAW, compound.func_74760_g("snapshotHeadYaw"));
        }
        if (compound.func_74764_b("snapshotBodyYaw")) {
            this.field_70180_af.func_187227_b(SNAPSHOT_BODY_YAW, compound.func_74760_g("snapshotBodyYaw"));
        }
        this.field_70180_af.func_187227_b(SNAPSHOT_PITCH, compound.func_74760_g("snapshotPitch"));
        this.field_70180_af.func_187227_b(SNAPSHOT_SWING_PROGRESS, MathHelper.func_76131_a(compound.func_74760_g("snapshotSwingProgress"), 0.0F, 1.0F));
        this.field_70180_af.func_187227_b(SNAPSHOT_LIMB_SWING, compound.func_74760_g("snapshotLimbSwing"));
        this.field_70180_af.func_187227_b(SNAPSHOT_LIMB_SWING_AMOUNT, MathHelper.func_76131_a(compound.func_74760_g("snapshotLimbSwingAmount"), 0.0F, 1.0F));
        this.field_70180_af.func_187227_b(SNAPSHOT_ANIMATION_AGE, Math.max(0, compound.func_74762_e("snapshotAnimationAge")));
        // Unknown arm poses become EMPTY, and hand values other than 0 or 1 become -1, meaning
        // none.
        this.field_70180_af.func_187227_b(MAIN_ARM_POSE, requireArmPose(compound.func_74762_e("mainArmPose")));
        this.field_70180_af.func_187227_b(OFF_ARM_POSE, requireArmPose(compound.func_74762_e("offArmPose")));
        int swingingHand = compound.func_74762_e("swingingHand");
        this.field_70180_af.func_187227_b(SWINGING_HAND,
                swingingHand == 0 || swingingHand == 1 ? swingingHand : -1);
        int activeHand = compound.func_74762_e("activeHandSnapshot");
        this.field_70180_af.func_187227_b(ACTIVE_HAND_SNAPSHOT,
                activeHand == 0 || activeHand == 1 ? activeHand : -1);
        this.field_70180_af.func_187227_b(ITEM_USE_COUNT_SNAPSHOT,
                Math.max(0, compound.func_74762_e("itemUseCountSnapshot")));
        this.field_70180_af.func_187227_b(ITEM_USE_MAX_COUNT_SNAPSHOT,
                Math.max(0, compound.func_74762_e("itemUseMaxCountSnapshot")));
        // A missing key reads as 0, so at any game time of 0 or more the window counts as closed
        // and a committed alive clone is dismissed on its next update.
        this.activeUntil = compound.func_74763_f("activeUntil");
        this.retaliationPosted = compound.func_74767_n("retaliationPosted");

        // A missing or wrongly typed vector compound loads as (0, 0, 0).
        Vector3d origin = readVector(compound, "origin");
        Vector3d armTarget = readVector(compound, "armTarget");
        this.field_70180_af.func_187227_b(ORIGIN, encodeSyncedVector(origin));
        this.field_70180_af.func_187227_b(ARM_TARGET, encodeSyncedVector(armTarget));
    }

    private static void putVector(CompoundNBT compound, String key, Vector3d value) {
        // Same x, y and z layout as encodeSyncedVector, but stored under a key of the given
        // compound.
        CompoundNBT vector = new CompoundNBT();
        vector.func_74780_a("x", value.field_72450_a);
        vector.func_74780_a("y", value.field_72448_b);
        vector.func_74780_a("z", value.field_72449_c);
        compound.func_218657_a(key, vector);
    }

    private static Vector3d readVector(CompoundNBT compound, String key) {
        // Falls back to an empty compound, whose missing x, y and z read as 0.
        CompoundNBT vector = compound.func_150297_b(key, TAG_COMPOUND) ? compound.func_74775_l(key) : new CompoundNBT();
        return new Vector3d(vector.func_74769_h("x"), vector.func_74769_h("y"), vector.func_74769_h("z"));
    }

    static CompoundNBT encodeSyncedVector(Vector3d value) {
        CompoundNBT vector = new CompoundNBT();
        vector.func_74780_a("x", value.field_72450_a);
        vector.func_74780_a("y", value.field_72448_b);
        vector.func_74780_a("z", value.field_72449_c);
        return vector;
    }

    static Vector3d decodeSyncedVector(CompoundNBT vector) {
        // A null compound decodes to the zero vector; missing keys in a non-null compound also
        // read as 0.
        if (vector == null) {
            return Vector3d.field_186680_a;
        }
        return new Vector3d(vector.func_74769_h("x"), vector.func_74769_h("y"), vector.func_74769_h("z"));
    }

    private static int requireArmPose(int pose) {
        // Anything outside 0..6 becomes EMPTY; for example, 9 or -1 both load as 0.
        return pose >= ARM_POSE_EMPTY && pose <= ARM_POSE_CROSSBOW_HOLD ? pose : ARM_POSE_EMPTY;
    }

    private static boolean isFinite(Vector3d value) {
        // Null counts as not finite, so refreshArmPresentationTarget skips that update instead of
        // syncing NaN or infinite coordinates.
        return value != null
                && Double.isFinite(value.field_72450_a)
                && Double.isFinite(value.field_72448_b)
                && Double.isFinite(value.field_72449_c);
    }
}
