package uk.co.cybenex.aptitude.dpe.dictionary;

import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Filer;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.util.SimpleDeclarationVisitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * <code>BusProtocolMessagesFinder</code> finds all the messages that can flow
 * through an interface that implement the common protocol for Aptitude.
 *
 * Messages are identified by the {@link uk.co.cybenex.aptitude.serialization.MessageId} annotation.
 */
public class BusProtocolMessagesFinder extends SimpleDeclarationVisitor implements AnnotationProcessor {

	private static final String METHODS_PROPERTIES = "protocol.properties";
	private static final String METHODS_COUNT = "protocol.messages.count";
	private static final String METHOD = "protocol.message.";

	/** List of all annotations */
	private Set<AnnotationTypeDeclaration> atds = null;
	/** The environment reference */
	private AnnotationProcessorEnvironment env = null;

	/** List of all classes annotated with @MessageId */
	private Set<String> annotatedClasses = new HashSet<String>();

	/** Constructors for this class
	 *
	 * @param atds Annotated elements discovered.
	 * @param env The current environment.
	 */
	public BusProtocolMessagesFinder(Set<AnnotationTypeDeclaration> atds, AnnotationProcessorEnvironment env) {
		this.atds = atds;
		this.env = env;
	}

	/** Process annotations. */
	@Override
	public void process() {
		for(AnnotationTypeDeclaration annotation: atds){
			// A class carrying the annotation more than once is recorded only once, because the
			// names go into a set.
			for(Declaration declaration: env.getDeclarationsAnnotatedWith(annotation)){
				declaration.accept(this);
			}
		}

		Properties result = new Properties();
		// Numbering starts at 1, so keys run protocol.message.1 to protocol.message.N, where N is
		// the count stored under protocol.messages.count. With no annotated classes the file holds
		// only a count of 0.
		int i = 1;
		result.put(METHODS_COUNT, String.valueOf(this.annotatedClasses.size()));
		// HashSet order is unspecified, so the number given to each class can change between runs.
		for(String className : annotatedClasses) {
			result.put(METHOD + (i++), className);
		}

		// Try to find the file to be created
		String fileName = null;
		for(String s : env.getOptions().keySet()) {
			// Option keys are matched as "-Afile=name", so the value is whatever follows the first
			// '='. Anything after a second '=' is dropped by the split.
			if(s.startsWith("-Afile") && s.contains("=")) {
				fileName = s.split("=")[1];
				break;
			}
		}

		// Otherwise default file name
		if(fileName == null) fileName = METHODS_PROPERTIES;

		System.out.println("Storing meta information protocol classes in " + fileName);

		try {
			// The empty package places the file at the root of the class output tree.
			OutputStream out = env.getFiler().createBinaryFile(Filer.Location.CLASS_TREE, "", new File(fileName));
			result.store(out, "Auto generated");
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only class declarations are collected; annotated interfaces or other declarations fall
	 * through to the default visitor.
	 */
	@Override
	public void visitClassDeclaration(ClassDeclaration typeDeclaration) {
		 this.annotatedClasses.add(typeDeclaration.getQualifiedName());
	}
}
