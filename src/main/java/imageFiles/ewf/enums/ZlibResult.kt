package imageFiles.ewf.enums

enum class ZlibResult(val value: Int) {
    Z_OK (0),       // no error, can proceed
    Z_STREAM_END (1),
    Z_NEED_DICT (2),
    Z_ERRNO (-1),          // errno is set
    Z_STREAM_ERROR (-2),   // the stream state was inconsistent
    Z_DATA_ERROR (-3),     // compressed data corrupted
    Z_MEM_ERROR (-4),      // lack of memory
    Z_BUF_ERROR (-5),
    Z_VERSION_ERROR (-6);   // version of zlib.h and the version of library linked do not match

    /**
     * Only Z_OK counts, so Z_STREAM_END is not ok here.
     */
    val isOk
        get() = this == Z_OK
}
