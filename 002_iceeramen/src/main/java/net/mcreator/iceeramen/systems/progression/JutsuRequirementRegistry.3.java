package net.mcreator.iceeramen.systems.progression;

/**
 * Holds the requirement entries, one per jutsu, mode or dojutsu. In each entry the use unlocks
 * include every visibility unlock and often more, so a move can be shown before it can be used.
 */
public final class JutsuRequirementRegistry {
    private static void registerItachiAmaterasu() {
        // Any Uchiha or Itachi-branch player can see this. Using it also needs the Itachi Mangekyo
        // and the mission unlock. 200 ticks is 10 seconds.
        register(JutsuRequirement.builder("itachi_amatersu_fireball", "Amaterasu")
                .chakra(100.0D)
                .selectedMove("Amaterasu")
                .learnSource("Itachi Clan Mission path")
                .unlockSource("Night of Tragedy")
                .visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
                .visibilityUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
                .useUnlock("iceeramen:uchiha", "Uchiha clan")
                .useUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
                .useUnlock("iceeramen:itachi_ms_unlock", "Itachi Mangekyo Sharingan")
                .useUnlock("iceeramen:itachi_amaterasu_unlock", "Night of Tragedy Clan Mission")
                .category("clan")
                .slotType("jutsu")
                .releaseKey("uchiha_itachi")
                .iconTexture(texture("amafireball_copy.png"))
                .cooldownTicks(200)
                .stat("genjutsu", 30)
                .scalingStat("genjutsu")
                .tier("Clan mission reward")
                .build());
    }

    private static void registerTsukuyomi() {
        // Learning, seeing and using all require the Eternal Mangekyo unlock. Use also needs the
        // Tsukuyomi unlock. 1800 ticks is 90 seconds. There is only a scaling stat, no stat gate.
        register(JutsuRequirement.builder("itachi_tsukuyomi", "Tsukuyomi")
                .chakra(250.0D).selectedMove("Tsukuyomi")
                .learnSource("Itachi Eternal Mangekyo Sharingan path")
                .unlockSource("Tsukuyomi Unlock")
                .learnUnlock("iceeramen:uchiha", "Uchiha clan")
                .learnUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
                .learnUnlock("iceeramen:eternal_mangekyo_sharingan_unlock", "Eternal Mangekyo Sharingan")
                .visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
                .visibilityUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
                .visibilityUnlock("iceeramen:eternal_mangekyo_sharingan_unlock", "Eternal Mangekyo Sharingan")
                .useUnlock("iceeramen:uchiha", "Uchiha clan")
                .useUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
                .useUnlock("iceeramen:eternal_mangekyo_sharingan_unlock", "Eternal Mangekyo Sharingan")
                .useUnlock("iceeramen:itachi_tsukuyomi_unlock", "Tsukuyomi").category("clan").slotType("jutsu").releaseKey("uchiha_itachi").iconTexture("textures/jutsu/icons/itachi_mangekyo_tsukuyomi.png").cooldownTicks(1800).scalingStat("genjutsu").tier("Itachi EMS").build());
    }

    private static void registerInfernoSwordFlameControl() {
        // Use requires the Sasuke Mangekyo unlock on top of the clan and branch. 500 ticks is 25
        // seconds.
        register(JutsuRequirement.builder("sasuke_uchiha_flame_control", "Inferno Sword Flame Control")
                .chakra(30.0D)
                .selectedMove("Inferno Sword Flame Control")
                .learnSource("Sasuke Uchiha path")
                .unlockSource("Inferno Sword Flame Control")
                .visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
                .visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
                .useUnlock("iceeramen:uchiha", "Uchiha clan")
                .useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
                .useUnlock("iceeramen:sasuke_ms_unlock", "Sasuke Mangekyo Sharingan")
                .useUnlock("iceeramen:flame_control_unlock", "Inferno Sword Flame Control")
                .category("clan")
                .slotType("jutsu")
                .releaseKey("uchiha_sasuke")
                .iconTexture("textures/jutsu/icons/flame_control_sword.png")
                .cooldownTicks(500)
                .stat("chakra", 45)
                .scalingStat("chakra")
                .tier("Clan branch")
                .build());
    }

