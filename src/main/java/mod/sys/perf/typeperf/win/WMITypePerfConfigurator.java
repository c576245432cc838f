/*
 * Writes a plain-text counter configuration file that names WMI performance classes and the
 * properties to read from each, chosen by boolean settings of a GenericParserModule.
 * generateConfig builds the output path from the module directory and the "fileName" setting,
 * opens the file, and hands the writer to generate2kXPVistaConfig, which prints one block per
 * enabled setting in a fixed order. getFileName rebuilds that same path for other callers, and
 * getExchange2007FileName applies the same path rule to the "exchFileName" setting. Each block is
 * a backslash-prefixed class name line followed by "property,counter-type" lines, all ending in
 * CRLF. The class holds only static constants and a logger, so calls share no changing state.
 */
package mod.sys.perf.typeperf.win;

import com.tektools.agent.parser.GenericParserModule;
import com.tektools.agent.parser.ParserUtils;
import com.tektools.constants.perf.TypeperfConstants;
import com.tektools.kernel.Module;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

/*
 * ttWmiPerf.exe Configurator
 */
public class WMITypePerfConfigurator implements TypeperfConstants {

	/**
	 * Log4j logger keyed by the fully qualified class name; generateConfig uses it to log the
	 * configured file name at info level.
	 */
	private static Logger m_Logger = Logger.getLogger(WMITypePerfConfigurator.class.getName());

	/**
	 * Short class-name prefix put in front of log messages.
	 */
	private static String CN = "WMITypePerfConfigurator";

	/**
	 * Physical disk block. The first line is a backslash followed by the WMI class name, since the
	 * Java literal "\\" yields one backslash. Every later line pairs a property with its raw
	 * counter type, e.g. "PercentDiskTime,PERF_PRECISION_100NS_TIMER". Each line ends in CRLF, so
	 * blocks printed back to back stay on separate lines.
	 */
	static final String DISK = "\\Win32_PerfRawData_PerfDisk_PhysicalDisk\r\n" + "Name,PERF_COUNTER_TEXT\r\n" + "PercentDiskReadTime,PERF_PRECISION_100NS_TIMER\r\n" + "PercentDiskTime,PERF_PRECISION_100NS_TIMER\r\n"
			+ "PercentDiskWriteTime,PERF_PRECISION_100NS_TIMER\r\n" + "AvgDiskBytesPerRead,PERF_AVERAGE_BULK\r\n" + "AvgDiskBytesPerTransfer,PERF_AVERAGE_BULK\r\n" + "AvgDiskBytesPerWrite,PERF_AVERAGE_BULK\r\n"
			+ "AvgDiskQueueLength,PERF_COUNTER_100NS_QUEUELEN_TYPE\r\n" + "AvgDiskReadQueueLength,PERF_COUNTER_100NS_QUEUELEN_TYPE\r\n"
			+ "AvgDiskSecPerRead,PERF_AVERAGE_TIMER\r\n" + "AvgDiskSecPerTransfer,PERF_AVERAGE_TIMER\r\n" + "AvgDiskSecPerWrite,PERF_AVERAGE_TIMER\r\n"
			+ "AvgDiskWriteQueueLength,PERF_COUNTER_100NS_QUEUELEN_TYPE\r\n" + "CurrentDiskQueueLength,PERF_COUNTER_RAWCOUNT\r\n" + "DiskBytesPerSec,PERF_COUNTER_BULK_COUNT\r\n"
			+ "DiskReadBytesPerSec,PERF_COUNTER_BULK_COUNT\r\n" + "DiskReadsPerSec,PERF_COUNTER_COUNTER\r\n" + "DiskTransfersPerSec,PERF_COUNTER_COUNTER\r\n"
			+ "DiskWriteBytesPerSec,PERF_COUNTER_BULK_COUNT\r\n" + "DiskWritesPerSec,PERF_COUNTER_COUNTER\r\n" + "PercentIdleTime,PERF_PRECISION_100NS_TIMER\r\n"
			+ "SplitIOPerSec,PERF_COUNTER_COUNTER\r\n";

