/*
 * Checks what reaches the subscriber alerts on standard output once TypePerf runs a collector over
 * batches written to perfdata.txt. Each test writes module.properties through settings and the
 * batches through perfdata, then starts the module in the background. It then waits with await
 * until a telltale line is published or logged, and checks the rest. A published line reads
 * subscriber, publish name, record (the collector's name), primary key and dataKey=value, so the
 * asserts show how each value is reshaped: percentages capped, queue lengths nulled, per-minute
 * counts divided by 60, and TypePerf instance names split off.
 */
package mod.sys.perf.typeperf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.log4j.Level;
import org.junit.Test;

/**
 * The collectors' batches, mended by DataHandler_typeperf_perfinfo and published by WinTypePerf
 * under the name that their data keys select.
 */
public class TypePerfPublishTest extends TypePerfRun
{
    private static final String DISK = "\\Win32_PerfRawData_PerfDisk_PhysicalDisk";
    /**
     * Shared start of each disk record: its record name and the bytes-per-read key, which the
     * tests expect published unchanged, e.g. win_disk_avrg_disk_bytes_per_read=4096.
     */
    private static final String DISK_REC = "rec_name=Win32_PerfRawData_PerfDisk_PhysicalDisk|win_disk_avrg_disk_bytes_per_read=4096|";

    /**
     * Four object blocks, the disk one with two instances (primary keys 0 and 1); 150, 250 and 101
     * percent are all expected as 100.0, and queue lengths 1500, 2000, 1001 and 5000 as null,
     * while memory, processor and network values pass through under their own publish names.
     */
    @Test
    public void wmiBatchesAreMendedInEveryInstanceAndPublishedUnderTheirNames() throws Exception
    {
        settings("diskStats=true", "cpuStats=true", "procStats=true", "netStats=true");
        // Each string is one line of perfdata.txt, with '|' becoming a tab; the empty strings
        // leave a blank line after each object's records.
        perfdata(DISK,
            DISK_REC + "win_disk_percent_disk_read_time=150|win_disk_percent_disk_time=250|win_disk_percent_disk_write_time=101|"
                + "win_disk_avrg_disk_queue_length=1500|win_disk_avrg_disk_read_queue_length=2000|win_disk_avrg_disk_write_queue_length=1001",
            DISK_REC + "win_disk_percent_disk_time=300|win_disk_avrg_disk_queue_length=5000", "",
            "\\Win32_PerfRawData_PerfOS_Memory", "rec_name=Win32_PerfRawData_PerfOS_Memory|win_percent_committed_bytes_in_use=35", "",
            "\\Win32_PerfRawData_PerfOS_Processor", "rec_name=Win32_PerfRawData_PerfOS_Processor|win_dpc_rate=7", "",
            "\\Win32_PerfRawData_Tcpip_NetworkInterface", "rec_name=Win32_PerfRawData_Tcpip_NetworkInterface|cmn_net_bytes_out_per_sec=900", "");
        start();
        // The network record is the last one written, so the test waits for it before asserting
        // the disk, memory and processor lines.
        await(() -> published().contains("alerts ttwmiperf_net ttWmiPerf 0 cmn_net_bytes_out_per_sec=900"));
        assertPublished("alerts ttwmiperf_disk ttWmiPerf 0 win_disk_avrg_disk_bytes_per_read=4096",
            "alerts ttwmiperf_disk ttWmiPerf 0 win_disk_percent_disk_read_time=100.0",
            "alerts ttwmiperf_disk ttWmiPerf 0 win_disk_percent_disk_time=100.0",
            "alerts ttwmiperf_disk ttWmiPerf 0 win_disk_percent_disk_write_time=100.0",
            "alerts ttwmiperf_disk ttWmiPerf 0 win_disk_avrg_disk_queue_length=null",
            "alerts ttwmiperf_disk ttWmiPerf 0 win_disk_avrg_disk_read_queue_length=null",
            "alerts ttwmiperf_disk ttWmiPerf 0 win_disk_avrg_disk_write_queue_length=null",
            "alerts ttwmiperf_disk ttWmiPerf 1 win_disk_percent_disk_time=100.0",
            "alerts ttwmiperf_disk ttWmiPerf 1 win_disk_avrg_disk_queue_length=null",
            "alerts ttwmiperf_mem ttWmiPerf 0 win_percent_committed_bytes_in_use=35",
            "alerts ttwmiperf_cpu ttWmiPerf 0 win_dpc_rate=7");
    }

    /**
     * Values right at the limits, 100 percent and a queue length of 1000, are expected as written
     * (100, not 100.0), and values that are not numbers, n/a and busy, are expected untouched.
     */
    @Test
    public void diskValuesAtTheLimitsOrNotNumbersAreKept() throws Exception
    {
        settings("diskStats=true");
        perfdata(DISK, DISK_REC + "win_disk_percent_disk_time=100|win_disk_percent_disk_read_time=n/a|"
            + "win_disk_avrg_disk_queue_length=1000|win_disk_avrg_disk_read_queue_length=busy", "");
        start();
        await(() -> published().contains("alerts ttwmiperf_disk ttWmiPerf 0 win_disk_percent_disk_time=100"));
        assertPublished("alerts ttwmiperf_disk ttWmiPerf 0 win_disk_percent_disk_read_time=n/a",
            "alerts ttwmiperf_disk ttWmiPerf 0 win_disk_avrg_disk_queue_length=1000",
            "alerts ttwmiperf_disk ttWmiPerf 0 win_disk_avrg_disk_read_queue_length=busy");
    }

