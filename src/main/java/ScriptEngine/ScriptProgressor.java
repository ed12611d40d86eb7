/*
 * Estimates overall script progress from per-command time estimates. The first constructor call
 * reads TimeEstimation annotations from the given facade's public methods into a static map shared
 * by every instance. Commands call StartNewMethod() to record a run, Update() to raise the current
 * percentage, and FinishMethod() to set 100 and get the elapsed time. CalculateTotalProgress
 * weighs runs and percentages against TotalTimeEstimation, which counts calls of each estimated
 * command in the script text. After FinishCalculation, starts and updates do nothing.
 */
package ScriptEngine;

import com.google.common.base.Preconditions;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ScriptProgressor
{
    /**
     * Static and filled only while still null, so later instances given a different facade reuse
     * the first facade's estimates.
     */
    private static Map<String, Long> __MethodNameToTimeEstimationMap = null;
    /**
     * Start count per command; keys compare by name, so repeated runs of one command share an
     * entry.
     */
    private final HashMap<ScriptMethod, Long> __MethodToActualRunsMap;
    /**
     * Calls of each estimated command found in the script text, filled by the first
     * TotalTimeEstimation call that finds it empty.
     */
    private final HashMap<String, Long> __MethodNameToMatchCountMap;

    private long __TotalTimeEstimation;
    private long __MethodStartTime;
    private ScriptMethod __CurrentMethod;
    private final IScriptCommandObserver __CommandObserver;
    private boolean __IsFinished;
    private final String __ScriptText;

    /* Constructors */

    public ScriptProgressor(Class commandFacade, String scriptText, IScriptCommandObserver observer)
    {
        Preconditions.checkNotNull(commandFacade);
        Preconditions.checkNotNull(scriptText);

        __TotalTimeEstimation = -1;
        __CommandObserver = observer;
        __ScriptText = scriptText;

        if (__MethodNameToTimeEstimationMap == null)
        {
            __MethodNameToTimeEstimationMap = new HashMap();
            for (Method method : commandFacade.getMethods())
            {
                TimeEstimation timeEstimation = method.getAnnotation(TimeEstimation.class);
                if (timeEstimation != null)
                    __MethodNameToTimeEstimationMap.put(method.getName(), timeEstimation.Value());

                Annotation[] annotations = method.getAnnotations();

                for (Annotation annotation : annotations)
                {
                    if (annotation instanceof TimeEstimation)
                    {
                        long annotationValue = ((TimeEstimation)annotation).Value();
                        __MethodNameToTimeEstimationMap.put(method.getName(), annotationValue);
                    }
                }
            }
        }

        __CurrentMethod = null;
        __MethodToActualRunsMap = new HashMap();
        __MethodNameToMatchCountMap = new HashMap();
    }

    /* Class Methods */

    private String GetCallingMethodName()
    {   // 0 element of stack trace is always call to getStackTrace()
        // Frame 1 is this method and frame 2 the public StartNewMethod(), so index 4 names the
        // caller of the method that invoked StartNewMethod().
        return Thread.currentThread().getStackTrace()[4].getMethodName();
    }

    private void StartNewMethod(String methodName)
    {
        if (__IsFinished)
            return;

        if (methodName == null)
            throw new IllegalArgumentException("methodName");

        if (__CommandObserver != null)
            __CommandObserver.CommandStarted(methodName);

        // Each start replaces __CurrentMethod with a fresh instance at 0 percent, and Update
        // raises only that instance.
        __CurrentMethod = new ScriptMethod(methodName);

        // The count starts at 1 on a name's first start and rises by one on each later start.
        Long runs = __MethodToActualRunsMap.get(__CurrentMethod);
        if (runs == null)
            runs = 1L;
        else
            runs++;

        __MethodToActualRunsMap.put(__CurrentMethod, runs);

        __MethodStartTime = ScriptHelper.GetTime();
    }

    private void FillMatchCountMap(String scriptText)
    {
        String scriptCode = scriptText;

        for(String methodName : __MethodNameToTimeEstimationMap.keySet())
        {
            long matchCount = 0L;

            String methodCall = "." + methodName + "(";
            String regexMethodCall = "." + methodName + "\\(";

            // Each found call is blanked by replacing the first match with a space, so the loop
            // counts occurrences; e.g. "d.Read(1);d.Read(2)" gives 2 for Read. The blanking stays
            // in scriptCode for later names.
            while(scriptCode.contains(methodCall))
            {
                scriptCode = scriptCode.replaceFirst(regexMethodCall, " ");
                ++matchCount;
            }

            // Commands not called in the script get no entry, so TotalTimeEstimation ignores them.
            if (matchCount == 0)
                continue;

            __MethodNameToMatchCountMap.put(methodName, matchCount);
        }
    }

    /* Public Methods */

    public synchronized String StartNewMethod()
    {
        String name = GetCallingMethodName();
        StartNewMethod(name);

        return name;
    }

    public synchronized void Update(int valueInPercents, String commandInfo)
    {
        if (__IsFinished)
            return;

        if (__CurrentMethod == null)
            throw new IllegalArgumentException("StartNewMethod() must be called before usage of this method");

        // Out-of-range input is clamped rather than passed on, since ScriptMethod.UpdateProgress
        // throws outside 0 to 100.
        if (valueInPercents < 0)
            valueInPercents = 0;
        else if (valueInPercents > 100)
            valueInPercents = 100;

        __CurrentMethod.UpdateProgress(valueInPercents);

        if (__CommandObserver != null)
            __CommandObserver.SetProgressInfo(commandInfo);
    }

    public void Update(int valueInPercents)
    {
        Update(valueInPercents, valueInPercents + "%");
    }

    public void Update(int valueInPercents, long lba)
    {
        Update(valueInPercents, String.valueOf(lba));
    }

    public synchronized long FinishMethod()
    {
        Update(100);
        // Measured on the same ScriptHelper.GetTime clock as the last StartNewMethod.
        return ScriptHelper.GetTime() - __MethodStartTime;
    }

    public static long GetTimeEstimation(String methodName)
    {
        if (methodName == null || methodName.isEmpty())
            throw new IllegalArgumentException("methodName");

        Long res = __MethodNameToTimeEstimationMap.get(methodName);
        // Commands without a TimeEstimation annotation weigh 0.
        return (res == null) ? 0L : res;
    }

    public synchronized int GetMethodProgress()
    {
        if (__CurrentMethod == null)
            throw new IllegalArgumentException("StartNewMethod() must be called before usage of this method");

        Integer res = __CurrentMethod.Progress();
        return (res == null) ? 0 : res;
    }

    public long TotalTimeEstimation(String scriptText)
    {
        if (__MethodNameToMatchCountMap.isEmpty())
            FillMatchCountMap(scriptText);

        __TotalTimeEstimation = 0;

        for(String methodName : __MethodNameToMatchCountMap.keySet())
        {
            long matchCount = __MethodNameToMatchCountMap.get(methodName);
            Long actualRuns = __MethodToActualRunsMap.get(new ScriptMethod(methodName));

            if (actualRuns == null)
                actualRuns = 1L;

            long value = __MethodNameToTimeEstimationMap.get(methodName);
            // Each counted call adds one estimate, and runs beyond the counted calls add more:
            // estimate 10, 2 calls, 3 runs gives 20 + 10 = 30.
            __TotalTimeEstimation += value * matchCount;

            if (actualRuns > matchCount)
                __TotalTimeEstimation += value * (actualRuns - matchCount);
        }

        return __TotalTimeEstimation;
    }

    public synchronized int CalculateTotalProgress()
    {
        long result = 0;

        for (ScriptMethod method : __MethodToActualRunsMap.keySet())
        {
            // TODO: Check whether value is actual?
            long actualRuns = __MethodToActualRunsMap.get(method);

            long timeEstimation = __MethodNameToTimeEstimationMap.get(method.Name());
            // Adds the entry's percentage of its estimate, plus a full estimate for each earlier
            // run: estimate 10, 3 runs at 50 percent gives 5 + 20 = 25.
            long progress = method.Progress() * timeEstimation;
            result += progress / 100;

            if (actualRuns > 1)
            {
                result += timeEstimation * (actualRuns - 1);

                // For the current command one full estimate is swapped for the current method's
                // share, so the same case yields 25 - 10 + 5 = 20.
                if (method.Name().equals(__CurrentMethod.Name()))
                {
                    result -= timeEstimation;
                    result += GetMethodProgress() * timeEstimation / 100;
                }
            }
        }

        long totalTimeEstimation = TotalTimeEstimation(__ScriptText);

        // With no estimated calls found the total is 0, and 0 is returned instead of dividing by
        // it.
        if (totalTimeEstimation <= 0)
            return 0;

        int finalResult = (int)(result * 100 / totalTimeEstimation);
        // Capped at 99, so this method never reports completion; e.g. 25 against a total of 50
        // gives 50.
        if (finalResult >= 100)
            finalResult = 99;

        return finalResult;
    }

    public void UpdateCurrentMethod(String methodName)
    {
        if (methodName == null || methodName.isEmpty())
            throw new IllegalArgumentException("methodName");

        // Swaps in a fresh 0 percent instance without counting a run.
        __CurrentMethod = new ScriptMethod(methodName);
    }

    public void FinishCalculation()
    {
        __IsFinished = true;
    }
}