	/**
	 * Memory block; generate2kXPVistaConfig prints it when the "cpuStats" setting is true.
	 */
	final static String MEMORY = "\\Win32_PerfRawData_PerfOS_Memory\r\n" + "Name,PERF_COUNTER_TEXT\r\n" + "PercentCommittedBytesInUse,PERF_RAW_FRACTION\r\n"
			+ "AvailableBytes,PERF_COUNTER_LARGE_RAWCOUNT\r\n" + "CacheBytes,PERF_COUNTER_LARGE_RAWCOUNT\r\n" + "CacheBytesPeak,PERF_COUNTER_LARGE_RAWCOUNT\r\n"
			+ "CacheFaultsPerSec,PERF_COUNTER_COUNTER\r\n" + "CommitLimit,PERF_COUNTER_LARGE_RAWCOUNT\r\n" + "CommittedBytes,PERF_COUNTER_LARGE_RAWCOUNT\r\n"
			+ "DemandZeroFaultsPerSec,PERF_COUNTER_COUNTER\r\n" + "FreeSystemPageTableEntries,PERF_COUNTER_RAWCOUNT\r\n" + "PageFaultsPerSec,PERF_COUNTER_COUNTER\r\n"
			+ "PageReadsPerSec,PERF_COUNTER_COUNTER\r\n" + "PageWritesPerSec,PERF_COUNTER_COUNTER\r\n" + "PagesInputPerSec,PERF_COUNTER_COUNTER\r\n"
			+ "PagesOutputPerSec,PERF_COUNTER_COUNTER\r\n" + "PagesPerSec,PERF_COUNTER_COUNTER\r\n" + "PoolNonpagedAllocs,PERF_COUNTER_RAWCOUNT\r\n"
			+ "PoolNonpagedBytes,PERF_COUNTER_LARGE_RAWCOUNT\r\n" + "PoolPagedAllocs,PERF_COUNTER_RAWCOUNT\r\n" + "PoolPagedBytes,PERF_COUNTER_LARGE_RAWCOUNT\r\n"
			+ "PoolPagedResidentBytes,PERF_COUNTER_LARGE_RAWCOUNT\r\n" + "SystemCacheResidentBytes,PERF_COUNTER_LARGE_RAWCOUNT\r\n" + "SystemCodeResidentBytes,PERF_COUNTER_LARGE_RAWCOUNT\r\n"
			+ "SystemCodeTotalBytes,PERF_COUNTER_LARGE_RAWCOUNT\r\n" + "SystemDriverResidentBytes,PERF_COUNTER_LARGE_RAWCOUNT\r\n"
			+ "SystemDriverTotalBytes,PERF_COUNTER_LARGE_RAWCOUNT\r\n" + "TransitionFaultsPerSec,PERF_COUNTER_COUNTER\r\n" + "WriteCopiesPerSec,PERF_COUNTER_COUNTER\r\n";

	/**
	 * Per-processor block, printed when the "procStats" setting is true.
	 */
	final static String PROC_DATA = "\\Win32_PerfRawData_PerfOS_Processor\r\n" + "Name,PERF_COUNTER_TEXT\r\n" + "PercentDPCTime,PERF_100NSEC_TIMER\r\n"
			+ "PercentInterruptTime,PERF_100NSEC_TIMER\r\n" + "PercentPrivilegedTime,PERF_100NSEC_TIMER\r\n" + "PercentProcessorTime,PERF_100NSEC_TIMER_INV\r\n"
			+ "PercentUserTime,PERF_100NSEC_TIMER\r\n" + "DPCRate,PERF_COUNTER_RAWCOUNT\r\n" + "DPCsQueuedPerSec,PERF_COUNTER_COUNTER\r\n" + "InterruptsPerSec,PERF_COUNTER_COUNTER\r\n";

