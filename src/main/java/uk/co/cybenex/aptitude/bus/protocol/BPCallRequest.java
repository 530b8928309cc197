package uk.co.cybenex.aptitude.bus.protocol;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.protocol.dataobject.AptitudeDataMessage;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

/**
 * Server related message including the full description of a BP content to be called.
 */
@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.BPCallRequest")
public class BPCallRequest extends RequestBase {
	private String serviceName;
	private String serviceProject;
	private AptitudeServiceType type;
	/**
	 * Defaults to Execute so that write never meets a null call type when built through the no-arg
	 * constructor.
	 */
	private AptitudeCallType callType = AptitudeCallType.Execute;
	private String serviceInputName;
	private String hostingProject;
	private String hostingFolder;
	private BinaryStorage leftMsg;
	private BinaryStorage rightMsg;
	private String cultureString;

	public BPCallRequest()
	{
	}

	public BPCallRequest(String serviceName, String serviceProject, String serviceInput, String hostingFolder, String hostingProject,
		AptitudeServiceType type, AptitudeDataMessage message, String cultureString, AptitudeCallType callType)
	{
		this();

		this.serviceName = serviceName;
		this.serviceProject = serviceProject;
		this.hostingProject = hostingProject;
		this.hostingFolder = hostingFolder;
		this.type = type;
		this.serviceInputName = serviceInput;
		this.cultureString = cultureString;

		// Serialization failures of the left message are swallowed, so the storage may hold a
		// partial or empty payload while construction still succeeds.
		this.leftMsg = new BinaryStorage();
		try {
			// A null message throws NullPointerException here; it is not caught.
			message.write(leftMsg.getSerializer(), null);
		} catch (TimeoutException e) {
			// Ignored
		} catch (IOException e) {
			// Ignored
		}

		// Only the second constructor fills the right message, and only when a non-null right
		// message is given.
		this.rightMsg = null;

		this.callType = callType;
	}

	public BPCallRequest(String serviceName, String serviceProject, String serviceInput, String hostingFolder, String hostingProject,
		AptitudeServiceType type, AptitudeDataMessage left, AptitudeDataMessage right, String cultureString, AptitudeCallType callType)
	{
		// Delegating means the left message is always serialized first, and both share the same
		// swallowed-failure behaviour.
		this(serviceName, serviceProject, serviceInput, hostingFolder, hostingProject, type, left, cultureString, callType);

		if (right != null) {
			this.rightMsg = new BinaryStorage();
			try {
				right.write(rightMsg.getSerializer(), null);
			} catch (TimeoutException e) {
				// Ignored
			} catch (IOException e) {
				// Ignored
			}
		}
	}

	/**
	 * Set the name of the service to be called by the Bus.
	 *
	 * @param serviceName
	 */
	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	/**
	 * @return the name of the service to be called by the Bus.
	 */
	public String getServiceName()
	{
		return this.serviceName;
	}

	/**
	 * Set the name of the Bp hosting serviceProject to be called by the Bus.
	 *
	 * @param hostingProject
	 */
	public void setHostingProject(String hostingProject)
	{
		this.hostingProject = hostingProject;
	}

	/**
	 * @return the name of the Bp hosting serviceProject to be called by the Bus.
	 */
	public String getHostingProject()
	{
		return this.hostingProject;
	}

	/**
	 * Set the name of the input entity of the service project.
	 *
	 * @param serviceInputName
	 */
	public void setServiceInputName(String serviceInputName)
	{
		this.serviceInputName = serviceInputName;
	}

	/**
	 * @return name of the input entity of the service serviceProject.
	 */
	public String getServiceInputName()
	{
		return this.serviceInputName;
	}

	/**
	 * Set the lhs binary storage message
	 *
	 * @param leftMsg
	 */
	public void setLeftMsg(BinaryStorage leftMsg)
	{
		this.leftMsg = leftMsg;
	}

	/**
	 * @return the lhs binary storage message
	 */
	public BinaryStorage getLeftMsg()
	{
		return this.leftMsg;
	}

	/**
	 * @return the type of the service to call
	 */
	public AptitudeServiceType getType()
	{
		return type;
	}

	/**
	 * Set the type of the service to call
	 *
	 * @param type
	 */
	public void setType(AptitudeServiceType type)
	{
		this.type = type;
	}

	/**
	 * Retrieve the name of serviceProject hosting folder
	 *
	 * @return the hosting folder name
	 */
	public String getHostingFolder()
	{
		return hostingFolder;
	}

	/**
	 * Set the name of serviceProject hosting folder
	 *
	 * @param hostingFolder
	 */
	public void setHostingFolder(String hostingFolder)
	{
		this.hostingFolder = hostingFolder;
	}

	/**
	 * @return the name of the service serviceProject
	 */
	public String getServiceProject()
	{
		return serviceProject;
	}

	/**
	 * Set the name of the service serviceProject
	 *
	 * @param serviceProject
	 */
	public void setServiceProject(String serviceProject)
	{
		this.serviceProject = serviceProject;
	}

	/**
	 * @return the BP's binary stored right object
	 */
	public BinaryStorage getRightMsg()
	{
		return rightMsg;
	}

	/**
	 * Set the BP's binary stored right object
	 *
	 * @param rightMsg
	 */
	public void setRightMsg(BinaryStorage rightMsg)
	{
		this.rightMsg = rightMsg;
	}

	/**
	 * Retrieve the text describing the BP's culture
	 *
	 * @return culture name
	 */
	public String getCultureString()
	{
		return cultureString;
	}

	/**
	 * Set the text describing the BP's culture
	 *
	 * @param cultureString
	 */
	public void setCultureString(String cultureString)
	{
		this.cultureString = cultureString;
	}

	/**
	 * @return how the server should call the BP.
	 */
	public AptitudeCallType getCallType()
	{
		return this.callType;
	}

	/**
	 * Set how the server should call the BP.
	 *
	 * @param callType
	 * @see AptitudeCallType
	 */
	public void setCallType(AptitudeCallType callType)
	{
		this.callType = callType;
	}

	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
	{
		// This message is only ever sent; decoding it is rejected.
		throw new IOException("Read is not supported");
	}

	/**
	 * The field order below is the wire layout and must match the receiver exactly. A null type or
	 * call type throws NullPointerException before anything after the base fields is written.
	 */
	@Override
	public void write(ISerializer sr, Date timeout) throws TimeoutException, IOException
	{
		super.write(sr, timeout);

		sr.write(this.serviceName, timeout);
		sr.write(this.serviceProject, timeout);
		sr.write(type.getMnemonic(), timeout);
		sr.write(this.serviceInputName, timeout);
		// Placeholder string kept so the following fields stay at their expected positions.
		sr.write("", timeout); // always sent empty
		// Each optional payload is preceded by a presence flag; the receiver reads the payload
		// only when the flag is true.
		sr.write(this.leftMsg != null, timeout);
		if (this.leftMsg != null) {
			this.leftMsg.write(sr, timeout);
		}
		sr.write(rightMsg != null, timeout);
		if (rightMsg != null) {
			rightMsg.write(sr, timeout);
		}
		sr.write(this.callType.getMnemonic(), timeout);
		// remaining fields are sent with fixed default values, except the culture
		sr.write("", timeout);
		sr.write(0, timeout);
		sr.write(this.cultureString, timeout);
		sr.write(0, timeout);
		sr.write(0, timeout);
	}
}
