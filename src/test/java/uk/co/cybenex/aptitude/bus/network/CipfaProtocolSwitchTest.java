/*
 * Checks that reading a protocol switch carrying the Enterprise family's code leaves the shared
 * ProtocolFamily constants unchanged, with the Classic family's code still 1.
 */
package uk.co.cybenex.aptitude.bus.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import uk.co.cybenex.aptitude.bus.io.MemoryStreamReader;
import uk.co.cybenex.aptitude.bus.io.MemoryStreamWriter;
import uk.co.cybenex.aptitude.bus.io.StreamReader;
import uk.co.cybenex.aptitude.bus.io.StreamWriter;

public class CipfaProtocolSwitchTest {

    @Test
    public void readingASwitchLeavesTheProtocolFamiliesAlone() throws Exception {
        MemoryStreamWriter out = new MemoryStreamWriter();
        StreamWriter writer = new StreamWriter(out);
        writer.write(ProtocolFamily.PF_Aptitude_Enterprise.getProto(), null);
        writer.flush();

        // 4 and null are passed as given; only the effect on ProtocolFamily is checked.
        new CipfaProtocolSwitch().readSpecificData(new StreamReader(new MemoryStreamReader(out.toByteArray())), 4, null);
        assertEquals(1, ProtocolFamily.PF_Aptitude_Classic.getProto());
    }
}
