package Common.Regex;

/**
 * Return codes of the Hyperscan (vectorscan) API, hs_error_t, with the library's descriptions.
 */
public enum HsResult
{
    HS_SUCCESS(0, "The engine completed normally."),
    HS_INVALID(-1, "A parameter passed to this function was invalid."),
    HS_NOMEM(-2, "A memory allocation failed."),
    HS_SCAN_TERMINATED(-3, "The engine was terminated by callback."),
    HS_COMIPLER_ERROR(-4, "The pattern compiler failed."),
    HS_DB_VERSION_ERROR(-5, "The given database was built for a different version of Hyperscan."),
    HS_DB_PLATFORM_ERROR(-6, "The given database was built for a different platform."),
    HS_DB_MODE_ERROR(-7, "The given database was built for a different mode of operation."),
    HS_BAD_ALIGN(-8, "A parameter passed to this function was not correctly aligned."),
    HS_BAD_ALLOC(-9, "The memory allocator did not return correctly aligned memory."),
    HS_SCRATCH_IN_USE(-10, "The scratch region was already in use."),
    HS_ARCH_ERROR(-11, "Unsupported CPU architecture."),
    HS_INSUFFICIENT_SPACE(-12, "Provided buffer was too small."),
    HS_UNKNOWN_ERROR(-13, "Unexpected internal error.");

    private final int __Code;
    private final String __Message;

    HsResult(int code, String message)
    {
        __Code = code;
        __Message = message;
    }

    public String Message()
    {
        return __Message;
    }

    /**
     * The constant of a code; HS_UNKNOWN_ERROR for a code the list does not hold.
     */
    static HsResult FromCode(int code)
    {
        for (HsResult result : values())
        {
            if (result.__Code == code)
            {
                return result;
            }
        }
        return HS_UNKNOWN_ERROR;
    }
}
