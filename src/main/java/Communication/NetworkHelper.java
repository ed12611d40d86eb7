/*
 * Provides static helpers, backed by shell commands and java.net, for a host whose ports are named
 * eno*. It detects which port has a link, switches NetworkManager connections between the
 * static-address port eno2 and the DHCP port eno1, and reads or sets the hostname. It also stores
 * up to two IP/mask/MTU records in a sector near the end of the boot device. RefreshConnection
 * keeps the last configured device in __LastConnectedEth and compares against it, so it only
 * reconfigures when the active device changes. GetExistingIps and UpdateIPs share the on-disk
 * layout: a signature followed by 12-byte records.
 */
package Communication;

import Common.AtolaLogger;
import Common.Helper;
import Common.ShellHelper;

import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Arrays;

public class NetworkHelper {

  public static int HOST_NAME_LENGTH = 12;
  private static int IP_MASK_MTU_LENGTH = 12;
  /**
   * Fallback "ip/mask" pairs returned when no valid records are stored.
   */
  public static final String[] DEFAULT_IPS = new String[]{"10.0.0.188/255.0.0.0", "192.168.0.188/255.0.0.0"};
  public static final long OFFSET_FROM_LAST_DEVICE_SECTOR = 100;
  public static final int DEFAULT_MTU = 1500;
  public static final String ETH1_STATIC_DEVICE = "eno2";
  public static final String ETH2_DYNAMIC_DEVICE = "eno1";
  /**
   * The device configured by the last RefreshConnection. An empty value makes the next change
   * disconnect both ports first.
   */
  private static String __LastConnectedEth = "";

  private static final String IP_SIGNATURE = "DiskSense2";

  private static String GetBootDeviceName() {
    return Helper.FindBootDevice();
  }

  /**
   * Probes eno0 through eno99 and returns the first port with a matching speed line, or an empty
   * string if none has one.
   */
  public static String FindUsedEthernetDevice() {
    for (int i = 0; i < 100; i++) {
      if (IsActiveUsedEthernetDevice(i)) {
        return "eno" + i;
      }
    }
    return "";
  }

  private static boolean IsActiveUsedEthernetDevice(int number) {
    String res = ShellHelper.RunShellCommandStdOut("ethtool eno" + number + " | grep Speed");
    // Matches speeds whose text starts with "10", such as 10, 100 or 1000 Mb/s.
    return res.contains("Speed: 10");
  }

  /**
   * True when exactly one of eno1 and eno2 reports a link. This runs up to four ethtool commands.
   */
  public static boolean IsOnlyOneConnection() {
    return (IsActiveUsedEthernetDevice(1) && (!IsActiveUsedEthernetDevice(2)))
            || ((!IsActiveUsedEthernetDevice(1)) && IsActiveUsedEthernetDevice(2));
  }

  public static int GetMtu(String eth) {
    String cmd = "cat /sys/class/net/" + eth + "/mtu";
    String mtuString = ShellHelper.RunShellCommandStdOut(cmd);
    int res;
    try {
      res = new Integer(mtuString);
    } catch (Exception e) {
      // Any output that does not parse as an integer gives 1500.
      res = DEFAULT_MTU;
    }
    return res;
  }
  public static String GetHostName() {
    String hostCommand = "hostname";
    String hostName = ShellHelper.RunShellCommand(hostCommand).trim();
    hostName = GetHostnameOfFixedLength(hostName, HOST_NAME_LENGTH);
    return hostName;
  }

  /**
   * Truncates to the given length or pads with zero bytes. With a length of 12, "host" becomes
   * "host" followed by 8 NUL characters.
   */
  private static String GetHostnameOfFixedLength(String hostname, int length) {
    if (hostname.length() > length) {
      return hostname.substring(0, length);
    } else if (hostname.length() < length) {
      return new String(Arrays.copyOf(hostname.getBytes(), length));
    }
    return hostname;
  }

