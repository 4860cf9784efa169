// Stand-in for the PC SDK's base error (package tech.brisavik.sdk.v5), which no registry serves:
// only what the KYC library calls.
package tech.brisavik.sdk.v5.utils;

public abstract class PCAbstractError {
    private final int type;

    protected PCAbstractError(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public abstract String getMessage();
}
