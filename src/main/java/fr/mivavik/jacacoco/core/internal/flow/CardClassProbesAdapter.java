package fr.mivavik.jacacoco.core.internal.flow;

import org.jacoco.core.internal.flow.ClassProbesAdapter;
import org.jacoco.core.internal.flow.ClassProbesVisitor;

/**
 * Numbers the probes of a class for the card instrumenter. It keeps JaCoCo's numbering, so the ids
 * match those of CardAnalyzer.
 */
public class CardClassProbesAdapter extends ClassProbesAdapter {

	public CardClassProbesAdapter(final ClassProbesVisitor cv,
			final boolean trackFrames) {
		super(cv, trackFrames);
	}

}
