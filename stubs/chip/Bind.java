package chip;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * The chip's stand-in: binds the OS's native methods to the chip, as the card VM does.
 * Each native method m of class p.C in the compiled classes becomes a call of the public static
 * method chip.C.m, with the same parameters and, for an instance native, the receiver first
 * (as an Object where its class is not public).
 */
public final class Bind {

	private Bind() {
	}

	public static void main(String[] args) throws IOException {
		Path root = Path.of(args.length > 0 ? args[0] : "target/classes");
		List<Path> classes = new ArrayList<>();
		try (Stream<Path> files = Files.walk(root)) {
			files.filter(f -> f.toString().endsWith(".class")).forEach(classes::add);
		}
		Set<String> chipMethods = new HashSet<>();
		for (Path f : classes) {
			if (root.relativize(f).startsWith("chip")) {
				collect(Files.readAllBytes(f), chipMethods);
			}
		}
		int bound = 0;
		List<String> unbound = new ArrayList<>();
		for (Path f : classes) {
			if (root.relativize(f).startsWith("chip")) {
				continue;
			}
			byte[] code = Files.readAllBytes(f);
			int[] count = { 0 };
			byte[] out = bind(code, count, chipMethods, unbound);
			if (count[0] > 0) {
				Files.write(f, out);
				bound += count[0];
			}
		}
		System.out.println("chip.Bind: " + bound + " natives bound to the chip");
		for (String m : unbound) {
			System.out.println("chip.Bind: the chip has no " + m);
		}
	}

	private static void collect(byte[] code, Set<String> chipMethods) {
		new ClassReader(code).accept(new ClassVisitor(Opcodes.ASM9) {
			String owner;

			@Override
			public void visit(int version, int access, String name, String sig, String sup, String[] itf) {
				owner = name;
			}

			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
				if ((access & Opcodes.ACC_STATIC) != 0 && (access & Opcodes.ACC_PUBLIC) != 0) {
					chipMethods.add(owner + "." + name + desc);
				}
				return null;
			}
		}, ClassReader.SKIP_CODE);
	}

	private static byte[] bind(byte[] code, int[] count, Set<String> chipMethods, List<String> unbound) {
		ClassReader reader = new ClassReader(code);
		ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			String owner;

			@Override
			public void visit(int version, int access, String name, String sig, String sup, String[] itf) {
				owner = name;
				super.visit(version, access, name, sig, sup, itf);
			}

			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
				if ((access & Opcodes.ACC_NATIVE) == 0) {
					return super.visitMethod(access, name, desc, sig, exc);
				}
				count[0]++;
				boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
				MethodVisitor mv = super.visitMethod(access & ~Opcodes.ACC_NATIVE, name, desc, sig, exc);
				Type[] params = Type.getArgumentTypes(desc);
				Type ret = Type.getReturnType(desc);
				String chipDesc = desc;
				mv.visitCode();
				int slot = 0;
				if (!isStatic) {
					mv.visitVarInsn(Opcodes.ALOAD, 0);
					slot = 1;
					chipDesc = "(L" + owner + ";" + desc.substring(1);
				}
				for (Type p : params) {
					mv.visitVarInsn(p.getOpcode(Opcodes.ILOAD), slot);
					slot += p.getSize();
				}
				String chipClass = "chip/" + owner.substring(owner.lastIndexOf('/') + 1);
				// a receiver whose class is not public: the chip cannot name it and takes an Object
				String objectDesc = "(Ljava/lang/Object;" + desc.substring(1);
				if (!isStatic && !chipMethods.contains(chipClass + "." + name + chipDesc)
						&& chipMethods.contains(chipClass + "." + name + objectDesc)) {
					chipDesc = objectDesc;
				}
				if (!chipMethods.contains(chipClass + "." + name + chipDesc)) {
					unbound.add(chipClass.replace('/', '.') + "." + name + chipDesc);
				}
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, chipClass, name, chipDesc, false);
				mv.visitInsn(ret.getOpcode(Opcodes.IRETURN));
				mv.visitMaxs(0, 0);
				mv.visitEnd();
				return null;
			}
		}, 0);
		return writer.toByteArray();
	}
}
