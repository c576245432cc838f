/*
 * Stand-in for the agent host's GenericParserCallback (the host is not part of this project):
 * what a parser hands its batches and standard-error lines to.
 */
package com.tektools.agent.parser;

public interface GenericParserCallback
{
    void handleParsedData(Callback cb, String[] recordNames, boolean isParserFinished);

    void handleErrorData(Callback cb, String line, Exception e);
}
