/*
 * ASM class visitor that reads only the class header: a class whose direct superclass is
 * javacard/framework/Applet becomes the applet name in the data store, and any other class is
 * added to the non-applet classes, an IllegalArgumentException from the store being logged and
 * skipped.
 */
package fr.mivavik.jacacoco.register;

import fr.mivavik.jacacoco.SessionData;

import java.util.logging.Logger;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Class register
 * 
 */
public class ClassNotAppletRegister extends ClassVisitor {

	/**
	 * Constructor
	 */
	public ClassNotAppletRegister() {
		super(Opcodes.ASM5);
	}
	
	@Override
	public void visit(final int version, final int access, final String name,
			final String signature, final String superName,
			final String[] interfaces) {
		
		if (!"javacard/framework/Applet".equals(superName)) {	
			try {
				SessionData.getDataStore().addClassNotApplet(name);
			} catch (IllegalArgumentException e) {
				Logger.getGlobal().info(e.getMessage());
			}
		}else{
			Logger.getGlobal().info("Applet name : "+name);	
			SessionData.getDataStore().setAppletName(name);
		}
	}
}
