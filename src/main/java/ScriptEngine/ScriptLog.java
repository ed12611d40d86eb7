package ScriptEngine;

import Common.AtolaStringList;
import Common.Helper;
import Common.Strings;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Represents a log instance which provides writing and keeping script execution log.
 */
public class ScriptLog implements Serializable {
	private static final long serialVersionUID = 5678355463451L;
	
	/**
	 * Maximal log portion size in symbols.
	 */
	private static final int MAX_LOG_PORTION_SIZE = 100000;
	
	private final String __ScriptUserCode;         //Script
	private String __CurrentScriptExecutedCommand; //Current executed command of the script
	private long __StartTime;                      //Script's start time
	private long __EndTime;                        //Script's end time
	
	/**
	 * Kept within 0..100 by SetProgress; Clear does not reset it.
	 */
	private long __Progress;
	
	private AtolaStringList __ResultLog;
	/**
	 * Locks reading from and writing to the logs.
	 */
	private final Object __ResultLogLock = new Object();
	
	/**
	 * Represents current script result code, unfinished if script is still running
	 */
	private ScriptResult __Result;
	
	/**
	 * True if a "log too large" message added to scriptlog
	 */
	private boolean __LogTrimmed;
	
	/**
	 * True if script execution is stopped from GUI or anywhere else excepting script text itself.
	 */
	private boolean __StoppedByOperator;
	
	/**
	 * Initializes a new instance of the {@link ScriptLog} class.
	 * @param scriptCode The script code.
	 */
	public ScriptLog(String scriptCode)
	{
		if (scriptCode == null)
		{
			throw new IllegalArgumentException("scriptCode");
		}

		__ScriptUserCode = scriptCode;
		
		//Other fields are initialized in Clear() method.
		this.Clear();
	}
	
	/**
	 * Gets or sets a name of a command which is being executed now.
	 */
	public String CurrentExecutedCommand() { return __CurrentScriptExecutedCommand; }
	public void SetCurrentExecutedCommand(String commandName) { __CurrentScriptExecutedCommand = commandName; }
	
	/**
	 * Adds a "log too large" message to the log, once.
	 */
	private void AddLogSizeMessageIfNeeded()
	{
		// Once set, later overflows add nothing more; Clear does not reset this flag.
		if (__LogTrimmed)
			return;
		
		String errorMessageg = Strings.Get("ScriptLogSizeError");
		__ResultLog.Add(errorMessageg);
		__LogTrimmed = true;
	}
	
	/**
	 * Gets string likely to be put into script log.
	 */
	private String GetPossibleText(String text)
	{
		if (text == null)
			return text;
		
		final String NEW_LINE = "\r\n";
		
		int lastNewLineIndex = text.lastIndexOf(NEW_LINE);
		
		// Cuts at the last "\r\n" so a portion ends at a line break. "a\r\nb\r\nc" becomes
		// "a\r\nb", leaving "\r\nc" for the next portion.
		if (text.contains(NEW_LINE))
			return text.substring(0, lastNewLineIndex);
		if (text.endsWith("\r"))
			return text.substring(0, "\r".length());
		return text;
	}
	
	/**
	 * Adds text to result log, splitting it to portions
	 * @param text - text to add. A leading \r\n of a portion is skipped.
	 */
	private void AddCarefully(String text)
	{
		if (text == null)
			throw new IllegalArgumentException("text");

		final String NEW_LINE = "\r\n";
		int written = 0;
		
		while (true)
		{
			if (written >= text.length())
				break;
			
			// Each portion is at most 100000 - 100 = 99900 characters before being trimmed back to
			// a line break.
			int charCount = Math.min(text.length() - written, MAX_LOG_PORTION_SIZE - 100);
			String partOfText = text.substring(written, written + charCount);
			if (partOfText.startsWith(NEW_LINE))
			{
				int enterLength = NEW_LINE.length();
				partOfText = partOfText.substring(enterLength);
				// The skipped separator still counts as written, so it is not read again.
				written += enterLength;
			}
			partOfText = GetPossibleText(partOfText);
			written += partOfText.length();
			// After StopLoggingIfNeed, the rest of the text is dropped and the size message is
			// added once in its place.
			if (__StoppedByOperator)
			{
				AddLogSizeMessageIfNeeded();
				return;
			}
			if (!partOfText.isEmpty())
				AddToResultLog(partOfText);
		}

	}

	/**
	 * Adds parsed text to result log.
	 * @param result - text represents a portion of result data
	 */
	private void AddToResultLog(String result)
	{
		//Waits until the log has room for the text; gives up after about 30 seconds.
		int sleeps = 0;
		// The wait ends only when another thread drains the log through FlushLog. This size check
		// runs without the lock.
		while (__ResultLog.SymbolCount() + result.length() > MAX_LOG_PORTION_SIZE)
		{
			Helper.ThreadSleep(100);
			sleeps++;
			if (sleeps > 300)
			{
				AddLogSizeMessageIfNeeded();
				return;
			}
		}
		
		synchronized (__ResultLogLock)
		{
			if (result == null)
				throw new IllegalArgumentException("result");
			__ResultLog.Add(result);
		}
	}
	
