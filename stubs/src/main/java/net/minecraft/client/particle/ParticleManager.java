// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.particle.ParticleManager, only the members the mod calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.ParticleType;
import net.minecraft.util.ResourceLocation;

/** Holds the registered particle factories and the live particles; ticking ticks them and drops the expired. */
public class ParticleManager {
	private final Map<ParticleType<?>, IParticleFactory<?>> field_178932_g = new HashMap<>();
	private final List<Particle> particles = new ArrayList<>();
	private final AtlasTexture atlas = new AtlasTexture(AtlasTexture.field_215262_g);
	protected ClientWorld field_78878_a;

	public void func_215228_a(ClientWorld world) { field_78878_a = world; particles.clear(); }
	public <T extends IParticleData> void func_199283_a(ParticleType<T> type, IParticleFactory<T> factory) { field_178932_g.put(type, factory); }
	/** Registers a factory made from the type's sprite set. */
	public <T extends IParticleData> void func_215234_a(ParticleType<T> type, IParticleMetaFactory<T> factory) {
		field_178932_g.put(type, factory.create(new AnimatedSprite(atlas)));
	}
	public Map<ParticleType<?>, IParticleFactory<?>> factories() { return field_178932_g; }
	/** Makes a particle with the type's factory and adds it (null when there is no factory or world). */
	public Particle func_199280_a(IParticleData data, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		Particle p = make(data, x, y, z, xSpeed, ySpeed, zSpeed);
		if (p != null) func_78873_a(p);
		return p;
	}
	@SuppressWarnings("unchecked")
	private <T extends IParticleData> Particle make(T data, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		IParticleFactory<T> factory = (IParticleFactory<T>) field_178932_g.get(data.func_197554_b());
		return factory == null || field_78878_a == null ? null : factory.func_199234_a(data, field_78878_a, x, y, z, xSpeed, ySpeed, zSpeed);
	}
	public void func_78873_a(Particle particle) { particles.add(particle); }
	public List<Particle> particles() { return particles; }
	public void func_78868_a() {
		for (Iterator<Particle> it = particles.iterator(); it.hasNext();) {
			Particle p = it.next();
			p.func_189213_a();
			if (!p.func_187113_k()) it.remove();
		}
	}

	@FunctionalInterface
	public interface IParticleMetaFactory<T extends IParticleData> {
		IParticleFactory<T> create(IAnimatedSprite sprites);
	}

	/** A sprite set: one sprite per frame, made on first use. */
	static final class AnimatedSprite implements IAnimatedSprite {
		private final AtlasTexture atlas;
		private final List<TextureAtlasSprite> sprites = new ArrayList<>();

		AnimatedSprite(AtlasTexture atlas) {
			this.atlas = atlas;
			sprites.add(atlas.func_195424_a(new ResourceLocation("missingno")));
		}
		@Override public TextureAtlasSprite func_217591_a(int age, int maxAge) { return sprites.get(age * (sprites.size() - 1) / Math.max(1, maxAge)); }
		@Override public TextureAtlasSprite func_217590_a(Random random) { return sprites.get(random.nextInt(sprites.size())); }
	}
}
