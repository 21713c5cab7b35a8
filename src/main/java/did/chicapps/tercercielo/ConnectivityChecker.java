/*
 * Tells whether the device has an address that can reach other hosts by walking its network
 * interfaces, without sending any traffic.
 */
package did.chicapps.tercercielo;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class ConnectivityChecker {
    // A network is available when an interface that is up holds an address that reaches beyond
    // this device: neither loopback nor link-local
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        InetAddress address = interfaceAddress.getAddress();
                        // 127.x and ::1 addresses are loopback and 169.254.x and fe80:: addresses
                        // are link-local, so neither counts; the first other address on an up
                        // interface returns true.
                        if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                            return true;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            // The interfaces can't be read
        }
        return false;
    }
}
