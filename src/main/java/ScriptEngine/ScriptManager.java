package ScriptEngine;

import DalmeTix.Threading.IDiskWorker;

import Common.AtolaLogger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Represents a script manager, or a proxy between text script inside and real operation.
 */
public final class ScriptManager {
	/** The name of the script class.  */
	private static final String SCRIPT_CLASS_NAME = "AtolaScript";
	
	/** The script class package.  */
	private static final String SCRIPT_PACKAGE_NAME = "ScriptEngine";
	
	/** 
	 * The name of the class method which executes the main body of the script
	 * @see TransformScript.
	 * */
	private static final String SCRIPT_METHOD_NAME = "Execute";

	//The Command facade used after compiling to intercept low-level commands.
	private final Object __CommandFacade;
	/**
	 * Its name becomes the Execute parameter type in the generated source, and Run looks up
	 * Execute by this exact class.
	 */
	private final Class<? extends Object> __CommandFacadeClass;
	
	//The object used to compile scripts.
	private final JavaCompiler __JavaCompiler;
	
	//The compile error diagnostics log.
	private DiagnosticCollector<JavaFileObject> __Diagnostics;
	
	//The array of additional packages which are imported into generated scripts.
	private final String[] __AdditionalPackages;

	/**
	 * Initializes a new instance of the ScriptManager class.
	 * @param commandFacade the command facade.
	 * @param additionalPackages the additional packages.
	 */
	public ScriptManager(Object commandFacade, String... additionalPackages)
	{
		if (additionalPackages == null)
		{
			throw new IllegalArgumentException("additionalPackages");
		}
		if (commandFacade == null)
		{
			throw new IllegalArgumentException("commandFacade");
		}
		
		__CommandFacade = commandFacade;
		 
		__CommandFacadeClass = __CommandFacade.getClass();
		__JavaCompiler = ToolProvider.getSystemJavaCompiler();
		
		// getSystemJavaCompiler returns null on a runtime without the compiler; the error is only
		// logged and construction continues.
		if (__JavaCompiler == null)
		{
			AtolaLogger.WriteError("ScriptManager.__JavaCompiler is null");
		}

		__AdditionalPackages = additionalPackages;
	}
	
	/**
	 * Wraps the script text into the source of a class with a static Execute method
	 * taking the command facade and the host thread.
	 * @param scriptText the script text.
	 * @param checkThreadStop true if stopped checks should be added to code.
	 * @return the generated class source.
	 */
	private String TransformScript(String scriptText, boolean checkThreadStop)
	{
		final String facadeVar = "facade";
		String commandFacade = __CommandFacadeClass.getName();
		
		StringBuilder result = new StringBuilder();
		// The facade class must be importable by name and share its package with a ScriptHelper
		// class, since both are imported.
		result.append(
			"package " + SCRIPT_PACKAGE_NAME + ";\n" +
			"import " + commandFacade + ";\n" +
			"import DalmeTix.Threading.IDiskWorker;\n" +
		    "import Common.*;\n" +
			"import " + __CommandFacadeClass.getPackage().getName() + ".ScriptHelper;\n" 
		);
		
		for (String additionalPackage : __AdditionalPackages)
		{
			// Null or empty entries are skipped rather than producing a broken import.
			if (additionalPackage == null || additionalPackage.isEmpty())
			{
				continue;
			}
			result.append("import " + additionalPackage + ";\n");
		}
		
		result
			.append("public class " + SCRIPT_CLASS_NAME + "\n")
			.append("{\n")
		    .append(String.format("    public static void %s(%s %s, IDiskWorker hostThread)\n", SCRIPT_METHOD_NAME, commandFacade,  facadeVar))
		    .append("    {\n");
		
		// The closing braces of Execute and of the class are appended there, not here.
		AddScriptTextWithStoppedChecks(scriptText, result, checkThreadStop, facadeVar);
		
		return result.toString();
	}

	/**
	 * Adds text of script to result in accordance to the current flag of checking threadStopped.
	 * @param scriptText - input script text.
	 * @param result - output string builder, where all changes are added.
	 * @param checkThreadStop - true if stopped checks should be added to code. false otherwise.
	 * @param facadeVar - name of scriptFacade accessed in code by checkThreadStop
	 */
	private void AddScriptTextWithStoppedChecks(
		String scriptText,
		StringBuilder result,
		boolean checkThreadStop, 
		final String facadeVar)
	{
	    // Lines keep any trailing "\r"; trim() discards it in the checks below.
	    String[] scriptLines = scriptText.split("\n");
	    String line;
	    String prevLine;
	    for (int i  = 0; i < scriptLines.length; i++)
	    {
	    	line = scriptLines[i];
	    	
	    	if (i > 0)
	    	{
	    		prevLine = scriptLines[i - 1];

	    		// A loop header followed by a lone "{" line gets the stop check just inside that
	    		// brace: "while (x)" then "{" becomes "{", check, return.
	    		if (checkThreadStop && 
	    				line.trim().equals("{") && ContainsLoop(prevLine)
	    				&& !prevLine.trim().endsWith("{"))
	        	{
	    			result.append(line + "\nif (hostThread.IsStopped()) \nreturn; \n");
	        	    continue;
	        	}
	    	}
	    	
	    	boolean containsLoop = ContainsLoop(line);
	    	boolean underHeader = i > 0 && IsHeaderWithoutBraces(scriptLines[i - 1]);
    		// Any line containing the text "facade", or starting with for/while, is preceded by a
    		// check. A loop header ending in "{" also gets one as the first statement of its body.
    		// Under an if, else, for or while without braces, the check goes in braces with the
    		// line, so the header still governs the line; a loop there keeps only its body's check.
    		if (checkThreadStop && (line.contains(facadeVar) ||
    			containsLoop))
        	{
        		if (!underHeader)
        			result.append("if (hostThread.IsStopped()) \nreturn; \n" + line + "\n");
        		else if (containsLoop)
        			result.append(line + "\n");
        		else
        			result.append("{ if (hostThread.IsStopped()) \nreturn; \n" + line + "\n}\n");
        		if (containsLoop && line.trim().endsWith("{"))
        		{
          			result.append("if (hostThread.IsStopped()) \nreturn; \n");
        		}
        	}
        	else
        	{
        		result.append(line + "\n");
        	}
	    }
		
		result.append("    }\n}\n");
	}

