package ScriptEngine;

import java.io.Serializable;

/**
 * Specifies a single custom column.
 */
public class CustomField implements Serializable {

	private static final long serialVersionUID = 1265489685031211L;
	private String __Name;
    private String __UserCode;
    private String __SourceCode;
    
    //We need it because %fieldname% may be used in user code, so that we implement
    //storing a command result to field automatically.
    private String __AttachedSourceLine;

	/**
	 * Gets the name of this custom field.
	 */
    public String Name() { return __Name; }
    
    /**
	 * Gets the script code which will be used to retrieve a value to register this custom field.
     * If you are going to use the value in a multi-line script, please, call SourceCode. 
	 */
    public String UserCode() { return __UserCode; }

    /**
	 * Gets generated source code which is transformed to the code making this script able to run with
     * this custom field named __Name.
	 */
    public String SourceCode()
    {
    	// The attached line starts with "\n", so it follows the generated code on its own line.
    	if (__AttachedSourceLine != null)
    		return __SourceCode + __AttachedSourceLine;
    	return __SourceCode;
    }

    /**
	 * Returns true if the __SourceCode contains more than one non-empty line.
	 */
	public boolean IsMultiLine()
	{
		if (__SourceCode == null)
			return false;

		// Only "\r\n" splits here: "a\r\n\r\nb" has two non-empty lines and is multi-line, while
		// text joined by bare "\n" counts as one line.
		String[] sourceLines = __SourceCode.split(ScriptConstants.WINDOWS_NEW_LINE);
		int lineCount = 0;
		
		for (String line : sourceLines)
		{
			if (!line.isEmpty())
				lineCount++;
		}
		return lineCount > 1;
	}
	
	/**
	 * Used in settings to make the result of a command passed to a custom field (if needed).
	 */
	public void AddSetCustomFieldCall()
	{
		// Assigned, not appended, so repeated calls still attach the call once.
		__AttachedSourceLine = "\nfacade.SetCustomField(facade.LASTRESULT);";
	}
}
