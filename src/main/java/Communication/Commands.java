/*
 * Defines the command names used by the communication layer as string constants, one per
 * operation, so every class that sends or checks a command refers to the same code. Each field is
 * a public static final String set from a literal, which makes it a compile-time constant. The
 * Java compiler copies such values into every class that uses them, so a changed code only takes
 * effect in classes that are recompiled. The class holds no state and has no methods.
 */
package Communication;

public final class Commands {
    /**
     * Renaming a field changes only Java source, but changing its string value changes the code
     * itself. Every party that compares against that code has to share the new value.
     */
    public static final String INITIALIZE_DRIVES_CONFIGURATION = "IDC";
    public static final String CHANGE_ROOT_PASSWORD = "CRP";
    /**
     * ABORT_OPERATION ("AO") and CANCEL_ABORT_OPERATION ("CAO") are distinct codes. A check
     * written with endsWith or contains would treat "CAO" as "AO", so only a whole-string
     * comparison keeps them apart.
     */
    public static final String ABORT_OPERATION = "AO";
    public static final String CANCEL_ABORT_OPERATION = "CAO";
    public static final String GET_STATUS_FOR_MONITOR = "GSFM";
    public static final String IDENTIFY_DEVICE = "ID";
    public static final String SELECT_FILE_ON_SOURCE = "SELIFOS";
    public static final String OPEN_EXISTING_FILE_ON_TARGET = "OEFOT";
    public static final String OPEN_EXISTING_EWF_FILE_ON_TARGET = "OEEFOT";
    public static final String CREATE_OR_PREALLOCATE_FILE_ON_TARGET = "COPFOT";
    public static final String CREATE_EWF_ON_TARGET = "CEWFOT";
    public static final String CHECK_FILE_ON_TARGET_CHANGED = "CFOTC";
    public static final String GET_FREE_SPACE_EXFAT = "GFSE";
    public static final String WRITE_TO_REPORT_NEAR_FILE = "WTRNF";
    public static final String CHECK_EXFAT_FILE_EXISTS = "CEFE";
    /**
     * The four exFAT format codes share one stem: FDEF, AFDEF, PFDEF and FDEFD. "FDEF" is
     * contained in all four, so a substring test on it matches every one of them.
     */
    public static final String FORMAT_DRIVE_EX_FAT = "FDEF";
    public static final String ABORT_FORMAT_DRIVE_EX_FAT = "AFDEF";
    public static final String PROGRESS_FORMAT_DRIVE_EX_FAT = "PFDEF";
    public static final String FORMAT_DRIVE_EX_FAT_DEBUG = "FDEFD";
    public static final String IS_EWF_IFOT_CORRUPTED = "IEWFIC";
    public static final String GET_EWF_IFOT_SAVE = "GEWFIS";
    public static final String REPAIR_EWF_IFOT = "REWFI";
    public static final String CLOSE_EWF_IFOT = "CEWI";
    public static final String GET_EWF_METADATA = "GEWFM";
    /**
     * The seven L01 values all begin with the characters L01, including the one held by the field
     * named LO1_REMOVE_FILE. L01CD is a prefix of L01CDE, so telling them apart needs an exact
     * match.
     */
    public static final String L01_CREATE_FILE = "L01CF";
    public static final String L01_CHECK_DIRECTORY_EXISTS = "L01CDE";
    public static final String L01_CREATE_DIRECTORY = "L01CD";
    public static final String L01_GET_FILE_SIZE = "L01GFS";
    public static final String LO1_REMOVE_FILE = "L01RF";
    public static final String L01_WRITE_FILE = "L01WF";
    public static final String L01_SET_HASHES_TO_FILE = "L01SHF";
    public static final String UNLOCK_VERACRYPT_VOLUME = "UVV";
    public static final String CANCEL_UNLOCK_VERACRYPT_VOLUME = "CUVV";
    public static final String LIST_FILES_ON_TARGET = "LFOT";
    public static final String SET_CHANNEL_MODE = "SCM";
    public static final String PROCESS_ATA_COMMAND = "PAC";
    public static final String PROCESS_ATA_COMMAND_48 = "PAC48";
    public static final String PROCESS_ATA_COMMAND_WITH_UNKNOWN_TRANSFER_SIZE = "PACWUTS";
    public static final String READ_BYTE = "RB";
    public static final String READ_SECTOR_DIRECT = "RSD";
    public static final String READ_STATUS = "RS";
    public static final String READ_STATUS_IMMEDIATE = "RSI";
    public static final String READ_WORD = "RW";
    /**
     * RESET is the single letter "R", which is the first character of many other codes such as RB,
     * RS, RSD, RSI and RW. Any prefix-based match on "R" would catch all of them.
     */
    public static final String RESET = "R";
    public static final String HARD_RESET = "HR";
    public static final String INIT_CHANNEL = "IC";
    public static final String WRITE_BYTE = "WB";
    public static final String WRITE_SECTOR_DIRECT = "WSD";
    public static final String WRITE_WORD = "WW";
    /**
     * VERIFY_SECTORS uses "SVC", which is not built from the initials of its field name, so
     * searching the values by those initials does not find it.
     */
    public static final String VERIFY_SECTORS = "SVC";
    public static final String IS_DEVICE_ATTACHED = "IDA";
    /**
     * WRITE_SECTORS and READ_SECTORS_TIMEOUT hold the digit strings "9" and "2". They are still
     * Strings, so comparing them with the int 9 or the char '9' never matches; for example,
     * "9".equals('9') is false.
     */
    public static final String WRITE_SECTORS = "9";
    public static final String READ_SECTORS_TIMEOUT = "2";
    public static final String GET_STATUS_FAKE_BADS = "STATFBAD";
    public static final String MAKE_FAKE_BADS = "MFBAD";
    public static final String ACTIVATE_FAKE_BADS = "AFBAD";
    public static final String CLEAR_FAKE_BADS = "CFBAD";
    public static final String DEACTIVATE_FAKE_BADS = "DFBAD";
    public static final String ERASE_WITH_PATTERN = "SEWP";
    public static final String GET_LAST_SECTOR_FOR_HEX_VIEWER = "GLSFHV";
    /**
     * SWITCH_COMPRESSION repeats its field name as its value. LOAD_STRINGS, SET_NUMBER_FORMAT,
     * TRIM, IS_DISKSENSE_2 and the START, STOP, SUSPEND and RESUME _FILE_PROCESS codes do the
     * same, unlike the abbreviated codes around them.
     */
    public static final String SWITCH_COMPRESSION = "SWITCH_COMPRESSION";
    /**
     * The GPIO values GW, GR, GBO, GEO and GUS start with G, but so do unrelated codes such as GSI
     * and GCU. A leading G alone does not single out this group.
     */
    public static final String GPIO_BULK_WRITE = "GW";
    public static final String GPIO_BULK_READ = "GR";
    public static final String GPIO_BEGIN_OPERATION = "GBO";
    public static final String GPIO_END_OPERATION = "GEO";
    public static final String GPIO_GET_LAST_UNIT_STATE = "GUS";
    /**
     * The COM get and set codes differ by one letter; for example, CGBR reads the baud rate and
     * CSBR sets it. COM_READ "CR" is also a prefix of COM_READ_BYTES "CRB".
     */
    public static final String COM_IS_OPEN = "CIO";
    public static final String COM_GET_RECEIVED_BYTES_THRESHOLD = "CGRBT";
    public static final String COM_SET_RECEIVED_BYTES_THRESHOLD = "CSRBT";
    public static final String COM_GET_BAUD_RATE = "CGBR";
    public static final String COM_SET_BAUD_RATE = "CSBR";
    public static final String COM_GET_PORT_NAME = "CGPN";
    public static final String COM_SET_PORT_NAME = "CSPN";
    public static final String COM_OPEN = "CO";
    public static final String COM_CLOSE = "CC";
    public static final String COM_READ = "CR";
    public static final String COM_WRITE = "CW";
    public static final String COM_READ_BYTES = "CRB";
    public static final String COM_WRITE_BYTES = "CWB";
    public static final String COM_DATA_RECEIVED = "CDR";
    public static final String LOG_GET_LAST_RECORDS = "LGLR";
    public static final String MEDIA_SCAN_START = "MS_START";
    public static final String MEDIA_SCAN_END = "MS_END";
    public static final String MEDIA_SCAN_FLUSH_RESULTS = "MS_FR";
    public static final String START_COMPARING = "START_COMP";
    public static final String STOP_COMPARING = "STOP_COMP";
    public static final String FLUSH_COMPARING_RESULTS = "F_COMP_R";
    /**
     * FLUSH_CALCULATE_HASH_RESULTS (F_CALC_HASH_RES) and FLUSH_CALCULATE_HASH_SEGMENTED
     * (F_CALC_HASH_SEG) share the F_CALC_HASH_ stem. They differ only in the last three
     * characters.
     */
    public static final String START_CALCULATE_HASH = "START_CALC_HASH";
    public static final String FLUSH_CALCULATE_HASH_RESULTS = "F_CALC_HASH_RES";
    public static final String GET_CALCULATE_HASH_CHECKSUM = "GET_CALC_HASH_CHECKSUM";
    public static final String FLUSH_CALCULATE_HASH_SEGMENTED = "F_CALC_HASH_SEG";
    public static final String STOP_CALCULATE_HASH_SEGMENTED = "STOP_CALC_HASH_SEG";
    public static final String SEND_BLOCK_OF_SEGMENTS = "SBOS";
    public static final String START_SEGMENTED_HASH_VERIFICATION = "START_VER_SEG_HASH";
    public static final String ADD_SEGMENT_TO_VERIFY = "ADD_SEG_TO_VER";
    public static final String GET_VERIFYING_SEGMENT_CHECKSUM = "GET_VER_SEG_CHECKSUM";
    public static final String START_FILE_PROCESS = "START_FILE_PROCESS";
    public static final String STOP_FILE_PROCESS = "STOP_FILE_PROCESS";
    public static final String SUSPEND_FILE_PROCESS = "SUSPEND_FILE_PROCESS";
    public static final String RESUME_FILE_PROCESS = "RESUME_FILE_PROCESS";
    public static final String FLUSH_FILE_PROCESS = "F_FILE_PROCESS";
    public static final String SEND_FILE_RANGES_FILE_PROCESS = "SEND_FILE_RANGES_FILE_PROCESS";
    public static final String START_WRITE_WORKER = "START_WW";
    public static final String PUT_BLOCK_IN_WRITING_QUEUE = "PBIWQ";
    public static final String FLUSH_WRITING_RESULTS = "FLUSH_WW_RES";
    public static final String STOP_WRITE_WORKER = "STOP_WW";
    public static final String RUN_SH_COMMANDS = "RSC";
    public static final String COMPARE_BLOCK_WITH_PATTERN = "CBWP";
    public static final String START_FILL_ERASER = "START_FE";
    public static final String STOP_FILL_ERASER = "STOP_FE";
    public static final String START_FORMAT_NVM = "START_FNVM";
    public static final String STOP_FORMAT_NVM = "STOP_FNVM";
    public static final String START_SANITIZE_NVM = "START_SNVM";
    public static final String FLUSH_FILL_ERASER_RESULTS = "F_FE_R";
    public static final String GET_CONNECTED_USER = "GCU";
    public static final String GET_SERVER_INFORMATION = "GSI";
    public static final String DS2_GET_STATIC_IP_CARD_INFO = "GSICI";
    public static final String SET_SERVER_HOSTNAME = "SSHN";
    public static final String RESET_SERVER_SOCKETS = "RSS";
    public static final String SEND_LARGE_DATA = "SLD";
    public static final String FLUSH_SIGNATURE_FINDER_RESULTS = "F_SF_R";
    public static final String CLEAR_FILL_ERASE_BUFFER = "C_FE_B";
    public static final String JUST_SEND_BYTES = "JSB";
    public static final String FREE_ALL_COPY_BUFFERS = "FACB";
    public static final String READ_NATIVE_MAX_ADDRESS = "RNMA";
    public static final String READ_ACCESSIBLE_MAX_ADDRESS = "RAMA";
    public static final String READ_SMART = "RSMART";
    public static final String SMART_STATUS = "SSTATUS";
    public static final String MAKE_BAD = "MB";
    public static final String TRIM = "TRIM";
    public static final String SET_MAX_ADDRESS = "SMA";
    public static final String READ_VERIFY = "RVERIFY";
    public static final String READ_SECTOR_MEDIA_CHECK = "RSMC";
    public static final String READ_VERIFY_MEDIA_CHECK = "RVMC";
    public static final String WAIT_READY = "WAITRDY";
    public static final String SCSI_START_STOP_UNIT = "SCSISU";
    public static final String SWITCH_PORT_INTERRUPTS = "SPI";
    public static final String CHECK_DEVICE_ATTACHED_FOR_ALL = "CDAFA";
    public static final String SHOW_BUFFERS = "SB";
    public static final String GET_PORT_CALIBRATION = "GPT";
    public static final String GET_SYSTEM_DIAGNOSTIC_INFORMATION = "GSDI";
    /**
     * The IMAGING_ fields have values with no shared prefix (FNB, BP, WE, MJ, IFL), so the group
     * cannot be recognised from the code string. IMAGING_FINISHED "IF" is also a prefix of IFL,
     * IFA and IFE.
     */
    public static final String IMAGING_FIND_NEXT_BLOCK = "FNB";
    public static final String IMAGING_BLOCK_PROCESSED = "BP";
    public static final String IMAGING_IS_IMAGER_CONNECTED = "IIIC";
    public static final String IMAGING_WRITE_ERROR = "WE";
    public static final String IMAGING_NOTIFY_GROWING_PROGRESS = "NGP";
    public static final String IMAGING_ON_DIRECTION_CHANGED = "ODC";
    public static final String IMAGING_ON_JUMP = "OJ";
    public static final String IMAGING_ON_PROCEED_TO_NEXT_PASS = "OPTNP";
    public static final String IMAGING_FLUSH_LOGS = "IFL";
    public static final String IMAGING_FLUSH_ARTIFACTS = "IFA";
    public static final String IMAGING_STOP_ARTIFACTS = "ISA";
    public static final String IMAGING_STOP_SIGNATURES = "ISS";
    public static final String VALIDATE_REGULAR_EXPRESSIONS = "VRE";
    public static final String IMAGING_MANUAL_JUMP = "MJ";
    public static final String IMAGING_WRITE_REMOTE_TARGETS = "WRT";
    public static final String START_IMAGING = "SI";
    public static final String IMAGING_PREPARE = "IP";
    public static final String IMAGING_PAUSE = "IPAUSE";
    public static final String IMAGING_BEGIN_STOP = "IBS";
    public static final String IMAGING_FINISHED = "IF";
    public static final String IMAGING_IS_SECTOR_PROCESSED = "IISP";
    public static final String IMAGING_APPLY_SETTINGS_ON_SERVER = "ASS";
    public static final String IMAGING_GET_SPEED_STATS = "IGSS";
    public static final String IMAGING_BITLOCKER_GUID_FOUND = "IBGF";
    public static final String SWITCH_SERVER_LOGGING = "SSL";
    public static final String CHECK_SERVER_LOGGING = "CSL";
    public static final String SET_DEVICE_FAMILY = "SDF";
    public static final String GET_SMART_TABLE_HOLDER = "GSTH";
    public static final String GET_NVME_SMART_TABLE = "GNST";
    public static final String GET_NVME_SANITIZE_LOG = "GNVMSL";
    public static final String GET_NVME_STATUS_REGISTERS = "GNVMSR";
    public static final String GET_NVME_TEMPERATURE_TRESHOLD_FEATURE = "GNVMTF";
    public static final String GET_SMART_TEMPERATURE_HISTORY = "GSTMP";
    public static final String GET_SMART_ATTRIBUTE_NAME = "GSAN";
    public static final String ARTIFACTS_FINDER_START = "AFS";
    public static final String ARTIFACTS_FINDER_FLUSH_ARTIFACTS = "AFFA";
    public static final String ARTIFACTS_FINDER_FLUSH_RESULTS = "AFFR";
    public static final String MAP_CLIENT_DEVICE = "MCD";
    public static final String UNMAP_CLIENT_DEVICE = "UMCD";
    public static final String READ_CLIENT_DEVICE = "RCD";
    /**
     * STOP_WORKER "SW" is a prefix of STOP_WORKER_WITHOUT_REMOVE "SW_WR". Both are also separate
     * from SHOW_BUFFERS "SB" and SEND_BLOCK_OF_SEGMENTS "SBOS", which start with S as well.
     */
    public static final String STOP_WORKER = "SW";
    public static final String STOP_WORKER_WITHOUT_REMOVE = "SW_WR";
    public static final String GET_CHECKSUM_CALCULATION_STATE = "SGCCS";
    public static final String CHECKSUM_CALCULATION_STATE_TO_HASH_RESULT = "CCSTHR";
    public static final String FLUSH_IMAGING_HASH_SEGMENTED = "FIHS";
    public static final String GET_MAC_ADDRESS_OF_ETHERNET_CARD = "GMAOEC";
    public static final String SCRIPT_START = "S_START";
    public static final String SCRIPT_GET_LOG = "S_GL";
    public static final String LOAD_STRINGS = "LOAD_STRINGS";
    public static final String SET_NUMBER_FORMAT = "SET_NUMBER_FORMAT";
    public static final String GET_VENDOR_AND_PRODUCT_ID = "GVAPI";
    public static final String GET_VENDOR_ID_NVME = "GVIDNVME";
    public static final String IS_READ_ONLY_MODE = "IROM";

