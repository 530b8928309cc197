/*
 * Models one link from a source path to a target path. It holds a mapping type, an operation type,
 * an optional rule, a filter expression and its paths, a default update mode, and lists of
 * attribute links, procedure blocks and attributes. The three child lists and the filter-path list
 * have no setters and are filled through the live lists their getters return. A new link starts
 * with UNKNOWN mapping and operation types, FIRST update mode, automapping and recursion off, and
 * null paths, rule and filter.
 */
package uk.co.cybenex.aptitude.dpe.metamodel.ht;

import java.util.ArrayList;
import java.util.List;

import uk.co.cybenex.aptitude.dpe.metamodel.ht.enums.AttributeUpdateMode;
import uk.co.cybenex.aptitude.dpe.metamodel.ht.enums.SegmentMappingType;
import uk.co.cybenex.aptitude.dpe.metamodel.ht.enums.SegmentOperationType;
import uk.co.cybenex.aptitude.dpe.metamodel.rule.Rule;

public class SegmentLink
{
	public SegmentMappingType getMappingType()
	{
		return mappingType;
	}

	public void setMappingType(SegmentMappingType mappingType)
	{
		this.mappingType = mappingType;
	}

	public SegmentOperationType getOperationType()
	{
		return operationType;
	}

	public void setOperationType(SegmentOperationType operationType)
	{
		this.operationType = operationType;
	}

	public boolean isAutomapping()
	{
		return automapping;
	}

	public void setAutomapping(boolean automapping)
	{
		this.automapping = automapping;
	}

	public boolean isRecursive()
	{
		return recursive;
	}

	public void setRecursive(boolean recursive)
	{
		this.recursive = recursive;
	}

	public String getFilteringExpression()
	{
		return filteringExpression;
	}

	public void setFilteringExpression(String filteringExpression)
	{
		this.filteringExpression = filteringExpression;
	}

	/**
	 * Returns the stored list, so additions made through it change this link.
	 */
	public List<String> getFilteringAttributePaths()
	{
		return filteringAttributePaths;
	}

	public String getPathFrom()
	{
		return pathFrom;
	}

	public void setPathFrom(String pathFrom)
	{
		this.pathFrom = pathFrom;
	}

	public String getPathTo()
	{
		return pathTo;
	}

	public void setPathTo(String pathTo)
	{
		this.pathTo = pathTo;
	}

	public List<AttributeLink> getAttributesLinks()
	{
		return attributesLinks;
	}

	public List<ProcedureBlock> getProcedureBlocks()
	{
		return procedureBlocks;
	}

	public List<Attribute> getAttributes()
	{
		return attributes;
	}

	/**
	 * Null until setRule is called; setting the mapping type neither sets nor checks the rule.
	 */
	public Rule getRule()
	{
		return rule;
	}

	public void setRule(Rule rule)
	{
		this.rule = rule;
	}

	public AttributeUpdateMode getDefaultUpdateMode()
	{
		return defaultUpdateMode;
	}

	public void setDefaultUpdateMode(AttributeUpdateMode defaultUpdateMode)
	{
		this.defaultUpdateMode = defaultUpdateMode;
	}

	private SegmentMappingType mappingType = SegmentMappingType.UNKNOWN;
	private SegmentOperationType operationType = SegmentOperationType.UNKNOWN;
	private Rule rule = null;
	private boolean automapping = false;
	private boolean recursive = false;
	private String filteringExpression;
	private List<String> filteringAttributePaths = new ArrayList<String>();
	private String pathFrom = null;
	private String pathTo = null;
	/**
	 * This is the link's own default; an Attribute's updateMode starts null and is set separately.
	 */
	private AttributeUpdateMode defaultUpdateMode = AttributeUpdateMode.FIRST;
	private List<AttributeLink> attributesLinks = new ArrayList<AttributeLink>();
	private List<ProcedureBlock> procedureBlocks = new ArrayList<ProcedureBlock>();
	private List<Attribute> attributes = new ArrayList<Attribute>();
}
