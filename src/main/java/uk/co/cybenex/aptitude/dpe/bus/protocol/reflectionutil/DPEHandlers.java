/*
 * Registers the message classes this module can serialize on the bus. The superclass constructor
 * loads the handlers listed in the property file, and only when that list is empty does the
 * constructor scan the class path instead. The scan covers four package roots in turn, each
 * through find. find turns a package name into a directory resource, loads each .class file in it
 * by name, keeps those that implement IMessage and carry MessageId, and recurses into
 * subdirectories. serialiazbleHandlersPackageName reports a fixed display name.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.reflectionutil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import uk.co.cybenex.aptitude.bus.serialization.dictionary.ProtocolFromPropertyFilesService;
import uk.co.cybenex.aptitude.log.LogUtil;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.MessageId;

public class DPEHandlers extends ProtocolFromPropertyFilesService
{
	private static final String PROPERTY_FILE = "dpe.protocol.properties";
	private static final String NAME = "Dynamic Project Elements Management";
   private static final String DICTIONARY_PACKAGE_ROOT = "uk.co.cybenex.aptitude.dpe.dictionary";
   private static final String PROTOCOL_PACKAGE_ROOT = "uk.co.cybenex.aptitude.dpe.bus.protocol";
   private static final String SECURITY_PACKAGE_ROOT = "uk.co.cybenex.aptitude.dpe.bus.security";
   private static final String PROTOCOL_BUS_PACKAGE_ROOT = "uk.co.cybenex.aptitude.bus.protocol";

   public DPEHandlers()
	{
		// The superclass fills the handler list from the property file, and the emptiness check
		// below reads that result.
		super(PROPERTY_FILE);
		// the property file listed no handlers, so scan the class path directories instead
		if (getAvailableSerializableHandlers().isEmpty()) {
			LogUtil.getLogger().debug("No protocol message class has been found in property file (maybe I'm runing inside some kinde of IDE?), searching manually..");
			// A root that is not present as a directory on the class path contributes nothing,
			// because find returns an empty list for it.
			for (Class<? extends IMessage> clazz : find(PROTOCOL_PACKAGE_ROOT, IMessage.class, MessageId.class))
			{
				addSerializableHandler(clazz);
			}
			for (Class<? extends IMessage> clazz : find(DICTIONARY_PACKAGE_ROOT, IMessage.class, MessageId.class))
			{
				addSerializableHandler(clazz);
			}
         for (Class<? extends IMessage> clazz : find(PROTOCOL_BUS_PACKAGE_ROOT, IMessage.class, MessageId.class))
         {
            addSerializableHandler(clazz);
         }
         for (Class<? extends IMessage> clazz : find(SECURITY_PACKAGE_ROOT, IMessage.class, MessageId.class))
         {
            addSerializableHandler(clazz);
         }
		}
	}

	private List<Class<? extends IMessage>> find(String pckgname, Class<? extends IMessage> superclass, Class<MessageId> annotation)
	{
		String name = pckgname;
		// Class.getResource treats a leading slash as absolute; without it the name would resolve
		// against this class's own package. Example: uk.co.x becomes /uk/co/x.
		if (!name.startsWith("/"))
		{
			name = "/" + name;
		}
		name = name.replace('.', '/');

		// Get a File object for the package
		URL url = DPEHandlers.class.getResource(name);
		List<Class<? extends IMessage>> clazzes = new ArrayList<Class<? extends IMessage>>();
		if (url == null)
		{
			return clazzes;
		}
		// URL paths encode spaces as %20, and this undoes only that escape before the path is used
		// as a file name.
		File directory = new File(url.getFile().replaceAll("%20"," "));
		if (directory.exists())
		{
			String[] files = directory.list();
			for (int i = 0; i < files.length; i++)
			{

				// we are only interested in .class files
				if (files[i].endsWith(".class"))
				{
					// removes the .class extension
					String classname = files[i].substring(0, files[i].length() - 6);
					try
					{
						// The fully qualified name is the package plus the file name without
						// .class, e.g. Foo.class under a.b gives a.b.Foo; forName also initializes
						// the class.
						Class<?> clazz = Class.forName(pckgname + "." + classname);
						if (superclass.isAssignableFrom(clazz))
						{
							if (clazz.isAnnotationPresent(annotation))
							{
								// The unchecked cast rests on the isAssignableFrom check above.
								clazzes.add((Class<? extends IMessage>) clazz);
							}
						}
					} catch (ClassNotFoundException e)
					{
						// A class that fails to load is logged and skipped, and the scan continues
						// with the next file.
						LogUtil.getLogger().error(e.getMessage());
					}
				} else if (new File(directory, files[i]).isDirectory())// If we got to a subdirectory
				{
					// Subdirectories are treated as subpackages, so the whole tree under the root
					// is collected depth first.
					clazzes.addAll(find(pckgname + "." + files[i], superclass, annotation));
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
