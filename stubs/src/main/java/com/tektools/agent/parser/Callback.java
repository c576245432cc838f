/*
 * Stand-in for the agent host's Callback (the host is not part of this project): the handle of
 * one parser, named after it.
 */
package com.tektools.agent.parser;

public class Callback
{
    private final String m_FullName;

    protected Callback(String fullName)
    {
        m_FullName = fullName;
    }

    public String getFullName()
    {
        return m_FullName;
    }
}
