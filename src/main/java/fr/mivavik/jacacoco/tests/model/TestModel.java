/*
 * Maps one <test> element's attributes onto the parts of a command: the CLA and INS bytes, P1 and
 * P2 (zero by default), a data byte array, a length byte and a name. JAXB fills the fields
 * directly through field access, and the getters unbox them into primitive values. isValid rejects
 * a test whose CLA or INS was never set.
 */
package fr.mivavik.jacacoco.tests.model;

import fr.mivavik.jacacoco.xml.ByteAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Describes the tests to run.
 * 
 * This class contains all information required to build and send a command.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TestModel {
	
	// MISC
	@XmlJavaTypeAdapter(ByteAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	@XmlAttribute(name="CLA", required=true)
	private Byte cla;
	
	@XmlJavaTypeAdapter(ByteAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	@XmlAttribute(name="INS",required=true)
	private Byte ins;

	@XmlAttribute
	private String name;

	
	// PARAMETERS
	@XmlJavaTypeAdapter(ByteAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	@XmlAttribute(name="P1")
	private Byte p1 = (byte) 0x0;
	
	@XmlJavaTypeAdapter(ByteAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	@XmlAttribute(name="P2")
	private Byte p2 = (byte) 0x0;

	@XmlJavaTypeAdapter(ByteAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	@XmlAttribute
	private Byte[] data = new Byte[0];
	
	/**
	 * Unlike the other byte fields, this one has no ByteAdapter or hexBinary type, so it is read
	 * as a plain byte attribute.
	 */
	@XmlAttribute
	private Byte lenght = (byte) 0x0;
	
	
	/**
	 * Unboxes cla, so call isValid first: unboxing a null Byte throws NullPointerException.
	 */
	public byte getCla() {
		return cla;
	}

	public void setCla(Byte cla) {
		this.cla = cla;
	}

	public Byte getIns() {
		return this.ins;
	}

	public void setIns(Byte ins) {
		this.ins = ins;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte getP1() {
		return p1;
	}
	
	public void setP1(byte p1) {
		this.p1 = p1;
	}
	
	public byte getP2() {
		return p2;
	}
	
	public void setP2(byte p2) {
		this.p2 = p2;
	}
	
	/**
	 * Builds a new primitive array on each call by unboxing element by element, so callers cannot
	 * change the stored array. An empty data attribute gives a zero-length array.
	 */
	public byte[] getData() {		
		byte bdata[] = new byte[data.length];
		
		for(int i = 0; i < data.length; i++) {
			bdata[i] = data[i];
		}
		
		return bdata;
	}
	
	public void setData(Byte data[]) {
		this.data = data;
	}

	public byte getLenght() {
		return lenght;
	}
	
	public void setLenght(byte lenght) {
		this.lenght = lenght;
	}

	
	/**
	 * Checks cla before ins and throws IllegalStateException for the first one found null. Returns
	 * normally when both are set.
	 */
	public void isValid() {
		if(cla == null) {
			throw new IllegalStateException("CLA can't be null.");
		}

		if(ins == null) {
			throw new IllegalStateException("INS can't be null");
		}
	
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TestModel [cla=");
		builder.append(cla);
		builder.append(", ins=");
		builder.append(ins);
		builder.append(", name=");
		builder.append(name);
		builder.append(", p1=");
		builder.append(p1);
		builder.append(", p2=");
		builder.append(p2);
		
		builder.append(", data=");		
		// Prints each data byte in signed decimal followed by a space, so data {1, 2} gives "1 2
		// ".
		for(Byte b : this.data) {
			builder.append(b).append(" ");
		}
		
		builder.append(", lenght=");
		builder.append(lenght);
		builder.append("]");
		
		return builder.toString();
	}


}