    private static void registerAmaterasuFlameControl() {
        // Scales on genjutsu with no stat gate. Learning, seeing and using all require the Eternal
        // Mangekyo unlock. 600 ticks is 30 seconds.
        register(JutsuRequirement.builder("sasuke_uchiha_amaterasu_flame_control", "Flame Control: Blazing Vortex")
                .chakra(160.0D).selectedMove("Flame Control: Blazing Vortex")
                .learnSource("Sasuke Eternal Mangekyo Sharingan path")
                .unlockSource("Eternal Mangekyo Sharingan")
                .learnUnlock("iceeramen:uchiha", "Uchiha clan")
                .learnUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
                .learnUnlock("iceeramen:eternal_mangekyo_sharingan_unlock", "Eternal Mangekyo Sharingan")
                .visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
                .visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
                .visibilityUnlock("iceeramen:eternal_mangekyo_sharingan_unlock", "Eternal Mangekyo Sharingan")
                .useUnlock("iceeramen:uchiha", "Uchiha clan")
                .useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
                .useUnlock("iceeramen:eternal_mangekyo_sharingan_unlock", "Eternal Mangekyo Sharingan")
                .useUnlock("iceeramen:sasuke_uchiha_amaterasu_flame_control_unlock", "Flame Control: Blazing Vortex").category("clan")
                .slotType("jutsu")
                .releaseKey("uchiha_sasuke")
                .iconTexture("textures/jutsu/icons/flame_control_amaterasu_control.png")
                .cooldownTicks(600)
                .scalingStat("genjutsu")
                .tier("Sasuke EMS").build());
    }

    private static void registerAburameJutsu(String id, String displayName, double chakraCost, String unlockId, int cooldownTicks, int statGate) {
        String baseClanUnlock = "iceeramen:aburame";
        String branchUnlock = "iceeramen:shino_aburame";
        String unlockLabel = displayName + " Unlock";
        // The label is the display name plus " Unlock", so "Swarm" gives "Swarm Unlock". It serves
        // as the learn source, unlock source and label of the per-jutsu unlock. Seeing the jutsu
        // needs the Aburame clan and the Shino branch; using it also needs unlockId.
        register(JutsuRequirement.builder(id, displayName).chakra(chakraCost).selectedMove(displayName).learnSource(unlockLabel).unlockSource(unlockLabel).visibilityUnlock(baseClanUnlock, prettyUnlockName(baseClanUnlock)).visibilityUnlock(branchUnlock, prettyUnlockName(branchUnlock)).useUnlock(baseClanUnlock, prettyUnlockName(baseClanUnlock)).useUnlock(branchUnlock, prettyUnlockName(branchUnlock)).useUnlock(unlockId, unlockLabel).category("clan").slotType("jutsu").releaseKey("aburame").iconTexture(guessIconTexturePath(displayName)).cooldownTicks(cooldownTicks).stat("chakra", statGate).scalingStat("chakra").tier("Clan branch").build());
    }

    private static void registerKaguyaBoneSpikes() {
        // Only the Kaguya clan unlock is needed to see this. 320 ticks is 16 seconds.
        register(JutsuRequirement.builder("kaguya_finger_bullets", "Bone Spikes")
                .chakra(90.0D)
                .selectedMove("Bone Spikes")
                .learnSource("Bone Spikes Unlock")
                .unlockSource("Bone Spikes Unlock")
                .visibilityUnlock("iceeramen:kaguya", "Kaguya")
                .useUnlock("iceeramen:kaguya", "Kaguya")
                .useUnlock("iceeramen:finger_bullets_unlock", "Bone Spikes Unlock")
                .category("clan")
                .slotType("jutsu")
                .releaseKey("kaguya")
                .iconTexture("textures/jutsu/icons/kaguya_bone_spikes.png")
                .cooldownTicks(320)
                .stat("strength", 15)
                .scalingStat("strength")
                .tier("Clan branch")
                .build());
    }

    private static void registerStrongFist() {
        // A cooldown of 0 allows use again with no wait.
        register(JutsuRequirement.builder("strong_fist", "Strong Fist")
                .visibilityUnlock("iceeramen:lee", "Lee clan")
                .useUnlock("iceeramen:lee", "Lee clan")
                .useUnlock("iceeramen:strong_fist_unlock", "Strong Fist")
                .category("clan").slotType("jutsu").releaseKey("lee").iconTexture("textures/screens/gategreen_copy.png").cooldownTicks(0).stat("strength", 15).scalingStat("strength").tier("Clan branch").build());
    }

