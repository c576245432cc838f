/*
 * Stand-in for the agent host's UptimeConstants (the host is not part of this project): the module uses none
 * of its constants, so it is empty.
 */
package com.tektools.constants.uptime;

public interface UptimeConstants
{
}
