/*
 * Drives an external performance-statistics command through the parser manager and republishes
 * each parsed batch under a name chosen from the data itself. The constructor reads the disableWMI
 * setting, generates a counter config with one of two configurators, creates the command callback
 * (two when Exchange 2007 stats are on) and attaches a perfinfo data handler to each.
 * startSubModule builds the command-line parameters, opens the monitor file and starts the
 * parsers; stopSubModule closes those files and stops the parsers. handleParsedData looks up a
 * publish name from the first mapped data key that has a value, and handleErrorData only logs
 * stderr lines.
 */
package mod.sys.perf.typeperf.win;

import com.tektools.agent.parser.Callback;
import com.tektools.agent.parser.DataPath;
import com.tektools.agent.parser.GenericParserCallback;
import com.tektools.agent.parser.GenericParserModule;
import com.tektools.agent.parser.GenericParserSubModule;
import com.tektools.agent.parser.Parser;
import com.tektools.agent.parser.ParserMgr;
import com.tektools.agent.parser.ParserUtils;
import com.tektools.agent.parser.cmd.CommandCallback;
import com.tektools.agent.parser.cmd.CommandParser;
import com.tektools.constants.perf.TypeperfConstants;
import com.tektools.constants.uptime.UptimeConstants;
import com.tektools.kernel.Module;
import com.tektools.utils.os.OSUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The callbacks created in the constructor are shared by the start and stop methods. The monitor
 * streams are opened by the start methods and closed by stopSubModule, so start must run before
 * stop has anything to close.
 */
