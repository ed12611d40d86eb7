/*
 * Test double for ImagerState that keeps the last exception handed to ImagingWasExceptional. It
 * writes pass completions and jumps into the ordinary log as test entries instead of calling the
 * remote.
 */
package MeltaNix.Imaging;

import DalmeTix.Enums.IntermediateType;
import DalmeTix.IntermediateResult;

@SuppressWarnings({"InnerClassFieldHidesOuterClassField", "UnusedDeclaration"})
public class ImagerStateMock extends ImagerState {
    private Throwable __Exception;

    public ImagerStateMock(RemoteImagerMock remote, int sectorSize) {
        super(remote, sectorSize);
    }

    Throwable Exception(){
        return __Exception;
    }

    @Override
    void ImagingWasExceptional(Throwable e){
        __Exception = e;
    }

    @Override
    public void OnPassCompleted(int passNumber){
        // Logs the raw pass number, unlike the base class, which adds one.
        AddLogLine(new IntermediateResult(IntermediateType.TestPassCompleted, passNumber));
    }

    @Override
    public void OnJump(long fromLba, long toLba) {
        // Records only the target LBA and skips the remote call made by the base class.
        AddLogLine(new IntermediateResult(IntermediateType.TestJump, toLba));
    }
}
