package format;

/**
 * Builds file and log names from parts.
 */
public class LogFormat {

    /**
     * The number between a prefix and a suffix: concat(5, "BACKUP_", ".backup") gives
     * "BACKUP_5.backup".
     */
    public static String concat(int number, String prefix, String suffix) {
        return prefix + number + suffix;
    }
}
