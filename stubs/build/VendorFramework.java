/*
 * Stands in for the device vendor's framework build (a host): makes the vendor's android-all for the
 * Robolectric sandbox, a copy of android-all whose IInputMethodManager also declares the vendor's
 * methods, those of the compiled stubs/framework IInputMethodManager.aidl that it lacks.
 * Run by the build (pom.xml): java -cp asm.jar VendorFramework.java android-all.jar classes-dir out.jar
 */
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class VendorFramework {

	static final String ENTRY = "com/android/internal/view/IInputMethodManager.class";

	/** args: android-all jar, directory of the compiled stand-ins, vendor jar to write (kept while newer than both). */
	public static void main(String[] args) throws Exception {
		Path all = Paths.get(args[0]), vendor = Paths.get(args[1], ENTRY), out = Paths.get(args[2]);
		if (Files.exists(out) && Files.getLastModifiedTime(out).compareTo(Files.getLastModifiedTime(all)) > 0
				&& Files.getLastModifiedTime(out).compareTo(Files.getLastModifiedTime(vendor)) > 0) {
			return;
		}
		ClassReader vendorClass = new ClassReader(Files.readAllBytes(vendor));
		Path tmp = Paths.get(out + ".tmp");
		Files.createDirectories(out.getParent());
		Files.copy(all, tmp, StandardCopyOption.REPLACE_EXISTING);
		try (FileSystem jar = FileSystems.newFileSystem(tmp)) {
			Path entry = jar.getPath(ENTRY);
			ClassWriter cw = new ClassWriter(0);
			Set<String> have = new HashSet<>();
			new ClassReader(Files.readAllBytes(entry)).accept(new ClassVisitor(Opcodes.ASM9, cw) {
				@Override
				public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
					have.add(name + desc);
					return super.visitMethod(access, name, desc, sig, exc);
				}

				@Override
				public void visitEnd() {
					vendorClass.accept(new ClassVisitor(Opcodes.ASM9) {
						@Override
						public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
							if (have.add(name + desc)) {
								cw.visitMethod(access, name, desc, sig, exc).visitEnd();
							}
							return null;
						}
					}, 0);
					super.visitEnd();
				}
			}, 0);
			Files.write(entry, cw.toByteArray());
		}
		Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
	}
}
