/*
 * Carries one server operation result as an int mnemonic on the wire. read turns the int back into
 * a value through CommonServerOperationResponse.getByMnemonic, and write sends that value's
 * mnemonic, so both ends must use the same mnemonic table.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.Protocol.Common.CMsgOkResp")
public class OkResponse implements IMessage
{
    /**
     * Null until read or the setter runs; write calls getMnemonic on it, so it must be set before
     * the message is written.
     */
    private CommonServerOperationResponse serverOpertationResponse;

    @Override
    public void read(final IDeserializer deserializer, final Date timeout) throws TimeoutException, IOException, ClassNotFoundException
    {
        this.serverOpertationResponse = CommonServerOperationResponse.getByMnemonic(deserializer.readInt(timeout));
    }

    @Override
    public void write(final ISerializer serializer, final Date timeout) throws TimeoutException, IOException
    {
        serializer.write(this.serverOpertationResponse.getMnemonic(), timeout);
    }

    public CommonServerOperationResponse getServerOpertationResponse()
    {
        return this.serverOpertationResponse;
    }

    public void setServerOpertationResponse(final CommonServerOperationResponse serverOpertationResponse)
    {
        this.serverOpertationResponse = serverOpertationResponse;
    }
}
