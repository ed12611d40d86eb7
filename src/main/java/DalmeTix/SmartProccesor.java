/*
 * Decodes ATA SMART attribute and threshold buffers read from a drive into single values, a per-id
 * table and a formatted text report. Public entry points wrap each device read in Execute, which
 * turns SMART on for the duration when it is off, then pass the raw bytes to private parsers that
 * walk up to 30 twelve-byte entries starting at offset 2. Attribute names come from
 * GetSmartAttributeName, which picks a lookup key by id, drive family and SSD flag. Each name
 * helper first searches a lazily loaded JSON table by device model and only then falls back to
 * SmartAttributeNameMap.
 */
package DalmeTix;

import DalmeTix.Enums.DriveFamily;

import Common.AtolaLogger;
import Common.Helper;
import Common.Result;
import Common.SmartAttributeInfo;
import Common.SmartJsonReader;
import Common.Strings;

import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.PatternSyntaxException;

public class SmartProccesor {

    /**
     * Model substring that routes attribute 183 on a non-SSD drive to the family-specific name,
     * and that forms the key suffix when the family is null.
     */
    private static final String WD100_SMART_183 = "WD100";

    /**
     * Attribute id to JSON name entries, shared by every name lookup and filled on first use by
     * GetAttributesDataFromJson.
     */
    private static HashMap<Integer, List<SmartAttributeInfo>> AttributesInfoFromJson = null;

    /**
     * Resolved once per class load; it stays null when neither resource path is found.
     */
    private static final InputStream JsonStream;

    static {

        var loader = Thread.currentThread().getContextClassLoader();

        var stream = loader.getResourceAsStream("smartAttributes.json");

        // Retry one directory up when the resource is not at the class loader root.
        if (stream == null) {

            stream = loader.getResourceAsStream("../smartAttributes.json");
        }

        JsonStream = stream;
    }

    /**
     * Parses a SMART data buffer and its threshold buffer into five parallel 256-slot arrays
     * indexed by attribute id, so any id from 0 to 255 can be looked up directly. It returns null
     * for an empty buffer or when no entry with a non-zero id was found.
     */
    public static SmartTableHolder GetSmartTableHolder(byte[] smartFeature, byte[] smartThreshold) {
        Preconditions.checkNotNull(smartFeature);
        Preconditions.checkNotNull(smartThreshold);

        if (smartFeature.length <= 0 || smartThreshold.length <= 0) {
            return null;
        }

        // In every array, -1 marks an id absent from the drive's data.
        int[] smartAttributesId = new int[256];
        long[] smartRawValues = new long[256];
        long[] smartNormalizedValues = new long[256];
        long[] smartWorstValues = new long[256];
        long[] smartThresholds = new long[256];

        // Becomes true once at least one attribute entry is decoded; it decides whether a holder
        // or null is returned.
        boolean smartReaded = false;

        for (int i = 0; i < 256; i++) {
            smartAttributesId[i] = -1;
            smartRawValues[i] = -1;
            smartNormalizedValues[i] = -1;
            smartWorstValues[i] = -1;
            smartThresholds[i] = -1;
        }

        // Entries begin after the two leading bytes of the buffer; entry n starts at 2 + (n - 1) *
        // 12, so the 30th starts at offset 350.
        int w = 2;

        // Each entry is 12 bytes: id, two flag bytes, current value, worst value, six raw bytes
        // and one further byte.
        for (int i = 1; i <= 30; i++) {
            int attrId = smartFeature[w] & 0xFF;

            if (attrId <= 0)
                continue;

            // skip the id byte and the two flag bytes
            w += 3;
            long attrValue = Helper.ConvertByteParamsToLong(smartFeature[w]);
            w++;
            long attrWorst = Helper.ConvertByteParamsToLong(smartFeature[w]);
            w++;

            // The raw counter is the six bytes following the worst value; after them w advances by
            // 7 to also pass the trailing byte and land on the next entry's id.
            byte[] val = new byte[6];
            System.arraycopy(smartFeature, w, val, 0, val.length);
            long attrRaw = Helper.ConvertToLong(val);
            w += 7;

            smartReaded = true;

            smartAttributesId[attrId] = attrId;
            smartRawValues[attrId] = attrRaw;
            smartNormalizedValues[attrId] = attrValue;
            smartWorstValues[attrId] = attrWorst;
            // Zero is a placeholder so a present attribute has a threshold even if the threshold
            // pass below does not reach it.
            smartThresholds[attrId] = 0;
        }

        // Second pass walks the same entry positions, reading the id from the data buffer and the
        // threshold from the byte right after that offset in the threshold buffer; it stops at the
        // first zero id byte.
        w = 2;

        int i = 1;

        while (i <= 30 && smartFeature[w] != 0) {
            int attrId = smartFeature[w] & 0xFF;
            smartThresholds[attrId] = Helper.ConvertByteParamsToLong(smartThreshold[++w]);
            // ++w already moved one byte, so adding 11 gives the same 12-byte stride as the first
            // pass.
            w += 11;
            i++;
        }

        SmartTableHolder resultHolder = new SmartTableHolder();

        resultHolder.SetSmartAttributesId(smartAttributesId);
        resultHolder.SetSmartNormalizedValues(smartNormalizedValues);
        resultHolder.SetSmartRawValues(smartRawValues);
        resultHolder.SetSmartThresholds(smartThresholds);
        resultHolder.SetSmartWorstValues(smartWorstValues);
        return smartReaded ? resultHolder : null;
    }

