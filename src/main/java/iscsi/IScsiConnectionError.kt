package iscsi

/**
 * Reported when an iSCSI connection fails
 */
public enum class IScsiConnectionError {
  /**
   * Portal is not reachable
   */
  NO_PORTAL,
  /**
   * Discovery CHAP failed
   */
  DISCOVERY_CHAP_WRONG,
  /**
   * Login CHAP failed
   */
  LOGIN_CHAP_WRONG,
  /**
   * No disk LUNs attached
   */
  NO_LUNS,
  /**
   * No LUN with given number
   */
  LUN_IS_EMPTY
}
