/*
 * Routes client keyboard, mouse, scroll and screen-open events for the hub menu and combat mode,
 * and keeps the vanilla hotbar selection fixed while combat mode is on. Key and mouse events go
 * first to the market and facility interaction handlers, which can consume them. After those come
 * combat hotbar cycling, the combat toggle, squad commands and the combat slot keys, and last the
 * inventory key, which opens the hub screen instead of InventoryScreen. One shared instance holds
 * the held combat slots, a locked hotbar slot that each client tick re-applies, and the debounce
 * timestamps for server requests. register must run before any of the handlers can receive events,
 * and the tick handler resets all of this state whenever field_71439_g is null.
 */
package net.mcreator.iceeramen.client.input;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.blacksmithing.ArmorForgeClientInteraction;
import net.mcreator.iceeramen.client.facilities.MiningFacilityClientInteraction;
import net.mcreator.iceeramen.client.jutsuforge.JutsuForgeClientInteraction;
import net.mcreator.iceeramen.client.market.BuilderMarketClientInteraction;
import net.mcreator.iceeramen.client.market.SeedMarketClientInteraction;
import net.mcreator.iceeramen.client.movement.DeepForestEmergenceClientLockState;
import net.mcreator.iceeramen.client.pasture.PastureClientInteraction;
import net.mcreator.iceeramen.gui.scroll.hub.HubRouter;
import net.mcreator.iceeramen.gui.shinobi.IceeHudAnimationState;
import net.mcreator.iceeramen.gui.shinobi.PermanentSquadHudClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialClientState;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.gui.screen.inventory.InventoryScreen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.util.InputMappings;
import net.minecraft.item.ItemStack;
import net.minecraft.item.SwordItem;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.play.client.CHeldItemChangePacket;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.ClientRegistry;

/**
 * Only the INSTANCE field creates an object of this class, because the constructor is private, so
 * every event handler and static entry point shares the same fields.
 */
@OnlyIn(Dist.CLIENT)
public final class IceeMenuClientKeyHandler {
    /**
     * Two open requests within this many milliseconds are merged only when they carry the same
     * openScreen flag. For example, a background request at 0 ms and a screen request at 100 ms
     * are both sent, but two screen requests at 0 ms and 100 ms send just one.
     */
    private static final long OPEN_REQUEST_DEBOUNCE_MS = 250L;
    /**
     * Minimum gap between squad command requests, checked against the last request that was
     * actually allowed through.
     */
    private static final long SQUAD_COMMAND_DEBOUNCE_MS = 180L;
    /**
     * Ticks with field_71439_g present that must pass before the background snapshot request is
     * sent. The counter stops at this value and goes back to zero when field_71439_g is null.
     */
    private static final int INITIAL_BACKGROUND_SNAPSHOT_DELAY_TICKS = 20;
    /**
     * Slots are indexed 0 to 7 in the arrays but sent to the server as 1 to 8.
     */
    private static final int COMBAT_SLOT_COUNT = 8;
    /**
     * Default key codes for the combat slot bindings, in slot order, so index 0 belongs to
     * combat_slot_1.
     */
    private static final int[] COMBAT_SLOT_DEFAULT_KEYS = new int[] {49, 50, 51, 52, 53, 54, 55, 56};
    /**
     * nextSquadCommand moves to the following entry and wraps around, so RETREAT is followed by
     * FOLLOW.
     */
    private static final String[] SQUAD_COMMAND_ORDER = new String[] {"FOLLOW", "ATTACK", "RETREAT"};
    /**
     * Combat slot bindings count as active only when field_71439_g is set, field_71462_r is null
     * and combat mode is on. They report a conflict with each other and with IN_GAME bindings.
     */
    private static final IKeyConflictContext COMBAT_SLOT_CONTEXT = new IKeyConflictContext() {
         public boolean isActive() {
            Minecraft minecraft = Minecraft.func_71410_x();
            return minecraft != null && minecraft.field_71439_g != null && minecraft.field_71462_r == null && IceeMenuClientState.isCombatModeActive();
         }

         public boolean conflicts(IKeyConflictContext other) {
            return other == this || other == KeyConflictContext.IN_GAME;
         }
      };

