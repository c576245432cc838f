/*
 * Stand-in for the agent host's UnsupportedPlatformException (the host is not part of this
 * project): its message names the running OS.
 */
package com.tektools.utils;

public class UnsupportedPlatformException extends Exception
{
    public UnsupportedPlatformException()
    {
        super(System.getProperty("os.name") + " is not a supported platform");
    }
}