	/**
	 * Network interface block, printed when the "netStats" setting is true.
	 */
	final static String NIC = "\\Win32_PerfRawData_Tcpip_NetworkInterface\r\n" + "Name,PERF_COUNTER_TEXT\r\n" + "BytesReceivedPersec,PERF_COUNTER_COUNTER\r\n" + "BytesSentPersec,PERF_COUNTER_COUNTER\r\n"
			+ "PacketsOutboundDiscarded,PERF_COUNTER_LARGE_RAWCOUNT\r\n" + "PacketsOutboundErrors,PERF_COUNTER_LARGE_RAWCOUNT\r\n" + "PacketsReceivedDiscarded,PERF_COUNTER_LARGE_RAWCOUNT\r\n"
			+ "PacketsReceivedErrors,PERF_COUNTER_LARGE_RAWCOUNT\r\n" + "PacketsReceivedNonUnicastPersec,PERF_COUNTER_COUNTER\r\n" + "PacketsReceivedUnicastPersec,PERF_COUNTER_COUNTER\r\n"
			+ "PacketsReceivedUnknown,PERF_COUNTER_LARGE_RAWCOUNT\r\n" + "PacketsReceivedPersec,PERF_COUNTER_COUNTER\r\n" + "PacketsSentNonUnicastPersec,PERF_COUNTER_COUNTER\r\n"
			+ "PacketsSentUnicastPersec,PERF_COUNTER_COUNTER\r\n" + "PacketsSentPersec,PERF_COUNTER_COUNTER\r\n";

	/**
	 * System block with only the uptime counter. generateConfig reaches generate2kXPVistaConfig
	 * only for a matching OS version, and that method prints this block whatever the settings are,
	 * so such a file never lacks it.
	 */
	final static String SYSTEM = "\\Win32_PerfRawData_PerfOS_System\r\n" + "Name,PERF_COUNTER_TEXT\r\n" + "SystemUpTime,PERF_ELAPSED_TIME\r\n";

	/**
	 * Holds the same property lines as EXCHANGE_SERVER but without the leading class-name line.
	 */
	static final String EXCHANGE_SERVER_DATA = "Name,PERF_COUNTER_TEXT\r\n" + "ActiveUserCount,PERF_COUNTER_RAWCOUNT\r\n" + "DatabaseSessionHitRate,PERF_RAW_FRACTION\r\n"
			+ "UserCount,PERF_COUNTER_RAWCOUNT\r\n" + "RPCOperationsPersec,PERF_COUNTER_COUNTER\r\n" + "RPCPacketsPersec,PERF_COUNTER_COUNTER\r\n"
			+ "RPCRequests,PERF_COUNTER_RAWCOUNT\r\n";

	/**
	 * First of the four blocks printed together when the "exchStats2003" setting is true.
	 */
	static final String EXCHANGE_SERVER = "\\Win32_PerfRawData_MSExchangeIS_MSExchangeIS\r\n" + "Name,PERF_COUNTER_TEXT\r\n" + "ActiveUserCount,PERF_COUNTER_RAWCOUNT\r\n"
			+ "DatabaseSessionHitRate,PERF_RAW_FRACTION\r\n" + "UserCount,PERF_COUNTER_RAWCOUNT\r\n" + "RPCOperationsPersec,PERF_COUNTER_COUNTER\r\n" + "RPCPacketsPersec,PERF_COUNTER_COUNTER\r\n"
			+ "RPCRequests,PERF_COUNTER_RAWCOUNT\r\n";

