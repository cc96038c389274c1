package com.eldatra.bootstrap.components;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class Utils
{
   /**
    * Writes the content as it is, in the platform's default encoding, replacing the file's
    * previous content. An IOException is rethrown as a RuntimeException.
    */
   public static void writeFile(File file, String content)
   {
      try
      {
         Writer writer = new FileWriter(file);
         try
         {
            writer.write(content);
         }
         finally
         {
            // Closing in finally frees the file even when write fails; a failing close is wrapped
            // as well.
            writer.close();
         }
      }
      catch (IOException e)
      {
         throw new RuntimeException("Error writing file: " + file, e);
      }
   }
}
