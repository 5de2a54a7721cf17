package fr.mivavik.jacacoco.core.internal.instr;

/**
 * Names and types of the members that hold the probes on the card.
 */
final class CardInstrSupport {

	static final String DATAFIELD_NAME = "$jacacocoData";

	static final String DATAFIELD_DESC = "[B";

	static final String INITMETHOD_NAME = "$jacacocoInit";

	static final String INITMETHOD_DESC = "()[B";

	private CardInstrSupport() {
	}

	/**
	 * Refuses a class that already has the probe members, as one instrumented before.
	 */
	static void assertNotInstrumented(final String member,
			final String className) {
		if (DATAFIELD_NAME.equals(member) || INITMETHOD_NAME.equals(member)) {
			throw new IllegalStateException("Class " + className
					+ " is already instrumented.");
		}
	}

}
