/*
 * Carries a user's login details to the bus server as a request: credentials, an optional group
 * restriction, a domain, two flags and a security model. The constructors only fill fields through
 * the setters. Read and write then move the fields after the base request fields in one fixed
 * order, so the two methods must be changed together. The SecurityModel travels as its integer
 * mnemonic.
 */
package uk.co.cybenex.aptitude.bus.protocol;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.BusServerInterface.Protocol.BusinessLoginRequest")
public class BusinessLoginRequest extends RequestBase {
	private String userName;
	private String userPassword;
	private String userPasswordSalt;
	private String restrictToGroup;
	private String domainName;
	/**
	 * Defaults used when the no-argument constructor is followed by setters rather than read:
	 * groups explicit, login not exclusive, Basic model.
	 */
	private boolean areGroupsExplicit = true;
	private boolean exclusiveLogin = false;
	private SecurityModel model = SecurityModel.Basic;

	public BusinessLoginRequest()
	{
	}

	/**
	 * Boolean form of the full constructor: ntlm true selects SecurityModel.NTLM and false selects
	 * SecurityModel.Basic, so any other model needs the overload that takes a SecurityModel.
	 */
	public BusinessLoginRequest(String userName, String userPassword, String userPasswordSalt, String restrictToGroup, String domainName,
		boolean areGroupsExplicit, boolean exclusiveLogin, boolean ntlm)
	{
		this.setUserName(userName);
		this.setUserPassword(userPassword);
		this.setUserPasswordSalt(userPasswordSalt);
		this.setRestrictToGroup(restrictToGroup);
		this.setDomainName(domainName);
		this.setAreGroupsExplicit(areGroupsExplicit);
		this.setExclusiveLogin(exclusiveLogin);
		this.setModel(ntlm ? SecurityModel.NTLM : SecurityModel.Basic);
	}

	/**
	 * Takes the model exactly as given, and a null model makes write fail at
	 * getModel().getMnemonic().
	 */
	public BusinessLoginRequest(String userName, String userPassword, String userPasswordSalt, String restrictToGroup, String domainName,
		boolean areGroupsExplicit, boolean exclusiveLogin, SecurityModel model)
	{
		this.setUserName(userName);
		this.setUserPassword(userPassword);
		this.setUserPasswordSalt(userPasswordSalt);
		this.setRestrictToGroup(restrictToGroup);
		this.setDomainName(domainName);
		this.setAreGroupsExplicit(areGroupsExplicit);
		this.setExclusiveLogin(exclusiveLogin);
		this.setModel(model);
	}

	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException
	{
		// Base request fields come first, matching the order write uses through super.write.
		super.read(deserializer, timeout);

		this.setUserName(deserializer.readString(timeout));
		this.setUserPassword(deserializer.readString(timeout));
		this.setUserPasswordSalt(deserializer.readString(timeout));
		this.setRestrictToGroup(deserializer.readString(timeout));
		this.setDomainName(deserializer.readString(timeout));
		this.setAreGroupsExplicit(deserializer.readBool(timeout));
		this.setExclusiveLogin(deserializer.readBool(timeout));
		// The integer is turned back into a model through SecurityModel.getByMnemonic, the inverse
		// of the getMnemonic call in write.
		this.setModel(SecurityModel.getByMnemonic(deserializer.readInt(timeout)));
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException
	{
		super.write(serializer, timeout);

		// Strings go out exactly as held, in the order user name, password, salt, group, domain,
		// and read takes them back in that same order.
		serializer.write(getUserName(), timeout);
		serializer.write(getUserPassword(), timeout);
		serializer.write(getUserPasswordSalt(), timeout);
		serializer.write(getRestrictToGroup(), timeout);
		serializer.write(getDomainName(), timeout);
		serializer.write(isAreGroupsExplicit(), timeout);
		serializer.write(isExclusiveLogin(), timeout);
		// Sends the model's mnemonic rather than its ordinal, so the number follows
		// SecurityModel's own mapping and not the order of its constants.
		serializer.write(this.getModel().getMnemonic(), timeout);
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserPassword(String userPassword)
	{
		this.userPassword = userPassword;
	}

	public String getUserPassword()
	{
		return userPassword;
	}

	public void setUserPasswordSalt(String userPasswordSalt)
	{
		this.userPasswordSalt = userPasswordSalt;
	}

	public String getUserPasswordSalt()
	{
		return userPasswordSalt;
	}

	public void setRestrictToGroup(String restrictToGroup)
	{
		this.restrictToGroup = restrictToGroup;
	}

	public String getRestrictToGroup()
	{
		return restrictToGroup;
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public void setAreGroupsExplicit(boolean areGroupsExplicit)
	{
		this.areGroupsExplicit = areGroupsExplicit;
	}

	public boolean isAreGroupsExplicit()
	{
		return areGroupsExplicit;
	}

	public void setExclusiveLogin(boolean exclusiveLogin)
	{
		this.exclusiveLogin = exclusiveLogin;
	}

	public boolean isExclusiveLogin()
	{
		return exclusiveLogin;
	}

	/**
	 * @return the security Model used for the business login
	 * @see SecurityModel
	 */
	public SecurityModel getModel()
	{
		return model;
	}

	/**
	 * Set the security Model used for the business login
	 *
	 * @param model
	 * @see SecurityModel
	 */
	public void setModel(SecurityModel model)
	{
		this.model = model;
	}
}
