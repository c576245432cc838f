/*
 * Post-processes parsed Windows performance records: it clamps or clears out-of-range disk
 * counters and rescales Exchange per-minute message counts. handleParsedData is the entry point
 * and reads the first non-null rec_name to decide the object type. When m_bWMIDisabled is set, it
 * first runs processTypePerfRecName, which rewrites each raw typeperf object path into a bare
 * record name plus an instance-name field. The is...Object predicates compare against WMI class
 * prefixes or typeperf path prefixes, depending on the same flag. The check and convert helpers
 * each rewrite one value in m_Parser through updateValue.
 */
package mod.sys.perf.typeperf.win;

import com.tektools.agent.parser.Callback;
import com.tektools.agent.parser.DataHandler;
import com.tektools.agent.parser.DataPath;
import com.tektools.agent.parser.GenericParserModule;
import com.tektools.agent.parser.ParserMgr;
import com.tektools.agent.parser.ParserNotFoundException;
import com.tektools.agent.parser.ParserUtils;
import com.tektools.constants.perf.TypeperfConstants;
import com.tektools.constants.perf.net.NetConstants;

import org.apache.log4j.Logger;

public class DataHandler_typeperf_perfinfo extends DataHandler implements TypeperfConstants, NetConstants
{
    private static final String CN = "DataHandler_typeperf_perfinfo";
    private Logger m_Logger = Logger.getLogger(DataHandler_typeperf_perfinfo.class.getName());
    private boolean m_IsDataComplete;
    /**
     * False means records carry WMI class names such as Win32_PerfRawData_...; true means they
     * carry typeperf paths such as \PhysicalDisk(0 C:), which processTypePerfRecName splits before
     * the type checks run.
     */
    private boolean m_bWMIDisabled = false;


    /**
     * The WMI flag is fixed here and selects the naming scheme for every later call on this
     * handler.
     */
    public DataHandler_typeperf_perfinfo(GenericParserModule gpm, ParserMgr parserMgr, Callback cb, boolean bWMIDisabled) throws ParserNotFoundException
    {
        super(gpm, parserMgr, cb, CN);
        String logPrefix = CN + ".cstr(): ";
        m_Logger.info(logPrefix + getName() + " instantiated");
        m_bWMIDisabled = bWMIDisabled;
    }
    
    /**
     * Nothing happens when no record has a non-null rec_name, and that includes the typeperf
     * split. The object type is decided once from the first rec_name value and then applied to
     * every primary key of that record, so every instance in the batch is treated as the same
     * object type.
     */
    protected void handleParsedData()
    {
        String logPrefix = CN + ".handleParsedData(): ";
        m_Logger.info("   " + logPrefix + "handling parsed data in handler-->" + getName());
        String perfObject = "";

        // get the first perf object record name
        DataPath dp = m_Parser.getValueOfFirstNonNull(null, "rec_name");
        if(dp != null && dp.getValue() != null)
        {
            // Splitting must happen before perfObject is read. dp is fetched again because the
            // split rewrites rec_name: for example \PhysicalDisk(0 C:) becomes \PhysicalDisk, and
            // that is the form the typeperf prefixes compare against.
            if(m_bWMIDisabled == true)
            {
                processTypePerfRecName();
                dp = m_Parser.getValueOfFirstNonNull(null, "rec_name");
            }
            perfObject = dp.getValue();
            m_Logger.info("   " + logPrefix + "perfObject-->" + perfObject);
            
            // check perf object for data type, in each instance (primary key) of the batch
            DataPath[] pkArray = m_Parser.getValueForAllPKs(dp.getRecordName(), "rec_name");
            int nLength = pkArray.length;
            for(int i=0; i<nLength; i++)
            {
                // Only this entry's record and primary key names are used below; perfObject still
                // holds the first record's value for every instance.
                dp = pkArray[i];
                // get Physical Disk data
                if(isPhysicalDiskObject(perfObject))
                {
                    // All values below are looked up under this instance's record name and primary key.
                    DataPath pct_disk_read_time_dp = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "win_disk_percent_disk_read_time");
                    // checkPercentageValues clamps percent counters above 100 to 100; values of
                    // 100 or less, and non-numeric text, are left as they are.
                    if(pct_disk_read_time_dp != null && pct_disk_read_time_dp.getValue() != null)
                    {
                        checkPercentageValues(pct_disk_read_time_dp);
                    }
                
                    DataPath pct_disk_time_dp = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "win_disk_percent_disk_time");
                    if(pct_disk_time_dp != null && pct_disk_time_dp.getValue() != null)
                    {
                        checkPercentageValues(pct_disk_time_dp);
                    }
                
                    DataPath pct_disk_write_time_dp = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "win_disk_percent_disk_write_time");
                    if(pct_disk_write_time_dp != null && pct_disk_write_time_dp.getValue() != null)
                    {
                        checkPercentageValues(pct_disk_write_time_dp);
                    }
                
                    // validateThousand sets queue-length counters above 1000 to null rather than
                    // clamping them.
                    DataPath avg_disk_queue_length_dp = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "win_disk_avrg_disk_queue_length");
                    if(avg_disk_queue_length_dp != null && avg_disk_queue_length_dp.getValue() != null)
                    {
                        validateThousand(avg_disk_queue_length_dp);
                    }