	/**
	 * Holds the property lines of EXCHANGE_MAILBOX without its class-name line.
	 */
	static final String EXCHANGE_MAILBOX_DATA = "Name,PERF_COUNTER_TEXT\r\n" + "AverageDeliveryTime,PERF_COUNTER_RAWCOUNT\r\n" + "FolderOpensPersec,PERF_COUNTER_COUNTER\r\n"
			+ "Localdeliveryrate,PERF_COUNTER_COUNTER\r\n" + "MessageOpensPersec,PERF_COUNTER_COUNTER\r\n" + "MessagesDeliveredPermin,PERF_COUNTER_RAWCOUNT\r\n"
			+ "MessagesSentPermin,PERF_COUNTER_RAWCOUNT\r\n" + "MessagesSubmittedPermin,PERF_COUNTER_RAWCOUNT\r\n" + "ReceiveQueueSize,PERF_COUNTER_RAWCOUNT\r\n"
			+ "SendQueueSize,PERF_COUNTER_RAWCOUNT\r\n";
	/**
	 * Mailbox block, printed second in the "exchStats2003" group.
	 */
	static final String EXCHANGE_MAILBOX = "\\Win32_PerfRawData_MSExchangeIS_MSExchangeISMailbox\r\n" + "Name,PERF_COUNTER_TEXT\r\n"
			+ "AverageDeliveryTime,PERF_COUNTER_RAWCOUNT\r\n" + "FolderOpensPersec,PERF_COUNTER_COUNTER\r\n" + "Localdeliveryrate,PERF_COUNTER_COUNTER\r\n"
			+ "MessageOpensPersec,PERF_COUNTER_COUNTER\r\n" + "MessagesDeliveredPermin,PERF_COUNTER_RAWCOUNT\r\n" + "MessagesSentPermin,PERF_COUNTER_RAWCOUNT\r\n"
			+ "MessagesSubmittedPermin,PERF_COUNTER_RAWCOUNT\r\n" + "ReceiveQueueSize,PERF_COUNTER_RAWCOUNT\r\n" + "SendQueueSize,PERF_COUNTER_RAWCOUNT\r\n";

	/**
	 * Holds the property lines of EXCHANGE_PUB_MAILBOX without its class-name line.
	 */
	static final String EXCHANGE_PUB_MAILBOX_DATA = "Name,PERF_COUNTER_TEXT\r\n" + "AverageTimeforDelivery,PERF_COUNTER_RAWCOUNT\r\n" + "AverageDeliveryTime,PERF_COUNTER_RAWCOUNT\r\n"
			+ "FolderOpensPersec,PERF_COUNTER_COUNTER\r\n" + "MessageOpensPersec,PERF_COUNTER_COUNTER\r\n" + "MessagesDeliveredPermin,PERF_COUNTER_RAWCOUNT\r\n"
			+ "MessagesSentPermin,PERF_COUNTER_RAWCOUNT\r\n" + "MessageSubmitted/min,PERF_COUNTER_RAWCOUNT\r\n" + "MessagesSubmittedPermin,PERF_COUNTER_RAWCOUNT\r\n";
	/**
	 * Public store block, printed third in the "exchStats2003" group.
	 */
	static final String EXCHANGE_PUB_MAILBOX = "\\Win32_PerfRawData_MSExchangeIS_MSExchangeISPublic\r\n" + "Name,PERF_COUNTER_TEXT\r\n"
			+ "AverageTimeforDelivery,PERF_COUNTER_RAWCOUNT\r\n" + "AverageDeliveryTime,PERF_COUNTER_RAWCOUNT\r\n" + "FolderOpensPersec,PERF_COUNTER_COUNTER\r\n"
			+ "MessageOpensPersec,PERF_COUNTER_COUNTER\r\n" + "MessagesDeliveredPermin,PERF_COUNTER_RAWCOUNT\r\n" + "MessagesSentPermin,PERF_COUNTER_RAWCOUNT\r\n"
			+ "MessageSubmitted/min,PERF_COUNTER_RAWCOUNT\r\n" + "MessagesSubmittedPermin,PERF_COUNTER_RAWCOUNT\r\n";

