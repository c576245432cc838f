package mod.sys.perf.typeperf;

import static org.junit.Assert.assertTrue;

import com.tektools.kernel.Module;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A module folder with its module.properties and perfdata.txt, on the Windows stand-in, and what
 * TypePerf publishes (standard output) and logs while it runs there, as the agent starts it.
 */
public abstract class TypePerfRun
{
    /**
     * A new empty folder for each test, removed after it.
     */
    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();
    protected File m_Dir;
    private final ByteArrayOutputStream m_Out = new ByteArrayOutputStream();
    /**
     * Events arrive from the collectors' reader threads while the test reads them, hence the
     * synchronized list. Streaming it still needs the lock taken in logged().
     */
    private final List<LoggingEvent> m_Events = Collections.synchronizedList(new ArrayList<>());
    private final AppenderSkeleton m_Appender = new AppenderSkeleton()
    {
        protected void append(LoggingEvent event)
        {
            m_Events.add(event);
        }

        public void close()
        {
        }

        public boolean requiresLayout()
        {
            // Messages are read rendered, so no layout is needed.
            return false;
        }
    };
    private PrintStream m_StdOut;
    private String m_OSName;
    private TypePerf m_TypePerf;
    private Thread m_Run;

    @Before
    public void setUpFolder() throws Exception
    {
        m_Dir = m_Folder.getRoot();
        // TypePerf looks for module.properties in this folder and writes its counter lists here.
        Module.setPath(m_Dir);
        m_OSName = System.getProperty("os.name");
        // TypePerf refuses to start unless os.name names Windows. The old name is put back after
        // the test.
        System.setProperty("os.name", "Windows 7");
        System.setProperty("os.version", "6.1");
        m_StdOut = System.out;
        // Everything TypePerf publishes is printed, so standard output is caught here. Autoflush
        // puts each line in m_Out as soon as it is printed.
        System.setOut(new PrintStream(m_Out, true));
        Logger.getRootLogger().addAppender(m_Appender);
        // This leaves an empty perfdata.txt even for tests that give none.
        perfdata();
    }

    @After
    public void tearDownFolder() throws Exception
    {
        try
        {
            // Only where start() ran and the test did not stop it already.
            if (m_Run != null)
                stop();
        }
        finally
        {
            // Any collector still running on this folder's files is ended, even when the test or
            // stop() failed.
            ProcessHandle.allProcesses().filter(h -> commandLine(h).contains(m_Dir.getPath())).forEach(ProcessHandle::destroy);
            Logger.getRootLogger().removeAppender(m_Appender);
            System.setOut(m_StdOut);
            System.setProperty("os.name", m_OSName);
        }
    }

    /** module.properties: the given lines, after a counter list name and one subscriber **/
    protected void settings(String... lines) throws Exception
    {
        // perf.dat is the counter list TypePerf writes, and every published line starts with the
        // subscriber alerts.
        List<String> all = new ArrayList<>(Arrays.asList("fileName=perf.dat", "subscribedModules=alerts", "interval=1", "freq=30"));
        all.addAll(Arrays.asList(lines));
        Files.write(new File(m_Dir, "module.properties").toPath(), all);
    }

    /** perfdata.txt, with tabs written as | **/
    protected void perfdata(String... lines) throws Exception
    {
        // Every | becomes a tab, so no value can hold a |.
        List<String> all = Arrays.stream(lines).map(l -> l.replace('|', '\t')).collect(Collectors.toList());
        Files.write(new File(m_Dir, "perfdata.txt").toPath(), all);
    }

    /** creates TypePerf and runs its first cycle in the background, as the agent's start does **/
    protected TypePerf start() throws Exception
    {
        m_TypePerf = new TypePerf();
        // startGenericParserModule returns only when its cycles end, so it runs on its own thread
        // while the test watches its output.
        m_Run = new Thread(m_TypePerf::startGenericParserModule);
        m_Run.start();
        return m_TypePerf;
    }

    /** ends the cycles during the first cycle's freq, then stops the module as the start does **/
    protected void stop() throws Exception
    {
        Thread run = m_Run;
        // Cleared first, so the tearDown does not stop a second time even when this stop fails.
        m_Run = null;
        // The interrupt ends the cycles, and the join waits for that before the module is stopped.
        run.interrupt();
        run.join();
        m_TypePerf.stopGenericParserModule();
    }

    protected void await(BooleanSupplier done) throws Exception
    {
        // Checks every 50 ms for up to 20 s. The last check decides, and a failure shows all that
        // was published and logged.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue("not seen in time; published:\n" + m_Out + "\nlogged:\n" + logged(Level.ALL), done.getAsBoolean());
    }

    protected List<String> published()
    {
        // A snapshot of what was printed so far, one entry per line.
        return Arrays.asList(m_Out.toString().split("\n"));
    }

    protected void assertPublished(String... lines)
    {
        List<String> published = published();
        for (String line : lines)
            assertTrue(line + " not published in:\n" + String.join("\n", published), published.contains(line));
    }

    /** the messages logged at the level or above, each behind its logger's name **/
    protected List<String> logged(Level level)
    {
        synchronized (m_Events)
        {
            // Iterating a synchronized list needs its lock, or an event added meanwhile can break
            // the stream.
            return m_Events.stream().filter(e -> e.getLevel().isGreaterOrEqual(level)).map(e -> e.getLoggerName() + " " + e.getRenderedMessage()).collect(Collectors.toList());
        }
    }

    protected boolean logged(Level level, String text)
    {
        return logged(level).stream().anyMatch(m -> m.contains(text));
    }

    /** the command lines of the collectors running for this module folder **/
    protected List<String> collectors()
    {
        // Collectors are known by their command line, which names files in this folder.
        return ProcessHandle.allProcesses().map(TypePerfRun::commandLine).filter(c -> c.contains(m_Dir.getPath())).collect(Collectors.toList());
    }

    /** the object lines of a counter list in the module folder **/
    protected List<String> objects(String list) throws Exception
    {
        // Object lines start with a backslash, and the other lines of the list are left out.
        return Files.readAllLines(new File(m_Dir, list).toPath()).stream().filter(l -> l.startsWith("\\")).collect(Collectors.toList());
    }

    private static String commandLine(ProcessHandle h)
    {
        // Empty where the platform does not give the command line, so such processes never match.
        return h.info().commandLine().orElse("");
    }
}
