/*
 * Translates a SMART attribute key string into a readable attribute name through one static lookup
 * table. The static initializer fills a private HashMap once when the class is initialized, and
 * Get afterwards only reads it, so every call sees the same fixed set of entries. Get rejects null
 * or empty keys and returns the mapped name on an exact key match. Otherwise it returns the text
 * that Strings.Get gives for Smart_UnknownAttribute. Keys are matched as whole strings, with no
 * parsing of the number or suffix, so the caller must build each key in exactly the spelling used
 * here.
 */
package DalmeTix;

import Common.Strings;

import com.google.common.base.Preconditions;

import java.util.HashMap;

/**
 * Smart attribute name map.
 */
@SuppressWarnings("SpellCheckingInspection")
public class SmartAttributeNameMap {

	/**
	 * Maps each full key string to its display name. It is private, written only in the static
	 * block below and read only by Get, so after class initialization it acts as a read-only
	 * table. The JVM completes class initialization before any thread can run Get, so callers
	 * never observe a partly filled map.
	 */
	private static final HashMap<String, String> __AttributesMap;
	static {
		// Created before any put. The block runs once per class loading, in source order, and if
		// the same key were put twice the later value would replace the earlier one.
		__AttributesMap = new HashMap<>();
		// Keys come in several shapes, all compared as plain strings: a bare number such as
		// SMARTAttribute_5, a number with a drive-type prefix such as SMARTAttribute_SSD_171, a
		// number followed by a suffix as in the entries further down, one combined key for three
		// numbers, and this non-numeric key.
		__AttributesMap.put("SMARTAttribute_Vendorspecific", "Vendor specific");
		// Plain numeric keys cover the attribute number alone. The numbers are not contiguous, so
		// for example SMARTAttribute_14 has no entry and Get returns the unknown-attribute text
		// for it.
		__AttributesMap.put("SMARTAttribute_1", "Read error rate");
		__AttributesMap.put("SMARTAttribute_2", "Throughput performance");
		__AttributesMap.put("SMARTAttribute_3", "Spin up time");
		__AttributesMap.put("SMARTAttribute_4", "Number of spin-up times");
		__AttributesMap.put("SMARTAttribute_5", "Reallocated sectors count");
		__AttributesMap.put("SMARTAttribute_6", "Read channel margin");
		__AttributesMap.put("SMARTAttribute_7", "Seek error rate");
		__AttributesMap.put("SMARTAttribute_8", "Seek performance");
		__AttributesMap.put("SMARTAttribute_9", "Power-on time");
		__AttributesMap.put("SMARTAttribute_10", "Spin-up retries");
		__AttributesMap.put("SMARTAttribute_11", "Calibration retries");
		__AttributesMap.put("SMARTAttribute_12", "Power Cycles");
		__AttributesMap.put("SMARTAttribute_13", "Soft read error rate");
		__AttributesMap.put("SMARTAttribute_18", "Head Health Self Assessment");
		__AttributesMap.put("SMARTAttribute_99", "Average FHC (all heads)");
		__AttributesMap.put("SMARTAttribute_100", "Minimum FHC");
		__AttributesMap.put("SMARTAttribute_101", "Maximum FHC");
		// Suffixed keys let one attribute number carry different names. A suffixed key is
		// independent of the bare-number key, and Get does not strip the suffix, so a suffixed key
		// with no entry of its own never falls back to the bare number's name.
		__AttributesMap.put("SMARTAttribute_148_SsdKingston", "Vendor unique");
		__AttributesMap.put("SMARTAttribute_149_SsdKingston", "Vendor unique");
		__AttributesMap.put("SMARTAttribute_167_SsdKingston", "Vendor unique");
		__AttributesMap.put("SMARTAttribute_169_SsdKingston", "Vendor unique");
		__AttributesMap.put("SMARTAttribute_184", "End to End Error");
		__AttributesMap.put("SMARTAttribute_187", "Reported Uncorrectable");
		__AttributesMap.put("SMARTAttribute_188", "Command Time Out");
		__AttributesMap.put("SMARTAttribute_189", "High Fly Writes");
		__AttributesMap.put("SMARTAttribute_190", "Airflow Temperature");
		__AttributesMap.put("SMARTAttribute_191", "G-Sensor trigger rate");
		__AttributesMap.put("SMARTAttribute_192", "Power-off retract count");
		__AttributesMap.put("SMARTAttribute_193", "Load/unload cycle count");
		__AttributesMap.put("SMARTAttribute_194", "HDA Temperature");
		__AttributesMap.put("SMARTAttribute_195", "Hardware ECC recovered");
		__AttributesMap.put("SMARTAttribute_196", "Reallocate event count");
		__AttributesMap.put("SMARTAttribute_197", "Current pending sectors");
		__AttributesMap.put("SMARTAttribute_198", "Offline scan UNC sectors");
		__AttributesMap.put("SMARTAttribute_199", "Ultra ATA CRC Error Rate");
		__AttributesMap.put("SMARTAttribute_200", "Write error rate at preamp");
		__AttributesMap.put("SMARTAttribute_201", "Off Track Read Errors");
		__AttributesMap.put("SMARTAttribute_202", "DAM Read Errors");
		__AttributesMap.put("SMARTAttribute_203", "ECC Read Errors");
		__AttributesMap.put("SMARTAttribute_204", "Soft ECC Corrections");
		__AttributesMap.put("SMARTAttribute_205", "Thermal Aspirates");
		__AttributesMap.put("SMARTAttribute_207", "High Current Spin-Up");
		__AttributesMap.put("SMARTAttribute_208", "Spin Buzz");
		__AttributesMap.put("SMARTAttribute_209", "Off Line Seek Performance");
		__AttributesMap.put("SMARTAttribute_210", "Vibration during Write");
		__AttributesMap.put("SMARTAttribute_211", "Vibration during Read");
		__AttributesMap.put("SMARTAttribute_212", "Shock during Write");
		__AttributesMap.put("SMARTAttribute_220", "Disk shift");
		__AttributesMap.put("SMARTAttribute_221", "G-Sensor shock conuter");
		__AttributesMap.put("SMARTAttribute_222", "Loaded hours");
		__AttributesMap.put("SMARTAttribute_223", "Load retry count");
		__AttributesMap.put("SMARTAttribute_224", "Load friction");
		__AttributesMap.put("SMARTAttribute_225", "Load cycle count");
		__AttributesMap.put("SMARTAttribute_226", "Load-in time");
		__AttributesMap.put("SMARTAttribute_227", "Torque amplification");
		__AttributesMap.put("SMARTAttribute_229", "Fly height measurement");
		__AttributesMap.put("SMARTAttribute_230", "GMR head amplitude");
		__AttributesMap.put("SMARTAttribute_254", "Free fall event");
		// Worked example: the three 160 keys differ only in suffix and each yields its own name,
		// while the bare key SMARTAttribute_160 has no entry and resolves to the unknown-attribute
		// text.
		__AttributesMap.put("SMARTAttribute_160_SsdTranscend", "Uncorrectable sectors during read/write operations");
		__AttributesMap.put("SMARTAttribute_160_SsdIntenso", "Uncorrectable sectors count when read/write");
		__AttributesMap.put("SMARTAttribute_160_SsdKingston", "Reported UECC (uncorrectable) errors");
		__AttributesMap.put("SMARTAttribute_161_SsdTranscend", "Number of valid spare blocks");
		__AttributesMap.put("SMARTAttribute_161_SsdIntenso", "Number of valid spare blocks");
		__AttributesMap.put("SMARTAttribute_161_SsdSiliconPower", "Number of valid spare blocks");
		__AttributesMap.put("SMARTAttribute_161_SsdApacer", "Vendor specific");
		__AttributesMap.put("SMARTAttribute_161_SsdKingston", "Available reserved space");
		__AttributesMap.put("SMARTAttribute_163_SsdTranscend", "Number of initial invalid blocks");
		__AttributesMap.put("SMARTAttribute_163_SsdIntenso", "Number of initial invalid blocks");
		__AttributesMap.put("SMARTAttribute_163_SsdSiliconPower", "Number of initial invalid blocks");
		__AttributesMap.put("SMARTAttribute_164_SsdTranscend", "Total erase count");
		__AttributesMap.put("SMARTAttribute_164_SsdIntenso", "Total erase count");
		__AttributesMap.put("SMARTAttribute_164_SsdApacer", "Total erase count");
		__AttributesMap.put("SMARTAttribute_164_SsdSiliconPower", "Total erase count");
		__AttributesMap.put("SMARTAttribute_165_SsdSandisk", "Total write/erase count");
		__AttributesMap.put("SMARTAttribute_165_SsdWd", "Block erase count");
		__AttributesMap.put("SMARTAttribute_165_SsdTranscend", "Maximum erase count");
		__AttributesMap.put("SMARTAttribute_165_SsdIntenso", "Maximum erase count");
		__AttributesMap.put("SMARTAttribute_165_SsdApacer", "Maximum erase count");
		__AttributesMap.put("SMARTAttribute_165_SsdSiliconPower", "Maximum erase count");
		__AttributesMap.put("SMARTAttribute_166_SsdSandisk", "Minimum write/erase count");
		__AttributesMap.put("SMARTAttribute_166_SsdTranscend", "Minimum erase count");
		__AttributesMap.put("SMARTAttribute_166_SsdIntenso", "Minimum erase count");
		__AttributesMap.put("SMARTAttribute_166_SsdApacer", "Minimum erase count");
		__AttributesMap.put("SMARTAttribute_166_SsdSiliconPower", "Minimum erase count");
		__AttributesMap.put("SMARTAttribute_166_SsdWd", "Minimum PE cycles");
		__AttributesMap.put("SMARTAttribute_167_SsdSandisk", "Minimum bad block/die");
		__AttributesMap.put("SMARTAttribute_167_SsdTranscend", "Average erase count");
		__AttributesMap.put("SMARTAttribute_167_SsdIntenso", "Average erase count");
		__AttributesMap.put("SMARTAttribute_167_SsdApacer", "Average erase count");
		__AttributesMap.put("SMARTAttribute_167_SsdSiliconPower", "Average erase count");
		__AttributesMap.put("SMARTAttribute_167_SsdToshiba", "SSD protect mode");
		__AttributesMap.put("SMARTAttribute_167_SsdWd", "Maximum bad blocks per die");
		__AttributesMap.put("SMARTAttribute_167_SsdHP", "SSD protect mode");
		__AttributesMap.put("SMARTAttribute_168_SsdSandisk", "Maximum erase count");
		// The bare 168 key sits among suffixed 168 keys. A lookup of SMARTAttribute_168 returns
		// this name, whereas a 168 key with a suffix not listed here does not reach it and returns
		// the unknown-attribute text instead.
		__AttributesMap.put("SMARTAttribute_168", "SATA PHY error count");
		__AttributesMap.put("SMARTAttribute_168_SsdSiliconPower", "Max erase count of spec");
		__AttributesMap.put("SMARTAttribute_169_SsdSandisk", "Total bad block");
		__AttributesMap.put("SMARTAttribute_169_SsdIntenso", "Remain life");
		__AttributesMap.put("SMARTAttribute_169_SsdApacer", "Vendor specific");
		__AttributesMap.put("SMARTAttribute_169_SsdSiliconPower", "Remain life");
		__AttributesMap.put("SMARTAttribute_169_SsdToshiba", "Total bad sectors count");
		__AttributesMap.put("SMARTAttribute_169_SsdWd", "Total bad blocks");
		__AttributesMap.put("SMARTAttribute_169_SsdHP", "Bad block count");
		__AttributesMap.put("SMARTAttribute_169_SsdTranscend", "Remain life");
		__AttributesMap.put("SMARTAttribute_170_SsdIntel", "Available reserved space");
		__AttributesMap.put("SMARTAttribute_170_SsdKingston", "Bad block count");
		__AttributesMap.put("SMARTAttribute_170_SsdSandisk", "Grown bad block");
		// Prefixed keys put the drive type before the number. SMARTAttribute_171 without the
		// prefix is not a key, so callers must include the prefix to get this name.
		__AttributesMap.put("SMARTAttribute_SSD_171", "Program fail count");
		__AttributesMap.put("SMARTAttribute_SSD_172", "Erase fail count");
		__AttributesMap.put("SMARTAttribute_173_SsdSandisk", "Average erase count");
		__AttributesMap.put("SMARTAttribute_173_SsdKingston", "Erase count");
		__AttributesMap.put("SMARTAttribute_173_SsdCrucial", "Average block-erase count");
		__AttributesMap.put("SMARTAttribute_173_SsdToshiba", "Erase count");
		__AttributesMap.put("SMARTAttribute_SSD_174", "Unexpected power loss count");
		__AttributesMap.put("SMARTAttribute_SSD_175", "Program fail count");
		__AttributesMap.put("SMARTAttribute_175_SsdKingston", "Bad cluster table count");
		__AttributesMap.put("SMARTAttribute_175_SsdSiliconPower", "Program fail count in worst die");
		__AttributesMap.put("SMARTAttribute_176_SsdApacer", "Vendor specific");
		__AttributesMap.put("SMARTAttribute_176_SsdSiliconPower", "Erase fail count in worst die");
		__AttributesMap.put("SMARTAttribute_176_SsdIntenso", "Erase fail count in worst die");
		// Here the bare key and one suffixed key for 177 coexist. Each lookup picks exactly one of
		// them, depending on which string the caller passes.
		__AttributesMap.put("SMARTAttribute_177", "Wear leveling count");
		__AttributesMap.put("SMARTAttribute_177_SsdApacer", "Vendor specific");
		// A single key stands for attributes 178, 179 and 180 together. Looking up any of the
		// individual numbers, such as SMARTAttribute_179, finds no entry and gives the
		// unknown-attribute text.
		__AttributesMap.put("SMARTAttribute_178_179_180", "Used reserved block count");
		__AttributesMap.put("SMARTAttribute_178_SsdApacer", "Vendor specific");
		__AttributesMap.put("SMARTAttribute_SSD_181", "Program fail count");
		__AttributesMap.put("SMARTAttribute_SSD_182", "Erase fail count");
		__AttributesMap.put("SMARTAttribute_183_SsdSamsung", "Runtime bad count");
		__AttributesMap.put("SMARTAttribute_183_SsdIntel", "SATA downshift count");
		__AttributesMap.put("SMARTAttribute_183_Wdm", "SATA downshift count");
		__AttributesMap.put("SMARTAttribute_183_SsdCrucial", "SATA interfase downshift");
		__AttributesMap.put("SMARTAttribute_183_SeagateSt3", "Runtime bad block");
		__AttributesMap.put("SMARTAttribute_183_WD100", "Runtime bad block");
		__AttributesMap.put("SMARTAttribute_183_SeagatePost2010", "Runtime bad block");
		__AttributesMap.put("SMARTAttribute_184_SsdKingston", "Reported I/O error count");
		__AttributesMap.put("SMARTAttribute_184_SsdIntel", "End-to-End error detection count");
		__AttributesMap.put("SMARTAttribute_196_SsdSiliconPower", "Reallocation event count");
		__AttributesMap.put("SMARTAttribute_197_SsdSiliconPower", "Current pending sector count");
		__AttributesMap.put("SMARTAttribute_206", "Flying height");
		__AttributesMap.put("SMARTAttribute_212_SsdSandisk", "SATA PHY error count");
		__AttributesMap.put("SMARTAttribute_218_SsdKingston", "CRC error count");
		__AttributesMap.put("SMARTAttribute_228", "Timed workload timer");
		// Attribute 231 exists only in prefixed form, with a different name per drive type. The
		// bare SMARTAttribute_231 is not a key, so the drive type in the key decides between this
		// entry and the next.
		__AttributesMap.put("SMARTAttribute_SSD_231", "SSD life left");
		__AttributesMap.put("SMARTAttribute_HDD_231", "HDD temperature");
		__AttributesMap.put("SMARTAttribute_232", "Available reserved space");
		__AttributesMap.put("SMARTAttribute_233", "Media wearout indicator");
		__AttributesMap.put("SMARTAttribute_233_SsdKingston", "Lifetime writes to flash");
		__AttributesMap.put("SMARTAttribute_234_SsdSandisk", "SATA PHY error count");
		__AttributesMap.put("SMARTAttribute_234_SsdIntel", "Thermal throttle status");
		__AttributesMap.put("SMARTAttribute_234_SsdSamsung", "SATA PHY error count");
		__AttributesMap.put("SMARTAttribute_235_SsdSamsung", "Power recovery count");
		__AttributesMap.put("SMARTAttribute_235_SsdKingston", "Power fail backup health");
		__AttributesMap.put("SMARTAttribute_240", "Head flying hours");
		__AttributesMap.put("SMARTAttribute_241", "Total LBAs written");
		__AttributesMap.put("SMARTAttribute_242", "Total LBAs read");
		__AttributesMap.put("SMARTAttribute_241_SsdKingston", "Host write");
		__AttributesMap.put("SMARTAttribute_242_SsdKingston", "Host read");
		__AttributesMap.put("SMARTAttribute_243_SsdApacer", "Vendor specific");
		__AttributesMap.put("SMARTAttribute_244_SsdKingston", "Avg erase count");
		__AttributesMap.put("SMARTAttribute_244_SsdApacer", "Vendor specific");
		__AttributesMap.put("SMARTAttribute_244_SsdSandisk", "Temperature throttle status");
		__AttributesMap.put("SMARTAttribute_244_SsdWd", "Temperature throttle status");
		__AttributesMap.put("SMARTAttribute_245_SsdKingston", "Max erase count");
		__AttributesMap.put("SMARTAttribute_245_SsdApacer", "Vendor specific");
		__AttributesMap.put("SMARTAttribute_245_SsdSiliconPower", "Flash write sector count");
		__AttributesMap.put("SMARTAttribute_245_SsdIntenso", "Flash write sector count");
		__AttributesMap.put("SMARTAttribute_245_SsdHP", "Bit error count");
		__AttributesMap.put("SMARTAttribute_245_SsdTranscend", "Flash write sector count");
		__AttributesMap.put("SMARTAttribute_246_SsdCrucial", "Cumulative host sectors written");
		__AttributesMap.put("SMARTAttribute_246_SsdKingston", "Total erase count");
		__AttributesMap.put("SMARTAttribute_246_SsdApacer", "Vendor specific");
		__AttributesMap.put("SMARTAttribute_247_SsdCrucial", "Host program NAND pages count");
		__AttributesMap.put("SMARTAttribute_248_SsdCrucial", "FTL program NAND pages count");
		__AttributesMap.put("SMARTAttribute_248_SsdApacer", "Vendor specific");
		__AttributesMap.put("SMARTAttribute_249_SsdApacer", "Vendor specific");
		__AttributesMap.put("SMARTAttribute_249_SsdCrucial", "Vendor specific");
		__AttributesMap.put("SMARTAttribute_250_SsdCrucial", "Vendor specific");
		__AttributesMap.put("SMARTAttribute_250_SsdApacer", "Vendor specific");
		__AttributesMap.put("SMARTAttribute_251_SsdApacer", "Vendor specific");
		__AttributesMap.put("SMARTAttribute_252_SsdApacer", "Vendor specific");
		__AttributesMap.put("SMARTAttribute_253_SsdApacer", "Vendor specific");
		// Many of the last entries map to the same text. Values may repeat freely because only
		// keys must be unique, and nothing maps back from a name to a key.
		__AttributesMap.put("SMARTAttribute_254_SsdApacer", "Vendor specific");
	}

	/**
	 * Get attribute name
	 *
	 * @param attribute Attribute key.
	 */
	public static String Get(String attribute) {
		// Guava's checkArgument throws IllegalArgumentException when the condition is false, so a
		// null key or an empty string stops here before any map access. The null check comes
		// first, so isEmpty is never called on null.
		Preconditions.checkArgument(attribute != null && !attribute.isEmpty());
		// This is an exact, case-sensitive match on the whole string. Every stored value is a
		// non-null literal, so containsKey followed by get returns a name whenever this test
		// passes.
		if (__AttributesMap.containsKey(attribute)) {
			// Returns the String held in the table. Strings are immutable, so callers cannot
			// change the entry through it.
			return __AttributesMap.get(attribute);
		}
		// Any non-empty key that is not in the table ends here, including misspelled keys, numbers
		// with no entry and unlisted suffixes. The text comes from Strings.Get with the
		// Smart_UnknownAttribute key, not from this class.
		return Strings.Get("Smart_UnknownAttribute");
	}
}
