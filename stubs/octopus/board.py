#!/usr/bin/python3
"""Stand-in for the Octopus test board on the unit's serial port (/dev/ttyUSB0, 9600 baud), which
ralmeLor.octopus.OctoBoard drives: it switches the unit's SATA/IDE ports and the fan port onto its
loads. stubs/start runs it on the outer end of the serial port's pseudo-terminal when OCTOPUS_BOARD
is set:  board.py TTY LOG

Each command is one byte and is answered with one byte:
  bits 0-4  what is loaded: 0 nothing (clear), 0b11100 all HDD ports, 0b11011 the fan port, or a
            port's rail (the masks of OctoCommand.ToMask: SATA1 0b01101 5 V, 0b01110 12 V ...)
  bits 5-6  the load's current: A, B, C, SC (short circuit)
  bit 7     sent: 1 only in the attach probe 0x80; replied: the fan's overcurrent protection
The reply echoes bits 0-6; bit 7 is set while the fan port carries the short-circuit load (the
protection trips), so the probe 0x80 is answered with 0. Each command is logged to LOG.
"""
import os
import sys
import time

FAN = 0b11011
PORTS = {0b01101: "SATA1", 0b10001: "SATA2", 0b10101: "SATA3", 0b01111: "SATA4",
         0b10011: "SATA5", 0b10111: "SATA6", 0b11001: "IDE"}
CURRENTS = "A B C SC".split()


def Describe(command):
    target = command & 0b11111
    current = CURRENTS[(command >> 5) & 0b11]
    if command == 0x80:
        return "attach probe"
    if target == 0:
        return "clear"
    if target == 0b11100:
        return "all HDD ports"
    if target == FAN:
        return "fan load " + current
    for mask, name in PORTS.items():
        if target in (mask, mask + 1):
            return "%s %s load %s" % (name, "5V" if target == mask else "12V", current)
    return "unknown"


def Main(tty, log):
    port = os.open(tty, os.O_RDWR | os.O_NOCTTY)
    with open(log, "a", buffering=1) as out:
        while True:
            data = os.read(port, 1)
            if not data:
                time.sleep(0.05)
                continue
            command = data[0]
            reply = command & 0x7F
            if reply == (3 << 5) | FAN:
                reply |= 0x80
            os.write(port, bytes([reply]))
            out.write("%02x -> %02x %s\n" % (command, reply, Describe(command)))


if __name__ == "__main__":
    Main(sys.argv[1], sys.argv[2])
