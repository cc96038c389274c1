/*
 * Runs the generator's main with a temp output file and compares the whole written file against
 * expected wrapper configuration text. The arguments are the wrapper jar (or CUSTOM_CLASSLOADER),
 * a library path, the output path and an include file. These are followed by marker-led sections
 * for the Java executable, the start class and an optional stop class.
 */
package com.eldatra.runtimeenvironment;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaServiceWrapperConfigurationGeneratorTest
{
   @Rule
   public TemporaryFolder        m_folder = new TemporaryFolder();

   @Test
   public void writesStartStopAppWithClasspathPrefixAndInclude() throws Exception
   {
      File output = new File(m_folder.getRoot(), "wrapper.conf");
      // "wrapper.debug=TRUE" sits before the first marker and is expected to be copied verbatim as
      // its own line.
      JavaServiceWrapperConfigurationGenerator.main(new String[] {
         "wrapper.jar", "lib", output.getPath(), "base.conf", "wrapper.debug=TRUE",
         "JAVA_SERVICE_WRAPPER_JAVA_EXE", "java", "-Xmx64m", "-cp", "app.jar",
         "JAVA_SERVICE_WRAPPER_START_CLASS", "com.example.Start", "a", "b c",
         "JAVA_SERVICE_WRAPPER_STOP_CLASS", "com.example.Stop", "now" });

      // Each line ends in CRLF. Java options are quoted, and the -cp value follows the wrapper jar
      // with a ';'. After the start class comes the count of its arguments (2, for "a" and "b c").
      // After the stop class come true and its count (1, for "now"). The include line comes last.
      assertEquals("wrapper.java.library.path.1=lib\r\n"
         + "wrapper.debug=TRUE\r\n"
         + "wrapper.java.command=java\r\n"
         + "wrapper.java.additional.1=\"-Xmx64m\"\r\n"
         + "wrapper.java.classpath.1=wrapper.jar;app.jar\r\n"
         + "wrapper.java.mainclass=org.tanukisoftware.wrapper.WrapperStartStopApp\r\n"
         + "wrapper.app.parameter.1=com.example.Start\r\n"
         + "wrapper.app.parameter.2=2\r\n"
         + "wrapper.app.parameter.3=\"a\"\r\n"
         + "wrapper.app.parameter.4=\"b c\"\r\n"
         + "wrapper.app.parameter.5=com.example.Stop\r\n"
         + "wrapper.app.parameter.6=true\r\n"
         + "wrapper.app.parameter.7=1\r\n"
         + "wrapper.app.parameter.8=\"now\"\r\n"
         + "#include base.conf\r\n", read(output));
   }

   @Test
   public void writesSimpleAppWithoutCountPrefixOrInclude() throws Exception
   {
      File output = new File(m_folder.getRoot(), "wrapper.conf");
      // CUSTOM_CLASSLOADER in place of a jar and an empty include file name, with no stop section.
      JavaServiceWrapperConfigurationGenerator.main(new String[] {
         "CUSTOM_CLASSLOADER", "lib", output.getPath(), "",
         "JAVA_SERVICE_WRAPPER_JAVA_EXE", "java", "-cp", "app.jar",
         "JAVA_SERVICE_WRAPPER_START_CLASS", "com.example.Start", "a" });

      // The classpath has no prefix, and no #include line is written. The simple main class takes
      // its arguments straight after the start class, with no count.
      assertEquals("wrapper.java.library.path.1=lib\r\n"
         + "wrapper.java.command=java\r\n"
         + "wrapper.java.classpath.1=app.jar\r\n"
         + "wrapper.java.mainclass=org.tanukisoftware.wrapper.WrapperSimpleApp\r\n"
         + "wrapper.app.parameter.1=com.example.Start\r\n"
         + "wrapper.app.parameter.2=\"a\"\r\n", read(output));
   }

   private static String read(File file) throws Exception
   {
      // Decodes with the platform default charset, which matters little since the expected text is
      // ASCII only.
      return new String(Files.readAllBytes(file.toPath()));
   }
}
