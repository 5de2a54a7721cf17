/*
 * Chooses how a class stores its probes: interfaces use JaCoCo's standard strategy, classes
 * registered as not the applet get one that also exposes $getProbes, and any other class is
 * treated as the applet and gets $jacacocoEnd. For classes the probe field is synthetic, private
 * and static, and frames are added for class files of Java 6 or later.
 */
package fr.mivavik.jacacoco.core.internal.instr;

import fr.mivavik.jacacoco.core.DataStore;
import fr.mivavik.jacacoco.core.internal.flow.CardClassProbesAdapter;

import org.jacoco.core.internal.instr.IProbeArrayStrategy;
import org.jacoco.core.internal.instr.ProbeArrayStrategyFactory;
import org.jacoco.core.runtime.IExecutionDataAccessorGenerator;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;

/**
 * IProbeArrayStrategy factory.
 */
public final class CardProbeArrayStrategyFactory {

	private CardProbeArrayStrategyFactory() {
	}

	public static IProbeArrayStrategy createFor(final ClassReader reader,
			final IExecutionDataAccessorGenerator accessorGenerator,
			DataStore dataStore) {
		final String className = reader.getClassName();
		final int version = getVersion(reader);
		// Major version 50 is Java 6; for example a version 49 class gets no frames in its
		// inserted code.
		final boolean withFrames = version >= Opcodes.V1_6;

		if (isInterface(reader)) {
			return ProbeArrayStrategyFactory
					.createFor(reader, accessorGenerator);
		} else {

			// The lookup is by VM name, so the register must hold names in the form
			// reader.getClassName() returns, such as "a/b/C".
			final boolean notApplet = dataStore.getClassNotApplet().contains(className);
			final int acc = Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE
					| Opcodes.ACC_STATIC;
			if (notApplet) {
				return new CardFieldProbeArrayNotAppletStrategy(className,
						withFrames, acc);
			} else {
				return new CardFieldProbeArrayAppletStrategy(className, withFrames,
						acc, dataStore);
			}
		}

	}

	private static boolean isInterface(final ClassReader reader) {
		return (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0;
	}

	private static int getVersion(final ClassReader reader) {
		// reads the major version number (short) at index 6 in the header
		return reader.readShort(6);
	}

	private static CardProbeCounter getProbeCounter(final ClassReader reader) {
		final CardProbeCounter counter = new CardProbeCounter();
		// Visits without frame support and leaves the counter holding the total set by
		// visitTotalProbeCount.
		reader.accept(new CardClassProbesAdapter(counter, false), 0);
		return counter;
	}

}
