/*
 * Stand-in for the agent host's DataHandler (the host is not part of this project): mends each
 * batch of a callback's parser before the callback gets it.
 */
package com.tektools.agent.parser;

public abstract class DataHandler
{
    private static final String CN = "DataHandler";
    protected Parser m_Parser;
    private final String m_Name;

    public DataHandler(GenericParserModule gpm, ParserMgr parserMgr, Callback cb, String name) throws ParserNotFoundException
    {
        m_Parser = parserMgr.getParser(cb);
        if (m_Parser == null)
            throw new ParserNotFoundException(CN + " " + name + ": no parser for callback-->" + (cb == null ? null : cb.getFullName()));
        m_Name = name;
        parserMgr.addDataHandler(cb, this);
    }

    public String getName()
    {
        return m_Name;
    }

    protected abstract void handleParsedData();
}
