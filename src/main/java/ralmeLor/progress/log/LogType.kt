package ralmeLor.progress.log

// Type of log row
public enum class LogType
{
    // LogRowWithSubItems always uses WithSubLog; a sub-log title only takes Info, Error or
    // Success.
    Title,       // Title row
    Info,        // Information message
    Error,       // Error message
    Warning,     // Warning message
    Success,     // Success message
    WithSubLog   // Log item containing its own set of sub-items
}
