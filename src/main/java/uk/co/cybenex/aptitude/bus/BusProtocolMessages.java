package uk.co.cybenex.aptitude.bus;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import uk.co.cybenex.aptitude.bus.serialization.dictionary.ProtocolFromPropertyFilesService;
import uk.co.cybenex.aptitude.log.LogUtil;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.MessageId;

/**
 * Message registry that loads its handler classes from the property file and, when that yields
 * none, scans the protocol package on the classpath for annotated message classes.
 */
public class BusProtocolMessages extends ProtocolFromPropertyFilesService
{                
    private static final String PROPERTY_FILE = "busexecutor.protocol.properties";
    private static final String NAME = "Aptitude services protocols";
    private static final String PROTOCOL_PACKAGE_ROOT = "uk.co.cybenex.aptitude.bus.protocol";

    public BusProtocolMessages() 
    {
        super(PROPERTY_FILE);
        
        // The fallback scan runs only when the property file produced no handlers, so a populated
        // file always takes precedence over the classpath scan.
        if (this.getAvailableSerializableHandlers().isEmpty())
        {
            LogUtil.getLogger().debug("No protocol message class has been found in property file (maybe I'm runing inside some kinde of IDE?), searching manually..");
            List<Class<? extends IMessage>> classes = find(PROTOCOL_PACKAGE_ROOT, IMessage.class, MessageId.class);                   
            for (Class clazz: classes)
            {
                this.addSerializableHandler(clazz);
            }
        }
    }
    
    /**
     * Private helper method
     * 
     * @param pckgname the package name to search
     * @param superclass all matching classes must inherit from this class
     * @param annotation all matching classes must have this annotation
     * @return a list of Class objects that inherit from superclass and 
     * match an annotation
     */
    private List<Class<? extends IMessage>> find(String pckgname, Class<? extends IMessage> superclass, Class<MessageId> annotation)
    {
        // Builds a resource path from a package name, e.g. "a.b" becomes "/a/b"; the leading slash
        // makes getResource resolve from the classpath root, not from this class's package.
        String name = pckgname; 
        if (!name.startsWith("/")) {
            name = "/" + name;
        } 
        name = name.replace('.','/');
        
        // Get a File object for the package
        URL url = BusProtocolMessages.class.getResource(name);
        // Only "%20" is turned back into a space; other escaped characters stay encoded and the
        // directory may then not be found. If the package is inside a jar, the URL is not a plain
        // directory, exists() fails and the result is an empty list.
        File directory = new File(url.getFile().replaceAll("%20", " "));
        List<Class<? extends IMessage>> clazzes = new ArrayList<Class<? extends IMessage>>();
        // A missing directory returns an empty list instead of failing.
        if (directory.exists()) { 
        // Get the list of the files contained in the package 
            String[] files = directory.list();     

            for (int i=0; i < files.length; i++) 
            { 
                // we are only interested in .class files 
                if (files[i].endsWith(".class")) 
                { 
                    // removes the .class extension
                    String classname = files[i].substring(0,files[i].length()-6); 
                    // A class that cannot be loaded is logged and skipped, so one bad entry does
                    // not stop the rest of the scan.
                    try 
                    {
                        Class<?> clazz = Thread.currentThread().getContextClassLoader()
                                .loadClass(pckgname + "." + classname);
                        
                        // A class is kept only if it both implements the requested type and
                        // carries the annotation.
                        if ((superclass.isAssignableFrom(clazz) && (clazz.isAnnotationPresent(annotation))))
                        {
                            clazzes.add((Class)clazz);
                        }
                    } 
                    catch (ClassNotFoundException e) 
                    {
                        LogUtil.getLogger().error(e.getMessage());
                    }
                }
                else if (new File(directory, files[i]).isDirectory()) 
                {
                    // search subdirs
                    List<Class<? extends IMessage>> subClasses = find(pckgname+"."+files[i], superclass, annotation);
                    clazzes.addAll(subClasses);
                }
            }
        }
        return clazzes;
    }    

    @Override
    public String serialiazbleHandlersPackageName() 
    {
        return NAME;
    }   
}
