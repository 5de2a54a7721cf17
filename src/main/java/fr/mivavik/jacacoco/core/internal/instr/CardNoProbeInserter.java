/*
 * Forwards every method event unchanged and ignores probe requests, giving the static initializer
 * an inserter that adds no code.
 */
package fr.mivavik.jacacoco.core.internal.instr;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class CardNoProbeInserter extends MethodVisitor implements ICardProbeInserter{

	public CardNoProbeInserter(MethodVisitor mv) {
		super(Opcodes.ASM5,mv);
	}

	@Override
	public void insertProbe(int id) {
		
	}

}
