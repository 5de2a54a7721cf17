/*
 * Instruments Java Card class files: each class is read with ASM, given probes through a chain of
 * card adapters and a probe array strategy chosen from the DataStore, and its probe count is then
 * recorded in the store's execution data under the CRC64 of the original bytes. The stream entry
 * points accept only plain class files and wrap runtime failures with the resource name.
 */
package fr.mivavik.jacacoco.core.internal;

import fr.mivavik.jacacoco.core.DataStore;
import fr.mivavik.jacacoco.core.internal.flow.CardClassProbesAdapter;
import fr.mivavik.jacacoco.core.internal.instr.CardClassInstrumenter;
import fr.mivavik.jacacoco.core.internal.instr.CardProbeArrayStrategyFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jacoco.core.data.ExecutionData;
import org.jacoco.core.instr.Instrumenter;
import org.jacoco.core.internal.ContentTypeDetector;
import org.jacoco.core.internal.data.CRC64;
import org.jacoco.core.internal.instr.IProbeArrayStrategy;
import org.jacoco.core.runtime.IExecutionDataAccessorGenerator;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

public class CardInstrumenter extends Instrumenter {

	private final IExecutionDataAccessorGenerator accessorGenerator;

	private DataStore dataStore;

	public CardInstrumenter(IExecutionDataAccessorGenerator accessorGenerator,
			DataStore store) {
		super(accessorGenerator);
		this.accessorGenerator = accessorGenerator;
		dataStore = store;
	}

	public byte[] instrument(final ClassReader reader) {
		// Passing the reader lets ASM reuse its constant pool; flag 0 means ASM computes neither
		// frames nor max values, so those come only from what the adapters emit.
		final ClassWriter writer = new ClassWriter(reader, 0);
		final IProbeArrayStrategy strategy = CardProbeArrayStrategyFactory
				.createFor(reader, accessorGenerator, dataStore);
		final CardClassInstrumenter cardClassInstrumenter = new CardClassInstrumenter(
				strategy, writer, reader.getClassName());
		ClassVisitor visitor = new CardClassProbesAdapter(
				cardClassInstrumenter, true);
		reader.accept(visitor, ClassReader.EXPAND_FRAMES);
		// This must follow accept, because the probe count is known only after the whole class has
		// been visited; the empty array of that size is what later probe results merge into.
		dataStore.getExecutionStore().put(
				new ExecutionData(CRC64.checksum(reader.b), reader
						.getClassName(),
						new boolean[cardClassInstrumenter
								.getFinalProbeCounter()]));
		return writer.toByteArray();
	}

	public int instrumentAll(final InputStream input,
			final OutputStream output, final String name) throws IOException {
		final ContentTypeDetector detector = new ContentTypeDetector(input);
		// Only content detected as a single class file counts as 1; anything else, archives
		// included, writes nothing and reports 0.
		switch (detector.getType()) {
		case ContentTypeDetector.CLASSFILE:
			instrument(detector.getInputStream(), output, name);
			return 1;
		default:
			return 0;
		}
	}

	public void instrument(final InputStream input, final OutputStream output,
			final String name) throws IOException {
		try {
			final byte[] instrumented = instrument(new ClassReader(input));
			output.write(instrumented);
		} catch (final RuntimeException e) {
			// The cause is kept and the resource name becomes the message, so a failing class in a
			// batch can be identified.
			throw new RuntimeException(name, e);
		}
	}

}