	/**
	 * Holds the property lines of EXCHANGE_WEBMAIL without its class-name line.
	 */
	static final String EXCHANGE_WEBMAIL_DATA = "Name,PERF_COUNTER_TEXT\r\n" + "Messageattachmenteditspersec,PERF_COUNTER_COUNTER\r\n" + "MessagemovesPercopiespersec,PERF_COUNTER_COUNTER\r\n"
			+ "Messageopenspersec,PERF_COUNTER_COUNTER\r\n" + "Messagesavespersec,PERF_COUNTER_COUNTER\r\n" + "Messagesendspersec,PERF_COUNTER_COUNTER\r\n"
			+ "Postssubmittedpersec,PERF_COUNTER_COUNTER\r\n";
	/**
	 * Web mail block, printed last in the "exchStats2003" group.
	 */
	static final String EXCHANGE_WEBMAIL = "\\Win32_PerfRawData_EXOLEDB_MSExchangeWebMail\r\n" + "Name,PERF_COUNTER_TEXT\r\n" + "Messageattachmenteditspersec,PERF_COUNTER_COUNTER\r\n"
			+ "MessagemovesPercopiespersec,PERF_COUNTER_COUNTER\r\n" + "Messageopenspersec,PERF_COUNTER_COUNTER\r\n" + "Messagesavespersec,PERF_COUNTER_COUNTER\r\n"
			+ "Messagesendspersec,PERF_COUNTER_COUNTER\r\n" + "Postssubmittedpersec,PERF_COUNTER_COUNTER\r\n";

	/**
	 * Holds the property lines of PROCESS_MONITOR without its class-name line.
	 */
	static final String PROCESS_MONITOR_DATA = "Name,PERF_COUNTER_TEXT\r\n" + "CommandLine,PERF_COUNTER_TEXT\r\n" + "ProcessId,PERF_COUNTER_RAWCOUNT\r\n";
	/**
	 * Holds the property lines of PROCESS_PERF_MONITOR without its class-name line.
	 */
	static final String PROCESS_PERF_MONITOR_DATA = "Name,PERF_COUNTER_TEXT\r\n" + "IDProcess,PERF_COUNTER_RAWCOUNT\r\n" + "WorkingSet,PERF_COUNTER_LARGE_RAWCOUNT\r\n"
			+ "VirtualBytes,PERF_COUNTER_LARGE_RAWCOUNT\r\n" + "ElapsedTime,PERF_ELAPSED_TIME\r\n" + "PercentProcessorTime,PERF_100NSEC_TIMER\r\n";

	/**
	 * Process listing block. It reads from Win32_Process rather than a raw performance class, so
	 * it lists command lines and process ids. It is printed when the "processMonStats" setting is
	 * true.
	 */
	static final String PROCESS_MONITOR = "\\Win32_Process\r\n" + "Name,PERF_COUNTER_TEXT\r\n" + "CommandLine,PERF_COUNTER_TEXT\r\n" + "ProcessId,PERF_COUNTER_RAWCOUNT\r\n";
	/**
	 * Per-process performance block, printed right after PROCESS_MONITOR in the same
	 * "processMonStats" group.
	 */
	static final String PROCESS_PERF_MONITOR = "\\Win32_PerfRawData_PerfProc_Process\r\n" + "Name,PERF_COUNTER_TEXT\r\n" + "IDProcess,PERF_COUNTER_RAWCOUNT\r\n"
			+ "WorkingSet,PERF_COUNTER_LARGE_RAWCOUNT\r\n" + "VirtualBytes,PERF_COUNTER_LARGE_RAWCOUNT\r\n" + "ElapsedTime,PERF_ELAPSED_TIME\r\n"
			+ "PercentProcessorTime,PERF_100NSEC_TIMER\r\n";

