/*
 * Stand-in for the agent host's GenericParserSubModule (the host is not part of this project):
 * the platform part of a module, which gets the module's parsed batches.
 */
package com.tektools.agent.parser;

public abstract class GenericParserSubModule implements GenericParserCallback
{
    protected GenericParserModule m_GenericParserModule;
    protected ParserMgr m_ParserMgr;

    public GenericParserSubModule(GenericParserModule gpm, ParserMgr pm)
    {
        m_GenericParserModule = gpm;
        m_ParserMgr = pm;
        gpm.m_SubModules.add(this);
    }

    public abstract void startSubModule();

    public abstract void stopSubModule();
}
