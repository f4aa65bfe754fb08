/*
 * Lists the seven checks in the order App runs them, each with a distinct power-of-two exit code.
 */
package be.jalrovan.g3.TFTConnectionTester;

enum Checks{
    INET_ADDR((byte)1),
    INET_PING((byte)2),
    INET_CONN((byte)4),
    INET_NAME((byte)8),
    SERV_PING((byte)16),
    TFTP_CONN((byte)32),
    TFTP_FILE((byte)64);

    public final byte ErrorCode;

    private Checks(byte errorValue){
        ErrorCode = errorValue;
    }
}
