/*
 * Registers the mod's client render hooks by looking classes up by name through reflection, so
 * those classes load only when these calls run. Epic Fight compatibility is tried from the
 * constructor and again from clientLoad. Client setup then registers the Susanoo pilot renderer
 * directly and queues player-mode render layer registration with enqueueWork. Failures differ:
 * missing Epic Fight classes are skipped, its other errors are logged, and a failure in either of
 * the other two registrations throws.
 */
package net.mcreator.iceeramen;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

@IceeramenModElements.ModElement.Tag
@SuppressWarnings("unused")
public class ClientPlayerModeRenderingElement extends IceeramenModElements.ModElement
{
    public ClientPlayerModeRenderingElement(final IceeramenModElements elements)
    {
        super(elements, 10_000);
        // Runs on every construction; the environment check inside returns at once on a dedicated
        // server or when Epic Fight is absent.
        registerOptionalEpicFightCompat();
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void clientLoad(final FMLClientSetupEvent event)
    {
        // Called here as well as from the constructor, so on a client with Epic Fight loaded each
        // registerModBus method is invoked twice and must tolerate a repeat call.
        registerOptionalEpicFightCompat();
        registerSusanooPilotRenderer();
        event.enqueueWork(() ->
        {
            try
            {
                Class.forName("net.mcreator.iceeramen.client.render.mode.IceePlayerModeRenderRegistrar")
                        .getMethod("register").invoke(null);
            }
            catch (final ReflectiveOperationException e)
            {
                // Thrown inside the queued task rather than here, so it surfaces when the enqueued
                // work runs.
                throw new IllegalStateException("Failed to register IceeRamen player mode render layers.", e);
            }
        });
    }

    private static void registerSusanooPilotRenderer()
    {
        try
        {
            Class.forName("net.mcreator.iceeramen.client.render.mode.SusanooPilotRenderer")
                    .getMethod("register").invoke(null);
        }
        catch (final ReflectiveOperationException e)
        {
            // A missing class or failing register call here aborts client setup, unlike the
            // optional Epic Fight path.
            throw new IllegalStateException("Failed to register the Susanoo pilot entity renderer.", e);
        }
    }

    private static void registerOptionalEpicFightCompat()
    {
        // Both conditions must hold to continue: a client distribution and a loaded mod with id
        // "epicfight".
        if (!FMLEnvironment.dist.isClient() || !ModList.get().isLoaded("epicfight"))
            return;

        try
        {
            Class.forName("net.mcreator.iceeramen.client.render.mode.EpicFightPlayerModeRenderCompat")
                    .getMethod("registerModBus").invoke(null);
            // Shares the try block with the call above, so if the first registration throws this
            // one is never attempted.
            Class.forName("net.mcreator.iceeramen.client.render.mode.EpicFightNarutoRunCompat")
                    .getMethod("registerModBus").invoke(null);
        }
        catch (final ClassNotFoundException ignored)
        {
            // The Epic Fight compatibility classes are optional; skip them silently when absent.
        }
        catch (final Throwable throwable)
        {
            // Catches any other Throwable, including errors thrown by the invoked methods, logs it
            // and lets loading continue.
            IceeramenMod.LOGGER.warn("Failed to register optional Epic Fight player mode renderer compatibility", throwable);
        }
    }
}
