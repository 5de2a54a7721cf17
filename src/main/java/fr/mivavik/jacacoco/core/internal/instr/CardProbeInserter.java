package fr.mivavik.jacacoco.core.internal.instr;

import java.util.ArrayList;
import java.util.List;

import org.jacoco.core.internal.instr.IProbeArrayStrategy;
import org.jacoco.core.internal.instr.InstrSupport;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Keeps the probe array in a new local right after the arguments and moves every later local one
 * slot up.
 */
class CardProbeInserter extends MethodVisitor implements ICardProbeInserter {

	private final IProbeArrayStrategy arrayStrategy;

	/** Slot of the probe array. */
	private final int variable;

	/** Stack needed by the code that stores the probe array. */
	private int accessorStackSize;

	CardProbeInserter(final int access, final String desc,
			final MethodVisitor mv, final IProbeArrayStrategy arrayStrategy) {
		super(Opcodes.ASM5, mv);
		this.arrayStrategy = arrayStrategy;
		// The size given includes a slot for this, which static methods lack.
		final int argumentsSize = Type.getArgumentsAndReturnSizes(desc) >> 2;
		variable = (access & Opcodes.ACC_STATIC) == 0 ? argumentsSize
				: argumentsSize - 1;
	}

	/**
	 * Sets the probe's element of the array to 1.
	 */
	public void insertProbe(final int id) {
		mv.visitVarInsn(Opcodes.ALOAD, variable);
		InstrSupport.push(mv, id);
		mv.visitInsn(Opcodes.ICONST_1);
		mv.visitInsn(Opcodes.BASTORE);
	}

	@Override
	public void visitCode() {
		// Emitted before visitCode is passed on, so in process(APDU) the array exists before the
		// $jacacocoEnd call that CardCallEndMethod adds downstream.
		accessorStackSize = arrayStrategy.storeInstance(mv, false, variable);
		mv.visitCode();
	}

	@Override
	public void visitVarInsn(final int opcode, final int var) {
		mv.visitVarInsn(opcode, map(var));
	}

	@Override
	public void visitIincInsn(final int var, final int increment) {
		mv.visitIincInsn(map(var), increment);
	}

	@Override
	public void visitLocalVariable(final String name, final String desc,
			final String signature, final Label start, final Label end,
			final int index) {
		mv.visitLocalVariable(name, desc, signature, start, end, map(index));
	}

	@Override
	public void visitFrame(final int type, final int nLocal,
			final Object[] local, final int nStack, final Object[] stack) {
		if (type != Opcodes.F_NEW) {
			throw new IllegalArgumentException(
					"Frames must be expanded (ClassReader.EXPAND_FRAMES)");
		}
		final List<Object> locals = new ArrayList<Object>();
		int i = 0;
		// Frames list long and double once though they take two slots.
		for (int slot = 0; slot < variable; slot++) {
			final Object t = i < nLocal ? local[i++] : Opcodes.TOP;
			locals.add(t);
			if (t == Opcodes.LONG || t == Opcodes.DOUBLE) {
				slot++;
			}
		}
		locals.add(CardInstrSupport.DATAFIELD_DESC);
		while (i < nLocal) {
			locals.add(local[i++]);
		}
		mv.visitFrame(type, locals.size(), locals.toArray(), nStack, stack);
	}

	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
		// A probe needs 3 slots above the stack at its place. The array is stored at the start,
		// on an empty stack.
		mv.visitMaxs(Math.max(maxStack + 3, accessorStackSize), maxLocals + 1);
	}

	private int map(final int var) {
		return var < variable ? var : var + 1;
	}

}