   /**
    * Reached by the static entry points and registered on the event bus by registerInternal.
    */
   private static final IceeMenuClientKeyHandler INSTANCE = new IceeMenuClientKeyHandler();
   /**
    * These three bindings stay null until registerInternal runs, which is why onKeyInput checks
    * them for null.
    */
   private KeyBinding combatToggleKey;
   private KeyBinding combatHotbarCycleKey;
   private KeyBinding squadCommandKey;
   /**
    * These three arrays are indexed by combat slot minus one. Their length must stay equal to
    * the length of COMBAT_SLOT_DEFAULT_KEYS.
    */
   private final KeyBinding[] combatSlotKeys = new KeyBinding[COMBAT_SLOT_COUNT];
   /**
    * True while a slot's key is held. Set on action 1 and cleared on action 0 or by
    * releasePressedCombatSlots.
    */
   private final boolean[] pressedCombatSlots = new boolean[COMBAT_SLOT_COUNT];
   /**
    * Value of getActiveCombatSlot for the slot at the moment it was pressed. The tick handler
    * releases all held slots once any of these values changes.
    */
   private final String[] pressedCombatRequirements = new String[COMBAT_SLOT_COUNT];
   /**
    * Active combat hotbar recorded at the last slot press or release, or -1 when nothing is
    * recorded. A different active hotbar makes the tick handler release all held slots.
    */
   private int pressedCombatHotbar = -1;
   /**
    * Hotbar index 0 to 8 that is forced while combat mode is on. -1 means the next restore takes
    * the current selection.
    */
   private int lockedVanillaHotbarSlot = -1;
   /**
    * Marks the first tick of combat mode, when the lock takes the current selection.
    */
   private boolean wasCombatModeActive;
   /**
    * Set once any open request has been sent, so the background snapshot request is not sent
    * afterwards.
    */
   private boolean initialSnapshotRequested;
   /**
    * Edge flag for handleInventoryKeyTick, so one hold of the inventory key opens the hub once.
    */
   private boolean inventoryKeyWasDown;
   /**
    * One-shot pass set just before the hub opens InventoryScreen, and consumed by onGuiOpen.
    */
   private boolean allowNextVanillaInventoryOpen;
   private int clientPlayerTicks;
   private long lastOpenRequestMs;
   private boolean lastOpenRequestOpenedScreen;
   /**
    * Stops a held keyboard cycle key forwarded from the hub from cycling again until
    * releaseHotbarCycleFromHub clears it.
    */
   private boolean hubCycleKeyLatched;
   private long lastSquadCommandRequestMs;
   /**
    * Makes a second call to register do nothing.
    */
   private boolean registered;

    private IceeMenuClientKeyHandler() {
   }

    public static void register() {
      INSTANCE.registerInternal();
   }

    /**
     * Passes HubRouter.profile() as the screen to open, and always sends an open request that asks
     * for the screen.
     */
    public static void openHubFromClientKey() {
      INSTANCE.openHub(Minecraft.func_71410_x(), HubRouter.profile());
   }

    /**
     * Sets the bypass flag first, so that onGuiOpen keeps the InventoryScreen instead of swapping
     * it for the hub.
     */
    public static void openVanillaInventoryFromHub(Minecraft minecraft) {
      INSTANCE.openVanillaInventoryWithBypass(minecraft);
   }

    /**
     * Key presses latch, so a held key cycles once per press. Mouse input does not latch, so each
     * click cycles.
     */
    public static boolean handleHotbarCycleFromHubKey(Minecraft minecraft, int keyCode) {
      return INSTANCE.handleHotbarCycleFromHub(minecraft, InputMappings.Type.KEYSYM.func_197944_a(keyCode), true);
   }

    /**
     * Returns true only when the key matches the cycle binding, and then clears the latch.
     */
    public static boolean releaseHotbarCycleFromHubKey(Minecraft minecraft, int keyCode) {
      return INSTANCE.releaseHotbarCycleFromHub(minecraft, InputMappings.Type.KEYSYM.func_197944_a(keyCode));
   }

    public static boolean handleHotbarCycleFromHubMouse(Minecraft minecraft, int button) {
      return INSTANCE.handleHotbarCycleFromHub(minecraft, InputMappings.Type.MOUSE.func_197944_a(button), false);
   }

   /**
    * Creates and registers all the bindings, then subscribes this instance to the Forge event bus.
    * registered is set last, so the guard only blocks later calls.
    */
   private void registerInternal() {
      if (this.registered) {
         return;
      }

      this.combatToggleKey = new KeyBinding("key.iceeramen.combat_bar_toggle", 66, "key.categories.misc");
      ClientRegistry.registerKeyBinding(this.combatToggleKey);
      // UNIVERSAL context lets this binding match even while a screen is shown, which the
      // hub-forwarded calls depend on.
      this.combatHotbarCycleKey = new KeyBinding("key.iceeramen.combat_hotbar_cycle", KeyConflictContext.UNIVERSAL, InputMappings.Type.KEYSYM, 342, "key.categories.misc");
      ClientRegistry.registerKeyBinding(this.combatHotbarCycleKey);
      this.squadCommandKey = new KeyBinding("key.iceeramen.squad_command", 71, "key.categories.misc");
      ClientRegistry.registerKeyBinding(this.squadCommandKey);
      // For example, index 0 becomes combat_slot_1 with the first default key.
      for (int slot = 0; slot < COMBAT_SLOT_COUNT; slot++) {
         this.combatSlotKeys[slot] = new KeyBinding("key.iceeramen.combat_slot_" + (slot + 1), COMBAT_SLOT_CONTEXT, InputMappings.Type.KEYSYM, COMBAT_SLOT_DEFAULT_KEYS[slot], "key.categories.misc");
         ClientRegistry.registerKeyBinding(this.combatSlotKeys[slot]);
      }
      MinecraftForge.EVENT_BUS.register(this);
      this.registered = true;
   }

