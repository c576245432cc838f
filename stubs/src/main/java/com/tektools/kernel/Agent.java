/*
 * Stand-in for the agent host's start (the host is not part of this project). It does the host's
 * part and no more: console logging, the module folder set to the working directory, the module
 * class named by the first argument created, started, then stopped.
 */
package com.tektools.kernel;

import java.io.File;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class Agent
{
    public static void main(String[] args) throws Exception
    {
        // the log goes to standard error, so standard output holds the published data
        Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("%d{ISO8601} %-5p %c{1} - %m%n"), ConsoleAppender.SYSTEM_ERR));
        Module.setPath(new File(System.getProperty("user.dir")));

        // the module is loaded by name, as a plug-in
        Object module = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        module.getClass().getMethod("startGenericParserModule").invoke(module);
        module.getClass().getMethod("stopGenericParserModule").invoke(module);
    }
}
