/*
 * Keeps compiler output in memory instead of writing class files: getJavaFileForOutput hands the
 * compiler a JavaClassObject to write into, and the class loader from getClassLoader defines
 * classes from that object's bytes, so compilation must run before loading.
 */
package ScriptEngine;

import java.io.IOException;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;

/**
 * An instance of this class is used to compile a script as a string, without storing to file. 
 */
public class MemoryClassFileManager extends ForwardingJavaFileManager {

	/**
	 * Holds only the most recent output object; each new output request replaces it.
	 */
	private JavaClassObject __ClassObject;
	
	public MemoryClassFileManager(StandardJavaFileManager standardManager) {
        super(standardManager);
    }

	@Override
    public ClassLoader getClassLoader(JavaFileManager.Location location) 
    {
        return new ClassLoader() 
        {
        	@Override
            public Class findClass(String name) throws ClassNotFoundException 
            {
        		Class result = null;
        		try
        		{
                    // If no output was requested yet, this field is null; the exception is caught
                    // below, printed, and null returned.
                    byte[] classBytes = __ClassObject.Bytes();
                    result = super.defineClass(name, classBytes, 0, classBytes.length, null);
        		}
                catch (SecurityException se)
                {
                    // On a SecurityException, loading falls back to ordinary lookup by name.
                    result = super.loadClass(name, true);
                }
                catch(Exception e)
                {
                	e.printStackTrace();
                }
                return result;
            }
        };
    }

	@Override
    public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location, String className, JavaFileObject.Kind kind, FileObject sibling) throws IOException 
	{
        __ClassObject = new JavaClassObject(className, kind);
        return __ClassObject;
    }
}
