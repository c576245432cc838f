/*
 * Stand-in for the agent host's Module (the host is not part of this project): the module's
 * folder, and the agent's error sink, which here logs the exception at error level.
 */
package com.tektools.kernel;

import java.io.File;

import org.apache.log4j.Logger;

public class Module
{
    private static final String CN = "Module";
    private static Logger m_Logger = Logger.getLogger(Module.class.getName());
    private static File m_Path;

    /** the module's folder, set by the host **/
    public static File getPath()
    {
        return m_Path;
    }

    public static void setPath(File path)
    {
        m_Path = path;
    }

    public static void redirectException(Exception e)
    {
        m_Logger.error(CN + ".redirectException(): " + e.getMessage(), e);
    }
}
