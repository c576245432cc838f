/*
 * Builds counter-list files for a typeperf-style collector from a module's boolean settings. Each
 * block is an object path line starting with a backslash, such as a disk or memory object with an
 * instance pattern, followed by one counter name per line, all ending in newlines. generateConfig
 * opens the main output file and fills it through generateNonExch2007Counters. When the Exchange
 * 2007 setting is on, it writes a second file through generateExch2007Counters. The generators
 * share only the constant blocks and the settings read from the GenericParserModule.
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

class TypePerfConfigurator implements TypeperfConstants
{
	private static Logger m_Logger = Logger.getLogger(TypePerfConfigurator.class.getName());
	/**
	 * Class-name prefix placed in front of log messages.
	 */
	private static String CN = "TypePerfConfigurator";
	/**
	 * A fixed file name; generateConfig takes its output names from the "fileName" and
	 * "exchFileName" settings rather than this value.
	 */
	public static final String FILENAME = "typePerf.dat";
	
	/**
	 * Object line with the (*) instance pattern, followed by 20 counter names, so the block prints
	 * as 21 lines.
	 */
	static final String DISK =
		"\\PhysicalDisk(*)\n" +
		"% Disk Read Time\n" +
		"% Disk Time\n" +
		"% Disk Write Time\n" +
		"Avg. Disk Bytes/Read\n" +
		"Avg. Disk Bytes/Transfer\n" +
		"Avg. Disk Bytes/Write\n" +
		"Avg. Disk Queue Length\n" +
		"Avg. Disk Read Queue Length\n" +
		"Avg. Disk sec/Read\n" +
		"Avg. Disk sec/Transfer\n" +
		"Avg. Disk sec/Write\n" +
		"Avg. Disk Write Queue Length\n" +
		"Current Disk Queue Length\n" +
		"Disk Bytes/sec\n" +
		"Disk Read Bytes/sec\n" +
		"Disk Reads/sec\n" +
		"Disk Transfers/sec\n" +
		"Disk Write Bytes/sec\n" +
		"Disk Writes/sec\n" +
		"% Idle Time\n"
	;
	
	static final String MEMORY =
		"\\Memory\n" +
		"% Committed Bytes In Use\n" +
		"Available Bytes\n" +
		"Cache Bytes\n" +
		"Cache Bytes Peak\n" +
		"Cache Faults/sec\n" +
		"Commit Limit\n" +
		"Committed Bytes\n" +
		"Demand Zero Faults/sec\n" +
		"Free System Page Table Entries\n" +
		"Page Faults/sec\n" +
		"Page Reads/sec\n" +
		"Page Writes/sec\n" +
		"Pages Input/sec\n" +
		"Pages Output/sec\n" +
		"Pages/sec\n" +
		"Pool Nonpaged Allocs\n" +
		"Pool Nonpaged Bytes\n" +
		"Pool Paged Allocs\n" +
		"Pool Paged Bytes\n" +
		"Pool Paged Resident Bytes\n" +
		"System Cache Resident Bytes\n" +
		"System Code Resident Bytes\n" +
		"System Code Total Bytes\n" +
		"System Driver Resident Bytes\n" +
		"System Driver Total Bytes\n" +
		"Transition Faults/sec\n" +
		"Write Copies/sec\n"
	;

	/**
	 * Counter names with no object line, shared by SINGLE_PROCESSOR (the _Total instance) and
	 * MULTI_PROCESSOR (every instance through *), so both carry the same 8 counters.
	 */
	static final String PROC_DATA =
		"% DPC Time\n" +
		"% Interrupt Time\n" +
		"% Privileged Time\n" +
		"% Processor Time\n" +
		"% User Time\n" +
		"DPC Rate\n" +
		"DPCs Queued/sec\n" +
		"Interrupts/sec\n"
		;

	static final String SINGLE_PROCESSOR =
		"\\Processor(_Total)\n" + PROC_DATA;
	
	static final String MULTI_PROCESSOR = 
		"\\Processor(*)\n" + PROC_DATA;
	
	static final String NIC = 
		"\\Network Interface(*)\n" + 
		"Bytes Received/sec\n" +
		"Bytes Sent/sec\n" +
		"Packets Outbound Discarded\n" +
		"Packets Outbound Errors\n" +
		"Packets Received Discarded\n" +
		"Packets Received Errors\n" +
		"Packets Received Non-Unicast/sec\n" +
		"Packets Received Unicast/sec\n" +
		"Packets Received Unknown\n" +
		"Packets Received/sec\n" +
		"Packets Sent Non-Unicast/sec\n" +
		"Packets Sent Unicast/sec\n" +
		"Packets Sent/sec\n"
		;
			
	/**
	 * Written by both file-filling generators whatever the flags are, so the main file always
	 * holds at least these two lines.
	 */
	static final String SYSTEM = 
		"\\System\n" +
		"System Up Time\n"
		;
			
	static final String EXCHANGE_SERVER_DATA =
		"Active User Count\n" +
		"User Count\n" +
		"RPC Operations/sec\n" +
		"RPC Packets/sec\n" +
		"RPC Requests\n"
		;
	
	/**
	 * Uses the same object path as EXCHANGE_SERVER_2007; the two differ only in the counter list
	 * that follows it.
	 */
	static final String EXCHANGE_SERVER =
		"\\MSExchangeIS\n" + EXCHANGE_SERVER_DATA;
	
	static final String EXCHANGE_MAILBOX_DATA =
		"Average Delivery Time\n" +
		"Folder Opens/sec\n" +
		"Local Delivery Rate\n" +
		"Message Opens/sec\n" +
		"Messages Delivered/min\n" +
		"Messages Sent/min\n" +
		"Messages Submitted/min\n" +
		"Receive Queue Size\n" +
		"Send Queue Size\n"
		;
	
	static final String EXCHANGE_MAILBOX =
		"\\MSExchangeIS Mailbox(*)\n" + EXCHANGE_MAILBOX_DATA;
	
	static final String EXCHANGE_PUB_MAILBOX_DATA =
		"Average Delivery Time\n" +
		"Folder Opens/sec\n" +
		"Message Opens/sec\n" +
		"Messages Delivered/min\n" +
		"Messages Sent/min\n" +
		"Messages Submitted/min\n"
		;

	static final String EXCHANGE_PUB_MAILBOX =
		"\\MSExchangeIS Public(*)\n" + EXCHANGE_PUB_MAILBOX_DATA;
	
	static final String EXCHANGE_WEBMAIL_DATA =
		"Message attachment edits per sec\n" +
		"Message moves/copies* per sec\n" +
		"Message opens per sec\n" +
		"Message saves per sec\n" +
		"Message sends per sec\n" +
		"Posts submitted per sec\n"
		;

	static final String EXCHANGE_WEBMAIL =
		"\\MSExchange Web Mail(*)\n" + EXCHANGE_WEBMAIL_DATA;

	static final String EXCHANGE_SERVER_2007_DATA =
		"Active User Count\n" +
		"User Count\n" +
		"RPC Operations/sec\n" +
		"RPC Packets/sec\n" +
		"RPC Requests\n" +
		"RPC Averaged Latency\n" +
		"RPC Num. of Slow Packets\n" +
		"RPC Client Backoff/sec\n" +
		"Slow QP Threads\n" +
		"Client: RPCs Failed: Server Too Busy / sec\n" +
		"Client: RPCs Failed: Server Too Busy\n" +
		"Slow Search Threads\n"
		;

	static final String EXCHANGE_SERVER_2007 =
		"\\MSExchangeIS\n" + EXCHANGE_SERVER_2007_DATA;

	/**
	 * Matches the older mailbox list in its first four counters, then reports deliveries, sends
	 * and submissions per second instead of per minute and adds queue and search counters.
	 */
	static final String EXCHANGE_MAILBOX_2007_DATA =
		"Average Delivery Time\n" +
		"Folder Opens/sec\n" +
		"Local Delivery Rate\n" +
		"Message Opens/sec\n" +
		"Messages Delivered/sec\n" +
		"Messages Sent/sec\n" +
		"Messages Submitted/sec\n" +
		"Messages Queued for Submission\n" +
		"Receive Queue Size\n" +
		"Slow Findrow Rate\n" +
		"Search Task Rate\n" +
		"Categorization Count\n"
		;
	
	static final String EXCHANGE_MAILBOX_2007 =
		"\\MSExchangeIS Mailbox(*)\n" + EXCHANGE_MAILBOX_2007_DATA;

	static final String EXCHANGE_PUB_2007_DATA =
		"Average Delivery Time\n" +
		"Folder Opens/sec\n" +
		"Message Opens/sec\n" +
		"Messages Delivered/sec\n" +
		"Messages Sent/sec\n" +
		"Messages Submitted/sec\n" +
		"Messages Queued For Submission\n" +
		"Replication Receive Queue Size\n"
		;

	static final String EXCHANGE_PUB_2007 =
		"\\MSExchangeIS Public(*)\n" + EXCHANGE_PUB_2007_DATA;
	
	static final String EXCHANGE_CLIENT_MAILBOX_DATA =
		"RPC Average Latency\n" +
		"RPC Operations/sec\n" +
		"JET Log Records/sec\n" +
		"JET Pages Read/sec\n" +
		"Directory Access: LDAP Reads/sec\n" +
		"Directory Access: LDAP Searches/sec\n"
		;

	static final String EXCHANGE_CLIENT_MAILBOX =
		"\\MSExchangeIS Client(*)\n" + EXCHANGE_CLIENT_MAILBOX_DATA;

	static final String EXCHANGE_DB_INSTANCES_DATA =
		"Log Generation Checkpoint Depth\n" +
		"I/O Database Reads Average Latency\n" +
		"I/O Database Writes Average Latency\n" +
		"Log Record Stalls/sec\n" +
		"Log Threads Waiting\n" +
		"Log Bytes Write/sec\n" +
		"Version buckets allocated\n"
		;
	
	static final String EXCHANGE_DB_INSTANCES =
		"\\MSExchange Database ==> Instances(*)\n" +
		EXCHANGE_DB_INSTANCES_DATA;
	
	static final String EXCHANGE_STORE_INTERFACE_DATA =
		"RPC Latency average (msec)\n" +
		"RPC Requests outstanding\n" + 
		"ROP Requests outstanding\n" +
		"RPC Requests failed (%)\n" +
		"RPC Requests Sent/sec\n" +
		"RPC Slow Requests (%)\n" +
		"RPC Slow Requests latency average (msec)\n"
		;
	
	static final String EXCHANGE_STORE_INTERFACE = 
		"\\MSExchange Store Interface(*)\n" +
		EXCHANGE_STORE_INTERFACE_DATA;
	
	static final String EXCHANGE_MAIL_SUBMISSION_DATA =
		"Successful Submissions Per Second\n" +
		"Failed Submissions Per Second\n" +
		"Temporary Submission Failures/sec\n"
		;
	
	static final String EXCHANGE_MAIL_SUBMISSION =
		"\\MSExchangeMailSubmission(*)\n" + EXCHANGE_MAIL_SUBMISSION_DATA;
	
	/**
	 * The only block whose last line ends in "\r\n" instead of "\n".
	 */
	static final String PROCESS_MONITOR_DATA =
		"ID Process"+ "\r\n"
	;
	static final String PROCESS_MONITOR =
		"\\Process(*)\n" + PROCESS_MONITOR_DATA;

	/**
	 * Returns the flag from the last generator that ran; as written, both generators set it to
	 * true before returning. osVersion is not read here. Relative names from settings are resolved
	 * against Module.getPath().
	 */
	public static boolean generateConfig(String osVersion,GenericParserModule gpm) throws IOException
	{
		m_Logger.info(CN+" ttTypePerf.exe fileName-->"+gpm.getSettings().getValue("fileName"));
		boolean perfOn = false;
		String settingName = gpm.getSettings().getValue("fileName");
		String fileName =  Module.getPath().getAbsolutePath()+File.separator+settingName;
		// FileOutputStream truncates any existing file of this name, so each call rewrites the
		// list from scratch.
		FileOutputStream fos = new FileOutputStream(fileName);
		PrintWriter ps = new PrintWriter(fos);
	
		perfOn = generateNonExch2007Counters(ps, gpm);
		
		// Closing the PrintWriter flushes its buffered text into fos before the stream is closed;
		// the main file is complete before the Exchange 2007 file is opened.
		ps.close();
		fos.close();
		
		// Exchange 2007 counters are written to their own file
		if(ParserUtils.to_boolean(gpm.getSettings().getValue("exchStats2007")))
		{
			String exg2007FileName =gpm.getSettings().getValue("exchFileName");
			String exg2007File =  Module.getPath().getAbsolutePath()+File.separator+exg2007FileName;
			FileOutputStream fos1 = new FileOutputStream(exg2007File);
			PrintWriter ps1 = new PrintWriter(fos1);
			// Overwrites the flag from the first file; because generateExch2007Counters always
			// returns true, this does not change the result.
			perfOn = generateExch2007Counters(ps1, gpm);
			ps1.close();
			fos1.close();
		}
		
		return perfOn;
	}

	

	/**
	 * Writes every selected block into a single stream, including the Exchange 2003 and Exchange
	 * 2007 sets together. The write order is disk, memory, processor, network, System, Exchange
	 * 2003, Exchange 2007, then processes.
	 */
	protected static boolean generate2kXpVistaConfig(PrintWriter ps, GenericParserModule gpm) throws IOException
	{
		boolean perfOn = false;
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("diskStats")))
		{
			// disk stats
			ps.print(DISK);
			perfOn = true;
		}
		
		// The "cpuStats" setting selects the memory block; the processor block is selected by
		// "procStats" below.
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("cpuStats")))
		{
			// memory stats
			ps.print(MEMORY);
			perfOn = true;
		}
		
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("procStats")))
		{
			// processor stats
			ps.print(MULTI_PROCESSOR);
			perfOn = true;
		}
		
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("netStats")))
		{
			// network interface stats
			ps.print(NIC);
			perfOn = true;
		}
		
		// Unconditional, like the System write in generateNonExch2007Counters.
		ps.print(SYSTEM);
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("exchStats2003")))
		{
			ps.print(EXCHANGE_SERVER);
			ps.print(EXCHANGE_MAILBOX);
			ps.print(EXCHANGE_PUB_MAILBOX);
			ps.print(EXCHANGE_WEBMAIL);
			perfOn = true;
		}
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("exchStats2007")))
		{	
		    ps.print(EXCHANGE_SERVER_2007);
			ps.print(EXCHANGE_MAILBOX_2007);
			ps.print(EXCHANGE_PUB_2007);
		    ps.print(EXCHANGE_CLIENT_MAILBOX);
		    ps.print(EXCHANGE_DB_INSTANCES);
		    ps.print(EXCHANGE_STORE_INTERFACE);
			ps.print(EXCHANGE_MAIL_SUBMISSION);
			perfOn = true;
		}
				
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("processMonStats")))
		{
			// process monitor stats
			ps.print(PROCESS_MONITOR);
			perfOn = true;
		}
		
		// Forces the result to true, so the flags set above do not affect what the caller
		// receives.
		perfOn = true;
		
		return perfOn;
	}

	/**
	 * Same sequence as generate2kXpVistaConfig without the Exchange 2007 section, which
	 * generateConfig routes to its own file. Blocks are appended in a fixed order: disk, memory,
	 * processor, network, System, Exchange 2003, then processes. If every flag is off, the output
	 * is just the System block.
	 */
	protected static boolean generateNonExch2007Counters(PrintWriter ps, GenericParserModule gpm) throws IOException 
	{
		boolean perfOn=false;
		
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("diskStats")))
		{
			// disk stats
			ps.print(DISK);
			perfOn = true;
		}
		
		// As above, "cpuStats" controls the memory counters.
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("cpuStats")))
		{
			// memory stats
			ps.print(MEMORY);
			perfOn = true;
		}
		
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("procStats")))
		{
			// processor stats
			ps.print(MULTI_PROCESSOR);
			perfOn = true;
		}
		
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("netStats")))
		{
			// network interface stats
			ps.print(NIC);
			perfOn = true;
		}
		
		ps.print(SYSTEM);
		
		// Writes four blocks in order: server, mailbox, public folder and web mail, each with the
		// older per-minute counter lists.
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("exchStats2003")))
		{
			ps.print(EXCHANGE_SERVER);
			ps.print(EXCHANGE_MAILBOX);
			ps.print(EXCHANGE_PUB_MAILBOX);
			ps.print(EXCHANGE_WEBMAIL);
			perfOn = true;
		}
				
		// Writes the per-process ID counter for every instance through *.
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("processMonStats")))
		{
			// process monitor stats
			ps.print(PROCESS_MONITOR);
			perfOn = true;
		}

		// Unconditional, so the method returns true even when no flagged block was written.
		perfOn = true;
		
		return perfOn;
	}
	
	/**
	 * Re-checks exchStats2007 even though generateConfig only calls this method when that setting
	 * is on, so the blocks are written only while the flag is still set. The seven blocks go out
	 * in order: server, mailbox, public folder, client, database instances, store interface, mail
	 * submission.
	 */
	protected static boolean generateExch2007Counters(PrintWriter ps, GenericParserModule gpm) throws IOException
	{
		boolean perfOn = false;
		if (ParserUtils.to_boolean(gpm.getSettings().getValue("exchStats2007")))
		{
			// Exchange 2007 stats
			ps.print(EXCHANGE_SERVER_2007);
			ps.print(EXCHANGE_MAILBOX_2007);
			ps.print(EXCHANGE_PUB_2007);
		    ps.print(EXCHANGE_CLIENT_MAILBOX);
		    ps.print(EXCHANGE_DB_INSTANCES);
		    ps.print(EXCHANGE_STORE_INTERFACE);
			ps.print(EXCHANGE_MAIL_SUBMISSION);
			perfOn = true;
		}
		
		// Unconditional, so the return value is true whether or not the Exchange 2007 blocks were
		// written.
		perfOn = true;
		
		return perfOn;
	}
	
}
