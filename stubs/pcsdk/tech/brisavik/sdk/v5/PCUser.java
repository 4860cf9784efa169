// Stand-in for the PC SDK's user (package tech.brisavik.sdk.v5), which no registry serves: a user
// id with a P-256 key pair whose private key stays encrypted until PCUsersManager.activate.
package tech.brisavik.sdk.v5;

public class PCUser {
    final String userId;
    final byte[] publicKey;
    final byte[] salt;
    final byte[] encryptedPrivateKey;
    byte[] privateKey;

    PCUser(String userId, byte[] publicKey, byte[] salt, byte[] encryptedPrivateKey) {
        this.userId = userId;
        this.publicKey = publicKey;
        this.salt = salt;
        this.encryptedPrivateKey = encryptedPrivateKey;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isActivated() {
        return privateKey != null;
    }

    @Override
    public String toString() {
        return "PCUser{" + userId + (isActivated() ? ", activated}" : "}");
    }
}
