/*
 * Builds a Windows performance-data collector on the generic parser framework and runs it in timed
 * cycles. The constructor creates a WinTypePerf sub-module only when the OS check reports Windows,
 * and otherwise logs and throws UnsupportedPlatformException, so a constructed instance always
 * holds a sub-module. startGenericParserModule repeatedly starts and stops that sub-module, and
 * stopGenericParserModule stops it on demand.
 */
package mod.sys.perf.typeperf;

import com.tektools.agent.parser.GenericParserModule;
import com.tektools.agent.parser.GenericParserSubModule;
import com.tektools.utils.UnsupportedPlatformException;
import com.tektools.utils.os.OSUtils;

import mod.sys.perf.typeperf.win.WinTypePerf;

import org.apache.log4j.Logger;

public class TypePerf extends GenericParserModule
{
    
    // ------------- private data members -----------------------------
    private Logger m_Logger = Logger.getLogger(TypePerf.class.getName());
    private GenericParserSubModule m_GenericParserSubModule;


    public TypePerf() throws Exception
    {

        super();
        if(OSUtils.isOSType("win"))
        {
            m_Logger.info("TypePerf gathering perf data for Windows");
            m_GenericParserSubModule = new WinTypePerf(this, this, m_ParserMgr);
        }
        else
        {
            UnsupportedPlatformException upe = new UnsupportedPlatformException();
            m_Logger.error("TypePerf not starting-->" + upe.getMessage());
            throw upe;
        }
    }
    
    
    public void startGenericParserModule()
    {
        if(m_GenericParserSubModule != null)
        {
            try
            {
            	long interval = super.getInterval(null);
            	long freq = super.getFreqInSecs(null)*1000L;
            	
            	// The interval value is used as a cycle count. Each cycle runs the sub-module for
            	// freq seconds, stops it, then pauses 60 s. With interval 3 and freq 30 this takes
            	// about 3 × (30 + 60) = 270 s, and an interrupt in either sleep ends the remaining
            	// cycles.
            	for(long x = 0; x < interval; x++)
            	{
            		m_GenericParserSubModule.startSubModule();
            		Thread.sleep(freq);
            		m_GenericParserSubModule.stopSubModule();
                	Thread.sleep(60000);
            	}
            	
            }
            catch(InterruptedException ie)
            {
                 m_Logger.error("TypePerf exception sleeping-->" + ie.getMessage(),ie);
            }
        }
        
    }
    

    public void stopGenericParserModule()
    {
        if(m_GenericParserSubModule != null)
            m_GenericParserSubModule.stopSubModule();
    }
}
