/*
 * Runs a user script against an ATA disk as a disk worker. run creates a CommandFacade tied to
 * this worker and the shared ScriptLog, compiles the script with a ScriptManager and executes it,
 * then settles the final result in finally. Stop can be called from another thread; it flags the
 * worker and aborts the disk operation in progress. GetLog is polled while the script runs,
 * refreshing progress from the facade when one exists.
 */
package MeltaNix.Scripts;

import DalmeTix.ATADisk;
import DalmeTix.ReadWritable;
import DalmeTix.Threading.IDiskWorker;

import Common.AtolaLogger;
import Common.Helper;
import Common.Strings;

import ScriptEngine.ScriptLog;
import ScriptEngine.ScriptManager;
import ScriptEngine.ScriptResult;

import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Pattern;

public class ScriptWorker implements IDiskWorker
{

    /**
     * Passed to every ScriptManager that run creates.
     */
    private static final String[] ADDITIONAL_SCRIPT_PACKAGES =
    {
            "",
    };

    private final ATADisk __Disk;
    private final String __ScriptCode;
    private final ScriptLog __Log;
    /**
     * Set once a finished log has been returned; later GetLog calls get a fresh empty log instead.
     */
    private boolean __LastLogTaken;
    /**
     * volatile so the flag written by Stop is seen by threads reading IsStopped.
     */
    private volatile boolean __IsStopped;
    /**
     * Exists only while run executes; it is cleared in finally, which is why GetLog checks for
     * null.
     */
    private CommandFacade __CommandFacade;
    private ScriptManager __ScriptManager;

    public ScriptWorker(ATADisk disk, String scriptText)
    {
        Preconditions.checkNotNull(scriptText);
        Preconditions.checkNotNull(disk);

        __Disk = disk;
        __ScriptCode = scriptText;

        __Log = new ScriptLog(scriptText);
        __LastLogTaken = false;
    }

    /**
     * Unwraps InvocationTargetException to report the script's own exception, then strips
     * "java.lang." and every "Exception" substring, so "java.lang.ArithmeticException: / by zero"
     * is logged as "Arithmetic: / by zero".
     */
    private void LogScriptError(ScriptLog log, Throwable ex)
    {
        String message;
        if (ex instanceof InvocationTargetException && ex.getCause() != null)
            message = ex.getCause().toString();
        else
            message = ex.toString();

        message = message.
                replace("java.lang.", "") // remove package names
                .replace("Exception", ""); // remove Exceptions postfix;

        log.Add(Strings.Get("ScriptError") + ": " + message);
        AtolaLogger.Write(ex);
    }

    private void GarbageCollectIfFindCommandPresent()
    {
        // Matches ".Find(", ".FindHEX(" or ".FindWords(" anywhere in the script text, including
        // inside script comments.
        if (Pattern.compile("\\.Find(HEX|Words)?\\(").matcher(__ScriptCode).find())
        {
            System.gc();
        }
    }
        
    @Override
    public void Stop()
    {
        // A second call, or a call after the script has set a final result, leaves the disk
        // untouched.
        if (__IsStopped || __Log.GetResult() != ScriptResult.Unfinished)
            return;

        __IsStopped = true;

        __Log.StopLoggingIfNeed();

        __Disk.AbortCurrentOperation();
    }

    @Override
    public boolean IsStopped()
    {
        return __IsStopped;
    }

    @Override
    public ReadWritable Device()
    {
        return __Disk;
    }

    public synchronized ScriptLog GetLog()
    {
        // After the finished log has been handed out, each call returns a new empty log.
        if (__LastLogTaken)
            return new ScriptLog("");

        if (__CommandFacade != null)
        {
            __Log.SetProgress(__CommandFacade.CalculateScriptProgress());
        }

        // A finished log is handed out only once
        if (__Log.Result() != ScriptResult.Unfinished)
            __LastLogTaken = true;

        return __Log;
    }

    @Override
    public void run()
    {
        __Disk.CancelAbortCurrentOperation(); // recover to normal disk state

        try
        {
            __Log.SetStartTime();
            __Log.SetResult(ScriptResult.Unfinished);

            // The facade must exist before the ScriptManager, which receives it.
            __CommandFacade = new CommandFacade(this, __Log, __ScriptCode);

            __ScriptManager = new ScriptManager(__CommandFacade, ADDITIONAL_SCRIPT_PACKAGES);
            

            // A locked disk only adds a note to the log; the script is still compiled and run.
            if (__Disk.HasIdSector() && Helper.IsDiskLocked(__Disk.IdentifyData()))
            {
                __Log.Add(Strings.Get("LockedDisk"));
            }

            // A null class means compilation failed; the compiler errors go to the log and the
            // result becomes ParametersError, and finally still runs.
            Class obj = __ScriptManager.Compile(__ScriptCode, true);

            if (obj == null)
            {
                __Log.Add("--- " + Strings.Get("ScriptErrors") + " ---");
                for (String line : __ScriptManager.Errors())
                    __Log.Add(line);

                __Log.SetResult(ScriptResult.ParametersError);
                return;
            }

            __ScriptManager.Run(obj, this);
        }
        catch (Throwable ex)
        {
            // Only the first outcome is kept: if the script already set a result, the exception is
            // not logged over it.
            if (__Log.GetResult() == ScriptResult.Unfinished)
            {
                LogScriptError(__Log, ex);
                __Log.SetResult(ScriptResult.ParametersError);
            }
        }
        finally
        {
            __CommandFacade.StopProgressor();

            // A result still Unfinished after the script ends becomes Stopped or OK, depending on
            // whether the operator stopped it through the facade.
            if (__Log.GetResult() == ScriptResult.Unfinished)
            {
                if (__CommandFacade.StoppedByOperator())
                {
                    __Log.SetResult(ScriptResult.Stopped);
                }
                else
                {
                    __Log.SetResult(ScriptResult.OK);
                }
            }

            __Disk.CancelAbortCurrentOperation(); // recover to normal disk state for re-usage.
            
            // Dropping both references lets the collector reclaim them before the GC request
            // below; GetLog then stops refreshing progress.
            __ScriptManager = null;
            __CommandFacade = null;

            GarbageCollectIfFindCommandPresent();
        }
    }
}
