/*
 * Stand-in for the agent host's NetConstants (the host is not part of this project): the module uses none
 * of its constants, so it is empty.
 */
package com.tektools.constants.perf.net;

public interface NetConstants
{
}
