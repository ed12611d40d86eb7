package DalmeTix;

import DalmeTix.Enums.IDERegister;

/**
 * Task file of one ATA command: a value per IDERegister and a mask with bit n set for every
 * register whose ordinal is n and that was given a value. Channels write only the masked
 * registers, so a register never set keeps whatever the device holds.
 */
public class ATARegisters
{
	private static final int REGISTER_COUNT = IDERegister.values().length;

	private final byte[] __Registers;
	private short __RegMask;

	public ATARegisters()
	{
		__Registers = new byte[REGISTER_COUNT];
		__RegMask = 0;
	}

	/**
	 * Registers as sent by the client: values indexed by register ordinal and the mask of those
	 * that are set. A shorter array leaves the remaining registers at zero.
	 */
	public ATARegisters(byte[] registers, short regMask)
	{
		if (registers == null)
			throw new IllegalArgumentException("registers");

		__Registers = new byte[REGISTER_COUNT];
		System.arraycopy(registers, 0, __Registers, 0, Math.min(registers.length, REGISTER_COUNT));
		__RegMask = regMask;
	}

	/**
	 * Stores the value and flags the register in the mask. Returns this, so calls can be chained.
	 */
	public ATARegisters Set(IDERegister register, byte value)
	{
		if (register == null)
			throw new IllegalArgumentException("register");

		__Registers[register.ordinal()] = value;
		__RegMask |= (short)(1 << register.ordinal());
		return this;
	}

	/**
	 * Only the low byte of the value is kept.
	 */
	public ATARegisters Set(IDERegister register, int value)
	{
		return Set(register, (byte)value);
	}

	/**
	 * Zero for a register that was never set.
	 */
	public byte Get(IDERegister register)
	{
		if (register == null)
			throw new IllegalArgumentException("register");

		return __Registers[register.ordinal()];
	}

	public short GetRegMask()
	{
		return __RegMask;
	}
}