                    DataPath avg_disk_read_queue_length_dp = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "win_disk_avrg_disk_read_queue_length");
                    if(avg_disk_read_queue_length_dp != null && avg_disk_read_queue_length_dp.getValue() != null)
                    {
                        validateThousand(avg_disk_read_queue_length_dp);
                    }

                    DataPath avg_disk_write_queue_length_dp = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "win_disk_avrg_disk_write_queue_length");
                    if(avg_disk_write_queue_length_dp != null && avg_disk_write_queue_length_dp.getValue() != null)
                    {
                        validateThousand(avg_disk_write_queue_length_dp);
                    }
                
                }
                
                // The disk check and the Exchange checks are independent, but the mailbox and
                // public-store branches exclude each other, and both apply the same steps to the
                // same keys.
                if(isExchMBObject(perfObject))
                {
                    // convertToPerSec overwrites each per-minute message count found here in place
                    // with its value divided by 60.
                    DataPath msgs_del_dp = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "messages_delivered_per_min");
                    if(msgs_del_dp != null && msgs_del_dp.getValue() != null)
                        convertToPerSec(msgs_del_dp);
                
                    DataPath msgs_sent_dp = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "messages_sent_per_min");
                    if(msgs_sent_dp != null && msgs_sent_dp.getValue() != null)
                        convertToPerSec(msgs_sent_dp);

                    DataPath msgs_sub_dp = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "messages_submitted_per_min");
                    if(msgs_sub_dp != null && msgs_sub_dp.getValue() != null)
                        convertToPerSec(msgs_sub_dp);
                
                
                    // now set the PerSec values
                    DataPath msgs_del_dps = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "messages_delivered_per_sec");
                    // Each per-second value already present is written back unchanged under its
                    // own record, primary key and data key; a missing key or null value is
                    // skipped.
                    if(msgs_del_dps != null && msgs_del_dps.getValue() != null)
                        m_Parser.updateValue(msgs_del_dps.getRecordName(), msgs_del_dps.getPrimaryKeyName(), msgs_del_dps.getDataKeyName(), msgs_del_dps.getValue());
                
                    DataPath msgs_sent_dps = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "messages_sent_per_sec");
                    if(msgs_sent_dps != null && msgs_sent_dps.getValue() != null)
                        m_Parser.updateValue(msgs_sent_dps.getRecordName(), msgs_sent_dps.getPrimaryKeyName(), msgs_sent_dps.getDataKeyName(), msgs_sent_dps.getValue());

                    DataPath msgs_sub_dps = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "messages_submitted_per_sec");
                    if(msgs_sub_dps != null && msgs_sub_dps.getValue() != null)
                        m_Parser.updateValue(msgs_sub_dps.getRecordName(), msgs_sub_dps.getPrimaryKeyName(), msgs_sub_dps.getDataKeyName(), msgs_sub_dps.getValue());
                
                }
                else if(isExchPubObject(perfObject))
                {
                    // Same sequence as the mailbox branch, applied to public-store records.
                    DataPath msgs_del_dp = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "messages_delivered_per_min");
                    if(msgs_del_dp != null && msgs_del_dp.getValue() != null)
                        convertToPerSec(msgs_del_dp);
                
                    DataPath msgs_sent_dp = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "messages_sent_per_min");
                    if(msgs_sent_dp != null && msgs_sent_dp.getValue() != null)
                        convertToPerSec(msgs_sent_dp);

                    DataPath msgs_sub_dp = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "messages_submitted_per_min");
                    if(msgs_sub_dp != null && msgs_sub_dp.getValue() != null)
                        convertToPerSec(msgs_sub_dp);
                
                
                    // now set the PerSec values
                    DataPath msgs_del_dps = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "messages_delivered_per_sec");
                    if(msgs_del_dps != null && msgs_del_dps.getValue() != null)
                        m_Parser.updateValue(msgs_del_dps.getRecordName(), msgs_del_dps.getPrimaryKeyName(), msgs_del_dps.getDataKeyName(), msgs_del_dps.getValue());
                
                    DataPath msgs_sent_dps = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "messages_sent_per_sec");
                    if(msgs_sent_dps != null && msgs_sent_dps.getValue() != null)
                        m_Parser.updateValue(msgs_sent_dps.getRecordName(), msgs_sent_dps.getPrimaryKeyName(), msgs_sent_dps.getDataKeyName(), msgs_sent_dps.getValue());

                    DataPath msgs_sub_dps = 
                        m_Parser.getValue(dp.getRecordName(), dp.getPrimaryKeyName(), "messages_submitted_per_sec");
                    if(msgs_sub_dps != null && msgs_sub_dps.getValue() != null)
                        m_Parser.updateValue(msgs_sub_dps.getRecordName(), msgs_sub_dps.getPrimaryKeyName(), msgs_sub_dps.getDataKeyName(), msgs_sub_dps.getValue());
                
                }
            }
        }
    }
    
    /**
     * Returns false for null. Otherwise it does a prefix match against the WMI PhysicalDisk class
     * or the typeperf \PhysicalDisk path, chosen by m_bWMIDisabled; because startsWith is used,
     * names that still carry an instance suffix also match.
     */
    private boolean isPhysicalDiskObject(String perfObject)
    {
        boolean retVal = false;
        if (perfObject != null)
        {
            if(m_bWMIDisabled == false)
            {
                retVal = (perfObject.startsWith("Win32_PerfRawData_PerfDisk_PhysicalDisk"));
            }
            else
            {
                retVal = (perfObject.startsWith("\\PhysicalDisk"));
            }
        }
        
        return(retVal);
    }
    
    /**
     * Same prefix test as isPhysicalDiskObject, for Exchange mailbox-store names. A bare
     * \MSExchangeIS does not match, since the Mailbox suffix is part of the prefix.
     */
    private boolean isExchMBObject(String perfObject)
    {
        boolean retVal = false;
        if (perfObject != null)
        {
            if(m_bWMIDisabled == false)
            {
                retVal = (perfObject.startsWith("Win32_PerfRawData_MSExchangeIS_MSExchangeISMailbox"));
            }
            else
            {
                retVal = (perfObject.startsWith("\\MSExchangeIS Mailbox"));
            }
        }
        
        return(retVal);
    }
    
    /**
     * Public-store counterpart of isExchMBObject, requiring the Public suffix in either naming
     * scheme.
     */
    private boolean isExchPubObject(String perfObject)
    {
        boolean retVal = false;
        if (perfObject != null)
        {
            if(m_bWMIDisabled == false)
            {
                retVal = (perfObject.startsWith("Win32_PerfRawData_MSExchangeIS_MSExchangeISPublic"));
            }
            else
            {
                retVal = (perfObject.startsWith("\\MSExchangeIS Public"));
            }
        }

        return(retVal);
    }
    
    // for all PKs, split the perf object name into the record name
    // and the instance name given in parentheses; store the record name
    // back in rec_name and the instance name under the object's key
    private void processTypePerfRecName()
    {
        DataPath dp = null;
        String rName = null;
        // Only the record holding the first non-null rec_name is processed. The method returns
        // early when that record has no primary keys or its first value is null.
        dp = m_Parser.getValueOfFirstNonNull(null, "rec_name");
        if(dp != null)
        {
            rName = dp.getRecordName();
            DataPath[] dpArray = m_Parser.getValueForAllPKs(rName, "rec_name");
            if(dpArray == null || dpArray.length == 0)
                return;
            
            if(dp == null || dp.getValue() == null)
                return;
            
            int nLength = dpArray.length;
            for(int i=0; i<nLength; i++)
            {
                dp = dpArray[i];
                String perfObject = dp.getValue();
                String recName = "";
                String instName = "";
                // Worked example: in \PhysicalDisk(0 C:) the ( is at index 13, so startLoc becomes
                // 14, instName is 0 C: and recName is substring(0, 13), which is \PhysicalDisk.
                // Without any (, the whole value becomes the record name and instName is the
                // literal ttnull.
                int startLoc = perfObject.indexOf('(');
                if(startLoc >=0 && startLoc <= perfObject.length())
                {
                    startLoc++;
                    // The last ")" is used, so parentheses nested inside the instance name are
                    // kept; a last ")" that appears before "(" makes substring throw.
                    int endLoc = perfObject.lastIndexOf(')');
                    // When no ) exists at all, the instance name runs from just after ( to the end
                    // of the string.
                    if(endLoc == -1)
                        instName = perfObject.substring(startLoc);
                    else
                        instName = perfObject.substring(startLoc, endLoc);
                    recName = perfObject.substring(0, startLoc -1);
                }
                else
                {
                    recName = perfObject;
                    instName = "ttnull";
                }
                // Each split is also printed to standard output, separately from the logger.
                System.out.println("Rec Name = " + recName + " Inst name " + instName );
                // rec_name is rewritten to the bare record name in place, which is why
                // handleParsedData re-reads it after this method returns.
                m_Parser.updateValue(dp.getRecordName(), dp.getPrimaryKeyName(), dp.getDataKeyName(), recName);
                // The instance name is stored under a data key chosen by exact match on the record
                // name. A record name outside these thirteen still gets its rec_name rewritten but
                // receives no instance field.
                if("\\PhysicalDisk".equals(recName))
                {
                    m_Parser.addValue(dp.getRecordName(), dp.getPrimaryKeyName(), "cmn_disk_name", instName, false, false);
                }
                else if("\\Processor".equals(recName))
                {
                    m_Parser.addValue(dp.getRecordName(), dp.getPrimaryKeyName(), "cmn_cpu_id", instName, false, false);
                }
                else if("\\Memory".equals(recName))
                {
                    m_Parser.addValue(dp.getRecordName(), dp.getPrimaryKeyName(), "win_mem_instance_name", instName, false, false);
                }
                else if("\\Network Interface".equals(recName))
                {
                    m_Parser.addValue(dp.getRecordName(), dp.getPrimaryKeyName(), "cmn_net_interface_name", instName, false, false);
                }
                else if("\\Process".equals(recName))
                {
                    m_Parser.addValue(dp.getRecordName(), dp.getPrimaryKeyName(), "cmn_name", instName, false, false);
                }
                else if("\\MSExchangeIS".equals(recName))
                {
                    m_Parser.addValue(dp.getRecordName(), dp.getPrimaryKeyName(), "exch_srvr_instance_name", instName, false, false);
                }
                else if("\\MSExchangeIS Mailbox".equals(recName))
                {
                    m_Parser.addValue(dp.getRecordName(), dp.getPrimaryKeyName(), "exch_mb_instance_name", instName, false, false);
                }
                else if("\\MSExchangeIS Public".equals(recName))
                {
                    m_Parser.addValue(dp.getRecordName(), dp.getPrimaryKeyName(), "exch_pub_instance_name", instName, false, false);
                }
                else if("\\MSExchange Web Mail".equals(recName))
                {
                    m_Parser.addValue(dp.getRecordName(), dp.getPrimaryKeyName(), "exch_web_mail_instance_name", instName, false, false);
                }
                else if("\\MSExchangeIS Client".equals(recName))
                {
                    m_Parser.addValue(dp.getRecordName(), dp.getPrimaryKeyName(), "exch_client_instance_name", instName, false, false);
                }
                else if("\\MSExchange Database ==> Instances".equals(recName))
                {
                    m_Parser.addValue(dp.getRecordName(), dp.getPrimaryKeyName(), "exch_db_instance_name", instName, false, false);
                }
                else if("\\MSExchange Store Interface".equals(recName))
                {
                    m_Parser.addValue(dp.getRecordName(), dp.getPrimaryKeyName(), "exch_store_name", instName, false, false);
                }
                else if("\\MSExchangeMailSubmission".equals(recName))
                {
                    m_Parser.addValue(dp.getRecordName(), dp.getPrimaryKeyName(), "exch_mailsub_name", instName, false, false);
                }
                
            }
        }
    }
    
    /**
     * Takes the numeric part of the text and divides it by 60, then stores the result as Double
     * text under the same path; if extraction yields 120, the stored value becomes 2.0.
     */
    private void convertToPerSec(DataPath in_dp)
    {
        m_Logger.info("         DataHandler_typeperf_perfinfo value converted to per sec-->" + in_dp.getValue());
        // Because val is a double, the long factor is widened, so the division keeps fractions:
        // for example, 90 becomes 1.5.
        long factor = 60;
        double val = ParserUtils.extractNumFromText(in_dp.getValue());
        double newVal = val / factor;
        m_Logger.info("            DataHandler_typeperf_perfinfo per min value-->" + val);
        m_Logger.info("            DataHandler_typeperf_perfinfo new calculated value per sec-->" + newVal);
        m_Parser.updateValue(in_dp.getRecordName(), in_dp.getPrimaryKeyName(), in_dp.getDataKeyName(), Double.toString(newVal));
    }
    
    public boolean isDataComplete()
    {
        return(m_IsDataComplete);
    }
    
    /**
     * Parses the value as a float and replaces anything above 100 with 100.0; for example 137.5
     * becomes 100.0 while exactly 100 stays. A parse failure is caught, logged, and leaves the
     * value untouched.
     */
    public void checkPercentageValues(DataPath in_dp)
    {
        float value_cutoff = (float)100.0;
        
        if(in_dp != null && in_dp.getValue() != null)
        {           
            try
            {
                float val = Float.parseFloat(in_dp.getValue());
                if(val > value_cutoff)
                {
                    m_Logger.warn("         DataHandler_typeperf_perfinfo " + in_dp.getDataKeyName() + " value is-->" + in_dp.getValue() + ".  Setting it to 100%");
                    m_Parser.updateValue(in_dp.getRecordName(), in_dp.getPrimaryKeyName(), in_dp.getDataKeyName(), Float.toString(value_cutoff));
                }
            }
            catch(Exception e)
            {
                m_Logger.error("         DataHandler_typeperf_perfinfo Exception getting float value (" + in_dp.getValue() + ")-->" + e.getMessage());
            }
        }
    }
    
    /**
     * Same parse and error handling as checkPercentageValues, but with a cutoff of 1000, and an
     * out-of-range value is replaced by null instead of being clamped: 1500 becomes null, while
     * 1000 stays.
     */
    protected void validateThousand(DataPath in_dp)
    {
        float value_cutoff = (float)1000.0;
        
        if(in_dp != null && in_dp.getValue() != null)
        {           
            try
            {
                float val = Float.parseFloat(in_dp.getValue());
                if(val > value_cutoff)
                {
                    m_Logger.warn("         DataHandler_typeperf_perfinfo " + in_dp.getDataKeyName() + " value is-->" + in_dp.getValue() + ".  Setting it to null");
                    m_Parser.updateValue(in_dp.getRecordName(), in_dp.getPrimaryKeyName(), in_dp.getDataKeyName(), null);
                }
            }
            catch(Exception e)
            {
                m_Logger.error("         DataHandler_typeperf_perfinfo Exception getting float value (" + in_dp.getValue() + ")-->" + e.getMessage());
            }
        }
    }

}