	/**
	 * Clears this instance's specific fields to initial state.
	 */
	public final synchronized void Clear()
	{
		// Synchronized on this, not on __ResultLogLock; a fresh list is swapped in rather than the
		// old one being emptied.
		this.__ResultLog = new AtolaStringList();
		this.__StartTime = 0;
		this.__EndTime = 0;
		this.__Result = ScriptResult.Unfinished;
	}
	
	/**
	 * Adds string to this ScriptLog.
	 * @param text
	 */
	public void Add(String text)
	{
		// Only text over 100000 characters is split; shorter text goes in whole and can still wait
		// for room.
		if (text.length() > MAX_LOG_PORTION_SIZE)
		{
			AddCarefully(text);
		}
		else
		{
			AddToResultLog(text);
		}
	}
	
	/**
	 * Adds formatted string to this ScriptLog.
	 * @param text
	 */
	public void Add(String text, Object... args)
	{
		// text is a format string, so a literal "%" must be written as "%%".
		Add(String.format(text, args));
	}
	
	/**
	 * Returns current log string values and deletes them from the ScriptLog.
	 * @return String[]
	 */
	public String[] FlushLog()
	{
		String[] result;
		
		//We need here to copy the logs contents to the cloned string list,
		//and then to release __ResultLogLock to allow adding new messages.
		synchronized (__ResultLogLock)
		{
			// Values and Clear run under one lock, so no line added in between is lost.
			result = __ResultLog.Values();
			__ResultLog.Clear();
		}
		
		return result;
	}
	
	/**
	 * Gets the script code.
	 */
	public String ScriptUserCode() { return __ScriptUserCode; }
	
	public Date StartTime() 
	{ 
        Date result = Calendar.getInstance().getTime(); 

        // Before SetStartTime the value is 0, which gives the epoch.
        result.setTime(__StartTime);
        return result;
	}
	
	public Date EndTime() 
	{ 
        Date result = Calendar.getInstance().getTime(); 

        result.setTime(__EndTime);
        return result;
	}
	
	public void SetStartTime() 
	{ 
		__StartTime = ScriptHelper.GetTime();
	}
	
	public void SetEndTime() 
	{ 
		__EndTime = ScriptHelper.GetTime();
	}
	
	/**
	 * Gets the result of the script; ScriptResult.Unfinished while it is running.
	 */
	public ScriptResult GetResult() 
    { 
        return __Result; 
    }
        
    /**
     * Sets the script execution result.
	 * @param value the new result.
     */
    public void SetResult(ScriptResult value)
    {
    	if (value == null)
    	{
    		throw new IllegalArgumentException("result");
    	}

        __Result = value;
        // Every SetResult call logs its outcome, even when the same value is set again.
        HandleResultByLog();
    }

    /**
     * Sets progress, in percents, of algorithm execution.
     * @param value new progress.
     */
    public void SetProgress(long value)
    {
    	// Out-of-range values are clamped and always applied. With progress at 40, a value of 30
    	// is ignored, -5 sets 0 and 150 sets 100.
    	long val = value;
        // Correcting val, to fit 0-100 limits.
        if(value < 0)
        {
            val = 0;
        }
        else if(value > 100)
        {
            val = 100;
        }
        // Within limits, progress changes only if the new value is not smaller
        else if(val < __Progress)
        {
        	return;
        }

        __Progress = val;
        
    }

    /**
     * Gets the progress, in percent, of this command.
     * @return the progress.
     */
    public long Progress() 
    {
    	return __Progress;
    }
	
	/**
     * Gets the result of the execution.
     */
    public ScriptResult Result() 	       
    { 
    	return __Result; 
    }
    
    /**
     * Sets a flag which indicates that log is given to the user and hence logging must be stopped.
     */
    public void StopLoggingIfNeed()
    {
    	__StoppedByOperator = true;
    }

    /**
     * Adds a simple output to the log by the script result value, if needed.
     */
    private void HandleResultByLog()
    {
    	// Unfinished and any other value add no message.
    	if (__Result == ScriptResult.OK)
    	{
    		Add(Strings.Get("ScriptCompleted"));
    	}
    	else if (__Result == ScriptResult.BadDisk ||
    		__Result == ScriptResult.AbortedDueToError)
    	{
    		Add(Strings.Get("ScriptStoppedByError"));
    	}
       	else if (__Result == ScriptResult.ParametersError)
    	{
    		Add(Strings.Get("ScriptInterrupted"));
    	}
    	else if (__Result == ScriptResult.Stopped)
    	{
    		Add(Strings.Get("ScriptStoppedByOperator"));
    	}
    }
}
