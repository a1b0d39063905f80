/*
 * Stand-in for the app's VPN servers, which can't be had here: listens on TCP port 443 of the
 * loopback addresses that VPNManager lists and answers each line with "OK " and the line.
 * Run: java stubs/VpnServer.java
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class VpnServer {
    public static void main(String[] args) throws IOException {
        for (String address : new String[] {"127.0.0.1", "127.0.0.2", "127.0.0.3"}) {
            ServerSocket server = new ServerSocket(443, 50, InetAddress.getByName(address));
            new Thread(() -> accept(server)).start();
        }
        System.out.println("listening on port 443");
    }

    static void accept(ServerSocket server) {
        try {
            while (true) {
                Socket client = server.accept();
                new Thread(() -> answer(client)).start();
            }
        } catch (IOException e) {
            System.err.println(e);
        }
    }

    static void answer(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = client.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                out.write(("OK " + line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException ignored) {
            // The client went away.
        }
    }
}
