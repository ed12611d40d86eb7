/*
 * Answers discovery requests that arrive on a multicast group and replies to each sender with this
 * machine's chosen IPv4 address, MAC address and a fixed-length hostname. run() first calls
 * Initialize(), which waits for the active ethernet device, collects its IPv4 addresses and joins
 * the group. It then loops on receive() with a 100 ms timeout. A valid request queues its sender
 * for a burst of replies, and a timeout clears that queue. Stop(), Pause() and UnPause() are
 * called from other threads and coordinate with the loop only through the __Running, __IsPause and
 * __Paused flags.
 */
package Communication;

import Common.AtolaLogger;
import Common.Helper;
import Common.ShellHelper;

import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class MulticastServerThread extends Thread {
  public static boolean DEBUGGING_ON_WINDOWS = false;

  public static final String DEFAULT_GROUP_ADDRESS = "224.2.0.4";
  public static final int DEFAULT_GROUP_PORT = 8300;
  public static final int DEFAULT_RESPONSE_PORT = 8301;
  public static final int PING_TIMES = 10;

  private final Random rand = new Random();
  /**
   * Candidate reply source addresses, filled by FindNetworkInterfaces and CreateSocket and read by
   * FindSuitableIP.
   */
  private ArrayList<InetAddress> __LocalAddresses;

  private NetworkInterface __NetworkInterface;
  private final String __GroupAddress = DEFAULT_GROUP_ADDRESS;
  private int __GroupPort = DEFAULT_GROUP_PORT;
  private int __ResponsePort = DEFAULT_RESPONSE_PORT;
  private byte[] __MACAddress;

  private MulticastSocket __Socket;
  private InetAddress __Group;
  private boolean __Running;
  private boolean __IsPause;
  private boolean __Paused;

  public MulticastServerThread(String networkInterface) throws IOException {
    super("MulticastServerThread");
  }

  /**
   * Retries CreateSocket up to 3 times, and only on SocketException. Any other exception,
   * including one from FindNetworkInterfaces, ends initialization and is logged, which can leave
   * __Socket null or stale.
   */
  private void Initialize() {
    // Read before the socket exists, so SendResponse always has 6 bytes to copy, even when
    // GetMacBytes falls back to zeros.
    __MACAddress = GetMacBytes();
    __LocalAddresses = new ArrayList<>();

    try {
      FindNetworkInterfaces();
      int maxTries = 3;
      int tryCount = 0;
      boolean socketCreated = false;
      while ((!socketCreated) && (tryCount < maxTries)) {
        try {
          CreateSocket();
          socketCreated = true;
        } catch (SocketException ex) {
          tryCount++;
        }
      }
    } catch (Exception e) {
      AtolaLogger.WriteError(e);
    }
  }

  private void CreateSocket() throws IOException {
    __Group = InetAddress.getByName(__GroupAddress);
    // Initialize can run again from the run loop after timeouts, so the old socket is closed
    // before the port is bound again.
    if (__Socket != null) {
      __Socket.close();
    }
    __Socket = new MulticastSocket(__GroupPort);
    if (!DEBUGGING_ON_WINDOWS) {
      __Socket.setNetworkInterface(__NetworkInterface);
    }
    __Socket.joinGroup(__Group);
    if (DEBUGGING_ON_WINDOWS) {
      __LocalAddresses.add(InetAddress.getByName("127.0.0.1"));
    }
    __Socket.setTimeToLive(15);
    // The 100 ms receive timeout lets the run loop regularly check the stop, pause and link state
    // instead of blocking forever.
    __Socket.setSoTimeout(100);
  }

  private void FindNetworkInterfaces() throws SocketException {
    __NetworkInterface = null;

    // Polls once a second until an interface is found or the thread is told to stop. The sleep
    // also runs once after a match.
    while ((__NetworkInterface == null) && (!StopCondition())) {
      Enumeration<NetworkInterface> NetInterfaces = NetworkInterface.getNetworkInterfaces();
      while (NetInterfaces.hasMoreElements()) {
        NetworkInterface ni = NetInterfaces.nextElement();
        // Only the interface whose name equals the currently active eno device is considered. That
        // device is looked up again through the shell for every interface.
        if (!ni.getName().equals(NetworkHelper.FindUsedEthernetDevice())) {
          continue;
        }
        try {
          Enumeration e = ni.getInetAddresses();
          while (e.hasMoreElements()) {
            InetAddress ip = (InetAddress) e.nextElement();
            String hostAddress = ip.getHostAddress();
            // Keeps dotted addresses that contain no ':', which selects IPv4 and drops IPv6.
            if ((hostAddress.contains("."))
                    && (!hostAddress.contains(":"))) {
              __NetworkInterface = ni;
              __LocalAddresses.add(ip);
            }
          }
        } catch (NoSuchElementException e) {

        }
      }
      Helper.ThreadSleep(1000);
    }
  }

  /**
   * Packs up to 4 bytes big-endian into a non-negative long. The first byte is widened to long
   * before the shift because an int shifted left by 24 would turn negative for values of 128 and
   * above.
   */
  private static long IPToLongReverse(byte[] bytes) {
    if (bytes == null) {
      throw new IllegalArgumentException("bytes");
    }
    long result = 0;
    if (bytes.length > 0) {
      result |= (long) (bytes[0] & 0xFF) << 24;
    }
    if (bytes.length > 1) {
      result |= (bytes[1] & 0xFF) << 16;
    }
    if (bytes.length > 2) {
      result |= (bytes[2] & 0xFF) << 8;
    }
    if (bytes.length > 3) {
      result |= (bytes[3] & 0xFF);
    }
    return result;
  }

  private static byte[] LongToIPReverse(long value) {
    byte[] result = new byte[4];
    result[0] = (byte) (0xFFL & (value >> 24));
    result[1] = (byte) (0xFFL & (value >> 16));
    result[2] = (byte) (0xFFL & (value >> 8));
    result[3] = (byte) (0xFFL & value);
    return result;
  }

  private byte[] FindSuitableIP(InetAddress address) {
    String resp = ShellHelper.RunShellCommandStdOut("ping -c 1 -W 1 " + address.getHostAddress());
    if (resp.isEmpty()) {
      return null;
    }
    long ethalon = IPToLongReverse(address.getAddress());
    long suitable = 0;
    for (InetAddress ip : __LocalAddresses) {
      long candidate = IPToLongReverse(ip.getAddress());
      if (Math.abs(ethalon - suitable) > Math.abs(ethalon - candidate)) {
        suitable = candidate;
      }
    }
    if (suitable != 0) {
      return LongToIPReverse(suitable);
    }
    return null;
  }

  public void SendResponse(InetAddress address) throws IOException {
    byte[] addr = FindSuitableIP(address);
    String hostname = NetworkHelper.GetHostName();
    if (addr != null) {
      int hostnameLength = hostname.length();
      // Reply layout: bytes 0, 1 and 4 echo the request header with byte 4 set to 1. Bytes 8–11
      // hold the chosen IPv4 address, 12–17 the MAC, and 18 onward the hostname, which GetHostName
      // pads or truncates to a fixed length.
      byte[] msg = new byte[18 + hostnameLength];
      msg[0] = (byte) 0xFA;
      msg[1] = 10;
      msg[4] = 1;
      msg[8] = addr[0];
      msg[9] = addr[1];
      msg[10] = addr[2];
      msg[11] = addr[3];
      System.arraycopy(__MACAddress, 0, msg, 12, 6);
      System.arraycopy(hostname.getBytes(), 0, msg, 18, hostnameLength);

      // Binds to the chosen local address on a random port from 45109 to 47108, so the reply's
      // source address is the one advertised in the payload.
      DatagramSocket newSocket = new DatagramSocket(45109 + rand.nextInt(2000), Inet4Address.getByAddress(addr));
      DatagramPacket hi = new DatagramPacket(msg, msg.length, address, __ResponsePort);
      newSocket.send(hi);
      newSocket.close();
    }

  }

  public void run() {
    __Running = true;
    try {
      Initialize();
      int blockSize = 12;
      byte[] buf = new byte[blockSize];
      DatagramPacket recv = new DatagramPacket(buf, buf.length);

      int pingTimes = 0;
      int counter = 0;
      ArrayList<InetAddress> respondeTo = new ArrayList<>();

      // Times the 5-second interval between link rechecks.
      Stopwatch ethCheck = Stopwatch.createStarted();
      boolean wasError = false;

      while (!StopCondition()) {
        // Pause handshake: __Paused tells Pause() that the loop has parked, and clearing it after
        // the wait lets UnPause() return.
        while (__IsPause) {
          __Paused = true;
          if (StopCondition()) {
            break;
          }
          Helper.ThreadSleep(100);
        }
        if (StopCondition()) {
          break;
        }
        __Paused = false;

        try {
          if (!NetworkHelper.IsOnlyOneConnection()) {
            continue;
          }

          if (ethCheck.elapsed(TimeUnit.SECONDS) > 5) {
            ethCheck.reset();
            ethCheck.start();
            String currentEth = NetworkHelper.FindUsedEthernetDevice();
            if (!NetworkHelper.IsOnlyOneConnection()) {
              continue;
            }
            // Re-initializes only if the last receive timed out and an active device now exists,
            // so the socket is rebuilt after a link change.
            if ((!currentEth.isEmpty()) && wasError) {
              Initialize();
            }
          }

          // After a request, replies are sent on every 10th successful pass. Each send round uses
          // one of PING_TIMES rounds, so a request yields at most 10 rounds. A timeout clears
          // respondeTo and stops them early.
          if ((pingTimes > 0) && (!respondeTo.isEmpty())) {
            if (counter % PING_TIMES == 0) {
              for (InetAddress a : respondeTo) {
                try {
                  SendResponse(a);
                } catch (IOException ex) {
                  AtolaLogger.Write(ex);
                }
              }
              pingTimes--;
            }
            counter++;
          }
          __Socket.receive(recv);
          // Accepts only 12-byte packets whose byte 0 is 0xFA, byte 1 is 10 and byte 4 is 0. Byte
          // 4 distinguishes a request from a reply.
          if ((recv.getLength() == blockSize)
                  && (recv.getData()[0] == (byte) 0xFA)
                  && (recv.getData()[1] == 10)
                  && (recv.getData()[4] == 0)) {
            pingTimes = PING_TIMES;
            counter = 0;
            InetAddress addres = recv.getAddress();
            if (!respondeTo.contains(addres)) {
              respondeTo.add(addres);
            }
          }
          wasError = false;
        } catch (SocketTimeoutException e) {
          respondeTo.clear();
          wasError = true;
        }
      }
      System.out.print("Thread exits\n");
      __Socket.leaveGroup(__Group);
    } catch (Exception ex) {
      AtolaLogger.Write(ex);
    }
  }

  /**
   * Interrupts and clears __Running so StopCondition becomes true, then blocks until run()
   * returns.
   */
  public void Stop() {
    try {
      this.interrupt();
      __Running = false;
      this.join(); // Wait till thread is finished
    } catch (InterruptedException ex) {
      AtolaLogger.Write(ex);
    }
  }

  /**
   * Blocks the caller until the run loop has actually entered its pause wait.
   */
  public void Pause() {
    __IsPause = true;
    while (!__Paused) {
      Helper.ThreadSleep(10);
    }
  }

  private boolean StopCondition() {
    return (this.interrupted()) || (!__Running);
  }

  public void UnPause() {
    __IsPause = false;
    while (__Paused) {
      Helper.ThreadSleep(10);
    }
  }

  private byte[] GetMacBytes() {
    try {
      NetworkInterface network = NetworkInterface.getByName(NetworkHelper.FindUsedEthernetDevice());
      return network.getHardwareAddress();

    } catch (Exception e) {
    }
    // Six zero bytes keep the MAC field of the reply at a fixed length when the device or its
    // address cannot be read.
    return new byte[6];
  }
}
