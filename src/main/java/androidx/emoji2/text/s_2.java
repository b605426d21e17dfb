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
 * a (discrete inputs), b (coils), c (input registers) and d (holding registers). The range reads
 * throw IllegalAddressException when the range is not all there.
 */
public final class s_2 extends SimpleProcessImage {
    public final Vector a;
    public final Vector b;
    public final Vector c;
    public final Vector d;

    public s_2() {
        super();
        a = m_DigitalInputs;
        b = m_DigitalOutputs;
        c = m_InputRegisters;
        d = m_Registers;
    }

    public static void checkRange(Vector vector, int ref, int count) {
        if (ref < 0 || count < 0 || ref + count > vector.size()) {
            throw new IllegalAddressException();
        }
    }

    public final DiscreteInput[] b(int ref, int count) {
        checkRange(a, ref, count);
        DiscreteInput[] inputs = new DiscreteInput[count];
        for (int i = 0; i < count; i++) {
            inputs[i] = (DiscreteInput) a.elementAt(ref + i);
        }
        return inputs;
    }

    public final CoilValue c(int ref) {
        checkRange(b, ref, 1);
        return (CoilValue) b.elementAt(ref);
    }

    public final CoilValue[] d(int ref, int count) {
        checkRange(b, ref, count);
        CoilValue[] coils = new CoilValue[count];
        for (int i = 0; i < count; i++) {
            coils[i] = (CoilValue) b.elementAt(ref + i);
        }
        return coils;
    }

    public final RegisterArray[] e(int ref, int count) {
        checkRange(c, ref, count);
        RegisterArray[] registers = new RegisterArray[count];
        for (int i = 0; i < count; i++) {
            registers[i] = (RegisterArray) c.elementAt(ref + i);
        }
        return registers;
    }

    public final RegisterValue[] f(int ref, int count) {
        checkRange(d, ref, count);
        RegisterValue[] registers = new RegisterValue[count];
        for (int i = 0; i < count; i++) {
            registers[i] = (RegisterValue) d.elementAt(ref + i);
        }
        return registers;
    }

    public final void h(int ref, DiscreteInput input) {
        checkRange(a, ref, 1);
        a.setElementAt(input, ref);
    }
}
