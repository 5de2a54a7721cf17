package fr.mivavik.jacacoco;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;

/**
 * Writes an applet project as a user makes one: src/ with an applet and a helper class, bin/
 * compiled by ECJ for Java Card (-1.3), jacacoco.conf and tests.xml.
 */
public final class AppletProject {

	public static final String PACKAGE_ID = "A0 00 00 00 62 01";
	public static final String APPLET_ID = "A0 00 00 00 62 01 01";

	/** INS 01 adds P1 to the counter when positive (else resets it), INS 02 returns it. */
	static final String APPLET = "package sample;\n"
			+ "import javacard.framework.*;\n"
			+ "public class SampleApplet extends Applet {\n"
			+ "    private Counter counter = new Counter();\n"
			+ "    public static void install(byte[] bArray, short bOffset, byte bLength) {\n"
			+ "        new SampleApplet().register();\n"
			+ "    }\n"
			+ "    public void process(APDU apdu) {\n"
			+ "        if (selectingApplet()) {\n"
			+ "            return;\n"
			+ "        }\n"
			+ "        byte[] buffer = apdu.getBuffer();\n"
			+ "        switch (buffer[ISO7816.OFFSET_INS]) {\n"
			+ "        case 0x01:\n"
			+ "            counter.add(buffer[ISO7816.OFFSET_P1]);\n"
			+ "            break;\n"
			+ "        case 0x02:\n"
			+ "            Util.setShort(buffer, (short) 0, counter.get());\n"
			+ "            apdu.setOutgoingAndSend((short) 0, (short) 2);\n"
			+ "            break;\n"
			+ "        case 0x03:\n"
			+ "            counter.reset();\n"
			+ "            break;\n"
			+ "        default:\n"
			+ "            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);\n"
			+ "        }\n"
			+ "    }\n"
			+ "}\n";

	static final String HELPER = "package sample;\n"
			+ "public class Counter {\n"
			+ "    private short value;\n"
			+ "    public void add(byte amount) {\n"
			+ "        if (amount > 0) {\n"
			+ "            value += amount;\n"
			+ "        } else {\n"
			+ "            value = 0;\n"
			+ "        }\n"
			+ "    }\n"
			+ "    public short get() {\n"
			+ "        return value;\n"
			+ "    }\n"
			+ "    public void reset() {\n"
			+ "        value = 0;\n"
			+ "    }\n"
			+ "}\n";

	/** Adds 5 then reads the counter: INS 03, the default case and the else branch stay unrun. */
	public static final String TESTS = "<applet>\n"
			+ "  <test name=\"add\" CLA=\"80\" INS=\"01\" P1=\"05\" P2=\"00\"/>\n"
			+ "  <test name=\"get\" CLA=\"80\" INS=\"02\" P1=\"00\" P2=\"00\" lenght=\"2\"/>\n"
			+ "</applet>\n";

	private AppletProject() {
	}

	/**
	 * Creates the project in dir (src/, bin/, tests.xml) and, when withConfig, its jacacoco.conf
	 * (the CAP file goes to dir/api).
	 */
	public static File create(File dir, boolean withConfig) throws IOException {
		File src = new File(dir, "src/sample");
		src.mkdirs();
		write(new File(src, "SampleApplet.java"), APPLET);
		write(new File(src, "Counter.java"), HELPER);
		compile(new File(dir, "src"), new File(dir, "bin"));
		write(new File(dir, "tests.xml"), TESTS);
		if (withConfig) {
			write(new File(dir, "jacacoco.conf"), config(dir));
		}
		return dir;
	}

	public static String config(File dir) {
		String api = new File(dir, "api").getPath();
		return "packageID=" + PACKAGE_ID + "\nappletID=" + APPLET_ID + "\napiMine=" + api
				+ "\napiEF=" + api + "\napiGP=" + api + "\n";
	}

	/** Compiles every source below src into bin for Java Card, with jCardSim's API. */
	public static void compile(File src, File bin) throws IOException {
		String api;
		try {
			api = new File(javacard.framework.Applet.class.getProtectionDomain().getCodeSource()
					.getLocation().toURI()).getPath();
		} catch (java.net.URISyntaxException e) {
			throw new IOException(e);
		}
		StringWriter err = new StringWriter();
		boolean ok = BatchCompiler.compile(new String[] { "-1.3", "-target", "1.3", "-g", "-nowarn",
				"-cp", api, "-d", bin.getPath(), src.getPath() }, new PrintWriter(err),
				new PrintWriter(err), null);
		if (!ok) {
			throw new IOException("Compilation failed: " + err);
		}
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
