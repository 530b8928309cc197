/*
 * Decodes a schema list sent as an int count followed by that many nested Schema messages, and
 * writes the same layout back from the list. getSchemas returns the live list, so callers holding
 * it see the changes made by a later read.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.entities.Schema;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgGetSchemasResp")
public class GetSchemasResponse implements IMessage {

	private List<Schema> schemas = new ArrayList<Schema>();

	@Override
	public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException {
		// Clearing before the loop replaces the contents instead of appending; for example, a
		// count of 2 leaves exactly two schemas. A count of 0 or less leaves the list empty.
		schemas.clear();
		int count = deserializer.readInt(timeout);
		for(int i = 0; i < count; ++i){
			// Any nested message that is not a Schema throws a ClassCastException here.
			schemas.add((Schema)deserializer.readMessage(timeout));
		}
	}

	@Override
	public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
		serializer.write(this.schemas.size(), timeout);
		for(Schema schema : this.schemas){
			serializer.write(schema, timeout);
		}
	}
	
	public List<Schema> getSchemas() {
		return this.schemas;
	}
}