    private static void registerNightGuy() {
        // The strength gate of 60 is higher than the 15 on Strong Fist. 400 ticks is 20 seconds.
        register(JutsuRequirement.builder("night_guy", "Night Guy")
                .selectedMove("Night Guy")
                .visibilityUnlock("iceeramen:lee", "Lee clan")
                .useUnlock("iceeramen:lee", "Lee clan")
                .useUnlock("iceeramen:gate_of_death_unlock", "Gate of Death Unlock")
                .category("clan")
                .slotType("jutsu")
                .releaseKey("lee")
                .iconTexture("textures/screens/nightguy_copy.png")
                .cooldownTicks(400)
                .stat("strength", 60)
                .scalingStat("strength")
                .tier("Clan branch")
                .build());
    }


    /**
     * Adjusts a clan jutsu's builder by its source key. A null builder or source key leaves the
     * entry untouched.
     */
    private static void applyClanRework(JutsuRequirement.Builder builder, String sourceKey, String displayName) {
        if (builder == null || sourceKey == null) {
            return;
        }
        // Archived or excluded sources only get the archived category, release key and tier. The
        // early return means they receive no clan unlocks and no stat gate.
        if (isArchivedClanSource(sourceKey) || isExcludedClanSource(sourceKey)) {
            builder.category("archived_clan").releaseKey("archived_clan").tier("Archived clan gate");
            return;
        }
        // An empty string from these lookups means the source has no base clan or branch, so no
        // unlock is added for that level.
        String branchBaseUnlock = getBaseClanUnlockForSourceKey(sourceKey);
        if (!branchBaseUnlock.isEmpty()) {
            builder.visibilityUnlock(branchBaseUnlock, prettyUnlockName(branchBaseUnlock));
            builder.useUnlock(branchBaseUnlock, prettyUnlockName(branchBaseUnlock));
        }
        String branchUnlock = getBranchUnlockForSourceKey(sourceKey);
        if (!branchUnlock.isEmpty()) {
            builder.visibilityUnlock(branchUnlock, prettyUnlockName(branchUnlock));
            builder.useUnlock(branchUnlock, prettyUnlockName(branchUnlock));
        }
        String stat = getClanStat(sourceKey, displayName);
        int gate = getClanStatGate(sourceKey, displayName);
        // Both a stat name and a positive gate are needed. With a gate of zero or less, the stat,
        // scaling and tier stay as the builder already had them.
        if (!stat.isEmpty() && gate > 0) {
            builder.stat(stat, gate).scalingStat(stat).tier("Clan branch");
        }
    }

    private static void applyIburiModeOverrides(JutsuRequirement.Builder builder, String sourceKey, String displayName) {
        if (builder == null) {
            return;
        }
        // The display name is compared in sanitized form, so only a name that sanitizes to
        // smoke_form becomes a mode. A null source key fails the equals check and changes nothing.
        if ("iburi".equals(sourceKey) && "smoke_form".equals(sanitize(displayName))) {
            builder.category("clan").slotType("mode").releaseKey("iburi").tier("Clan mode");
        }
    }

    private static void applyHyugaDojutsuOverrides(JutsuRequirement.Builder builder, String sourceKey, String displayName) {
        if (builder == null) {
            return;
        }
        if ("hyuga".equals(sourceKey) && "byakugan_activate".equals(sanitize(displayName))) {
            // Activating the Byakugan costs no chakra. Its 160 ticks is 8 seconds at 20 ticks per
            // second.
            builder.chakra(0.0D)
                    .category("clan")
                    .slotType("dojutsu")
                    .releaseKey("hyuga")
                    .iconTexture(texture("byakugan_copy.png"))
                    .cooldownTicks(160)
                    .tier("Clan branch");
        }
    }

    private static void applyKaguyaModeOverrides(JutsuRequirement.Builder builder, String sourceKey, String displayName) {
        if (builder == null) {
            return;
        }
        String key = sanitize(displayName);
        // Both bone armor forms become modes with 250 chakra. The curse-mark form waits 7200 ticks
        // (6 minutes), the plain form 6000 ticks (5 minutes).
        if ("kaguya".equals(sourceKey) && ("bone_armor".equals(key) || "bone_armor_curse_mark".equals(key))) {
            builder.chakra(250.0D)
                    .category("clan")
                    .slotType("mode")
                    .releaseKey("kaguya")
                    .cooldownTicks("bone_armor_curse_mark".equals(key) ? 7200 : 6000)
                    .tier("Clan mode");
            // Only the scaling stat is set here; no strength gate is added to either form.
            builder.scalingStat("strength");
        }
    }

