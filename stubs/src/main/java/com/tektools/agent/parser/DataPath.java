/*
 * Stand-in for the agent host's DataPath (the host is not part of this project): one value of a
 * parsed batch with the record, primary key and data key it stands under.
 */
package com.tektools.agent.parser;

public class DataPath
{
    private final String m_RecordName;
    private final String m_PrimaryKeyName;
    private final String m_DataKeyName;
    private final String m_Value;

    DataPath(String recordName, String primaryKeyName, String dataKeyName, String value)
    {
        m_RecordName = recordName;
        m_PrimaryKeyName = primaryKeyName;
        m_DataKeyName = dataKeyName;
        m_Value = value;
    }

    public String getRecordName()
    {
        return m_RecordName;
    }

    public String getPrimaryKeyName()
    {
        return m_PrimaryKeyName;
    }

    public String getDataKeyName()
    {
        return m_DataKeyName;
    }

    public String getValue()
    {
        return m_Value;
    }
}
