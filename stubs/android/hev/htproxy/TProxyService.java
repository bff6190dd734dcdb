// Stand-in for the native tun-to-SOCKS engine (hev-socks5-tunnel's JNI class), which is native
// code for the device and can't load on the JVM. It reads no packets: it only keeps what the VPN
// service hands it, so that a run can see the hand-over.
package hev.htproxy;

public final class TProxyService {
  /** The engine's config file and the tunnel's descriptor while started; null and -1 when stopped. */
  public static volatile String configPath;
  public static volatile int tunFd = -1;

  private TProxyService() {}

  public static void TProxyStartService(String configPath, int fd) {
    TProxyService.configPath = configPath;
    tunFd = fd;
  }

  public static void TProxyStopService() {
    configPath = null;
    tunFd = -1;
  }
}
