// Stand-in for Mixin as Forge runs it (host, not rebuilt), a Java agent (Premain-Class of the stubs jar): before the
// program's main class loads, it reads the mixin configs that the manifests on the class path name (MixinConfigs), their
// common mixins and those of the side the command line names (--client), and asks each config's plugin whether a mixin
// applies; then, as each target class loads, it adds to it the accessor and invoker mixins (interfaces whose methods carry
// @Accessor or @Invoker) that apply, each method reading or writing the named field or calling the named method, so that
// every instance of the target answers them. Other mixins stay unapplied. It also opens to the class path what Forge's
// event bus reads of a listener's lambda (java.lang's Class.getConstantPool, jdk.internal.reflect).
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class MixinAccessors implements ClassFileTransformer {
	private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
	private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
	private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
	/**
	 * Host members that a mixin names by their MCP name while the mod reaches them by their SRG name, so the stand-ins
	 * hold them once, under the SRG name (as the refmap of a production jar maps them).
	 */
	private static final Map<String, String> SRG = Map.of("net/minecraft/entity/Entity.onGround", "field_70122_E");
	/** The accessor interfaces that apply, by the internal name of their target. */
	private static final Map<String, List<ClassNode>> ACCESSORS = new HashMap<>();
	private static boolean loaded;

	private MixinAccessors() {
	}

	public static void premain(String args, Instrumentation instrumentation) throws IOException, ReflectiveOperationException {
		boolean client = ProcessHandle.current().info().arguments().map(all -> Arrays.asList(all).contains("--client")).orElse(false);
		load(ClassLoader.getSystemClassLoader(), client);
		instrumentation.addTransformer(new MixinAccessors());
		// Forge's event bus reads a listener lambda's constant pool (Class.getConstantPool), which this JVM keeps closed.
		Module classPath = ClassLoader.getSystemClassLoader().getUnnamedModule();
		instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of("jdk.internal.reflect", Set.of(classPath)),
				Map.of("java.lang", Set.of(classPath)), Set.of(), Map.of());
		loaded = true;
	}

	/** Whether the agent ran, so that the accessors apply. */
	static boolean isLoaded() {
		return loaded;
	}

	/** Reads every config named by a manifest: its common mixins and those of the running side. */
	private static void load(ClassLoader loader, boolean client) throws IOException, ReflectiveOperationException {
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

	/** A target class as it loads, with its accessor interfaces and their methods added. */
	@Override
	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		List<ClassNode> mixins = ACCESSORS.get(name);
		if (mixins == null)
			return null;
		try {
			ClassNode target = new ClassNode();
			new ClassReader(bytes).accept(target, 0);
			for (ClassNode mixin : mixins) {
				target.interfaces.add(mixin.name);
				for (MethodNode node : mixin.methods)
					addMethod(target, mixin, node);
			}
			ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			target.accept(writer);
			return writer.toByteArray();
		} catch (RuntimeException e) {
			// The JVM drops what a transformer throws and loads the class as it was: say why.
			e.printStackTrace();
			return null;
		}
	}

	/** The accessor or invoker method, on the field or method of the target that it names. */
	private static void addMethod(ClassNode target, ClassNode mixin, MethodNode node) {
		Type desc = Type.getMethodType(node.desc);
		String member = member(node, INVOKER);
		if (member != null) {
			String name = SRG.getOrDefault(target.name + "." + member, member);
			if (target.methods.stream().noneMatch(method -> method.name.equals(name) && method.desc.equals(node.desc)))
				throw new IllegalStateException(mixin.name + ": " + target.name + " has no method " + name + node.desc);
			MethodVisitor method = begin(target, node.name, node.desc);
			method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, target.name, name, node.desc, false);
			end(method, desc.getReturnType());
		} else if ((member = member(node, ACCESSOR)) != null) {
			String name = SRG.getOrDefault(target.name + "." + member, member);
			FieldNode field = target.fields.stream().filter(candidate -> candidate.name.equals(name)).findFirst()
					.orElseThrow(() -> new IllegalStateException(mixin.name + ": " + target.name + " has no field " + name));
			MethodVisitor method = begin(target, node.name, node.desc);
			method.visitFieldInsn(desc.getArgumentTypes().length == 0 ? Opcodes.GETFIELD : Opcodes.PUTFIELD, target.name, name, field.desc);
			end(method, desc.getReturnType());
		}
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
	private static MethodVisitor begin(ClassNode target, String name, String desc) {
		MethodVisitor method = target.visitMethod(Opcodes.ACC_PUBLIC, name, desc, null, null);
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
