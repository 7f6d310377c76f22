/*
 * Runs a shell command through CommandStreamReader. Reading the input stream must return the
 * command's standard output with its line endings kept, while the error stream reads back as null.
 * destroy is in finally so it runs even when an assertion fails, and the command needs /bin/sh.
 */
package com.taobao.txc.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.taobao.txc.common.util.CommandStreamReader.StreamType;
import org.junit.Test;

public class CommandStreamReaderTest {

    @Test
    public void returnsOutputOfCommand() throws Exception {
        CommandStreamReader reader = new CommandStreamReader();
        try {
            reader.execute(new String[] {"/bin/sh", "-c", "echo hi; echo there; echo err 1>&2"}, StreamType.ERROR_STREAM);
            assertEquals("hi\nthere\n", reader.readContent(StreamType.INPUT_STREAM));
            assertNull(reader.readContent(StreamType.ERROR_STREAM));
        } finally {
            reader.destroy();
        }
    }
}
