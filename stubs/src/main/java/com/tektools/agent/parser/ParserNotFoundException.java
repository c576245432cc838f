/*
 * Stand-in for the agent host's ParserNotFoundException (the host is not part of this project):
 * a data handler was built on a callback that has no parser.
 */
package com.tektools.agent.parser;

public class ParserNotFoundException extends Exception
{
    public ParserNotFoundException(String message)
    {
        super(message);
    }
}
