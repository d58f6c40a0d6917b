// Stand-in for the Google Play licensing library (LVL, repackaged), which is not served: decides access
// from the licence server's responses.
package licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    void processServerResponse(int response);

    boolean allowAccess();
}