	/**
	 * Process Init File Based on O/S
	 * 
	 * @param osVersion
	 * @param gpm
	 * @return whether performance collection is enabled
	 * @throws IOException
	 */
	public static boolean generateConfig(String osVersion, GenericParserModule gpm) throws IOException {

		// The setting is read once for this log line and again below to build the path.
		m_Logger.info(CN + "  ttWmiPerf.exe fileName-->" + gpm.getSettings().getValue("fileName"));
		String settingName = gpm.getSettings().getValue("fileName");
		// The path is the module directory, a separator and the setting. For example, directory
		// /opt/agent and setting perf.cfg give /opt/agent/perf.cfg, the same result getFileName
		// returns.
		String fileName = File.separator + settingName;
		fileName = Module.getPath().getAbsolutePath() + fileName;

		// FileOutputStream creates the file or truncates an existing one, so the file is emptied
		// even when no block is written later. A missing directory makes it throw
		// FileNotFoundException, which is an IOException.
		FileOutputStream fos = new FileOutputStream(fileName);
		PrintWriter ps = new PrintWriter(fos);
		boolean perfOn = false;

		// Only version strings starting with "5" or "6" get any blocks. For example, "6.1" is
		// written, while "10.0" leaves the file empty and the method returns false.
		if (osVersion.startsWith("5") || osVersion.startsWith("6")) { // 2000, XP, and Vista
			perfOn = generate2kXPVistaConfig(ps, gpm);
		}

		// Closing the PrintWriter flushes its buffered text into fos and closes fos as well.
		// PrintWriter swallows write errors rather than throwing, so a failed write does not
		// surface here.
		ps.close();
		// fos was already closed through the PrintWriter, and closing a closed FileOutputStream
		// again has no effect.
		fos.close();

		return perfOn;
	}

	/**
	 * Build Perf Class fileConfig file
	 * 
	 * @param ps
	 * @param gpm
	 * @return whether performance collection is enabled
	 */
	protected static boolean generate2kXPVistaConfig(PrintWriter ps, GenericParserModule gpm) throws IOException {
		// Starts false and is set true by each enabled optional block.
		boolean perfOn = false;
		// Each check reads one setting and converts it with ParserUtils.to_boolean. The order of
		// the checks fixes the order of blocks in the file: disk, memory, processor, network,
		// system, then the two optional groups.
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("diskStats"))) {
			ps.print(DISK);
			perfOn = true;
		}
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("cpuStats"))) {
			ps.print(MEMORY);
			perfOn = true;
		}
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("procStats"))) {
			ps.print(PROC_DATA);
			perfOn = true;
		}
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("netStats"))) {
			ps.print(NIC);
			perfOn = true;
		}
		// Printed unconditionally, between the network block and the optional groups.
		ps.print(SYSTEM);
		// The four blocks of this group are always written together, in this order.
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("exchStats2003"))) {
			ps.print(EXCHANGE_SERVER);
			ps.print(EXCHANGE_MAILBOX);
			ps.print(EXCHANGE_PUB_MAILBOX);
			ps.print(EXCHANGE_WEBMAIL);
			perfOn = true;
		}
		// The process listing and process performance blocks are written as a pair.
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("processMonStats"))) {
			ps.print(PROCESS_MONITOR);
			ps.print(PROCESS_PERF_MONITOR);
			perfOn = true;
		}
		perfOn = true;
		return perfOn;
	}

	/**
	 * Rebuilds the path that generateConfig writes to from the same "fileName" setting. It only
	 * joins strings and does not check that the file exists.
	 */
	public static String getFileName(GenericParserModule gpm) {
		String settingName = gpm.getSettings().getValue("fileName");

		String fileName = File.separator + settingName;
		fileName = Module.getPath().getAbsolutePath() + fileName;
		return fileName;
	}

	/**
	 * Applies the same directory, separator and setting rule to the "exchFileName" setting; this
	 * class only builds that path.
	 */
	public static String getExchange2007FileName(GenericParserModule gpm) {
		String settingName = gpm.getSettings().getValue("exchFileName");

		String fileName = File.separator + settingName;
		fileName = Module.getPath().getAbsolutePath() + fileName;
		return fileName;
	}
	
}
