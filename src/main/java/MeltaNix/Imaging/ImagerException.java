/*
 * Checked exception that carries only a message, for imaging failures.
 */
package MeltaNix.Imaging;

public class ImagerException extends Exception
{
    public ImagerException(String message)
    {
        super(message);
    }
}