   /**
    * HIGHEST priority lets these checks consume the inventory key and the hotbar keys before other
    * handlers see them.
    */
   @SubscribeEvent(
      priority = EventPriority.HIGHEST
   )
    public void onKeyInput(InputEvent.KeyInputEvent event) {
      // Events with any action other than 0, 1 or 2 are ignored.
      if (event.getAction() != 1 && event.getAction() != 0 && event.getAction() != 2) {
         return;
      }

      Minecraft minecraft = Minecraft.func_71410_x();
      if (minecraft == null || minecraft.field_71439_g == null) {
         return;
      }
      // The two market handlers run before the screen check, so they can take keys while a screen
      // is open. Every handler after the check runs only when field_71462_r is null.
      if (BuilderMarketClientInteraction.handleInventoryKeyEvent(minecraft, event.getKey(), event.getAction())) {
         return;
      }
      if (SeedMarketClientInteraction.handleInventoryKeyEvent(minecraft, event.getKey(), event.getAction())) {
         return;
      }
      if (minecraft.field_71462_r != null) {
         return;
      }
      if (JutsuForgeClientInteraction.handleInventoryKeyEvent(minecraft, event.getKey(), event.getAction())) {
         return;
      }
      if (ArmorForgeClientInteraction.handleInventoryKeyEvent(minecraft, event.getKey(), event.getAction())) {
         return;
      }
      if (PastureClientInteraction.handleInventoryKeyEvent(minecraft, event.getKey(), event.getAction())) {
         return;
      }
      if (MiningFacilityClientInteraction.handleInventoryKeyEvent(minecraft, event.getKey(), event.getAction())) {
         return;
      }

      // Checked on action 1 only and in combat mode only. matchesInput also accepts a plain key
      // equality.
      if (event.getAction() == 1
         && IceeMenuClientState.isCombatModeActive()
         && this.matchesInput(this.combatHotbarCycleKey, InputMappings.Type.KEYSYM.func_197944_a(event.getKey()))) {
         this.cycleCombatHotbar(minecraft);
         return;
      }

      // Compares the raw key code and unpresses the binding. Only a request is sent: combat mode
      // is not changed on the client here.
      if (event.getAction() == 1 && this.combatToggleKey != null && event.getKey() == this.combatToggleKey.getKey().func_197937_c()) {
         this.combatToggleKey.func_225593_a_(false);
         IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.ToggleCombatModeC2SPacket());
         return;
      }

      // The key is consumed only when handleSquadCommandKey returns true. Without an unlocked
      // squad that has a roster, the event falls through to the later checks.
      if (event.getAction() == 1
         && this.squadCommandKey != null
         && event.getKey() == this.squadCommandKey.getKey().func_197937_c()
         && this.handleSquadCommandKey(minecraft)) {
         return;
      }

      // In combat mode, combat slot keys and vanilla hotbar keys are consumed for all three
      // actions, including action 0.
      if (IceeMenuClientState.isCombatModeActive() && this.handleCombatNumberKey(minecraft, event.getKey(), event.getAction())) {
         return;
      }

      // Everything below handles only action 1 with a positive key code, and only the inventory
      // binding.
      if (event.getAction() != 1) {
         return;
      }
      if (event.getKey() <= 0) {
         return;
      }

      KeyBinding inventoryKey = minecraft.field_71474_y.field_151445_Q;
      InputMappings.Input input = InputMappings.Type.KEYSYM.func_197944_a(event.getKey());
      if (!inventoryKey.isActiveAndMatches(input)) {
         return;
      }

      // With the crouch shortcut held, the inventory binding is cleared. If the tutorial allows
      // it, InventoryScreen opens, and onGuiOpen leaves it in place because the shortcut is still
      // down. Otherwise control falls through and the hub opens.
      if (this.isCrouchInventoryShortcutDown(minecraft)) {
         this.clearKeyBinding(inventoryKey);
         if (ShinobiTutorialClientState.canOpenVanillaInventory()) {
            minecraft.func_147108_a(new InventoryScreen(minecraft.field_71439_g));
            return;
         }
      }

