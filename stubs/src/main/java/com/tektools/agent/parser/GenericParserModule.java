/*
 * Stand-in for the agent host's GenericParserModule (the host is not part of this project): a
 * module's settings from module.properties in its folder, its ParserMgr, and the publishing of
 * parsed batches to the subscribed modules, here one line on standard output per subscriber and
 * value. The batches and standard-error lines it gets as a callback go on to its sub-modules.
 */
package com.tektools.agent.parser;

import com.tektools.kernel.Module;
import com.tektools.kernel.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class GenericParserModule implements GenericParserCallback
{
    protected ParserMgr m_ParserMgr = new ParserMgr();
    private final Settings m_Settings = new Settings();
    final List<GenericParserSubModule> m_SubModules = new ArrayList<>();

    public GenericParserModule() throws IOException
    {
        try (InputStream in = new FileInputStream(new File(Module.getPath(), "module.properties")))
        {
            m_Settings.load(in);
        }
    }

    public Settings getSettings()
    {
        return m_Settings;
    }

    /** the setting interval, or the one named **/
    public long getInterval(String name)
    {
        return ParserUtils.to_long(m_Settings.getValue(name == null ? "interval" : name));
    }

    /** the setting freq, or the one named **/
    public long getFreqInSecs(String name)
    {
        return ParserUtils.to_long(m_Settings.getValue(name == null ? "freq" : name));
    }

    /** the names in the comma-separated setting subscribedModules **/
    public List<String> getSubscribedModules()
    {
        List<String> names = new ArrayList<>();
        String value = m_Settings.getValue("subscribedModules");
        if (value != null)
        {
            for (String name : value.split(","))
            {
                if (!name.trim().isEmpty())
                    names.add(name.trim());
            }
        }
        return names;
    }

    /** prints "subscriber publishName record primaryKey dataKey=value" for each value of the batch **/
    public void publishParserData(Callback cb, String publishName, List<String> subscribers)
    {
        Parser p = m_ParserMgr.getParser(cb);
        for (String subscriber : subscribers)
            for (String line : p.lines())
                System.out.println(subscriber + " " + publishName + " " + line);
    }

    public void handleParsedData(Callback cb, String[] recordNames, boolean isParserFinished)
    {
        for (GenericParserSubModule sm : m_SubModules)
            sm.handleParsedData(cb, recordNames, isParserFinished);
    }

    public void handleErrorData(Callback cb, String line, Exception e)
    {
        for (GenericParserSubModule sm : m_SubModules)
            sm.handleErrorData(cb, line, e);
    }
}
