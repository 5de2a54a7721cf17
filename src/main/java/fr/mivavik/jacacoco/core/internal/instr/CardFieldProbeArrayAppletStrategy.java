package fr.mivavik.jacacoco.core.internal.instr;

import fr.mivavik.jacacoco.core.DataStore;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Strategy given to every non-interface class not registered as not-applet.
 */
public class CardFieldProbeArrayAppletStrategy extends
		CardFieldProbeArrayStrategy {

	private DataStore dataStore;

	/**
	 * Probe array strategy for the applet class. In addition to the probe
	 * array members, it adds the $jacacocoEnd method that sends coverage data
	 * back to the terminal.
	 * 
	 * @param className
	 *            The VM name of the owner class.
	 * @param withFrames
	 *            Indication whether frames are added to the inserted bytecode
	 *            sequences
	 * @param fieldAccess
	 *            The access flags of the probe array field.
	 * @param store
	 *            The store holding the classes that are not the applet.
	 */
	CardFieldProbeArrayAppletStrategy(final String className,
			final boolean withFrames, final int fieldAccess, DataStore store) {
		super(className, withFrames, fieldAccess);
		dataStore = store;
	}

	@Override
	public void addMembers(final ClassVisitor cv, final int probeCount) {
		super.addMembers(cv, probeCount);
		// Built from the register as it is at this moment. All other classes must be registered
		// before the applet is instrumented.
		createEndMethod(cv);
	}

	/**
	 * Creates the method private static boolean $jacacocoEnd(APDU apdu).
	 * 
	 * If CLA and INS of the command are both 0x10, probe data is copied into
	 * the APDU buffer from offset (short) (P1 * 127) with length P2, sent back
	 * and true is returned. Otherwise false is returned.
	 * 
	 * When classes other than the applet are registered, the command data must
	 * hold a class id (0 for the applet, otherwise the id of the class whose
	 * $getProbes() is used). No command data throws 0x6700, an unknown id
	 * throws 0x6984.
	 */
	private void createEndMethod(final ClassVisitor cv) {

		final String name_APDU = "javacard/framework/APDU";
		final String name_Util = "javacard/framework/Util";
		final String name_ISOException = "javacard/framework/ISOException";

		// The locals are apdu, buffer, offset and length. The multi-class branch adds probes, the
		// received count and the class id.
		int maxLocals = 4;

		final MethodVisitor mv = cv.visitMethod(
				Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, "$jacacocoEnd",
				"(L" + name_APDU + ";)Z", null, null);

		mv.visitCode();

		// byte[] buffer = apdu.getBuffer();
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, name_APDU, "getBuffer",
				"()[B", false);
		mv.visitVarInsn(Opcodes.ASTORE, 1);

		// buffer[0] (CLA) must be 0x10
		mv.visitVarInsn(Opcodes.ALOAD, 1);
		mv.visitInsn(Opcodes.ICONST_0);
		mv.visitInsn(Opcodes.BALOAD);
		mv.visitIntInsn(Opcodes.BIPUSH, 0x10);

		Label notCoverageCommand = new Label();
		mv.visitJumpInsn(Opcodes.IF_ICMPNE, notCoverageCommand);

		// buffer[1] (INS) must be 0x10
		mv.visitVarInsn(Opcodes.ALOAD, 1);
		mv.visitInsn(Opcodes.ICONST_1);
		mv.visitInsn(Opcodes.BALOAD);
		mv.visitIntInsn(Opcodes.BIPUSH, 0x10);
		mv.visitJumpInsn(Opcodes.IF_ICMPNE, notCoverageCommand);

		// short offset = (short) (buffer[2] * 127);
		mv.visitVarInsn(Opcodes.ALOAD, 1);
		mv.visitInsn(Opcodes.ICONST_2);
		mv.visitInsn(Opcodes.BALOAD);
		mv.visitIntInsn(Opcodes.SIPUSH, 127);
		// P1 is a signed byte. Example: a 300-byte array is read with (P1, P2) = (0, 127), (1,
		// 127), (2, 46), since P1 = 2 gives offset 254. A P1 above 0x7F gives a negative offset.
		mv.visitInsn(Opcodes.IMUL);
		mv.visitInsn(Opcodes.I2S);
		mv.visitVarInsn(Opcodes.ISTORE, 2);

		// byte length = buffer[3];
		mv.visitVarInsn(Opcodes.ALOAD, 1);
		mv.visitInsn(Opcodes.ICONST_3);
		mv.visitInsn(Opcodes.BALOAD);
		// A P2 above 0x7F loads as a negative length.
		mv.visitVarInsn(Opcodes.ISTORE, 3);

		// With no other classes registered, the applet's own array is copied and no class id is
		// read.
		switch (dataStore.thereAreClassNotApplet() ? 1 : 0) {
		case 1:
			maxLocals = 7;

			// byte[] probes = null;
			mv.visitInsn(Opcodes.ACONST_NULL);
			mv.visitVarInsn(Opcodes.ASTORE, 4);

			mv.visitVarInsn(Opcodes.ALOAD, 0);
			// Data must be received before the class id at offset 5 can be read. The returned byte
			// count is kept in slot 5.
			mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, name_APDU,
					"setIncomingAndReceive", "()S", false);
			mv.visitVarInsn(Opcodes.ISTORE, 5);
			mv.visitVarInsn(Opcodes.ILOAD, 5);

			Label octectEqualZero = new Label();
			mv.visitJumpInsn(Opcodes.IFEQ, octectEqualZero);

			// short classId = Util.getShort(buffer, (short) 5);
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitInsn(Opcodes.ICONST_5);
			// Reads two bytes, big-endian, right after the five header bytes.
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, name_Util,
					"getShort", "([BS)S", false);
			mv.visitVarInsn(Opcodes.ISTORE, 6);
			mv.visitVarInsn(Opcodes.ILOAD, 6);
			Label nextIf = new Label();
			mv.visitJumpInsn(Opcodes.IFNE, nextIf);

			// Class id 0 : probes of the applet itself
			mv.visitFieldInsn(Opcodes.GETSTATIC, className, "$jacacocoData",
					"[B");
			mv.visitVarInsn(Opcodes.ASTORE, 4);

			Label endIf = new Label();
			mv.visitJumpInsn(Opcodes.GOTO, endIf);

			// One unrolled comparison per registered class. Ids run from 1 to n, the same
			// one-based ids as DataStore.getClassNotApplet(Short). Each fits SIPUSH, since at most
			// 32767 are kept.
			for (short idClass = 1; idClass <= dataStore.getClassNotApplet()
					.size(); idClass++) {
				mv.visitLabel(nextIf);

				mv.visitVarInsn(Opcodes.ILOAD, 6);
				mv.visitIntInsn(Opcodes.SIPUSH, idClass);

				nextIf = new Label();
				mv.visitJumpInsn(Opcodes.IF_ICMPNE, nextIf);

				mv.visitMethodInsn(
						Opcodes.INVOKESTATIC,
						dataStore.getClassNotApplet(idClass),
						"$getProbes", "()[B", false);
				mv.visitVarInsn(Opcodes.ASTORE, 4);
				mv.visitJumpInsn(Opcodes.GOTO, endIf);
			}

			// Unknown class id.
			mv.visitLabel(nextIf);

			mv.visitIntInsn(Opcodes.SIPUSH, 0x6984);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, name_ISOException,
					"throwIt", "(S)V", false);
			mv.visitJumpInsn(Opcodes.GOTO, endIf);

			// No command data.
			mv.visitLabel(octectEqualZero);
			mv.visitIntInsn(Opcodes.SIPUSH, 0x6700);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC, name_ISOException,
					"throwIt", "(S)V", false);

			mv.visitLabel(endIf);

			// Both paths leave the probe array on the stack for the copy below.
			mv.visitVarInsn(Opcodes.ALOAD, 4);

			break;
		case 0:
			mv.visitFieldInsn(Opcodes.GETSTATIC, className, "$jacacocoData",
					"[B");
			break;
		}

		// Util.arrayCopyNonAtomic(probes, offset, buffer, (short) 0,
		// (short) length);
		mv.visitVarInsn(Opcodes.ILOAD, 2);
		mv.visitInsn(Opcodes.I2S);
		mv.visitVarInsn(Opcodes.ALOAD, 1);
		mv.visitInsn(Opcodes.ICONST_0);
		mv.visitVarInsn(Opcodes.ILOAD, 3);
		mv.visitInsn(Opcodes.I2S);

		// Copies into the start of the APDU buffer, overwriting the header already read.
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, name_Util,
				"arrayCopyNonAtomic", "([BS[BSS)S", false);
		// Get return
		mv.visitInsn(Opcodes.POP);

		// apdu.setOutgoingAndSend((short) 0, (short) length);
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitInsn(Opcodes.ICONST_0);
		mv.visitVarInsn(Opcodes.ILOAD, 3);
		mv.visitInsn(Opcodes.I2S);

		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, name_APDU,
				"setOutgoingAndSend", "(SS)V", false);

		// Return true if all match.
		mv.visitInsn(Opcodes.ICONST_1);
		mv.visitInsn(Opcodes.IRETURN);

		// Reached when CLA or INS is not 0x10. process() then continues normally.
		mv.visitLabel(notCoverageCommand);

		mv.visitInsn(Opcodes.ICONST_0);
		mv.visitInsn(Opcodes.IRETURN);

		// The writer computes nothing, so these must match the code: five stack slots for the
		// arguments of arrayCopyNonAtomic.
		mv.visitMaxs(5, maxLocals);

		mv.visitEnd();

	}

}
