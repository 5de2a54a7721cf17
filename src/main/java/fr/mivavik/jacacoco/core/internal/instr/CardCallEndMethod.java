/*
 * Prepends to a method's code a static call to $jacacocoEnd on the given class, passing local 1,
 * the first parameter of an instance method. When the call yields true the method returns at once,
 * so a coverage command is answered before the method's own body runs.
 */
package fr.mivavik.jacacoco.core.internal.instr;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class CardCallEndMethod extends MethodVisitor {

	private String className;

	public CardCallEndMethod(MethodVisitor mv, String className) {
		super(Opcodes.ASM5, mv);
		this.className = className;
	}

	@Override
	public void visitCode() {
		mv.visitCode();
		// Call $jacacocoEnd(apdu) :
		mv.visitVarInsn(Opcodes.ALOAD, 1);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, className, "$jacacocoEnd",
				"(Ljavacard/framework/APDU;)Z", false);
		// ... if it returned false, go on with process(),
		Label notJacacoco = new Label();
		mv.visitJumpInsn(Opcodes.IFEQ, notJacacoco);
		// ... else return (of process()).
		mv.visitInsn(Opcodes.RETURN);
		mv.visitLabel(notJacacoco);
	}

}
