/*
 * Base for GPT structures that fixes little-endian byte order.
 */
package fileSystems.exFat.formatting.gpt

import fileSystems.exFat.formatting.Structure
import java.nio.ByteOrder

abstract class GPTStructure : Structure(ByteOrder.LITTLE_ENDIAN) {
}