  public static void SetHostName(String hostName) {
    try {
      // The root filesystem is remounted read-write before the hostname is set. It is remounted
      // read-only only on the exception path.
      Helper.RemountRootRW();
      String setHostNameCommand = "hostnamectl set-hostname " + hostName;
      String setKernelHostNameCommand = "sysctl -w kernel.hostname=" + hostName;
      ShellHelper.RunShellCommand(setHostNameCommand);
      ShellHelper.RunShellCommand(setKernelHostNameCommand);
    } catch (Exception e) {
      Helper.RemountRootRO();
      AtolaLogger.WriteError(e);
    }

  }

  /**
   * Returns the hardware address as uppercase hex with no separators, for example "001A2B3C4D5E",
   * or an empty string on any failure.
   */
  public static String GetMACAddress(String eth) {
    try {
      NetworkInterface network = NetworkInterface.getByName(eth);
      byte[] mac = network.getHardwareAddress();

      StringBuilder sb = new StringBuilder();
      for (byte b : mac) {
        sb.append(String.format("%02X", b));
      }
      return sb.toString();

    } catch (Exception e) {
    }
    return "";
  }

  public static String GetIP(String eth) {
    if (eth.isEmpty()) {
      return "";
    }
    try {
      // Extracts each IPv4 address that follows "inet". If there are several, they are returned on
      // separate lines.
      String cmd = "ip -4 addr show " + eth + " |  grep -oP '(?<=inet\\s)\\d+(\\.\\d+){3}'";
      return ShellHelper.RunShellCommandStdOut(cmd).trim(); 
    } catch (Exception e) {
      return "";
    }
  }

  private static int ConvertNetmaskToCIDR(InetAddress netmask) {
    byte[] netmaskBytes = netmask.getAddress();
    int cidr = 0;
    boolean zero = false;
    for (byte b : netmaskBytes) {
      int mask = 0x80;

      for (int i = 0; i < 8; i++) {
        int result = b & mask;
        if (result == 0) {
          zero = true;
        } else if (zero) {
          throw new IllegalArgumentException("Invalid netmask.");
        } else {
          cidr++;
        }
        mask >>>= 1;
      }
    }
    return cidr;
  }

  private static void SwitchConnection(String eth, boolean doConnect) {
    if (eth.isEmpty()) {
      return;
    }
    try {
      // Disconnecting also brings the connection down. Connecting eno2 then applies the stored
      // addresses as a manual IPv4 list.
      String action = (doConnect) ? "connect" : "disconnect";
      ShellHelper.RunShellCommand("nmcli dev " + action + " " + eth);
      if (!doConnect) {
        ShellHelper.RunShellCommand("nmcli con down " + eth);
      }
      if (doConnect && eth.equals(NetworkHelper.ETH1_STATIC_DEVICE)) {
        String[] ipPairs = GetExistingIps();
        StringBuilder sb = new StringBuilder();
        for (String ipPair : ipPairs) {
          String[] pair = ipPair.split("/");
          if ((pair.length > 1)
                  && (ValidateIP(pair[0]))
                  && (ValidateNetmask(pair[1]))) {
            int cidr = ConvertNetmaskToCIDR(InetAddress.getByName(pair[1]));
            sb.append(pair[0]);                
            sb.append("/" + cidr + ",");
          }
        }
        ShellHelper.RunShellCommand("nmcli con up " + NetworkHelper.ETH1_STATIC_DEVICE);
        ShellHelper.RunShellCommand("nmcli dev mod eno2 ipv4.method manual ipv4.addresses \"" + sb +"\"");
      }
    } catch (Exception e) {
    }
  }

  /**
   * Clears the remembered device when no IP results, so the next call treats the link as new and
   * reconfigures.
   */
  public static String RefreshConnection() {
    String ip = RefreshConnection(false);
    if (ip.isEmpty()) {
      __LastConnectedEth = "";
    }
    return ip;
  }

