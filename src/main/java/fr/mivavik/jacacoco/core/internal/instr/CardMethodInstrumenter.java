package fr.mivavik.jacacoco.core.internal.instr;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jacoco.core.internal.flow.IFrame;
import org.jacoco.core.internal.flow.LabelInfo;
import org.jacoco.core.internal.flow.MethodProbesVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Inserts the probes that the probes adapter reports, through the given inserter.
 */
class CardMethodInstrumenter extends MethodProbesVisitor {

	private final ICardProbeInserter probeInserter;

	CardMethodInstrumenter(final MethodVisitor mv,
			final ICardProbeInserter probeInserter) {
		super(mv);
		this.probeInserter = probeInserter;
	}

	@Override
	public void visitProbe(final int probeId) {
		probeInserter.insertProbe(probeId);
	}

	@Override
	public void visitInsnWithProbe(final int opcode, final int probeId) {
		probeInserter.insertProbe(probeId);
		mv.visitInsn(opcode);
	}

	/**
	 * A conditional jump is inverted so the probe runs only when it is taken.
	 */
	@Override
	public void visitJumpInsnWithProbe(final int opcode, final Label label,
			final int probeId, final IFrame frame) {
		if (opcode == Opcodes.GOTO) {
			probeInserter.insertProbe(probeId);
			mv.visitJumpInsn(Opcodes.GOTO, label);
		} else {
			final Label notTaken = new Label();
			mv.visitJumpInsn(inverted(opcode), notTaken);
			probeInserter.insertProbe(probeId);
			mv.visitJumpInsn(Opcodes.GOTO, label);
			mv.visitLabel(notTaken);
			frame.accept(mv);
		}
	}

	/**
	 * Conditional jumps come in pairs of opposites, IFEQ to IF_ACMPNE from an odd opcode and
	 * IFNULL, IFNONNULL from an even one.
	 */
	private static int inverted(final int opcode) {
		final int first = opcode >= Opcodes.IFNULL ? Opcodes.IFNULL
				: Opcodes.IFEQ;
		return first + ((opcode - first) ^ 1);
	}

	@Override
	public void visitTableSwitchInsnWithProbes(final int min, final int max,
			final Label dflt, final Label[] labels, final IFrame frame) {
		final Map<Label, Label> intermediates = createIntermediates(dflt,
				labels);
		mv.visitTableSwitchInsn(min, max, redirect(dflt, intermediates),
				redirect(labels, intermediates));
		insertIntermediateProbes(intermediates, frame);
	}

	@Override
	public void visitLookupSwitchInsnWithProbes(final Label dflt,
			final int[] keys, final Label[] labels, final IFrame frame) {
		final Map<Label, Label> intermediates = createIntermediates(dflt,
				labels);
		mv.visitLookupSwitchInsn(redirect(dflt, intermediates), keys,
				redirect(labels, intermediates));
		insertIntermediateProbes(intermediates, frame);
	}

	/**
	 * Maps each target that has a probe to a new label, one per target however many cases go
	 * there.
	 */
	private static Map<Label, Label> createIntermediates(final Label dflt,
			final Label[] labels) {
		final Map<Label, Label> intermediates = new LinkedHashMap<Label, Label>();
		final Label[] targets = new Label[labels.length + 1];
		targets[0] = dflt;
		System.arraycopy(labels, 0, targets, 1, labels.length);
		for (final Label target : targets) {
			if (LabelInfo.getProbeId(target) != LabelInfo.NO_PROBE
					&& !intermediates.containsKey(target)) {
				intermediates.put(target, new Label());
			}
		}
		return intermediates;
	}

	private static Label redirect(final Label label,
			final Map<Label, Label> intermediates) {
		final Label intermediate = intermediates.get(label);
		return intermediate == null ? label : intermediate;
	}

	private static Label[] redirect(final Label[] labels,
			final Map<Label, Label> intermediates) {
		final Label[] redirected = new Label[labels.length];
		for (int i = 0; i < labels.length; i++) {
			redirected[i] = redirect(labels[i], intermediates);
		}
		return redirected;
	}

	/**
	 * After the switch, each intermediate label sets its target's probe and jumps to the target.
	 */
	private void insertIntermediateProbes(
			final Map<Label, Label> intermediates, final IFrame frame) {
		for (final Map.Entry<Label, Label> e : intermediates.entrySet()) {
			mv.visitLabel(e.getValue());
			frame.accept(mv);
			probeInserter.insertProbe(LabelInfo.getProbeId(e.getKey()));
			mv.visitJumpInsn(Opcodes.GOTO, e.getKey());
		}
	}

}
