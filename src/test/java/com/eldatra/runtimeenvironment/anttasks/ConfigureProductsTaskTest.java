/*
 * Builds a small workspace in a temp folder, runs ConfigureProductsTask through a fresh Ant
 * project, and checks which .sample files were turned into configured files and with what token
 * values. write lays out folders and files, run sets the task's attributes and executes it, and
 * read returns a result as UTF-8 text.
 */
package com.eldatra.runtimeenvironment.anttasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigureProductsTaskTest
{
   @Rule
   public TemporaryFolder        m_folder = new TemporaryFolder();

   @Test
   public void configuresAllProductsFromLayeredConfigurationFiles() throws Exception
   {
      File home = m_folder.getRoot();
      write(home, "components/product/web/1.0/", "");
      write(home, "components/product/app/2.1/", "");
      // The WEB_host key yields webhost for the web product only, while app still gets the generic
      // host.
      write(home, "runtime/shared/config/site.properties", "host=generic\nport=80\nWEB_host=webhost\n");
      // Listed after site.properties, this file's port=8080 wins over port=80.
      write(home, "runtime/shared/config/local.properties", "port=8080\n");
      write(home, "runtime/products/web/conf/web.conf.sample", "@host@:@port@\n");
      // A sample inside a .svn folder is still expected to be configured.
      write(home, "runtime/products/web/.svn/svn.conf.sample", "@port@\n");
      write(home, "runtime/products/app/app.conf.sample", "@host@:@port@\n");

      // A null components value leaves the attribute unset, so all products are configured. The
      // missing file in the list is expected not to fail the run.
      run(home, null, "site.properties;missing.properties;local.properties");

      assertEquals("webhost:8080\n", read(home, "runtime/products/web/conf/web.conf"));
      assertEquals("8080\n", read(home, "runtime/products/web/.svn/svn.conf"));
      assertEquals("generic:8080\n", read(home, "runtime/products/app/app.conf"));
   }

   @Test
   public void configuresOnlyNamedProductsWithOneVersion() throws Exception
   {
      File home = m_folder.getRoot();
      // util is a library and other is not named. web has two version folders, so
      // getOnlySingleExistingVersionedComponent returns null for it, and only app qualifies.
      write(home, "components/library/util/1.0/", "");
      write(home, "components/product/web/1.0/", "");
      write(home, "components/product/web/2.0/", "");
      write(home, "components/product/app/1.0/", "");
      write(home, "components/product/other/1.0/", "");
      write(home, "runtime/shared/config/site.properties", "x=1\n");
      for (String name : new String[] { "util", "web", "app", "other" })
      {
         write(home, "runtime/products/" + name + "/a.sample", "@x@");
      }

      run(home, "util;web;app", "site.properties");

      assertFalse(new File(home, "runtime/products/util/a").exists());
      assertFalse(new File(home, "runtime/products/web/a").exists());
      assertFalse(new File(home, "runtime/products/other/a").exists());
      // The sample has no trailing newline, so neither does the result.
      assertEquals("1", read(home, "runtime/products/app/a"));
   }

   @Test
   public void unknownComponentFailsWithWorkspaceMessage() throws Exception
   {
      File home = m_folder.getRoot();
      write(home, "components/product/web/1.0/", "");
      try
      {
         // fail() throws AssertionError, which is not caught below and so fails the test if no
         // exception occurs.
         run(home, "nosuch", "site.properties");
         fail();
      }
      catch (IllegalArgumentException e)
      {
         // The message is passed as assertion text so that it shows on failure. Both checks match
         // the text thrown by Workspace.getComponent.
         assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
         assertTrue(e.getMessage(), e.getMessage().contains(home.getPath()));
      }
   }

   private static void run(File home, String components, String configurationFiles)
   {
      Project project = new Project();
      // init loads Ant's default task and type definitions before the task is attached.
      project.init();
      ConfigureProductsTask task = new ConfigureProductsTask();
      task.setProject(project);
      task.setWorkspaceHome(home.getPath());
      if (components != null)
      {
         task.setComponents(components);
      }
      task.setConfigurationFiles(configurationFiles);
      task.execute();
   }

   /**
    * A path ending in '/' is made as a folder.
    */
   private static void write(File home, String path, String content) throws Exception
   {
      File file = new File(home, path);
      if (path.endsWith("/"))
      {
         // Only the folder matters here, such as a version folder, and the content is ignored.
         file.mkdirs();
         return;
      }
      // Parent folders are made first so that Files.write does not fail on a missing folder.
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), content.getBytes("UTF-8"));
   }

   private static String read(File home, String path) throws Exception
   {
      return new String(Files.readAllBytes(new File(home, path).toPath()), "UTF-8");
   }
}
