/*
 * Keeps the server list as parallel static arrays, where one index picks a server's name, IP and
 * flag.
 */
package app.superfast;

/**
 * The server list: index i of each array refers to the same server. The addresses are this
 * machine's, where the stand-in server (stubs/VpnServer.java) answers.
 */
public class VPNManager {
    public static String[] Server_NameS = {"United States", "Germany", "Japan"};
    public static String[] Server_IPS = {"127.0.0.1", "127.0.0.2", "127.0.0.3"};
    /**
     * Flag drawable ids, in the same order as the names and addresses.
     */
    public static int[] FlagIds = {R.drawable.flag_us, R.drawable.flag_de, R.drawable.flag_jp};
    /** Filled by Activity_Main with the profile UUID of each server. */
    public static String[] Server_UUIDS;
}
