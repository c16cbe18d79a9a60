/*
 * Models the vessel controller on top of DeviceBase: a nine-step polling cycle of read requests,
 * reply handling that loads bits and registers, and display text built from them. nextCommand
 * returns the request for the current step. onResponse takes that request with its reply and
 * updates state according to the reply kind. advanceStep then moves to the next step, skipping the
 * name read once the name is cached. The enabled flag follows the pump bit after each CONFIG_3024
 * read, and the text getters return empty strings while it is false. channels pairs button bits
 * with status bits for listVisible.
 */
package com.taldevo.app.netcleaner.model;

import com.velraria.protocol.message.frame.BaseMessage;
import com.velraria.protocol.message.frame.ByteUtils;
import com.velraria.protocol.message.frame.CommandFrame;
import com.velraria.protocol.message.frame.ControlFrame;
import com.velraria.protocol.message.frame.FlagFrame2;
import com.velraria.protocol.message.frame.Frame;
import com.velraria.protocol.message.frame.Frame1Bytes;
import com.velraria.protocol.message.frame.Frame1Short;
import com.velraria.protocol.message.frame.Frame4Bytes;
import com.velraria.protocol.message.frame.Frame4Short;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class VesselStatus extends DeviceBase {

    public static final short TANK_LEVEL_CODE = 7;
    public static final short FUEL_CODE = 12;
    /**
     * The STEP_5 register read starts here with count 10, so one reply fills registers 17 through
     * 26, which takes in NET_COVERED, both hours registers and both date registers.
     */
    public static final short NET_CLEANED_REGISTER = 17;
    public static final short NET_COVERED_REGISTER = 19;
    public static final short TOTAL_HOURS_REGISTER = 20;
    public static final short TIME_HOURS_REGISTER = 23;
    public static final short DATE_FIRST_REGISTER = 25;
    public static final short DATE_SECOND_REGISTER = 26;

    /**
     * The STEP_6 bit read starts at TRAVEL_PROXY for 16 bits, covering 4005 to 4020 and so all
     * three proxy bits.
     */
    public static final short TRAVEL_PROXY = 4005;

    public static final short WINCH_PROXY = 4006;

    public static final short ROPE_TENSION_PROXY = 4007;

    /**
     * The STEP_3 and STEP_7 bit read covers 24 bits from REVERSE_STATUS, 5000 to 5023, so every
     * status bit here through ALARM_STATUS is refreshed twice per cycle.
     */
    public static final short REVERSE_STATUS = 5000;
    public static final short FORWARD_STATUS = 5001;
    public static final short WINCH_UP_STATUS = 5002;
    public static final short WINCH_DOWN_STATUS = 5003;
    public static final short THRUST_BOOST_STATUS = 5004;
    public static final short THROTTLE_STATUS = 5005;
    public static final short IGNITION_STATUS = 5006;
    public static final short START_STATUS = 5007;
    public static final short ALARM_STATUS = 5008;

    /**
     * CONFIG_3024 is the pump bit: STEP_0 reads it alone, isPumpOn tests it, and its reply
     * recomputes enabled.
     */
    public static final short CONFIG_3024 = 3024;
    public static final short CONFIG_3025 = 3025;

    public static final String UNIT_AREA = " Sq M";
    public static final String UNIT_HOURS = " H";

    public static final int HISTORY_SIZE = 9;
    /**
     * STEP_8 reads four registers from NAME_REGISTER_1, 251 to 254, which getText decodes.
     */
    public static final short NAME_REGISTER_1 = 251;

    /**
     * Positions in the polling cycle; nextCommand maps each to one request, and values outside 0
     * to 8 give no request.
     */
    public static final int STEP_0 = 0;
    public static final int STEP_1 = 1;
    public static final int STEP_2 = 2;
    public static final int STEP_3 = 3;
    public static final int STEP_4 = 4;
    public static final int STEP_5 = 5;
    public static final int STEP_6 = 6;
    public static final int STEP_7 = 7;
    public static final int STEP_8 = 8;

    public static final short CMD_ONE = 1;
    public static final short CMD_70 = 70;
    public static final short CMD_16 = 16;
    public static final short CMD_24 = 24;
    public static final short CMD_4 = 4;
    public static final short CMD_12_A = 12;
    public static final short CMD_10 = 10;
    /**
     * Alarm bits 5, 11, 12, 13 and 15 fall inside the STEP_1/STEP_4 read of 70 bits from address
     * 0, along with the button bits 50 to 68.
     */
    public static final short CHARGE_PRESSURE_ALARM = 5;
    public static final short CHECK_ENGINE_ALARM = 11;
    /**
     * Several constants share values: CMD_ONE and CMD_1, CMD_4 and CMD_4_B, CMD_10 and CMD_10_B,
     * CMD_12_A, BILGE_PUMP_ALARM and FUEL_CODE. As bit or register addresses they are
     * interchangeable.
     */
    public static final short BILGE_PUMP_ALARM = 12;
    public static final short WHEEL_ALARM = 13;
    public static final short WINCH_ALARM = 15;

    public static final String CHARGE_PRESSURE_LABEL = "CHARGE\nPRESSURE";
    public static final String CHECK_ENGINE_LABEL = "CHECK\nENGINE";
    public static final String BILGE_PUMP_LABEL = "BILGE\nPUMP";
    public static final String WHEEL_LABEL = "WHEEL";
    public static final String WINCH_LABEL = "WINCH";

    public static final short NAME_REGISTER_2 = 252;
    public static final short NAME_REGISTER_3 = 253;
    public static final short NAME_REGISTER_4 = 254;

    public static final short PROGRAM_STATUS = 0;
    public static final short CMD_10_B = 10;
    public static final short IGNITION_BUTTON = 60;
    public static final short START_BUTTON = 61;
    public static final short THROTTLE_BUTTON = 62;
    public static final short WINCH_UP_BUTTON = 63;
    public static final short WINCH_DOWN_BUTTON = 64;
    public static final short FORWARD_BUTTON = 65;
    public static final short REVERSE_BUTTON = 66;
    public static final short PROGRAM_BUTTON = 67;
    public static final short ALARM_RESET_BUTTON = 68;
    public static final short CHANGE_MODE_BUTTON = 50;
    public static final short LOW_INCREASE_BUTTON = 51;
    public static final short LOW_DECREASE_BUTTON = 52;
    public static final short MID_INCREASE_BUTTON = 53;
    public static final short MID_DECREASE_BUTTON = 54;
    public static final short HIGH_INCREASE_BUTTON = 55;
    public static final short HIGH_DECREASE_BUTTON = 56;
    public static final short CMD_1 = 1;
    public static final short CMD_2 = 2;
    public static final short CMD_3 = 3;
    public static final short CMD_4_B = 4;
    /**
     * Holds the same seven second addresses that initChannels pairs with channel keys,
     * PROGRAM_STATUS included.
     */
    public static final short[] DEFAULT_CHANNELS = new short[] {
            VesselStatus.REVERSE_STATUS,
            VesselStatus.FORWARD_STATUS,
            VesselStatus.WINCH_UP_STATUS,
            VesselStatus.WINCH_DOWN_STATUS,
            VesselStatus.THROTTLE_STATUS,
            VesselStatus.PROGRAM_STATUS,
            VesselStatus.START_STATUS
    };
    /**
     * Stays within 0 to 8 through advanceStep, but buildStep can set any value.
     */
    protected int step = STEP_0;
    /**
     * Cached device name; empty means unknown, which makes getText decode the name registers again
     * and keeps STEP_8 in the cycle.
     */
    protected String text = "";
    /**
     * Keyed by button bit address; each state holds the matching status bit address.
     */
    protected HashMap<Short, ChannelState> channels = new HashMap<Short, ChannelState>();

    public VesselStatus(byte address) {
        super(address);
        initChannels();
    }

    /**
     * Assigning the field instead of calling setEnabled keeps bits and registers, because
     * setEnabled(false) would clear them, including the pump bit just loaded.
     */
    private void updateReady() {
        boolean ready = isPumpOn();
        enabled = ready;
    }

    /**
     * Sets the step without the STEP_8 skip that advanceStep applies, so building STEP_8 reads the
     * name again even when it is cached.
     */
    public Frame buildStep(int step) {
        this.step = step;
        return nextCommand();
    }

    /**
     * Always two decimals, with the default locale's decimal separator; 0.3 becomes 0.30.
     */
    protected String formatHours(Double value) {
        DecimalFormat fmt = new DecimalFormat("##0.00");
        return fmt.format(value);
    }

    // every non-zero register contributes two characters, second byte first
    protected String readAsciiText(short[] addresses) {
        StringBuffer result = new StringBuffer();
        for (short address : addresses) {
            short value = getRegister(address);
                // Zero and negative values are skipped without leaving a gap, so a blank register
                // in the middle just shortens the text.
                if (value > 0) {
                    byte[] bytes = ByteUtils.toBytes(value);
                    if (bytes != null) {
                        if (bytes.length == 2) {
                            byte b0 = bytes[0];
                            byte b1 = bytes[1];
                            result.append((char)b1);
                            result.append((char)b0);
                        }
                    }
                }
        }
        return result.toString();
    }

    /**
     * All seven channels start with enabled false, so listVisible includes each one as soon as
     * either of its bits is set.
     */
    protected void initChannels() {
        channels.put(VesselStatus.START_BUTTON,
                new ChannelState(
                        VesselStatus.START_BUTTON,
                        VesselStatus.START_STATUS,
                        false
                )
        );
        channels.put(VesselStatus.THROTTLE_BUTTON,
                new ChannelState(
                        VesselStatus.THROTTLE_BUTTON,
                        VesselStatus.THROTTLE_STATUS,
                        false
                )
        );
        channels.put(VesselStatus.PROGRAM_BUTTON,
                new ChannelState(
                        VesselStatus.PROGRAM_BUTTON,
                        VesselStatus.PROGRAM_STATUS,
                        false
                )
        );
        channels.put(VesselStatus.REVERSE_BUTTON,
                new ChannelState(
                        VesselStatus.REVERSE_BUTTON,
                        VesselStatus.REVERSE_STATUS,
                        false
                )
        );
        channels.put(VesselStatus.FORWARD_BUTTON,
                new ChannelState(
                        VesselStatus.FORWARD_BUTTON,
                        VesselStatus.FORWARD_STATUS,
                        false
                )
        );
        channels.put(VesselStatus.WINCH_UP_BUTTON,
                new ChannelState(
                        VesselStatus.WINCH_UP_BUTTON,
                        VesselStatus.WINCH_UP_STATUS,
                        false
                )
        );

        channels.put(VesselStatus.WINCH_DOWN_BUTTON,
                new ChannelState(
                        VesselStatus.WINCH_DOWN_BUTTON,
                        VesselStatus.WINCH_DOWN_STATUS,
                        false
                )
        );
    }

    /**
     * Nulls, extended replies and replies whose status differs from this device's address are
     * ignored before the command is examined.
     */
    public void onResponse(Frame request, ControlFrame response) {
        if (request != null && response != null) {
            if (!response.getExtended()) {
                if (response.getStatus() == address) {
                    // Only reply kinds 1, 4, 5 and 6 are handled. The enabled flag is recomputed
                    // only after the CONFIG_3024 bit read, and the text is announced only after
                    // the NAME_REGISTER_1 read.
                    switch (response.getCommand()) {
                        case BaseMessage.COMMAND_READ_COILS:
                            handleStatusReply(request, response);
                            // handleStatusReply has already loaded the bits, so updateReady sees
                            // the pump bit from this reply.
                            if (request.getAddress() == CONFIG_3024) {
                                updateReady();
                            }
                            break;
                        case BaseMessage.COMMAND_READ_INPUT_REGISTERS:
                            handleRegisterReply(request, response);
                            if (request.getAddress() == (VesselStatus.NAME_REGISTER_1)) {
                                notifyText();
                            }
                            break;
                        case BaseMessage.COMMAND_WRITE_SINGLE_COIL:
                            handleLevelReply(request, response);
                            break;
                        case BaseMessage.COMMAND_WRITE_SINGLE_REGISTER:
                            handleSwitchReply(request, response);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keys not created by initChannels are ignored.
     */
    public void setChannelEnabled(short channel, boolean enabled) {
        ChannelState state = channels.get(channel);
        if (state != null) {
            state.enabled = enabled;
        }
    }

    /**
     * For PROGRAM_BUTTON, paired with PROGRAM_STATUS 0, the state is listed when bit 67 or bit 0
     * is set and its enabled flag is false. HashMap iteration has no fixed order, so the states
     * come back in no particular order.
     */
    public List<ChannelState> listVisible() {
        List<ChannelState> result = new ArrayList<ChannelState>();
        Set<Short> channelKeys = channels.keySet();
        for (Short key : channelKeys) {
            ChannelState state = channels.get(key);
            if (getBit(state.address) || getBit(key)) {
                if (!state.enabled) {
                    result.add(state);
                }
            }
        }
        return result;
    }

    protected void handleStatusReply(Frame request, ControlFrame reply) {
        if (reply != null) {
            if (reply instanceof Frame1Bytes) {
                Frame1Bytes bitReply = (Frame1Bytes) reply;
                if (request != null) {
                    if (request instanceof Frame1Short) {
                        Frame1Short bitRequest = (Frame1Short) request;
                        int size = bitRequest.getValue();
                        // Bits round up to whole bytes: 70 bits need 9 bytes, 24 need 3, 16 need 2
                        // and 1 needs 1; loadBits drops the reply if the payload length differs.
                        byte length = (byte)((size + 7) / 8);
                        loadBits(bitRequest.getAddress(), length, bitReply.getPayload());
                    }
                }
            }
        }
    }

    public int getStep() {
        return step;
    }

    protected void handleRegisterReply(Frame request, ControlFrame reply) {
        if (reply != null) {
            if (reply instanceof Frame4Bytes) {
                if (request != null) {
                    if (request instanceof Frame4Short) {
                        Frame4Short frame = (Frame4Short) request;
                        Frame4Bytes frameBytes = (Frame4Bytes) reply;
                        // The request supplies the start address and register count, and the reply
                        // supplies its byte size; loadRegisters checks that the size is twice the
                        // count.
                        loadRegisters(frame.getAddress(), frame.getValue(), frameBytes.getCount(), frameBytes.getPayload());
                    }
                }
            }
        }
    }

    public void resetStep() {
        step = STEP_0;
    }

    /**
     * Sets the bit at the reply's address to the reply's flag, so a write-single-coil reply
     * updates the local copy without a new read.
     */
    protected void handleLevelReply(Frame request, ControlFrame response) {
        if (response != null) {
            if (response instanceof FlagFrame2) {
                FlagFrame2 frame = (FlagFrame2) response;
                setBit(frame.getAddress(), frame.getFlag());
            }
        }
    }

    // the text request is skipped once the text is known
    public void advanceStep() {
        // Tracing from 7: the step becomes 8, and with a cached name it goes on to 9 and is reset
        // to 0, so the cycle runs steps 0 to 7. Without a name the step stays at 8, and the next
        // call makes it 9 and then 0.
        step++;
        if (step == STEP_8) {
            if (hasText()) {
                step++;
            }
        }
        if (step >= (STEP_8 + 1)) {
            resetStep();
        }
    }

    /**
     * Stores the reply's value in the register at the reply's address, keeping the local copy in
     * step with a single-register write.
     */
    protected void handleSwitchReply(Frame request, ControlFrame response) {
        if (response != null) {
            if (response instanceof CommandFrame) {
                CommandFrame frame = (CommandFrame) response;
                setRegister(frame.getAddress(), frame.getValue());
            }
        }
    }

    /**
     * Bit reads use Frame1Short and register reads use Frame4Short, the request types that
     * handleStatusReply and handleRegisterReply accept; each frame carries this device's address
     * as its status.
     */
    public Frame nextCommand() {
        Frame request = null;
        switch (step) {
            case STEP_0: {
                request = new Frame1Short(
                        VesselStatus.CONFIG_3024,
                        CMD_ONE
                );
                request.setStatus(address);
                break;
            }
            case STEP_1:
            case STEP_4: {
                request = new Frame1Short(
                        PROGRAM_STATUS,
                        CMD_70
                );
                request.setStatus(address);
                break;
            }
            // Reads registers 1 through 12, which takes in TANK_LEVEL_CODE and FUEL_CODE.
            case STEP_2: {
                request = new Frame4Short(
                        CMD_ONE,
                        FUEL_CODE
                );
                request.setStatus(address);
                break;
            }
            case STEP_3:
            case STEP_7: {
                request = new Frame1Short(
                        VesselStatus.REVERSE_STATUS,
                        CMD_24
                );
                request.setStatus(address);
                break;
            }
            case STEP_5: {
                request = new Frame4Short(
                        NET_CLEANED_REGISTER,
                        CMD_10
                );
                request.setStatus(address);
                break;
            }
            case STEP_6: {
                request = new Frame1Short(
                        TRAVEL_PROXY,
                        CMD_16
                );
                request.setStatus(address);
                break;
            }
            case STEP_8: {
                request = new Frame4Short(
                        NAME_REGISTER_1,
                        CMD_4
                );
                request.setStatus(address);
                break;
            }
            // Any step outside 0 to 8 returns null.
            default:
                break;
        }
        return request;
    }

    /**
     * getText runs first, so the name is decoded and cached before the empty check; nothing is
     * sent without a listener or while the name is still empty.
     */
    protected void notifyText() {
        String message = getText();
        if (hasText()) {
            if (listener != null) {
                listener.onMessage(message);
            }
        }
    }

    public String getDateText() {
        String result = "";
        if (enabled) {
            // Two raw signed register values joined by a space, with no further formatting; for 5
            // and 7 the text is "5 7".
            result = "" + readRegister(DATE_FIRST_REGISTER) + " " + readRegister(DATE_SECOND_REGISTER);
        }
        return result;
    }

    public String getTimeHoursText() {
        String result = "";
        if (enabled) {
            // The time hours register is in tenths, so 125 gives "12.50 H".
            Double value = 0.1 * readRegister(TIME_HOURS_REGISTER);
            result = formatHours(value) + UNIT_HOURS;
        }
        return result;
    }

    public String getTotalHoursText() {
        String result = "";
        if (enabled) {
            // The total hours register is also in tenths, so 40 gives "4.00 H".
            Double value = 0.1 * readRegister(TOTAL_HOURS_REGISTER);
            result = formatHours(value) + UNIT_HOURS;
        }
        return result;
    }

    public String getNetCleanedText() {
        String result = "";
        if (enabled) {
            // Converts with ByteUtils.toUnsignedShort instead of readRegister's signed widening.
            short value = getRegister(VesselStatus.NET_CLEANED_REGISTER);
            int intValue = ByteUtils.toUnsignedShort(value);
            result = "" + intValue + UNIT_AREA;
        }
        return result;
    }

    public String getNetCoveredText() {
        String result = "";
        if (enabled) {
            short value = getRegister(VesselStatus.NET_COVERED_REGISTER);
            int intValue = ByteUtils.toUnsignedShort(value);
            result = "" + intValue + UNIT_AREA;
        }
        return result;
    }

    /**
     * Reads the bit whether or not the device is enabled.
     */
    public boolean isPumpOn() {
        return getBit(VesselStatus.CONFIG_3024);
    }

    public boolean isAlarmOn() {
        return getBit(VesselStatus.ALARM_STATUS);
    }

    public boolean hasText() {
        return  text != null && !text.isEmpty();
    }

    public String getText() {
        // Once a non-empty name is decoded it stays cached until clearText; while the registers
        // are all zero, each call decodes them again.
        if (!hasText()) {
            text = readAsciiText(
                    new short[] {NAME_REGISTER_1, NAME_REGISTER_2, NAME_REGISTER_3, NAME_REGISTER_4}
            );
        }
        return text;
    }

    /**
     * Empties the cache, so the next getText decodes again and advanceStep stops skipping STEP_8.
     */
    public void clearText() {
        this.text = "";
    }

    /**
     * The first set alarm bit wins, in the order 5, 11, 12, 13, 15: with bits 11 and 13 set the
     * result is the check-engine label, and with none set it is empty.
     */
    public String getAlarmName() {
        String name = "";
        if (getBit(CHARGE_PRESSURE_ALARM)) {
            name = CHARGE_PRESSURE_LABEL;
        } else if (getBit(CHECK_ENGINE_ALARM)) {
            name = CHECK_ENGINE_LABEL;
        } else if (getBit(BILGE_PUMP_ALARM)) {
            name = BILGE_PUMP_LABEL;
        } else if (getBit(WHEEL_ALARM)) {
            name = WHEEL_LABEL;
        } else if (getBit(WINCH_ALARM)) {
            name = WINCH_LABEL;
        }
        return name;
    }

    /**
     * Before the first CONFIG_3024 reply, enabled is still its initial true, so the pump bit alone
     * decides; after that the two agree unless setEnabled has changed enabled.
     */
    public boolean isReadyAndOn() {
        return enabled && isPumpOn();
    }

    /**
     * Bit 5006, refreshed by the STEP_3 and STEP_7 read.
     */
    public boolean isIgnitionOn() {
        return getBit(IGNITION_STATUS);
    }
}
