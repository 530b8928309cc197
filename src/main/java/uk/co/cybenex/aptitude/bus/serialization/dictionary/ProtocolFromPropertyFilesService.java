/*
 * Fills the inherited id-to-class map from a classpath properties file. `protocol.messages.count`
 * gives N, and `protocol.message.1` through `protocol.message.N` each name a class. Each class is
 * loaded through the thread context class loader and added if it carries `@MessageId`. A missing
 * file adds nothing, an unloadable class is logged and skipped, and a read failure is logged.
 */
package uk.co.cybenex.aptitude.bus.serialization.dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import uk.co.cybenex.aptitude.log.LogUtil;
import uk.co.cybenex.aptitude.serialization.IMessage;

public abstract class ProtocolFromPropertyFilesService extends SerializableHandlersDictionaryService
{
    private final static String PROTOCOL_MESSAGE_PREFIX   = "protocol.message.";
    private final static String PROTOCOL_MESSAGES_COUNT   = "protocol.messages.count";

    public ProtocolFromPropertyFilesService()
    {
    }

    /**
     * Loads during construction, so the map is already filled when the instance reaches
     * `ProtocolDictionary.registerSerializableHandlers`.
     */
    public ProtocolFromPropertyFilesService(String propertyFileName)
    {
        loadFromFile(propertyFileName);
    }

    protected void loadFromFile(String propertyFileName)
    {
        // The file is looked up through this class's loader, while the listed classes are loaded
        // through the thread context loader.
        ClassLoader ccl = ProtocolFromPropertyFilesService.class.getClassLoader();

        InputStream is = ccl.getResourceAsStream(propertyFileName);

        try
        {
            if (is != null)
            {
                try
                {
                    Properties p = new Properties();
                    p.load(is);

                    // With no count property the loop never runs. A non-numeric count throws
                    // `NumberFormatException`, which the `IOException` handler does not catch.
                    int count = Integer.valueOf(p.getProperty(PROTOCOL_MESSAGES_COUNT, "0")).intValue();
                    // Indexes are 1-based and read up to the count. For example, a count of 3 with
                    // a blank `protocol.message.2` loads entries 1 and 3 only.
                    for (int i = 1; i <= count; i++)
                    {
                        String clazzName = p.getProperty(PROTOCOL_MESSAGE_PREFIX + i);
                        if (clazzName != null && !"".equals(clazzName.trim()))
                        {
                            try
                            {
                                @SuppressWarnings("unchecked")
                                Class<IMessage> clazz = (Class<IMessage>) Thread.currentThread().getContextClassLoader().loadClass(clazzName);
                                addSerializableHandler(clazz);
                            }
                            catch (ClassNotFoundException e)
                            {
                                LogUtil.getLogger().fatal("Could not add protocol message '" + clazzName + "' to dictionary", e);
                            }
                        }
                    }
                }
                finally
                {
                    // Closing in `finally` releases the stream even when parsing fails; a failure
                    // while closing reaches the outer `IOException` handler.
                    is.close();
                }
            }
        }
        catch (IOException e)
        {
            LogUtil.getLogger().fatal("Failed to load protocol messages descriptions from '" + propertyFileName + "'.", e);
        }
    }

    @Override
    public String serialiazbleHandlersPackageName()
    {
        return "Delivered with system";
    }
}