  public static String RefreshConnection(boolean doReconnect) {
    String eth = NetworkHelper.FindUsedEthernetDevice();
    // Returns "" without changing state unless exactly one of eno1 and eno2 has a link.
    if (!IsOnlyOneConnection()) {
      return "";
    }
    if (doReconnect
            || (!eth.equals(__LastConnectedEth))) {
      // Moving to the static port stops DHCP clients and removes the auto-created Wired profile.
      // Moving to eno1 starts dhclient on it.
      if (eth.equals(NetworkHelper.ETH1_STATIC_DEVICE)) {
        ShellHelper.RunShellCommand("killall dhclient");
        DeleteWiredStaticConnection();
      } else if (eth.equals(NetworkHelper.ETH2_DYNAMIC_DEVICE)) {
        ShellHelper.RunShellCommand("dhclient " + NetworkHelper.ETH2_DYNAMIC_DEVICE);
      }

      if (__LastConnectedEth.isEmpty()) {
        SwitchConnection(NetworkHelper.ETH1_STATIC_DEVICE, false);
        SwitchConnection(NetworkHelper.ETH2_DYNAMIC_DEVICE, false);
      } else {
        SwitchConnection(__LastConnectedEth, false);
      }
      if (!eth.isEmpty()) {
        SwitchConnection(eth, true);
      }
      __LastConnectedEth = eth;
    }
    return GetIP(eth);
  }

  public static void RecreateStaticConnection() {
    String ENO2 = NetworkHelper.ETH1_STATIC_DEVICE;
    // Removes any eno2 profile first, so only the new manual profile with both default addresses
    // remains.
    DeleteAtolaStaticConnection();
    String addConnection = "nmcli con add type ethernet con-name " + ENO2
            + " ifname " + ENO2
            + " ipv4.method manual "
            + "ipv4.addresses \"192.168.0.188/24, 10.0.0.188/24\" connection.autoconnect-priority 10";
    ShellHelper.RunShellCommand(addConnection);
  }

  private static void DeleteAtolaStaticConnection() {
    // Takes the first column, the UUID, of each connection line mentioning eno2.
    String conName = ShellHelper.RunShellCommandStdOut("nmcli -f UUID,DEVICE,NAME con"
            + " | grep eno2"
            + " |  awk '{print $1}'").trim();
    if (!conName.isEmpty()) {
      ShellHelper.RunShellCommand("nmcli con del " + conName);
    }
  }

  public static void DeleteWiredStaticConnection() {
    // Like DeleteAtolaStaticConnection, but limited to lines that also contain "Wired".
    String conName = ShellHelper.RunShellCommandStdOut("nmcli -f UUID,DEVICE,NAME con"
            + " | grep Wired"
            + " | grep eno2"
            + " |  awk '{print $1}'").trim();
    if (!conName.isEmpty()) {
      ShellHelper.RunShellCommand("nmcli con del " + conName);
    }
  }

  public static String GetIpMask(String ipAddress) {
    String mask = "";
    try {
      int prefix = -1;
      NetworkInterface network = NetworkInterface.getByInetAddress(InetAddress.getByName(ipAddress));
      // The prefix of the last address listed on the owning interface wins.
      for (InterfaceAddress address : network.getInterfaceAddresses()) {
        prefix = address.getNetworkPrefixLength();
      }

      if (prefix > -1) {
        mask = maskPrefixToString(prefix);
      }
    } catch (Exception e) {
      AtolaLogger.Write(e);
    }
    return mask;
  }

  public static String maskPrefixToString(int prefix) {
    int i = (prefix == 0) ? 0 : (-1 << (32 - prefix));
    return ((i >> 24) & 0xff) + "."
            + ((i >> 16) & 0xff) + "."
            + ((i >> 8) & 0xff) + "."
            + (i & 0xff);
  }

  public static long GetIpAddresSectorNumber(String bootDeviceName) {
    // Sysfs reports the size in 512-byte sectors, and the settings sector lies 100 sectors before
    // the end.
    return Integer.parseInt(ShellHelper.RunShellCommandFull("cat /sys/block/" + bootDeviceName + "/size")
            .Output()
            .trim()) - OFFSET_FROM_LAST_DEVICE_SECTOR;
  }

