/*
 * Drives a smart card through javax.smartcardio and the OPAL library: it finds the card, lists the
 * applications on it, can delete and reinstall the applet from its CAP file, then selects it and
 * relays command APDUs. Each card operation opens its own connection through getCardChannel, which
 * sets the shared static channel; callers clear it first and stop when it stays null. prepare
 * fixes the order of calls: getStatus records the card name that setPath needs, then the optional
 * reinstall runs, then the applet is selected. All state is static and the class cannot be
 * instantiated.
 */
package fr.mivavik.jacacoco.tests;

import fr.mivavik.jacacoco.SessionData;
import fr.xlim.ssd.opal.library.CardConfigFactory;
import fr.xlim.ssd.opal.library.applet.SecurityDomain;
import fr.xlim.ssd.opal.library.commands.SecLevel;
import fr.xlim.ssd.opal.library.config.CardConfig;
import fr.xlim.ssd.opal.library.utilities.CapConverter;
import fr.xlim.ssd.opal.library.utilities.Conversion;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Terminal {
    private static final Logger logger = LoggerFactory.getLogger(Terminal.class);
    /**
     * Milliseconds passed to waitForCardPresent; after one second without a card getCardChannel
     * gives up and returns null.
     */
    private static final int TIMEOUT_CARD_PRESENT = 1000;
    
    /**
     * Read from SessionData when the class loads, and read again at the start of prepare so the
     * current session IDs are used.
     */
    private static byte[] APPLET_ID = SessionData.getAppletID();
    private static byte[] PACKAGE_ID = SessionData.getPackageID();
    /**
     * Shared by every card method: each one clears it, calls getCardChannel, and treats a null
     * value afterwards as no usable card.
     */
    private static CardChannel channel;
    /**
     * Level passed to externalAuthenticate each time a method authenticates to the security
     * domain.
     */
    private static SecLevel secLevel = SecLevel.NO_SECURITY_LEVEL;
    /**
     * Name of the card configuration matched by ATR; written by getStatus and required by setPath,
     * which is why prepare calls getStatus first.
     */
    static String theCard = null;
    static String jcVersion = null;
    static String appName = null;
    
	/**
	 * Maps the card name to a Java Card version label and builds the CAP file path. A name outside
	 * both lists ends the process with exit code -1 unless jcVersion was set by an earlier call,
	 * since it is never cleared.
	 */
	public static void setPath() {
		// Initialisation en fonction de la carte
		if (theCard.equals("GemXpresso211") || theCard.equals("Cyberflex_Palmera_V3")) {
			jcVersion = "Java Card 2.1.2, OP 2.0.1";
		}
	
		if (theCard.equals("JCOP21") || theCard.equals("Gemalto_TOP_IM_GX4") || theCard.equals("SHC1302A") || theCard.equals("J2A080")) {
			jcVersion = "Java Card 2.2.1, GP 2.1.1";
		}
		
		if(jcVersion == null){
            logger.info("NOT A VALID CARD !!!");
            System.exit(-1);
		}
		
		final String packageName = SessionData.getDataStore().getAppletPackageName();
		
		// The last segment is taken from the last slash inclusive: package "pkg" gives
		// <apiMine>/pkg/javacard/pkg.cap, while "a/b" gives <apiMine>/a/b/javacard//b.cap with
		// that slash kept.
		appName = SessionData.getApiMine()+"/"+packageName + "/javacard/" + packageName.substring(packageName.lastIndexOf("/") == -1 ? 0 : packageName.lastIndexOf("/"), packageName.length())+".cap";
		
		logger.info("jcVersion : " + jcVersion);
	}
    
	private Terminal() {
		super();
	}
	
	/**
	 * With update false the card is only queried and the applet selected; with update true the
	 * applet and package are deleted, deleted again if the applet AID is still listed, then the
	 * CAP file at appName is loaded and installed with the applet AID also used as instance AID.
	 */
	public static void prepare(boolean update) throws ClassNotFoundException, CardException, IOException {
		APPLET_ID = SessionData.getAppletID();
		PACKAGE_ID = SessionData.getPackageID();
		
		// Result ignored; the call is made so that theCard is recorded before setPath reads it.
		getStatus(PACKAGE_ID);
		setPath();
		if(update)
		{
			uninstallApplet(PACKAGE_ID,APPLET_ID);
			if(getStatus(APPLET_ID))
				uninstallApplet(PACKAGE_ID,APPLET_ID);
			logger.info("PID :" + Conversion.arrayToHex(PACKAGE_ID)
					+ " AID : " + Conversion.arrayToHex(APPLET_ID)
					+ " appName : " + appName);
			installApplet(PACKAGE_ID,APPLET_ID,APPLET_ID,appName);
		}
		selectApplet(APPLET_ID);
	}
	
    /**
     * Opens a new connection, selects the issuer security domain, authenticates, then deletes the
     * applet and its package. A failed select is only logged and both deletion failures are
     * swallowed, so the method goes on when the objects are already absent.
     */
    public static void uninstallApplet(byte[] packageAID, byte[] appletAID) throws ClassNotFoundException, CardException {
        channel = null;
        CardConfig cardConfig = getCardChannel(1, "*");
        // channel was cleared just above, so it is non-null only when getCardChannel found a card
        // whose ATR matched a configuration.
        if (channel == null) {
            logger.error("Cannot access to the card");
            System.exit(-1);
        }

        //************** Part 1: Select ISD
        logger.info("Selecting Security Domain");
        cardConfig.getImplementation().setCardChannel(channel);
        SecurityDomain securityDomain = new SecurityDomain(cardConfig.getImplementation(), cardConfig.getIsd());
        securityDomain.setOffCardKeys(cardConfig.getSCKeys());

        try {
            securityDomain.select();
        } catch (Exception ex) {
            logger.error("Unable to select applet: ", ex);
		}

        logger.info("Initialize Update");
        securityDomain.initializeUpdate(cardConfig.getDefaultInitUpdateP1(), cardConfig.getDefaultInitUpdateP2(), cardConfig.getScpMode());
        logger.info("External Authenticate");
        securityDomain.externalAuthenticate(secLevel);

        // Suppression
        try {
            if (appletAID != null) {
                logger.info("Deleting applet");
                // Applet first, then package, each in its own try so one failing delete does not
                // skip the other.
                securityDomain.deleteOnCardObj(appletAID, true);
            }
        } catch (CardException e) {
        }

        try {
            if (appletAID != null) {
                logger.info("Deleting package");
                securityDomain.deleteOnCardObj(packageAID, true);
            }
        } catch (CardException e) {
        }
    }
	
    /**
     * Loads and installs a CAP file through the issuer security domain: install for load announces
     * the package AID, load sends the file bytes, and install for install creates the instance and
     * makes it selectable.
     */
    public static void installApplet(byte[] packageAID, byte[] appletAID, byte[] instanceAID, String capFile) throws ClassNotFoundException, CardException, IOException {
        channel = null;
        CardConfig cardConfig = getCardChannel(1, "*");
        if (channel == null) {
            logger.error("Cannot access to the card");
            System.exit(-1);
        }

        //************** Part 1: Select ISD
        cardConfig.getImplementation().setCardChannel(channel);
        SecurityDomain securityDomain = new SecurityDomain(cardConfig.getImplementation(), cardConfig.getIsd());
        securityDomain.setOffCardKeys(cardConfig.getSCKeys());

        try {
            securityDomain.select();
        } catch (Exception ex) {
            logger.error("Unable to select applet: ", ex);
		}

        logger.info("Initialize Update");
        securityDomain.initializeUpdate(cardConfig.getDefaultInitUpdateP1(), cardConfig.getDefaultInitUpdateP2(), cardConfig.getScpMode());
        logger.info("External Authenticate");
        securityDomain.externalAuthenticate(secLevel);
			
        // Installation
        logger.info("Installing Applet");
        logger.info("* Install For Load");
        securityDomain.installForLoad(packageAID, null, null);

        // Lecture du fichier cap
        File file = new File(capFile);
        InputStream is = new FileInputStream(file);
        // The whole file is held in memory because the same bytes are both probed as a jar and
        // sent to the card.
        byte[] buffer = new byte[(int) file.length()];
        try {
            is.read(buffer);
        } finally {
            is.close();
        }
        
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
        JarInputStream jarStream;
        jarStream = new JarInputStream(byteArrayInputStream);
        // When the bytes read as a jar with at least one entry they are converted by CapConverter
        // before loading; otherwise they are sent as read.
        ZipEntry zipEntry = jarStream.getNextEntry();
        if (zipEntry != null) {
            buffer = CapConverter.convert(new ByteArrayInputStream(buffer));
        }

        logger.info("* Loading file");
        securityDomain.load(buffer, (byte) 0x10);

        logger.info("* Install for install");
        securityDomain.installForInstallAndMakeSelectable(packageAID, appletAID, instanceAID, Conversion.hexToArray("00"), null);
    }
	
    /**
     * Sends the ISO 7816 SELECT by AID command on a fresh connection, with no security domain
     * authentication, and logs command and response without checking the status word.
     */
    public static void selectApplet(byte[] appletAID) throws ClassNotFoundException, CardException {
        channel = null;
        CardConfig cardConfig = getCardChannel(1, "*");
        if (channel == null) {
            logger.error("Cannot access to the card");
            System.exit(-1);
        }

        //************** Part 1: Select APPLET
        cardConfig.getImplementation().setCardChannel(channel);
        SecurityDomain securityDomain = new SecurityDomain(cardConfig.getImplementation(), cardConfig.getIsd());

        CommandAPDU select = new CommandAPDU(0x00, 0xA4, 0x04, 0x00, appletAID);
        ResponseAPDU resp = securityDomain.send(select);
        logger.info("Selecting Applet (-> " + Conversion.arrayToHex(select.getBytes()) + ") "
                + "(<- " + Conversion.arrayToHex(resp.getBytes()) + ")");
    }
    
    /**
     * Unlike the other card methods, a missing card gives a null return instead of ending the
     * process; each call opens its own connection through getCardChannel.
     */
    public static ResponseAPDU sendAPDU(CommandAPDU cmd) throws ClassNotFoundException, CardException {
        channel = null;
        CardConfig cardConfig = getCardChannel(1, "*");
        if (channel == null) {
            logger.error("Cannot access to the card");
            return null;
        }

        cardConfig.getImplementation().setCardChannel(channel);
        SecurityDomain securityDomain = new SecurityDomain(cardConfig.getImplementation(), cardConfig.getIsd());

        ResponseAPDU resp = securityDomain.send(cmd);
        logger.info("Command sent(-> " + Conversion.arrayToHex(cmd.getBytes()) + ") " + "(<- " + Conversion.arrayToHex(resp.getBytes()) + ")");
        return resp;
    }
    
	/* 
	 * Initialise la connexion et retourne la configuration de la carte à traiter
	 */
	private static CardConfig getCardChannel(int cardTerminalIndex, String transmissionProtocol) {
		// Every failure (no terminal list, no terminal, bad index, no card within the timeout,
		// connect error) is logged and returns null; callers notice it through channel staying
		// null.
		final TerminalFactory factory = TerminalFactory.getDefault();

		List<CardTerminal> terminals;
		try {
			terminals = factory.terminals().list(CardTerminals.State.ALL);
			} catch (CardException ex) {
				logger.error("Cannot get list of terminals", ex);
				return null;
			}

		if (terminals.isEmpty()) {	
            logger.error("No card terminal found");
			return null;
		}
		for (int i = 0; i < terminals.size(); i++) {
            logger.info("Card terminal found: " + i + " - " + terminals.get(i));
		}
	
		// A single reader is used whatever index is asked for; with several the index is used as
		// given, and callers pass 1, which picks the second terminal in the list.
		if (terminals.size() == 1) {
			cardTerminalIndex = 0;
		} else if (terminals.size() < cardTerminalIndex) {
            logger.error("Card terminal index not available: " + cardTerminalIndex);
			return null;
		}
		final CardTerminal terminal = terminals.get(cardTerminalIndex);

		boolean cardFound;
		try {
			cardFound = terminal.waitForCardPresent(TIMEOUT_CARD_PRESENT);
		} catch (CardException ex) {
            logger.error("Cannot detect card presence", ex);
			return null;
		}
		if (!cardFound) {
			logger.error("Card not found");
			return null;
		}

		Card card;
		try {
			// Protocol "*" lets the terminal connect with any available protocol.
			card = terminal.connect(transmissionProtocol);
		} catch (CardException ex) {
			logger.error("Cannot connect to card", ex);
			return null;
		}
	
		final ATR atr = card.getATR();
		logger.info("Card ATR:  " + Conversion.arrayToHex(atr.getBytes()));

		final CardConfigFactory ccFactory = new CardConfigFactory();
		// The configuration, including keys and security domain AID, is chosen from the ATR bytes;
		// null when the library knows no card for this ATR.
		final CardConfig cardConfig = ccFactory.getCardConfigByATR(atr.getBytes());
		// Set only when a configuration matches the ATR, so the callers' check on channel also
		// stops on an unknown card.
		if (cardConfig != null)
			channel = card.getBasicChannel();
		return cardConfig;
	}
  
    /**
	 * @param appletAID
     * @throws ClassNotFoundException
     * @throws CardException 
     * @throws UnsupportedEncodingException 
     */
    public static boolean getStatus(byte[] appletAID) throws ClassNotFoundException, CardException, UnsupportedEncodingException {
        // Authenticates to the issuer security domain, sends GET STATUS for applications and
        // returns true when an entry's AID equals appletAID. Returns false when the security
        // domain cannot be selected or the status word is not 9000, and records theCard as a side
        // effect.
        channel = null;
		boolean isPresent = false;
        CardConfig cardConfig = getCardChannel(1, "*");
        if (channel == null) {
            logger.error("Cannot access to the card");
            System.exit(-1);
        }
        theCard = cardConfig.getName();

        //************** Part 1: Select ISD
        logger.info("Selecting Security Domain");
        cardConfig.getImplementation().setCardChannel(channel);
        SecurityDomain securityDomain = new SecurityDomain(cardConfig.getImplementation(), cardConfig.getIsd());
        securityDomain.setOffCardKeys(cardConfig.getSCKeys());

        try
        {
            securityDomain.select();

        } catch (Exception ex)
        {
                logger.error("Unable to select applet: ", ex);
				return false;
        }

        logger.info("Initialize Update");
        securityDomain.initializeUpdate(cardConfig.getDefaultInitUpdateP1(), cardConfig.getDefaultInitUpdateP2(), cardConfig.getScpMode());
        logger.info("External Authenticate");
        securityDomain.externalAuthenticate(secLevel);

        // Envoi de la commande GET STATUS
        byte[] r_b;
        final byte p1 = (byte) 0x40; /* 4OTT.PPPP = 0 alors on retourne les Applications */
        final byte p2 = (byte) 0x00; /* 0100.000T = 0 alors on retourne tout, débuter=0h*/ /* 0 P2 = 4 + (0, 1 ou 2) signifie que tu veux récupérer la première ligne (ou 2)*/
        final byte tagAID = (byte) 0x4F; /* critère de recherche sur l'AID */
        final CommandAPDU cmd = new CommandAPDU((byte) 0x80, (byte) 0xF2, p1, p2, new byte[]{tagAID, 0x00});
        // sendAPDU reconnects through getCardChannel before sending this command.
        final ResponseAPDU r = sendAPDU(cmd);
        if (r.getSW() == 0x9000) {
            // Récupération des données
            r_b = r.getData();
            short pointeur;
            byte size, lifecycle;
            byte[] aid;
            // Records are a length byte, the AID bytes, a lifecycle byte and a privilege byte;
            // pointeur counts unread bytes, so taille_max - pointeur is the current offset. With
            // 10 data bytes and a 7-byte AID: length at 0, AID at 1 to 7, lifecycle at 8,
            // privilege at 9, and pointeur drops from 10 to 0.
            final short taille_max = (short) r_b.length;
            logger.info("Length total : " + taille_max);
            pointeur = (short) r_b.length;
            logger.info("Reading data from the card");
            while (pointeur > 0) {

                // Taille de l'AID
                size = r_b[taille_max - pointeur];
                logger.info("Size : " + size);

                // AID
                aid = new byte[size];
                for (int i = 0; i < size; i++) {
                    aid[i] = r_b[taille_max - pointeur + 1 + i];
                }
				// Reading continues after a match so every entry is logged.
				if(Arrays.equals(aid, appletAID))
					isPresent = true;
                logger.info("AID : " + new String(aid, "UTF-8") + "(" + Conversion.arrayToHex(aid) + ") ");

                lifecycle = r_b[taille_max - pointeur + 1 + size];
                switch (lifecycle) {
                    case (byte) 0x80:
                        logger.info("LifeCycle : {} (blocked)", lifecycle);
                        break;
                    case (byte) 0x03:
                        logger.info("LifeCycle : {} (installed)", lifecycle);
                        break;
                    case (byte) 0x07:
                        logger.info("LifeCycle : {} (selectable)", lifecycle);
                        break;
                    default:
                        logger.info("LifeCycle : {} (unknown)", lifecycle);
                        break;
                }
                logger.info("Privilege : " + r_b[taille_max - pointeur + 2 + size]);

                // Each record takes size + 3 bytes: the AID plus its length, lifecycle and
                // privilege bytes.
                pointeur = (short) (pointeur - (size + 3));
            }
        	return isPresent;
        	
		}else{
			logger.info("Status invalid");
			return false;
        }
    }
}
