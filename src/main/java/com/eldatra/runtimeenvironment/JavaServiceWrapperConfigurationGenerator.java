/*
 * Turns one flat argument list, divided into sections by fixed marker strings, into numbered
 * property lines for a service wrapper configuration and writes them to a file. The constructor
 * parses the arguments in buildJavaServiceWrapperProperties and stores the lines and both file
 * paths in fields. main then calls generateConfigurationFile, which joins those lines and writes
 * them out. Arguments are consumed strictly in order through one index, so each section must
 * appear in the order the parser reads it.
 */
package com.eldatra.runtimeenvironment;

import com.eldatra.bootstrap.components.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Generates a configuration file for Java Service Wrapper from the
 * command-line arguments.
 * 
 * This includes:
 * <ul>
 *    <li>wrapper.java.library.path - the path argument
 *    <li>wrapper.java.additional - JVM arguments before the start class
 *    <li>wrapper.java.command - specified by user
 *    <li>wrapper.java.mainclass - fixed (user can't specify)
 *    <li>wrapper.java.classpath - taken from the -cp / -classpath argument
 *    <li>wrapper.app.parameter - start class, stop class and their arguments
 * </ul>
 * 
 * If a base configuration file is given, it is included at the end of the
 * generated file.
 */
public class JavaServiceWrapperConfigurationGenerator
{
   public static final String             MAIN_CLASS_SIMPLE_APP     = "WrapperSimpleApp";

   public static final String             MAIN_CLASS_START_STOP_APP = "WrapperStartStopApp";

   public static final String             JAVASERVICEWRAPPER_PACKAGE = "org.tanukisoftware.wrapper";
   
   /**
    * Property lines in output order, filled once by the constructor and only read after that.
    */
   private List<String>                   m_properties;

   private String                         m_generatedConfigurationFilePath;

   /**
    * An empty string means there is no base file; any other value becomes a trailing #include
    * line.
    */
   private String                         m_baseConfigurationFilePath;   

   public static void main(String[] args)
   {
      JavaServiceWrapperConfigurationGenerator generator = new JavaServiceWrapperConfigurationGenerator(args);
      generator.generateConfigurationFile();
   }

   private JavaServiceWrapperConfigurationGenerator(String[] args)
   {
      buildJavaServiceWrapperProperties(args);
   }

   /**
    * Expected layout: classpath prefix, library path, output file, base file, raw property lines,
    * JAVA_SERVICE_WRAPPER_JAVA_EXE, java command, JVM options, JAVA_SERVICE_WRAPPER_START_CLASS,
    * start class and its arguments, then optionally JAVA_SERVICE_WRAPPER_STOP_CLASS, stop class
    * and its arguments.
    */
   private void buildJavaServiceWrapperProperties(String[] args)
   {
      List<String> properties = new ArrayList<String>();
      String libPathKey = "wrapper.java.library.path";
      String additionalJavaArgKey = "wrapper.java.additional";
      String javaCommandKey = "wrapper.java.command";
      String javaMainClassKey = "wrapper.java.mainclass";
      String appParameterKey = "wrapper.app.parameter";
      String key;
      String value;
      
      int i = 0;
      boolean keepProcessing;

      // The first four arguments are positional and required; with fewer than four, indexing
      // throws ArrayIndexOutOfBoundsException.
      String classpath = args[i++];
      String path = args[i++];
      String generatedConfigurationFilePath = args[i++];
      String baseConfigurationFilePath = args[i++];
      
      key = libPathKey + ".1";
      value = key + "=" + path;
      properties.add(value);

      // Arguments before the java-exe marker are copied unchanged as whole property lines, so
      // callers must pass them already in key=value form. The marker must be present, because the
      // loop reads until it finds it.
      keepProcessing = true;
      while (keepProcessing)
      {
         String arg = args[i++];
         if (arg.equals("JAVA_SERVICE_WRAPPER_JAVA_EXE"))
         {
            keepProcessing = false;
            continue;
         }
         properties.add(arg);
      }

      // The argument right after the java-exe marker is the java command, and it is written
      // unquoted.
      value =javaCommandKey + "=" + args[i++];
      properties.add(value);

      // Numbering advances only for non-classpath options, so -Xmx1g -cp x -Dk=v yields
      // wrapper.java.additional.1 and wrapper.java.additional.2.
      int additionalArgIndex = 1;
      keepProcessing = true;
      while (keepProcessing)
      {
         String arg = args[i++];
         String argLowerCase = arg.toLowerCase();
         if (arg.equals("JAVA_SERVICE_WRAPPER_START_CLASS"))
         {
            keepProcessing = false;
            continue;
         }
         if (argLowerCase.equals("-cp") || argLowerCase.equals("-classpath"))
         {
            arg = args[i++];
            if (!classpath.equals("CUSTOM_CLASSLOADER"))
            {
               arg = classpath + ";" + arg;
            }
            arg = "wrapper.java.classpath.1=" + arg;
            properties.add(arg);
         }
         
         else //otherwise an additional JVM argument
         {
            arg = additionalJavaArgKey + "." + String.valueOf(additionalArgIndex++) + "=" + addQuotes(arg);
            properties.add(arg);
         }
      }

      String javaStartClass = args[i++];

      List<String> javaStartClassArgs = new ArrayList<String>();
      keepProcessing = true;
      // Start-class arguments run until the stop marker or the end of the list; a list that ends
      // here leaves no stop class.
      while (keepProcessing)
      {
         if (i >= args.length)
         {
            keepProcessing = false;
            continue;
         }

         String arg = args[i++];
         if (arg.equals("JAVA_SERVICE_WRAPPER_STOP_CLASS"))
         {
            keepProcessing = false;
            continue;
         }

         javaStartClassArgs.add(arg);
      }

      String javaStopClass = null;
      List<String> javaStopClassArgs = new ArrayList<String>();
      // Anything left after the stop marker begins with the stop class name, and its arguments run
      // to the end.
      if (i < args.length)
      {
         javaStopClass = args[i++];
         keepProcessing = true;
         while (keepProcessing)
         {
            if (i >= args.length)
            {
               keepProcessing = false;
               continue;
            }

            String arg = args[i++];
            if (arg.equals("JAVA_SERVICE_WRAPPER_STOP_CLASS"))
            {
               keepProcessing = false;
               continue;
            }

            javaStopClassArgs.add(arg);
         }
      }

      // Whether a stop class is present is the only thing that decides the wrapper main class and
      // the parameter layout that follows.
      if (javaStopClass == null)
      {
         properties.add(javaMainClassKey + "=" + JAVASERVICEWRAPPER_PACKAGE + "." + MAIN_CLASS_SIMPLE_APP);
      }
      else
      {
         properties.add(javaMainClassKey + "=" + JAVASERVICEWRAPPER_PACKAGE + "." + MAIN_CLASS_START_STOP_APP);
      }

      // Parameter numbering is continuous across start and stop sections. For start class S with
      // args a and b and stop class T with none, the values are 1=S, 2=2, 3="a", 4="b", 5=T,
      // 6=true, 7=0. WrapperSimpleApp takes no count, so with no stop class they are 1=S, 2="a", 3="b".
      int appParameterIndex = 1;

      value = appParameterKey + "." + String.valueOf(appParameterIndex++) + "=" + javaStartClass;
      properties.add(value);

      if (javaStopClass != null)
      {
         value = appParameterKey + "." + String.valueOf(appParameterIndex++) + "=" + String.valueOf(javaStartClassArgs.size());
         properties.add(value);
      }

      for (String javaStartClassArg : javaStartClassArgs)
      {
         value = appParameterKey + "." + String.valueOf(appParameterIndex++) + "=" + addQuotes(javaStartClassArg);
         properties.add(value);
      }

      if (javaStopClass != null)
      {
         boolean waitForNonDaemonThreadsToComplete = true;

         value = appParameterKey + "." + String.valueOf(appParameterIndex++) + "=" + javaStopClass;
         properties.add(value);

         value = appParameterKey + "." + String.valueOf(appParameterIndex++) + "=" + String.valueOf(waitForNonDaemonThreadsToComplete);
         properties.add(value);

         value = appParameterKey + "." + String.valueOf(appParameterIndex++) + "=" + String.valueOf(javaStopClassArgs.size());
         properties.add(value);

         for (String javaStopClassArg : javaStopClassArgs)
         {
            value = appParameterKey + "." + String.valueOf(appParameterIndex++) + "=" + addQuotes(javaStopClassArg);
            properties.add(value);
         }
      }

      m_properties = properties;
      m_generatedConfigurationFilePath = generatedConfigurationFilePath;
      m_baseConfigurationFilePath = baseConfigurationFilePath;
   }

   /**
    * Lines are joined with CRLF, including after the last one. The include line, when present,
    * comes after all generated properties.
    */
   private void generateConfigurationFile()
   {
      String content = "";
      File generatedConfigurationFile = new File(m_generatedConfigurationFilePath);
      
      for (String property : m_properties)
      {
         content += property;
         content += "\r\n";
      }
      if (!m_baseConfigurationFilePath.equals(""))
      {         
         content += "#include " + m_baseConfigurationFilePath;
         content += "\r\n";
      }
      
      Utils.writeFile(generatedConfigurationFile, content);
   }

   /**
    * Surrounds the argument with double quotes exactly as given; it is used for JVM options and
    * application arguments but not for class names or counts.
    */
   private static String addQuotes(String argument)
   {
      return "\"" + argument + "\"";
   }

}