    /**
     * Builds the text report: one header line, then one row per present attribute in ascending id
     * order, each ending in CR LF. A null holder yields a failed Result with no text.
     */
    private static Result SmartTable(ATADisk device, byte[] smartFeature, byte[] smartThreshold) {
        Preconditions.checkNotNull(smartFeature);
        Preconditions.checkNotNull(smartThreshold);

        SmartTableHolder tableHolder = GetSmartTableHolder(smartFeature, smartThreshold);

        StringBuilder stringResult = new StringBuilder();
        Result result;

        if (tableHolder == null) {

            result = new Result(false);

        } else {

            String tableFormater = "%-3s %-35s %-5s %-5s %-9s %-11s %s %s";
            // Wider raw column than the header's, so long raw counters stay aligned under the
            // heading.
            String rowFormater = "%-3s %-35s %-5s %-5s %-9s %-15s %s %s";

            String smartTableHeader = String.format(tableFormater, Strings.Get("SMARTAttributeNumber"), Strings.Get("SMARTAttributeName"),
                    Strings.Get("SMARTAttributeValue"), Strings.Get("SMARTAttributeWorst"), Strings.Get("SMARTAttributeThreshold"),
                    Strings.Get("SMARTAttributeRAW"), Strings.Get("SMARTAttributeStatus"), "\r\n");

            stringResult.append(smartTableHeader);

            String name;
            String status;

            // Slot 0 is never shown, because the loop starts at id 1.
            for (int i = 1; i < 256; i++) {
                if (tableHolder.SmartAttributesId()[i] == -1)
                    continue;

                name = GetSmartAttributeName(device, tableHolder.SmartAttributesId()[i]);

                // Ids with no name for this drive, such as the cases where GetSmartAttributeName
                // breaks out of its switch, are left out of the report.
                if (name == null || name.isEmpty())
                    continue;

                // An attribute passes while its normalized value is at or above the threshold; for
                // example, value 100 with threshold 36 is OK, while value 30 with threshold 36
                // fails.
                status = tableHolder.SmartNormalizedValues()[i] >= tableHolder.SmartThresholds()[i]
                        ? Strings.Get("SMARTAttributeStatusOK") : Strings.Get("SMARTAttributeStatusFail");

                String row = String.format(rowFormater, tableHolder.SmartAttributesId()[i], name,
                        tableHolder.SmartNormalizedValues()[i], tableHolder.SmartWorstValues()[i],
                        tableHolder.SmartThresholds()[i], tableHolder.SmartRawValues()[i],
                        status, "\r\n");

                stringResult.append(row);
            }

            result = new Result(true);

            result.SetTextResult(stringResult.toString());
        }

        return result;
    }

