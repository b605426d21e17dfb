/*
 * Gives the four point tables of jamod's process image public names and adds bounds-checked reads
 * and one write on them. The fields are set to the inherited vectors themselves, so a change made
 * under either name is seen under both. Each range getter calls checkRange first and then builds a
 * new array of count entries that holds the same element objects, so changing one of them changes
 * the image. The casts expect the vectors to hold the registers package's types; any other element
 * type throws ClassCastException.
 */
package androidx.emoji2.text;

import net.wimpi.modbus.procimg.SimpleProcessImage;

import java.util.Vector;

import registers.CoilValue;
import registers.DiscreteInput;
import registers.IllegalAddressException;
import registers.RegisterArray;
import registers.RegisterValue;

/**
 * The Modbus server's process image: jamod's SimpleProcessImage, whose vectors are open here as
 * discreteInputs, coils, inputRegisters and holdingRegisters. The range reads throw
 * IllegalAddressException when the range is not all there.
 */
public final class ModbusProcessImage extends SimpleProcessImage {
    /**
     * Assigned the inherited vectors, so these refer to the same objects and are not copies.
     */
    public final Vector discreteInputs;
    public final Vector coils;
    public final Vector inputRegisters;
    public final Vector holdingRegisters;

    public ModbusProcessImage() {
        super();
        discreteInputs = m_DigitalInputs;
        coils = m_DigitalOutputs;
        inputRegisters = m_InputRegisters;
        holdingRegisters = m_Registers;
    }

    /**
     * With a vector of 10 elements, ref 8 and count 2 pass (8 + 2 = 10), but ref 9 and count 2
     * throw; count 0 with ref equal to the size passes and yields an empty range.
     */
    public static void checkRange(Vector vector, int ref, int count) {
        if (ref < 0 || count < 0 || ref + count > vector.size()) {
            throw new IllegalAddressException();
        }
    }

    public final DiscreteInput[] discreteInputRange(int ref, int count) {
        checkRange(discreteInputs, ref, count);
        // A count of 0 returns an empty array.
        DiscreteInput[] inputs = new DiscreteInput[count];
        for (int i = 0; i < count; i++) {
            inputs[i] = (DiscreteInput) discreteInputs.elementAt(ref + i);
        }
        return inputs;
    }

    public final CoilValue coil(int ref) {
        // Checked as a range of one, so ref must be below the size: ref 10 on 10 coils throws.
        checkRange(coils, ref, 1);
        return (CoilValue) coils.elementAt(ref);
    }

    public final CoilValue[] coilRange(int ref, int count) {
        checkRange(coils, ref, count);
        CoilValue[] range = new CoilValue[count];
        for (int i = 0; i < count; i++) {
            range[i] = (CoilValue) coils.elementAt(ref + i);
        }
        return range;
    }

    public final RegisterArray[] inputRegisterRange(int ref, int count) {
        checkRange(inputRegisters, ref, count);
        RegisterArray[] registers = new RegisterArray[count];
        for (int i = 0; i < count; i++) {
            registers[i] = (RegisterArray) inputRegisters.elementAt(ref + i);
        }
        return registers;
    }

    public final RegisterValue[] holdingRegisterRange(int ref, int count) {
        checkRange(holdingRegisters, ref, count);
        RegisterValue[] registers = new RegisterValue[count];
        for (int i = 0; i < count; i++) {
            registers[i] = (RegisterValue) holdingRegisters.elementAt(ref + i);
        }
        return registers;
    }

    /**
     * Only an existing slot can be replaced; the vector never grows here.
     */
    public final void setDiscreteInput(int ref, DiscreteInput input) {
        checkRange(discreteInputs, ref, 1);
        // The new object takes the place of the old one, so arrays returned earlier by
        // discreteInputRange keep the old input.
        discreteInputs.setElementAt(input, ref);
    }
}