	private boolean ContainsLoop(String line)
	{
		String trimmedLine = line.trim();
		return trimmedLine.startsWith("for") || trimmedLine.startsWith("while");
	}

	/**
	 * An if, else, for or while header whose statement follows on the next line, without braces.
	 */
	private boolean IsHeaderWithoutBraces(String line)
	{
		String trimmedLine = line.trim();
		return trimmedLine.matches("(\\}\\s*)?(if|else|for|while)\\b.*") && !trimmedLine.endsWith("{")
				&& !trimmedLine.endsWith(";") && !trimmedLine.endsWith("}");
	}

	/**
	 * Compiles the passed script text into the Class.
	 * @param scriptText the script text.
	 * @param checkThreadStop true if stopped checks should be added to code.
	 * @return Script Class or null if compilation failed.
	 * @throws ClassNotFoundException 
	 */
	public Class Compile(String scriptText, boolean checkThreadStop) throws ClassNotFoundException
	{
		if (scriptText == null)
		{
			throw new IllegalArgumentException("scriptText");
		}

		String wrappedScript = TransformScript(scriptText, checkThreadStop);
		// The unit name must equal SCRIPT_CLASS_NAME, since the generated class is public.
		SimpleJavaFileObject fileObject = new ScriptJavaFileObject(SCRIPT_CLASS_NAME, wrappedScript);
		JavaFileObject[] javaFileObjects = {fileObject};
		Iterable<? extends JavaFileObject> compilationUnits = Arrays.asList(javaFileObjects);
		
		String[] compileOptions = new String[0];
		Iterable<String> compilationOptions = Arrays.asList(compileOptions);
		
		StandardJavaFileManager jfm = __JavaCompiler.getStandardFileManager(
				null, Locale.getDefault(), null);
		
		if (jfm == null)
		 {
			throw new UnsupportedOperationException("Standard Java file manager is null");
		 }
 		MemoryClassFileManager fileManager = new MemoryClassFileManager(jfm);
		
		// Replaced on every call, so Errors reports only the latest compilation.
		__Diagnostics = new DiagnosticCollector<JavaFileObject>();
        JavaCompiler.CompilationTask compilerTask = __JavaCompiler.getTask(
    		null, fileManager, 
		   __Diagnostics, compilationOptions, null, 
		   compilationUnits); 
        
        boolean status = compilerTask.call();
        if (!status)
        {
          // Reported positions count the generated header and inserted checks, so they are offset
          // from the user's own script.
          for (Diagnostic diagnostic : __Diagnostics.getDiagnostics())
             System.out.format("SCRIPT ERROR: Line %d in %s\n", 
                diagnostic.getLineNumber(),
                diagnostic);
          return null;
        }
   		
		// A fresh loader is created per compile, so each compiled script is a distinct class.
		Class scriptClass = fileManager.getClassLoader(null).loadClass(SCRIPT_PACKAGE_NAME + "." + SCRIPT_CLASS_NAME);
		
		try
		{
			// A close failure discards the already loaded class and returns null.
			fileManager.close();
		}
		catch (IOException e)
		{
			AtolaLogger.Write(e);
			return null;
		}
		
		return scriptClass;
	}
	
	/**
	 * Runs a script using command facade provided previously.
	 * @param scriptClass a script class - result of Compile() method
	 * @param hostThread a thread, which the script is ran on.
	 * @throws InstantiationException 
	 * @throws NoSuchMethodException 
	 * @throws SecurityException 
	 * @throws IllegalAccessException 
	 * @throws InvocationTargetException 
	 * @throws IllegalArgumentException 
	 */
	public void Run(Class scriptClass, IDiskWorker hostThread) throws
		InstantiationException,
		NoSuchMethodException, SecurityException,
		IllegalAccessException, InvocationTargetException,
		IllegalArgumentException
	{
		if (scriptClass == null)
		{
			throw new IllegalArgumentException("scriptClass");
		}
		
		// Execute is static; the instance only satisfies invoke, and the generated class has the
		// default public constructor.
		Object script = scriptClass.newInstance();
		Method executeMethod = scriptClass.getMethod(SCRIPT_METHOD_NAME, __CommandFacadeClass, IDiskWorker.class);
		// Exceptions thrown by the script arrive wrapped in InvocationTargetException.
		executeMethod.invoke(script, __CommandFacade, hostThread);
	}
	
	/**
	 * Gets the list of compilation errors in human-readable form
	 * @return
	 */
	public String[] Errors()
	{
		ArrayList<String> result = new ArrayList<String>();
		for (Diagnostic diagnostic : __Diagnostics.getDiagnostics())
			result.add(String.format("Error on line %d in %s", 
			      diagnostic.getLineNumber(),
			      diagnostic));
		String[] res = new String[result.size()];
		result.toArray(res);
		return res;
	}
}
