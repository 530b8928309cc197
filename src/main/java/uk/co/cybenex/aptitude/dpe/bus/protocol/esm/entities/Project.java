/*
 * Wire form of an execution project: read decodes a leading version int and then eleven fields in
 * a fixed order, and write emits version 2 followed by the same fields in the same order. Each
 * field pairs readInt with write and readIntSigned with writeSigned, so any change to one side
 * must be mirrored on the other. The deployment type is decoded from its integer code through
 * DeploymentType, while the raw code is also kept so that an unrecognised value survives a round
 * trip. The three XML strings travel only through their setters and getters and never on the wire.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm.entities;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId(value = "Cybenex.Aptitude.Metamodel.Execution.CExecutionProject")
public class Project implements IMessage
{
	private int id;
	private String name;
	private int minVer;
	private int majVer;
	private String homeRepository;
	private String labelName;
	private int labelStatus;
	private int projectState;
	private DeploymentType deploymentType;
	/**
	 * Raw deployment code from the last read; it has no setter, so setDeploymentType leaves it
	 * unchanged. Example: after reading code 1, setDeploymentType(null) makes write send 1 again,
	 * while setDeploymentType(COMPILATION_TYPE_NORMAL) makes it send 0.
	 */
	private int deploymentCode;
	private int deploymentBuild;
	/**
	 * Held as an int and read and written signed; no conversion to a date is made here.
	 */
	private int deploymentDate;
	/**
	 * These three XML fields are not touched by read or write, so they are only ever set through
	 * their setters.
	 */
	private String xmlProjectSource;
	private String xmlProjectConfig;
	private String xmlProjectLicense;

	public Project() 
	{
		super();
	}

	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
	{
		// Version int
		deserializer.readIntSigned(timeout);
		// id, name, both version numbers and homeRepository use the plain readInt and readString
		// calls; the status, state and deployment ints use readIntSigned.
		id = deserializer.readInt(timeout);
		name = deserializer.readString(timeout);
		// The minor version comes before the major version on the wire.
		minVer = deserializer.readInt(timeout);
		majVer = deserializer.readInt(timeout);
		homeRepository = deserializer.readString(timeout);
		// labelStatus is read before labelName, which is the reverse of the field order, and write
		// keeps this same order.
		labelStatus = deserializer.readIntSigned(timeout); 
		labelName = deserializer.readString(timeout);
		projectState = deserializer.readIntSigned(timeout); 
		// An unknown code leaves deploymentType null; the code itself is kept for write.
		deploymentCode = deserializer.readIntSigned(timeout);
		deploymentType = DeploymentType.getByMnemonic(deploymentCode);
		deploymentBuild = deserializer.readIntSigned(timeout); 
		deploymentDate = deserializer.readIntSigned(timeout);  
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException 
	{
		// The version word is always written as 2, whatever version read consumed.
		serializer.writeSigned(2, timeout);
		serializer.write(id, timeout);
		serializer.write(name, timeout);
		serializer.write(minVer, timeout);
		serializer.write(majVer, timeout);
		serializer.write(homeRepository, timeout);
		serializer.writeSigned(labelStatus, timeout); 
		serializer.write(labelName, timeout);
		serializer.writeSigned(projectState, timeout); 
		// Without a deployment type, the code read (0, normal, for a new Project) is written back.
		serializer.writeSigned(deploymentType != null ? deploymentType.getMnemonic() : deploymentCode, timeout);
		serializer.writeSigned(deploymentBuild, timeout); 
		serializer.writeSigned(deploymentDate, timeout);  
	}

	public String getXmlProjectConfig() 
	{
		return xmlProjectConfig;
	}

	public void setXmlProjectConfig(String xmlProjectConfig) 
	{
		this.xmlProjectConfig = xmlProjectConfig;
	}

	public int getId() 
	{
		return id;
	}

	public void setId(int id) 
	{
		this.id = id;
	}

	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	public int getMinVer() 
	{
		return minVer;
	}

	public void setMinVer(int minVer) 
	{
		this.minVer = minVer;
	}

	public int getMajVer() 
	{
		return majVer;
	}

	public void setMajVer(int majVer) 
	{
		this.majVer = majVer;
	}

	public String getHomeRepository() 
	{
		return homeRepository;
	}

	public void setHomeRepository(String homeRepository) 
	{
		this.homeRepository = homeRepository;
	}

	public String getLabelName() 
	{
		return labelName;
	}

	public void setLabelName(String labelHome) 
	{
		this.labelName = labelHome;
	}

	public int getLabelStatus() 
	{
		return labelStatus;
	}

	public void setLabelStatus(int labelStatus) 
	{
		this.labelStatus = labelStatus;
	}

	public int getProjectState() 
	{
		return projectState;
	}

	public void setProjectState(int projectState) 
	{
		this.projectState = projectState;
	}

	public DeploymentType getDeploymentType() 
	{
		return deploymentType;
	}

	public void setDeploymentType(DeploymentType deploymentType) 
	{
		this.deploymentType = deploymentType;
	}

	public String getXmlProjectSource() 
	{
		return xmlProjectSource;
	}

	public void setXmlProjectSource(String xmlProjectSource) 
	{
		this.xmlProjectSource = xmlProjectSource;
	}

	public String getXmlProjectLicense() 
	{
		return xmlProjectLicense;
	}

	public void setXmlProjectLicense(String xmlProjectLicense) 
	{
		this.xmlProjectLicense = xmlProjectLicense;
	}

	public int getDeploymentBuild() 
	{
		return deploymentBuild;
	}

	public void setDeploymentBuild(int deploymentBuild) 
	{
		this.deploymentBuild = deploymentBuild;
	}
}