    private static void registerGate(int gate, int taijutsu) {
        // The id and name follow the gate number, so gate 8 gives "gate_8" and "Gate 8". Unlock,
        // icon, cooldown and strength gate are looked up per gate.
        register(JutsuRequirement.builder("gate_" + gate, "Gate " + gate)
                .selectedMove("Gate " + gate)
                .visibilityUnlock("iceeramen:lee", "Lee clan")
                .useUnlock("iceeramen:lee", "Lee clan")
                .useUnlock(getGateUnlockId(gate), getGateUnlockLabel(gate))
                .category("clan")
                .slotType("mode")
                .releaseKey("lee")
                .iconTexture(getGateIconTexture(gate))
                .cooldownTicks(getGateCooldownTicks(gate))
                .stat("strength", getGateStatGate(gate))
                .scalingStat("strength")
                .tier("Clan branch")
                .build());
    }

    private static void registerDojutsu(String id, String displayName, String sourceKey) {
        String unlock = getDojutsuUnlockId(id);
        boolean byakugan = "byakugan".equals(id);
        double activationCost = byakugan ? 0.0D : 0.0D;
        int cooldownTicks = byakugan ? 160 : 160;
        JutsuRequirement.Builder builder = JutsuRequirement.builder(id, displayName)
                .chakra(activationCost)
                .useUnlock(unlock, displayName + " Unlock")
                .category("clan")
                .slotType("dojutsu")
                .releaseKey("hyuga")
                .iconTexture(getDojutsuIconTexture(id, sourceKey))
                .cooldownTicks(cooldownTicks)
                .stat("genjutsu", 15)
                .scalingStat("genjutsu")
                .tier("Clan branch");
        // Byakugan and Tenseigan get Hyuga visibility and use unlocks on top of the shared
        // defaults. Every other id is moved to the archived category and release key and gets no
        // Hyuga clan unlock.
        if ("byakugan".equals(id)) {
            builder.visibilityUnlock("iceeramen:hyuga", "Hyuga clan")
                    .useUnlock("iceeramen:hyuga", "Hyuga clan");
        } else if ("tenseigan".equals(id)) {
            builder.learnSource("Two lifetime Hyuga clan-roll awards")
                    .unlockSource("Award Hyuga from clan rolls twice")
                    .visibilityUnlock("iceeramen:hyuga", "Hyuga clan")
                    .useUnlock("iceeramen:hyuga", "Hyuga clan");
        } else {
            builder.category("archived_clan").releaseKey("archived_clan");
        }
        register(builder.build());
    }

    private static void registerDojutsuBase(String id, String displayName, String sourceKey, String ownerUnlock, String ownerLabel, String unlockId, String unlockLabel) {
        // The base Sharingan always uses the fixed name "Sharingan" and its own unlock id. The
        // owner and unlock arguments are ignored, the cooldown is 80 ticks and there is no stat
        // gate. The return stops a second registration under the same id.
        if ("base_sharingan".equals(id)) {
            register(JutsuRequirement.builder(id, "Sharingan")
                    .chakra(0.0D).visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
                    .useUnlock("iceeramen:uchiha", "Uchiha clan")
                    .useUnlock("iceeramen:base_sharingan_unlock", "Sharingan")
                    .category("clan")
                    .slotType("dojutsu")
                    .releaseKey("uchiha")
                    .iconTexture(getDojutsuIconTexture(id, sourceKey))
                    .cooldownTicks(80)
                    .scalingStat("genjutsu")
                    .tier("Clan branch")
                    .build());
            return;
        }
        // Other base eyes require the Uchiha clan and the owner unlock to be seen. Using them also
        // needs the eye's own unlock. The release key and stat both come from the owner unlock.
        register(JutsuRequirement.builder(id, displayName)
                .chakra(0.0D)
                .visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
                .visibilityUnlock(ownerUnlock, ownerLabel)
                .useUnlock("iceeramen:uchiha", "Uchiha clan")
                .useUnlock(ownerUnlock, ownerLabel)
                .useUnlock(unlockId, unlockLabel)
                .category("clan")
                .slotType("dojutsu")
                .releaseKey(getUchihaBranchKey(ownerUnlock))
                .iconTexture(getDojutsuIconTexture(id, sourceKey))
                .cooldownTicks(160)
                .stat(getUchihaBranchStat(ownerUnlock), 15)
                .scalingStat(getUchihaBranchStat(ownerUnlock))
                .tier("Clan branch")
                .build());
    }