public class WinTypePerf extends GenericParserSubModule
    implements TypeperfConstants, UptimeConstants
{
    /** class name string **/
    public static final String CN                  = "WinTypePerf";
    /**
     * Each *_PARAM prefix is joined directly to its value to form one "-name=value" argument, for
     * example INTERVAL_PARAM plus 60 gives "-interval=60".
     */
    public static final String MONITOR_FILE_PARAM = "-monitorfile=";
    /**
     * Both monitor file names are resolved under Module.getPath() when the parameters are built.
     */
    public static final String MONITOR_FILE       = "monitor.dat";
    public static final String FILE_PARAM         = "-file=";
    public static final String HOST_NAME_PARAM    = "-hostname=";
    public static final String INTERVAL_PARAM     = "-interval=";
    public static final String MONITOR_EXG2007_FILE = "exg2007monitor.dat";

    /** logging object **/
    private Logger m_Logger = Logger.getLogger (WinTypePerf.class.getName ());

    /**
     * Every constructor branch assigns this, so start and stop use it without a null check.
     */
    private CommandCallback m_Cmd_Perf;
    /**
     * Stays null if the file cannot be opened; stopSubModule closes it only when it is non-null.
     */
    private FileOutputStream m_MonitorFileFOS;
    private FileOutputStream m_Exg2007MonitorFileOS;
    /**
     * The default of 60 is replaced from the cmdInterval setting each time a start method runs.
     */
    private long m_Interval = 60;
    /**
     * A HashMap, so keys are visited in hash order; when several keys have values, that order
     * decides which publish name wins. cmn_procId and end_itr_str both map to the same name.
     */
    private final Map m_DatakeyToPublishName; // maps a datakey to determine what publish name should be used
    private boolean m_bDisableWMI = false;
    /**
     * Only assigned when WMI is disabled and exchStats2007 is true; start and stop test the same
     * two conditions before using it.
     */
    private CommandCallback  m_Cmd_Exg2007_Perf;


    public WinTypePerf (GenericParserCallback          gpc,
                          GenericParserModule gpm,
                          ParserMgr           pm
                          ) throws Exception
    {
        super (gpm, pm);

        String logPrefix = CN + "cstr(): ";

        // Any value ParserUtils.to_boolean reads as true switches the module to the typeperf path
        // instead of ttWmiPerf.
        if (ParserUtils.to_boolean (gpm.getSettings ().getValue ("disableWMI"))) m_bDisableWMI = true;

        // Each key is a data key expected in one kind of parsed output, and the value is the name
        // that output is published under.
        m_DatakeyToPublishName = new HashMap ();
        m_DatakeyToPublishName.put ("win_dpc_rate",                           "ttwmiperf_cpu");
        m_DatakeyToPublishName.put ("win_disk_avrg_disk_bytes_per_read",      "ttwmiperf_disk");
        m_DatakeyToPublishName.put ("win_percent_committed_bytes_in_use",     "ttwmiperf_mem");
        m_DatakeyToPublishName.put ("cmn_net_bytes_out_per_sec",              "ttwmiperf_net");
        m_DatakeyToPublishName.put ("average_delivery_time",                  "ttwmiperf_cpu_exch_mb");
        m_DatakeyToPublishName.put ("pub_average_delivery_time",              "ttwmiperf_cpu_exch_public_mb");
        m_DatakeyToPublishName.put ("active_user_count",                      "ttwmiperf_cpu_exch_srvr");
        m_DatakeyToPublishName.put ("message_attachment_edits_per_sec",       "ttwmiperf_cpu_exch_web");
        m_DatakeyToPublishName.put ("rpc_average_latency",                    "ttwmiperf_cpu_exch_client_web");
        m_DatakeyToPublishName.put ("log_generation_checkpoint_depth",        "ttwmiperf_cpu_exch_db_inst");
        m_DatakeyToPublishName.put ("rpc_latency_average",                    "ttwmiperf_cpu_exch_store");
        m_DatakeyToPublishName.put ("successful_submissions_per_sec",         "ttwmiperf_cpu_exch_mail_sub");
        m_DatakeyToPublishName.put ("uptime_in_s",                            "ttwmiperf_cpu_uptime");
        m_DatakeyToPublishName.put ("cmn_procId",                             "ttwmiperf_proces_monitor");
        m_DatakeyToPublishName.put ("end_itr_str",                            "ttwmiperf_proces_monitor");

        // The OS version is passed to whichever configurator runs, so the generated config can
        // depend on it.
        String osVersion = OSUtils.getOSVersion ();
        m_Logger.info (logPrefix + "OS Version--->" + osVersion);
        if (!m_bDisableWMI)
        {
        	m_Logger.info (logPrefix + "WMI NOT DISABLED");
        	
	        // A failed config generation is only logged; construction continues and the callback
	        // is still created.
	        if(!WMITypePerfConfigurator.generateConfig (osVersion, m_GenericParserModule))
	        {
	            m_Logger.error (logPrefix + "all Performance Statistics are turned off");
	        }
	        
	        // Create CommandCallback object to start the ttWmiPerf.exe executable
	        m_Cmd_Perf = m_ParserMgr.createCommandCallback (gpc, "ttWmiPerf");
        }
        else
        {
        	m_Logger.info (logPrefix + "WMI DISABLED");
        	
        	if(!TypePerfConfigurator.generateConfig(osVersion, m_GenericParserModule))
	        {
	            m_Logger.error (logPrefix + "all Performance Statistics are turned off");
	        }
        	
        	// Boolean.valueOf yields true only for "true" in any letter case, so a missing or null
        	// setting means false.
        	String getExchStats2007 = m_GenericParserModule.getSettings ().getValue ("exchStats2007");
        	boolean exchStats2007 = Boolean.valueOf(getExchStats2007).booleanValue();
        	if (exchStats2007)
        	{
        		// This branch creates two separate callbacks, so the Exchange 2007 parser can be
        		// started and stopped apart from the main one.
        		m_Cmd_Perf = m_ParserMgr.createCommandCallback (gpc, "ttTypePerf2007");
        		
        		// Create CommandCallback object to start the Exchange 2007 version of ttTypePerf.exe executable
    	        m_Cmd_Exg2007_Perf = m_ParserMgr.createCommandCallback (gpc, "ttTypePerf2007");
    	        
    	        // this is for PerfInfo for Exchange 2007 performance monitoring
   	        	new DataHandler_typeperf_perfinfo (gpm, m_ParserMgr, m_Cmd_Exg2007_Perf, m_bDisableWMI);
        	}
        	else
        	{
        		// Create CommandCallback object to start the ttTypePerf.exe executable
    	        m_Cmd_Perf = m_ParserMgr.createCommandCallback (gpc, "ttTypePerf");
        	}
        }

        // data handler for PerfInfo
        new DataHandler_typeperf_perfinfo (gpm, m_ParserMgr, m_Cmd_Perf, m_bDisableWMI);
    }

    /**
     * Initiates parsing of all data
     **/
    @Override
    public void startSubModule ()
    {
        // The main parser always starts, and it starts first. The Exchange 2007 parser starts only
        // under the same condition that created its callback in the constructor; otherwise that
        // field is null.
        startNonExchange2007PerfGathering();
        String getExchStats2007 = m_GenericParserModule.getSettings ().getValue ("exchStats2007");
    	boolean exchStats2007 = Boolean.valueOf(getExchStats2007).booleanValue();
        if(m_bDisableWMI && exchStats2007)
        {
        	startExchange2007PerfGathering();
        }
    }

    protected void startNonExchange2007PerfGathering()
    {
        String logPrefix = CN + "startNonExchange2007PerfGathering(): ";
        // The four slots are filled in a fixed order: config file, host name, interval, monitor
        // file.
        String[] params = new String [4];
        
        // generated windows typeperf config file
        String filename = WMITypePerfConfigurator.getFileName(m_GenericParserModule);
        params [0] = FILE_PARAM + filename;

        // determine the hostname to use
        try
        {
            // If the local host name cannot be resolved, the loopback name stands for this machine.
            params [1] = HOST_NAME_PARAM + InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
            // The stack trace is printed and the loopback address's host name is used instead, so
            // the parameter is always filled.
            params [1] = HOST_NAME_PARAM + InetAddress.getLoopbackAddress().getHostName();
        }

        // generate interval parameter
        m_Interval = ParserUtils.to_long (m_GenericParserModule.getSettings ().getValue ("cmdInterval"));
        m_Logger.info (logPrefix + "ttWmiPerf.exe Interval-->" + m_Interval);
        // A cmdInterval setting of "60", for example, gives "-interval=60".
        params [2] = INTERVAL_PARAM + m_Interval;

        // generate monitor file parameter
        String monitorFile = Module.getPath () + File.separator + MONITOR_FILE;
        // The monitor file path is both passed to the command and opened locally below.
        params [3] = MONITOR_FILE_PARAM + monitorFile;

        m_Logger.info (logPrefix + "ttWmiPerf.exe params-->" + params.length);
        for (int x = 0; x < params.length; ++x)
        {
            m_Logger.info ("   " + logPrefix + "param[" + x + "]-->" + params [x]);
        }

        try
        {
            // Opening the stream creates or truncates the monitor file, and the handle stays open
            // until stopSubModule. If the open fails, only a stack trace is printed and the parser
            // is still started.
            m_MonitorFileFOS = new FileOutputStream (monitorFile);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

        // add parameters to the ttWmiPerf callback and start the parser
        CommandParser p = m_ParserMgr.getCommandParser (m_Cmd_Perf);
        // The parameters must be set on the parser before startParser, because that call launches
        // the command with them.
        p.setParams (params);
        m_ParserMgr.startParser (m_Cmd_Perf);

    }

    protected void startExchange2007PerfGathering()
    {
    	String logPrefix = CN + "startExchange2007PerfGathering(): ";
        String[] params = new String [4];
        
        // generated windows typeperf config file
        String filename = WMITypePerfConfigurator.getExchange2007FileName(m_GenericParserModule);
        params [0] = FILE_PARAM + filename;

        // determine the hostname to use
        String hostName = m_GenericParserModule.getSettings ().getValue ("serverName");
        // Unlike the main parser, the host comes from the serverName setting. If that setting is
        // null, string concatenation produces "-hostname=null".
        params [1] = HOST_NAME_PARAM + hostName;

        // generate interval parameter
        m_Interval = ParserUtils.to_long (m_GenericParserModule.getSettings ().getValue ("cmdInterval"));
        m_Logger.info (logPrefix + "ttWmiPerf.exe Interval-->" + m_Interval);
        params [2] = INTERVAL_PARAM + m_Interval;

        // generate monitor file parameter
        String monitorFile = Module.getPath () + File.separator + MONITOR_EXG2007_FILE;
        params [3] = MONITOR_FILE_PARAM + monitorFile;

        m_Logger.info (logPrefix + "Exchange 2007 ttTypePerf.exe params-->" + params.length);
        for (int x = 0; x < params.length; ++x)
        {
            m_Logger.info ("   " + logPrefix + "param[" + x + "]-->" + params [x]);
        }

        try
        {
            // Same rule as the main monitor file: the file is created or truncated here, and the
            // field stays null if that fails.
            m_Exg2007MonitorFileOS = new FileOutputStream (monitorFile);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

        // add parameters to the Exchange 2007 ttTypePerf callback and start the parser
        CommandParser p = m_ParserMgr.getCommandParser (m_Cmd_Exg2007_Perf);
        p.setParams (params);
        // The Exchange 2007 parser is started only after the main parser, as called from
        // startSubModule.
        m_ParserMgr.startParser (m_Cmd_Exg2007_Perf);
    }
    
    @Override
    public void stopSubModule ()
    {
        String logPrefix = "WinTypePerf.stopSubModule(): ";

        // The null check covers a failed open and a stop with no earlier start.
        if (m_MonitorFileFOS != null)
        {
            try
            {
                m_MonitorFileFOS.close();
            }
            catch (IOException e)
            {
                m_Logger.warn (logPrefix, e);
            }
        }
        
        String getExchStats2007 = m_GenericParserModule.getSettings ().getValue ("exchStats2007");
    	boolean exchStats2007 = Boolean.valueOf(getExchStats2007).booleanValue();
        // As in startSubModule, only the WMI-disabled path has an Exchange 2007 parser to stop.
        if(m_bDisableWMI && exchStats2007)
        {
        	if (m_Exg2007MonitorFileOS != null)
        	{
        		try
        		{
        			m_Exg2007MonitorFileOS.close();
        		}
        		catch (IOException e)
        		{
        			m_Logger.warn (logPrefix, e);
        		}
        	}
        	// The Exchange 2007 parser is stopped before the main one, and each monitor file is
        	// closed before its parser stops.
        	m_ParserMgr.stopParser (m_Cmd_Exg2007_Perf);
        }
        // The main parser is stopped unconditionally, matching startSubModule, which always starts
        // it.
        m_ParserMgr.stopParser (m_Cmd_Perf);
        
    }

    /**
     * Called with a parser's finished records. It publishes at most once per call, under the name
     * of the first mapped data key whose value is found.
     */
    public void handleParsedData (Callback cb,
        String recordNames [],
        boolean isParserFinished
        )
    {
        String logPrefix = CN + "handleParsedData(): ";
        m_Logger.info ("   " + logPrefix + "publishing the ttWmiPerf data that was parsed by " + recordNames.length + " records");
        // Look through the data keys for one with a non null value; its mapped name is used to publish the data
        try
        {
            // If the callback has no parser, the method returns without publishing or logging
            // anything further.
            Parser p = m_ParserMgr.getParser (cb);
            if (p != null)
            {
                boolean foundPublishName = false;

                // need to find a data key that we know is unique to our parser
                Iterator it  = m_DatakeyToPublishName.keySet().iterator();
                while (it.hasNext())
                {
                    String dk = (String)it.next();
                    m_Logger.info ("      " + logPrefix + "checking for first non null occurrance of data key (" + dk + ") to determine the publish name for callback-->" + cb.getFullName());
                    // For each key, the first non-null occurrence is looked up across the parser's
                    // data, starting from a null path.
                    DataPath dp = p.getValueOfFirstNonNull (null, dk);

                    // The path and its value must both be non-null for the key to count as
                    // present.
                    if (dp != null && dp.getValue() != null)
                    {
                        // found our data key to use
                        String publishName = (String)m_DatakeyToPublishName.get (dk);
                        m_Logger.info ("         " + logPrefix + "found dataKey (" + dk + "), publishing data as name-->" + publishName);
                        // The data goes to all currently subscribed modules, and the break stops
                        // the search so no second name is used.
                        m_GenericParserModule.publishParserData (cb, publishName, m_GenericParserModule.getSubscribedModules ());
                        foundPublishName = true;
                        break;
                    }
                }

                // If no key matched, the exception is built only to be logged and handed to
                // Module.redirectException; it is never thrown. Each expected key and the parser's
                // data are also logged.
                if (!foundPublishName)
                {
                    String error = "WinTypePerf could not determine name to publish data as.  Parser does not contain any of the designated dataKeys";
                    Exception e = new Exception (error);
                    m_Logger.error (logPrefix, e);

                    it  = m_DatakeyToPublishName.keySet().iterator();
                    while (it.hasNext())
                    {
                        String dk = (String)it.next();
                        m_Logger.error ("   " + logPrefix + "dataKey (" + dk + ") not found in parser data");
                    }
                    // The parser data is printed at the logger's own effective level, so this
                    // output appears at whatever level the logger is set to.
                    p.printData (m_Logger.getEffectiveLevel().toInt(), "   " + logPrefix + ": ");
                    Module.redirectException (e);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure in lookup or publishing is logged here and not rethrown, so the caller's
            // parsing continues.
            m_Logger.error (logPrefix + "caught exception (" + e.getMessage() + ")", e);
        }
    }

    public void handleErrorData (Callback cb, String line, Exception e)
    {
        String logPrefix = CN + "handleErrorData(): ";
        // Only the stderr line and the callback's full name are logged; the parser keeps running.
        m_Logger.error (logPrefix + "stderr line read callback (" + cb.getFullName() + ")-->" + line);
    }


}
