package Common.Regex;

/**
 * A failure of Hyperscan: the return code and, for a pattern compile error, which expression
 * failed and why. Exceptions raised by the searchers themselves carry only a message.
 */
public class HyperscanException extends Exception
{
    /**
     * Hyperscan's compile error (hs_compile_error_t): the expression's index, -1 when the error
     * is not tied to one expression.
     */
    public static final class CompileError
    {
        private final int __ExpressionNumber;
        private final String __Message;

        CompileError(int expressionNumber, String message)
        {
            __ExpressionNumber = expressionNumber;
            __Message = message;
        }

        public int ExpressionNumber()
        {
            return __ExpressionNumber;
        }

        public String Message()
        {
            return __Message;
        }
    }

    private final HsResult __Result;
    private final CompileError __Error;

    public HyperscanException(String message)
    {
        super(message);
        __Result = null;
        __Error = null;
    }

    HyperscanException(HsResult result, CompileError error)
    {
        super(error == null ? result.Message() : result.Message() + " " + error.Message());
        __Result = result;
        __Error = error;
    }

    /**
     * Raised by the native library for a failed call: its code, and for a compile error the
     * message and expression index that Hyperscan gave.
     */
    HyperscanException(int code, String compileMessage, int expression)
    {
        this(HsResult.FromCode(code), compileMessage == null ? null : new CompileError(expression, compileMessage));
    }

    /**
     * Null when the exception was raised with a message only.
     */
    public HsResult Result()
    {
        return __Result;
    }

    /**
     * Null unless the pattern compiler failed.
     */
    public CompileError Error()
    {
        return __Error;
    }
}
