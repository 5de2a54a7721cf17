package fr.mivavik.jacacoco.tests.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root element of the applet tests description.
 * 
 */
@XmlRootElement(name="applet")
@XmlAccessorType(XmlAccessType.FIELD)
public class AppletModel {

	/**
	 * Each <test> child element of <applet> becomes one entry, in document order; empty when there
	 * is none.
	 */
	@XmlElement(name="test")
	private List<TestModel> tests = new ArrayList<TestModel>();

	/**
	 * Returns the stored list itself, so callers' changes affect this model.
	 */
	public List<TestModel> getTests() {
		return tests;
	}

	public void setTests(List<TestModel> tests) {
		this.tests = tests;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AppletModel [tests=");
		builder.append(tests);
		builder.append("]");
		return builder.toString();
	}

}
