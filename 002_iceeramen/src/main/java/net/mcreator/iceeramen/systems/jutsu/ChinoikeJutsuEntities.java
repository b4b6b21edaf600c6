/*
 * Registers the two Chinoike projectile types as a mod element and, on the client only, attaches
 * their renderer model handlers to the mod event bus. initElements adds suppliers that read the
 * static fields of ChinoikeProjectiles, so the types are built when that class first loads.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.BloodDragonRenderer;
import net.mcreator.iceeramen.entity.renderer.ExplodingHumanRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public class ChinoikeJutsuEntities extends IceeramenModElements.ModElement {
   public ChinoikeJutsuEntities(IceeramenModElements instance) {
      super(instance, 363);
      // DistExecutor runs this only on the client, so the renderer handlers are never registered
      // on a dedicated server.
      DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
   }

   private static void registerClientRenderers() {
      FMLJavaModLoadingContext.get().getModEventBus().register(new BloodDragonRenderer.ModelRegisterHandler());
      FMLJavaModLoadingContext.get().getModEventBus().register(new ExplodingHumanRenderer.ModelRegisterHandler());
   }

   @Override
   public void initElements() {
      this.elements.entities.add(() -> ChinoikeProjectiles.BLOOD_DRAGON);
      this.elements.entities.add(() -> ChinoikeProjectiles.EXPLODING_HUMAN);
   }
}
