/*
 * Generates code for the base entities into target/generated-codes. It checks that the authority
 * controller carries its mapping path and delete-style PreAuthorize annotation, and that a
 * LoginLogClient source was produced. It then compiles every generated Java file with the JDK's
 * system compiler against the test class path, failing with the compiler's error output if
 * compilation does not succeed.
 */
package com.ixvoria.base.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Test;

public class SourceCodeBuilderTest {

    @Test
    public void generatedCodeOfTheBaseEntitiesCompilesInAnotherService() throws Exception {
        Path root = Paths.get("target", "generated-codes");
        SourceCodeBuilder.generate("base", "region", true);

        List<String> sources;
        // try-with-resources closes the stream from Files.walk, which holds directory handles
        // until closed.
        try (Stream<Path> files = Files.walk(root)) {
            sources = files.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
        }
        String controller = new String(Files.readAllBytes(root.resolve(Paths.get("com", "ixvoria", "base", "controller", "AuthorityController.java"))), StandardCharsets.UTF_8);
        assertTrue(controller.contains("@RequestMapping(value = \"/authorities\""));
        assertTrue(controller.contains("@PreAuthorize(\"hasAuthority('REG:AUT:D')\")"));
        assertTrue(sources.stream().anyMatch(s -> s.endsWith(File.separator + "LoginLogClient.java")));

        // Under Maven surefire the test class path is in its own property, and java.class.path may
        // not list it. The fallback covers runs outside surefire.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Path out = Files.createTempDirectory("generated-classes");
        // -proc:none skips annotation processing and -nowarn quiets warnings, so only errors can
        // fail the test. Class files go to a temporary directory.
        List<String> args = new ArrayList<>(Arrays.asList("-proc:none", "-nowarn", "-encoding", "UTF-8", "-cp", classPath, "-d", out.toString()));
        args.addAll(sources);
        // Returns null on a runtime without a compiler, so the test needs a full JDK.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Compiler diagnostics go to the buffer and become the assertion message, so a failure
        // shows the compile errors.
        int result = compiler.run(null, null, errors, args.toArray(new String[0]));
        assertEquals(errors.toString("UTF-8"), 0, result);
    }
}
