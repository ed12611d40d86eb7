/*
 * DrivesMediator built with true passed to the base constructor, with device selection doing
 * nothing.
 */
package MeltaNix;

public class DrivesMediatorStub extends DrivesMediator
{
    public DrivesMediatorStub()
    {
        super(true);
    }
    @Override
    public void SelectDevice(byte controllerIndex, byte channelIndex, byte deviceIndex)
    {
    }
}
