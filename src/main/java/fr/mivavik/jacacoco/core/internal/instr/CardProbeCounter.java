/*
 * Counts a class's probes without instrumenting it: the total arrives through
 * visitTotalProbeCount, while methods records whether any method other than the static initializer
 * exists.
 */
package fr.mivavik.jacacoco.core.internal.instr;

import org.jacoco.core.internal.flow.ClassProbesVisitor;
import org.jacoco.core.internal.flow.MethodProbesVisitor;

public class CardProbeCounter extends ClassProbesVisitor {

	private int count;
	private boolean methods;

	CardProbeCounter() {
		count = 0;
		methods = false;
	}

	@Override
	public MethodProbesVisitor visitMethod(final int access,
			final String name, final String desc,
			final String signature, final String[] exceptions) {
		if (! "<clinit>".equals(name)) {
			methods = true;
		}
		// Returning null skips each method body; only the method name matters here.
		return null;
	}

	@Override
	public void visitTotalProbeCount(final int count) {
		this.count = count;
	}

	int getCount() {
		return count;
	}

	boolean hasMethods() {
		return methods;
	}

}
