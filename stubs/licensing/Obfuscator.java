// Stand-in for the Google Play licensing library (LVL, repackaged), which is not served: how a policy
// hides what it stores.
package licensing;

public interface Obfuscator {
}
