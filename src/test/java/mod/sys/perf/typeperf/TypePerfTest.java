/*
 * Checks how TypePerf starts and stops: which object lines it writes to the counter lists named by
 * fileName and exchFileName, and which collector programs it runs with which -file, -hostname,
 * -interval and -monitorfile parameters. Collectors are found by their command lines, which hold
 * the module folder's path. Most tests start the module in the background and wait for the
 * collectors to appear, while the timing test runs whole cycles on the test thread.
 */
package mod.sys.perf.typeperf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tektools.utils.UnsupportedPlatformException;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.junit.Test;

/**
 * Starting and stopping TypePerf: the counter lists it writes and the collectors it runs on them.
 */
public class TypePerfTest extends TypePerfRun
{
    private static final String DISK = "\\Win32_PerfRawData_PerfDisk_PhysicalDisk";

    @Test
    public void offWindowsTheModuleRefusesToStart() throws Exception
    {
        settings();
        // setUpFolder set Windows 7, and tearDownFolder restores the real name afterwards.
        System.setProperty("os.name", "Linux");
        // The constructor is expected both to throw and to log the refusal with the platform name.
        assertThrows(UnsupportedPlatformException.class, TypePerf::new);
        assertTrue(logged(Level.ERROR, "TypePerf not starting-->Linux"));
    }

    @Test
    public void withWMIOnTheSelectedWMIBlocksAreListedAndTtWmiPerfRuns() throws Exception
    {
        // procStats=yes counts as true, since to_boolean accepts yes, and cpuStats=false leaves
        // its block out, yet \Win32_PerfRawData_PerfOS_System is still expected last in the list;
        // cmdInterval becomes the collector's -interval, here 5.
        settings("diskStats=true", "procStats=yes", "cpuStats=false", "cmdInterval=5");
        start();
        await(() -> !collectors().isEmpty());
        assertEquals(Arrays.asList(DISK, "\\Win32_PerfRawData_PerfOS_Processor", "\\Win32_PerfRawData_PerfOS_System"), objects("perf.dat"));
        String host = InetAddress.getLocalHost().getHostName();
        // endsWith, because the command line begins with wherever ttWmiPerf was found on the PATH.
        assertTrue(collectors().get(0).endsWith("/ttWmiPerf -file=" + file("perf.dat") + " -hostname=" + host + " -interval=5 -monitorfile=" + file("monitor.dat")));
        assertTrue(new File(m_Dir, "monitor.dat").exists());
    }

    @Test
    public void withWMIDisabledTheTypePerfListIsWrittenAndTtTypePerfRuns() throws Exception
    {
        settings("disableWMI=true", "diskStats=true", "netStats=true");
        start();
        await(() -> !collectors().isEmpty());
        // With WMI off, TypePerf object names with (*) for all instances take the place of the WMI
        // class names, and \System again ends the list.
        assertEquals(Arrays.asList("\\PhysicalDisk(*)", "\\Network Interface(*)", "\\System"), objects("perf.dat"));
        assertTrue(collectors().get(0).contains("/ttTypePerf -file=" + file("perf.dat")));
    }

    @Test
    public void withExchange2007ASecondTtTypePerf2007RunsOnTheExchangeList() throws Exception
    {
        // exchFileName names the second counter list, and serverName becomes that collector's
        // -hostname.
        settings("disableWMI=true", "exchStats2007=true", "exchFileName=exch.dat", "serverName=mailhost");
        start();
        await(() -> collectors().size() == 2);
        assertEquals(Arrays.asList("\\MSExchangeIS", "\\MSExchangeIS Mailbox(*)", "\\MSExchangeIS Public(*)", "\\MSExchangeIS Client(*)",
            "\\MSExchange Database ==> Instances(*)", "\\MSExchange Store Interface(*)", "\\MSExchangeMailSubmission(*)"), objects("exch.dat"));
        // The Exchange objects go only to exch.dat, which leaves \System alone in perf.dat.
        assertEquals(Arrays.asList("\\System"), objects("perf.dat"));
        List<String> collectors = collectors();
        // With Exchange 2007 on, the main list is also read by ttTypePerf2007 rather than
        // ttTypePerf.
        assertTrue(collectors.stream().anyMatch(c -> c.contains("/ttTypePerf2007 -file=" + file("perf.dat") + " -hostname=")));
        assertTrue(collectors.stream().anyMatch(c -> c.endsWith("/ttTypePerf2007 -file=" + file("exch.dat") + " -hostname=mailhost -interval=0 -monitorfile=" + file("exg2007monitor.dat"))));
    }

    @Test
    public void withWMIOnAndExchange2007TheStopEndsTtWmiPerf() throws Exception
    {
        settings("exchStats2007=true", "exchFileName=exch.dat");
        start();
        await(() -> !collectors().isEmpty());
        // Ends the background cycle and stops the module; afterwards no process with this folder
        // in its command line may remain.
        stop();
        assertEquals(Arrays.asList(), collectors());
    }

    @Test
    public void eachCycleCollectsForFreqSecondsAndNoCollectorIsLeftRunning() throws Exception
    {
        settings("procStats=true", "interval=2", "freq=2", "cmdInterval=60");
        perfdata("\\Win32_PerfRawData_PerfOS_Processor", "rec_name=Win32_PerfRawData_PerfOS_Processor|win_dpc_rate=7");
        // Constructed and run on the test thread, so startGenericParserModule returns only once
        // its cycles are over.
        TypePerf tp = new TypePerf();
        long begin = System.currentTimeMillis();
        tp.startGenericParserModule();
        long took = System.currentTimeMillis() - begin;
        // Called directly because start() was not used, so tearDownFolder has no background run to
        // stop.
        tp.stopGenericParserModule();
        // the collector prints once a minute, so once in each cycle
        assertEquals(2, published().stream().filter(l -> l.equals("alerts ttwmiperf_cpu ttWmiPerf 0 win_dpc_rate=7")).count());
        // Two cycles of 62 seconds each make 124000 ms, with up to 10 seconds of slack.
        assertTrue(took >= 2 * 62000 && took < 2 * 62000 + 10000);
        assertEquals(Arrays.asList(), collectors());
    }

    /**
     * The path as it appears after -file= and -monitorfile= in the collectors' command lines.
     */
    private String file(String name)
    {
        return new File(m_Dir, name).getPath();
    }
}
