/*
 * Stand-in for the agent host's OSUtils (the host is not part of this project): the running OS,
 * read from the os.name and os.version system properties.
 */
package com.tektools.utils.os;

public class OSUtils
{
    /** true when the lower-cased os.name starts with the given type **/
    public static boolean isOSType(String type)
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith(type);
    }

    public static String getOSVersion()
    {
        return System.getProperty("os.version");
    }
}
