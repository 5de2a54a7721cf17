/*
 * Drives instrumentation of one class: it checks every field and method name, builds an adapter
 * chain for each method, and has the probe array strategy add its members once the total probe
 * count is known. The count is kept so the caller can size the class's execution data after the
 * visit.
 */
package fr.mivavik.jacacoco.core.internal.instr;

import org.jacoco.core.internal.flow.ClassProbesVisitor;
import org.jacoco.core.internal.flow.MethodProbesVisitor;
import org.jacoco.core.internal.instr.IProbeArrayStrategy;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;

public class CardClassInstrumenter extends ClassProbesVisitor {

	private final IProbeArrayStrategy probeArrayStrategy;
	private int finalProbeCounter;
	private String className;

	public CardClassInstrumenter(final IProbeArrayStrategy arrayStrategy,
			final ClassVisitor cv, String name) {
		super(cv);
		this.probeArrayStrategy = arrayStrategy;
		this.className = name;
		finalProbeCounter = 0;
	}

	/**
	 * Generates the members that are required to store the coverage data.
	 */
	@Override
	public void visitTotalProbeCount(final int count) {
		// CardInstrumenter reads this after the visit to size the probe array; it stays 0 if this
		// callback never comes.
		finalProbeCounter = count;
		probeArrayStrategy.addMembers(cv, count);
	}

	@Override
	public FieldVisitor visitField(final int access, final String name,
			final String desc, final String signature, final Object value) {
		CardInstrSupport.assertNotInstrumented(name, className);
		return super.visitField(access, name, desc, signature, value);
	}

	@Override
	public MethodProbesVisitor visitMethod(final int access, final String name,
			final String desc, final String signature,
			final String[] exceptions) {
		CardInstrSupport.assertNotInstrumented(name, className);

		final MethodVisitor mv = cv.visitMethod(access, name, desc, signature,
				exceptions);
		// A null visitor from the next class visitor drops the method, so no adapters are built
		// for it.
		if (mv == null) {
			return null;
		} else {

			// process(APDU) first calls $jacacocoEnd
			MethodVisitor bEnd;
			// Only the exact void process(APDU) signature gets the $jacacocoEnd prefix; overloads
			// are left unchanged.
			if ("process".equals(name)
					&& "(Ljavacard/framework/APDU;)V".equals(desc)) {
				bEnd = new CardCallEndMethod(mv, className);
			} else {
				bEnd = mv;
			}

			// Method analysis is split into three adapters:
			// 1. Eliminate duplicate frame information.
			final MethodVisitor frameEliminator = new CardDuplicateFrameEliminator(
					bEnd);

			// 2. Insert probes, except in the static initializer.
			ICardProbeInserter probeVariableInserter;
			if ("<clinit>".equals(name)) {
				// This wraps bEnd directly, so the static initializer skips both the probes and
				// the duplicate frame filter.
				probeVariableInserter = new CardNoProbeInserter(bEnd);
			} else {
				probeVariableInserter = new CardProbeInserter(access, desc,
						frameEliminator, probeArrayStrategy);
			}

			// 3. Instrumenter
			return new CardMethodInstrumenter(
					(MethodVisitor) probeVariableInserter,
					probeVariableInserter);
		}
	}

	public int getFinalProbeCounter() {
		return finalProbeCounter;
	}

}
