package fr.mivavik.jacacoco.core.internal.instr;

import org.jacoco.core.internal.instr.IProbeArrayStrategy;
import org.jacoco.core.internal.instr.InstrSupport;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Keeps the probes of a class in its static byte array $jacacocoData, created on the card by the
 * first call to $jacacocoInit. There is no runtime: the array is read back by $jacacocoEnd.
 */
public class CardFieldProbeArrayStrategy implements IProbeArrayStrategy {

	protected final String className;
	private final boolean withFrames;
	private final int fieldAccess;

	CardFieldProbeArrayStrategy(final String className,
			final boolean withFrames, final int fieldAccess) {
		this.className = className;
		this.withFrames = withFrames;
		this.fieldAccess = fieldAccess;
	}

	public int storeInstance(final MethodVisitor mv, final boolean clinit,
			final int variable) {
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, className,
				CardInstrSupport.INITMETHOD_NAME,
				CardInstrSupport.INITMETHOD_DESC, false);
		mv.visitVarInsn(Opcodes.ASTORE, variable);
		return 1;
	}

	public void addMembers(final ClassVisitor cv, final int probeCount) {
		cv.visitField(fieldAccess, CardInstrSupport.DATAFIELD_NAME,
				CardInstrSupport.DATAFIELD_DESC, null, null);
		createInitMethod(cv, probeCount);
	}

	/**
	 * The method is: private static byte[] $jacacocoInit() { if ($jacacocoData == null)
	 * $jacacocoData = new byte[probeCount]; return $jacacocoData; }
	 */
	private void createInitMethod(final ClassVisitor cv, final int probeCount) {
		final MethodVisitor mv = cv.visitMethod(Opcodes.ACC_SYNTHETIC
				| Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC,
				CardInstrSupport.INITMETHOD_NAME,
				CardInstrSupport.INITMETHOD_DESC, null, null);
		mv.visitCode();
		mv.visitFieldInsn(Opcodes.GETSTATIC, className,
				CardInstrSupport.DATAFIELD_NAME, CardInstrSupport.DATAFIELD_DESC);
		mv.visitInsn(Opcodes.DUP);
		final Label initialized = new Label();
		mv.visitJumpInsn(Opcodes.IFNONNULL, initialized);
		// The null left by the check is replaced by the new array.
		mv.visitInsn(Opcodes.POP);
		InstrSupport.push(mv, probeCount);
		mv.visitIntInsn(Opcodes.NEWARRAY, Opcodes.T_BYTE);
		mv.visitInsn(Opcodes.DUP);
		mv.visitFieldInsn(Opcodes.PUTSTATIC, className,
				CardInstrSupport.DATAFIELD_NAME, CardInstrSupport.DATAFIELD_DESC);
		mv.visitLabel(initialized);
		if (withFrames) {
			mv.visitFrame(Opcodes.F_NEW, 0, new Object[0], 1,
					new Object[] { CardInstrSupport.DATAFIELD_DESC });
		}
		mv.visitInsn(Opcodes.ARETURN);
		// Two stack slots for the array and its copy, no locals.
		mv.visitMaxs(2, 0);
		mv.visitEnd();
	}

}
