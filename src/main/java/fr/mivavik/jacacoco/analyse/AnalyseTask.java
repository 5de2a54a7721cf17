package fr.mivavik.jacacoco.analyse;

import fr.mivavik.jacacoco.SessionData;
import fr.mivavik.jacacoco.core.analysis.CardAnalyzer;
import fr.mivavik.jacacoco.tests.Terminal;
import fr.mivavik.jacacoco.utils.BytesUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.jacoco.core.analysis.CoverageBuilder;
import org.jacoco.core.analysis.IBundleCoverage;
import org.jacoco.core.data.ExecutionData;
import org.jacoco.core.data.SessionInfo;
import org.jacoco.core.data.SessionInfoStore;
import org.jacoco.report.DirectorySourceFileLocator;
import org.jacoco.report.FileMultiReportOutput;
import org.jacoco.report.IReportVisitor;
import org.jacoco.report.html.HTMLFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class use to do the analyse that JaCoCo will then use to build the coverage result
 */
public class AnalyseTask {
	
    private static final Logger log = LoggerFactory.getLogger(AnalyseTask.class);

    // title of the report
	private String title;
	
	private final File classesDirectory;
	private final File sourceDirectory;
	private final File reportDirectory;
	
	private boolean mergeReport;
	
	/**
	 * Initialize the analyse
	 * @param mergeReport boolean who say to merge current report with previous report
	 * @param testName name of the test we are doing the report (optional)
	 */
    public AnalyseTask(boolean mergeReport, String testName) {
        // Requires the SessionData project directory to be set. The title is the directory name,
        // with "-testName" appended when a test name is given.
        this.mergeReport = mergeReport;
		File projectDirectory = SessionData.getProjectDirectory();
		this.title = projectDirectory.getName();
        if(testName != null)
        {
        	this.title += "-" + testName;
        }

		this.classesDirectory = new File(projectDirectory, "bin");
        this.sourceDirectory = new File(projectDirectory, "src");
        
        // Underscores replace colons so the timestamp stays usable as a directory name. Two tasks
        // started within the same second share one report directory.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
        Calendar cal = Calendar.getInstance();
        String directoryName = "coveragereport/" + dateFormat.format(cal.getTime());
        if(mergeReport)
        {
        	directoryName += "-Merge";
        }
        this.reportDirectory = new File(projectDirectory, directoryName);
    }
    
    /**
     * do the analyse given the data collected by JaCoCo
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws CardException
     */
    public void execute() throws IOException, ClassNotFoundException, CardException {
    	
    	// Runs before the probes are read so that the report lists the rebuilt session set.
    	mergeSessionReport();
    	
    	if(!mergeReport)
    	{
    		// reset() clears only the probes and keeps the entries, so the loop below still asks
    		// the card for every known class.
    		SessionData.getExecutionData().reset();
    	}

        for(ExecutionData d : SessionData.getExecutionData().getContents())
        {
        	loadExecutionData(d);
        }
        	
        final IBundleCoverage bundleCoverage = analyzeStructure();

        createReport(bundleCoverage);
    }

	/**
	 * A session with a dump time of 0 is treated as the open one. Its start time is kept and it is
	 * closed now; if several are open, the last one wins, and if none is, the start time is 0.
	 * Finished sessions are kept only when merging.
	 */
	private void mergeSessionReport() {
    	SessionInfoStore newSessionInfoStore = new SessionInfoStore();

    	SessionInfo actualSessionInfo = new SessionInfo(title, 0L, 0L);
    	List<SessionInfo> listOldSessionInfos = SessionData.getInfosStore().getInfos();
    	for(SessionInfo s : listOldSessionInfos)
    	{
    		if(s.getDumpTimeStamp() == 0L)
    		{
    			System.out.println(s.getStartTimeStamp());
        		actualSessionInfo = s;
        	}
    		else if(mergeReport)
    		{
    			newSessionInfoStore.visitSessionInfo(s);
    		}
    	}
    	newSessionInfoStore.visitSessionInfo(new SessionInfo(title, actualSessionInfo.getStartTimeStamp(), System.currentTimeMillis()));
		SessionData.setInfosStore(newSessionInfoStore);

	}

