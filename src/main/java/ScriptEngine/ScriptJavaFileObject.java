/*
 * Hands script source held in a string to the Java compiler as a source file object.
 */
package ScriptEngine;

import java.io.IOException;
import java.net.URI;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

public class ScriptJavaFileObject extends SimpleJavaFileObject {

	private String __ClassName;
	/** 
	 * The source code of the script to be compiled and executed.
	 */
	private String __SourceCode;

    protected ScriptJavaFileObject(String classNameParam, String codeParam) {

        super(URI.create("string:///" + classNameParam +JavaFileObject.Kind.SOURCE.extension),
              JavaFileObject.Kind.SOURCE);
        
        // Null is rejected here because getCharContent returns the stored text directly to the
        // compiler.
        if (codeParam == null)
        {
        	throw new IllegalArgumentException("code");
        }
   	 	__ClassName = classNameParam;
   	 	__SourceCode = codeParam;
    }

    @Override
    public CharSequence getCharContent(boolean ignoreEncodingErrors) throws IOException {
        return __SourceCode;
    }
    public String ClassName()
    {
    	return __ClassName;
    }
    /**
     * Changes only the stored name; the URI passed to the superclass keeps the constructor's name.
     */
    public void SetClassName(String qualifiedName)
    {
    	__ClassName = qualifiedName;
    }
    public String SourceCode()
    {
    	return __SourceCode;
    }
    public void SetSourceCode(String sourceCode)
    {
    	__SourceCode = sourceCode;
    }
}