    private static void registerMangekyo(String id, String displayName, String sourceKey, String ownerUnlock, String ownerLabel, String baseUnlock, String baseLabel, String unlockId, String unlockLabel, String iconTexture) {
        // One stat taken from the owner unlock drives both the 30-point gate and scaling, so both
        // always name the same stat.
        String stat = getUchihaBranchStat(ownerUnlock);
        // The two clan-mission eyes name their mission path. Every other id gets the display name
        // plus " Boss Drop", so "Mangekyo" gives "Mangekyo Boss Drop". The same text fills both
        // the learn and unlock source.
        String acquisitionSource = "sasuke_ms".equals(id)
                ? "Sasuke Clan Mission path"
                : "itachi_ms".equals(id)
                ? "Itachi Clan Mission path"
                : displayName + " Boss Drop";
        register(JutsuRequirement.builder(id, displayName)
                .chakra(0.0D)
                .visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
                .visibilityUnlock(ownerUnlock, ownerLabel)
                .visibilityUnlock(baseUnlock, baseLabel)
                .useUnlock("iceeramen:uchiha", "Uchiha clan")
                .useUnlock(ownerUnlock, ownerLabel)
                .useUnlock(baseUnlock, baseLabel)
                .useUnlock(unlockId, unlockLabel)
                .learnSource(acquisitionSource)
                .unlockSource(acquisitionSource)
                .category("clan")
                .slotType("dojutsu")
                .releaseKey(getUchihaBranchKey(ownerUnlock))
                .iconTexture(iconTexture)
                .cooldownTicks(240)
                .stat(stat, 30)
                .scalingStat(stat)
                .tier("Clan branch")
                .build());
    }

    private static void registerEternalMangekyoSharingan() {
        // One text serves as both learn and unlock source.
        String source = "Unlock after Susanoo Stage 3 by consuming a Mangekyo Sharingan Eye Drop from the Uchiha boss.";
        // Seeing and using this needs the Mangekyo Sharingan unlock as well as the Uchiha clan.
        // Use also needs the eternal unlock itself.
        register(JutsuRequirement.builder("eternal_mangekyo_sharingan", "Eternal Mangekyo Sharingan")
                .chakra(0.0D)
                .visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
                .visibilityUnlock("iceeramen:mangekyo_sharingan_unlocked", "Mangekyo Sharingan")
                .useUnlock("iceeramen:uchiha", "Uchiha clan")
                .useUnlock("iceeramen:mangekyo_sharingan_unlocked", "Mangekyo Sharingan")
                .useUnlock("iceeramen:eternal_mangekyo_sharingan_unlock", "Eternal Mangekyo Sharingan")
                .learnSource(source)
                .unlockSource(source)
                .category("clan")
                .slotType("dojutsu")
                .releaseKey("uchiha_susanoo")
                .iconTexture("textures/items/sasukeems.png")
                .cooldownTicks(240)
                .stat("genjutsu", 30)
                .scalingStat("genjutsu")
                .tier("Shared Uchiha progression")
                .build());
    }

    private static void registerSageMode(String id, String displayName, String unlock, String unlockLabel, String iconTexture) {
        // The chance text is put into both source strings, so changing it here keeps the two texts
        // in line.
        String bossChance = "1%";
        // Visibility and use share one unlock, so owning the mode is enough to see and use it.
        // 4800 ticks is 4 minutes.
        register(JutsuRequirement.builder(id, displayName)
                .chakra(0.0D)
                .learnSource("Sage Mode Store roll or corresponding hourly Sage boss " + bossChance + " reward roll")
                .unlockSource("Obtain from a Sage Mode Store roll or win the corresponding hourly Sage boss's independent " + bossChance + " reward roll as an eligible contributor")
                .visibilityUnlock(unlock, unlockLabel)
                .useUnlock(unlock, unlockLabel)
                .category("mode")
                .slotType("mode")
                .releaseKey("sage")
                .iconTexture(iconTexture)
                .cooldownTicks(4800)
                .scalingStat("chakra")
                .tier("Modes and elite dojutsu")
                .build());
    }

}
