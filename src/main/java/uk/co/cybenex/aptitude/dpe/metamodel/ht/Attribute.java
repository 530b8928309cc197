/*
 * Holds one attribute mapping: a target path, a list of source paths, an expression, an update
 * mode and a flag that turns automapping off. It is a plain mutable bean with no validation, and
 * updateMode and the strings stay null until set.
 */
package uk.co.cybenex.aptitude.dpe.metamodel.ht;

import java.util.ArrayList;
import java.util.List;

import uk.co.cybenex.aptitude.dpe.metamodel.ht.enums.AttributeUpdateMode;

public class Attribute {
	private AttributeUpdateMode updateMode;
	private String expression;
	private boolean automappingDisabled;
	private String pathTo;
	private List<String> pathsFrom = new ArrayList<String>();

	public AttributeUpdateMode getUpdateMode() {
		return updateMode;
	}

	public void setUpdateMode(AttributeUpdateMode updateMode) {
		this.updateMode = updateMode;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public boolean isAutomappingDisabled() {
		return automappingDisabled;
	}

	public void setAutomappingDisabled(boolean automappingDisabled) {
		this.automappingDisabled = automappingDisabled;
	}

	public String getPathTo() {
		return pathTo;
	}

	public void setPathTo(String pathTo) {
		this.pathTo = pathTo;
	}

	/**
	 * Returns the stored list, not a copy, so callers add source paths to it directly.
	 */
	public List<String> getPathsFrom() {
		return pathsFrom;
	}

	/**
	 * Keeps the given reference, so passing null makes getPathsFrom return null.
	 */
	public void setPathsFrom(List<String> pathsFrom) {
		this.pathsFrom = pathsFrom;
	}
}
