/*
 * Holds an integer code and a byte array, both set once by the constructor and read through
 * getters.
 */
package app.payload;

public class Packet {

    private int code = 0;
    private byte[] data = null;

    public Packet(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getCode() {
        return code;
    }
}
