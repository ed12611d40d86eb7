package ScriptEngine;

import java.io.Serializable;

public final class Script implements Serializable {
	private static final long serialVersionUID = 1231211L;
	
	private String __Name = "";
	private String __SourceCode = "";
	private String __UserCode = "";
	
	/**
	 * Creates a new instance of the <see cref="Script"/> class.
	 * @param name the name.
	 * @param scriptText the script text.
	 * @param userCode the code the user has input.
	 * @return instance.
	 */
	public static Script Create(String name, String scriptText, String userCode)
	{
		// Fields are set directly, so a null argument is stored as null despite the "" defaults.
		Script result = new Script();
		
		result.__Name = name;
		result.__SourceCode = scriptText;
		result.__UserCode = userCode; 

		return result;
	}

	/**
	 * Gets the generated script's source code.
	 */
	public String SourceCode()
	{
		return __SourceCode; 
	}
	
	/**
	 * Gets the script code is what user has input into GUI. 
	 */
	public String UserCode()
	{
		return __UserCode;
	}
	
	/**
	 * Gets a name of the script for listed by GUI.
	 */
	public String Name() { return __Name; }
	
	/**
	 * Gets a value indicating whether this script is empty.
	 */
	public boolean IsEmpty()
	{
		// Emptiness depends on the generated source only; the user code is not checked.
		return __SourceCode == null || __SourceCode.isEmpty();
	}
}
