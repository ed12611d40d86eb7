package ScriptEngine;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * Class file the compiler writes into memory instead of to disk; MemoryClassFileManager hands it
 * out as the compiler's output and defines the class from its Bytes().
 */
public class JavaClassObject extends SimpleJavaFileObject {

	private final ByteArrayOutputStream __Bytes = new ByteArrayOutputStream();

	public JavaClassObject(String className, Kind kind) {
		super(URI.create("string:///" + className.replace('.', '/') + kind.extension), kind);
	}

	/**
	 * The class file bytes written so far.
	 */
	public byte[] Bytes() {
		return __Bytes.toByteArray();
	}

	@Override
	public OutputStream openOutputStream() {
		return __Bytes;
	}
}