    /**
     * With WMI disabled the record is ttTypePerf and each rec_name carries its instance in
     * parentheses; the object part, such as \PhysicalDisk, is expected as rec_name and the
     * instance, such as 0 C:, under cmn_disk_name or exch_mb_instance_name, while per-minute
     * counts are divided by 60, so 90 gives 1.5 and 30 gives 0.5.
     */
    @Test
    public void typePerfObjectNamesAreSplitAndExchangePerMinuteCountsRescaled() throws Exception
    {
        settings("disableWMI=true", "diskStats=true", "exchStats2003=true");
        perfdata("\\PhysicalDisk(*)",
            "rec_name=\\PhysicalDisk(0 C:)|win_disk_avrg_disk_bytes_per_read=4096",
            "rec_name=\\PhysicalDisk(1 D:)|win_disk_avrg_disk_bytes_per_read=512", "",
            "\\MSExchangeIS Mailbox(*)",
            "rec_name=\\MSExchangeIS Mailbox(First Storage Group)|average_delivery_time=5|messages_delivered_per_min=90|messages_sent_per_min=30",
            "rec_name=\\MSExchangeIS Mailbox(Second Storage Group)|messages_delivered_per_min=90", "");
        start();
        // Primary key 1 is the second storage group, whose only value is 90 per minute, so its 1.5
        // shows the rescaling reaches every instance.
        await(() -> published().contains("alerts ttwmiperf_cpu_exch_mb ttTypePerf 1 messages_delivered_per_min=1.5"));
        assertPublished("alerts ttwmiperf_disk ttTypePerf 0 rec_name=\\PhysicalDisk",
            "alerts ttwmiperf_disk ttTypePerf 0 cmn_disk_name=0 C:",
            "alerts ttwmiperf_disk ttTypePerf 1 rec_name=\\PhysicalDisk",
            "alerts ttwmiperf_disk ttTypePerf 1 cmn_disk_name=1 D:",
            "alerts ttwmiperf_cpu_exch_mb ttTypePerf 0 rec_name=\\MSExchangeIS Mailbox",
            "alerts ttwmiperf_cpu_exch_mb ttTypePerf 0 exch_mb_instance_name=First Storage Group",
            "alerts ttwmiperf_cpu_exch_mb ttTypePerf 0 messages_delivered_per_min=1.5",
            "alerts ttwmiperf_cpu_exch_mb ttTypePerf 0 messages_sent_per_min=0.5");
    }

    /**
     * \Memory has no parenthesised instance, so its instance name is expected as ttnull.
     */
    @Test
    public void aTypePerfObjectWithNoInstanceGetsTtnull() throws Exception
    {
        settings("disableWMI=true", "cpuStats=true");
        perfdata("\\Memory", "rec_name=\\Memory|win_percent_committed_bytes_in_use=35", "");
        start();
        await(() -> published().contains("alerts ttwmiperf_mem ttTypePerf 0 win_mem_instance_name=ttnull"));
        assertPublished("alerts ttwmiperf_mem ttTypePerf 0 rec_name=\\Memory");
    }

    /**
     * The WMI public-folder block is rescaled as well: 120 submitted per minute is expected as
     * 2.0.
     */
    @Test
    public void wmiPublicFolderPerMinuteCountsAreRescaled() throws Exception
    {
        settings("exchStats2003=true");
        perfdata("\\Win32_PerfRawData_MSExchangeIS_MSExchangeISPublic",
            "rec_name=Win32_PerfRawData_MSExchangeIS_MSExchangeISPublic|pub_average_delivery_time=3|messages_submitted_per_min=120", "");
        start();
        await(() -> published().contains("alerts ttwmiperf_cpu_exch_public_mb ttWmiPerf 0 messages_submitted_per_min=2.0"));
    }

    /**
     * The only data key is Name, which selects no publish name. The batch is expected to end in an
     * error logged through Module.redirectException and to be dumped to the log as ttWmiPerf 0
     * Name=0 C:, with no alerts line at all.
     */
    @Test
    public void aBatchWithNoMappedDataKeyIsDumpedAndRedirectedNotPublished() throws Exception
    {
        settings("diskStats=true");
        perfdata(DISK, "rec_name=Win32_PerfRawData_PerfDisk_PhysicalDisk|Name=0 C:", "");
        start();
        await(() -> logged(Level.ERROR, "com.tektools.kernel.Module Module.redirectException(): WinTypePerf could not determine name"));
        assertTrue(logged(Level.ERROR, "dataKey (win_dpc_rate) not found in parser data"));
        // Level.ALL keeps every logged message, so the dump is found whatever level it was logged
        // at.
        assertTrue(logged(Level.ALL, "ttWmiPerf 0 Name=0 C:"));
        assertFalse(published().stream().anyMatch(l -> l.startsWith("alerts")));
    }

    /**
     * perfdata.txt holds only the memory block, and the collector's standard-error line saying
     * \Win32_PerfRawData_PerfOS_System has no data is expected in the log, while the memory batch
     * is still published.
     */
    @Test
    public void anObjectWithNoDataIsLoggedAndTheOthersStillArrive() throws Exception
    {
        settings("cpuStats=true");
        perfdata("\\Win32_PerfRawData_PerfOS_Memory", "rec_name=Win32_PerfRawData_PerfOS_Memory|win_percent_committed_bytes_in_use=35", "");
        start();
        // Both conditions must hold within the same 20-second wait.
        await(() -> logged(Level.ERROR, "WinTypePerf WinTypePerfhandleErrorData(): stderr line read callback (ttWmiPerf)-->no data for \\Win32_PerfRawData_PerfOS_System")
            && published().contains("alerts ttwmiperf_mem ttWmiPerf 0 win_percent_committed_bytes_in_use=35"));
    }
}
