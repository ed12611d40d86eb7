/*
 * Replaces the GPIO power query with a stub that reports power present for every channel index.
 */
package DalmeTix.Testing;

import DalmeTix.GPIO.GPIOMediator;

public class GPIOMediatorMock extends GPIOMediator {
    @Override
    public boolean DevicePower(int channelIndex) {
        return true;
    }
}
