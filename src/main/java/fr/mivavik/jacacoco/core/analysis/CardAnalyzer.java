package fr.mivavik.jacacoco.core.analysis;

import org.jacoco.core.analysis.Analyzer;
import org.jacoco.core.analysis.ICoverageVisitor;
import org.jacoco.core.data.ExecutionDataStore;

/**
 * Analyzes the original classes of a project against the probes read back from the card. The
 * probe ids are those CardClassProbesAdapter gave at instrumentation.
 */
public class CardAnalyzer extends Analyzer {

	public CardAnalyzer(final ExecutionDataStore executionData,
			final ICoverageVisitor coverageVisitor) {
		super(executionData, coverageVisitor);
	}

}
