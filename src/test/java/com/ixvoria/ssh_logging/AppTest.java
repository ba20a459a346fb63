/*
 * Checks App.genCmd, which builds the shell command for the communicatorLog.exp script. Bash
 * splits everything after the script path, and each argument it produces is printed on its own
 * line.
 */
package com.ixvoria.ssh_logging;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AppTest {
    private static final String SCRIPT = "./communicatorLog.exp";

    /**
     * The arguments that bash gives the script for a command line, one a line.
     */
    private static String shellArguments(String command) throws Exception {
        // Relies on the command starting with SCRIPT, which the first test asserts.
        Process process = new ProcessBuilder("bash", "-c", "printf '%s\\n' " + command.substring(SCRIPT.length())).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // Stdout is read to its end before waitFor, so a full pipe cannot block the process.
        process.waitFor();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void commandWithAndWithoutFilter() throws Exception {
        assertEquals("pwd1\n", shellArguments(App.genCmd("pwd1", null)));
        // A null or empty filter adds no argument; any other filter becomes a second one.
        assertEquals("pwd1\n", shellArguments(App.genCmd("pwd1", "")));
        assertEquals("pwd1\n4040\n", shellArguments(App.genCmd("pwd1", "4040")));
        assertEquals(SCRIPT, App.genCmd("pwd1", "4040").substring(0, SCRIPT.length()));
    }

    @Test
    public void filterWithQuotesAndSpacesStaysOneArgument() throws Exception {
        // The quote, $HOME, backticks and double quotes come back literally, so bash neither
        // expands nor splits the filter.
        assertEquals("pwd1\nit's a $HOME `x` \"y\"\n", shellArguments(App.genCmd("pwd1", "it's a $HOME `x` \"y\"")));
    }
}
