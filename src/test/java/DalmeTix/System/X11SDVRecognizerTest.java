package DalmeTix.System;

import DalmeTix.ATAController;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The board's SATA controllers are found in the text of lspci -v: the 512K memory region of the
 * block that starts at the controller's slot.
 */
class X11SDVRecognizerTest
{
	private static final String LSPCI =
		"00:11.5 SATA controller: Intel Corporation C620 Series Chipset Family SSATA Controller [AHCI mode] (rev 09) (prog-if 01 [AHCI 1.0])\n" +
		"\tSubsystem: Super Micro Computer Inc Device 0953\n" +
		"\tFlags: bus master, 66MHz, medium devsel, latency 0, IRQ 26\n" +
		"\tMemory at 9c214000 (32-bit, non-prefetchable) [size=8K]\n" +
		"\tMemory at 9c200000 (32-bit, non-prefetchable) [size=512K]\n" +
		"\tI/O ports at 3068 [size=8]\n" +
		"\n" +
		"00:14.0 USB controller: Intel Corporation C620 Series Chipset Family USB 3.0 xHCI Controller (rev 09) (prog-if 30 [XHCI])\n" +
		"\tMemory at 9c100000 (64-bit, non-prefetchable) [size=64K]\n" +
		"\n" +
		"00:17.0 SATA controller: Intel Corporation C620 Series Chipset Family SATA Controller [AHCI mode] (rev 09) (prog-if 01 [AHCI 1.0])\n" +
		"\tMemory at 9c212000 (32-bit, non-prefetchable) [size=8K]\n" +
		"\tMemory at 9c180000 (32-bit, non-prefetchable) [size=512K]\n";

	private static long MemoryAddress(String deviceInfo) throws Exception
	{
		Method method = X11SDVRecognizer.class.getDeclaredMethod("GetSataControllerMemoryAddress", String.class);
		method.setAccessible(true);
		return (long)method.invoke(new X11SDVRecognizer(), deviceInfo);
	}

	@Test
	void sataControllersAreTheir512KRegions() throws Exception
	{
		assertEquals(0x9c200000L, MemoryAddress(LSPCI.substring(LSPCI.indexOf("11.5 SATA"))));
		assertEquals(0x9c180000L, MemoryAddress(LSPCI.substring(LSPCI.indexOf("17.0 SATA"))));
		// The search ends at the block's blank line, so another device's region is not taken.
		assertEquals(-1L, MemoryAddress(LSPCI.substring(LSPCI.indexOf("14.0 USB"))));
	}

	@Test
	void withoutTheSourceControllerNothingIsBuilt() throws Exception
	{
		ATAController[] controllers = new X11SDVRecognizer().CreateControllers(LSPCI.substring(LSPCI.indexOf("00:14.0")));
		assertEquals(0, controllers.length);
	}
}
