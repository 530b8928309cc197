/*
 * Error reply with a code, text and class name. On the wire the order is text, int code, then
 * class name. read and write use this same order, which differs from the field declaration order,
 * so both must change together.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.Protocol.Common.CMsgErrorResp")
public class ErrorResponse implements IMessage {

    /**
     * Zero means success; isError treats any other value as an error.
     */
    private int errorCode;
    private String error;
    private String errorClassName;

    @Override
    public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException {
        // Text comes first even though it is declared second; this keeps the order write uses.
        error = deserializer.readString(timeout);
        errorCode = deserializer.readInt(timeout);
        errorClassName = deserializer.readString(timeout);
    }

    @Override
    public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
        serializer.write(error, timeout);
        serializer.write(errorCode, timeout);
        serializer.write(errorClassName, timeout);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorClassName() {
        return errorClassName;
    }

    public void setErrorClassName(String errorClassName) {
        this.errorClassName = errorClassName;
    }

    /**
     * True for every non-zero code, for example 5 or -1; false only for 0.
     */
    public boolean isError() {
        return errorCode != 0;
    }
}
