/*
 * Plain mutable holder with public fields and no checks; either field may be null.
 */
package unnamed;

/**
 * One game log for LogUploader: its label, which the verbosity settings know, and its JSON text.
 */
public final class LogEntry2 {
    public String label;
    public String jsonData;
}
