package DalmeTix.SCSI;

import DalmeTix.Enums.DataDirection;
import DalmeTix.USB.SCSIResultNativelyAnalyzed;

import Common.Enums.DiskResult;
import Common.Result;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * SCSI command outcomes: the sense data of an ATA PASS-THROUGH, judged with the ATA registers it
 * returns, and the codes the USB library classifies itself.
 */
class SCSIResultTest
{
	/**
	 * SG_IO status bytes followed by descriptor sense data holding an ATA Status Return
	 * descriptor: sense key, then the error and status registers and LBA 0xC24F00 (mid 0x4F, high
	 * 0xC2), as SMART RETURN STATUS answers.
	 */
	private static byte[] PassThroughReply(int senseKey, int ataError, int ataStatus, int hostStatus)
	{
		byte[] sense = new byte[] {
			0x72, (byte)senseKey, 0x00, 0x1D, 0, 0, 0, 14,
			0x09, 0x0C, 0x01, (byte)ataError, 0, 0, 0, 0x00, 0, 0x4F, 0, (byte)0xC2, (byte)0xE0, (byte)ataStatus
		};
		byte[] reply = new byte[4 + sense.length];
		reply[0] = 0x02;
		reply[1] = (byte)hostStatus;
		reply[2] = 0x08;
		reply[3] = (byte)sense.length;
		System.arraycopy(sense, 0, reply, 4, sense.length);
		return reply;
	}

	private static Result Analyze(byte[] reply)
	{
		return new SCSIResultSenseBuffer(reply, new byte[16], DataDirection.ddNone, null, 0, 1000).Analyze(5000);
	}

	@Test
	void passThroughIsJudgedByTheReturnedAtaStatus()
	{
		Result ok = Analyze(PassThroughReply(0x01, 0x00, 0x50, 0));
		assertEquals(DiskResult.Ok, ok.DiskResult());
		assertEquals(0xC24F00L, ok.ATAStatusDescriptor().LBA());
		assertEquals(0x50, ok.StatusRegister());

		Result failed = Analyze(PassThroughReply(0x01, 0x04, 0x51, 0));
		assertEquals(DiskResult.Error, failed.DiskResult());
		assertEquals(0x04, failed.ErrorRegister());
	}

	@Test
	void mediumErrorsTimeoutsAndUnsentCommands()
	{
		assertEquals(DiskResult.Error, Analyze(PassThroughReply(0x03, 0x40, 0x51, 0)).DiskResult());
		assertEquals(DiskResult.Timeout, Analyze(PassThroughReply(0x01, 0x00, 0x50, 0x03)).DiskResult());
		assertEquals(DiskResult.Error, SCSIResultSenseBuffer.OpenDeviceError(new byte[16], DataDirection.ddNone, null, 0, 1000).Analyze(0).DiskResult());
	}

	@Test
	void codesClassifiedByTheUsbLibrary()
	{
		assertEquals(DiskResult.Ok, new SCSIResultNativelyAnalyzed(0, null, new byte[16], DataDirection.ddNone, null, 0, 1000).Analyze(0).DiskResult());
		assertEquals(DiskResult.Timeout, new SCSIResultNativelyAnalyzed(1, null, new byte[16], DataDirection.ddNone, null, 0, 1000).Analyze(0).DiskResult());
		assertEquals(DiskResult.Error, new SCSIResultNativelyAnalyzed(6, null, new byte[16], DataDirection.ddNone, null, 0, 1000).Analyze(0).DiskResult());
	}
}
