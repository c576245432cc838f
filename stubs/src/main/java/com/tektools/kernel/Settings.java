/*
 * Stand-in for the agent host's Settings (the host is not part of this project): a module's
 * settings as read from its module.properties.
 */
package com.tektools.kernel;

import java.util.Properties;

public class Settings extends Properties
{
    /** null when the setting is unset **/
    public String getValue(String name)
    {
        return getProperty(name);
    }
}
