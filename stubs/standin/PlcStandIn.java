/*
 * A stand-in for the net cleaner's controller (a PLC), which is not rebuilt here: a Modbus TCP
 * slave, on the j2mod package, that serves coils and registers from a state file and keeps the
 * app's writes. It has no machine logic: a coil or register changes only when it is written.
 * Run it on its own as the README says.
 */
package standin;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.util.Properties;

public class PlcStandIn implements AutoCloseable {
    public static final String STATE_FILE = "stubs/plc-state.properties";
    /** Coils 0 to 5099 and registers 0 to 255 cover every address that the app reads. */
    public static final int COILS = 5100;
    public static final int REGISTERS = 256;
    /** The device's name: two characters a register from here, the first in the low byte. */
    public static final int NAME_REGISTER = 251;

    private final SimpleProcessImage image;
    private final ModbusSlave slave;

    /**
     * Serves the state on address and port until close. Read coils and input registers, and
     * write a single coil or register: a written register is what the next read returns.
     */
    public PlcStandIn(InetAddress address, int port, Properties state) throws ModbusException {
        int unit = Integer.parseInt(state.getProperty("unit"));
        image = new SimpleProcessImage(unit);
        for (int i = 0; i < COILS; i++) {
            image.addDigitalOut(new SimpleDigitalOut(false));
        }
        for (int i = 0; i < REGISTERS; i++) {
            SimpleRegister register = new SimpleRegister(0);
            image.addRegister(register);
            image.addInputRegister(register);
        }
        for (String coil : state.getProperty("coils").split(",")) {
            setCoil(Integer.parseInt(coil.trim()), true);
        }
        for (String key : state.stringPropertyNames()) {
            if (key.startsWith("register.")) {
                setRegister(Integer.parseInt(key.substring("register.".length())),
                        Integer.parseInt(state.getProperty(key).trim()));
            }
        }
        String name = state.getProperty("name");
        for (int i = 0; i < name.length(); i += 2) {
            int high = (i + 1 < name.length()) ? name.charAt(i + 1) : 0;
            setRegister(NAME_REGISTER + i / 2, (high << 8) | name.charAt(i));
        }
        slave = ModbusSlaveFactory.createTCPSlave(address, port, 4, false);
        slave.addProcessImage(unit, image);
        slave.open();
    }

    public static Properties loadState(String path) throws IOException {
        Properties state = new Properties();
        try (Reader reader = new FileReader(path)) {
            state.load(reader);
        }
        return state;
    }

    public boolean getCoil(int address) {
        return image.getDigitalOut(address).isSet();
    }

    public void setCoil(int address, boolean on) {
        image.getDigitalOut(address).set(on);
    }

    public void setRegister(int address, int value) {
        image.getRegister(address).setValue(value);
    }

    /** Stops listening and drops the connections, as a PLC that goes off does. */
    @Override
    public void close() {
        ModbusSlaveFactory.close(slave);
    }

    /** Arguments: the port (502 when none is given) and the state file. */
    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 502;
        String stateFile = (args.length > 1) ? args[1] : STATE_FILE;
        new PlcStandIn(InetAddress.getLoopbackAddress(), port, loadState(stateFile));
        System.out.println("PLC stand-in on 127.0.0.1:" + port + " from " + stateFile + "; Ctrl-C ends it");
        Thread.currentThread().join();
    }
}
