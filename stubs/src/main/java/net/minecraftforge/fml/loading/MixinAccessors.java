// Stand-in for Mixin as Forge runs it (host, not rebuilt): reads the mixin configs that the manifests on the classpath
// name (MixinConfigs), asks each config's plugin whether a mixin applies, and applies the accessor and invoker mixins
// (interfaces whose methods carry @Accessor or @Invoker) to the host objects the stand-ins make through create(): such
// an object is of a subclass made here that implements those interfaces, each method reading or writing the named
// field or calling the named method. Other mixins, and classes the mods make themselves (entities), stay unchanged.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class MixinAccessors {
	private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
	private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
	private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
	/** The accessor interfaces that apply, by the internal name of their target. */
	private static final Map<String, List<ClassNode>> ACCESSORS = new HashMap<>();
	private static final Map<Class<?>, Class<?>> MIXED = new HashMap<>();

	private MixinAccessors() {
	}

	/** Reads every config named by a manifest: its common mixins and those of the running side. */
	static synchronized void load(ClassLoader loader, boolean client) throws IOException, ReflectiveOperationException {
		ACCESSORS.clear();
		MIXED.clear();
		Enumeration<URL> manifests = loader.getResources("META-INF/MANIFEST.MF");
		while (manifests.hasMoreElements()) {
			String configs;
			try (InputStream in = manifests.nextElement().openStream()) {
				configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
			}
			if (configs != null)
				for (String config : configs.split(","))
					readConfig(loader, config.trim(), client);
		}
	}

	private static void readConfig(ClassLoader loader, String name, boolean client) throws IOException, ReflectiveOperationException {
		JsonObject config;
		try (InputStream in = loader.getResourceAsStream(name)) {
			if (in == null)
				throw new IOException("Mixin config " + name + " named by a manifest is missing");
			config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		String pkg = config.get("package").getAsString();
		IMixinConfigPlugin plugin = null;
		if (config.has("plugin")) {
			plugin = (IMixinConfigPlugin) Class.forName(config.get("plugin").getAsString(), true, loader).getConstructor().newInstance();
			plugin.onLoad(pkg);
		}
		for (String key : new String[] {"mixins", client ? "client" : "server"}) {
			if (!config.has(key))
				continue;
			for (JsonElement entry : config.getAsJsonArray(key)) {
				String mixin = pkg + "." + entry.getAsString();
				ClassNode node = new ClassNode();
				try (InputStream in = loader.getResourceAsStream(mixin.replace('.', '/') + ".class")) {
					if (in == null)
						throw new IOException("Mixin " + mixin + " listed in " + name + " is missing");
					new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
				}
				if ((node.access & Opcodes.ACC_INTERFACE) == 0)
					continue;
				for (String target : targets(node))
					if (plugin == null || plugin.shouldApplyMixin(target.replace('/', '.'), mixin))
						ACCESSORS.computeIfAbsent(target, t -> new ArrayList<>()).add(node);
			}
		}
	}

	/** The internal names the @Mixin names, by class (value) or by name (targets). */
	private static List<String> targets(ClassNode node) {
		List<String> targets = new ArrayList<>();
		if (node.invisibleAnnotations != null)
			for (AnnotationNode annotation : node.invisibleAnnotations)
				if (MIXIN.equals(annotation.desc) && annotation.values != null)
					for (int i = 0; i < annotation.values.size(); i += 2) {
						Object name = annotation.values.get(i);
						if ("value".equals(name) || "targets".equals(name))
							for (Object target : (List<?>) annotation.values.get(i + 1))
								targets.add(target instanceof Type ? ((Type) target).getInternalName() : ((String) target).replace('.', '/'));
					}
		return targets;
	}

	/** A new object of the type, through its constructor that takes these arguments, with the accessors that target the type. */
	public static synchronized <T> T create(Class<T> type, Object... args) {
		try {
			Class<?> mixed = MIXED.get(type);
			if (mixed == null)
				MIXED.put(type, mixed = mix(type));
			for (Constructor<?> constructor : mixed.getDeclaredConstructors())
				if (constructor.getParameterCount() == args.length) {
					constructor.setAccessible(true);
					return type.cast(constructor.newInstance(args));
				}
			throw new IllegalArgumentException("No constructor of " + type.getName() + " takes " + args.length + " arguments");
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Class<?> mix(Class<?> type) throws IllegalAccessException {
		String owner = Type.getInternalName(type);
		List<ClassNode> mixins = ACCESSORS.get(owner);
		if (mixins == null)
			return type;
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, owner + "$Mixins", null, owner,
				mixins.stream().map(mixin -> mixin.name).toArray(String[]::new));
		for (Constructor<?> constructor : type.getDeclaredConstructors()) {
			String desc = Type.getConstructorDescriptor(constructor);
			MethodVisitor method = begin(writer, "<init>", desc);
			method.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, "<init>", desc, false);
			end(method, Type.VOID_TYPE);
		}
		for (ClassNode mixin : mixins)
			for (MethodNode node : mixin.methods) {
				Type desc = Type.getMethodType(node.desc);
				String member = member(node, INVOKER);
				if (member != null) {
					MethodVisitor method = begin(writer, node.name, node.desc);
					method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner, member, node.desc, false);
					end(method, desc.getReturnType());
				} else if ((member = member(node, ACCESSOR)) != null) {
					MethodVisitor method = begin(writer, node.name, node.desc);
					if (desc.getArgumentTypes().length == 0)
						method.visitFieldInsn(Opcodes.GETFIELD, owner, member, desc.getReturnType().getDescriptor());
					else
						method.visitFieldInsn(Opcodes.PUTFIELD, owner, member, desc.getArgumentTypes()[0].getDescriptor());
					end(method, desc.getReturnType());
				}
			}
		writer.visitEnd();
		return MethodHandles.privateLookupIn(type, MethodHandles.lookup())
				.defineHiddenClass(writer.toByteArray(), true, MethodHandles.Lookup.ClassOption.NESTMATE).lookupClass();
	}

	/** The member an @Accessor or @Invoker names. */
	private static String member(MethodNode node, String annotationDesc) {
		if (node.visibleAnnotations != null)
			for (AnnotationNode annotation : node.visibleAnnotations)
				if (annotationDesc.equals(annotation.desc) && annotation.values != null)
					return (String) annotation.values.get(annotation.values.indexOf("value") + 1);
		return null;
	}

	/** Starts a public method that has loaded this and each of its arguments. */
	private static MethodVisitor begin(ClassWriter writer, String name, String desc) {
		MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC, name, desc, null, null);
		method.visitCode();
		method.visitVarInsn(Opcodes.ALOAD, 0);
		int slot = 1;
		for (Type argument : Type.getArgumentTypes(desc)) {
			method.visitVarInsn(argument.getOpcode(Opcodes.ILOAD), slot);
			slot += argument.getSize();
		}
		return method;
	}

	private static void end(MethodVisitor method, Type returned) {
		method.visitInsn(returned.getOpcode(Opcodes.IRETURN));
		method.visitMaxs(0, 0);
		method.visitEnd();
	}
}
