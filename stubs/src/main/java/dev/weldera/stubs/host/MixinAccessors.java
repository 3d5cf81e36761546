// Stand-in for Mixin's accessors and invokers (Fabric applies them in the game; nothing else of Mixin runs here).
package dev.weldera.stubs.host;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * A Java agent (-javaagent:stubs-1.0.0.jar) that gives the game's classes the accessor and invoker
 * interfaces the mods' mixins declare: the target implements the interface, each accessor reads or
 * writes its field, each invoker calls its method; static ones are filled in on the interface.
 * Injectors are not applied. Mixin configs are found through the fabric.mod.json files.
 */
public final class MixinAccessors implements ClassFileTransformer {
    /** One accessor or invoker: the interface method and the member it reaches. */
    private record Member(String owner, MethodNode method, boolean invoker, String name) {}

    private final Map<ClassLoader, Map<String, List<Member>>> byLoader = Collections.synchronizedMap(new WeakHashMap<>());
    private final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);

    public static void premain(String args, Instrumentation inst) {
        new ClassWriter(0);   // loads ASM before any transform runs
        inst.addTransformer(new MixinAccessors());
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || name == null || name.startsWith("java/") || busy.get()) return null;
        busy.set(true);
        try {
            Map<String, List<Member>> targets = byLoader.computeIfAbsent(loader, MixinAccessors::scan);
            List<Member> members = targets.get(name);
            if (members == null) return null;
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);
            for (Member m : members) {
                if (m.method != null && (m.method.access & Opcodes.ACC_STATIC) != 0) fillStatic(node, m);
                else implement(node, m);
            }
            ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(out);
            return out.toByteArray();
        } catch (Throwable t) {
            System.err.println("[host] accessors for " + name + " not applied: " + t);
            return null;
        } finally {
            busy.set(false);
        }
    }

    /** Maps each class to the accessors it takes: targets for instance ones, the interface for static ones. */
    private static Map<String, List<Member>> scan(ClassLoader loader) {
        Map<String, List<Member>> targets = new HashMap<>();
        try {
            for (URL mod : Collections.list(loader.getResources("fabric.mod.json"))) {
                JsonElement configs = read(mod).get("mixins");
                if (configs == null) continue;
                for (JsonElement config : configs.getAsJsonArray()) {
                    // An entry given as an object is read only for its config name; the
                    // environment key that Fabric Loader uses to limit a config to one side is
                    // ignored here.
                    URL url = loader.getResource(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                    if (url == null) continue;
                    JsonObject json = read(url);
                    String pkg = json.get("package").getAsString().replace('.', '/') + "/";
                    // Only the common and client lists are read; the server list that a Mixin
                    // config may also carry is skipped.
                    for (String side : new String[]{"mixins", "client"}) {
                        if (!json.has(side)) continue;
                        for (JsonElement cls : json.getAsJsonArray(side)) scanMixin(loader, pkg + cls.getAsString().replace('.', '/'), targets);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[host] mixin configs not read: " + e);
        }
        return targets;
    }

    private static void scanMixin(ClassLoader loader, String mixin, Map<String, List<Member>> targets) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(mixin + ".class")) {
            if (in == null) return;
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        if ((node.access & Opcodes.ACC_INTERFACE) == 0) return;
        String target = null;
        for (AnnotationNode a : list(node.invisibleAnnotations)) {
            // Only the first class in value becomes the target, while Mixin applies the mixin to
            // every class listed and also to names given in targets, which this stub never reads.
            if (a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") && a.values != null) {
                Object value = a.values.get(a.values.indexOf("value") + 1);
                if (value instanceof List<?> types && !types.isEmpty()) target = ((Type) types.get(0)).getInternalName();
            }
        }
        if (target == null) return;
        for (MethodNode m : node.methods) {
            List<AnnotationNode> annotations = new ArrayList<>(list(m.visibleAnnotations));
            annotations.addAll(list(m.invisibleAnnotations));
            for (AnnotationNode a : annotations) {
                boolean invoker = a.desc.equals("Lorg/spongepowered/asm/mixin/gen/Invoker;");
                if (!invoker && !a.desc.equals("Lorg/spongepowered/asm/mixin/gen/Accessor;")) continue;
                // Without a value the method name is used unchanged as the member name, whereas
                // Mixin strips a prefix such as get, set, is, call or invoke to find the member.
                String member = a.values != null && a.values.contains("value") ? (String) a.values.get(a.values.indexOf("value") + 1) : m.name;
                Member entry = new Member(target, m, invoker, member);
                boolean isStatic = (m.access & Opcodes.ACC_STATIC) != 0;
                targets.computeIfAbsent(isStatic ? node.name : target, k -> new ArrayList<>())
                        .add(isStatic ? new Member(node.name, m, invoker, target + "." + member) : entry);
            }
        }
        // Instance accessors need the interface on the target.
        if (targets.containsKey(target)) targets.get(target).add(0, new Member(target, null, false, node.name));
    }

    /** Adds the interface, or one accessor or invoker method, to the target class. */
    private static void implement(ClassNode target, Member m) {
        if (m.method == null) {
            if (!target.interfaces.contains(m.name)) target.interfaces.add(m.name);
            return;
        }
        MethodNode impl = new MethodNode(Opcodes.ACC_PUBLIC, m.method.name, m.method.desc, null, null);
        impl.instructions = body(target, target.name, m.name, m.invoker, m.method.desc, false);
        target.methods.add(impl);
    }

    /** Replaces a static accessor's or invoker's body on the interface. */
    private static void fillStatic(ClassNode iface, Member m) {
        String owner = m.name.substring(0, m.name.lastIndexOf('.'));
        String member = m.name.substring(m.name.lastIndexOf('.') + 1);
        for (MethodNode method : iface.methods) {
            if (method.name.equals(m.method.name) && method.desc.equals(m.method.desc)) {
                method.instructions = body(null, owner, member, m.invoker, method.desc, true);
                method.tryCatchBlocks.clear();
                method.localVariables = null;
            }
        }
    }

    private static InsnList body(ClassNode target, String owner, String member, boolean invoker, String desc, boolean isStatic) {
        Type type = Type.getMethodType(desc);
        Type[] args = type.getArgumentTypes();
        InsnList code = new InsnList();
        int slot = 0;
        if (!isStatic) code.add(new VarInsnNode(Opcodes.ALOAD, slot++));
        for (Type arg : args) {
            code.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
            slot += arg.getSize();
        }
        if (invoker) {
            int op = isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKEVIRTUAL;
            code.add(new MethodInsnNode(op, owner, member, desc, false));
        } else {
            String fieldDesc = args.length == 0 ? type.getReturnType().getDescriptor() : args[0].getDescriptor();
            if (target != null) {
                for (FieldNode f : target.fields) {
                    if (!f.name.equals(member)) continue;
                    fieldDesc = f.desc;
                    // Any setter drops final from its field, whether or not the method carries
                    // @Mutable, while Mixin requires @Mutable before it does so.
                    if (args.length > 0) f.access &= ~Opcodes.ACC_FINAL;   // @Mutable
                }
            }
            if (args.length > 0 && !fieldDesc.equals(args[0].getDescriptor()) && fieldDesc.startsWith("L"))
                code.add(new TypeInsnNode(Opcodes.CHECKCAST, Type.getType(fieldDesc).getInternalName()));
            int op = args.length == 0 ? (isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD) : (isStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD);
            code.add(new FieldInsnNode(op, owner, member, fieldDesc));
        }
        code.add(new InsnNode(type.getReturnType().getOpcode(Opcodes.IRETURN)));
        return code;
    }

    private static JsonObject read(URL url) throws Exception {
        try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static <T> List<T> list(List<T> l) {
        return l == null ? List.of() : l;
    }
}