    private static Result SmartAttributeValue(byte[] smartBytes, long attributeId) {
        Preconditions.checkNotNull(smartBytes);

        int id = (int)attributeId;

        return GetResultForAttributeParametr(smartBytes, id, AttributeType.VALUE);
    }

    private static Result SmartAttributeWorst(byte[] smartBytes, long attributeId) {
        Preconditions.checkNotNull(smartBytes);
        int id = (int)attributeId;

        return GetResultForAttributeParametr(smartBytes, id, AttributeType.WORST);
    }

    private static Result SmartAttributeRaw(byte[] smartBytes, long attributeId) {
        Preconditions.checkNotNull(smartBytes);

        int id = (int)attributeId;

        return GetResultForAttributeParametr(smartBytes, id, AttributeType.RAW);
    }

    /**
     * Scans a threshold buffer using the same 12-byte entry stride from offset 2, up to 30
     * entries, stopping at the first zero id.
     */
    private static Result SmartAttributeThreshold(byte[] smartBytes, long attributeId) {
        Preconditions.checkNotNull(smartBytes);

        Result result;

        int w = 2;
        int i = 1;

        while (i <= 30 && smartBytes[w] != 0) {
            int attrId = smartBytes[w] & 0xFF;

            if (attrId == attributeId) {
                result = new Result(true);
                // In a threshold entry, the byte after the id holds the threshold value.
                return result.SetNumberResult(Helper.ConvertByteParamsToLong(smartBytes[w + 1]));
            }
            w += 12;
            i++;
        }

        // Reached when the id is absent or a zero id ends the scan first.
        result = new Result(false);

        return result;
    }

    /**
     * Chooses which naming helper resolves an id for this drive. Ids whose case breaks out of the
     * switch get null, because their names are defined only for the listed families; ids not
     * listed in the switch use the generic name.
     */
    public static String GetSmartAttributeName(ATADisk device, int attributeId) {
        Preconditions.checkNotNull(device);

        DriveFamily family = device.Family();

        switch (attributeId) {
            case 148:
            case 149: {
                if (family == DriveFamily.SsdKingston)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                else
                    return GetGeneralResourseName(device, attributeId);
            }

            case 160:
            case 161:
            case 163:
            case 164: {
                if (family == DriveFamily.SsdTranscend || family == DriveFamily.SsdApacer
                    || family == DriveFamily.SsdSiliconPower || family == DriveFamily.SsdIntenso
                    || family == DriveFamily.SsdKingston)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);

                break;
            }

            case 165:
            case 166: {
                if (family == DriveFamily.SsdSandisk || family == DriveFamily.SsdTranscend
                        || family == DriveFamily.SsdKingston || family == DriveFamily.SsdApacer
                        || family == DriveFamily.SsdSiliconPower || family == DriveFamily.SsdWd
                        || family == DriveFamily.SsdIntenso)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);

                break;
            }

            case 167: {
                if (family == DriveFamily.SsdSandisk || family == DriveFamily.SsdTranscend
                        || family == DriveFamily.SsdKingston || family == DriveFamily.SsdApacer
                        || family == DriveFamily.SsdSiliconPower || family == DriveFamily.SsdToshiba
                        || family == DriveFamily.SsdWd || family == DriveFamily.SsdIntenso
                        || family == DriveFamily.SsdHP)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);

