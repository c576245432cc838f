/*
 * Stand-in for the agent host's ParserUtils (the host is not part of this project): conversions
 * of the text that settings and parsers hold.
 */
package com.tektools.agent.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserUtils
{
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    /** true for true, yes or 1 in any case; else false **/
    public static boolean to_boolean(String text)
    {
        if (text == null)
            return false;
        String t = text.trim();
        return t.equalsIgnoreCase("true") || t.equalsIgnoreCase("yes") || t.equals("1");
    }

    /** 0 for null or a text that is no number **/
    public static long to_long(String text)
    {
        try
        {
            return Long.parseLong(text.trim());
        }
        catch (NullPointerException | NumberFormatException e)
        {
            return 0;
        }
    }

    /** the first number in the text, 0 where there is none **/
    public static double extractNumFromText(String text)
    {
        Matcher m = NUMBER.matcher(text == null ? "" : text);
        return m.find() ? Double.parseDouble(m.group()) : 0;
    }
}