	/**
	 * generate the html report thanks to JaCoCo formatters
	 * @param bundleCoverage the class we put the datas collected and analyzed 
	 * @throws IOException
	 */
	private void createReport(final IBundleCoverage bundleCoverage) throws IOException {
        final HTMLFormatter htmlFormatter = new HTMLFormatter();
        final IReportVisitor visitor = htmlFormatter.createVisitor(new FileMultiReportOutput(reportDirectory));

        visitor.visitInfo(SessionData.getInfosStore().getInfos(), SessionData.getExecutionData().getContents());
        // Source files are read as UTF-8, with tabs expanded to 4 columns.
        visitor.visitBundle(bundleCoverage, new DirectorySourceFileLocator(sourceDirectory, "utf-8", 4));
        visitor.visitEnd();
    }
	
    /**
     * analyze the structure of the compiled classes of the project
     * @return a IBundleCoverage who contain all the information who will be put in the HTML
     * @throws IOException
     */
	private IBundleCoverage analyzeStructure() throws IOException {
        final CoverageBuilder coverageBuilder = new CoverageBuilder();
        final CardAnalyzer analyzer = new CardAnalyzer(SessionData.getExecutionData(), coverageBuilder);
        analyzer.analyzeAll(classesDirectory);
        return coverageBuilder.getBundle(title);
    }

	/**
	 * Load the data from the card
	 * @param data the class we put the datas collected and analyzed
	 * @throws ClassNotFoundException
	 * @throws CardException
	 */
	private void loadExecutionData(ExecutionData data) throws ClassNotFoundException, CardException {

		log.info("Collect probes of {}", data.getName());
		
		int probeCounter = data.getProbes().length;
		int elementRecived = 0;
		boolean[] finalProbes = new boolean[0];
		
		// either we send the class id of a non-applet class or an empty id
		byte[] cdata; 
		if(SessionData.getDataStore().getClassNotApplet().contains(data.getName()))
		{
			cdata = BytesUtil.getBytes(SessionData.getDataStore().getClassIdNotApplet(data.getName()));
		}
		else
		{
			cdata = new byte[] {0x00, 0x00};
		}
		
		// while we haven't all the probes we ask for more
		while(elementRecived != probeCounter)
		{
			// Probes are fetched in chunks of at most 127, with the chunk index in P1. For
			// example, 300 probes take three requests of 127, 127 and 46 probes, with P1 set to 0,
			// 1 and 2.
			int numberElemToGet = (probeCounter-elementRecived>127)?127:(probeCounter-elementRecived);
			ResponseAPDU resp = Terminal.sendAPDU(new CommandAPDU(0x10, 0x10, (byte)(elementRecived/127), (byte)numberElemToGet, cdata, (byte)numberElemToGet));
			
			elementRecived += numberElemToGet;
			byte[] gettingProbes = resp.getBytes();
			finalProbes = updateProbeArray(gettingProbes, finalProbes);
		}
		
		// update the stored execution data with the collected probes
		SessionData.getDataStore().mergeExecutionData(data.getId(), data.getName(), finalProbes);
	}
	
	/**
	 * Merge the boolean array and the bute array in a boolean array (getting from JCProbe)
	 * @param gettingProbes new probes obtained from JCProbe
	 * @param probes probes already collected
	 * @return the update array
	 */
	private static boolean[] updateProbeArray(byte[] gettingProbes, boolean[] probes) {
		// getBytes() ends with the two status word bytes, which are dropped here. Only a data byte
		// equal to exactly 1 counts as a hit.
		boolean[] finalProbes = new boolean[probes.length+gettingProbes.length-2];
		for(int i=0; i < finalProbes.length; i++)
		{
			if(i < probes.length)
			{
				finalProbes[i] = probes[i];
			}
			else
			{
				finalProbes[i] = gettingProbes[i - probes.length] == 1;
			}
		}
		return finalProbes;
	}

	public boolean isMergeReport() {
		return mergeReport;
	}

	public void setMergeReport(boolean mergeReport) {
		this.mergeReport = mergeReport;
	}
}
