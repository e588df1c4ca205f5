/*
 * Holds three public mutable static strings; each is null until assigned.
 */
package unnamed;

public final class AppConfig {
    public static String prefsName;
    public static String keyName;
    public static String valueName;
}
