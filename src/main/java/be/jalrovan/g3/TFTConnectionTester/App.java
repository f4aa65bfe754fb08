/*
 * Runs a fixed chain of network diagnostics and reports each one as Y or N on standard output. The
 * chain goes from a local IPv4 address, through ping, HTTPS and DNS checks against the internet
 * and the server, to fetching the first TFTP block of a file. check queues seven Entry objects in
 * order, runs them until the first failure, marks the rest as skipped, and exits with that
 * failure's code. Every check method has the (host, port) shape of Entry.Checker so it can be
 * passed as a method reference, though several ignore one or both arguments.
 */
package be.jalrovan.g3.TFTConnectionTester;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class App
{
    private static final int TIMEOUT_MILLISECONDS = 5000; //5 seconds
    /**
     * Each target below can be overridden with a -D system property; the second argument of
     * getProperty is the default.
     */
    private static final String TEST_INET_IP = System.getProperty("test.inet.ip", "1.1.1.1");
    private static final String TFTP_SRV_ADDR = System.getProperty("tftp.srv.addr", "images.example");
    /**
     * Passed as the port to every entry, but canReachServer sends to this constant directly rather
     * than to its port argument.
     */
    private static final int TFTP_SRV_PORT = 69;
    private static final String ETHERNET_ADAPTER_NAME = System.getProperty("ethernet.adapter.name", "eth0");

    /**
     * Read request: opcode 1, file netboot.img, mode octet and a blksize option of 65464, each
     * string null-terminated. If the server accepts the option, a full first data block carries
     * 65464 payload bytes.
     */
    private static final byte[] TFTP_RRQ_DATA = String.format("\0\1netboot.img\0octet\0blksize\0%d\0", 65464).getBytes();
    /**
     * ACK opcode 4 for block 0, which acknowledges the server's option reply so that it starts
     * sending block 1.
     */
    private static final byte[] TFTP_ACK_DATA = "\0\4\0\0".getBytes();

    public static void main( String[] args )
    {
        try {
            check(TFTP_SRV_ADDR, TEST_INET_IP, TFTP_SRV_PORT);
        } catch (Exception ex){
            // Any exception that escapes the checks is printed, and the process ends with status
            // 1.
            System.err.println(ex);
            System.exit(1);
        }
    }

    private static void check(String serverAddress, String testInternetAddress, int port){
        ArrayDeque<Entry> queue = new ArrayDeque<>(
                List.of(
                        new Entry(Checks.INET_ADDR, App::hasIPv4Address, testInternetAddress),
                        new Entry(Checks.INET_PING, App::canPingInternet, testInternetAddress),
                        new Entry(Checks.INET_CONN, App::canReachInternet, testInternetAddress),
                        new Entry(Checks.INET_NAME, App::canResolveDomain, serverAddress),
                        new Entry(Checks.SERV_PING, App::canPingServer, serverAddress),
                        new Entry(Checks.TFTP_CONN, App::canReachServer, serverAddress),
                        new Entry(Checks.TFTP_FILE, App::canRetrieveFirstBlock, serverAddress)
                ));
        // the exit code is the error code of the first failed check; remaining checks are skipped
        int result = 0;
        while (!queue.isEmpty()){
            Entry entry = queue.pop();
            // result starts at 0 and each exec returns 0 or a positive code, so it stays 0 until
            // the first failure and then holds exactly that code.
            result += entry.exec(port);
            if (result > 0) break;
        }
        // Remaining entries are printed with "-" so every check still appears in the output.
        while (!queue.isEmpty())
            queue.pop().skip();
        System.exit(Math.max(result, 0));
    }

    private static boolean hasIPv4Address(String host, int port){
        NetworkInterface eth0;
        try {
            // Looks up the adapter named by ethernet.adapter.name (default eth0); the host and
            // port arguments are unused.
            eth0 = NetworkInterface.getByName(ETHERNET_ADAPTER_NAME);
        }
        catch (SocketException e) { return false; }
        // A missing adapter counts as a failed check rather than an error.
        if (eth0 == null) return false;
        var inets = eth0.getInetAddresses();
        while(inets.hasMoreElements()) {
            var inet = inets.nextElement();
            if(inet instanceof Inet4Address) {
                return true;
            }
        }
        return false;
    }

    private static boolean canReachInternet(String host, int port){
        URL url;
        try {
            // A host that cannot form a valid https URI fails here without any network access.
            url = new URI("https://" + host).toURL();
        } catch (MalformedURLException | URISyntaxException e) {
            return false;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
            // Success only needs the connection to be set up within the 5-second timeout; no
            // request body or response is read.
            connection.connect();
            return true;
        }
        catch (IOException ignored) {
            return false;
        }
    }

    private static boolean canResolveDomain(String host, int port){
        try {
            // Any host that resolves passes; the resolved address itself is discarded.
            return InetAddress.getByName(host) != null;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    private static boolean canPingInternet(String host, int port){
        return canPing(host);
    }

    private static boolean canPingServer(String host, int port) {
        return canPing(host);
    }

    private static boolean canReachServer(String host, int port){
        InetAddress addr;
        try {
            addr = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return false;
        }
        byte[] empty = "".getBytes();
        try (DatagramSocket udpSocket = new DatagramSocket())
        {
            // The send below needs no reply, so this timeout never comes into play; the check
            // passes whenever the empty datagram can be handed to the socket.
            udpSocket.setSoTimeout(TIMEOUT_MILLISECONDS);
            DatagramPacket udpEmptyPacket = new DatagramPacket(empty, empty.length, addr, TFTP_SRV_PORT);
            udpSocket.send(udpEmptyPacket);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean canRetrieveFirstBlock(String host, int port){
        InetAddress addr;
        try {
            addr = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return false;
        }
        try (DatagramSocket tftpSocket = new DatagramSocket())
        {
            tftpSocket.setSoTimeout(TIMEOUT_MILLISECONDS);
            DatagramPacket tftpRRQPacket = new DatagramPacket(TFTP_RRQ_DATA, TFTP_RRQ_DATA.length, addr, port);
            tftpSocket.send(tftpRRQPacket);

            // A zero-length buffer keeps none of the server's first reply; only the port it came
            // from is used below.
            byte[] tftpOptionAck = new byte[0];
            DatagramPacket tftpOptionAckPacket = new DatagramPacket(tftpOptionAck, tftpOptionAck.length);
            tftpSocket.receive(tftpOptionAckPacket);

            // The acknowledgement goes to the port the reply came from, because the transfer
            // continues on that port rather than on port 69.
            DatagramPacket tftpACKPacket = new DatagramPacket(TFTP_ACK_DATA, TFTP_ACK_DATA.length, addr, tftpOptionAckPacket.getPort());
            tftpSocket.send(tftpACKPacket);

            byte[] tftpData = new byte[65536];
            DatagramPacket tftpDataPacket = new DatagramPacket(tftpData, tftpData.length);
            tftpSocket.receive(tftpDataPacket);
            // 65468 is the 4-byte header (opcode and block number) plus 65464 payload bytes, so
            // only a full first block of the requested size passes.
            return tftpDataPacket.getLength() == 65468;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean canPing(String host){
        try {
            Process process = new ProcessBuilder("ping", host, "-c1").start();

            // All output is read before waitFor, so ping cannot stall on a full output pipe.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            List<String> lines = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null)
                lines.add(line);

            int exitCode = process.waitFor();
            if (exitCode != 0)
                return false;

            // Example: from "1 packets transmitted, 1 received, 0% packet loss" the regex captures
            // 1, which is above 0, so the ping passes. A missing summary line leaves an empty
            // string, which does not match.
            String result = lines.stream().filter(x -> x.contains("packet loss")).findFirst().orElse("");
            Matcher received = Pattern.compile("(\\d+) (packets )?received").matcher(result);
            return received.find() && Integer.parseInt(received.group(1)) > 0;
        }
        catch (IOException | InterruptedException e) { return false; }
    }
}