                break;
            }

            case 168: {
                return (family == DriveFamily.SsdSandisk || family == DriveFamily.SsdSiliconPower)
                    ? GetResourseNameForSsdWithFamily(device, attributeId, family) : GetGeneralResourseName(device, attributeId);
            }

            case 169: {
                if (family == DriveFamily.SsdSandisk || family == DriveFamily.SsdKingston
                        || family == DriveFamily.SsdApacer || family == DriveFamily.SsdSiliconPower
                        || family == DriveFamily.SsdToshiba || family == DriveFamily.SsdWd
                        || family == DriveFamily.SsdIntenso || family == DriveFamily.SsdHP
                        || family == DriveFamily.SsdTranscend)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);

                break;
            }

            case 170:
            {
                if (device.IsSSD())
                    return family == DriveFamily.SsdIntel || family == DriveFamily.SsdKingston || family == DriveFamily.SsdSandisk
                            ? GetResourseNameForSsdWithFamily(device, attributeId, family)
                            : GetVendorSpecificResourseName(device, attributeId);
                else
                    return GetVendorSpecificResourseName(device, attributeId);
            }

            case 171:
            case 172:
            case 174:
            case 181:
            case 182:
            {
                return device.IsSSD() ? GetResourseNameForSsd(device, attributeId)
                        : GetVendorSpecificResourseName(device, attributeId);
            }

            case 173: {
                if (device.IsSSD()) {
                    return family == DriveFamily.SsdSandisk || family == DriveFamily.SsdKingston
                            || family == DriveFamily.SsdCrucial || family == DriveFamily.SsdToshiba
                        ? GetResourseNameForSsdWithFamily(device, attributeId, family)
                        : GetVendorSpecificResourseName(device, attributeId);
                } else {
                    return GetVendorSpecificResourseName(device, attributeId);
                }
            }

            case 175: {
                if (!device.IsSSD()) {
                    return GetVendorSpecificResourseName(device, attributeId);
                }

                return family == DriveFamily.SsdKingston || family == DriveFamily.SsdSiliconPower
                        ? GetResourseNameForSsdWithFamily(device, attributeId, family) : GetResourseNameForSsd(device, attributeId);
            }

            case 176: {
                return family == DriveFamily.SsdApacer || family == DriveFamily.SsdSiliconPower
                        || family == DriveFamily.SsdIntenso
                        ? GetResourseNameForSsdWithFamily(device, attributeId, family) : GetGeneralResourseName(device, attributeId);
            }

            // These three ids share one resource name, and no JSON lookup is done for them.
            case 178:
            case 179:
            case 180:
            {
                return SmartAttributeNameMap.Get("SMARTAttribute_178_179_180");
            }

            case 183: {

                if (device.IsSSD()) {
                    return (family == DriveFamily.SsdSamsung || family == DriveFamily.SsdIntel || family == DriveFamily.SsdCrucial)
                        ? GetResourseNameForSsdWithFamily(device, attributeId, family) : GetVendorSpecificResourseName(device, attributeId);
                }
                else {
                    // Non-SSD drives of these families, or any model containing WD100, use the
                    // family-keyed name for 183.
                    return (family == DriveFamily.SeagateSt3 || family == DriveFamily.SeagatePost2010
                            || family == DriveFamily.Wdm || device.Model().contains(WD100_SMART_183))
                                    ? GetResourseNameForSsdWithFamily(device, attributeId, family)
                                    : GetVendorSpecificResourseName(device, attributeId);
                }
            }

            case 184: {
                 return family == DriveFamily.SsdKingston || family == DriveFamily.SsdIntel
                        ? GetResourseNameForSsdWithFamily(device, attributeId, family) : GetGeneralResourseName(device, attributeId);
            }

            case 185:
            case 186: {
                return GetVendorSpecificResourseName(device, attributeId);
            }

            case 196:
            case 197: {
                return family == DriveFamily.SsdSiliconPower ? GetResourseNameForSsdWithFamily(device, attributeId, family) :
                    GetGeneralResourseName(device, attributeId);
            }

            case 212: {
                if (family == DriveFamily.SsdSandisk || family == DriveFamily.SsdKingston
                    || family == DriveFamily.SsdApacer)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);

                break;
            }

            case 218: {
                if (family == DriveFamily.SsdKingston || family == DriveFamily.SsdApacer)
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);

                break;
            }

            case 231: {
                return device.IsSSD() ? GetResourseNameForSsd(device, attributeId)
                        : SmartAttributeNameMap.Get("SMARTAttribute_HDD_" + attributeId);
            }

            case 233: {
                return (family == DriveFamily.SsdKingston) ? GetResourseNameForSsdWithFamily(device, attributeId, family)
                    : GetGeneralResourseName(device, attributeId);
            }

            case 234:
            {
                if (!device.IsSSD()) {
                    return GetVendorSpecificResourseName(device, attributeId);
                }

                return family == DriveFamily.SsdSamsung || family == DriveFamily.SsdIntel || family == DriveFamily.SsdSandisk
                        ? GetResourseNameForSsdWithFamily(device, attributeId, family) : GetVendorSpecificResourseName(device, attributeId);
            }

            case 235:
            {
                if (!device.IsSSD()) {
                    return GetVendorSpecificResourseName(device, attributeId);
                }

                return family == DriveFamily.SsdKingston || family == DriveFamily.SsdSamsung
                        ? GetResourseNameForSsdWithFamily(device, attributeId, family) : GetVendorSpecificResourseName(device, attributeId);
            }

            case 243:
            case 251:
            case 252:
            case 253:
            case 254:
            {
                // On Wdm drives, 243 alone is treated as vendor specific; the other ids in this
                // group follow the Apacer or generic rule.
                if (family == DriveFamily.Wdm && attributeId == 243)
                    return GetVendorSpecificResourseName(device, attributeId);

                return (family == DriveFamily.SsdApacer) ? GetResourseNameForSsdWithFamily(device, attributeId, family)
                    : GetGeneralResourseName(device, attributeId);
            }

            case 244: {

                if (family == DriveFamily.SsdSandisk || family == DriveFamily.SsdKingston
                    || family == DriveFamily.SsdApacer || family == DriveFamily.SsdWd) {
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                }
                break;
            }

            case 245:
            {
                if (family == DriveFamily.SsdKingston || family == DriveFamily.SsdApacer
                    || family == DriveFamily.SsdSiliconPower || family == DriveFamily.SsdIntenso
                    || family == DriveFamily.SsdHP || family == DriveFamily.SsdTranscend) {
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                }
                break;
            }

            case 246:
            {
                if (family == DriveFamily.SsdCrucial || family == DriveFamily.SsdKingston
                    || family == DriveFamily.SsdApacer)
                {
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                }
                break;
            }

            case 247:
            case 248:
            {
                if (family == DriveFamily.SsdCrucial || family == DriveFamily.SsdApacer)
                {
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                }
                break;
            }

            case 249:
            {
                if (family == DriveFamily.SsdIntel || family == DriveFamily.SsdCrucial || family == DriveFamily.SsdApacer)
                {
                    return GetResourseNameForSsdWithFamily(device, attributeId, family);
                }
                break;
            }

            case 250:
            {
                return family == DriveFamily.SsdApacer || family == DriveFamily.SsdCrucial ?  GetResourseNameForSsdWithFamily(device, attributeId, family) :
                        GetVendorSpecificResourseName(device, attributeId);
            }

            default:
            {
                return GetGeneralResourseName(device, attributeId);
            }
        }

        // known attribute, but not named for this drive family
        return null;
    }

    /**
     * JSON name if found; otherwise one shared vendor-specific label.
     */
    private static String GetVendorSpecificResourseName(ATADisk device, int attributeId) {
        String result = GetResourseNameFromJson(device, attributeId);

        if (result == null || result.isEmpty()) {
            result = SmartAttributeNameMap.Get("SMARTAttribute_Vendorspecific");
        }

        return result;
    }

    /**
     * The key combines id and family, for example "SMARTAttribute_167_" followed by the family's
     * string form. For id 183 with a null family, the WD100 suffix is used instead.
     */
    private static String GetResourseNameForSsdWithFamily(ATADisk device, int attributeId, DriveFamily family) {
        String result = GetResourseNameFromJson(device, attributeId);

        if (result == null || result.isEmpty()) {
            if (family == null && attributeId == 183) {
                return SmartAttributeNameMap.Get("SMARTAttribute_" + attributeId + "_" + WD100_SMART_183);
            }

            result = SmartAttributeNameMap.Get("SMARTAttribute_" + attributeId + "_" + family);
        }

        return result;
    }

    /**
     * Fallback key holds only the id, e.g. "SMARTAttribute_9" for id 9.
     */
    private static String GetGeneralResourseName(ATADisk device, int attributeId) {
        String result = GetResourseNameFromJson(device, attributeId);

        if (result == null || result.isEmpty()) {
            result = SmartAttributeNameMap.Get("SMARTAttribute_" + attributeId);
        }

        return result;
    }

    /**
     * Fallback key uses the SSD_ prefix, e.g. "SMARTAttribute_SSD_171".
     */
    private static String GetResourseNameForSsd(ATADisk device, int attributeId) {
        String result = GetResourseNameFromJson(device, attributeId);

        if (result == null || result.isEmpty()) {
            result = SmartAttributeNameMap.Get("SMARTAttribute_SSD_" + attributeId);
        }

        return result;
    }

    /**
     * Returns the first JSON name whose model pattern matches the whole model string as a regular
     * expression, with underscores turned into spaces. It returns null when the id has no entries
     * or no pattern matches.
     */
    private static String GetResourseNameFromJson(ATADisk device, int attributeId) {
        var deviceModel =  device.Model();

        GetAttributesDataFromJson();

        var attributesInfo = AttributesInfoFromJson.get(attributeId);

        if (attributesInfo == null) {
            return null;
        }

        for (SmartAttributeInfo attributeInfo :
                attributesInfo) {
            for (String model:
                    attributeInfo.getDeviceInfo().getModels()) {
                try {
                    if (deviceModel.matches(model)) {
                        return  attributeInfo.getName().replaceAll("_", " ");
                    }
                }
                catch (PatternSyntaxException e) {
                    continue;
                }
            }
        }

        return null;
    }

    /**
     * Loads the JSON table on first use, and again whenever the table is empty, from the shared
     * static stream, then closes the reader.
     */
    private static void GetAttributesDataFromJson() {
        if (AttributesInfoFromJson == null || AttributesInfoFromJson.isEmpty()) {

            var reader = new SmartJsonReader(JsonStream);
            AttributesInfoFromJson = reader.GetSmartData();
            reader.Close();
        }
    }

    private enum AttributeType {
        VALUE,
        WORST,
        RAW
    }

    /**
     * Returns the value, worst or raw field of the first entry whose id equals attributeId, or -1
     * when no entry among the first 30 matches.
     */
    private static long GetAttributeDataById(byte[] smartBuffer, long attributeId, AttributeType attributeType) {
        int w = 2;

        long result = -1;

        int i = 1;

        while (i <= 30) {
            int attrId = smartBuffer[w] & 0xFF;

            if (attrId > 0) {
                if (attrId != attributeId) {
                    w = w + 12;
                    i++;
                    continue;
                }

                // Field offsets within an entry: value at +3, worst at +4, raw as six bytes from
                // +5.
                switch (attributeType) {
                    case VALUE: {
                        result = Helper.ConvertByteParamsToLong(smartBuffer[w + 3]);
                        break;
                    }

                    case WORST: {
                        result = Helper.ConvertByteParamsToLong(smartBuffer[w + 4]);
                        break;
                    }

                    case RAW: {
                        w = w + 5;

                        byte[] val = new byte[6];
                        System.arraycopy(smartBuffer, w, val, 0, val.length);

                        result = Helper.ConvertToLong(val);
                        break;
                    }
                }

                return result;
            }

            i++;
        }

        return result;
    }

    /**
     * Turns the -1 "not found" marker from GetAttributeDataById into a failed Result; any
     * non-negative value becomes a successful numeric result.
     */
    private static Result GetResultForAttributeParametr(byte[] smartBytes, long attributeId, AttributeType type) {
        var value = GetAttributeDataById(smartBytes, (int) attributeId, type);

        Result result;

        if (value >= 0) {
            result = new Result(true);
            result.SetNumberResult(value);
        } else {
            result = new Result(false);
        }

        return result;
    }

    /**
     * Runs a SMART read and temporarily enables SMART when the device reports it disabled, so
     * every public query works either way. Exceptions from the operation are logged and swallowed,
     * so Result.Error is returned and SMART is switched back off afterwards.
     */
    static Result Execute(ISmartSupportedDevice device, Callable<Result> operation) {
        var smartSupported = device.SmartSupported();

        if (!smartSupported) {
            device.SwitchSmart(true);
        }

        Result result = Result.Error;

        try {
            result = operation.call();
        } catch (Exception ex) {
            AtolaLogger.Write(ex);
        }

        if (!smartSupported) {
            device.SwitchSmart(false);
        }

        return result;
    }

    public static Result SmartAttributeValue(ISmartSupportedDevice device, long attributeId) {

        return Execute(device, () -> {
            var featureReadData = device.ReadSmartFeatureReadData();
            return SmartAttributeValue(featureReadData.Bytes(), attributeId);
        });
    }

    public static Result SmartAttributeWorst(ISmartSupportedDevice device, long attributeId) {
        return Execute(device, () -> {
            var featureReadData = device.ReadSmartFeatureReadData();
            return SmartAttributeWorst(featureReadData.Bytes(), attributeId);
        });
    }

    public static Result SmartAttributeRaw(ISmartSupportedDevice device, long attributeId) {
        return Execute(device, () -> {
            var featureReadData = device.ReadSmartFeatureReadData();
            return SmartAttributeRaw(featureReadData.Bytes(), attributeId);
        });
    }

    public static Result SmartAttributeThreshold(ISmartSupportedDevice device, long attributeId) {
        return Execute(device, () -> {
            var featureThreshold = device.ReadSmartFeatureThreshold();
            return SmartAttributeThreshold(featureThreshold.Bytes(), attributeId);
        });
    }

    /**
     * The device is checked inside the operation, so a device that is not an ATADisk triggers the
     * IllegalArgumentException, which Execute logs and turns into Result.Error.
     */
    public static Result SmartTable(ISmartSupportedDevice device) {
        return Execute(device, () -> {

            if (device instanceof ATADisk) {

                var featureReadData = device.ReadSmartFeatureReadData();
                // Both buffers are read while SMART is enabled, because the report needs values
                // and thresholds together.
                var featureThreshold = device.ReadSmartFeatureThreshold();

                return SmartTable((ATADisk) device, featureReadData.Bytes(), featureThreshold.Bytes());
            }

            throw new IllegalArgumentException("SmartTable: device is not an instance of ATADisk");
        });
    }

    /**
     * Returns the device's own temperature history Result unchanged; non-ATADisk devices end in
     * Result.Error through Execute.
     */
    public static Result SmartHDATemperatureHistory(ISmartSupportedDevice device) {
        return Execute(device, () -> {
            if (device instanceof ATADisk) {
                return device.ReadSmartTemperatureHistory();
            }

            throw new IllegalArgumentException("SmartTable: device is not an instance of ATADisk");
        });
    }
}
