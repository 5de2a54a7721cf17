package fr.mivavik.jacacoco.core.internal.instr;

/**
 * Implementations must also extend MethodVisitor, because CardClassInstrumenter casts them to one.
 */
interface ICardProbeInserter {

	/**
	 * Insert instructions to report the execution of the probe with the given
	 * id.
	 * 
	 * @param id
	 *            id of the probe to emit
	 */
	void insertProbe(final int id);

}
