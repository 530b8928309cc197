/*
 * Request to change a project's state, with execution options. read expects: id, state, previous
 * state, three flags, tape file name, signed execution type and tempo, an optional dictionary,
 * three nested messages, signed time scale, virtual time and real time, and an external-devices
 * flag. write emits the same sequence, but sends null for the generate-data config and monitoring
 * request, and a BinaryStorage holding a null message for the simulation base. So the
 * generateDataconfig and monitoringRequest field values are never sent.
 */
package uk.co.cybenex.aptitude.dpe.bus.protocol.esm;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import uk.co.cybenex.aptitude.bus.protocol.BinaryStorage;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.dummy.GenerateDataConfig;
import uk.co.cybenex.aptitude.dpe.bus.protocol.esm.dummy.MonitoringRequest;
import uk.co.cybenex.aptitude.serialization.IDeserializer;
import uk.co.cybenex.aptitude.serialization.IMessage;
import uk.co.cybenex.aptitude.serialization.ISerializer;
import uk.co.cybenex.aptitude.serialization.MessageId;

@MessageId("Cybenex.Aptitude.Protocol.Execution.CMsgChangeProjectStateReq")
public class ChangeProjectStateRequest implements IMessage {
    /**
     * Sent with the plain int write and readInt, unlike the signed enum codes and times below.
     */
    private int id;
    /**
     * Both states travel wrapped in ProjectStateWrapper messages.
     */
    private ProjectState state;
    private ProjectState previousState;
    /**
     * Only sent when non-empty. On read it is cleared only when the presence flag is true, so a
     * reused instance keeps its old entries if the incoming flag is false.
     */
    private Map<String, String> dictionary = new HashMap<String, String>();
    private boolean stopDebuggerBeforeExecution = false;
    private boolean killUnconditionally = false;
    private boolean interruptProcessing = false;
    private String tapeFileName;
    /**
     * read can set this to null, because ExecutionType.getByMnemonic returns null for an unknown
     * code; a later write would then throw on getMnemonic.
     */
    private ExecutionType executionType = ExecutionType.ET_Normal;
    private TimeScaleType timeScaleType = TimeScaleType.TST_LogarithmicScaleTime;
    private int tempo = 0;
    private int virtualTime = 0;
    private int realTime = 0;
    /**
     * These instances are never written: write puts null messages in their slots, and read
     * replaces them with whatever message arrives.
     */
    private GenerateDataConfig generateDataconfig = new GenerateDataConfig();
    private MonitoringRequest monitoringRequest = new MonitoringRequest();

    @Override
    public void read(IDeserializer deserializer, Date timeout) throws TimeoutException, IOException, ClassNotFoundException {
        id = deserializer.readInt(timeout);
        // Each state arrives as a ProjectStateWrapper message and is unwrapped immediately; a
        // message of another type throws ClassCastException.
        state = ((ProjectStateWrapper) deserializer.readMessage(timeout)).getState();
        previousState = ((ProjectStateWrapper) deserializer.readMessage(timeout)).getState();
        stopDebuggerBeforeExecution = deserializer.readBool(timeout);
        killUnconditionally = deserializer.readBool(timeout);
        interruptProcessing = deserializer.readBool(timeout);
        tapeFileName = deserializer.readString(timeout);

        // Read signed, to match the writeSigned call in write.
        executionType = ExecutionType.getByMnemonic(deserializer.readIntSigned(timeout));

        tempo = deserializer.readIntSigned(timeout);

        // Layout: a presence flag, then, when true, an int size and that many key/value string
        // pairs. With size 2 that is flag, 2, key1, value1, key2, value2.
        boolean hasDictionary = deserializer.readBool(timeout);
        if (hasDictionary) {
            int size = deserializer.readInt(timeout);
            dictionary.clear();
            for (int i = 0; i < size; i++) {
                String key = deserializer.readString(timeout);
                String value = deserializer.readString(timeout);
                dictionary.put(key, value);
            }
        }
        // The three nested messages must stay in this order: generate-data config, simulation
        // base, monitoring request. write fills the same three slots.
        generateDataconfig = (GenerateDataConfig) deserializer.readMessage(timeout);
        deserializer.readMessage(timeout); // simulation base, ignored
        monitoringRequest = (MonitoringRequest) deserializer.readMessage(timeout);
        timeScaleType = TimeScaleType.getByMnemonic(deserializer.readIntSigned(timeout));
        virtualTime = deserializer.readIntSigned(timeout);
        realTime = deserializer.readIntSigned(timeout);
        deserializer.readBool(timeout); // external devices, ignored

    }

