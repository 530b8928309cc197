/*
 * A serializable project element whose identity lives in an AptitudeProjectElementId, plus
 * read-only and force-compilation flags that both default to false.
 */
package uk.co.cybenex.aptitude.metamodel;

import java.io.Serializable;

public class AptitudeProjectElement implements Serializable {

	private static final long serialVersionUID = -799494875069852637L;
	
	private AptitudeProjectElementId id = new AptitudeProjectElementId();
	private boolean readOnly;
	
	private boolean forceCompilation;

	public boolean isForceCompilation() {
		return forceCompilation;
	}

	public void setForceCompilation(boolean forceCompilation) {
		this.forceCompilation = forceCompilation;
	}
	
	public AptitudeProjectElement(AptitudeProjectElementType type)
	{
		// The constructor writes the type into a fresh id, but setId later replaces the whole id,
		// type included.
		this.id.setType(type);
	}
	
	public AptitudeProjectElementId getId() {
		return id;
	}

	public void setId(AptitudeProjectElementId id) {
		this.id = id;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	
}
