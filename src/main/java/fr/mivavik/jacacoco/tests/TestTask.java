/*
 * Runs a test scenario on the card: the XML file is unmarshalled into an AppletModel, the card is
 * prepared (applet reinstalled by default, then selected), a JaCoCo session info record is added
 * to the infos store, and each test's command APDU is sent in file order. Any failure while
 * loading, preparing, validating or sending is rethrown as TestException, which stops the
 * remaining tests.
 */
package fr.mivavik.jacacoco.tests;

import fr.mivavik.jacacoco.SessionData;
import fr.mivavik.jacacoco.exceptions.TestException;
import fr.mivavik.jacacoco.tests.model.AppletModel;
import fr.mivavik.jacacoco.tests.model.TestModel;

import java.io.File;
import java.io.IOException;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

import org.jacoco.core.data.SessionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes on the card the tests described in an XML file.
 * 
 */
public class TestTask {

	private static final Logger log = LoggerFactory.getLogger(TestTask.class);

	/**
	 * XML file describing the tests
	 */
	private File xmlTest;

	/**
	 * Whether the applet is reinstalled on the card before the tests
	 */
	private boolean updateAppletOnCard;

	/**
	 * @param file
	 *            the XML test file
	 */
	public TestTask(final File file) {
		super();
		if (file == null) {
			throw new NullPointerException("File can't be null");
		}
		xmlTest = file;
		// Reinstall is the default; calling setUpdateAppletOnCard(false) before execute keeps the
		// applet already on the card.
		updateAppletOnCard = true;
	}

	/**
	 * 
	 * @throws TestException
	 */
	public void execute() throws TestException {
		AppletModel applet = null;

		try {
			applet = readFile(xmlTest);
		} catch (JAXBException e) {

			throw new TestException("Error during load file "
					+ xmlTest.toString() + " : " + e.getMessage(), e);
		}

		try {
			Terminal.prepare(updateAppletOnCard);
		} catch (ClassNotFoundException | CardException | IOException e) {
			throw new TestException(e.getMessage(), e);
		}

		// Session id is the project directory name, start time is now, and the dump time is left
		// at 0.
		SessionData.getInfosStore().visitSessionInfo( 
				new SessionInfo(SessionData.getProjectDirectory().getName(),
						System.currentTimeMillis(),
						0));
		for (final TestModel test : applet.getTests()) {
			try {
				log.debug("Test : {}", test);
				// Validation runs before sending, so an invalid test stops the run before its APDU
				// reaches the card, while earlier tests have already been sent.
				test.isValid();
			} catch (IllegalStateException iSe) {
				throw new TestException("Test not valid : " + iSe.getMessage(),
						iSe);
			}

			try {
				// The response is not inspected here; sendAPDU logs both the command and the
				// response.
				Terminal.sendAPDU(new CommandAPDU(test.getCla(), test.getIns(),
						test.getP1(), test.getP2(), test.getData(), test
								.getLenght()));
			} catch (ClassNotFoundException | CardException e) {
				throw new TestException("Error during tests", e);
			}
		}
	}

	/**
	 * @param updateAppletOnCard
	 *            the updateAppletOnCard to set
	 */
	public void setUpdateAppletOnCard(final boolean updateAppletOnCard) {
		this.updateAppletOnCard = updateAppletOnCard;
	}

	/**
	 * @return the updateAppletOnCard
	 */
	public boolean isUpdateAppletOnCard() {
		return updateAppletOnCard;
	}

	/**
	 * Unmarshals through a StAX reader rather than from the file directly, so the factory settings
	 * below apply to the parse.
	 */
	private static AppletModel readFile(final File file) throws JAXBException {

		final JAXBContext jaxbContext = JAXBContext
				.newInstance(AppletModel.class);
		final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

		// DTDs and external entities are not resolved
		final XMLInputFactory inputFactory = XMLInputFactory.newFactory();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try {
			final XMLStreamReader reader = inputFactory.createXMLStreamReader(new StreamSource(file));
			try {
				return (AppletModel) unmarshaller.unmarshal(reader);
			} finally {
				// Closed in finally so the reader is released whether unmarshalling succeeds or
				// throws.
				reader.close();
			}
		} catch (XMLStreamException e) {
			// Stream errors are wrapped so execute handles every load failure in its single
			// JAXBException catch.
			throw new JAXBException(e);
		}
	}

}
