package fr.mivavik.jacacoco.core.internal.instr;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Strategy for classes registered in the DataStore as not the applet.
 */
public class CardFieldProbeArrayNotAppletStrategy extends CardFieldProbeArrayStrategy {

	/**
	 * Probe array strategy for a class that is not the applet. In addition to
	 * the probe array members, it adds the $getProbes method used by the
	 * applet to read the coverage data of this class.
	 * 
	 * @param className
	 *            The VM name of the owner class.
	 * @param withFrames
	 *            Indication whether frames are added to the inserted bytecode
	 *            sequences
	 * @param fieldAccess
	 *            The access flags of the probe array field.
	 */
	CardFieldProbeArrayNotAppletStrategy(final String className,
			final boolean withFrames, final int fieldAccess) {
		super(className, withFrames, fieldAccess);
	}

	@Override
	public void addMembers(final ClassVisitor cv, final int probeCount) {
		super.addMembers(cv, probeCount);
		createGetProbeMethod(cv);
	}

	/**
	 * The public static $getProbes method for the class. The method is:
	 * 
	 * public static byte[] $getProbes() { return $jacacocoInit(); }
	 */
	private void createGetProbeMethod(final ClassVisitor cv) {
		// Public so that $jacacocoEnd in the applet class can call it.
		final MethodVisitor m = cv
				.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC,
						"$getProbes", "()[B", null, null);

		m.visitCode();
		m.visitMethodInsn(Opcodes.INVOKESTATIC, className, "$jacacocoInit",
				"()[B", false);

		m.visitInsn(Opcodes.ARETURN);

		// One stack slot holds the returned array. There are no locals, because the method is
		// static and takes no parameters.
		m.visitMaxs(1, 0);

		m.visitEnd();
	}

}
