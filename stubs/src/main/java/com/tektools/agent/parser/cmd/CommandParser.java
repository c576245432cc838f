/*
 * Stand-in for the agent host's CommandParser (the host is not part of this project): runs the
 * program named like the parser, found on the PATH, with its params. Each line of standard output
 * of tab-separated dataKey=value pairs is one primary key (0, 1, ...) of the record named after
 * the parser; a blank line ends the batch. Each standard-error line goes to the callback's
 * handleErrorData.
 */
package com.tektools.agent.parser.cmd;

import com.tektools.agent.parser.Callback;
import com.tektools.agent.parser.GenericParserCallback;
import com.tektools.agent.parser.Parser;
import com.tektools.kernel.Module;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class CommandParser extends Parser
{
    private static final String CN = "CommandParser";
    private Logger m_Logger = Logger.getLogger(CommandParser.class.getName());
    private final String m_Name;
    private String[] m_Params = new String[0];
    private Process m_Process;
    private Thread m_OutReader;
    private Thread m_ErrReader;

    static
    {
        // The JDK picks its way of starting programs from os.name when it first starts one, and
        // refuses the Windows stand-in's name; the stand-in runs on Linux, so it picks under that.
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Linux");
        try
        {
            Class.forName("java.lang.ProcessImpl");
        }
        catch (ClassNotFoundException e)
        {
            Module.redirectException(e);
        }
        System.setProperty("os.name", osName);
    }

    public CommandParser(String name, Callback cb, GenericParserCallback gpc)
    {
        super(cb, gpc);
        m_Name = name;
    }

    public void setParams(String[] params)
    {
        m_Params = params;
    }

    /** starts the program; nothing is done where it already runs **/
    public synchronized void start() throws IOException
    {
        if (m_Process != null)
            return;
        List<String> command = new ArrayList<>();
        command.add(m_Name);
        command.addAll(Arrays.asList(m_Params));
        m_Logger.info(CN + ".start(): " + command);
        Process p = new ProcessBuilder(command).start();
        m_Process = p;
        m_OutReader = startReader(p.getInputStream(), false);
        m_ErrReader = startReader(p.getErrorStream(), true);
    }

    /** ends the program, and returns once all it wrote is handed on **/
    public synchronized void stop()
    {
        if (m_Process == null)
            return;
        // through its handle, which leaves its streams open for the readers to read to their end
        m_Process.toHandle().destroy();
        try
        {
            m_Process.waitFor();
            m_OutReader.join();
            m_ErrReader.join();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        m_Process = null;
    }

    private Thread startReader(InputStream in, boolean isErr)
    {
        Thread t = new Thread(() -> read(in, isErr), m_Name + (isErr ? "-stderr" : "-stdout"));
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void read(InputStream in, boolean isErr)
    {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in)))
        {
            int pk = 0;
            String line;
            while ((line = r.readLine()) != null)
            {
                if (isErr)
                {
                    handOnError(line);
                }
                else if (line.trim().isEmpty())
                {
                    handOn(false);
                    pk = 0;
                }
                else
                {
                    for (String pair : line.split("\t"))
                    {
                        int eq = pair.indexOf('=');
                        if (eq > 0)
                            updateValue(m_Name, Integer.toString(pk), pair.substring(0, eq), pair.substring(eq + 1));
                    }
                    pk++;
                }
            }
            if (!isErr)
                handOn(true);
        }
        catch (IOException e)
        {
            Module.redirectException(e);
        }
    }
}
