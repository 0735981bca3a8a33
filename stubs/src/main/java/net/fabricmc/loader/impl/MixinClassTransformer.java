// Stand-in for Fabric Loader's class loading hook that applies mixins (Fabric Loader).
package net.fabricmc.loader.impl;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Arrays;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Unlike Fabric Loader, which transforms classes inside its own class loader, this stub applies
 * mixins as a java agent transformer.
 */
final class MixinClassTransformer implements ClassFileTransformer {
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/",
        "org/spongepowered/", "org/objectweb/asm/", "com/google/", "net/fabricmc/loader/"
    };

    private final IMixinTransformer transformer;

    MixinClassTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (loader == null || className == null || classBeingRedefined != null || skipped(className)) {
            return null;
        }
        String name = className.replace('/', '.');
        try {
            byte[] result = transformer.transformClassBytes(name, name, classfileBuffer);
            return result == null || Arrays.equals(result, classfileBuffer) ? null : result;
        } catch (Throwable t) {
            System.err.println("[StandinAgent] applying mixins to " + name + " failed; the class will not load");
            t.printStackTrace(System.err);
            return misnamedClass(className);
        }
    }

    private static boolean skipped(String className) {
        for (String prefix : SKIPPED) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // The JVM ignores exceptions from transformers; a class file with another name makes the load
    // itself fail with NoClassDefFoundError "<name> (wrong name: mixin_failed_see_stderr/<name>)".
    private static byte[] misnamedClass(String className) {
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V21, Opcodes.ACC_PUBLIC, "mixin_failed_see_stderr/" + className, null,
                "java/lang/Object", null);
        writer.visitEnd();
        return writer.toByteArray();
    }
}
