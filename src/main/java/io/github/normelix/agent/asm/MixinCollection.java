/*
 * Collects static hook methods from annotated mixin classes and builds a class-file transformer
 * that inserts calls to them. addMixin checks the class-level and method-level on/off settings
 * against the shared properties and records each enabled hook. For each loaded class, the
 * transformer keeps the hooks whose mixin has a @Visit filter matching that class. Then, in each
 * method that passes any @VisitMethod filter, it inserts an INVOKESTATIC either before the first
 * instruction or before each matching field or method instruction.
 */
package io.github.normelix.agent.asm;

import io.github.normelix.agent.asm.annotation.*;
import io.github.normelix.agent.asm.exception.MixinException;

import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.*;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

public class MixinCollection {
    
    /**
     * Kept by reference, not copied, so properties loaded after construction still affect later
     * addMixin calls.
     */
    private final Properties overrideConfig;
    
    /**
     * Enabled hooks in the order they were added; adding the same mixin twice stores each hook
     * twice and inserts each call twice.
     */
    private final List<Method> hooks = new ArrayList<>();
    
    public MixinCollection(@NotNull Properties overrideConfig) {
        this.overrideConfig = overrideConfig;
    }
    
    public void addMixin(@NotNull Class<?> mixin) {
        // With no @Visit, the class filter in insertHooks could never match, so the mixin is
        // rejected here instead of being silently ignored.
        if (mixin.getAnnotationsByType(Visit.class).length == 0) {
            throw new MixinException("Mixin " + mixin.getName() + " has no @Visit");
        }
        boolean mixinOn = isOn(mixin.getAnnotation(Setting.class));
        for (Method hook : mixin.getDeclaredMethods()) {
            Setting setting = hook.getAnnotation(Setting.class);
            // A hook without its own @Setting follows the class. A hook with its own setting needs
            // that setting on, and also needs the class on unless inherit is false. A hook must
            // also target methods or instructions; unannotated helpers are skipped.
            if ((setting == null ? mixinOn : isOn(setting) && (mixinOn || !setting.inherit()))
                    && (hook.getAnnotationsByType(VisitMethod.class).length > 0 || atInsn(hook))) {
                hooks.add(hook);
            }
        }
    }
    
    @NotNull
    public ClassFileTransformer buildMixinTransformer() {
        // Snapshot, so later addMixin calls do not change a transformer that is already built.
        List<Method> hooks = List.copyOf(this.hooks);
        return new ClassFileTransformer() {
            @Override
            public byte @Nullable [] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte @NotNull [] classfileBuffer) {
                // The loader, name and other arguments are ignored; every class is judged only by
                // its parsed bytes.
                return insertHooks(hooks, classfileBuffer);
            }
        };
    }
    
    private boolean isOn(@Nullable Setting setting) {
        // A missing property counts as on; only the exact string "false" turns a setting off, so
        // "FALSE" or "no" leave it on.
        return setting == null || !"false".equals(overrideConfig.getProperty(setting.value()));
    }
    
    private static byte @Nullable [] insertHooks(@NotNull List<Method> hooks, byte @NotNull [] classfileBuffer) {
        ClassNode node = new ClassNode();
        new ClassReader(classfileBuffer).accept(node, 0);
        List<Method> matched = hooks.stream().filter(hook -> Arrays.stream(hook.getDeclaringClass().getAnnotationsByType(Visit.class)).anyMatch(visit -> matchesAll(
                visit.version(), node.version, visit.access(), node.access, visit.name(), node.name,
                visit.signature(), node.signature, visit.superName(), node.superName, visit.interfaces(), node.interfaces))).toList();
        boolean inserted = false;
        for (MethodNode method : node.methods) {
            // The class's own instructions, taken before any call is inserted.
            AbstractInsnNode[] code = method.instructions.toArray();
            for (Method hook : matched) {
                VisitMethod[] visits = hook.getAnnotationsByType(VisitMethod.class);
                // Hooks with no @VisitMethod apply to every method; with one or more, at least one
                // of them must match.
                if (visits.length > 0 && Arrays.stream(visits).noneMatch(visit -> matchesAll(visit.access(), method.access, visit.name(), method.name,
                        visit.descriptor(), method.desc, visit.signature(), method.signature, visit.exceptions(), method.exceptions))) {
                    continue;
                }
                for (AbstractInsnNode insn : code) {
                    // Other hooks go only before code[0], the first original node, which can be a
                    // label or line-number node. A method with no code gets nothing, and code[0]
                    // is never read.
                    if (atInsn(hook) ? matches(hook, insn) : insn == code[0]) {
                        // The descriptor is fixed to ()V, so a hook must be static, take no
                        // arguments and return void.
                        method.instructions.insertBefore(insn, new MethodInsnNode(Opcodes.INVOKESTATIC, Type.getInternalName(hook.getDeclaringClass()), hook.getName(), "()V"));
                        inserted = true;
                    }
                }
            }
        }
        if (!inserted) {
            // Null tells the instrumentation to keep the original class bytes.
            return null;
        }
        // COMPUTE_MAXS recomputes the stack and local sizes after the added calls.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }
    
    private static boolean atInsn(@NotNull Method hook) {
        return hook.isAnnotationPresent(VisitFieldInsn.class) || hook.isAnnotationPresent(VisitMethodInsn.class);
    }
    
    private static boolean matches(@NotNull Method hook, @NotNull AbstractInsnNode insn) {
        VisitFieldInsn field = hook.getAnnotation(VisitFieldInsn.class);
        VisitMethodInsn call = hook.getAnnotation(VisitMethodInsn.class);
        // Each instruction kind needs the matching annotation, so a field hook never matches a
        // call and a call hook never matches a field access.
        if (insn instanceof FieldInsnNode node) {
            return field != null && matchesAll(field.opcode(), node.getOpcode(), field.owner(), node.owner, field.name(), node.name, field.descriptor(), node.desc);
        }
        return insn instanceof MethodInsnNode node && call != null
                && matchesAll(call.opcode(), node.getOpcode(), call.owner(), node.owner, call.name(), node.name, call.descriptor(), node.desc);
    }
    
    /**
     * Takes pairs of an element and the value it filters; one at its default matches anything.
     */
    private static boolean matchesAll(@NotNull Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            // Arrays become lists so they compare by content and order: {"java/lang/Runnable"}
            // matches a class implementing only Runnable, but not one implementing Runnable and
            // Serializable.
            Object expected = pairs[i] instanceof String[] names ? List.of(names) : pairs[i];
            // -1, "" and an empty list are wildcards. Any other expected value fails against a
            // null actual, such as a class with no generic signature.
            if (!List.of(-1, "", List.of()).contains(expected) && !expected.equals(pairs[i + 1])) {
                return false;
            }
        }
        return true;
    }
}
