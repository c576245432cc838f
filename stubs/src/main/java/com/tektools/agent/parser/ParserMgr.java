/*
 * Stand-in for the agent host's ParserMgr (the host is not part of this project): creates the
 * command callbacks with their parsers, and starts and stops the parsers' programs.
 */
package com.tektools.agent.parser;

import com.tektools.agent.parser.cmd.CommandCallback;
import com.tektools.agent.parser.cmd.CommandParser;
import com.tektools.kernel.Module;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ParserMgr
{
    private static final String CN = "ParserMgr";
    private final Map<Callback, CommandParser> m_Parsers = new HashMap<>();

    public CommandCallback createCommandCallback(GenericParserCallback gpc, String parserName)
    {
        CommandCallback cb = new CommandCallback(parserName);
        m_Parsers.put(cb, new CommandParser(parserName, cb, gpc));
        return cb;
    }

    public CommandParser getCommandParser(Callback cb)
    {
        return m_Parsers.get(cb);
    }

    /** null for a callback this manager did not create **/
    public Parser getParser(Callback cb)
    {
        return m_Parsers.get(cb);
    }

    /** starts the parser's program on the PATH with its params and reads it **/
    public void startParser(Callback cb)
    {
        try
        {
            find(cb).start();
        }
        catch (IOException e)
        {
            Module.redirectException(e);
        }
    }

    public void stopParser(Callback cb)
    {
        find(cb).stop();
    }

    void addDataHandler(Callback cb, DataHandler dh)
    {
        Parser p = find(cb);
        p.m_DataHandlers.add(dh);
    }

    private CommandParser find(Callback cb)
    {
        CommandParser p = m_Parsers.get(cb);
        if (p == null)
            throw new IllegalArgumentException(CN + ": no parser was created for callback-->" + (cb == null ? null : cb.getFullName()));
        return p;
    }
}
