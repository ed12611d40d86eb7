package iscsi

/**
 * iSCSI connection specification
 * @param IPPort Portal IP and port
 * @param IQN iSCSI target name
 * @param DiscoveryUsername CHAP username for discovery
 * @param DiscoveryPassword CHAP password for discovery
 * @param LoginUsername CHAP username for login
 * @param LoginPassword CHAP password for login
 * @property IpPortAndIQN <IP and port portion> and <IQN portion> of a connection string
 */
public data class IScsiConnection(val IPPort: String,
                                  val IQN: String,
                                  val DiscoveryUsername: String,
                                  val DiscoveryPassword: String,
                                  val LoginUsername: String,
                                  val LoginPassword: String) {

  /**
   * Computed at construction; copy() recomputes it from the new IPPort and IQN.
   */
  val IpPortAndIQN: Pair<String, String> = Pair(IPPort, IQN);
}
