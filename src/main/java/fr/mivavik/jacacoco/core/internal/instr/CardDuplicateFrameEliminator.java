/*
 * Sits in an ASM method visitor chain and forwards every event, except that a stack map frame is
 * dropped when the frame before it was not followed by any instruction. The flag frameLast is the
 * only state: each instruction visit clears it before forwarding, and the first frame after an
 * instruction, or at the start of the method, passes and sets it. Labels, line numbers and other
 * non-instruction events go straight through without touching the flag, so a frame, a label and a
 * second frame still lose the second one.
 */
package fr.mivavik.jacacoco.core.internal.instr;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Drops a frame that follows another with no instruction between, as the probes may add one
 * where the method already has one.
 */
class CardDuplicateFrameEliminator extends MethodVisitor {

	/**
	 * Starts false in the constructor and is not reset by visitCode, so a fresh instance is needed
	 * for each method.
	 */
	private boolean frameLast;

	CardDuplicateFrameEliminator(final MethodVisitor mv) {
		super(Opcodes.ASM5, mv);
		frameLast = false;
	}

	@Override
	public void visitFrame(final int type, final int nLocal,
			final Object[] local, final int nStack, final Object[] stack) {
		// The earlier frame is the one kept; a later duplicate's arguments are discarded unseen.
		if (!frameLast) {
			frameLast = true;
			mv.visitFrame(type, nLocal, local, nStack, stack);
		}
	}

	@Override
	public void visitInsn(final int opcode) {
		// Every instruction visit clears the flag before forwarding, so the next frame is kept.
		frameLast = false;
		mv.visitInsn(opcode);
	}

	@Override
	public void visitIntInsn(final int opcode, final int operand) {
		frameLast = false;
		mv.visitIntInsn(opcode, operand);
	}

	@Override
	public void visitVarInsn(final int opcode, final int var) {
		frameLast = false;
		mv.visitVarInsn(opcode, var);
	}

	@Override
	public void visitTypeInsn(final int opcode, final String type) {
		frameLast = false;
		mv.visitTypeInsn(opcode, type);
	}

	@Override
	public void visitFieldInsn(final int opcode, final String owner,
			final String name, final String desc) {
		frameLast = false;
		mv.visitFieldInsn(opcode, owner, name, desc);
	}

	@Override
	public void visitMethodInsn(final int opcode, final String owner,
			final String name, final String desc, final boolean itf) {
		frameLast = false;
		mv.visitMethodInsn(opcode, owner, name, desc, itf);
	}

	@Override
	public void visitInvokeDynamicInsn(final String name, final String desc,
			final Handle bsm, final Object... bsmArgs) {
		frameLast = false;
		mv.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
	}

	@Override
	public void visitJumpInsn(final int opcode, final Label label) {
		frameLast = false;
		mv.visitJumpInsn(opcode, label);
	}

	@Override
	public void visitLdcInsn(final Object cst) {
		frameLast = false;
		mv.visitLdcInsn(cst);
	}

	@Override
	public void visitIincInsn(final int var, final int increment) {
		frameLast = false;
		mv.visitIincInsn(var, increment);
	}

	@Override
	public void visitTableSwitchInsn(final int min, final int max,
			final Label dflt, final Label... labels) {
		frameLast = false;
		mv.visitTableSwitchInsn(min, max, dflt, labels);
	}

	@Override
	public void visitLookupSwitchInsn(final Label dflt, final int[] keys,
			final Label[] labels) {
		frameLast = false;
		mv.visitLookupSwitchInsn(dflt, keys, labels);
	}

	@Override
	public void visitMultiANewArrayInsn(final String desc, final int dims) {
		frameLast = false;
		mv.visitMultiANewArrayInsn(desc, dims);
	}

}
