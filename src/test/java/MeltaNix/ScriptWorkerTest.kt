package MeltaNix

import MeltaNix.Scripts.ScriptWorker
import ScriptEngine.ScriptResult

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Client scripts compiled in memory and run against a disk backed by a file.
 */
class ScriptWorkerTest {
    init {
        WorkersTest.configureBuffers()
    }

    @Test
    fun scriptCompilesRunsAgainstTheDiskAndLogs() {
        WorkersTest.disk().use { disk ->
            val script = """
                Result read = facade.Read(1, 2);
                facade.Print("read " + read.Bytes().length);
                if (read.Bytes().length == 0)
                    facade.Print("nothing read");
                for (int i = 0; i < 2; i++)
                {
                    facade.Print("line " + i);
                }
            """.trimIndent()
            val worker = ScriptWorker(disk, script)
            worker.run()

            val log = worker.GetLog()
            assertEquals(ScriptResult.OK, log.Result())
            val lines = log.FlushLog().toList()
            assertEquals(listOf("read 1024", "line 0", "line 1"), lines.take(3))
        }
    }

    @Test
    fun scriptThatDoesNotCompileEndsWithParametersErrorAndItsErrors() {
        WorkersTest.disk().use { disk ->
            val worker = ScriptWorker(disk, "facade.NoSuchCommand();")
            worker.run()

            val log = worker.GetLog()
            assertEquals(ScriptResult.ParametersError, log.Result())
            assertTrue(log.FlushLog().any { it.contains("NoSuchCommand") })
        }
    }
}