    @Override
    public void write(ISerializer serializer, Date timeout) throws TimeoutException, IOException {
        // Every step mirrors read one for one; reordering any write shifts all later fields as
        // read by the receiver.
        serializer.write(id, timeout);
        serializer.write(new ProjectStateWrapper(state), timeout);
        serializer.write(new ProjectStateWrapper(previousState), timeout);
        serializer.write(stopDebuggerBeforeExecution, timeout);
        serializer.write(killUnconditionally, timeout);
        serializer.write(interruptProcessing, timeout);
        serializer.write(tapeFileName, timeout);

        serializer.writeSigned(executionType.getMnemonic(), timeout);
        serializer.writeSigned(tempo, timeout);

        // An empty map writes only false; the reader then skips the size and pairs.
        serializer.write(!dictionary.isEmpty(), timeout);
        if (!dictionary.isEmpty()) {
            serializer.write(dictionary.size(), timeout);
            // Pairs follow HashMap iteration order, which is not fixed. The reader uses put, so
            // order on the wire does not change the result.
            for (String key : dictionary.keySet()) {
                serializer.write(key, timeout);
                serializer.write(dictionary.get(key), timeout);
            }
        }
        // Null occupies the slot that read casts to GenerateDataConfig.
        serializer.write((IMessage) null, timeout); // generateDataConfig
        // The simulation base is sent as a BinaryStorage whose own serializer holds one null
        // message. The receiver reads it back as a single message and discards it.
        BinaryStorage bs = new BinaryStorage(); //simulationBase binary presentation
        bs.getSerializer().write((IMessage) null, timeout);
        serializer.write(bs, timeout);


        serializer.write((IMessage) null, timeout); //monitoringRequest
        // Time scale, virtual time and real time are all written signed, matching readIntSigned in
        // read.
        serializer.writeSigned(timeScaleType.getMnemonic(), timeout);
        serializer.writeSigned(virtualTime, timeout);
        serializer.writeSigned(realTime, timeout);
        serializer.write(false, timeout); // external devices
    }

    /* Getters and  Setters */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ProjectState getState() {
        return state;
    }

    public void setState(ProjectState state) {
        this.state = state;
    }

    public ProjectState getPreviousState() {
        return previousState;
    }

    public void setPreviousState(ProjectState previousState) {
        this.previousState = previousState;
    }

    public boolean isStopDebuggerBeforeExecution() {
        return stopDebuggerBeforeExecution;
    }

    public void setStopDebuggerBeforeExecution(boolean stopDebuggerBeforeExecution) {
        this.stopDebuggerBeforeExecution = stopDebuggerBeforeExecution;
    }

    public boolean isKillUnconditionally() {
        return killUnconditionally;
    }

    public void setKillUnconditionally(boolean killUnconditionally) {
        this.killUnconditionally = killUnconditionally;
    }

    public String getTapeFileName() {
        return tapeFileName;
    }

    public void setTapeFileName(String tapeFileName) {
        this.tapeFileName = tapeFileName;
    }

    public ExecutionType getExecutionType() {
        return executionType;
    }

    public void setExecutionType(ExecutionType executionType) {
        this.executionType = executionType;
    }

    public TimeScaleType getTimeScaleType() {
        return timeScaleType;
    }

    public void setTimeScaleType(TimeScaleType timeScaleType) {
        this.timeScaleType = timeScaleType;
    }

    public int getTempo() {
        return tempo;
    }

    public void setTempo(int tempo) {
        this.tempo = tempo;
    }

    public int getVirtualTime() {
        return virtualTime;
    }

    public void setVirtualTime(int virtualTime) {
        this.virtualTime = virtualTime;
    }

    public int getRealTime() {
        return realTime;
    }

    public void setRealTime(int realTime) {
        this.realTime = realTime;
    }

    public GenerateDataConfig getGenerateDataconfig() {
        return generateDataconfig;
    }

    public void setGenerateDataconfig(GenerateDataConfig generateDataconfig) {
        this.generateDataconfig = generateDataconfig;
    }

    public MonitoringRequest getMonitoringRequest() {
        return monitoringRequest;
    }

    public void setMonitoringRequest(MonitoringRequest monitoringRequest) {
        this.monitoringRequest = monitoringRequest;
    }

    /**
     * There is no setter; callers fill this live map directly before write, and only a non-empty
     * map is sent.
     */
    public Map<String, String> getDictionary() {
        return dictionary;
    }

    public boolean isInterruptProcessing() {
        return interruptProcessing;
    }

    public void setInterruptProcessing(boolean interruptProcessing) {
        this.interruptProcessing = interruptProcessing;
    }
}