  public static Boolean ValidateIP(String address) {
    String PATTERN = "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
    // Requires four dotted octets from 0 to 255 and rejects 0.0.0.0.
    return (address.matches(PATTERN))
            && (!address.equals("0.0.0.0"));
  }

  public static Boolean ValidateNetmask(String address) {
    String PATTERN = "(254|252|248|240|224|192|128)\\.0\\.0\\.0" +
            "|255\\.(254|252|248|240|224|192|128|0)\\.0\\.0" +
            "|255\\.255\\.(254|252|248|240|224|192|128|0)\\.0" +
            "|255\\.255\\.255\\.(254|252|248|240|224|192|128|0)";
    return (address.matches(PATTERN));
  }

  public static String[] GetExistingIps() {
    StringBuilder storedIps = new StringBuilder();
    int signatureLength = IP_SIGNATURE.getBytes().length;
    try (RandomAccessFile file = Helper.GetBootDeviceFile()) {
      file.seek(GetIpAddresSectorNumber(GetBootDeviceName()) * 512);
      // Reads the signature plus two 12-byte records. Each record holds a 4-byte IP, a 4-byte mask
      // and 4 bytes this method ignores.
      byte[] byteBuffer = new byte[signatureLength + IP_MASK_MTU_LENGTH * 2]; // Save place for 2 IPs
      file.read(byteBuffer);
      String readSignature = new String(Arrays.copyOfRange(byteBuffer, 0, signatureLength));
      if (!readSignature.equals(IP_SIGNATURE)) {
        return DEFAULT_IPS;
      }

      for (int i = 0; i < 2; i++) {
        byte[] ipMaskMtu = Arrays.copyOfRange(byteBuffer, signatureLength + i * IP_MASK_MTU_LENGTH, signatureLength + (i + 1) * IP_MASK_MTU_LENGTH);
        String ip = InetAddress.getByAddress(Arrays.copyOfRange(ipMaskMtu, 0, 4)).getHostAddress();
        String mask = InetAddress.getByAddress(Arrays.copyOfRange(ipMaskMtu, 4, 8)).getHostAddress();
        if (!ValidateNetmask(mask)) {
          mask = "255.0.0.0";
        }
        if (ValidateIP(ip)) {
          storedIps.append(ip);
          storedIps.append("/");
          storedIps.append(mask);
          storedIps.append("\n");
        }
      }
    } catch (Exception e) {

    }
    String ipsString = storedIps.toString().trim();
    if (ipsString.isEmpty()) {
      // A missing signature, a read failure or no valid records all return DEFAULT_IPS.
      return DEFAULT_IPS;
    }
    return ipsString.split("\n");
  }

  public static void UpdateIPs(String[] ipAddresses, int mtu) {
    try (RandomAccessFile file = Helper.GetBootDeviceFile()) {
      long ipSettingsPosition = GetIpAddresSectorNumber(GetBootDeviceName()) * 512;
      file.seek(ipSettingsPosition);
      byte[] bytes = new byte[512];
      Arrays.fill(bytes, (byte) 0);
      file.write(bytes);
      file.seek(ipSettingsPosition);
      file.writeBytes(IP_SIGNATURE);
      for (String ipmask : ipAddresses) {
        String[] parms = ipmask.split("/");
        // Entries that do not split into exactly ip/mask are skipped. A failing entry is logged
        // and the loop continues with the next one.
        if (parms.length == 2) {
          try {
            InetAddress addr = InetAddress.getByName(parms[0]);
            InetAddress mask = InetAddress.getByName(parms[1]);
            file.write(addr.getAddress());
            file.write(mask.getAddress());

            byte[] mtuBytes = Helper.ConvertToBytes(mtu);
            file.write(mtuBytes);

            AtolaLogger.WriteInfo("IP stored: " + addr.getHostAddress() + " | " + mask.getHostAddress() + " | " + mtu);
          } catch (Exception e) {
            AtolaLogger.WriteError(e);
          }
        }
      }
    } catch (Exception e) {
      AtolaLogger.Write(e);
    }
  }
}
