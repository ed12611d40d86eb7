/*
 * Runs disk operations one block at a time on a dedicated worker thread. A caller passes a block
 * to NotifyToPerformAction, which waits for any previous action to finish, stores the block and
 * raises the started flag under the start monitor. run() then wakes and calls ProcessAction under
 * the performing monitor, and afterwards notifies any waiters. ProcessAction chains the pre-action
 * hook, the subclass's PerformAction and the post-action hook, which keeps a bounded history of
 * block/result pairs. Stop sets the stopped flag, wakes the loop and joins it; start() first
 * resets a non-AHCI channel and waits for readiness, and does not launch the thread if that wait
 * fails.
 */
package DalmeTix.Threading;

import DalmeTix.AHCI.AHCIController;
import DalmeTix.ATADisk;

import Common.AtolaLogger;
import Common.Block;
import Common.Enums.ATAResult;

import Threading.BlockWithResult;
import Threading.DiskOperationResult;

import java.nio.channels.ClosedChannelException;
import java.util.LinkedList;

public abstract class DiskThread extends Thread {
    /**
     * Caps the history list; once it holds this many entries, the oldest is dropped before each
     * new one is added.
     */
    private static final int MAX_BLOCK_HISTORY_SIZE = 20;

    protected DiskOperationResult __ActionResult;
    protected Block __CurrentBlock;
    protected LinkedList<BlockWithResult> __BlockHistory;
	protected final ATADisk __Disk;
	protected final static Object __CommonMonitor = new Object();
	protected boolean __Stopped;
    protected ATAResult __WaitReadyResult;
    
    protected final Object __ActionPerformingMonitor;
    protected final Object __StartActionMonitor;
	protected boolean __ActionStarted;
    protected long __LastActionTime;
    protected static long __AnyDiskActionTime = 0;

    protected Exception __StopException;
    
