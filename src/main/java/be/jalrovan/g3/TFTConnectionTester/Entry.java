package be.jalrovan.g3.TFTConnectionTester;

/**
 * Pairs one check with its target address, runs it, prints its Y, N or skip line, and turns the
 * outcome into 0 or that check's error code.
 */
class Entry{
    private final Checks identifier;
    private final Checker checker;
    private final String address;

    public Entry(Checks identifier, Checker checker, String address){
        this.address = address;
        this.identifier = identifier;
        this.checker = checker;
    }

    public int exec(int port){
        boolean value = checker.check(address, port);
        System.out.printf("%s: %c%n", identifier, value ? 'Y' : 'N');
        // A pass yields 0, so only a failing check moves App's exit code away from 0.
        return value ? 0 : identifier.ErrorCode;
    }

    public void skip(){
        System.out.printf("%s: -%n", identifier);
    }

    /**
     * Matches the (host, port) shape of App's check methods, so each of them can be passed as a
     * method reference.
     */
    interface Checker{
        boolean check(String host, int port);
    }
}