      // Unpresses the binding and drains its queued clicks, so the default inventory handling does
      // not run after the hub opens.
      inventoryKey.func_225593_a_(false);
      while (inventoryKey.func_151468_f()) {
      }
      this.openHub(minecraft);
   }

   @SubscribeEvent(
      priority = EventPriority.HIGHEST
   )
    public void onMouseInput(InputEvent.MouseInputEvent event) {
      if (event.getAction() != 1 && event.getAction() != 0 && event.getAction() != 2) {
         return;
      }
      Minecraft minecraft = Minecraft.func_71410_x();
      if (minecraft == null || minecraft.field_71439_g == null) {
         return;
      }
      if (BuilderMarketClientInteraction.handleInventoryMouseEvent(minecraft, event.getButton(), event.getAction())) {
         return;
      }
      if (SeedMarketClientInteraction.handleInventoryMouseEvent(minecraft, event.getButton(), event.getAction())) {
         return;
      }
      if (minecraft.field_71462_r != null) {
         return;
      }
      if (JutsuForgeClientInteraction.handleInventoryMouseEvent(minecraft, event.getButton(), event.getAction())) {
         return;
      }
      if (ArmorForgeClientInteraction.handleInventoryMouseEvent(minecraft, event.getButton(), event.getAction())) {
         return;
      }
      if (PastureClientInteraction.handleInventoryMouseEvent(minecraft, event.getButton(), event.getAction())) {
         return;
      }
      if (MiningFacilityClientInteraction.handleInventoryMouseEvent(minecraft, event.getButton(), event.getAction())) {
         return;
      }
      // Button 1 is left alone while TailedBeastFormClientInput.ownsUseItem returns true.
      if (event.getButton() == 1 && TailedBeastFormClientInput.ownsUseItem()) {
         return;
      }
      // Only combat slot bindings are checked for mouse buttons. The result is not used and the
      // event is not cancelled here.
      if (IceeMenuClientState.isCombatModeActive()) {
         this.handleCombatSlotInput(minecraft, InputMappings.Type.MOUSE.func_197944_a(event.getButton()), event.getAction());
      }
   }

   @SubscribeEvent(
      priority = EventPriority.HIGHEST
   )
    public void onGuiOpen(GuiOpenEvent event) {
      if (event.getGui() != null) {
         this.releasePressedCombatSlots(Minecraft.func_71410_x());
      }
      if (!(event.getGui() instanceof InventoryScreen)) {
         return;
      }

      Minecraft minecraft = Minecraft.func_71410_x();
      if (minecraft == null || minecraft.field_71439_g == null) {
         return;
      }
      // An InventoryScreen opened by the hub passes through once. The flag is consumed only when
      // an InventoryScreen opens while field_71439_g is set.
      if (this.consumeVanillaInventoryBypass()) {
         return;
      }
      // A crouch-shortcut open keeps the vanilla screen, and it reports a tutorial action only
      // during the VANILLA_INVENTORY stage.
      if (this.isCrouchInventoryShortcutDown(minecraft) && ShinobiTutorialClientState.canOpenVanillaInventory()) {
         if (ShinobiTutorialClientState.isStage("VANILLA_INVENTORY")) {
            IceeramenMod.PACKET_HANDLER.sendToServer(new ShinobiTutorialNetwork.TutorialActionC2SPacket("vanilla_inventory", ""));
         }
         return;
      }
      // Swaps the screen for the hub and sends a screen-opening request. This also stops the later
      // background snapshot request.
      event.setGui(HubRouter.hub());
      this.initialSnapshotRequested = true;
      this.sendOpenRequest(true);
   }

   @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
      if (event.phase != TickEvent.Phase.END) {
         return;
      }

      Minecraft minecraft = Minecraft.func_71410_x();
      // With no field_71439_g, all cached state and all interaction state are reset, so the next
      // session starts clean and waits through the snapshot delay again.
      if (minecraft == null || minecraft.field_71439_g == null) {
         IceeMenuClientState.clearSnapshot();
         PermanentSquadHudClientState.clear();
         ShinobiTutorialClientState.clearSnapshot();
         this.initialSnapshotRequested = false;
         this.inventoryKeyWasDown = false;
         this.clientPlayerTicks = 0;
         this.lockedVanillaHotbarSlot = -1;
         this.wasCombatModeActive = false;
         this.hubCycleKeyLatched = false;
         this.clearPressedCombatSlots();
         BuilderMarketClientInteraction.clear();
         SeedMarketClientInteraction.clear();
         JutsuForgeClientInteraction.clear();
         ArmorForgeClientInteraction.clear();
         PastureClientInteraction.cancel(false);
         MiningFacilityClientInteraction.cancel(false);
         return;
      }
      // The counter stops at the delay value, so it cannot overflow during a long session.
      if (this.clientPlayerTicks < INITIAL_BACKGROUND_SNAPSHOT_DELAY_TICKS) {
         this.clientPlayerTicks++;
      }
      // Held slots stay pressed only while no screen is open, func_195544_aj returns true, combat
      // mode is on and the active hotbar matches the recorded one. Otherwise, or when any held
      // slot's assignment has changed, every held slot is released.
      if (minecraft.field_71462_r == null && minecraft.func_195544_aj() && IceeMenuClientState.isCombatModeActive()
         && this.pressedCombatHotbar == IceeMenuClientState.getActiveCombatHotbar()) {
         for (int index = 0; index < COMBAT_SLOT_COUNT; index++) {
            if (this.pressedCombatSlots[index]
               && !this.pressedCombatRequirements[index].equals(IceeMenuClientState.getActiveCombatSlot(index + 1))) {
               this.releasePressedCombatSlots(minecraft);
               break;
            }
         }
      } else {
         this.releasePressedCombatSlots(minecraft);
      }
      // The chain stops at the first interaction whose tick returns true, and in that case
      // handleInventoryKeyTick is skipped for this tick.
      if (!BuilderMarketClientInteraction.tick(minecraft)
         && !SeedMarketClientInteraction.tick(minecraft)
         && !JutsuForgeClientInteraction.tick(minecraft)
         && !ArmorForgeClientInteraction.tick(minecraft)
         && !PastureClientInteraction.tick(minecraft)
         && !MiningFacilityClientInteraction.tick(minecraft)) {
         this.handleInventoryKeyTick(minecraft);
      }
      this.requestInitialSnapshot(minecraft);

      // Leaving combat mode drops the lock, so the next activation takes a fresh selection.
      if (!IceeMenuClientState.isCombatModeActive()) {
         this.lockedVanillaHotbarSlot = -1;
         this.wasCombatModeActive = false;
         return;
      }

      // On the first combat tick, or when the lock is out of range, the lock takes the current
      // selection clamped to 0 to 8.
      if (!this.wasCombatModeActive || !this.isValidVanillaHotbarSlot(this.lockedVanillaHotbarSlot)) {
         this.lockedVanillaHotbarSlot = this.clampVanillaHotbarSlot(minecraft.field_71439_g.field_71071_by.field_70461_c);
      }
      // Each combat tick unpresses the vanilla hotbar keys and forces the locked slot, undoing any
      // selection change from elsewhere.
      this.clearVanillaHotbarBinds(minecraft);
      this.restoreLockedVanillaHotbarSlot(minecraft);
      this.wasCombatModeActive = true;
   }

   @SubscribeEvent
    public void onMouseScroll(InputEvent.MouseScrollEvent event) {
      Minecraft minecraft = Minecraft.func_71410_x();
      if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71462_r != null) {
         return;
      }
      if (IceeMenuClientState.isCombatModeActive()) {
         event.setCanceled(true);
         if (!this.handleCombatHotbarQuickSwitch(minecraft)) {
            this.restoreLockedVanillaHotbarSlot(minecraft);
         }
      }
   }

   @SubscribeEvent(
      priority = EventPriority.HIGH
   )
    public void onRawMouse(InputEvent.RawMouseEvent event) {
      if (event.getButton() != 2) {
         return;
      }
      Minecraft minecraft = Minecraft.func_71410_x();
      if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71462_r != null) {
         return;
      }
      if (IceeMenuClientState.isCombatModeActive() && !this.isCombatSlotInput(InputMappings.Type.MOUSE.func_197944_a(event.getButton()))) {
         event.setCanceled(true);
         if (event.getAction() == 1) {
            this.handleCombatHotbarEmptyHandSwitch(minecraft);
         }
      }
   }

    private boolean isCombatSlotInput(InputMappings.Input input) {
      for (KeyBinding binding : this.combatSlotKeys) {
         if (this.matchesInput(binding, input)) {
            return true;
         }
      }
      return false;
   }

    /**
     * Does nothing when the current slot is already empty. Otherwise it locks the leftmost empty
     * slot; for example, with slots 0 to 2 filled and slot 3 empty, the lock becomes 3. With no
     * empty slot, it shows an action bar message and returns false.
     */
    private boolean handleCombatHotbarEmptyHandSwitch(Minecraft minecraft) {
      int currentSlot = this.clampVanillaHotbarSlot(minecraft.field_71439_g.field_71071_by.field_70461_c);
      if (minecraft.field_71439_g.field_71071_by.func_70301_a(currentSlot).func_190926_b()) {
         return false;
      }

      int emptySlot = this.findLeftmostEmptyHotbarSlot(minecraft);
      if (!this.isValidVanillaHotbarSlot(emptySlot)) {
         minecraft.field_71439_g.func_146105_b(new StringTextComponent("No empty hotbar slot."), true);
         return false;
      }

      this.lockedVanillaHotbarSlot = emptySlot;
      this.restoreLockedVanillaHotbarSlot(minecraft);
      return true;
   }

    private int findLeftmostEmptyHotbarSlot(Minecraft minecraft) {
      for (int slot = 0; slot <= 8; slot++) {
         if (minecraft.field_71439_g.field_71071_by.func_70301_a(slot).func_190926_b()) {
            return slot;
         }
      }
      return -1;
   }

    /**
     * With a sword in slot 2 and food in slot 7, current slot 2 switches to 7, and current 7 or 4
     * switches to 2. With only a sword in slot 3 and current 3, the target equals the current
     * slot, so it returns false.
     */
    private boolean handleCombatHotbarQuickSwitch(Minecraft minecraft) {
      int swordSlot = this.findLeftmostSwordHotbarSlot(minecraft);
      int foodSlot = this.findRightmostFoodHotbarSlot(minecraft);
      int currentSlot = this.clampVanillaHotbarSlot(minecraft.field_71439_g.field_71071_by.field_70461_c);
      int targetSlot;
      if (swordSlot >= 0 && foodSlot >= 0) {
         targetSlot = currentSlot == swordSlot ? foodSlot : swordSlot;
      } else {
         targetSlot = swordSlot >= 0 ? swordSlot : foodSlot;
      }

      if (!this.isValidVanillaHotbarSlot(targetSlot) || targetSlot == currentSlot) {
         return false;
      }
      this.lockedVanillaHotbarSlot = targetSlot;
      this.restoreLockedVanillaHotbarSlot(minecraft);
      return true;
   }

    /**
     * Entry point for input forwarded from the hub screen. It returns false for input that does
     * not match the cycle binding, so the hub can handle that input itself.
     */
    private boolean handleHotbarCycleFromHub(Minecraft minecraft, InputMappings.Input input, boolean latchKeyboard) {
      if (minecraft == null || minecraft.field_71439_g == null || !this.matchesInput(this.combatHotbarCycleKey, input)) {
         return false;
      }
      if (latchKeyboard && this.hubCycleKeyLatched) {
         return true;
      }
      if (latchKeyboard) {
         this.hubCycleKeyLatched = true;
      }
      this.cycleCombatHotbar(minecraft);
      return true;
   }

    /**
     * Clears the latch and the binding, so the next keyboard press cycles again.
     */
    private boolean releaseHotbarCycleFromHub(Minecraft minecraft, InputMappings.Input input) {
      if (minecraft == null || !this.matchesInput(this.combatHotbarCycleKey, input)) {
         return false;
      }
      this.hubCycleKeyLatched = false;
      this.clearKeyBinding(this.combatHotbarCycleKey);
      return true;
   }

    /**
     * Sends a release packet for all eight slots, held or not, and clears the local pressed state
     * before asking the server to cycle. The crouch state goes along with the cycle request.
     */
    private void cycleCombatHotbar(Minecraft minecraft) {
      if (minecraft == null || minecraft.field_71439_g == null) {
         return;
      }
      for (int index = 0; index < this.combatSlotKeys.length; index++) {
         this.clearKeyBinding(this.combatSlotKeys[index]);
         IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.CombatSlotKeyStateC2SPacket(index + 1, false));
      }
      this.clearPressedCombatSlots();
      this.clearKeyBinding(this.combatHotbarCycleKey);
      IceeMenuNetwork.sendCombatHotbarCycle(this.isCrouchInventoryShortcutDown(minecraft));
   }

    private int findLeftmostSwordHotbarSlot(Minecraft minecraft) {
      for (int slot = 0; slot <= 8; slot++) {
         ItemStack stack = minecraft.field_71439_g.field_71071_by.func_70301_a(slot);
         if (!stack.func_190926_b() && stack.func_77973_b() instanceof SwordItem) {
            return slot;
         }
      }
      return -1;
   }

    /**
     * Scans from slot 8 down, so the rightmost stack for which func_222117_E returns true wins.
     */
    private int findRightmostFoodHotbarSlot(Minecraft minecraft) {
      for (int slot = 8; slot >= 0; slot--) {
         ItemStack stack = minecraft.field_71439_g.field_71071_by.func_70301_a(slot);
         if (!stack.func_190926_b() && stack.func_222117_E()) {
            return slot;
         }
      }
      return -1;
   }

    /**
     * Combat slot bindings take precedence over vanilla hotbar bindings on the same input.
     */
    private boolean handleCombatNumberKey(Minecraft minecraft, int key, int action) {
      InputMappings.Input input = InputMappings.Type.KEYSYM.func_197944_a(key);
      if (this.handleCombatSlotInput(minecraft, input, action)) {
         return true;
      }
      return this.handleVanillaHotbarInput(minecraft, input);
   }

    /**
     * A matching input always clears its binding, clears the vanilla hotbar keys and restores the
     * lock. Action 2 is then consumed without a packet. Actions 0 and 1 update the held state and
     * send the key state, and the animation and local cast priming run only on action 1.
     */
    private boolean handleCombatSlotInput(Minecraft minecraft, InputMappings.Input input, int action) {
      for (int index = 0; index < this.combatSlotKeys.length; index++) {
         KeyBinding binding = this.combatSlotKeys[index];
         if (this.matchesInput(binding, input)) {
            this.clearKeyBinding(binding);
            this.clearVanillaHotbarBinds(minecraft);
            this.restoreLockedVanillaHotbarSlot(minecraft);
            if (action != 2) {
               int slot = index + 1;
               this.pressedCombatSlots[index] = action == 1;
               this.pressedCombatRequirements[index] = action == 1 ? IceeMenuClientState.getActiveCombatSlot(slot) : null;
               this.pressedCombatHotbar = IceeMenuClientState.getActiveCombatHotbar();
               if (action == 1 && IceeMenuClientState.hasAssignedCombatSlot(slot)) {
                  IceeHudAnimationState.handleSlotAnimation(slot, 0);
               }
               if (action == 1 && "deep_forest_emergence".equals(IceeMenuClientState.getActiveCombatSlot(slot))) {
                  DeepForestEmergenceClientLockState.primeLocalCast(minecraft.field_71439_g);
               }
               IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.CombatSlotKeyStateC2SPacket(slot, action == 1));
            }
            return true;
         }
      }
      return false;
   }

    /**
     * Release packets are sent only while field_71439_g is set, but the local state is cleared
     * either way.
     */
    private void releasePressedCombatSlots(Minecraft minecraft) {
      if (minecraft != null && minecraft.field_71439_g != null) {
         for (int index = 0; index < COMBAT_SLOT_COUNT; index++) {
            if (this.pressedCombatSlots[index]) {
               this.clearKeyBinding(this.combatSlotKeys[index]);
               IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.CombatSlotKeyStateC2SPacket(index + 1, false));
            }
         }
      }
      this.clearPressedCombatSlots();
   }

    private void clearPressedCombatSlots() {
      for (int index = 0; index < COMBAT_SLOT_COUNT; index++) {
         this.pressedCombatSlots[index] = false;
         this.pressedCombatRequirements[index] = null;
      }
      this.pressedCombatHotbar = -1;
   }

    /**
     * A vanilla hotbar key pressed in combat mode is swallowed, and any selection change it made
     * is undone by restoring the lock.
     */
    private boolean handleVanillaHotbarInput(Minecraft minecraft, InputMappings.Input input) {
      KeyBinding[] hotbarKeys = minecraft.field_71474_y.field_151456_ac;
      for (int index = 0; index < hotbarKeys.length; index++) {
         KeyBinding binding = hotbarKeys[index];
         if (this.matchesInput(binding, input)) {
            this.clearKeyBinding(binding);
            this.restoreLockedVanillaHotbarSlot(minecraft);
            return true;
         }
      }
      return false;
   }

    /**
     * Plain key equality matches even when the binding's context is inactive, for example with a
     * screen open or with combat mode off.
     */
    private boolean matchesInput(KeyBinding binding, InputMappings.Input input) {
      return binding != null && input != null
         && (binding.isActiveAndMatches(input) || input.equals(binding.getKey()));
   }

    /**
     * Reads the squad_active flag inside the jonin_trial compound of the story data.
     */
    private boolean isJoninSquadCommandActive() {
      return IceeMenuClientState.getStory().func_74775_l("jonin_trial").func_74767_n("squad_active");
   }

    /**
     * A press inside the debounce window is still consumed, but nothing is sent. An active jonin
     * trial always cycles its command. Otherwise the key needs unlocked and has_roster: crouching
     * toggles deployment, a deployed squad cycles its command, and an undeployed press is consumed
     * silently.
     */
    private boolean handleSquadCommandKey(Minecraft minecraft) {
      if (!this.canSendSquadCommandRequest()) {
         this.clearKeyBinding(this.squadCommandKey);
         return true;
      }
      if (this.isJoninSquadCommandActive()) {
         this.clearKeyBinding(this.squadCommandKey);
         IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.JoninSquadCommandC2SPacket(this.nextSquadCommand()));
         return true;
      }
      CompoundNBT squad = IceeMenuClientState.getSquad();
      if (!squad.func_74767_n("unlocked") || !squad.func_74767_n("has_roster")) {
         return false;
      }
      this.clearKeyBinding(this.squadCommandKey);
      if (this.isCrouchInventoryShortcutDown(minecraft)) {
         IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.ToggleSquadDeployC2SPacket());
      } else if (squad.func_74767_n("deployed")) {
         IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.JoninSquadCommandC2SPacket(this.nextSquadCommand()));
      }
      return true;
   }

    /**
     * Only an allowed request moves the timestamp. Presses at 0, 100 and 200 ms send at 0 and 200.
     */
    private boolean canSendSquadCommandRequest() {
      long now = System.currentTimeMillis();
      if (now - this.lastSquadCommandRequestMs < SQUAD_COMMAND_DEBOUNCE_MS) {
         return false;
      }
      this.lastSquadCommandRequestMs = now;
      return true;
   }

    /**
     * Reads the current command from the trial data or from the squad data. An unknown or missing
     * value restarts at FOLLOW, and for example ATTACK gives RETREAT.
     */
    private String nextSquadCommand() {
      String current = this.isJoninSquadCommandActive()
         ? IceeMenuClientState.getStory().func_74775_l("jonin_trial").func_74779_i("squad_command")
         : IceeMenuClientState.getSquad().func_74779_i("command");
      for (int i = 0; i < SQUAD_COMMAND_ORDER.length; i++) {
         if (SQUAD_COMMAND_ORDER[i].equals(current)) {
            return SQUAD_COMMAND_ORDER[(i + 1) % SQUAD_COMMAND_ORDER.length];
         }
      }
      return SQUAD_COMMAND_ORDER[0];
   }

    private void clearVanillaHotbarBinds(Minecraft minecraft) {
      KeyBinding[] hotbarKeys = minecraft.field_71474_y.field_151456_ac;
      for (int index = 0; index < hotbarKeys.length; index++) {
         this.clearKeyBinding(hotbarKeys[index]);
      }
   }

    /**
     * Unpresses the binding, then calls func_151468_f until it returns false, so no queued clicks
     * remain.
     */
    private void clearKeyBinding(KeyBinding binding) {
      if (binding == null) {
         return;
      }

      binding.func_225593_a_(false);
      while (binding.func_151468_f()) {
      }
   }

    /**
     * Checks field_228046_af_ and each object before it for null, so it returns false instead of
     * failing when any of them is missing.
     */
    private boolean isCrouchInventoryShortcutDown(Minecraft minecraft) {
      return minecraft != null
         && minecraft.field_71474_y != null
         && minecraft.field_71474_y.field_228046_af_ != null
         && minecraft.field_71474_y.field_228046_af_.func_151470_d();
   }

    /**
     * Sends one background request with openScreen false. It waits until no open request was sent
     * before, no snapshot exists, field_71174_a is set and the tick delay has passed.
     */
    private void requestInitialSnapshot(Minecraft minecraft) {
      if (this.initialSnapshotRequested || IceeMenuClientState.hasSnapshot()) {
         return;
      }
      if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71439_g.field_71174_a == null) {
         return;
      }
      if (this.clientPlayerTicks < INITIAL_BACKGROUND_SNAPSHOT_DELAY_TICKS) {
         return;
      }
      this.initialSnapshotRequested = true;
      this.sendOpenRequest(false);
   }

    /**
     * Tick-level fallback for the inventory key that fires once per hold. It runs only when no
     * interaction tick took control, and it leaves a crouch-shortcut open to the vanilla path.
     */
    private void handleInventoryKeyTick(Minecraft minecraft) {
      if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71474_y == null
         || minecraft.field_71474_y.field_151445_Q == null) {
         this.inventoryKeyWasDown = false;
         return;
      }

      KeyBinding inventoryKey = minecraft.field_71474_y.field_151445_Q;
      boolean down = inventoryKey.func_151470_d();
      if (!down) {
         this.inventoryKeyWasDown = false;
         return;
      }
      if (this.inventoryKeyWasDown) {
         return;
      }
      this.inventoryKeyWasDown = true;
      if (minecraft.field_71462_r != null) {
         return;
      }
      if (this.isCrouchInventoryShortcutDown(minecraft) && ShinobiTutorialClientState.canOpenVanillaInventory()) {
         return;
      }

      this.clearKeyBinding(inventoryKey);
      this.openHub(minecraft);
   }

    private void openHub(Minecraft minecraft) {
      this.openHub(minecraft, null);
   }

    /**
     * Leaves an already shown hub in place, but still sends a screen-opening request, which the
     * debounce may merge.
     */
    private void openHub(Minecraft minecraft, Screen target) {
      if (minecraft == null || minecraft.field_71439_g == null) {
         return;
      }
      if (!HubRouter.isHub(minecraft.field_71462_r)) {
         minecraft.func_147108_a(target != null ? target : HubRouter.hub());
      }
      this.initialSnapshotRequested = true;
      this.sendOpenRequest(true);
   }

    private void openVanillaInventoryWithBypass(Minecraft minecraft) {
      if (minecraft == null || minecraft.field_71439_g == null) {
         return;
      }
      this.allowNextVanillaInventoryOpen = true;
      minecraft.func_147108_a(new InventoryScreen(minecraft.field_71439_g));
   }

    private boolean consumeVanillaInventoryBypass() {
      if (!this.allowNextVanillaInventoryOpen) {
         return false;
      }
      this.allowNextVanillaInventoryOpen = false;
      return true;
   }

    /**
     * Debounces per flag. A background request and a screen request in quick succession are both
     * sent, because their flags differ.
     */
    private void sendOpenRequest(boolean openScreen) {
      long now = System.currentTimeMillis();
      if (now - this.lastOpenRequestMs < OPEN_REQUEST_DEBOUNCE_MS && this.lastOpenRequestOpenedScreen == openScreen) {
         return;
      }
      this.lastOpenRequestMs = now;
      this.lastOpenRequestOpenedScreen = openScreen;
      IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.IceeMenuOpenRequestC2SPacket(openScreen));
   }

    /**
     * An out-of-range lock such as -1 first takes the clamped current selection. A held-item
     * packet is sent only when the selection actually changes and field_71174_a is set.
     */
    private void restoreLockedVanillaHotbarSlot(Minecraft minecraft) {
      if (minecraft == null || minecraft.field_71439_g == null) {
         return;
      }
      if (!this.isValidVanillaHotbarSlot(this.lockedVanillaHotbarSlot)) {
         this.lockedVanillaHotbarSlot = this.clampVanillaHotbarSlot(minecraft.field_71439_g.field_71071_by.field_70461_c);
      }
      if (minecraft.field_71439_g.field_71071_by.field_70461_c == this.lockedVanillaHotbarSlot) {
         return;
      }
      minecraft.field_71439_g.field_71071_by.field_70461_c = this.lockedVanillaHotbarSlot;
      if (minecraft.field_71439_g.field_71174_a != null) {
         minecraft.field_71439_g.field_71174_a.func_147297_a(new CHeldItemChangePacket(this.lockedVanillaHotbarSlot));
      }
   }

    /**
     * For example, -1 becomes 0 and 12 becomes 8.
     */
    private int clampVanillaHotbarSlot(int slot) {
      return Math.max(0, Math.min(8, slot));
   }

    private boolean isValidVanillaHotbarSlot(int slot) {
      return slot >= 0 && slot <= 8;
   }
}
