package uk.co.cybenex.aptitude.dpe.dictionary;

import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Annotation processor factory for APT.
 *
 * Factory used to find all the protocol message classes.
 *
 */
public class ProtocolMethodFinderFactory implements AnnotationProcessorFactory{
	/** Option naming the output file */
	public static final String OPTION_FILE = "file";
	/** Annotation marking protocol messages */
	private static final String PROTOCOL_ANNOTATION = "uk.co.cybenex.aptitude.serialization.MessageId";
	/** List of annotations supported */
	private static final Collection<String> supportedAnnotations = Collections.unmodifiableCollection(Arrays.asList(PROTOCOL_ANNOTATION));
	/** List of options supported */
	private static final Collection<String> supportedOptions = Collections.unmodifiableCollection(Arrays.asList(OPTION_FILE));

	@Override
	public Collection<String> supportedAnnotationTypes() { return supportedAnnotations; }

	@Override
	public Collection<String> supportedOptions() { return supportedOptions; }

	/**
	 * A new processor is built for each call, so collected class names are never shared between
	 * rounds.
	 */
	@Override
	public AnnotationProcessor getProcessorFor(Set<AnnotationTypeDeclaration> atds, AnnotationProcessorEnvironment env) {
		return new BusProtocolMessagesFinder(atds, env);
	}
}