    // Autochecker commands
    public static final String AUTOCHECKER_GET_WIDTH_SPEED = "AGWS";

    public static final String IS_USB_WD_LOCKED = "IUWDL";

    public static final String SET_CLIENT_DATE = "SCD";

    public static final String IS_DISKSENSE_2 = "IS_DISKSENSE_2";

    public static final String IDE_CONTROLLER_IS_ACTIVE = "ICIA";

    public static final String IMAGING_FLUSH_ENTROPY = "IFE";

    public static final String START_HEX_FINDER = "START_HF";
    public static final String STOP_HEX_FINDER = "STOP_HF";
    public static final String FLUSH_HEX_FINDER_STATE = "FLUSH_HF_STATE";

    // iSCSI
    public static final String ISCSI_GET_INITIATOR_IQN = "ISCSIGII";
    /**
     * Unlike the imaging group, every iSCSI value, including ISCSIGII above, begins with ISCSI.
     * That prefix does pick out exactly these five codes among the values in this class.
     */
    public static final String ISCSI_SEARCH_TARGETS = "ISCSIST";
    public static final String ISCSI_CONNECT_TO_TARGET = "ISCSICTT";
    public static final String ISCSI_MAP_LUN = "ISCSIML";
    public static final String ISCSI_UNMAP_LUN = "ISCSIUL";
}
