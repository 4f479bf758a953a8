package state;

/**
 * When the microphone permission was last requested, in epoch milliseconds; 0 when never.
 */
public class PermissionRequest {

    public static long lastRequestTime = 0;
}
