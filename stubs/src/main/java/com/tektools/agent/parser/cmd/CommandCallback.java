/*
 * Stand-in for the agent host's CommandCallback (the host is not part of this project): the
 * handle of a parser that runs a program.
 */
package com.tektools.agent.parser.cmd;

import com.tektools.agent.parser.Callback;

public class CommandCallback extends Callback
{
    public CommandCallback(String parserName)
    {
        super(parserName);
    }
}
