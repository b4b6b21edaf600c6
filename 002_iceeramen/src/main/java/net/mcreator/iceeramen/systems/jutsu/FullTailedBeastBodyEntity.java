/*
 * Keeps a large multipart beast body attached to its owner player, with all shared state held in
 * one synced NBT compound under STATE. On the server, updateAuthoritative turns the owner's
 * active-mode tag and movement into clip, timing, yaw, aim and crouch values, writes them back and
 * refreshes the parts. sample reads that compound on either side and blends clip changes and tail
 * layers into a pose. updateParts turns the pose's part boxes into world boxes for a fixed pool of
 * part entities, whose IDs follow the body's own. Dismissal stamps a tick, fades the body over 10
 * ticks and then removes it.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToDoubleBiFunction;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class FullTailedBeastBodyEntity extends Entity {

    /**
     * Fixed size of the part pool: updateParts throws if a rig yields more boxes, and the
     * constructor reserves one ID per part plus one for the body.
     */
    public static final int PART_COUNT = 128;

    /**
     * The tracking range of 192 matches the squared-distance check in func_70112_a.
     */
    public static final EntityType<FullTailedBeastBodyEntity> TYPE = EntityType.Builder
            .<FullTailedBeastBodyEntity>func_220322_a(FullTailedBeastBodyEntity::new, EntityClassification.MISC)
            .setCustomClientFactory(FullTailedBeastBodyEntity::new).func_200706_c()
            .func_220321_a(0.6F, 1.8F).setTrackingRange(192).setUpdateInterval(1)
            .setShouldReceiveVelocityUpdates(false).func_206830_a("full_tailed_beast_body");

    /**
     * Writers copy the current compound, edit the copy and store it back whole, so every read sees
     * one consistent snapshot.
     */
    private static final DataParameter<CompoundNBT> STATE;

    private final FullTailedBeastPartEntity[] parts = new FullTailedBeastPartEntity[PART_COUNT];
    /**
     * blendSource is the pose being faded out; lastDisplayed is the last pose sample returned and
     * becomes the next fade source.
     */
    private Map<String, AnimalPose.Channels> blendSource = Collections.emptyMap();
    private Map<String, AnimalPose.Channels> lastDisplayed = Collections.emptyMap();
    private Map<String, AnimalPose.Channels> tailBlendSource = Collections.emptyMap();
    /**
     * Tail-layer blend state, tracked apart from the whole-body blend so tails can ease between
     * layers while the clip stays the same.
     */
    private boolean sampledAuthoredTails;
    private String sampledTailLayer = "";
    private double tailBlendStart;
    private int tailBlendTicks = 6;
    /**
     * Clip name plus clip_tick identify one playback instance; the MIN_VALUE start forces the
     * first sample to register a new instance, with an empty source so nothing is blended.
     */
    private String sampledClip = "";
    private long sampledInstance = Long.MIN_VALUE;
    private double blendStart;
    private int blendTicks;
    private final FullTailedBeastLocomotion.Motion movement =
            new FullTailedBeastLocomotion.Motion();
    private final FullTailedBeastLocomotion.Facing serverFacing =
            new FullTailedBeastLocomotion.Facing();
    private final FullTailedBeastLocomotion.Facing clientFacing =
            new FullTailedBeastLocomotion.Facing();
    /**
     * Lets the crouch value step at most once per game tick, even if updateAuthoritative runs more
     * than once in that tick.
     */
    private long proceduralTick = Long.MIN_VALUE;
    /**
     * Action tick of a roar cut short by movement; because roaring requires a different tick, that
     * roar stays off even after the owner stands still.
     */
    private long interruptedRoarTick = Long.MIN_VALUE;
    /**
     * Union of the current world part boxes; null until updateParts has placed at least one box.
     */
    private AxisAlignedBB renderBounds;
    /**
     * Per-tick record of which route first claimed each damage key; cleared whenever the game time
     * changes.
     */
    private long damageTick = Long.MIN_VALUE;
    private final Map<String, Integer> damageRoutes = new HashMap<>();

    /**
     * Client-side interpolated presentation tick. When unset, presentation
     * time falls back to the world game time.
     */
    public static ToDoubleBiFunction<FullTailedBeastBodyEntity, Float> clientClock;

    static {
        TYPE.setRegistryName("iceeramen", "full_tailed_beast_body");
        STATE = EntityDataManager.func_187226_a(FullTailedBeastBodyEntity.class, DataSerializers.field_192734_n);
    }

    public FullTailedBeastBodyEntity(EntityType<? extends FullTailedBeastBodyEntity> type, World world) {
        super(type, world);
        this.field_70145_X = true;
        this.func_189654_d(true);
        for (int i = 0; i < parts.length; i++) parts[i] = new FullTailedBeastPartEntity(this, i);
        // Takes parts.length + 1 IDs from the shared counter: if getAndAdd returns 1000, the body
        // gets 1001 and the overridden setter gives parts 1002 to 1129.
        this.func_145769_d(field_213331_b.getAndAdd(parts.length + 1) + 1);
    }

    /**
     * The spawn packet is ignored; everything else arrives through STATE.
     */
    public FullTailedBeastBodyEntity(FMLPlayMessages.SpawnEntity packet, World world) {
        this(TYPE, world);
    }

    /**
     * An empty starting compound makes every getter return defaults until initialize stores real
     * values.
     */
    @Override
    protected void func_70088_a() { this.field_70180_af.func_187214_a(STATE, new CompoundNBT()); }
    /**
     * Both NBT hooks are empty, so the body keeps no state of its own outside STATE.
     */
    @Override
    protected void func_70037_a(CompoundNBT tag) {}
    @Override
    protected void func_213281_b(CompoundNBT tag) {}
    @Override
    public IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }
    @Override
    public boolean isMultipartEntity() { return true; }
    @Override
    public PartEntity<?>[] getParts() { return parts; }

    @Override
    public void func_145769_d(int id) {
        super.func_145769_d(id);
        // parts is still null if this runs before field initialisers, for example when called from
        // a superclass constructor.
        if (parts == null) return;
        // Parts occupy the ID range reserved directly after the body's own ID.
        for (int i = 0; i < parts.length; i++) if (parts[i] != null) parts[i].func_145769_d(id + i + 1);
    }

    /**
     * Builds a fresh state compound with the owner, beast, activation tick, seed and an idle clip
     * timed from activation, then resets facing and motion tracking to the owner's current yaw and
     * position.
     */
    public void initialize(ServerPlayerEntity owner, TailedBeastModeSystem.ActiveState activeMode) {
        CompoundNBT state = new CompoundNBT();
        state.func_186854_a("owner", owner.func_110124_au()); state.func_74768_a("owner_id", owner.func_145782_y());
        state.func_74778_a("beast", activeMode.getBeastId()); state.func_74772_a("activation", activeMode.getActivationGameTick());
        state.func_74772_a("seed", activeMode.getVisualSeed()); state.func_74778_a("clip", "idle");
        state.func_74772_a("clip_tick", activeMode.getActivationGameTick()); state.func_74776_a("rate", 1.0F);
        state.func_74776_a("yaw", owner.field_70177_z);
        field_70180_af.func_187227_b(STATE, state);
        serverFacing.reset(owner.field_70177_z);
        movement.initialize(field_70170_p.func_82737_E(), owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
        field_70177_z = owner.field_70177_z; func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
        field_70170_p.increaseMaxEntityRadius(64.0);
    }

    /**
     * Looks the owner up by numeric ID, then also requires a matching UUID, so a reused ID held by
     * another entity yields null.
     */
    public PlayerEntity getOwnerPlayer() {
        CompoundNBT state = field_70180_af.func_187225_a(STATE);
        Entity owner = field_70170_p.func_73045_a(state.func_74762_e("owner_id"));
        return owner instanceof PlayerEntity && state.func_186855_b("owner") && owner.func_110124_au().equals(state.func_186857_a("owner"))
                ? (PlayerEntity) owner : null;
    }
    public PlayerEntity getOwner() { return getOwnerPlayer(); }
    public UUID getOwnerUUID() { CompoundNBT state = field_70180_af.func_187225_a(STATE); return state.func_186855_b("owner") ? state.func_186857_a("owner") : null; }
    public String getBeastId() { return field_70180_af.func_187225_a(STATE).func_74779_i("beast"); }
    public long getActivationTick() { return field_70180_af.func_187225_a(STATE).func_74763_f("activation"); }
    public long getVisualSeed() { return field_70180_af.func_187225_a(STATE).func_74763_f("seed"); }
    public int getActionVariant() { return field_70180_af.func_187225_a(STATE).func_74762_e("variant"); }
    public FullTailedBeastRig profile() { return FullTailedBeastRig.of(getBeastId()); }
    /**
     * The server returns the synced yaw directly; the client seeds clientFacing from it on first
     * use, so sampling can run before the first client tick.
     */
    public float bodyYaw(float partial) {
        if (!field_70170_p.field_72995_K) return field_70180_af.func_187225_a(STATE).func_74760_g("yaw");
        if (!clientFacing.initialized()) {
            clientFacing.track(field_70170_p.func_82737_E(), field_70180_af.func_187225_a(STATE).func_74760_g("yaw"));
        }
        return clientFacing.sample(partial);
    }

    /**
     * Tag type 4 is a long, matching how dismiss stores its tick.
     */
    public boolean isDismissing() { return field_70180_af.func_187225_a(STATE).func_150297_b("dismiss", 4); }
    public long getDismissTick() { return field_70180_af.func_187225_a(STATE).func_74763_f("dismiss"); }
    /**
     * Fades linearly over 10 ticks: 5 ticks after dismissal p is 0.5 and the alpha is 0.5; from 10
     * ticks on it is 0.
     */
    public float dismissalAlpha(float partial) {
        if (!isDismissing()) return 1.0F;
        float p = MathHelper.func_76131_a(
                (float) (presentationTime(partial) - getDismissTick()) / 10.0F, 0.0F, 1.0F);
        return 1.0F - p;
    }
    public boolean interactive() {
        PlayerEntity owner = getOwnerPlayer();
        return !field_70128_L && !isDismissing() && owner != null && owner.func_70089_S() && !owner.field_70128_L;
    }
    /**
     * Runs once; it stamps the current game time and drops all part hitboxes at once, while
     * removal waits for the tick handler.
     */
    public void dismiss() {
        if (isDismissing()) return;
        CompoundNBT state = field_70180_af.func_187225_a(STATE).func_74737_b(); state.func_74772_a("dismiss", field_70170_p.func_82737_E());
        field_70180_af.func_187227_b(STATE, state);
        for (FullTailedBeastPartEntity part : parts) part.deactivate();
    }

    /**
     * Rejects hits while not interactive, without a server-side owner, with a null source or a
     * non-positive amount, or when either the actor or the direct entity is an owned interaction;
     * otherwise it passes the owner, actor, part index + 1 and a callback that applies the damage
     * to the owner.
     */
    public boolean forwardDamage(FullTailedBeastPartEntity part, DamageSource source, float amount) {
        PlayerEntity owner = getOwnerPlayer();
        if (!interactive() || !(owner instanceof ServerPlayerEntity) || source == null || amount <= 0.0F ||
                FullTailedBeastBodySystem.isOwnedInteraction(source.func_76346_g(), this) ||
                FullTailedBeastBodySystem.isOwnedInteraction(source.func_76364_f(), this)) return false;
        return FullTailedBeastBodySystem.withPartContact(owner, source.func_76346_g(), part.index() + 1,
                () -> owner.func_70097_a(source, amount));
    }

    /**
     * The first route to claim a key in a tick wins: if route 3 claims first, route 3 again
     * returns true and route 5 returns false. With neither entity present, the source's identity
     * hash keeps separate sourceless hits apart.
     */
    boolean claimDamage(DamageSource source, int route) {
        if (damageTick != field_70170_p.func_82737_E()) {
            damageRoutes.clear(); damageTick = field_70170_p.func_82737_E();
        }
        Entity direct = source.func_76364_f();
        Entity actor = source.func_76346_g();
        String key = source.func_76355_l() + ":" + (direct == null ? "none" : direct.func_110124_au()) +
                ":" + (actor == null ? "none" : actor.func_110124_au()) +
                (direct == null && actor == null ? ":" + System.identityHashCode(source) : "");
        Integer previous = damageRoutes.putIfAbsent(key, route);
        return previous == null || previous == route;
    }

    public void updateAuthoritative(CompoundNBT activeMode) {
        // Does nothing without a live owner match or once dismissal has started, so a dismissed
        // body keeps its last state.
        PlayerEntity owner = getOwnerPlayer(); if (owner == null || isDismissing()) return;
        CompoundNBT state = field_70180_af.func_187225_a(STATE).func_74737_b(); long now = field_70170_p.func_82737_E();
        long actionTick = activeMode.func_74763_f("action_tick"); int action = activeMode.func_74762_e("action");
        int actionVariant = activeMode.func_74762_e("action_variant");
        // The age is clamped at zero so an action tick ahead of now cannot give a negative age.
        int actionAge = (int) Math.max(0L, now - actionTick); String clip = "idle"; float rate = 1.0F; long clipTick = now;
        FullTailedBeastRig rig = profile();
        movement.sample(now, owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
        boolean flying = FullTailedBeastFlightSystem.isFlying(owner);
        boolean accelerated = !owner.func_233570_aj_() && !owner.func_70090_H() && !owner.func_180799_ab();
        // Action 1 is the roar, 2 the tailed beast bomb, 3 an attack.
        if (action == 1 && (movement.moving() ||
                (owner.func_225608_bj_() && !flying) || (accelerated && !rig.flies()))) {
            interruptedRoarTick = actionTick;
        }
        boolean roaring = action == 1 && actionTick != interruptedRoarTick &&
                actionAge < rig.roarDurationTicks(actionVariant);
        // The bomb holds for a fixed 112 ticks; attacks and roars use the lengths the rig gives
        // for the variant.
        boolean combatAction =
                (action == 2 && actionAge < 112) ||
                (action == 3 &&
                        actionAge < rig.attack(actionVariant).durationTicks) ||
                roaring;

        // The stored airborne flag is last tick's value, so jump_tick is set only on take-off and
        // landing_tick only on touchdown.
        if (accelerated && !state.func_74767_n("airborne")) state.func_74772_a("jump_tick", now);
        if (!accelerated && state.func_74767_n("airborne") && rig.hasClip("jump")) {
            state.func_74772_a("landing_tick", now);
        }
        if (combatAction) {
            clip = action == 2
                    ? "tailed_beast_bomb"
                    : action == 3 ?
                            rig.attack(actionVariant).clip :
                            rig.roarClip(actionVariant);
            clipTick = actionTick;
        } else {
            clip = rig.locomotionClip(movement.moving(), owner.func_70051_ag(), accelerated || flying);
            // The jump clip replays as a landing for 8 ticks after touchdown, and only on the
            // ground and not flying.
            boolean landing = !accelerated && !flying && rig.hasClip("jump") &&
                    state.func_150297_b("landing_tick", 4) &&
                    now - state.func_74763_f("landing_tick") < 8L;
            if (landing) clip = "jump";
            rate = "run".equals(clip) ? 1.4F
                    : "walk".equals(clip) ? owner.func_70051_ag() ? 1.75F : 1.25F
                    : "jump".equals(clip) ? 3.0F : 1.0F;
            // A clip that is unchanged keeps its old start tick, so locomotion loops continue
            // smoothly instead of restarting every tick.
            clipTick = "jump".equals(clip) ? state.func_74763_f(landing ? "landing_tick" : "jump_tick") :
                    (state.func_74779_i("clip").equals(clip) ? state.func_74763_f("clip_tick") : now);
            state.func_74757_a("landing", landing);
        }
        float targetYaw = owner.field_70177_z;
        boolean aiming = combatAction &&
                (action == 2 || action == 3);
        // During the first 80 ticks of a bomb and for a whole attack the body faces the owner's
        // yaw; otherwise it faces the direction of movement.
        boolean releaseAim = combatAction &&
                (action == 2 && actionAge <= 80 || action == 3);
        if (!releaseAim) targetYaw = movement.directionYaw(targetYaw);
        serverFacing.turn(now, targetYaw); state.func_74776_a("yaw", serverFacing.current());
        field_70177_z = state.func_74760_g("yaw");

        // Within the same clip instance the phase offset is recomputed from the elapsed ticks and
        // the old and new rate, so a rate change does not jump the pose; a new instance starts at
        // 0.
        double offset = clip.equals(state.func_74779_i("clip")) && clipTick == state.func_74763_f("clip_tick") ?
                FullTailedBeastLocomotion.phaseOffset(state.func_74769_h("phase_offset"),
                Math.max(0L, now - clipTick), state.func_74760_g("rate"), rate) : 0.0;
        state.func_74778_a("clip", clip); state.func_74772_a("clip_tick", clipTick); state.func_74776_a("rate", rate);
        state.func_74768_a("variant", actionVariant);
        state.func_74780_a("phase_offset", offset); state.func_74768_a("action", combatAction ? action : 0);
        state.func_74757_a("flying", flying); state.func_74757_a("airborne", accelerated);
        state.func_74757_a("aiming", aiming);
        state.func_74776_a("look_yaw", owner.field_70177_z); state.func_74776_a("look_pitch", owner.field_70125_A);
        // Crouch moves at most 0.25 per tick toward 0 or 1, so a full crouch or stand takes 4
        // ticks.
        float crouchTarget = owner.func_225608_bj_() && !flying && !combatAction ? 1.0F : 0.0F;
        if (proceduralTick != now) {
            float step = MathHelper.func_76131_a(
                    crouchTarget - state.func_74760_g("crouch"), -0.25F, 0.25F);
            state.func_74776_a("crouch", state.func_74760_g("crouch") + step);
            proceduralTick = now;
        }
        field_70180_af.func_187227_b(STATE, state);
        // Parts are placed after the new state is stored, so their boxes use this tick's pose and
        // yaw.
        func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
        updateParts();
    }

    private double presentationTime(float partial) {
        // The partial tick is clamped to [0, 1] before it reaches the client clock or the
        // game-time fallback.
        float p = Math.max(0.0F, Math.min(1.0F, partial));
        return field_70170_p.field_72995_K && clientClock != null ?
                clientClock.applyAsDouble(this, p) : field_70170_p.func_82737_E() + p;
    }

    public AnimalPose.Sample sample(float partial) {
        FullTailedBeastRig rig = profile(); CompoundNBT state = field_70180_af.func_187225_a(STATE); double time = presentationTime(partial);
        // An empty or unknown clip name falls back to idle rather than sampling nothing.
        String clip = state.func_74779_i("clip"); if (clip.isEmpty() || !rig.hasClip(clip)) clip = "idle";
        long clipTick = state.func_74763_f("clip_tick"); double age = Math.max(0.0, time - clipTick);
        // Ordinary clips run in seconds scaled by the rate: 30 ticks after clip_tick at rate 1.4
        // gives 1.5 × 1.4 = 2.1 seconds, plus the phase offset.
        double gameTime = "tailed_beast_bomb".equals(clip) ? rig.bombTime(age) :
                age / 20.0 * state.func_74760_g("rate") + state.func_74769_h("phase_offset");
        if (state.func_74762_e("action") == 3) {
            gameTime = rig.attack(state.func_74762_e("variant")).time(age);
        }
        if ("jump".equals(clip)) gameTime = state.func_74767_n("landing") ?
                rig.jumpLandingTime(age) : rig.jumpTime(age);
        Map<String, AnimalPose.Channels> targetMap = channels(rig.sample(clip, gameTime));
        // Aim yaw is the look yaw relative to the body, wrapped and then clamped to ±70 degrees;
        // pitch is clamped to ±60; both are 0 when not aiming.
        float yaw = state.func_74767_n("aiming") ? MathHelper.func_76131_a(
                MathHelper.func_76142_g(state.func_74760_g("look_yaw") -
                        bodyYaw(partial)), -70.0F, 70.0F) : 0.0F;
        float pitch = state.func_74767_n("aiming") ? MathHelper.func_76131_a(
                state.func_74760_g("look_pitch"), -60.0F, 60.0F) : 0.0F;
        FullTailedBeastPoseLayers.aimAndCrouch(rig, targetMap, yaw, pitch,
                state.func_74760_g("crouch"));
        // A new clip instance starts fading from the last displayed pose: 2 ticks for bomb or
        // attack, 10 ticks into or out of flying_idle, otherwise 4.
        if (!clip.equals(sampledClip) || clipTick != sampledInstance) {
            blendSource = lastDisplayed; blendStart = time;
            blendTicks = state.func_74762_e("action") == 2 ||
                    state.func_74762_e("action") == 3 ? 2 :
                    "flying_idle".equals(clip) || "flying_idle".equals(sampledClip) ? 10 : 4;
            sampledClip = clip; sampledInstance = clipTick;
        }
        // Smoothstep easing: a linear 0.25 becomes 0.25² × 2.5 = 0.15625.
        double blend = Math.max(0, Math.min(1, (time - blendStart) / Math.max(1, blendTicks)));
        if (!blendSource.isEmpty() && blend < 1) targetMap = FullTailedBeastRig.channelsBlend(
                blendSource, targetMap, blend * blend * (3 - 2 * blend));
        boolean authoredTailClip = rig.authoredAppendages(clip);
        boolean flyingTailPose = rig.flies() &&
                (state.func_74767_n("flying") || state.func_74767_n("airborne"));
        String tailLayer = flyingTailPose ? "flying_idle" : "idle";
        boolean tailLayerChanged = !sampledTailLayer.isEmpty() && !tailLayer.equals(sampledTailLayer);
        // The tail fade restarts when leaving a clip with authored tails or when the tail layer
        // switches, and lasts 10 ticks for a layer switch and 6 otherwise.
        if (!authoredTailClip && (sampledAuthoredTails || tailLayerChanged)) {
            tailBlendSource = lastDisplayed; tailBlendStart = time;
            tailBlendTicks = tailLayerChanged ? 10 : 6;
        }
        sampledAuthoredTails = authoredTailClip; sampledTailLayer = tailLayer;
        FullTailedBeastPoseLayers.tails(rig, targetMap, (time - getActivationTick()) / 20.0,
                flyingTailPose, authoredTailClip);
        double tailBlend = MathHelper.func_151237_a(
                (time - tailBlendStart) / tailBlendTicks, 0.0D, 1.0D);
        if (!authoredTailClip && !tailBlendSource.isEmpty() && tailBlend < 1.0D) {
            tailBlend = tailBlend * tailBlend * (3.0D - 2.0D * tailBlend);
            Map<String, AnimalPose.Channels> blended = FullTailedBeastRig.channelsBlend(
                    tailBlendSource, targetMap, tailBlend);
            // Only appendage bones take the tail blend, so body bones keep the clip blend already
            // applied.
            for (String bone : rig.appendageBones()) {
                targetMap.put(bone, blended.get(bone));
            }
        }
        // Since every call rewrites this and the blend fields, the partial-0 sampling in
        // updateParts also moves the fade state.
        lastDisplayed = targetMap;
        return rig.sample(targetMap);
    }

    /**
     * Builds an attack pose for a given age on the same pipeline, always aiming and at partial 1,
     * but it leaves the blend fields and lastDisplayed untouched.
     */
    AnimalPose.Sample attackSample(double age) {
        FullTailedBeastRig rig = profile();
        CompoundNBT state = field_70180_af.func_187225_a(STATE);
        FullTailedBeastRig.AttackProfile profile =
                rig.attack(state.func_74762_e("variant"));
        Map<String, AnimalPose.Channels> targetMap =
                channels(rig.sample(profile.clip, profile.time(age)));
        float yaw = MathHelper.func_76131_a(
                MathHelper.func_76142_g(state.func_74760_g("look_yaw") -
                        bodyYaw(1.0F)), -70.0F, 70.0F);
        float pitch = MathHelper.func_76131_a(
                state.func_74760_g("look_pitch"), -60.0F, 60.0F);
        FullTailedBeastPoseLayers.aimAndCrouch(rig, targetMap, yaw, pitch,
                state.func_74760_g("crouch"));
        // The absolute time is rebuilt from clip_tick so the existing whole-body fade still lines
        // up.
        double time = state.func_74763_f("clip_tick") + age;
        double blend = MathHelper.func_151237_a(
                (time - blendStart) / Math.max(1, blendTicks), 0.0D, 1.0D);
        if (!blendSource.isEmpty() && blend < 1.0D) targetMap =
                FullTailedBeastRig.channelsBlend(blendSource, targetMap,
                        blend * blend * (3.0D - 2.0D * blend));
        FullTailedBeastPoseLayers.tails(rig, targetMap,
                (time - getActivationTick()) / 20.0,
                rig.flies() && (state.func_74767_n("flying") || state.func_74767_n("airborne")),
                rig.authoredAppendages(profile.clip));
        return rig.sample(targetMap);
    }

    /**
     * Copies each channel's position, rotation and scale with clone, so the layer helpers can edit
     * the map without changing the rig's sample.
     */
    private static Map<String, AnimalPose.Channels> channels(
            AnimalPose.Sample sample) {
        Map<String, AnimalPose.Channels> result = new LinkedHashMap<>();
        for (Map.Entry<String, AnimalPose.Channels> entry : sample.channels.entrySet()) {
            AnimalPose.Channels source = entry.getValue();
            AnimalPose.Channels copy = new AnimalPose.Channels();
            copy.position = source.position.clone(); copy.rotation = source.rotation.clone();
            copy.scale = source.scale.clone(); result.put(entry.getKey(), copy);
        }
        return result;
    }

    private void updateParts() {
        // A body that is not interactive, or whose beast the rig does not support, keeps no
        // hitboxes.
        if (!interactive() || !FullTailedBeastRig.supports(getBeastId())) {
            for (FullTailedBeastPartEntity part : parts) part.deactivate(); return;
        }
        Collection<AxisAlignedBB> local = profile().partBounds(sample(0.0F)).values();
        if (local.size() > parts.length) throw new IllegalStateException(
                "Full beast anatomy exceeds fixed part capacity");
        int index = 0; renderBounds = null;
        // Each local box is moved to the body's position and yaw, filling parts in order and
        // growing renderBounds; unused parts are deactivated.
        for (AxisAlignedBB box : local) {
            AxisAlignedBB world = AnimalModelGeometry.toWorld(box, func_213303_ch(), 1.0F,
                    bodyYaw(1.0F), 0.0F, 0.0F);
            parts[index++].update(world); renderBounds = renderBounds == null ? world : renderBounds.func_111270_a(world);
        }
        while (index < parts.length) parts[index++].deactivate();
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_(); PlayerEntity owner = getOwnerPlayer();
        // While dismissing, only the server removes the body, 10 ticks after the dismiss tick; the
        // client just waits.
        if (isDismissing()) {
            if (!field_70170_p.field_72995_K && field_70170_p.func_82737_E() - getDismissTick() >= 10) func_70106_y();
            return;
        }
        // A missing or dead owner makes the server remove the body; the client returns without
        // changes.
        if (owner == null || owner.field_70128_L || !owner.func_70089_S()) { if (!field_70170_p.field_72995_K) func_70106_y(); return; }
        // The client follows the synced yaw and the owner's position and rebuilds its own parts,
        // while the server does this in updateAuthoritative.
        if (field_70170_p.field_72995_K) {
            clientFacing.track(field_70170_p.func_82737_E(), field_70180_af.func_187225_a(STATE).func_74760_g("yaw"));
            field_70177_z = clientFacing.current();
            func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
            updateParts();
        }
    }

    @Override public boolean func_70067_L() { return false; }
    @Override public boolean func_70104_M() { return false; }
    @Override public boolean func_241845_aY() { return false; }
    @Override public void func_70108_f(Entity entity) {}
    @Override public boolean func_241849_j(Entity other) { return false; }
    /**
     * Uses the part union widened by 2 once parts exist, and before that the default box widened
     * by 32.
     */
    @Override public AxisAlignedBB func_184177_bl() {
        return renderBounds == null ? super.func_184177_bl().func_186662_g(32.0) : renderBounds.func_186662_g(2.0);
    }
    /**
     * Compares the argument with 192 squared, matching the tracking range.
     */
    @Override public boolean func_70112_a(double distance) { return distance < 192.0 * 192.0; }
    /**
     * Parts are deactivated before the body itself goes, so no hitbox outlives it.
     */
    @Override public void func_70106_y() { for (FullTailedBeastPartEntity part : parts) part.deactivate(); super.func_70106_y(); }
}
