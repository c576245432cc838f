/*
 * Stand-in for the agent host's Parser (the host is not part of this project): one batch of
 * parsed data, records to primary keys to data keys to values, in the order read. A batch is
 * handed first to the callback's data handlers, then to the callback's GenericParserCallback.
 */
package com.tektools.agent.parser;

import com.tektools.kernel.Module;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Parser
{
    private Logger m_Logger = Logger.getLogger(Parser.class.getName());
    /** record name -> primary key -> data key -> value **/
    private final Map<String, Map<String, Map<String, String>>> m_Data = new LinkedHashMap<>();
    /** the callback's data handlers, in the order they registered **/
    final List<DataHandler> m_DataHandlers = new ArrayList<>();
    private final Callback m_Callback;
    private final GenericParserCallback m_GenericParserCallback;

    protected Parser(Callback cb, GenericParserCallback gpc)
    {
        m_Callback = cb;
        m_GenericParserCallback = gpc;
    }

    /** null where the data key is not in the batch under that record and primary key **/
    public DataPath getValue(String rec, String pk, String dk)
    {
        Map<String, Map<String, String>> pks = m_Data.get(rec);
        Map<String, String> dks = (pks == null) ? null : pks.get(pk);
        if (dks == null || !dks.containsKey(dk))
            return null;
        return new DataPath(rec, pk, dk, dks.get(dk));
    }

    /** the first non-null value of the data key under the record (rec null: any record) **/
    public DataPath getValueOfFirstNonNull(String rec, String dk)
    {
        for (Map.Entry<String, Map<String, Map<String, String>>> r : m_Data.entrySet())
        {
            if (rec != null && !rec.equals(r.getKey()))
                continue;
            for (Map.Entry<String, Map<String, String>> pk : r.getValue().entrySet())
            {
                String value = pk.getValue().get(dk);
                if (value != null)
                    return new DataPath(r.getKey(), pk.getKey(), dk, value);
            }
        }
        return null;
    }

    /** the data key under each primary key of the record that holds it **/
    public DataPath[] getValueForAllPKs(String rec, String dk)
    {
        List<DataPath> list = new ArrayList<>();
        Map<String, Map<String, String>> pks = m_Data.get(rec);
        if (pks != null)
        {
            for (String pk : pks.keySet())
            {
                DataPath dp = getValue(rec, pk, dk);
                if (dp != null)
                    list.add(dp);
            }
        }
        return list.toArray(new DataPath[0]);
    }

    public void updateValue(String rec, String pk, String dk, String value)
    {
        m_Data.computeIfAbsent(rec, k -> new LinkedHashMap<>()).computeIfAbsent(pk, k -> new LinkedHashMap<>()).put(dk, value);
    }

    public void addValue(String rec, String pk, String dk, String value, boolean b1, boolean b2)
    {
        updateValue(rec, pk, dk, value);
    }

    /** logs every value of the batch at the given log4j level **/
    public void printData(int log4jLevel, String prefix)
    {
        for (String line : lines())
            m_Logger.log(Level.toLevel(log4jLevel), prefix + line);
    }

    /** "record primaryKey dataKey=value" for each value of the batch **/
    List<String> lines()
    {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Map<String, Map<String, String>>> r : m_Data.entrySet())
            for (Map.Entry<String, Map<String, String>> pk : r.getValue().entrySet())
                for (Map.Entry<String, String> dk : pk.getValue().entrySet())
                    lines.add(r.getKey() + " " + pk.getKey() + " " + dk.getKey() + "=" + dk.getValue());
        return lines;
    }

    /**
     * Hands the batch read so far to the data handlers, then to the callback, and clears it. An
     * empty batch is not handed on; what a batch throws goes to the agent's error sink.
     */
    protected void handOn(boolean isParserFinished)
    {
        if (m_Data.isEmpty())
            return;
        try
        {
            for (DataHandler dh : m_DataHandlers)
                dh.handleParsedData();
            m_GenericParserCallback.handleParsedData(m_Callback, m_Data.keySet().toArray(new String[0]), isParserFinished);
        }
        catch (RuntimeException e)
        {
            Module.redirectException(e);
        }
        m_Data.clear();
    }

    protected void handOnError(String line)
    {
        m_GenericParserCallback.handleErrorData(m_Callback, line, null);
    }
}