    /**
     * Leaves __Disk null, so start() skips the channel reset and ready wait.
     * setDefaultUncaughtExceptionHandler is static, so this sets the JVM-wide default handler, and
     * each new DiskThread replaces it again.
     */
    protected DiskThread() {
        __Disk = null;
        __BlockHistory = new LinkedList<>();
        __StartActionMonitor = new Object();
        __ActionPerformingMonitor = new Object();

        setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                AtolaLogger.WriteError(e);
            }
        });
    }
	
    public DiskThread(ATADisk disk) {
    	if(disk == null) throw new IllegalArgumentException("disk");
    	
		__Disk = disk;
		__Stopped = false;
        __BlockHistory = new LinkedList<>();
        __StartActionMonitor = new Object();
        __ActionPerformingMonitor = new Object();
        __ActionStarted = false;

		setPriority(MAX_PRIORITY);
       setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                AtolaLogger.WriteError(e);
            }
        });
    }

    /**
     * Requires UpdateCurrentBlock to have set the block first. A null result after PerformAction
     * is tolerated only once stopped. The finally block always clears the started flag and the
     * block, which lets WaitActionPerforming's loop end even after an exception. It also stores
     * the duration in whole milliseconds, e.g. 2,700,000 ns becomes 2 ms.
     */
    protected void ProcessAction() {
        long startTime = System.nanoTime();
        
        try {
            if(__CurrentBlock==null) {
                throw new UnsupportedOperationException(Thread.currentThread().getName() +" - ProcessAction() : __CurrentBlock == null");
            }

            PerformPreActions();
            PerformAction();
            if((!__Stopped)&&(__ActionResult==null)) {
                throw new UnsupportedOperationException(Thread.currentThread().getName() +" - ProcessAction() : __ActionResult == null");
            }
            
            PerformPostActions();
        }
        catch(ClosedChannelException e) {
            AtolaLogger.WriteWarning(e);        
        } 
        catch(Exception e) {
        	AtolaLogger.WriteUnexpected(e);
        }
        finally {
        	__ActionStarted = false;
            __CurrentBlock = null;
            long endTime = System.nanoTime();
            // Static and shared by every disk thread, so it holds the end time of whichever thread
            // finished an action last.
            __AnyDiskActionTime = endTime;
            __LastActionTime = (endTime - startTime) / 1000000;            
        }
    }


    protected abstract void PerformAction() throws ClosedChannelException;

    protected void PerformPreActions() {}

    protected void HandleException(Exception e) {
    	//FIXME: We definitely need to change it
        AtolaLogger.WriteCritical(e);
    }
    
    protected void PerformPostActions() {
        if(__Stopped) return;  // Здесь возможно __ActionResult == null !!!
        // Keeps FIFO order: at 20 entries the head (the oldest) is removed, so the list never
        // grows past the cap.
        if(__BlockHistory.size() == MAX_BLOCK_HISTORY_SIZE) __BlockHistory.remove();
       
        final BlockWithResult blockWithResult = new BlockWithResult(__CurrentBlock, __ActionResult);
        __BlockHistory.add(blockWithResult);
    }
    
    protected void OnFinishProcess() { }
    
    /**
     * Resetting the result to null lets ProcessAction detect a PerformAction that produced no
     * result.
     */
    protected void UpdateCurrentBlock(Block block) {
        if(block == null) throw new IllegalArgumentException("block");
        if((int) block.Count() < 0) throw new IllegalArgumentException("Integer value of block.LBCount() < 0");

        __CurrentBlock = block;
        __ActionResult = null;
    }

    /**
     * Raising __ActionStarted releases run() from its wait loop. run() then sees __Stopped inside
     * the performing monitor and returns without processing. join() blocks until run() has called
     * OnFinishProcess.
     */
    public void Stop() {
        __Stopped = true;

        synchronized(__StartActionMonitor) {
            __ActionStarted = true;
            __StartActionMonitor.notify();
        }

        try {
            join();
        }
        catch(InterruptedException ex) {
            AtolaLogger.WriteError(ex);
        }
        finally {
        	__ActionStarted = false;
        }
    }
    
    @Override
    public void run() {
        try {
	        while (!__Stopped) {

                // The start monitor stays held for the whole action; wait() releases it only while
                // idle.
                synchronized(__StartActionMonitor) {

                    // Wait ProcessAction
                    try {
                        // Loops on the flag so that a wakeup without a queued action does not
                        // process anything.
                        while (!__ActionStarted) {
                            __StartActionMonitor.wait();
                            if (__Stopped) break;
                        }
                    } catch (InterruptedException ex) {
                        AtolaLogger.WriteError(ex);
                    }

                    synchronized (__ActionPerformingMonitor) {
                        // Returning here still runs the finally block and therefore
                        // OnFinishProcess.
                        if (__Stopped) return;
                        ProcessAction();
                        __ActionPerformingMonitor.notifyAll();
                    }
                }
            }
        }
        catch(Exception e) {
            HandleException(e);
        }
        finally {
        	OnFinishProcess();
        }
    }
    
    /**
     * Checks the stopped flag again after waiting, because WaitActionPerforming also returns when
     * a stop arrives mid-wait.
     */
    public void NotifyToPerformAction(Block block) {
        if ((block == null)) throw new IllegalArgumentException("block");
        if (__Stopped) return;

        WaitActionPerforming();

        if (__Stopped) return;
        synchronized(__StartActionMonitor) {
            UpdateCurrentBlock(block);
            __ActionStarted = true;
            __StartActionMonitor.notify();
        }
    }

    @Override
    public void start() {
        // AHCI controllers skip the reset and ready wait. Other channels are reset at the disk's
        // location and given a 20000 ready timeout, and any result other than ataOk leaves the
        // thread stopped and never started.
        if (__Disk != null && !(__Disk.Channel().Controller() instanceof  AHCIController)){
            __Disk.Channel().Reset(__Disk.Location());
            __WaitReadyResult = __Disk.WaitRDY(20000);
            //TODO diagnostics report:
            //wait rdy time
            if(!__WaitReadyResult.equals(ATAResult.ataOk)) {
                __Stopped = true;       
                return;
            }
        }             
        super.start();
        
        try {
            // Pauses the caller for 400 ms after the worker launches; an interrupt only logs a
            // warning.
            Thread.sleep(400);
        } catch(InterruptedException ex) {
        	AtolaLogger.WriteWarning(ex);
        }
    }

    /**
     * Polls the started flag with a very short timed wait, so the loop rechecks the flag even when
     * a notifyAll is missed. Interrupts are swallowed, and a stop breaks out of the loop.
     */
    public void WaitActionPerforming() {
    	int counter = 0;
    	while(__ActionStarted) {
    		synchronized(__ActionPerformingMonitor) {
    			try {
    				if(__Stopped) break;
					__ActionPerformingMonitor.wait(0, 100);
					++counter;
				} catch (InterruptedException e) { }
    		}
    	}
    }
    
    public DiskOperationResult ActionResult() {
        return __ActionResult;
    }

    public long LastActionTime() {
        return __LastActionTime; 
    }
 
    public ATAResult WaitReadyResult() {
        return __WaitReadyResult;
    }
   
    public final ATADisk Disk() {
        return __Disk;
    }
    
    public static long AnyDiskActionTime() {
        return __AnyDiskActionTime; 
    }
    
    public  Exception StopException() {
        return __StopException; 
    }
    
    public final boolean Stopped() {
    	return __Stopped;
    }
    
    /**
     * Uses the same nanoTime clock as ProcessAction's finally block, so the two values are
     * comparable.
     */
    public static void UpdateAnyDiskAction() {
       __AnyDiskActionTime = System.nanoTime();
    }
}
