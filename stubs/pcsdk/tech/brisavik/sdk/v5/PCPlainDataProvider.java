// Stand-in for the PC SDK's holder of data to sign (package tech.brisavik.sdk.v5), which no
// registry serves.
package tech.brisavik.sdk.v5;

public class PCPlainDataProvider {
    private final byte[] data;

    public PCPlainDataProvider(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
